/*
 * Lists the concrete index names that an index type's alias currently points to. It takes the
 * alias from the index manager's time-based index for that type and sends one get-aliases request.
 * The result is the set of index names that are keys in the response's alias map.
 */
package driven.server.es;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesResponse;
import org.elasticsearch.common.collect.UnmodifiableIterator;

public class TimeBasedIndexUtil {

  private ESClientProvider esClientProvider;


  @Inject
  public TimeBasedIndexUtil(ESClientProvider esClientProvider) {
    this.esClientProvider = esClientProvider;
  }

  public Collection<String> getConcreteIndexNames(TimeBasedIndex timeBasedIndex) {
    // Only the type of the given index is used, so the alias comes from the index manager's
    // instance for that type, not from this object.
    return getConcreteIndexNames(timeBasedIndex.getType());
  }

  public Collection<String> getConcreteIndexNames(TimeBasedIndex.IndexType indexType) {
    // A set keeps each index name once. If the alias points nowhere, the result is empty.
    Set<String> indexNames = new HashSet<String>();
    GetAliasesResponse response = esClientProvider.get().admin().indices().
        getAliases(new GetAliasesRequest(
                esClientProvider.getIndexManager()
                    .getTimeBasedIndex(indexType).getAlias()
            )
        ).actionGet();
    UnmodifiableIterator<String> nameIterator = response.getAliases().keysIt();
    while (nameIterator.hasNext()){
      indexNames.add(nameIterator.next());
    }
    return indexNames;
  }

}
