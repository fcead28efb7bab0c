/*
 * Holds the parsing logger, nested under the search logger with the name parser.
 */
package driven.search.parser;

import driven.common.util.logging.DrivenLogger;
import driven.search.SearchLogger;

public class ParserLogger {

    public static DrivenLogger LOG = DrivenLogger.asNested("parser", SearchLogger.LOG);

}
