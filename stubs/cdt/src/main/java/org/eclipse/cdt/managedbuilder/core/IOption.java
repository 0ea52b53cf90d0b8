// Stand-in for Eclipse CDT: a tool chain option
package org.eclipse.cdt.managedbuilder.core;

/**
 * A tool chain option.
 */
public interface IOption {

	/** The value; a String for the options of the stand-in */
	Object getValue();
}
