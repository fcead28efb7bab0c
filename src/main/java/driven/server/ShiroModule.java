/*
 * Configures Shiro web security to authenticate through ESRealm. ShiroInitializer is created
 * eagerly when the injector is built, and the servlet context comes from the context listener.
 */
package driven.server;

import driven.server.shiro.ShiroInitializer;
import driven.server.shiro.realms.ESRealm;

import javax.servlet.ServletContext;

import org.apache.shiro.guice.web.ShiroWebModule;

public class ShiroModule extends ShiroWebModule {

	ShiroModule(ServletContext sc) {
		super(sc);
	}
	
	@Override
	protected void configureShiroWeb() {

		bindRealm().to(ESRealm.class);
		
		bind(ShiroInitializer.class).asEagerSingleton();
		
	}

}
