package driven.common.rest.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.rest.FailoverHosts;
import driven.common.rest.FailoverHttpClient;
import driven.common.rest.RESTClient;
import driven.common.rest.RESTResponse;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.rest.PutItem;

import java.util.UUID;

/**
 * The client library as a plugin uses it: the server's hosts in failover order, the handshake with a
 * team's API key, then a bulk upload of one app. Arguments: the hosts (comma separated URLs) and the key.
 */
public class UploadExample {

    public static void main(String[] args) throws Exception {
        String hosts = args[0], apiKey = args[1];
        RESTClient client = new RESTClient(new FailoverHosts(hosts, false), new FailoverHttpClient(), "1.0.0", "2.0.0",
                new ProtocolConfigProvider(), apiKey);
        try {
            System.out.println("handshake: " + client.performHandshake() + ", active host " + client.getActiveHost());

            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            long now = System.currentTimeMillis();
            PutItem app = PutItem.create(apiKey, "2.0.0", now, "app", id, "map-" + id, "Cascading", now,
                    "{\"id\":\"" + id + "\",\"type\":\"app\",\"name\":\"wordcount\",\"status\":\"RUNNING\"}");
            RESTResponse response = client.doPOSTRequest("/bulk/upload", new ObjectMapper().writeValueAsString(app));
            System.out.println("upload of app " + id + ": " + response.code + " " + response.getResponseData());
        } finally {
            client.shutdown();
        }
    }
}
