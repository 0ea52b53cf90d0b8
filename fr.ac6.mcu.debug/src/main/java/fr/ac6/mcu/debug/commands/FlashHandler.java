/*
 * Runs OpenOCD on a project to either erase or program the target chip, and removes the
 * per-configuration OpenOCD script. The flash path first gets a script: it either copies a
 * user-supplied one or generates one into a temp file at the project root. It then builds OpenOCD
 * arguments for the chosen mode and launches the expanded OpenOCD command through CDT's
 * BuildRunnerHelper, with output sent to the CDT console. Once past the project check, a finally
 * block deletes the temp files and refreshes the project. Both entry points are static and share
 * no state between calls.
 */
package fr.ac6.mcu.debug.commands;

import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;
import fr.ac6.mcu.debug.openocd.IOPENOCDLaunchConfigurationConstants;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDCmdGenerator;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.generator.MCUOpenOCDCmdGenerator;
import fr.ac6.mcu.debug.openocd.engine.generator.MCUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.setup.MCUDebugOpenOCDCommonSetupManager;
import fr.ac6.mcu.debug.openocd.variables.MCUOpenOCDEnvironmentVariableResolver;
import fr.ac6.mcu.debug.ui.LaunchMessages;
import fr.ac6.mcu.debug.utils.CommandLineUtils;
import fr.ac6.mcu.externaltools.MCUExternalToolsPlugin;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.CommandLauncher;
import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.ICommandLauncher;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.internal.core.BuildRunnerHelper;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

public abstract class FlashHandler extends AbstractHandler {

