/*
 * Queues webhook messages and sends them in the background. Producers call put; for a connection
 * id, put first loads the connection and, for e-mail, resolves recipient addresses before adding
 * the message to an unbounded queue. A daemon listener thread, started in the constructor, takes
 * each message and hands it to a small thread pool. The pool builds a notification client for the
 * message type and sends through a shared pooled HTTP client or the SMTP service.
 */
package driven.server.webhooks;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Connection;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.server.smtp.SMTPService;
import driven.server.webhooks.clients.NotificationClientFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

@Singleton
public class MessageQueueHandler implements Runnable {

    /**
     * Unbounded, so put never waits for space; backpressure applies only between the listener and
     * the pool.
     */
    private BlockingQueue<WebhookMessage> queue;
    private ExecutorService queueListener;
    private ThreadPoolExecutor consumers;
    PoolingHttpClientConnectionManager connectionManager;
    CloseableHttpClient httpClient;
    EntityManager entityManager;
    private SMTPService smtpService;
    /**
     * Counter used only to number message thread names.
     */
    static int msgThreadCnt = 0;

    @Inject
    public MessageQueueHandler(final ESClientProvider client, DrivenProps properties, final SMTPService smtpService) {
        this.smtpService = smtpService;
        queue = new LinkedBlockingQueue<>();
        queueListener = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread single = new Thread(runnable);
                single.setDaemon(true);
                single.setName("Webhooks_Queue_Consumer");
                return single;
            }
        });

        int msgThreadsNum = properties.getWebMessagingThreadsNum();
        // One thread is held back from the pool because under CallerRunsPolicy the listener also
        // sends messages when the pool is full. With a setting of 4, three pool threads plus the
        // listener give at most four sends at once; settings of 1 or less are used as they are.
        msgThreadsNum = msgThreadsNum>1 ? msgThreadsNum-1 : msgThreadsNum;
        // With a core size of 0, the executor starts one worker when the first task is queued. It
        // adds more workers only once the bounded queue of msgThreadsNum tasks is full, and idle
        // workers exit after 90 seconds.
        consumers = new ThreadPoolExecutor(0, //core pool
                msgThreadsNum, //max pool
                90L, TimeUnit.SECONDS, //timeout for idle threads
                new ArrayBlockingQueue<Runnable>(msgThreadsNum)); // internal queue
        consumers.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                t.setName("Webhooks_Message_Thread_"+msgThreadCnt++);
                return t;
            }
        });
        consumers.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());//making caller to wait for another message while there is free thread
        entityManager = new EntityManager(client);

        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(properties.getWebMessagingConnectionsTotal());
        connectionManager.setDefaultMaxPerRoute(properties.getWebMessagingConnectionsPerRoute());
        httpClient = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .build();
        // The listener starts as soon as the handler is built, so messages put later are picked up
        // without any further call.
        queueListener.execute(this);
        // All worker threads are daemons and do not keep the JVM alive; the hook releases pooled
        // HTTP connections and stops both executors from taking new work.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                connectionManager.close();
                if(consumers!=null) consumers.shutdown();
                interrupt();
                queueListener.shutdown();
                DrivenLogger.LOG.info("WebhookMessage handler is shutting down");
            }
        });
    }

    public void put(WebhookType type, Map<String, Object> connParams, Map<String, String> msgParams){
        try {
            // On the unbounded queue this waits only if the thread is interrupted, in which case
            // the message is logged and dropped.
            queue.put(new WebhookMessage(type, connParams, msgParams));
        } catch (InterruptedException e) {
            DrivenLogger.LOG.error("thread interrupted while putting message {}->{} on queue", type, msgParams);
        } catch (Exception e){
            DrivenLogger.LOG.error("error while putting message {}->{} on queue", type, msgParams, e);
        }
    }

    /**
     * Connection parameters start with the base params, then the first team params map; team
     * values win on shared keys.
     */
    public void put(String connId, Map<String, String> msgParams){
        try {
            //get connection details and pass onward
            Connection conn = entityManager.getConnection(connId);
            Map<String, Object> connParams = new HashMap<>();
            connParams.putAll(conn.getBaseParams());
            connParams.putAll((Map) conn.getTeamParams().get(0));
            // For e-mail, to_type and to_ids are removed and replaced by a "to" list of addresses.
            // With "team", the recipients are the users of the team named by the first id; any
            // other type treats the ids as user ids. Users with a blank e-mail are skipped.
            if(WebhookType.EMAIL.getCode().equals(conn.getConnType())) {
                List<String> sendTo = new ArrayList<>();
                String toType = (String)connParams.remove("to_type");
                List<String> toIds = (List<String>)connParams.remove("to_ids");
                // No ids means no recipients, so the message is dropped without being queued.
                if(toIds.isEmpty()) return;
                List<User> users = "team".equals(toType) ?
                        entityManager.getUsers(new Team(toIds.get(0), null, null, null, null, null, null, null, null, null))
                        : entityManager.getUsers(toIds);
                for(User user : users) {
                    if(StringUtils.isNotBlank(user.getEmail())) sendTo.add(user.getEmail());
                }
                //no recipient with an e-mail address, nothing to send
                if(sendTo.isEmpty()) return;
                connParams.put("to",sendTo);
            }
            this.put(WebhookType.fromCode(conn.getConnType()), connParams, msgParams);
        } catch (IOException e) {
            // A connection that cannot be loaded is logged and its message dropped.
            DrivenLogger.LOG.error("Unable to load connection: {}", connId);
        }
    }

    @Override
    public void run() {
        // Loops for the life of the thread; an interrupt while waiting is logged and the loop
        // waits again.
        while (true){
            try {
                final WebhookMessage msg = queue.take();
                consumers.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A client is built per message from its type and connection params,
                            // sharing httpClient and smtpService. An unsupported type is logged as
                            // a warning and the message dropped.
                            NotificationClientFactory.getInstance(msg.getType(),
                                    msg.getConnParams(),
                                    httpClient,
                                    smtpService)
                                    .send(msg.getMessageParams());
                        } catch (ClientNotSupportedException e) {
                            DrivenLogger.LOG.warn(e.getMessage());
                        }
                    }
                });
            } catch (InterruptedException e) {
                DrivenLogger.LOG.info("WebhookMessage queue listening is interrupted");
            }
        }
    }

    /**
     * Counts only messages not yet taken by the listener, not those waiting in or running on the
     * pool.
     */
    public int getQueueSize(){
        return queue.size();
    }
}
