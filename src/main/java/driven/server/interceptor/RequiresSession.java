/*
 * A runtime-retained method annotation whose single value names the SessionType the method needs.
 */
package driven.server.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method that RequiresSessionInterceptor guards.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresSession {

    SessionType value();
}
