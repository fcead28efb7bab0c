/*
 * Binds the generic ES client to the slice time-based index type, adding no behaviour of its own.
 */
package driven.common.es.client.slice;

import driven.common.es.client.ESClient;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;

public class ESSliceClient extends ESClient {

  public ESSliceClient(ESClientProvider esClientProvider) {
    super(TimeBasedIndex.IndexType.DRIVEN_SLICE, esClientProvider);
  }
}
