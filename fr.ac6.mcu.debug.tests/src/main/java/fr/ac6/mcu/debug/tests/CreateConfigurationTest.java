package fr.ac6.mcu.debug.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.junit.After;
import org.junit.Test;

/**
 * J1: creating the MCU debug configuration of a project through the registered delegate.
 */
public class CreateConfigurationTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.clean();
	}

	@Test
	public void projectConfigurationHoldsTheBoardAndItsScript() throws Exception {
		IProject project = TestSupport.project("blink", "NUCLEO-F401RE"); //$NON-NLS-1$ //$NON-NLS-2$
		ILaunchConfiguration config = TestSupport.configuration(project, "debug"); //$NON-NLS-1$
		assertEquals("blink Debug", config.getName()); //$NON-NLS-1$
		assertEquals("STM32F401RETx", config.getAttribute("DEBBUGER_MCU_NAME", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("NUCLEO-F401RE", config.getAttribute("DEBBUGER_BOARD_NAME", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		File script = IMxUOpenOCDScriptGenerator.getLocalScriptFile(config);
		assertTrue(Files.readString(script.toPath()).contains("source [find target/stm32f4x.cfg]")); //$NON-NLS-1$
	}
}
