package fr.ac6.mcu.debug.examples;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;

import fr.ac6.mcu.debug.launching.IMxUGDBJtagDSFLaunchConfigurationDelegate;

/**
 * Does the host IDE's part: creates an MCU project as the project wizard and CDT would, and
 * points the OpenOCD path variable at the OpenOCD stand-in, as a user would in the preferences.
 */
public class McuHost {

	public static final String LAUNCH_TYPE = "fr.ac6.mcu.debug.config.launchConfigurationType"; //$NON-NLS-1$
	public static final String BUILD_CONFIG_ID = "fr.ac6.managedbuild.config.gnu.cross.exe.debug.1"; //$NON-NLS-1$

	/**
	 * Creates (or recreates) an MCU project for the board: a CDT build
	 * configuration "Debug" with the cross toolchain, the board chosen in the wizard, and the ELF
	 * file its build gives in Debug/.
	 */
	public static IProject createProject(String name, String board) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Deletes content on disk and forces, so every run starts from a fresh project.
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		// The active configuration and the only configuration share BUILD_CONFIG_ID; the path and
		// prefix give the GDB command, e.g. /opt/arm/bin/arm-none-eabi-gdb.
		String cproject = "<cproject active=\"" + BUILD_CONFIG_ID + "\">\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "  <configuration id=\"" + BUILD_CONFIG_ID + "\" name=\"Debug\" toolchain=\"fr.ac6.managedbuild.toolchain.gnu.cross.exe.debug\">\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "    <option superClass=\"fr.ac6.managedbuild.option.gnu.cross.prefix\" value=\"arm-none-eabi-\"/>\n" //$NON-NLS-1$
				+ "    <option superClass=\"fr.ac6.managedbuild.option.gnu.cross.path\" value=\"/opt/arm/bin\"/>\n" //$NON-NLS-1$
				+ "  </configuration>\n</cproject>\n"; //$NON-NLS-1$
		create(project.getFile(".cproject"), cproject.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		IEclipsePreferences settings = new ProjectScope(project).getNode("fr.ac6.mcu.ide"); //$NON-NLS-1$
		settings.put("board", board); //$NON-NLS-1$
		// flush writes the board setting to the project's settings file so the launch delegate can
		// read it.
		settings.flush();
		IFolder debug = project.getFolder("Debug"); //$NON-NLS-1$
		debug.create(true, true, null);
		// Only the first eight bytes of an ELF header; the file exists but holds no code.
		create(debug.getFile(name + ".elf"), new byte[] { 0x7f, 'E', 'L', 'F', 1, 1, 1, 0 }); //$NON-NLS-1$
		return project;
	}

	private static void create(IFile file, byte[] content) throws Exception {
		file.create(new ByteArrayInputStream(content), true, null);
	}

	/**
	 * Points the OpenOCD path variable at the OpenOCD stand-in of stubs/openocd.
	 */
	public static void useOpenOcdStandIn() throws Exception {
		// A missing stubs.dir property makes the value "null/openocd".
		VariablesPlugin.getDefault().getStringVariableManager().getValueVariable("openstm32_openocd_path") //$NON-NLS-1$
				.setValue(System.getProperty("stubs.dir") + "/openocd"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The delegate the launch manager has for the MCU launch type, as the IDE's launch shortcut
	 * gets it.
	 */
	public static IMxUGDBJtagDSFLaunchConfigurationDelegate getDelegate() throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(LAUNCH_TYPE);
		// Takes the first delegate for debug mode; with none registered, or one of another type,
		// the index or the cast throws.
		return (IMxUGDBJtagDSFLaunchConfigurationDelegate) type
				.getDelegates(java.util.Set.of(ILaunchManager.DEBUG_MODE))[0].getDelegate();
	}
}
