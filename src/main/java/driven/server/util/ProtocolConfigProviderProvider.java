/*
 * Reads the "driven.protocol" property subset once into a ProtocolConfig. Each get() returns a
 * ProtocolConfigProvider wrapping a new ProtocolConfig built from that stored one, rather than the
 * stored instance itself.
 */
package driven.server.util;

import driven.common.DrivenProps;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;

import javax.inject.Inject;

public class ProtocolConfigProviderProvider {

    private final ProtocolConfig config;

    @Inject
    public ProtocolConfigProviderProvider( DrivenProps props ) {
        config = new ProtocolConfig( props.resolveSubset( "driven.protocol" ) );
    }

    public ProtocolConfigProvider get() {
        return new ProtocolConfigProvider( new ProtocolConfig( config ) );
    }
}
