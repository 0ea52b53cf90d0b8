/*
 * Starts MCU debug launches on projects made by TestSupport and checks which adapters the launch
 * and its DSF session hand back, that the reset and restart commands appear as gdb commands in
 * gdb's output, and that a GdbLaunch with no configuration gets none of them. debugLaunch and
 * execute are static so that RegisterViewsTest can reuse them. Request plays the part of the
 * platform's command request: a handler marks it done and may set its status, and execute polls
 * that flag.
 */
package fr.ac6.mcu.debug.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.commands.DsfResetHandler;
import fr.ac6.mcu.debug.commands.GdbRestartHandler;
import fr.ac6.mcu.debug.commands.IResetHandler;
import fr.ac6.mcu.debug.dsf.MCUAdapterFactory;
import fr.ac6.mcu.debug.ui.viewmodel.MCUViewModelAdapter;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.commands.IDebugCommandHandler;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IRestartHandler;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;
import org.junit.After;
import org.junit.Test;

/**
 * The session adapters MCUAdapterFactory (plugin.xml) gives an MCU debug launch, and
 * the reset and restart commands they carry to the session's debugger control.
 */
@SuppressWarnings("restriction")
public class SessionAdaptersTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.clean();
	}

	/** Starts a debug launch of the ELF of a new project of the board, as the user picks it. */
	static ILaunch debugLaunch(String board) throws Exception {
		// The program name is the ELF path relative to the project and is set before saving, since
		// the launch needs it; the saved copy is then launched in debug mode.
		ILaunchConfigurationWorkingCopy wc = TestSupport.configuration(TestSupport.project("blink", board), "debug") //$NON-NLS-1$ //$NON-NLS-2$
				.getWorkingCopy();
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "Debug/blink.elf"); //$NON-NLS-1$
		return wc.doSave().launch("debug", new NullProgressMonitor()); //$NON-NLS-1$
	}

	/** Runs the command as the platform's debug command service does and waits until it is done. */
	static void execute(IDebugCommandHandler handler, ILaunch launch) {
		// A handler may finish on another thread, so execute polls done for up to 5000 ms. Status
		// starts as OK_STATUS, which means a handler that calls done without setting a status
		// passes the check.
		Request request = new Request(launch);
		handler.execute(request);
		TestSupport.waitUntil("command done", () -> request.done, 5000); //$NON-NLS-1$
		assertTrue(request.getStatus().toString(), request.getStatus().isOK());
	}

	@Test
	public void mcuLaunchAnswersMcuAdaptersAndPublishesItsTarget() throws Exception {
		ILaunch launch = debugLaunch("NUCLEO-L053R8"); //$NON-NLS-1$
		assertEquals(GdbRestartHandler.class, launch.getAdapter(IRestartHandler.class).getClass());
		DsfSession session = ((GdbLaunch) launch).getSession();
		assertEquals(DsfResetHandler.class, session.getModelAdapter(IResetHandler.class).getClass());
		assertEquals(MCUViewModelAdapter.class, session.getModelAdapter(IViewerInputProvider.class).getClass());
		assertEquals("STM32L053R8Tx", MCUDebugPlugin.getContextMcu()); //$NON-NLS-1$
		assertEquals("NUCLEO-L053R8", MCUDebugPlugin.getContextBoard()); //$NON-NLS-1$
	}

	@Test
	public void resetAndRestartReachTheDebuggerControl() throws Exception {
		ILaunch launch = debugLaunch("NUCLEO-F401RE"); //$NON-NLS-1$
		// If no process is labelled "gdb", gdb stays null and the stream read below throws a
		// NullPointerException.
		IProcess gdb = null;
		for (IProcess process : launch.getProcesses())
			if ("gdb".equals(process.getLabel())) //$NON-NLS-1$
				gdb = process;
		String nl = System.lineSeparator();
		// Snapshots of the output taken before each command let each assertion compare only what
		// that command added. For example, if before holds 120 characters, substring(120) is the
		// text written since.
		String before = gdb.getStreamsProxy().getOutputStreamMonitor().getContents();
		execute(launch.getAdapter(IResetHandler.class), launch);
		String afterReset = gdb.getStreamsProxy().getOutputStreamMonitor().getContents();
		assertEquals("(gdb) monitor reset halt" + nl, afterReset.substring(before.length())); //$NON-NLS-1$
		execute(launch.getAdapter(IRestartHandler.class), launch);
		// Restart writes the same reset line followed by continue, and the comparison starts where
		// the output stood after the reset.
		assertEquals("(gdb) monitor reset halt" + nl + "(gdb) continue" + nl, //$NON-NLS-1$ //$NON-NLS-2$
				gdb.getStreamsProxy().getOutputStreamMonitor().getContents().substring(afterReset.length()));
	}

	@Test
	public void otherLaunchTypeGetsNoSessionAdapters() throws Exception {
		// This launch has a null configuration, so it is not an MCU launch; neither the factory
		// nor the session may return a view-model adapter for it.
		GdbLaunch launch = new GdbLaunch(null, "debug", null); //$NON-NLS-1$
		launch.initialize();
		try {
			assertNull(new MCUAdapterFactory().getAdapter(launch, IViewerInputProvider.class));
			assertNull(launch.getSession().getModelAdapter(IViewerInputProvider.class));
		} finally {
			// Shutting the session down in finally ends it even if an assertion fails, so it does
			// not outlive the test.
			launch.shutdownSession(new RequestMonitor(ImmediateExecutor.getInstance(), null));
		}
	}

	/** A command request on the launch, as the debug command service makes it. */
	static class Request implements IDebugCommandRequest {
		private final Object[] elements;
		/**
		 * Both fields are volatile because the handler may write them on another thread while the
		 * test thread reads them.
		 */
		private volatile IStatus status = Status.OK_STATUS;
		volatile boolean done;

		Request(Object element) {
			elements = new Object[] { element };
		}

		@Override
		public Object[] getElements() {
			return elements;
		}

		@Override
		public void done() {
			done = true;
		}

		/**
		 * cancel does nothing and isCanceled always returns false, so a handler always sees the
		 * request as live.
		 */
		@Override
		public void cancel() {
		}

		@Override
		public boolean isCanceled() {
			return false;
		}

		@Override
		public IStatus getStatus() {
			return status;
		}

		@Override
		public void setStatus(IStatus status) {
			this.status = status;
		}
	}
}
