// Stand-in for Eclipse CDT: the DSF executor interface
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The single-threaded executor of a DSF session: services and their clients touch session state
 * only from its thread.
 */
public interface DsfExecutor extends ScheduledExecutorService {
}
