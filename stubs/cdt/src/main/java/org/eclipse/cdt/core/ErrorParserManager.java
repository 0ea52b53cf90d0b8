// Stand-in for Eclipse CDT: the error parser manager
package org.eclipse.cdt.core;

import java.net.URI;

import org.eclipse.core.resources.IProject;

/**
 * The error parsers of a build. The stand-in runs no error parsers: build output reaches the
 * console unchanged and no markers are created.
 */
public class ErrorParserManager {

	/**
	 * @param project             the project being built
	 * @param workingDirectoryURI the folder the command runs in
	 * @param markerGenerator     where markers would go
	 * @param parserIds           the error parsers to run, null for the project's ones
	 */
	public ErrorParserManager(IProject project, URI workingDirectoryURI, Object markerGenerator, String[] parserIds) {
	}
}
