/*
 * Starts a Java ST-Link server program from the stubs.dir folder with a list of probes, then
 * points the plugin's instance preferences at its folder and port. The Debugger tab is built from
 * the debug tab group inside a new Shell and is driven through its private fields, using SWT
 * events raised by the test. serverOutput collects the server's stdout lines: the first gives the
 * port and later ones report what the launch told it. tearDown disposes the shell, stops the
 * server and removes both preference keys, so the next test starts with neither.
 */
package fr.ac6.mcu.debug.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.ac6.mcu.debug.stlinkclient.ui.tableviewer.ManagerSTLinkCheckboxTableViewer;
import fr.ac6.mcu.debug.ui.LaunchMessages;
import fr.ac6.mcu.debug.ui.MCUDebuggerTab;

import java.io.BufferedReader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Test;

/**
 * Sharing an ST-Link through the ST-Link server, from the Debugger tab of the platform's tab
 * group to the debug launch, against the stand-in server of stubs/stlinkserver.
 */
public class StLinkTest {

	/**
	 * Synchronized because the reader thread appends to it while the test thread polls it.
	 */
	private final List<String> serverOutput = Collections.synchronizedList(new ArrayList<>());
	private final IEclipsePreferences settings = InstanceScope.INSTANCE.getNode("fr.ac6.mcu.debug"); //$NON-NLS-1$
	private Process server;
	private Shell shell;

	@After
	public void tearDown() throws Exception {
		TestSupport.clean();
		if (shell != null)
			shell.dispose();
		if (server != null) {
			// Waiting after destroy makes sure the process has ended before the next test starts
			// its own server.
			server.destroy();
			server.waitFor();
		}
		settings.remove("stlinkserver.location"); //$NON-NLS-1$
		settings.remove("stlinkserver.port"); //$NON-NLS-1$
	}

