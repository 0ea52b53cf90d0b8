// Stand-in for Eclipse CDT: a 32-bit target address
package org.eclipse.cdt.utils;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;

/**
 * A 32-bit address; out-of-range values are refused.
 */
public class Addr32 implements IAddress {

	private static final long MAX = 0xffffffffL;

	private final long fAddress;

	public Addr32(long address) {
		if (address < 0 || address > MAX) {
			throw new IllegalArgumentException("Not a 32-bit address: " + address); //$NON-NLS-1$
		}
		fAddress = address;
	}

	@Override
	public BigInteger getValue() {
		return BigInteger.valueOf(fAddress);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Addr32 other && other.fAddress == fAddress;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(fAddress);
	}

	@Override
	public String toString() {
		return Long.toString(fAddress);
	}
}
