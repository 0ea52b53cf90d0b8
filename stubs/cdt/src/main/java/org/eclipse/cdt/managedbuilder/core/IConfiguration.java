// Stand-in for Eclipse CDT: a managed build configuration
package org.eclipse.cdt.managedbuilder.core;

/**
 * A build configuration of a managed build project.
 */
public interface IConfiguration {

	String getId();

	String getName();

	IToolChain getToolChain();
}
