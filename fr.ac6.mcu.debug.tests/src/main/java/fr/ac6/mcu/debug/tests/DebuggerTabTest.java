/*
 * The Debugger tab is exercised inside the tab group the presentation manager has for the type in
 * debug mode, built as the launch dialog builds it. open sets the shared fields shell, group, tab
 * and wc, so it must run before the helpers get, type, click, shown and assertInvalid. Those
 * helpers reach MCUDebuggerTab's private widgets by reflection, change them as a user would, and
 * then read validity, messages, visibility and applied attributes. tearDown disposes only what
 * open created.
 */
package fr.ac6.mcu.debug.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.setup.MCUDebugOpenOCDCommonSetupManager.OpenOCDScriptingMode;
import fr.ac6.mcu.debug.ui.LaunchMessages;
import fr.ac6.mcu.debug.ui.MCUDebuggerTab;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/**
 * The Debugger tab in the tab group the launch dialog creates from plugin.xml: values,
 * validation, interface and generator options, the user's own script, scripts kept tidy
 * on apply and on deleting a configuration.
 */
public class DebuggerTabTest {

	/**
	 * GDB server port attribute, stored as an int rather than a string.
	 */
	private static final String PORT = "org.eclipse.cdt.debug.gdbjtag.core.portNumber";
	/**
	 * Attribute holding the OpenOCD script's file name, such as "blink Debug.cfg", not a full
	 * path.
	 */
	private static final String SCRIPT = "fr.ac6.mcu.ide.OPENOCD_SCRIPT";

	/**
	 * Null until open runs, which is why tearDown tests them before disposing.
	 */
	private Shell shell;
	private ILaunchConfigurationTabGroup group;
	private MCUDebuggerTab tab;
	private ILaunchConfigurationWorkingCopy wc;

	@After
	public void tearDown() throws Exception {
		if (group != null)
			group.dispose();
		if (shell != null)
			shell.dispose();
		TestSupport.clean();
	}

	private static ILaunchConfiguration create() throws Exception {
		return TestSupport.configuration(TestSupport.project("blink", "NUCLEO-F401RE"), "debug");
	}

	/** Opens the tabs on the working copy as the launch dialog does. */
	private void open(ILaunchConfigurationWorkingCopy copy) throws Exception {
		wc = copy;
		// Tabs are created with no dialog; only their controls and attribute handling are used.
		group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(wc.getType(), "debug");
		group.createTabs(null, "debug");
		shell = new Shell();
		for (ILaunchConfigurationTab t : group.getTabs()) {
			// Each tab gets its own scrolled parent in one shell, and the content is set only
			// after createControl, because the control does not exist before then.
			ScrolledComposite scrolled = new ScrolledComposite(shell, SWT.V_SCROLL);
			t.createControl(scrolled);
			scrolled.setContent(t.getControl());
		}
		// The cast assumes the Debugger tab is first in the group; another order makes it fail.
		tab = (MCUDebuggerTab) group.getTabs()[0];
		// Initializing the whole group rather than the one tab lets every tab read wc.
		group.initializeFrom(wc);
	}

	@SuppressWarnings("unchecked")
	private <T> T get(String field) throws Exception {
		Field f = MCUDebuggerTab.class.getDeclaredField(field);
		f.setAccessible(true);
		return (T) f.get(tab);
	}

	/**
	 * Text.setText raises SWT's Modify event just as typing does.
	 */
	private void type(String field, String text) throws Exception {
		((Text) get(field)).setText(text);
	}

