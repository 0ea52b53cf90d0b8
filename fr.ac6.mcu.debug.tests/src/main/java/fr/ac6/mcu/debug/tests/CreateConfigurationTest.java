/*
 * Each test makes a project for a board through TestSupport, has the MCU launch type's delegate
 * create a configuration from it, and checks the attributes the delegate derives from the board
 * and the build settings. It also checks the OpenOCD script written beside them, or the program
 * and project a binary's configuration names. TestSupport.clean runs after every test, so each one
 * starts again from the same project names.
 */
package fr.ac6.mcu.debug.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.ac6.mcu.debug.examples.McuHost;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.junit.After;
import org.junit.Test;

/**
 * Creating the MCU debug configuration of a project or of a binary through the registered
 * delegate.
 */
public class CreateConfigurationTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.clean();
	}

	@Test
	public void eachBoardGivesItsAttributesAndScript() throws Exception {
		// The two boards differ in MCU, interface, probe and target file. For NUCLEO-L053R8, "swd"
		// must give the script line "transport select hla_swd".
		check("l053", "NUCLEO-L053R8", "STM32L053R8Tx", "swd", "ST-LinkV2-1", "target/stm32l0.cfg");
		check("eval", "STM32F401-JTAG-EVAL", "STM32F401RETx", "jtag", "ST-LinkV2", "target/stm32f4x.cfg");
	}

	/**
	 * The configuration name is expected to be the project name plus " Debug", and the script
	 * attribute that same name plus ".cfg", so "l053" gives "l053 Debug.cfg".
	 */
	private static void check(String name, String board, String mcu, String dbgIF, String device, String target) throws Exception {
		ILaunchConfiguration config = TestSupport.configuration(TestSupport.project(name, board), "debug");
		assertEquals(name + " Debug", config.getName());
		assertEquals(mcu, config.getAttribute("DEBBUGER_MCU_NAME", ""));
		assertEquals(board, config.getAttribute("DEBBUGER_BOARD_NAME", ""));
		assertEquals(dbgIF, config.getAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", ""));
		assertEquals(device, config.getAttribute("fr.ac6.mcu.ide.DBG_DEVICE", ""));
		// The GDB path joins the cross path option with the prefix option plus "gdb", both as
		// McuHost writes them into .cproject.
		assertEquals("/opt/arm/bin" + File.separator + "arm-none-eabi-gdb", config.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", ""));
		assertEquals(McuHost.BUILD_CONFIG_ID, config.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", ""));
		assertEquals(name, config.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""));
		assertEquals(name + " Debug.cfg", config.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT", ""));
		String script = Files.readString(IMxUOpenOCDScriptGenerator.getLocalScriptFile(config).toPath());
		// Passing the script as the message prints it whole when a line is missing; the trailing
		// "\n" requires each line to end there.
		assertTrue(script, script.contains("transport select hla_" + dbgIF + "\n"));
		assertTrue(script, script.contains("source [find " + target + "]\n"));
	}

	@Test
	public void binaryConfigurationNamesTheBinary() throws Exception {
		IProject project = TestSupport.project("blink", "NUCLEO-F401RE");
		// A lambda serves as ICProject here and returns the project.
		ICProject cproject = () -> project;
		IBinary binary = new IBinary() {
			@Override
			public ICProject getCProject() {
				return cproject;
			}

			@Override
			public IResource getResource() {
				return project.getFile("Debug/blink.elf");
			}
		};
		ILaunchConfiguration config = McuHost.getDelegate().createConfiguration(binary, "debug");
		// For a binary, the program name is the resource's project-relative path rather than the
		// bare project name that a project's configuration gets.
		assertEquals("Debug/blink.elf", config.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""));
		assertEquals("blink", config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""));
	}
}
