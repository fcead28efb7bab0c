/*
 * Decides how to treat a plugin by its version string. The constructor turns each configured
 * tolerance name into a ProtocolTolerance holding a plugin action, a server action and match
 * patterns. It then appends a catch-all "*" entry. getProtocolTolerance scans that list in order
 * and returns the first entry whose patterns match, so configured names take priority in the order
 * props lists them, and the catch-all answers everything else.
 */
package driven.server.util;

import com.google.common.collect.Lists;

import driven.common.DrivenProps;
import driven.common.util.logging.DrivenLogger;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolServerAction;
import driven.management.protocol.ProtocolTolerance;
import driven.management.protocol.ProtocolToleranceResolutionException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ProtocolToleranceResolver {

    public static final ProtocolServerAction DEFAULT_SERVER_ACTION = ProtocolServerAction.store;
    public static final ProtocolPluginAction DEFAULT_PLUGIN_ACTION = ProtocolPluginAction.allow;

    /**
     * Order is significant: the first match wins, and the constructor always puts the catch-all
     * last.
     */
    final List<ProtocolTolerance> tolerances = new ArrayList<ProtocolTolerance>();

    public ProtocolToleranceResolver( DrivenProps props ) {
        List<String> names = props.getProtocolToleranceNames();

        if( names != null ) {
            for( String name : names ) {
                // The defaults are reset for each name, so one entry's values never carry over to
                // the next.
                ProtocolPluginAction ppa = DEFAULT_PLUGIN_ACTION;

                try {
                    String ppaString = props.getProtocolTolerancePluginAction( name );

                    if( ppaString != null )
                        ppa = ProtocolPluginAction.valueOf( ppaString );
                    else
                        DrivenLogger.LOG.warn( "no plugin action provided for '{}', defaulting to {}", name, ppa );

                    ProtocolServerAction psa = DEFAULT_SERVER_ACTION;

                    String psaString = props.getProtocolToleranceServerAction( name );

                    if( psaString != null )
                        psa = ProtocolServerAction.valueOf( psaString );
                    else
                        DrivenLogger.LOG.warn( "no server action provided for '{}', defaulting to {}", name, psa );

                    final List<String> patterns = props.getProtocolToleranceMatchStrings( name );

                    // An entry without patterns could never match, so it is skipped; continue is
                    // safe inside the try.
                    if( patterns == null || patterns.size() == 0 ) {
                        DrivenLogger.LOG.warn( "no match patterns provided for '{}', will ignore category", name );
                        continue;
                    }

                    tolerances.add( new ProtocolTolerance( ppa, psa, patterns ) );
                } catch( Throwable throwable ) {
                    DrivenLogger.LOG.error( "error configuring protocol tolerance for '{}': {}", name, ExceptionUtils.getMessage( throwable ) );
                }
            }
        }

        // Always appended after the configured entries, with the same allow and store actions as
        // the defaults, so any non-blank version finds a match.
        tolerances.add( new ProtocolTolerance( ProtocolPluginAction.allow, ProtocolServerAction.store, Lists.newArrayList( "*" ) ) );
    }

    public ProtocolTolerance getProtocolTolerance( String pluginVersion ) throws ProtocolToleranceResolutionException {
        // Whitespace-only input such as "  " is rejected the same way as null.
        if( pluginVersion == null || pluginVersion.trim().isEmpty() )
            throw new ProtocolToleranceResolutionException( "plugin version may not be null" );

        for( ProtocolTolerance tolerance : tolerances ) {
            if( tolerance.matches( pluginVersion ) )
                return tolerance;
        }

        // should not happen since default is catch all
        throw new ProtocolToleranceResolutionException( "should not occur!! default should match all" );
    }

    /**
     * Returns the constant used when an entry names no server action; the same applies to the
     * plugin action below.
     */
    public ProtocolServerAction getDefaultServerAction() {
        return DEFAULT_SERVER_ACTION;
    }

    public ProtocolPluginAction getDefaultPluginAction() {
        return DEFAULT_PLUGIN_ACTION;
    }
}
