package fr.ac6.mcu.debug.examples;

import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfiguration;

import fr.ac6.mcu.debug.launching.IMxUGDBJtagDSFLaunchConfigurationDelegate;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;

/**
 * The jobs the example runs, each through the host's own entry points.
 */
public class Jobs {

	/**
	 * Runs the job; returns true when it leaves a window open.
	 */
	public static boolean run(String job) throws Exception {
		McuHost.useOpenOcdStandIn();
		switch (job) {
		case "create": //$NON-NLS-1$
			create();
			return false;
		default:
			System.out.println("Unknown job '" + job + "'; jobs: create"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	/** J1: creates the MCU debug configuration of a project and of its binary. */
	private static void create() throws Exception {
		IProject project = McuHost.createProject("blink", "NUCLEO-F401RE"); //$NON-NLS-1$ //$NON-NLS-2$
		IMxUGDBJtagDSFLaunchConfigurationDelegate delegate = McuHost.getDelegate();
		ILaunchConfiguration config = delegate.createConfiguration(project, "debug"); //$NON-NLS-1$
		print(config);
		System.out.println("--- generated script " + IMxUOpenOCDScriptGenerator.getLocalScriptFile(config)); //$NON-NLS-1$
		System.out.println(Files.readString(IMxUOpenOCDScriptGenerator.getLocalScriptFile(config).toPath()));
	}

	static void print(ILaunchConfiguration config) throws Exception {
		System.out.println("--- configuration '" + config.getName() + "' of type " + config.getType().getIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
		for (Map.Entry<String, Object> attribute : new TreeMap<>(config.getAttributes()).entrySet())
			System.out.println(attribute.getKey() + " = " + attribute.getValue()); //$NON-NLS-1$
	}
}
