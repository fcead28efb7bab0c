/*
 * Builds one VisibilityConfig at construction, and get returns that same instance on every call.
 * The config maps four viewer levels to a Visibility. Each level takes its value from the access
 * rule named after the level, or else a fixed per-level default: anonymous and authenticated get
 * PUBLIC, member gets PROTECTED and leader gets PRIVATE.
 */
package driven.server.util;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.util.DefaultMap;
import driven.management.render.Visibility;
import driven.management.render.VisibilityConfig;

import java.util.Map;

public class VisibilityConfigProvider {

    final VisibilityConfig config;

    @Inject
    public VisibilityConfigProvider( DrivenProps props ) {
        // PUBLIC is the map's own default for any level not stored below.
        DefaultMap<VisibilityConfig.Level, Visibility> settings = new DefaultMap<VisibilityConfig.Level, Visibility>( Visibility.PUBLIC );

        set( settings, VisibilityConfig.Level.anonymous, props, Visibility.PUBLIC );
        set( settings, VisibilityConfig.Level.authenticated, props, Visibility.PUBLIC );
        set( settings, VisibilityConfig.Level.member, props, Visibility.PROTECTED );
        set( settings, VisibilityConfig.Level.leader, props, Visibility.PRIVATE );

        config = new VisibilityConfig( settings );
    }

    void set( Map map, VisibilityConfig.Level level, DrivenProps props, Visibility defaultVisibility ) {
        map.put( level, getVisibility( level, props, defaultVisibility ) );
    }

    Visibility getVisibility( VisibilityConfig.Level level, DrivenProps props, Visibility defaultVisibility ) {
        String value = props.getAccessRule( level.name() );
        // The property must hold an exact Visibility constant name such as "PRIVATE". Any other
        // value throws from valueOf, which makes construction fail.
        return value != null ? Visibility.valueOf( value ) : defaultVisibility;
    }

    public VisibilityConfig get() {
        return config;
    }
}