	@Test
	public void tabListsProbesSavesCheckedOneAndLaunchChoosesIt() throws Exception {
		// Probes are given as name=key; the table shows the names, while the launch reports the
		// key, as in "chosen usbkeyB".
		serve("STLINK-A=usbkeyA", "STLINK-B=usbkeyB"); //$NON-NLS-1$ //$NON-NLS-2$
		ILaunchConfigurationWorkingCopy wc = workingCopy();
		MCUDebuggerTab tab = openTab(wc);
		Button option = field(tab, "enableShareableDeviceOptionButton"); //$NON-NLS-1$
		assertTrue(option.getEnabled());
		assertFalse(((Link) field(tab, "enableShareableDeviceOptionLink")).getVisible()); //$NON-NLS-1$
		click(option);
		Table table = ((ManagerSTLinkCheckboxTableViewer) field(tab, "managerStlinkTableViewer")).getSTlinkTableViewer().getTable(); //$NON-NLS-1$
		assertEquals(List.of("STLINK-A", "STLINK-B"), Arrays.stream(table.getItems()).map(TableItem::getText).toList()); //$NON-NLS-1$ //$NON-NLS-2$

		TableItem item = table.getItem(1);
		// setChecked alone fires no event, so the test sends the Selection event with detail CHECK
		// on the item that a user's tick would send, and the tab's listener sees the second probe
		// checked.
		item.setChecked(true);
		Event check = new Event();
		check.detail = SWT.CHECK;
		check.item = item;
		table.notifyListeners(SWT.Selection, check);
		assertTrue(tab.isValid(wc));
		// performApply writes the checked probe's name and the shareable flag "true" into the
		// working copy, as the assertions on the saved configuration show.
		tab.performApply(wc);
		// Only the Debugger tab is created, so the program name, which the Main tab would set, is
		// set by hand.
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/blink.elf"); // as set in the Main tab //$NON-NLS-1$ //$NON-NLS-2$
		ILaunchConfiguration config = wc.doSave();
		assertEquals("STLINK-B", config.getAttribute("fr.ac6.mcu.debug.launch.debuggerTab.STLINK", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("true", config.getAttribute("fr.ac6.mcu.ide.DBG_DEVICE_SHAREABLE_ALLOWED", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		config.launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		// The launch must pass the key of the checked probe, not its name, for the server to print
		// "chosen usbkeyB" within 10000 ms.
		TestSupport.waitUntil("server told the chosen probe", () -> serverOutput.contains("chosen usbkeyB"), 10000); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void optionWithoutProbeIsInvalid() throws Exception {
		// With no probes the table stays empty, so turning the option on leaves the tab invalid
		// with the no-board message.
		serve();
		ILaunchConfigurationWorkingCopy wc = workingCopy();
		MCUDebuggerTab tab = openTab(wc);
		click(field(tab, "enableShareableDeviceOptionButton")); //$NON-NLS-1$
		assertFalse(tab.isValid(wc));
		assertEquals(LaunchMessages.LaunchConfigurationDebuggerTab_STLinkClient_No_Board_Connected_Msg, tab.getErrorMessage());
	}

	@Test
	public void withoutServerOptionIsDisabledAndLinkShows() throws Exception {
		// An empty location and no call to serve give the tab no server to use.
		settings.put("stlinkserver.location", ""); //$NON-NLS-1$ //$NON-NLS-2$
		MCUDebuggerTab tab = openTab(workingCopy());
		assertFalse(((Button) field(tab, "enableShareableDeviceOptionButton")).getEnabled()); //$NON-NLS-1$
		assertTrue(((Link) field(tab, "enableShareableDeviceOptionLink")).getVisible()); //$NON-NLS-1$
	}

	/** Starts the stand-in server with these probes and points the settings at it. */
	private void serve(String... probes) throws Exception {
		String stubs = System.getProperty("stubs.dir"); //$NON-NLS-1$
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				stubs + "/stlinkserver/STLinkServer.java", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		command.addAll(List.of(probes));
		// stderr goes to the test's own stderr; stdout is read on a daemon thread so that thread
		// cannot keep the JVM alive.
		server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = server.inputReader();
		Thread reader = new Thread(() -> out.lines().forEach(serverOutput::add));
		reader.setDaemon(true);
		reader.start();
		// The first line names the port, so nothing is read from serverOutput until at least one
		// line has arrived, waiting up to 30000 ms.
		TestSupport.waitUntil("server listening", () -> !serverOutput.isEmpty(), 30000); //$NON-NLS-1$
		settings.put("stlinkserver.location", stubs + "/stlinkserver"); //$NON-NLS-1$ //$NON-NLS-2$
		// Removing the prefix leaves the port: "listening on 51234" gives "51234".
		settings.put("stlinkserver.port", serverOutput.get(0).replace("listening on ", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static ILaunchConfigurationWorkingCopy workingCopy() throws Exception {
		return TestSupport.configuration(TestSupport.project("blink", "NUCLEO-F401RE"), ILaunchManager.DEBUG_MODE).getWorkingCopy(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The Debugger tab of the tab group the platform makes from plugin.xml, shown for the configuration. */
	private MCUDebuggerTab openTab(ILaunchConfigurationWorkingCopy wc) throws Exception {
		ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(wc.getType(), ILaunchManager.DEBUG_MODE);
		// createTabs is called with a null dialog; the cast below takes the first tab of the group
		// as the Debugger tab.
		group.createTabs(null, ILaunchManager.DEBUG_MODE);
		MCUDebuggerTab tab = (MCUDebuggerTab) group.getTabs()[0];
		shell = new Shell();
		ScrolledComposite scrolled = new ScrolledComposite(shell, SWT.V_SCROLL);
		// The controls must exist before initializeFrom fills them from the configuration, and the
		// ScrolledComposite needs its content set to show them.
		tab.createControl(scrolled);
		scrolled.setContent(tab.getControl());
		tab.initializeFrom(wc);
		return tab;
	}

	private static void click(Button button) {
		button.setSelection(true);
		// Setting the selection and then raising Selection is what a user's click does, so the
		// button's listeners react as they would to one.
		button.notifyListeners(SWT.Selection, new Event());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(MCUDebuggerTab tab, String name) throws Exception {
		Field field = MCUDebuggerTab.class.getDeclaredField(name);
		field.setAccessible(true);
		// The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
		// uses the result.
		return (T) field.get(tab);
	}
}