	private void click(String field) throws Exception {
		Button button = get(field);
		// SWT's setSelection sends no event, so the Selection event is sent by hand for the tab's
		// listeners to react.
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, null);
	}

	private boolean shown(String field) throws Exception {
		// getVisible reads the control's own flag. The shell is never opened, so isVisible would
		// be false everywhere.
		return ((Control) get(field)).getVisible();
	}

	private void assertInvalid(String message) {
		// Checks both that the tab rejects wc and the exact error text, so a different failing
		// check is caught.
		assertFalse(tab.isValid(wc));
		assertEquals(message, tab.getErrorMessage());
	}

	@Test
	public void valuesRoundTrip() throws Exception {
		ILaunchConfigurationWorkingCopy in = create().getWorkingCopy();
		// String attributes in key/value pairs; the port and the generator option are set apart
		// because they are an int and a boolean.
		String[][] values = { { "org.eclipse.cdt.dsf.gdb.DEBUG_NAME", "/x/gdb" }, { "fr.ac6.mcu.ide.OPENOCD_NAME", "ocd" },
				{ "fr.ac6.mcu.ide.OPENOCD_OTHER_OPTIONS", "-d3" }, { "fr.ac6.mcu.ide.DBG_INTERFACE", "jtag" },
				{ "fr.ac6.mcu.ide.DBG_INTERFACE_FREQUENCY", "1125.0" }, { "fr.ac6.mcu.ide.DBG_RESET_MODE", "hard" },
				{ "fr.ac6.mcu.ide.DBG_LOW_POWER_MODE_ALLOWED", "false" }, { "fr.ac6.mcu.ide.DBG_STOP_WATCHDOG_THEN_HALTED_ALLOWED", "false" } };
		for (String[] value : values)
			in.setAttribute(value[0], value[1]);
		in.setAttribute(PORT, 4444);
		in.setAttribute("fr.ac6.mcu.ide.OPENOCD_GENERATOR_OPTION", true);
		open(in);
		assertEquals("4444", ((Text) get("portNumber")).getText());
		assertTrue(shown("generatorOptionGroup"));
		// out starts from the saved original, which lacks the values set on in, so whatever out
		// holds afterwards was written by performApply from the widgets.
		ILaunchConfigurationWorkingCopy out = in.getOriginal().getWorkingCopy();
		tab.performApply(out);
		for (String[] value : values)
			assertEquals(value[0], value[1], out.getAttribute(value[0], ""));
		assertEquals(4444, out.getAttribute(PORT, 0));
		assertTrue(out.getAttribute("fr.ac6.mcu.ide.OPENOCD_GENERATOR_OPTION", false));
		// The script name comes from the configuration name, "blink", plus " Debug.cfg".
		assertEquals("blink Debug.cfg", out.getAttribute(SCRIPT, ""));
	}

	@Test
	public void eachBadInputHasItsMessage() throws Exception {
		open(create().getWorkingCopy());
		assertTrue(tab.isValid(wc));
		// An empty port is allowed but warned about.
		type("portNumber", "");
		assertTrue(tab.isValid(wc));
		assertEquals(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcd_PortNumber_Text_Not_Specified, tab.getWarningMessage());
		// With the field empty, apply overwrites the stored 1 with 3333, so an empty port falls
		// back to that default.
		wc.setAttribute(PORT, 1);
		tab.performApply(wc);
		assertEquals(3333, wc.getAttribute(PORT, 0));
		type("portNumber", "12a");
		assertInvalid(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcd_PortNumber_Text_Not_Valid);
		// Each field is restored before the next is broken, so only one error is pending when
		// assertInvalid reads the message.
		type("portNumber", "3333");
		type("gdbCommand", "");
		assertInvalid(LaunchMessages.LaunchConfigurationDebuggerTab_Gdb_Command_Not_Specified);
		type("gdbCommand", "gdb");
		type("openOCDCommand", "");
		assertInvalid(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcd_Command_Not_Specified);
		type("openOCDCommand", "openocd");
		click("endUserProvidedScriptingModeBtn");
		assertTrue(tab.isValid(wc));
		// A blank name and a missing file give the same message; the error composite appears in
		// the missing-file case.
		type("configurationFileText", " ");
		assertInvalid(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_InvalidFile_Error_Msg);
		type("configurationFileText", "missing.cfg");
		assertInvalid(LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_InvalidFile_Error_Msg);
		assertTrue(shown("invalidConfigurationScriptFileErrorComposite"));
	}

	@Test
	public void interfaceChoiceReplacesFrequencies() throws Exception {
		open(create().getWorkingCopy());
		ComboViewer frequencies = get("comboDbgIFFrequency");
		// The board's configuration starts on the SWD frequency list.
		assertEquals(DebugInterface.SWD.getSupportedFrequencySet().size(), frequencies.getCombo().getItemCount());
		((ComboViewer) get("comboDbgIF")).setSelection(new StructuredSelection(DebugInterface.JTAG));
		assertEquals(DebugInterface.JTAG.getSupportedFrequencySet().size(), frequencies.getCombo().getItemCount());
		// Choosing JTAG replaces the list and selects 9000.0, which is applied as the string
		// "9000.0".
		assertEquals(9000.0, ((IStructuredSelection) frequencies.getSelection()).getFirstElement());
		tab.performApply(wc);
		assertEquals("jtag", wc.getAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", ""));
		assertEquals("9000.0", wc.getAttribute("fr.ac6.mcu.ide.DBG_INTERFACE_FREQUENCY", ""));
	}

	@Test
	public void aConfigurationWithoutMcuOffersEveryInterfaceAgain() throws Exception {
		// A configuration without an MCU that asks for jtag, to be loaded into a tab first opened
		// on another board.
		ILaunchConfigurationWorkingCopy other = create().getWorkingCopy();
		other.removeAttribute("DEBBUGER_MCU_NAME");
		other.setAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", "jtag");
		open(TestSupport.configuration(TestSupport.project("blinky", "NUCLEO-L053R8"), "debug").getWorkingCopy());
		// The NUCLEO-L053R8 configuration offers a single interface.
		assertEquals(1, ((ComboViewer) get("comboDbgIF")).getCombo().getItemCount());
		// wc is switched so the helpers and assertions follow the configuration now shown.
		wc = other;
		tab.initializeFrom(other);
		// Re-initializing from a configuration with no MCU rebuilds the list with every interface
		// instead of keeping the previous board's one.
		assertEquals(DebugInterface.values().length, ((ComboViewer) get("comboDbgIF")).getCombo().getItemCount());
		tab.performApply(other);
		assertEquals("jtag", other.getAttribute("fr.ac6.mcu.ide.DBG_INTERFACE", ""));
	}

	@Test
	public void generatorOptionsFollowTheirButtonAndTheMode() throws Exception {
		open(create().getWorkingCopy());
		// The generator options are hidden until their button is pressed. End-user mode hides them
		// and disables the button, and going back to automated mode shows them again.
		assertFalse(shown("generatorOptionGroup"));
		click("generatorShowOptionGroupBtn");
		assertTrue(shown("generatorOptionGroup"));
		click("endUserProvidedScriptingModeBtn");
		assertFalse(shown("generatorOptionGroup"));
		assertFalse(((Button) get("generatorShowOptionGroupBtn")).getEnabled());
		click("automatedScriptingModeBtn");
		assertTrue(shown("generatorOptionGroup"));
	}

	@Test
	public void userScriptIsInterpreted() throws Exception {
		open(create().getWorkingCopy());
		// The user scripts are put beside the generated one, because the file field takes a name
		// relative to that folder.
		File dir = IMxUOpenOCDScriptGenerator.getLocalScriptFile(wc).getParentFile();
		String generated = Files.readString(new File(dir, "blink Debug.cfg").toPath());
		// user.cfg only flips the shareable-device setting, so the checkbox must follow the named
		// script. bad.cfg adds a command the tab cannot interpret, which must show the warning and
		// clear the flag.
		Files.writeString(new File(dir, "user.cfg").toPath(), generated.replace("SHAREABLE_DEVICE 0", "SHAREABLE_DEVICE 1"));
		Files.writeString(new File(dir, "bad.cfg").toPath(), generated + "no_such_command 1\n");
		click("endUserProvidedScriptingModeBtn");
		assertFalse(((Button) get("enableShareableDeviceOptionButton")).getSelection());
		type("configurationFileText", "user.cfg");
		assertTrue(((Button) get("enableShareableDeviceOptionButton")).getSelection());
		assertFalse(shown("nonInterpretableConfigurationScriptFileWarningComposite"));
		type("configurationFileText", "bad.cfg");
		assertFalse((Boolean) get("isOpenOcdScriptFileInterpretable"));
		assertTrue(shown("nonInterpretableConfigurationScriptFileWarningComposite"));
	}

	@Test
	public void applyAfterRenameReplacesTheScript() throws Exception {
		// Renaming and applying through the group before saving must delete the old script, write
		// one under the new name and store that name.
		open(create().getWorkingCopy());
		File old = IMxUOpenOCDScriptGenerator.getLocalScriptFile(wc);
		assertTrue(old.exists());
		wc.rename("blink Renamed");
		group.performApply(wc);
		ILaunchConfiguration saved = wc.doSave();
		assertFalse(old.exists());
		assertTrue(new File(old.getParentFile(), "blink Renamed.cfg").exists());
		assertEquals("blink Renamed.cfg", saved.getAttribute(SCRIPT, ""));
	}

	@Test
	public void removalKeepsAScriptStillUsed() throws Exception {
		// Both configurations belong to one project. second is switched to a user-provided script
		// naming first's generated file, while secondScript keeps the path of second's own
		// generated script.
		ILaunchConfiguration first = create();
		IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(first);
		ILaunchConfigurationWorkingCopy second = TestSupport.configuration(project, "debug").getWorkingCopy();
		File firstScript = IMxUOpenOCDScriptGenerator.getLocalScriptFile(first);
		File secondScript = IMxUOpenOCDScriptGenerator.getLocalScriptFile(second);
		assertTrue(secondScript.exists());
		second.setAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", OpenOCDScriptingMode.END_USER_PROVIDED.getConfigurationAttributeKey());
		second.setAttribute(SCRIPT, firstScript.getName());
		open(second.doSave().getWorkingCopy());
		// first's script survives its deletion because second still names it; deleting second
		// removes its own generated script.
		first.delete();
		assertTrue(firstScript.exists());
		wc.getOriginal().delete();
		assertFalse(secondScript.exists());
	}
}
