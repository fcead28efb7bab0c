/*
 * Declares an exception type adding nothing to DrivenException, so handlers can catch it by type.
 */
package driven.common.datamodel.render;

import driven.DrivenException;

/**
 * With no constructors declared, only the implicit no-argument constructor exists.
 */
public class AppVisibilityAccessException extends DrivenException {

}
