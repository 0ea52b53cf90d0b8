/*
 * Starts the OpenOCD server as a child process of a GDB debug launch and registers it with the
 * Eclipse debug framework. addOpenOCDProcess wraps createOpenOCDProcess and turns a null result
 * and any I/O, URI or interrupt failure into a CoreException. createOpenOCDProcess resolves the
 * script file, expands variables in the configured OpenOCD command, asks the command generator for
 * debug- or run-mode arguments, cleans up the combined arguments, prints the environment and
 * command line to standard output, then starts the process. The overridable getters supply the
 * generator, the resolver, the resolver key and the default command, so a subclass can replace
 * them and keep this launch flow.
 */
package fr.ac6.mcu.debug.launching;

import fr.ac6.mcu.debug.IMCUDebugConstants;
import fr.ac6.mcu.debug.openocd.IOPENOCDLaunchConfigurationConstants;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDCmdGenerator;
import fr.ac6.mcu.debug.openocd.engine.generator.MCUOpenOCDCmdGenerator;
import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;
import fr.ac6.mcu.debug.openocd.variables.MCUOpenOCDEnvironmentVariableResolver;
import fr.ac6.mcu.debug.utils.CommandLineUtils;
import fr.ac6.mcu.debug.utils.externalprocess.ExternalProcessBuilder;
import fr.ac6.mcu.debug.utils.externalprocess.ExternalProcessConstants;
import fr.ac6.mcu.externaltools.MCUExternalToolsPlugin;
import fr.ac6.mcu.utils.strings.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.concurrent.ThreadSafeAndProhibitedFromDsfExecutor;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;

public class MCUGdbLaunch extends GdbLaunch implements IMxUGdbLaunch {

