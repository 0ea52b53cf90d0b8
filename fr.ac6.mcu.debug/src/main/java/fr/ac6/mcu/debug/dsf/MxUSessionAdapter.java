package fr.ac6.mcu.debug.dsf;

import fr.ac6.mcu.debug.commands.DsfResetHandler;
import fr.ac6.mcu.debug.commands.GdbRestartHandler;
import fr.ac6.mcu.debug.commands.IResetHandler;
import fr.ac6.mcu.debug.launching.IMxUGdbLaunch;
import fr.ac6.mcu.debug.ui.viewmodel.MCUViewModelAdapter;

import java.util.List;

import org.eclipse.cdt.dsf.concurrent.Immutable;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbSessionAdapters;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.commands.IRestartHandler;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

/**
 * Session Adapter Implementation for MCU
 *
 */
@SuppressWarnings("restriction")
@Immutable
public class MxUSessionAdapter extends GdbSessionAdapters {

	/**
	 * This holds the wrapped GDB launch, not the IMxUGdbLaunch, so the restart handler gets a
	 * GdbLaunch.
	 */
	private final GdbLaunch fLaunch;

	/**
	 * Constructor for MxUSessionAdapter.
	 *
	 * @param launch             The MCU launch wrapping the GDB launch
	 * @param session            The session that created this object and supports it
	 * @param launchAdapterTypes An optional list of Launch adapter classes
	 */
	public MxUSessionAdapter(final IMxUGdbLaunch launch,
						     final DsfSession session,
						     final Class<?>[] launchAdapterTypes) {
		super(launch.getGDBLaunch(), session, launchAdapterTypes);
		fLaunch = launch.getGDBLaunch();
	}

	@Override
	protected List<Class<?>> getModelAdapters() {
		// IResetHandler is appended to the superclass list so that createModelAdapter is asked for
		// it and a reset handler is registered per session.
		List<Class<?>> modelAdapters = super.getModelAdapters();
		// Add support for RESET button
		modelAdapters.add(IResetHandler.class);
		return modelAdapters;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T> T createModelAdapter(final Class<T> adapterType,
									   final ILaunch launch,
									   final DsfSession session) {		
		// These checks run before the superclass fallback, so they override any reset or restart
		// adapter the superclass would create.
		if (IResetHandler.class.equals(adapterType)) {
			return (T) new DsfResetHandler(session, launch);
		} else if (IRestartHandler.class.equals(adapterType)) {
			// The restart handler uses fLaunch, the GdbLaunch, rather than the launch argument,
			// which may be a different object.
			return (T) new GdbRestartHandler(session, fLaunch);
		}

		// Replace the standard view model adapter with the MCU one
		if (IViewerInputProvider.class.equals(adapterType)) {
			// The stepping controller comes from the superclass. Handing it to the MCU view model
			// is why this adapter exists.
			return (T) new MCUViewModelAdapter(session, getSteppingController());			
		}
		
		return super.createModelAdapter(adapterType, launch, session);
	}
}
