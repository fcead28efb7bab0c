/*
 * Wires the server's Guice and Jersey setup. It binds core services, most of them as eager
 * singletons, so they are created when the injector is built rather than on first request. It
 * registers a servlet filter chain and maps the health-check servlet and the Jersey container.
 * Guice servlet applies matching filters in the order they are registered here, so reordering the
 * filter calls changes which filter sees a request first. Methods annotated with RequiresSession
 * are wrapped by an interceptor that receives request and response providers. Three provider
 * methods supply the graph format factory, a per-request DrivenSession and the protocol tolerance
 * resolver.
 */
package driven.server;

import com.codahale.metrics.servlets.HealthCheckServlet;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;
import com.google.inject.servlet.RequestScoped;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import driven.common.DrivenProps;
import driven.common.ObjectMapperProvider;
import driven.common.datamodel.graph.GraphFormatFactory;
import driven.common.datamodel.graph.d3.D3GraphFactory;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.IndexManager;
import driven.common.http.filter.StaticContent;
import driven.server.binding.BindingService;
import driven.server.binding.SimpleBindingService;
import driven.server.es.ESInitializer;
import driven.server.es.ESServer;
import driven.server.es.bulk.BulkManager;
import driven.server.es.reindex.ReindexManager;
import driven.server.es.snapshot.SnapshotService;
import driven.server.external.LDAPLookup;
import driven.server.filter.AccessAuditFilter;
import driven.server.filter.AppLinkRedirect;
import driven.server.filter.DebugFilter;
import driven.server.filter.DefaultPageRedirect;
import driven.server.filter.DrivenIdentifierFilter;
import driven.server.filter.ExpiresFilter;
import driven.server.filter.GZIPResponseFilter;
import driven.server.filter.HttpCacheControl;
import driven.server.filter.LicenseFilter;
import driven.server.filter.PreemptiveAuth;
import driven.server.filter.ReindexAccessFilter;
import driven.server.filter.RequestHeaders;
import driven.server.filter.RequiredSessionFilter;
import driven.server.filter.ServerStatusFilter;
import driven.server.filter.SystemAccessFilter;
import driven.server.filter.metrics.BulkMetricsFilter;
import driven.server.filter.metrics.GranularMetricsFilter;
import driven.server.filter.metrics.LoginMetricsFilter;
import driven.server.filter.metrics.PingMetricsFilter;
import driven.server.filter.metrics.RenderMetricsFilter;
import driven.server.filter.metrics.RootMetricsFilter;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.RequiresSessionInterceptor;
import driven.server.journal.Journalist;
import driven.server.journal.LoggingJournalist;
import driven.server.management.ServerHealthReporter;
import driven.server.management.ServerStatusManager;
import driven.server.util.ProtocolConfigProviderProvider;
import driven.server.util.ProtocolToleranceResolver;
import driven.server.util.Update;
import driven.server.util.VisibilityConfigProvider;
import driven.server.webhooks.MessageQueueHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;

import org.aopalliance.intercept.MethodInterceptor;

public class DrivenServletModule extends JerseyServletModule {

