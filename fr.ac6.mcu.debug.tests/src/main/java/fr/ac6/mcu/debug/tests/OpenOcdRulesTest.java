/*
 * Three tests check how a quoted OpenOCD command line is split, the arguments of the debug command
 * built from a script file, and how the Tcl interpreter reads a generated script, a legacy read of
 * it and a user script. The tests share no state, and tearDown runs TestSupport.clean after each
 * one so the projects and configurations TestSupport made do not carry over.
 */
package fr.ac6.mcu.debug.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.ac6.mcu.debug.openocd.engine.generator.MCUOpenOCDCmdGenerator;
import fr.ac6.mcu.debug.openocd.engine.generator.MCUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.interpreter.MCUOpenOCDScriptInterpreter;
import fr.ac6.mcu.debug.utils.CommandLineUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.junit.After;
import org.junit.Test;

import tcl.lang.TclException;

/**
 * The rules the launch rests on: splitting the OpenOCD command line, the debug
 * arguments, and reading an OpenOCD script with the Tcl interpreter (the user's script).
 */
public class OpenOcdRulesTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.clean();
	}

	@Test
	public void commandLineKeepsQuotedGroupAndDebugCommandOmitsEmptyPort() throws Exception {
		// The input has two spaces and then a tab between arguments; the expected array shows that
		// runs of whitespace separate arguments and that quotes are removed, while a quoted group
		// keeps its inner spaces as one element.
		assertArrayEquals(new String[] { "/opt/open ocd/openocd", "-f", "a b.cfg", "-d" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				CommandLineUtils.argumentsToArray("\"/opt/open ocd/openocd\"  -f\t\"a b.cfg\" -d")); //$NON-NLS-1$
		File script = new File("/tmp/x.cfg"); //$NON-NLS-1$
		// Given an empty string as the port, the expected list holds only "-f" and the script's
		// absolute path, so no port argument is added.
		assertEquals(List.of("-f", script.getAbsolutePath()), //$NON-NLS-1$
				List.copyOf(new MCUOpenOCDCmdGenerator(null, script).getDebugCmd(null, "", null))); //$NON-NLS-1$
	}

	@Test
	public void interpreterReadsShareableSettingOfGeneratedScriptButNotOfLegacyOne() throws Exception {
		ILaunchConfigurationWorkingCopy wc = TestSupport.configuration(TestSupport.project("blink", "NUCLEO-F401RE"), ILaunchManager.DEBUG_MODE).getWorkingCopy(); //$NON-NLS-1$ //$NON-NLS-2$
		wc.setAttribute("fr.ac6.mcu.ide.DBG_DEVICE_SHAREABLE_ALLOWED", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		ILaunchConfiguration config = wc.doSave();
		// The generator writes a script from the saved configuration, with the shareable setting
		// on, and returns its file.
		File script = new MCUOpenOCDScriptGenerator(config).generate();

		MCUOpenOCDScriptInterpreter generated = new MCUOpenOCDScriptInterpreter(config, script);
		generated.run();
		assertTrue(generated.isShareableDeviceEnabled());
		// The third argument true reads the same file in legacy mode, where the shareable setting
		// is not reported although the script was generated with it on.
		MCUOpenOCDScriptInterpreter legacy = new MCUOpenOCDScriptInterpreter(config, script, true);
		legacy.run();
		assertFalse(legacy.isShareableDeviceEnabled());
	}

	@Test
	public void interpreterRejectsUnknownCommandAndMissingFile() throws Exception {
		File script = File.createTempFile("user", ".cfg"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Files.writeString(script.toPath(), "source [find interface/stlink.cfg]\nhla_vid_pid 0x0483 0x374b\n"); //$NON-NLS-1$
			assertThrows(TclException.class, () -> new MCUOpenOCDScriptInterpreter(null, script).run());
		} finally {
			// The delete in finally runs even when the assertion fails; afterwards the path no
			// longer exists, so the next run must end in an IOException.
			script.delete();
		}
		assertThrows(IOException.class, () -> new MCUOpenOCDScriptInterpreter(null, script).run());
	}
}
