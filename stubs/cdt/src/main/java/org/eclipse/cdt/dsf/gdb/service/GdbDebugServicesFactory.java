// Stand-in for Eclipse CDT: the factory of the GDB debug services
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.MIMemory;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Creates the services of an emulated GDB session: the command control ({@link GDBControl}), the
 * run control ({@link GDBRunControl}) and the memory ({@link MIMemory}).
 */
public class GdbDebugServicesFactory implements IDsfDebugServicesFactory {

	/**
	 * @param version the GDB version; the emulated GDB behaves the same for every version
	 */
	public GdbDebugServicesFactory(String version) {
	}

	/**
	 * The version is ignored, unlike CDT, which picks services by GDB version.
	 */
	@Override
	public <V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments) {
		Object service = null;
		if (ICommandControl.class.isAssignableFrom(clazz)) {
			service = new GDBControl(session);
		} else if (IRunControl.class.isAssignableFrom(clazz)) {
			service = new GDBRunControl(session);
		} else if (IMemory.class.isAssignableFrom(clazz)) {
			service = new MIMemory(session);
		}
		return clazz.isInstance(service) ? clazz.cast(service) : null;
	}
}
