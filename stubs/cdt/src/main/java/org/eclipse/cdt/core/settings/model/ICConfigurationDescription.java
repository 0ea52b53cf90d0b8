// Stand-in for Eclipse CDT: the settings of one build configuration
package org.eclipse.cdt.core.settings.model;

/**
 * The settings of one build configuration.
 */
public interface ICConfigurationDescription {

	String getId();
}
