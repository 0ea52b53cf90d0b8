// Stand-in for Eclipse CDT: the DSF memory service
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * Reads and writes target memory. Call on the session executor. The block starts at
 * {@code address + offset} and is {@code wordSize * wordCount} bytes long, in target byte order.
 */
public interface IMemory extends IDsfService {

	/** A memory space of the target */
	interface IMemoryDMContext extends IDMContext {
	}

	void getMemory(IMemoryDMContext context, IAddress address, long offset, int wordSize, int wordCount,
			DataRequestMonitor<MemoryByte[]> rm);

	void setMemory(IMemoryDMContext context, IAddress address, long offset, int wordSize, int wordCount,
			byte[] buffer, RequestMonitor rm);
}