	protected void configureServlets() {
		
        // Eager binding means the server properties, including any S3 source, are loaded and the
        // version banner is logged when the injector is created. Guice builds the instance through
        // the public no-argument constructor.
        bind(DrivenProps.class).to(DrivenServerProps.class).asEagerSingleton();

        bind(IndexManager.class).asEagerSingleton();

        bind(ESClientProvider.class).to(ESServer.class).asEagerSingleton();
        bind(ESInitializer.class).asEagerSingleton();
        bind(ServerStatusManager.class).asEagerSingleton();
        bind(ReindexManager.class).asEagerSingleton();
        bind(LDAPLookup.class).asEagerSingleton();
      
        bind(ProtocolConfigProviderProvider.class).asEagerSingleton();
        // A plain singleton, unlike the eager ones around it, so it is created only when first
        // injected.
        bind(BindingService.class).to(SimpleBindingService.class).in(Singleton.class);
        bind(Journalist.class).to(LoggingJournalist.class).asEagerSingleton();
          
        //  snapshot service
        bind(SnapshotService.class).asEagerSingleton();
        
        //  inject into the health checkers
        bind(ServerHealthReporter.class).in(Singleton.class);
        
        //  auto update manager
        bind(Update.class).asEagerSingleton();

        bind(VisibilityConfigProvider.class).in(Singleton.class);
        
        //  web hooks injections
        bind(MessageQueueHandler.class).in(Singleton.class);

        //  object mapper
        bind(ObjectMapperProvider.class).in(Singleton.class);

        //  json mapper
        bind(JacksonJsonProvider.class).in(Singleton.class);
		
        bind(BulkManager.class).in(Singleton.class);

        bind(DebugFilter.class).in(Singleton.class);
        // Registered first, so it wraps every other filter and servlet for all paths.
        filter("*").through(DebugFilter.class);
        
        //  add request headers.
        bind(RequestHeaders.class).in(Singleton.class);
        filter("*").through(RequestHeaders.class);

        //  gzip the response.
        bind(GZIPResponseFilter.class).in(Singleton.class);
        filter("*").through(GZIPResponseFilter.class);

        
        //  request breakdowns
        bind(RootMetricsFilter.class);
        // Each metrics filter gets its own PARAMS map as init parameters. The root filter sees
        // every request, and the path-specific ones add timing only for their prefix.
        filter("*").through(RootMetricsFilter.class, RootMetricsFilter.PARAMS);
        
        bind(PingMetricsFilter.class);
        filter("/ping*").through(PingMetricsFilter.class, PingMetricsFilter.PARAMS);
        
        bind(LoginMetricsFilter.class);
        filter("/user/login*").through(LoginMetricsFilter.class, LoginMetricsFilter.PARAMS);        
        
        bind(RenderMetricsFilter.class);
        filter("/render*").through(RenderMetricsFilter.class, RenderMetricsFilter.PARAMS);
        
        bind(BulkMetricsFilter.class);
        filter("/bulk*").through(BulkMetricsFilter.class, BulkMetricsFilter.PARAMS);

        bind(GranularMetricsFilter.class);
        filter("/granular*").through(GranularMetricsFilter.class, GranularMetricsFilter.PARAMS);
        
        
        //  audits all access to URLs.
        bind(AccessAuditFilter.class).in(Singleton.class);
        // Placed after the metrics filters and before the redirects, so every access is audited
        // even when a later filter redirects the request.
        filter("*").through(AccessAuditFilter.class);

        
        //  app link redirects.
        bind(AppLinkRedirect.class).in(Singleton.class);
        filter("/driven/*").through(AppLinkRedirect.class);
        
        bind(DefaultPageRedirect.class).in(Singleton.class);
        // The pattern "/" matches only the bare root path, not every path.
        filter("/").through(DefaultPageRedirect.class);
        
        //  check license status.
        bind(LicenseFilter.class).in(Singleton.class);
        // Only the index page passes through the license check. REST paths do not.
        filter("/index.htm*").through(LicenseFilter.class);
        
        //  guard reindex and system access.
        
        bind(ReindexAccessFilter.class).in(Singleton.class);
        filter("/reindex/*").through(ReindexAccessFilter.class);
        
        bind(SystemAccessFilter.class).in(Singleton.class);
        filter("/system/*").through(SystemAccessFilter.class);
                
        //  have filter to determine if page is available, and determine what to
        //  display and how.
        bind(ServerStatusFilter.class).in(Singleton.class);
        // Runs after the access guards above but before caching, static content and session
        // checks.
        filter("*").through(ServerStatusFilter.class);

        bind(ExpiresFilter.class).in(Singleton.class);
        filter("*").through(ExpiresFilter.class);
        
        bind(PreemptiveAuth.class).in(Singleton.class);
        filter("/provision*").through(PreemptiveAuth.class);
        
        //  cache control
        bind(HttpCacheControl.class).in(Singleton.class);
        // HttpCacheControl is registered for each static type before StaticContent, so cache
        // headers are applied ahead of the content handler for the same extension.
        for (String type : StaticContent.types()) {
        	filter("*."+type).through(HttpCacheControl.class);
        }
        
        //  static content
        bind(StaticContent.class).in(Singleton.class);
        for (String type : StaticContent.types()) {
        	filter("*."+type).through(StaticContent.class);
        }
        
        
        bind(RequiredSessionFilter.class).in(Singleton.class);
        // The negative lookahead exempts any path that begins with one of these prefixes. For
        // example, "/render/graph" needs a session, while "/ping" and "/user/login" do not.
        // Because the lookahead tests only the prefix, "/pingtest" is exempt too.
        filterRegex("/(?!user/login|user/logout|user/forgot-password|ping|bulk/upload|handshake|license|invitation/env).*")
        		.through(RequiredSessionFilter.class);

        bind(DrivenIdentifierFilter.class).in(Singleton.class);
        // Registered last, so it sees only requests that passed every earlier filter, including
        // the session check.
        filter("*").through(DrivenIdentifierFilter.class);

        //  allow commands to require a session-id
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(RequiresSession.class), new MethodInterceptor[] { new RequiresSessionInterceptor(
        				getProvider(HttpServletRequest.class), getProvider(HttpServletResponse.class)) });

        //  the health checks of the registry the context listener publishes
        bind(HealthCheckServlet.class).in(Singleton.class);
        // Served before the catch-all mapping below, so "/healthcheck" reaches this servlet and
        // not Jersey. It reads the registry that the context listener puts in the servlet context.
        serve("/healthcheck").with(HealthCheckServlet.class);

        // Every other path goes to Jersey. The packages value lists two resource packages
        // separated by a semicolon, and POJO mapping lets resources exchange plain objects as
        // JSON.
        serve("/*").with(GuiceContainer.class, new ImmutableMap.Builder<String, String>()
                // Java 17: the packages are searched through the class path, see DrivenServerMain
                .put("com.sun.jersey.config.property.resourceConfigClass", DrivenServerMain.Java17ResourceConfig.class.getName())
                .put("com.sun.jersey.config.property.packages", "driven.server.rest;driven.management.rest").put("com.sun.jersey.api.json.POJOMappingFeature", "true").build());
	
		
	}
	
	/**
	 * One shared D3 graph factory serves all graph format requests.
	 */
	@Provides @Singleton
	GraphFormatFactory graphFormatFactory() {
		return new D3GraphFactory();
	}

	/**
	 * A new wrapper is built for each HTTP request, but its state lives in the underlying
	 * HttpSession, so it persists across requests.
	 */
	@Provides
	@RequestScoped
	DrivenSession session(@Context HttpServletRequest request) {
		return new DrivenSession(request);
	}

	
	/**
	 * Built once from DrivenProps, which resolves to DrivenServerProps through the binding in
	 * configureServlets.
	 */
	@Provides
	@Singleton
	ProtocolToleranceResolver protocolToleranceResolver(@Context DrivenProps props) {
		return new ProtocolToleranceResolver(props);
	}

	
	
}
