/*
 * Provides the shared logger for search code, nested under "search".
 */
package driven.search;

import driven.common.util.logging.DrivenLogger;

public class SearchLogger {
  public static DrivenLogger LOG = DrivenLogger.asNested("search");
}
