/*
 * Search session type used by the Elasticsearch search iterator, adding nothing to SearchSession.
 */
package driven.common.es.client.core.search;

import driven.common.es.query.search.SearchSession;

public class ESSearchSession extends SearchSession {
}
