package fr.ac6.mcu.debug.tests;

import static org.junit.Assert.assertEquals;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.commands.IResetHandler;
import fr.ac6.mcu.debug.ui.views.periphRegister.PeriphRegisterTreeRegister;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * The peripheral register views, opened from the workbench's view registry during an
 * MCU debug launch, read and write the registers of the target.
 */
public class RegisterViewsTest {

	static final String VIEW = "fr.ac6.mcu.debug.ui.views.IORegisterView"; //$NON-NLS-1$
	static final String CHECK_VIEW = "fr.ac6.mcu.debug.ui.views.IORegisterDebugView"; //$NON-NLS-1$
	/**
	 * The register address the tests write and read directly through memory().
	 */
	static final long PLLCFGR = 0x40023804L;

	ILaunch launch;

	@After
	public void tearDown() throws Exception {
		// Hidden so the next test opens the views fresh; findView returns null for a view that is
		// not open.
		for (String id : new String[] { VIEW, CHECK_VIEW })
			if (page().findView(id) != null)
				page().hideView(page().findView(id));
		TestSupport.clean();
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Starts the debug launch; asking it for its reset handler (as the Debug view does) publishes its MCU. */
	IResetHandler debug(String board) throws Exception {
		launch = SessionAdaptersTest.debugLaunch(board);
		return launch.getAdapter(IResetHandler.class);
	}

	static Object field(Object object, String name) throws Exception {
		// Finds only fields declared on the runtime class itself, not inherited ones.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** Opens the view and returns its viewer, fully expanded. */
	static TreeViewer show(String id) throws Exception {
		TreeViewer viewer = (TreeViewer) field(page().showView(id), "viewer"); //$NON-NLS-1$
		viewer.expandAll();
		return viewer;
	}

	/** The item of the path of names (field names without their bits). */
	static TreeItem item(TreeViewer viewer, String... path) {
		// Names are matched against each element's toString, not the shown text. Every name in the
		// path must exist, or the next getItems throws NullPointerException. When two siblings
		// match, the last one wins.
		TreeItem[] items = viewer.getTree().getItems();
		TreeItem found = null;
		for (String name : path) {
			found = null;
			for (TreeItem item : items)
				if (item.getData().toString().equals(name))
					found = item;
			items = found.getItems();
		}
		return found;
	}

	static List<String> names(TreeItem[] items) {
		List<String> names = new ArrayList<>();
		for (TreeItem item : items)
			names.add(item.getText(0));
		return names;
	}

	/** Selects the item with the pointer over its name, as a user about to click it. */
	static void point(TreeViewer viewer, TreeItem item) {
		viewer.setSelection(new StructuredSelection(item.getData()));
		viewer.getTree().showItem(item);
		Rectangle bounds = item.getBounds(0);
		// Puts the pointer 4 pixels into the name cell, half-way down the row.
		viewer.getTree().getDisplay().setCursorLocation(viewer.getTree().toDisplay(bounds.x + 4, bounds.y + bounds.height / 2));
	}

	/** Double-clicks the register's name in the view: it reads (or forgets) the register. */
	static PeriphRegisterTreeRegister activate(IViewPart view, TreeViewer viewer, String... path) throws Exception {
		TreeItem item = item(viewer, path);
		point(viewer, item);
		((Action) field(view, "doubleClickAction")).run(); //$NON-NLS-1$
		return (PeriphRegisterTreeRegister) item.getData();
	}

	/** Reads (value null) or writes a 32-bit word of the target memory through the session. */
	long memory(long address, Long value) throws Exception {
		DsfSession session = ((GdbLaunch) launch).getSession();
		Query<MemoryByte[]> query = new Query<>() {
			@Override
			protected void execute(DataRequestMonitor<MemoryByte[]> rm) {
				// Services are looked up on the session executor, where DSF requires them to be
				// used. The tracker can be disposed once they are held.
				DsfServicesTracker tracker = new DsfServicesTracker(MCUDebugPlugin.getBundleContext(), session.getId());
				IMemory memory = tracker.getService(IMemory.class);
				IMemory.IMemoryDMContext context = (IMemory.IMemoryDMContext) tracker.getService(IGDBControl.class).getContext();
				tracker.dispose();
				if (value == null) {
					// Four words of one byte each, starting at the address.
					memory.getMemory(context, new Addr32(address), 0, 1, 4, rm);
					return;
				}
				byte[] bytes = new byte[4];
				// Little-endian: 0x24403010 is written as the bytes 10 30 40 24.
				for (int i = 0; i < 4; i++)
					bytes[i] = (byte) (value >>> (8 * i));
				memory.setMemory(context, new Addr32(address), 0, 1, 4, bytes, rm);
			}
		};
		// query.get blocks the test thread until the executor has run the request.
		session.getExecutor().execute(query);
		MemoryByte[] bytes = query.get();
		long read = 0;
		// A write completes with no data, so bytes is null and 0 is returned.
		for (int i = 0; bytes != null && i < 4; i++)
			read |= (bytes[i].getValue() & 0xFFL) << (8 * i);
		return read;
	}

	@Test
	public void viewShowsTheSvdTreeAndReadsAnActivatedRegister() throws Exception {
		debug("NUCLEO-F401RE"); //$NON-NLS-1$
		// Places a known value in the register before the view reads it.
		memory(PLLCFGR, 0x24403010L);
		TreeViewer viewer = show(VIEW);
		assertEquals(List.of("GPIO", "RCC", "TIM", "USART"), names(viewer.getTree().getItems())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(List.of("MODER", "IDR", "ODR", "BSRR"), names(item(viewer, "GPIO", "GPIOB").getItems())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		activate(page().findView(VIEW), viewer, "RCC", "RCC", "PLLCFGR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("0x24403010", item(viewer, "RCC", "RCC", "PLLCFGR").getText(1)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void editingAFieldWritesOnlyItsBits() throws Exception {
		debug("NUCLEO-F401RE"); //$NON-NLS-1$
		memory(PLLCFGR, 0x24403010L);
		TreeViewer viewer = show(VIEW);
		activate(page().findView(VIEW), viewer, "RCC", "RCC", "PLLCFGR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// PLLN, bits 14-6, in hexadecimal
		edit(viewer, item(viewer, "RCC", "RCC", "PLLCFGR", "PLLN"), "0x1A5"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Only bits 14-6 change: 0x1A5 shifted by 6 is 0x6940, which replaces the 0x3000 of
		// 0x24403010 to give 0x24406950.
		assertEquals(0x24406950L, memory(PLLCFGR, null));
		// PLLP, bits 17-16, by its named value
		edit(viewer, item(viewer, "RCC", "RCC", "PLLCFGR", "PLLP"), "Div8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Div8 puts 3 into bits 17-16, adding 0x30000 to 0x24406950.
		assertEquals(0x24436950L, memory(PLLCFGR, null));
	}

	/** Edits the hex value cell of the item with the text, or the named value, and presses Enter. */
	static void edit(TreeViewer viewer, TreeItem item, String text) {
		viewer.setSelection(new StructuredSelection(item.getData()));
		// Column 1 is the value column; the editor opened there becomes a child of the tree.
		viewer.editElement(item.getData(), 1);
		for (Control control : viewer.getTree().getChildren()) {
			// Only the visible editor is used: a Text for a number, a CCombo for a named value.
			// DefaultSelection is what Enter sends.
			if (control.isVisible() && control instanceof Text) {
				((Text) control).setText(text);
				control.notifyListeners(SWT.DefaultSelection, new Event());
			} else if (control.isVisible() && control instanceof CCombo) {
				((CCombo) control).select(((CCombo) control).indexOf(text));
				control.notifyListeners(SWT.DefaultSelection, new Event());
			}
		}
	}

	@Test
	public void suspendRereadsAndTerminateClears() throws Exception {
		IResetHandler reset = debug("NUCLEO-F401RE"); //$NON-NLS-1$
		TreeViewer viewer = show(VIEW);
		PeriphRegisterTreeRegister register = activate(page().findView(VIEW), viewer, "RCC", "RCC", "PLLCFGR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Nothing has been written yet, so the register reads 0.
		assertEquals(0, register.getValue());
		memory(PLLCFGR, 0x24003010L);
		// The reset leaves the target suspended, and the suspend makes the view read the register
		// again.
		SessionAdaptersTest.execute(reset, launch);
		TestSupport.waitUntil("re-read on suspend", //$NON-NLS-1$
				() -> "0x24003010".equals(item(viewer, "RCC", "RCC", "PLLCFGR").getText(1)), 5000); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		launch.terminate();
		// After terminate, the register value is -1 and its cell is empty.
		TestSupport.waitUntil("cleared on terminate", //$NON-NLS-1$
				() -> register.getValue() == -1 && "".equals(item(viewer, "RCC", "RCC", "PLLCFGR").getText(1)), 5000); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void mcuWithoutSvdShowsTheHeaderError() throws Exception {
		// This board's MCU has no CMSIS-SVD description, so the view shows the error instead of a
		// tree.
		debug("NUCLEO-F030R8"); //$NON-NLS-1$
		show(VIEW);
		assertEquals("No CMSIS-SVD schema for this target", //$NON-NLS-1$
				((Label) field(page().findView(VIEW), "infoLabel")).getText()); //$NON-NLS-1$
	}

	@Test
	public void checkingARegisterBoxReadsIt() throws Exception {
		debug("NUCLEO-F401RE"); //$NON-NLS-1$
		memory(PLLCFGR, 0x24403010L);
		TreeViewer viewer = show(CHECK_VIEW);
		TreeItem item = item(viewer, "RCC", "RCC", "PLLCFGR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		point(viewer, item);
		// setChecked sends no event, so a Selection event with detail CHECK stands in for the
		// user's click.
		item.setChecked(true);
		Event event = new Event();
		event.item = item;
		event.detail = SWT.CHECK;
		viewer.getTree().notifyListeners(SWT.Selection, event);
		assertEquals(0x24403010L, ((PeriphRegisterTreeRegister) item.getData()).getValue());
	}
}
