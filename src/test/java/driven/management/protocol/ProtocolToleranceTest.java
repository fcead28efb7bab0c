/*
 * Covers how protocol tolerance is resolved from properties and carried in ProtocolConfig. The
 * resolver reads category names and, for each, its match patterns and its plugin and server
 * actions; a version is then resolved to the first category that matches, or to a default
 * tolerance. The second test round-trips a plugin action through the config map and checks that a
 * merge fills in missing entries without replacing ones already present.
 */
package driven.management.protocol;

import driven.common.DrivenProps;
import driven.server.util.ProtocolToleranceResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.*;

public class ProtocolToleranceTest {

    @Test
    public void toleranceOfTheFirstMatchingCategoryAppliesElseAllowAndStore() throws Exception {
        Properties props = new Properties();
        // The category order given here decides which category wins when several match.
        props.setProperty("driven.protocol.tolerance.names", "old,eap");
        // Patterns are comma-separated and may carry surrounding spaces; "*" stands for any run of
        // characters.
        props.setProperty("driven.protocol.tolerance.old.match", "1.0*, 1.1-WIP-*");
        props.setProperty("driven.protocol.tolerance.old.plugin", "shutdown");
        props.setProperty("driven.protocol.tolerance.old.server", "discard");
        props.setProperty("driven.protocol.tolerance.eap.match", "*-EAP-*");
        props.setProperty("driven.protocol.tolerance.eap.plugin", "allow");
        ProtocolToleranceResolver resolver = new ProtocolToleranceResolver(new DrivenProps(props) {});

        ProtocolTolerance old = resolver.getProtocolTolerance("1.0.3");
        assertEquals(ProtocolPluginAction.shutdown, old.getPluginAction());
        assertEquals(ProtocolServerAction.discard, old.getServerAction());
        // The same instance comes back for another version in the same category, so a tolerance
        // object is built once per category.
        assertSame(old, resolver.getProtocolTolerance("1.1-WIP-12"));
        // no server action given: store
        assertEquals(ProtocolServerAction.store, resolver.getProtocolTolerance("1.1-EAP-8").getServerAction());
        // patterns match the whole version
        ProtocolTolerance other = resolver.getProtocolTolerance("2.1.0");
        assertEquals(ProtocolPluginAction.allow, other.getPluginAction());
        // "x1.0" would fit "1.0*" only as a substring, so it falls through to the same default
        // instance.
        assertSame(other, resolver.getProtocolTolerance("x1.0"));
        try {
            // A blank version cannot be resolved at all and throws.
            resolver.getProtocolTolerance(" ");
            fail();
        } catch (ProtocolToleranceResolutionException expected) {
        }
    }

    @Test
    public void configCarriesThePluginActionAndMergesWithoutOverwriting() throws Exception {
        Map<String, String> server = new HashMap<>();
        server.put(DrivenProps.PROTOCOL_SUPPRESS_SLICES, "true");
        ProtocolConfig serverConfig = new ProtocolConfig(server);
        serverConfig.setPluginAction(ProtocolPluginAction.shutdown);
        // The plugin action survives being written into the config map and read back by a new
        // ProtocolConfig.
        assertEquals(ProtocolPluginAction.shutdown, new ProtocolConfig(serverConfig.getConfig()).getPluginAction());

        Map<String, String> client = new HashMap<>();
        client.put(DrivenProps.PROTOCOL_SUPPRESS_SLICES, "false");
        ProtocolConfig clientConfig = new ProtocolConfig(client);
        assertNull(clientConfig.getPluginAction());
        // With false as the second argument, the client's own suppress-slices value stays false
        // while the plugin action it lacked is copied from the server.
        clientConfig.mergeFrom(serverConfig.getConfig(), false);
        assertFalse(clientConfig.isSuppressSlices());
        assertEquals(ProtocolPluginAction.shutdown, clientConfig.getPluginAction());

        // An unknown action name fails only when it is read back, with the same resolution
        // exception the resolver throws.
        client.put(ProtocolConfig.PLUGIN_ACTION, "pause");
        try {
            new ProtocolConfig(client).getPluginAction();
            fail();
        } catch (ProtocolToleranceResolutionException expected) {
        }
    }
}
