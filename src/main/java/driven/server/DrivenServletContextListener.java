/*
 * Boots the web application's Guice injector and tears it down. On startup it publishes the shared
 * metric and health-check registries as servlet-context attributes and stores the ServletContext.
 * It then hands control to GuiceServletContextListener, which calls getInjector to build the
 * injector from the metrics, servlet, Shiro, Elasticsearch status, SMTP, license and coordination
 * modules. The context must be stored before the parent call, because getInjector passes it to
 * ShiroModule. On shutdown, the parent cleanup runs first and the Elasticsearch client factory is
 * disconnected afterwards.
 */
package driven.server;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.servlet.InstrumentedFilter;
import com.codahale.metrics.servlets.HealthCheckServlet;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.servlet.GuiceServletContextListener;

import driven.common.es.client.ESClientFactory;
import driven.common.metrics.HealthMetrics;
import driven.common.metrics.Metrics;
import driven.common.util.logging.DrivenLogger;
import driven.server.coordination.CoordinationModule;
import driven.server.es.ESStatusModule;
import driven.server.license.LicenseModule;
import driven.server.management.MetricsModule;
import driven.server.smtp.SMTPModule;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.shiro.guice.web.ShiroWebModule;

public class DrivenServletContextListener extends GuiceServletContextListener {

	/**
	 * These are the shared static registries. The same instances go to MetricsModule and into the
	 * servlet context, so filters, servlets and modules all report into one place.
	 */
	private MetricRegistry metricRegistry = Metrics.METRIC_REGISTRY;
	private HealthCheckRegistry healthCheckRegistry = HealthMetrics.HEALTH_CHECK_REGISTRY;
    private ServletContext servletContext;
	
    /**
     * Called by the parent during contextInitialized, so it runs once, after servletContext has
     * been assigned.
     */
    protected Injector getInjector() {
        final Injector injector = Guice.createInjector(new Module[] {
        		
        		//  metrics
        		new MetricsModule(metricRegistry, healthCheckRegistry),
        		
        		//  regular servlet plumbing
                new DrivenServletModule(), 
                
                //  shiro framework
                new ShiroModule(servletContext), 
                
                
                new ESStatusModule(),
                new SMTPModule(),
                new LicenseModule(),
                new CoordinationModule(),
                
                ShiroWebModule.guiceFilterModule()
                               
        });
        return injector;
        
    }
	
    
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
    	DrivenLogger.LOG.info("context initializing");
        servletContext = servletContextEvent.getServletContext();
        // InstrumentedFilter and HealthCheckServlet look up their registries under these attribute
        // names. The attributes are set before the injector is built, so they exist before any
        // request is served.
        servletContextEvent.getServletContext().setAttribute(InstrumentedFilter.REGISTRY_ATTRIBUTE, metricRegistry);
        servletContextEvent.getServletContext().setAttribute(HealthCheckServlet.HEALTH_CHECK_REGISTRY, healthCheckRegistry);
    	super.contextInitialized(servletContextEvent);
    }


    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
    	DrivenLogger.LOG.info("context destroyed");
    	// The Guice teardown runs before the client disconnect.
    	super.contextDestroyed(servletContextEvent);
    	
        //  shut down any lingering ES client instance, much like a shutdown hook.
        ESClientFactory.disconnect();
    }
    
    
}
