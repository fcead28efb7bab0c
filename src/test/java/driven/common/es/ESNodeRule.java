/*
 * Starts a local Elasticsearch node before the tests it guards, and closes it and deletes its data
 * afterwards. Tests get a client, a provider and the index manager from it. before patches the
 * JVM, creates the temp home, starts the node and waits for yellow health; after closes the node
 * and removes the home.
 */
package driven.common.es;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.ESGenericClient;
import driven.common.es.index.IndexManager;
import driven.server.DrivenServerMain;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.rules.ExternalResource;

/**
 * An in-process Elasticsearch node (local transport, http off, data in a temp dir) with the
 * settings ESServer gives its own, and an IndexManager on default DrivenProps.
 */
public class ESNodeRule extends ExternalResource {

    private File home;
    private Node node;
    private IndexManager indexManager;

    @Override
    protected void before() throws Throwable {
        // Must run before the node is built, because the node reads the boot class path when it
        // starts.
        DrivenServerMain.allowElasticsearchOnJava17();
        home = Files.createTempDirectory("es-test").toFile();
        // The nanoTime suffix gives each node its own cluster name; dynamic groovy scripts are
        // enabled.
        node = NodeBuilder.nodeBuilder().local(true).settings(ImmutableSettings.settingsBuilder()
                .put("cluster.name", "driven-test-" + System.nanoTime())
                .put("path.home", home.getAbsolutePath())
                .put("http.enabled", false)
                .put("discovery.zen.ping.multicast.enabled", false)
                .put("script.disable_dynamic", false)
                .put("script.default_lang", "groovy")).node();
        indexManager = new IndexManager(new DrivenProps());
        // Blocks until the cluster is at least yellow, so tests can index right away.
        node.client().admin().cluster().health(new ClusterHealthRequest().waitForYellowStatus()).actionGet();
    }

    @Override
    protected void after() {
        // before can fail before the node exists; the null check lets cleanup still delete the
        // temp directory.
        if (node != null)
            node.close();
        FileUtils.deleteQuietly(home);
    }

    public Client client() {
        return node.client();
    }

    public IndexManager indexManager() {
        return indexManager;
    }

    /** The provider the index and entity clients are built with. */
    public ESClientProvider provider() {
        return new ESGenericClient(node.client(), indexManager);
    }

    /** Makes everything indexed so far searchable. */
    public void refresh() {
        node.client().admin().indices().prepareRefresh().execute().actionGet();
    }
}
