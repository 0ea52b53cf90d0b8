// Stand-in for Eclipse CDT: the DSF annotation for immutable types
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type whose instances do not change after construction, so any thread may use them.
 */
@Documented
@Target(ElementType.TYPE)
public @interface Immutable {
}
