package driven.server;

import com.google.inject.servlet.GuiceFilter;
import com.hazelcast.core.Hazelcast;

import driven.common.DrivenProps;

import java.io.File;
import java.net.URI;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.implementation.FixedValue;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

import static net.bytebuddy.matcher.ElementMatchers.named;

/** Starts the web app in an embedded Tomcat. */
public class DrivenServerMain {

    private static boolean java17Fixed;

    /**
     * Elasticsearch 1.x reads the boot class path at start, which Java 9+ refuses; the JVM is made
     * to answer an empty one, once, before the first node is built.
     */
    public static synchronized void allowElasticsearchOnJava17() {
        if (java17Fixed)
            return;
        try {
            ByteBuddyAgent.install();
            new ByteBuddy().redefine(Class.forName("sun.management.RuntimeImpl"))
                    .method(named("getBootClassPath")).intercept(FixedValue.value(""))
                    .make().load(ClassLoader.getSystemClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
            java17Fixed = true;
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Runs the web app under catalina.base (default: the working directory, whose
     * conf/driven.properties is read) on the port of driven.http.url.
     */
    public static Tomcat start() throws LifecycleException {
        allowElasticsearchOnJava17();
        String base = new File(System.getProperty("catalina.base", ".")).getAbsolutePath();
        System.setProperty("catalina.base", base);
        DrivenProps props = new DrivenProps();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base);
        tomcat.setPort(URI.create(props.getHttpUrl()).getPort());
        tomcat.getConnector();

        Context context = tomcat.addContext("", null);
        context.setWorkDir(new File(props.getESPath(), "tomcat").getAbsolutePath());
        context.addApplicationListener(DrivenServletContextListener.class.getName());
        FilterDef guice = new FilterDef();
        guice.setFilterName("guice");
        guice.setFilterClass(GuiceFilter.class.getName());
        context.addFilterDef(guice);
        FilterMap all = new FilterMap();
        all.setFilterName("guice");
        all.addURLPattern("/*");
        context.addFilterMap(all);
        // requests reach the filters only when a servlet is mapped; this one answers 404
        Tomcat.addDefaultServlet(context);

        tomcat.start();
        if (!context.getState().isAvailable()) {
            stop(tomcat);
            throw new LifecycleException("driven web app failed to start, see the log");
        }
        System.out.println("driven server ready at " + props.getHttpUrl());
        return tomcat;
    }

    public static void stop(Tomcat tomcat) throws LifecycleException {
        tomcat.stop();
        tomcat.destroy();
        Hazelcast.shutdownAll();
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                stop(tomcat);
            } catch (LifecycleException exception) {
                exception.printStackTrace();
            }
        }));
        tomcat.getServer().await();
    }
}
