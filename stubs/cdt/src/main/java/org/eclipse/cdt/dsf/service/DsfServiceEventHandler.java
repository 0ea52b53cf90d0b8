// Stand-in for Eclipse CDT: the DSF service event handler annotation
package org.eclipse.cdt.dsf.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public one-argument method of a service event listener: the session calls it, on its
 * executor, for each dispatched event its parameter type accepts.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DsfServiceEventHandler {
}