	public MCUGdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
	}

	@Override
	@ThreadSafeAndProhibitedFromDsfExecutor("getDsfExecutor()")
	public IProcess addOpenOCDProcess(ILaunchConfiguration configuration, String mode) throws CoreException {
		try {
			Map<String,String> attributes = new HashMap<String,String>();
			// Tags the new IProcess with the OpenOCD creation value under the CDT process-type
			// attribute key, so the process can be told apart from the launch's other processes by
			// that attribute.
			attributes.put("org.eclipse.cdt.dsf.gdb.createProcessType", //$NON-NLS-1$
					IMCUDebugConstants.OPENOCD_PROCESS_CREATION_VALUE);
			Process openOCDProcess = createOpenOCDProcess(configuration, mode);
			// A null process means the resolved script was null or does not exist on disk. The
			// message then appends the configured script attribute, or nothing if that attribute
			// is unset.
			if (openOCDProcess == null)
				throw new CoreException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug", IOPENOCDLaunchConfigurationConstants.ERR_SCRIPT_NOT_FOUND, //$NON-NLS-1$
						IOPENOCDLaunchConfigurationConstants.ERR_MSG_SCRIPT_NOT_FOUND + configuration.getAttribute(IOPENOCDLaunchConfigurationConstants.ATTR_OPENOCD_SCRIPT, ""), null)); //$NON-NLS-1$
			return DebugPlugin.newProcess(this, openOCDProcess, "openocd", attributes); //$NON-NLS-1$
		} catch (RejectedExecutionException e) { // can occur if Debugger shut down before launch was completed.
			throw new CoreException(
					new Status(IStatus.ERROR, "fr.ac6.mcu.debug", 0, "Debugger shut down before launch was completed.", e)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException | URISyntaxException e) {
			// Failures to start the binary are reported with the not-found code but with the
			// cannot-execute message.
			throw new CoreException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug", IOPENOCDLaunchConfigurationConstants.ERR_OPENOCD_NOT_FOUND, //$NON-NLS-1$
					IOPENOCDLaunchConfigurationConstants.ERR_MSG_OPENOCD_CANNOT_EXECUTE, e));
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers further up still see the
			// thread as interrupted.
			Thread.currentThread().interrupt();
			throw new CoreException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug", 0, "Interrupted while starting OpenOCD.", e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Returns null without starting anything unless the resolved script file exists. When it does,
	 * the process is started and returned.
	 */
	private Process createOpenOCDProcess(ILaunchConfiguration configuration, String mode)
			throws IOException, CoreException, URISyntaxException, InterruptedException {
		Process openOCDProcess = null;

		String openocdOptions = configuration.getAttribute(IOPENOCDLaunchConfigurationConstants.ATTR_OPENOCD_OTHER_OPTIONS, ""); //$NON-NLS-1$
		String openocdCmd;
		@SuppressWarnings("deprecation")
		IPath programPath = CDebugUtils.getProgramPath(configuration);
		String[] options = null;

		if(openocdOptions != null && !openocdOptions.isEmpty()) {

			// Split options on whitespace, keeping double-quoted groups together
			ArrayList<String> listOpt = new ArrayList<>();
			// Each match is either an unquoted run of non-space characters or a lazily matched
			// double-quoted group. For example, -d3 -c "init; halt" yields -d3, -c and "init;
			// halt", with the quotes kept here.
			Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(openocdOptions); //$NON-NLS-1$

			while(m.find())
				listOpt.add(m.group(1));

			// options stays null when the attribute is empty.
			options = listOpt.toArray(new String[0]);
		}

		// The port comes from the CDT JTAG port attribute and defaults to 3333.
		int storedPort = configuration.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_PORT); //$NON-NLS-1$
		IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(configuration);
		File scriptFile = getOpenOCDEnvironmentVariableResolver().resolveOpenOCDScriptPath(configuration);

		// Check if the script file exists
		if(scriptFile != null && scriptFile.exists()) {

			// The command attribute falls back to getOpenOCDDefaultCommand(). Any ${...} variables
			// in it are expanded before the command is split into separate arguments.
			openocdCmd =VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(configuration.getAttribute(IOPENOCDLaunchConfigurationConstants.ATTR_OPENOCD_NAME, getOpenOCDDefaultCommand()));
			// Ports outside 1..65535 become an empty string. For example, 0 or 70000 gives "",
			// which is passed on to getDebugCmd.
			String openocdPort = (storedPort > 0 && storedPort <= 65535) ? Integer.toString(storedPort) : ""; //$NON-NLS-1$

			String[] openocdCmdArgs = CommandLineUtils.argumentsToArray(openocdCmd);

			List<String> args = new ArrayList<String>();

			IMxUOpenOCDCmdGenerator openOcdCmdGenerator = getOpenOCDCmdGenerator(configuration, scriptFile);

			// A mode that is neither debug nor run adds no generated arguments, so only the
			// command tokens are executed.
			if(mode.equals(ILaunchManager.DEBUG_MODE))
				args.addAll(openOcdCmdGenerator.getDebugCmd(programPath, openocdPort, options));

			else if(mode.equals(ILaunchManager.RUN_MODE))
				args.addAll(openOcdCmdGenerator.getRunCmd(programPath, options));

			// Append openocd args to the openocd command (i.e. openocd -f etc)
			String[] cmdarray = StringUtils.join(openocdCmdArgs, args.toArray(new String[0]));

			// Change the path separator to / to be command line friendly, and strip double quotes
			for (int i = 0; i < cmdarray.length; i++) {
				// On Windows every element, generated arguments included, has its backslashes
				// turned into forward slashes.
				if (System.getProperty("os.name").startsWith("Windows"))
					cmdarray[i] = cmdarray[i].replace('\\', '/');

				// Strips quotes kept by the option splitter, so "init; halt" reaches OpenOCD as
				// init; halt.
				if(cmdarray[i].contains("\""))
					cmdarray[i] = cmdarray[i].replace("\"", "");
			}

			// Prepare environment variables for OpenOCD
			String[] envps = null;

			// The OpenOCD environment is looked up under getToolResolverId(). A non-empty result
			// becomes a one-element envp array. Otherwise envps stays null.
			String env = MCUExternalToolsPlugin.getOpenOcdEnvp(getToolResolverId());

			if (env != null && !env.isEmpty())
				envps = new String[]  { env };

			if (envps != null) {
				System.out.println("Environment variables for OpenOCD:"); //$NON-NLS-1$
				for(String envp : envps)
					System.out.println(envp);
				System.out.println();
			}

			// Print openocd command
			System.out.println(String.format("OpenOCD %s command (run in %s):", //$NON-NLS-1$
					mode.equals(ILaunchManager.RUN_MODE) ? "program" : "launch", scriptFile.getParentFile().getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$
			for(String arg : cmdarray)
				System.out.print(arg + " "); //$NON-NLS-1$
			System.out.println();

			// Run mode uses the project location as the working directory, and debug mode uses the
			// script's directory.
			ExternalProcessBuilder epb = new ExternalProcessBuilder(
					cmdarray, envps, mode.equals(ILaunchManager.RUN_MODE) ? project.getLocation().toFile() : scriptFile.getParentFile());
			openOCDProcess = epb.start("fr.ac6.mcu.debug", 666, //$NON-NLS-1$
					4, ExternalProcessConstants.StreamType.STDERR);
		}

		return openOCDProcess;
	}

	/**
	 * Builds a new generator on each call, bound to this configuration and script file.
	 */
	@Override
	public IMxUOpenOCDCmdGenerator getOpenOCDCmdGenerator(ILaunchConfiguration configuration, File scriptFile) {
		return new MCUOpenOCDCmdGenerator(configuration, scriptFile);
	}

	/**
	 * Returns a new resolver on each call, so no resolver state carries over between launches.
	 */
	@Override
	public IMxUOpenOCDEnvironmentVariableResolver getOpenOCDEnvironmentVariableResolver() {
		return new MCUOpenOCDEnvironmentVariableResolver();
	}

	@Override
	public GdbLaunch getGDBLaunch() {
		return this;
	}

	/**
	 * Key under which the external tools plugin supplies the OpenOCD environment string.
	 */
	@Override
	public String getToolResolverId() {
		return "MCU_RESOLVER_KEY"; //$NON-NLS-1$
	}

	@Override
	public String getOpenOCDDefaultCommand() {
		return IOPENOCDLaunchConfigurationConstants.defaultOpenOcdCommand;
	}
}
