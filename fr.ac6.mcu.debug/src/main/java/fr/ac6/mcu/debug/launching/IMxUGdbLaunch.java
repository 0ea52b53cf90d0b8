package fr.ac6.mcu.debug.launching;

import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDCmdGenerator;
import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;

import java.io.File;

import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;

/**
 * A GDB launch that also runs OpenOCD. The GdbLaunch methods the launch delegate calls are
 * declared here, so the launch can be used through this interface.
 */
public interface IMxUGdbLaunch extends ILaunch {

	/**
	 * Starts OpenOCD for the given mode and adds it to this launch as a process. The delegate
	 * calls this before the GDB session is started.
	 */
	IProcess addOpenOCDProcess(ILaunchConfiguration configuration, String mode) throws CoreException;

	IMxUOpenOCDCmdGenerator getOpenOCDCmdGenerator(ILaunchConfiguration configuration, File scriptFile);

	IMxUOpenOCDEnvironmentVariableResolver getOpenOCDEnvironmentVariableResolver();

	/**
	 * Gives the same launch as a GdbLaunch, for code that needs the CDT type rather than this
	 * interface.
	 */
	GdbLaunch getGDBLaunch();

	String getToolResolverId();

	String getOpenOCDDefaultCommand();

	void setServiceFactory(IDsfDebugServicesFactory factory);

	DsfSession getSession();

	void initialize() throws CoreException;

	void initializeControl() throws CoreException;

	IProcess addCLIProcess(String label) throws CoreException;
}
