package fr.ac6.mcu.debug.openocd.engine.generator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Builds OpenOCD arguments around a script file, given by its absolute path so it is found from
 * any working folder. A program path is put in Tcl braces inside its command, so it stays one word
 * even with spaces, and survives the removal of double quotes done by the launch.
 */
public class MCUOpenOCDCmdGenerator implements IMxUOpenOCDCmdGenerator {

	/**
	 * Always passed as an absolute path, so the arguments work whatever the working folder of
	 * OpenOCD.
	 */
	private final File scriptFile;

	public MCUOpenOCDCmdGenerator(ILaunchConfiguration configuration, File scriptFile) {
		this.scriptFile = scriptFile;
	}

	@Override
	public Collection<String> getDebugCmd(IPath programPath, String port, String[] options) {
		List<String> cmd = newCmd();
		// A null or empty port adds no gdb_port command, so OpenOCD keeps its default port.
		if (port != null && !port.isEmpty())
			command(cmd, "gdb_port " + port); //$NON-NLS-1$
		addOptions(cmd, options);
		return cmd;
	}

	@Override
	public Collection<String> getRunCmd(IPath programPath, String[] options) {
		List<String> cmd = newCmd();
		// The options come before the program command because that command ends with exit, and
		// anything after it would never run.
		addOptions(cmd, options);
		if (programPath != null)
			command(cmd, program(programPath.toPortableString(), true));
		return cmd;
	}

	@Override
	public Collection<String> getEraseCmd() {
		List<String> cmd = newCmd();
		// The target is initialised and halted before erasing; shutdown makes OpenOCD exit
		// afterwards.
		command(cmd, "init"); //$NON-NLS-1$
		command(cmd, "reset halt"); //$NON-NLS-1$
		command(cmd, "flash erase_sector 0 0 last"); //$NON-NLS-1$
		command(cmd, "shutdown"); //$NON-NLS-1$
		return cmd;
	}

	@Override
	public Collection<String> getProgramCmd(String program, boolean doReset) {
		List<String> cmd = newCmd();
		command(cmd, program(program, doReset));
		return cmd;
	}

	private List<String> newCmd() {
		List<String> cmd = new ArrayList<>();
		cmd.add("-f"); //$NON-NLS-1$
		// The script comes first so its settings are in place before any -c command runs.
		cmd.add(scriptFile.getAbsolutePath());
		return cmd;
	}

	private static String program(String program, boolean doReset) {
		// For example, program("build/blink.elf", true) gives "program {build/blink.elf} verify
		// reset exit".
		return "program {" + program + "} verify" + (doReset ? " reset" : "") + " exit"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	private static void command(List<String> cmd, String command) {
		cmd.add("-c"); //$NON-NLS-1$
		cmd.add(command);
	}

	private static void addOptions(List<String> cmd, String[] options) {
		if (options != null)
			cmd.addAll(Arrays.asList(options));
	}
}
