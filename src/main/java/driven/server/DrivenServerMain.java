package driven.server;

import com.google.common.reflect.ClassPath;
import com.google.inject.servlet.GuiceFilter;
import com.hazelcast.core.Hazelcast;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.PackagesResourceConfig;

import driven.common.DrivenProps;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.implementation.FixedValue;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.session.StandardManager;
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
     * conf/driven.properties is read) on the port of driven.http.url, with the settings the web app
     * reads (DrivenServerProps, so also those of an s3: driven.properties). A port that cannot be
     * bound fails the start.
     */
    public static Tomcat start() throws LifecycleException {
        allowElasticsearchOnJava17();
        String base = new File(System.getProperty("catalina.base", ".")).getAbsolutePath();
        System.setProperty("catalina.base", base);
        // the journal's default folder, as a Tomcat base has it
        new File(base, "logs").mkdirs();
        DrivenProps props = new DrivenServerProps();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base);
        tomcat.setPort(URI.create(props.getHttpUrl()).getPort());
        tomcat.getConnector().setThrowOnFailure(true);

        StandardContext context = (StandardContext) tomcat.addContext("", null);
        context.setWorkDir(new File(props.getESPath(), "tomcat").getAbsolutePath());
        // sessions hold users and teams that are not serializable: they are not saved at stop
        StandardManager sessions = new StandardManager();
        sessions.setPathname(null);
        context.setManager(sessions);
        context.addApplicationListener(DrivenServletContextListener.class.getName());
        // the coordination member (see LeaderElection) leaves with the web app
        context.addApplicationLifecycleListener(new ServletContextListener() {
            @Override
            public void contextDestroyed(ServletContextEvent event) {
                Hazelcast.shutdownAll();
            }
        });
        FilterDef guice = new FilterDef();
        guice.setFilterName("guice");
        guice.setFilterClass(GuiceFilter.class.getName());
        context.addFilterDef(guice);
        FilterMap all = new FilterMap();
        all.setFilterName("guice");
        all.addURLPattern("/*");
        context.addFilterMap(all);
        // requests reach the filters only when a servlet is mapped; this one answers 404
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");
        Tomcat.addDefaultMimeTypeMappings(context);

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

    /**
     * Jersey 1 reads the class files of its "packages" setting with an ASM too old for Java 17's;
     * this finds the resources and providers of those packages through the class path instead.
     */
    public static class Java17ResourceConfig extends DefaultResourceConfig {

        public Java17ResourceConfig(Map<String, Object> props) throws IOException {
            setPropertiesAndFeatures(props);
            ClassPath classPath = ClassPath.from(Java17ResourceConfig.class.getClassLoader());
            for (String packageName : getElements(new String[] {(String) props.get(PackagesResourceConfig.PROPERTY_PACKAGES)}))
                for (ClassPath.ClassInfo info : classPath.getTopLevelClassesRecursive(packageName)) {
                    Class<?> type = info.load();
                    if (isRootResourceClass(type) || isProviderClass(type))
                        getClasses().add(type);
                }
        }
    }
}
