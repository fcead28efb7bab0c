/*
 * Checks the data a freshly created entity index starts with, read back through an EntityManager.
 * Each test builds the index with createEntityIndex, which runs the index client's creation and
 * refreshes the node before it opens the manager over the same provider, so the new documents are
 * searchable. The first test reads the default team, its key, the admin user and the admin's saved
 * searches. The second sets the dev API key system property before creation and clears it in a
 * finally block, so the property cannot leak into later tests.
 */
package driven.common.es;

import driven.common.es.client.entity.EntityManager;
import driven.common.es.index.entity.EntityIndexClient;
import driven.management.entity.SavedSearch;
import driven.management.entity.Team;
import driven.management.entity.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The defaults a new entity index gets (EntityIndexClient.applyInitialData ->
 * EntityManager.initDefaultsHard), read back through EntityManager.
 */
public class EntityManagerTest {

    @Rule
    public ESNodeRule es = new ESNodeRule();

    @Test
    public void newEntityIndexHoldsDefaultTeamKeyAdminAndSavedSearches() throws Exception {
        EntityManager manager = createEntityIndex();

        Team team = manager.getDefaultTeam();
        assertEquals("Default", team.getName());
        assertEquals(1, manager.getKeys(team).size());
        User admin = manager.userForName("admin");
        assertTrue(admin.getIsAdmin());
        assertTrue(admin.getMustChangePassword());
        assertTrue(manager.isMember(admin, team));
        assertEquals(admin.getId(), manager.getTeam(team.getId()).getLeaderId());

        List<String> names = new ArrayList<>();
        // The expected names are in alphabetical order, so the assertion also checks the order in
        // which the call returns the searches.
        for (SavedSearch search : manager.getSavedSearches(admin.getId(), "name", true, 0, 10, false))
            names.add(search.getName());
        assertEquals(Arrays.asList("Apps of the Last Day", "Failed Apps", "Running Apps"), names);
    }

    @Test
    public void devApiKeyBecomesTheDefaultTeamsKey() throws Exception {
        // The property must be set before createEntityIndex runs, because the defaults are written
        // during index creation.
        System.setProperty("driven.dev.apikey", "DEVKEY0001");
        try {
            EntityManager manager = createEntityIndex();
            assertEquals(manager.getDefaultTeam().getId(), manager.getKey("DEVKEY0001").getEntityId());
            // With a dev key set, the admin is expected not to need a password change, unlike the
            // first test.
            assertFalse(manager.userForName("admin").getMustChangePassword());
        } finally {
            System.clearProperty("driven.dev.apikey");
        }
    }

    private EntityManager createEntityIndex() throws Exception {
        // doIndexCreation must report true here, meaning it actually created the index.
        assertTrue(new EntityIndexClient(es.provider()).doIndexCreation(System.currentTimeMillis()));
        // The refresh makes the documents written during creation visible to the manager's reads.
        es.refresh();
        return new EntityManager(es.provider());
    }
}
