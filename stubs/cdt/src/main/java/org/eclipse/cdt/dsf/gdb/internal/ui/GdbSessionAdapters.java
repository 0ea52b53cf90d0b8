// Stand-in for Eclipse CDT: the adapters of a GDB debug session
package org.eclipse.cdt.dsf.gdb.internal.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.GdbViewModelAdapter;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.commands.IRestartHandler;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

/**
 * The model adapters of one GDB session, registered in the session by {@link GdbAdapterFactory}
 * right after construction: one adapter per type of {@link #getModelAdapters()}, made by
 * {@link #createModelAdapter}. The stand-in makes the view model adapter only.
 */
@SuppressWarnings("restriction")
public class GdbSessionAdapters {

	private final ILaunch fLaunch;

	private final DsfSession fSession;

	private final Map<Class<?>, Object> fAdapters = new LinkedHashMap<>();

	private SteppingController fSteppingController;

	/**
	 * Only stores its arguments.
	 *
	 * @param launchAdapterTypes the types the launch itself adapts to (the stand-in makes no launch
	 *                           adapters)
	 */
	public GdbSessionAdapters(ILaunch launch, DsfSession session, Class<?>[] launchAdapterTypes) {
		fLaunch = launch;
		fSession = session;
	}

	/** Creates the model adapters and registers them in the session */
	void registerModelAdapters() {
		for (Class<?> type : getModelAdapters()) {
			Object adapter = createModelAdapter(type, fLaunch, fSession);
			if (adapter != null) {
				fAdapters.put(type, adapter);
				fSession.registerModelAdapter(type, adapter);
			}
		}
	}

	/** A new mutable list of the model adapter types: restart handler and viewer input provider */
	protected List<Class<?>> getModelAdapters() {
		return new ArrayList<>(List.of(IRestartHandler.class, IViewerInputProvider.class));
	}

	/** The session's adapter of the type, or null for none */
	protected <T> T createModelAdapter(Class<T> adapterType, ILaunch launch, DsfSession session) {
		if (IViewerInputProvider.class.equals(adapterType)) {
			return adapterType.cast(new GdbViewModelAdapter(session, getSteppingController()));
		}
		return null;
	}

	/** The session's stepping controller, created on first use */
	protected synchronized SteppingController getSteppingController() {
		if (fSteppingController == null) {
			fSteppingController = new SteppingController(fSession);
		}
		return fSteppingController;
	}

	/** Unregisters the adapters from the session and disposes the view model adapters */
	public void dispose() {
		for (Map.Entry<Class<?>, Object> entry : fAdapters.entrySet()) {
			fSession.unregisterModelAdapter(entry.getKey());
			if (entry.getValue() instanceof GdbViewModelAdapter viewModelAdapter) {
				viewModelAdapter.dispose();
			}
		}
		fAdapters.clear();
		synchronized (this) {
			if (fSteppingController != null) {
				fSteppingController.dispose();
			}
		}
	}
}
