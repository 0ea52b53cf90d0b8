/*
 * Before each test the project blink is made for NUCLEO-F401RE, with a saved debug configuration
 * whose program is Debug/blink.elf, and the CDT console buffer is emptied. The tests call
 * doFlashMcu, compare its status with what OpenOCD printed to the console, and check that no
 * "stm32.flash." file is left in the project folder. with saves every change, so config always
 * holds a saved configuration, and each change builds on the earlier ones.
 */
package fr.ac6.mcu.debug.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.ac6.mcu.debug.commands.FlashHandler;
import fr.ac6.mcu.debug.commands.FlashHandler.FlashMode;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Programming and erasing the chip with OpenOCD (the stand-in, whose output reaches the
 * project console) through FlashHandler's public calls, and removing the generated script.
 */
public class FlashHandlerTest {

	/**
	 * Its folder is where temporary scripts and ELF copies are looked for.
	 */
	private IProject project;

	private ILaunchConfiguration config;

	@Before
	public void setUp() throws Exception {
		project = TestSupport.project("blink", "NUCLEO-F401RE"); //$NON-NLS-1$ //$NON-NLS-2$
		config = TestSupport.configuration(project, "debug"); //$NON-NLS-1$
		config = with("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/blink.elf"); //$NON-NLS-1$ //$NON-NLS-2$
		// Reading the buffer empties it, so each later readBuffer shows only what the test's own
		// calls printed; the empty string expected after a run with no script relies on this.
		console().readBuffer();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.clean();
	}

	@Test
	public void programPassesElfAndResetAndReturnsOpenOcdStatus() throws Exception {
		// Programming with reset returns 0 and passes the project-relative ELF path.
		assertEquals(0, FlashHandler.doFlashMcu(config, FlashMode.PROGRAM, true, null));
		assertTrue(console().readBuffer().contains("would program Debug/blink.elf into the flash, verify it, with reset")); //$NON-NLS-1$
		assertNoTemporaryScript();

		config = with("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/gone.elf"); //$NON-NLS-1$ //$NON-NLS-2$
		// A missing ELF gives status 1, with OpenOCD's complaint on the console.
		assertEquals(1, FlashHandler.doFlashMcu(config, FlashMode.PROGRAM, false, null));
		assertTrue(console().readBuffer().contains("can't find Debug/gone.elf")); //$NON-NLS-1$
		assertNoTemporaryScript();

		// A failing step is no success
		config = with("fr.ac6.mcu.ide.OPENOCD_NAME", "${no_such_variable}/openocd"); //$NON-NLS-1$ //$NON-NLS-2$
		// An unresolvable variable in the OpenOCD name fails before any run and returns -1, and
		// the temporary script is still removed.
		assertEquals(-1, FlashHandler.doFlashMcu(config, FlashMode.PROGRAM, false, null));
		assertNoTemporaryScript();
	}

	@Test
	public void elfPathWithSpaceIsPassedAsProjectRelativeCopyRemovedAfterwards() throws Exception {
		// A folder name containing a space makes the ELF go through a temporary copy in the same
		// folder.
		File dir = new File(project.getLocation().toFile(), "Debug dir"); //$NON-NLS-1$
		dir.mkdir();
		Files.copy(new File(project.getLocation().toFile(), "Debug/blink.elf").toPath(), new File(dir, "blink.elf").toPath()); //$NON-NLS-1$ //$NON-NLS-2$
		config = with("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug dir/blink.elf"); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals(0, FlashHandler.doFlashMcu(config, FlashMode.PROGRAM, true, null));
		String said = console().readBuffer();
		// Captures the copy's relative path: "Debug dir/." then non-space characters then
		// ".elf.tmp".
		Matcher copy = Pattern.compile("would program (Debug dir/\\.\\S+\\.elf\\.tmp) into the flash").matcher(said); //$NON-NLS-1$
		assertTrue(said, copy.find());
		assertFalse(new File(project.getLocation().toFile(), copy.group(1)).exists());
		// Afterwards the copy is gone and the folder holds only the original.
		assertArrayEquals(new String[] { "blink.elf" }, dir.list()); //$NON-NLS-1$
	}

	@Test
	public void eraseRunsTheEraseCommands() throws Exception {
		// Erase mode runs the erase of sectors 0 to last and then shuts OpenOCD down.
		assertEquals(0, FlashHandler.doFlashMcu(config, FlashMode.ERASE, false, null));
		String said = console().readBuffer();
		assertTrue(said, said.contains("would erase the flash (flash erase_sector 0 0 last)")); //$NON-NLS-1$
		assertTrue(said, said.contains("shutdown command invoked")); //$NON-NLS-1$
		assertNoTemporaryScript();
	}

	@Test
	public void endUserScriptIsRunWhenPresentAndNothingRunsWhenMissing() throws Exception {
		File userScript = new File(project.getLocation().toFile(), "board.cfg"); //$NON-NLS-1$
		Files.writeString(userScript.toPath(), "# the user's own script\n"); //$NON-NLS-1$
		// The user script is named relative to the project folder.
		config = with("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "end_user"); //$NON-NLS-1$ //$NON-NLS-2$
		config = with("fr.ac6.mcu.ide.OPENOCD_SCRIPT", "board.cfg"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, FlashHandler.doFlashMcu(config, FlashMode.ERASE, false, null));
		// The user's script runs under the temporary name
		String said = console().readBuffer();
		// The user's script runs from a temporary copy whose path starts with the project folder
		// and "stm32.flash.".
		assertTrue(said, said.contains("running script " + project.getLocation().toOSString() + "/stm32.flash.")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNoTemporaryScript();

		userScript.delete();
		// With the user script deleted, the call still returns 0 but nothing runs and nothing is
		// printed.
		assertEquals(0, FlashHandler.doFlashMcu(config, FlashMode.ERASE, false, null));
		assertEquals("", console().readBuffer()); //$NON-NLS-1$
		assertNoTemporaryScript();
	}

	@Test
	public void removeOpenOcdScriptDeletesTheGeneratedScript() throws Exception {
		// The configuration made in setUp already has its generated script, which removal deletes.
		File script = IMxUOpenOCDScriptGenerator.getLocalScriptFile(config);
		assertTrue(script.exists());
		FlashHandler.doRemoveOpenOcdScript(config);
		assertFalse(script.exists());
	}

	private void assertNoTemporaryScript() {
		// The project folder exists, so list returns an array, and the test passes only when it is
		// empty.
		String[] left = project.getLocation().toFile().list((dir, name) -> name.startsWith("stm32.flash.")); //$NON-NLS-1$
		assertArrayEquals(new String[0], left);
	}

	private static ConsoleOutputStream console() throws CoreException {
		return CCorePlugin.getDefault().getConsole().getOutputStream();
	}

	private ILaunchConfiguration with(String key, String value) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
		wc.setAttribute(key, value);
		// doSave returns the saved configuration; callers store it in config so that later changes
		// build on it.
		return wc.doSave();
	}
}
