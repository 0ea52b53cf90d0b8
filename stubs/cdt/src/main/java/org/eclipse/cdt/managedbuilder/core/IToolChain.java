// Stand-in for Eclipse CDT: the tool chain of a build configuration
package org.eclipse.cdt.managedbuilder.core;

/**
 * The tool chain of a build configuration.
 */
public interface IToolChain {

	/** The ID of the tool chain definition this one derives from */
	String getBaseId();

	/** The option whose definition has this ID, or null */
	IOption getOptionBySuperClassId(String superClassId);
}
