package fr.ac6.mcu.externaltools;

import fr.ac6.mcu.debug.openocd.IOPENOCDLaunchConfigurationConstants;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Where the external OpenOCD tool is and what it needs to run.
 */
public class MCUExternalToolsPlugin {

	/** The only known tool resolver: the OpenOCD path variable. */
	private static final String MCU_RESOLVER_KEY = "MCU_RESOLVER_KEY"; //$NON-NLS-1$

	/**
	 * Returns the OpenOCD executable name for this host.
	 */
	public static String getOpenOcdBinName() {
		// A missing os.name defaults to "", which selects the plain name.
		return System.getProperty("os.name", "").startsWith("Windows") ? "openocd.exe" : "openocd"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * Returns "OPENOCD_SCRIPTS=&lt;folder&gt;" when a "scripts" folder lies beside the folder the
	 * OpenOCD path variable points to, otherwise (or for an unknown resolver) null.
	 */
	public static String getOpenOcdEnvp(String resolverId) {
		// The constant is on the left, so a null resolverId gives null and does not throw.
		if (!MCU_RESOLVER_KEY.equals(resolverId))
			return null;
		try {
			String path = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_PATHVAR);
			// Made absolute first, so a relative path still has a parent folder to look beside.
			File parent = new File(path).getAbsoluteFile().getParentFile();
			File scripts = parent == null ? null : new File(parent, "scripts"); //$NON-NLS-1$
			return scripts != null && scripts.isDirectory() ? "OPENOCD_SCRIPTS=" + scripts.getPath() : null; //$NON-NLS-1$
		} catch (CoreException e) {
			return null;
		}
	}
}