	/**
	 * Chooses between the erase and the program command lists in doFlashMcu, along with the
	 * matching progress and console messages.
	 */
	public static enum FlashMode {
		PROGRAM, ERASE;
	}

	
	/**
	 * Returns -1 when the configuration has no project or a step failed with an exception,
	 * otherwise the status from BuildRunnerHelper.build, and 0 if OpenOCD never ran.
	 */
	public static int doFlashMcu(final ILaunchConfiguration configuration,
								  final FlashMode mode, 
								  final boolean hasToReset,
								  final IProgressMonitor iProgressMonitor) {

		int status = 0;
		IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(configuration);
		if( project == null) return -1;
		BuildRunnerHelper buildRunnerHelper = new BuildRunnerHelper(project);
		File scriptFile = null;
		File tmpScriptFile = null;
		File tmpElf = null;
		IProgressMonitor monitor = iProgressMonitor;
		try {
			// Both variables start on the same temp file at the project root. scriptFile may later
			// be replaced by the generator's result or set to null, while tmpScriptFile keeps the
			// original so the finally block can still delete it.
			scriptFile = tmpScriptFile = File.createTempFile("stm32.flash.", ".cfg", project.getLocation().toFile());

			// Does the end-user wants to provide its own script ?
			MCUDebugOpenOCDCommonSetupManager.OpenOCDScriptingMode scriptingMode = MCUDebugOpenOCDCommonSetupManager.OpenOCDScriptingMode.fromConfigurationAttributeKey(
					configuration.getAttribute(
							"fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", 
							 IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_SCRIPTING_MODE
					)
			);
			if(MCUDebugOpenOCDCommonSetupManager.OpenOCDScriptingMode.END_USER_PROVIDED.equals(scriptingMode)){
				// Use the end-user provided OpenOCD script file
				File endUserScriptFile = new MCUOpenOCDEnvironmentVariableResolver()
						.resolveOpenOCDScriptPath(configuration);
				if(endUserScriptFile != null && endUserScriptFile.exists()){
					// The user's script is copied under the temp file's name into the project
					// root, so OpenOCD reads it from the same place a generated script would go. A
					// failed copy nulls scriptFile and skips the OpenOCD run.
					if(!FileUtils.copyFileInto(endUserScriptFile, scriptFile.getName(), scriptFile.getParentFile())){
						// Cannot copy
						scriptFile = null;
					}
				}else{
					// Target script does not exists
					scriptFile = null;
				}
			} else {
				// Generate the configuration OpenOCD script file
				scriptFile = new MCUOpenOCDScriptGenerator(configuration, scriptFile).generate();				
			}
			// A null or missing script skips everything below, leaving status at 0 with only the
			// cleanup left to run.
			if(scriptFile != null && scriptFile.exists()){
				// The executable attribute may contain Eclipse string variables, which are
				// expanded here; an undefined variable throws and ends in status -1.
				String openocdCmd = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(
						configuration.getAttribute(
								"fr.ac6.mcu.ide.OPENOCD_NAME", 
								IOPENOCDLaunchConfigurationConstants.defaultOpenOcdCommand
						)
				);
				List<String> args = new ArrayList<>();
				IMxUOpenOCDCmdGenerator openOcdCmdGenerator = new MCUOpenOCDCmdGenerator(configuration, scriptFile);
				if(mode.equals(FlashMode.ERASE)){
					args.addAll(openOcdCmdGenerator.getEraseCmd());
				}else if(mode.equals(FlashMode.PROGRAM)){
					IPath programPath = CDebugUtils.getProgramPath(configuration);
					if(programPath != null){
						// Current path of ELF
						String program = programPath.toPortableString();
						if(CommandLineUtils.containsWhitespace(program)) {
							// Copying the file to workoround OpenOCD limitations
							// regarding spaces in file path/ filename							
							File srcElf = new File(project.getLocation().toFile(), programPath.toOSString());
							if (srcElf.exists()) {
								// The copy is placed beside the source ELF under a generated name;
								// deleteOnExit is a fallback in case the finally block cannot
								// delete it.
								tmpElf = File.createTempFile(".sw4stm32.", ".elf.tmp", srcElf.getParentFile());
								if(tmpElf.exists()) {
									tmpElf.deleteOnExit();
									if(FileUtils.copyContentFolderInto(srcElf, tmpElf)) {
                                        // create a relative path between project and new file.elf.tmp
                                        URI projectUri = project.getLocation().toFile().toURI();
                                        URI elfUri = tmpElf.toURI();
                                        // Example: a project at /ws/p and a copy at
                                        // /ws/p/Debug/.sw4stm32.42.elf.tmp give program
                                        // "Debug/.sw4stm32.42.elf.tmp", relative to the project
                                        // directory that OpenOCD is launched in. If the copy
                                        // fails, the original path is passed unchanged.
                                        URI relativePath = projectUri.relativize(elfUri);
                                        program = relativePath.getPath();
                                    }
								}
							}
						}
						// Program command
						args.addAll(
								openOcdCmdGenerator.getProgramCmd(
										program, 
										hasToReset
								)
						);
					}	
				}
				String[] envp = null;
				// An environment is passed only when the plug-in returns a non-empty entry, and
				// then as a one-element array.
				String env = MCUExternalToolsPlugin.getOpenOcdEnvp("MCU_RESOLVER_KEY");
				if(env != null && !env.isEmpty()){
					envp = new String[]{env};
				}
				// The monitor is defaulted only here, after the script and arguments are ready;
				// the finally block calls done on whichever monitor is set.
				if(monitor == null){
					monitor = new NullProgressMonitor();
				}
				if(mode.equals(FlashMode.ERASE)){
					monitor.beginTask(LaunchMessages.EraseHandler_Erase_Message_Text, IProgressMonitor.UNKNOWN);
				}else if(mode.equals(FlashMode.PROGRAM)) {
					monitor.beginTask(LaunchMessages.ProgramHandler_ProgramminChip_Message_Text, IProgressMonitor.UNKNOWN);
				}
				IConsole console = CCorePlugin.getDefault().getConsole();
				console.start(project);
				ICommandLauncher launcher = new CommandLauncher();
				IPath openOCDCommand = CommandLineUtils.commandStringToIPath(openocdCmd);
				// If the command string cannot be turned into a path, OpenOCD is not launched and
				// status remains 0.
				if (openOCDCommand != null) {
					buildRunnerHelper.setLaunchParameters(launcher, 
							openOCDCommand, 
							args.toArray(new String[0]), 
							project.getLocationURI(),
							envp
					);
					// Streams are prepared before greeting and build, which write to them, so
					// OpenOCD output passes through the error parser to the CDT console. Each
					// phase gets a 100-tick sub-monitor of the main task.
					buildRunnerHelper.prepareStreams(
							new ErrorParserManager(project, project.getLocationURI(), null, null), 
							null, 
							console, 
							new SubProgressMonitor(monitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK)
					);
					if(mode.equals(FlashMode.ERASE)){
						buildRunnerHelper.greeting(LaunchMessages.EraseHandler_Erase_Message_Text);
					}else if(mode.equals(FlashMode.PROGRAM)) {
						buildRunnerHelper.greeting(
								  String.format(LaunchMessages.ProgramHandler_ProgrammingProject_Message_Text,
												project.getName()
								  )
						);
					}
					// status takes the value BuildRunnerHelper.build returns for the OpenOCD run.
					status = buildRunnerHelper.build(
							new SubProgressMonitor(
									monitor, 
									100, 
									SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK
							)
					);
					System.out.println("cmd : " + launcher.getCommandLine().trim());
					for(String arg : launcher.getCommandArgs()) {
						System.out.println("arg : " + arg);
					}
					buildRunnerHelper.close();
					buildRunnerHelper.goodbye();
				}
			}
		}catch(Exception e) {
			// Any exception, such as a failed temp file creation or string substitution, sets
			// status to -1; the finally block still cleans up.
			e.printStackTrace();
			status = -1;
		}finally {
			// Close to allow file delete
			try {
				buildRunnerHelper.close();
			} catch (IOException e){}
			// Try to delete temporary OpenOCD script file
			if(tmpScriptFile != null && tmpScriptFile.exists()){
				try {
					// This removes the script whether it was generated or copied from the user's
					// file; a failed delete is ignored.
					FileUtils.delete(tmpScriptFile.toPath());
				} catch (IOException e) {}
			}
			// Try to delete temporary ELF
			if(tmpElf != null && tmpElf.exists()) {
				try {
					// A failed delete here is printed, and deleteOnExit still covers the file.
					FileUtils.delete(tmpElf.toPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (project != null) {
				try {
					// Refreshes the project root one level deep so the workspace reflects the temp
					// files created and removed there.
					project.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
				} catch (CoreException  e) {}
			}
			if (monitor != null) {
				monitor.done();
			}
		}
		return status;
	}

	/**
	 * Removes the generated OpenOCD script from the project root directory.
	 *
	 * @param configuration is the Debug Configuration for the current MCU execution
	 */
	public static void doRemoveOpenOcdScript(ILaunchConfiguration configuration) {
		// The script is located from the project and the configuration name; nothing happens when
		// the project is missing or no longer exists.
		IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(configuration);
		if(project != null && project.exists()) {
			File openOcdScriptFile = IMxUOpenOCDScriptGenerator.getLocalScriptFile(project, configuration.getName());
			if(openOcdScriptFile != null && openOcdScriptFile.exists()){
				try {
					FileUtils.delete(openOcdScriptFile.toPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// The refresh runs even when no script was found or its deletion failed.
				project.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
			} catch (CoreException  e) {}
		}
	}

}
