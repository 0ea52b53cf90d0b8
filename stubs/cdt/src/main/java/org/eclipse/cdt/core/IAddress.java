// Stand-in for Eclipse CDT: a target address
package org.eclipse.cdt.core;

import java.math.BigInteger;

/**
 * An address on the debugged target.
 */
public interface IAddress {

	/** The address as a non-negative number */
	BigInteger getValue();
}
