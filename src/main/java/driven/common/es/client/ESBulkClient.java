/*
 * Declares a bulk put of items returning DrivenBulkResponse, plus the index alias used.
 */
package driven.common.es.client;

public interface ESBulkClient<T> {
  public DrivenBulkResponse put(Iterable<T> items) throws Exception;

  public String indexAlias();

}
