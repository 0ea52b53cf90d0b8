package fr.ac6.mcu.debug.openocd.engine.interpreter;

import fr.ac6.mcu.debug.MCUDebugPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclBoolean;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Runs an OpenOCD script in Jacl. The OpenOCD commands of the generated scripts are defined as
 * commands that do nothing ({@code find} returns its argument, so {@code source [find ...]}
 * works); any other unknown command is an error. The options are the script's Tcl variables,
 * e.g. {@code set SHAREABLE_DEVICE 1}. A legacy script predates device sharing, so it never
 * enables it.
 */
public class MCUOpenOCDScriptInterpreter implements IMxUOpenOCDScriptInterpreter {

	private static final String SHAREABLE_DEVICE_VARIABLE = "SHAREABLE_DEVICE"; //$NON-NLS-1$

	/** OpenOCD commands accepted without effect; exit is here so a script cannot end the IDE. */
	private static final String[] OPENOCD_COMMANDS = { "source", "transport", "adapter", "reset_config", "exit" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	static {
		// Jacl 1.2.6 reads its tcl/lang/library/init.tcl through java.lang.Class, which since Java 9
		// sees only the java.base module, so new Interp() always failed. That class is cached in a
		// static field (javac 1.x's one for the class literal); pointing it at Jacl's own Interp
		// makes the lookup find the resource in Jacl's jar.
		try {
			Field lookup = Interp.class.getDeclaredField("class$java$lang$Class"); //$NON-NLS-1$
			lookup.setAccessible(true);
			lookup.set(null, Interp.class);
		} catch (ReflectiveOperationException | RuntimeException e) {
			MCUDebugPlugin.log(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID, "Cannot set up the Tcl interpreter", e)); //$NON-NLS-1$
		}
	}

	private final File scriptFile;
	private final boolean isLegacy;
	private boolean isShareableDeviceEnabled;

	public MCUOpenOCDScriptInterpreter(ILaunchConfiguration configuration, File scriptFile) {
		this(configuration, scriptFile, false);
	}

	public MCUOpenOCDScriptInterpreter(ILaunchConfiguration configuration, File scriptFile, boolean isLegacy) {
		this.scriptFile = scriptFile;
		this.isLegacy = isLegacy;
	}

	@Override
	public void run() throws TclException, IOException, CoreException {
		isShareableDeviceEnabled = false;
		if (scriptFile == null)
			throw new IOException("No OpenOCD script file"); //$NON-NLS-1$
		String script = new String(Files.readAllBytes(scriptFile.toPath()), StandardCharsets.UTF_8);

		Interp interp = new Interp();
		try {
			Command ignored = (i, argv) -> i.resetResult();
			for (String name : OPENOCD_COMMANDS)
				interp.createCommand(name, ignored);
			interp.createCommand("find", (i, argv) -> { //$NON-NLS-1$
				if (argv.length != 2)
					throw new TclException(i, "wrong # args: should be \"find file\""); //$NON-NLS-1$
				i.setResult(argv[1]);
			});
			interp.createCommand("unknown", (i, argv) -> { //$NON-NLS-1$
				throw new TclException(i, "invalid command name \"" + (argv.length > 1 ? argv[1].toString() : "") + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			});

			interp.eval(script);

			if (!isLegacy) {
				TclObject value = null;
				try {
					value = interp.getVar(SHAREABLE_DEVICE_VARIABLE, TCL.GLOBAL_ONLY);
				} catch (TclException e) {
					// Not set by the script
				}
				isShareableDeviceEnabled = value != null && TclBoolean.get(interp, value);
			}
		} finally {
			interp.dispose();
		}
	}

	@Override
	public boolean isShareableDeviceEnabled() {
		return isShareableDeviceEnabled;
	}
}
