// Stand-in for Eclipse CDT: the GDB/MI memory service
package org.eclipse.cdt.dsf.mi.service;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * The memory of the emulated target of a session: a sparse map of bytes, zero until written.
 * The target is little-endian.
 */
public class MIMemory extends AbstractDsfService implements IMemory {

	private static final byte FLAGS = MemoryByte.READABLE | MemoryByte.WRITABLE | MemoryByte.ENDIANESS_KNOWN;

	private final Map<Long, Byte> fMemory = new HashMap<>();

	public MIMemory(DsfSession session) {
		super(session);
	}

	@Override
	public void getMemory(IMemoryDMContext context, IAddress address, long offset, int wordSize, int wordCount,
			DataRequestMonitor<MemoryByte[]> rm) {
		int length = checkSize(wordSize, wordCount, rm);
		if (length >= 0) {
			// Ignores the context: one map serves the whole session, unlike CDT, which reads the
			// context's memory through GDB.
			long start = address.getValue().longValue() + offset;
			MemoryByte[] bytes = new MemoryByte[length];
			for (int i = 0; i < length; i++) {
				bytes[i] = new MemoryByte(fMemory.getOrDefault(start + i, (byte) 0), FLAGS);
			}
			rm.setData(bytes);
		}
		rm.done();
	}

	@Override
	public void setMemory(IMemoryDMContext context, IAddress address, long offset, int wordSize, int wordCount,
			byte[] buffer, RequestMonitor rm) {
		int length = checkSize(wordSize, wordCount, rm);
		if (length > buffer.length) {
			rm.setStatus(error("Buffer of " + buffer.length + " bytes is smaller than " + length)); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (length >= 0) {
			long start = address.getValue().longValue() + offset;
			for (int i = 0; i < length; i++) {
				fMemory.put(start + i, buffer[i]);
			}
		}
		rm.done();
	}

	/** The block length in bytes, or -1 after setting an error status on the monitor */
	private static int checkSize(int wordSize, int wordCount, RequestMonitor rm) {
		if (wordSize < 1 || wordCount < 0) {
			rm.setStatus(error("Invalid word size " + wordSize + " or count " + wordCount)); //$NON-NLS-1$ //$NON-NLS-2$
			return -1;
		}
		return wordSize * wordCount;
	}

	private static IStatus error(String message) {
		return new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb", message); //$NON-NLS-1$
	}
}
