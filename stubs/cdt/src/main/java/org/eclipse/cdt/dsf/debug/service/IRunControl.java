// Stand-in for Eclipse CDT: the DSF run control service
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * Knows whether the target runs; its events tell when the target halts or resumes.
 */
public interface IRunControl extends IDsfService {

	/** Something that executes: the target */
	interface IExecutionDMContext extends IDMContext {
	}

	/** The target has halted */
	interface ISuspendedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	/** The target runs again */
	interface IResumedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	/** Whether the target is halted; call on the session executor */
	boolean isSuspended(IExecutionDMContext context);
}
