// Stand-in for Eclipse CDT: the DSF annotation for blocking thread-safe code
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method any thread may call except the named executor's thread (it may block on it).
 */
@Documented
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface ThreadSafeAndProhibitedFromDsfExecutor {
	/** The executor, as an expression, e.g. "getDsfExecutor()" */
	String value();
}
