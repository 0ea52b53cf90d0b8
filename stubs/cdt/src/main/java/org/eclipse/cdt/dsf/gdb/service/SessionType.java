// Stand-in for Eclipse CDT: the kind of a GDB debug session
package org.eclipse.cdt.dsf.gdb.service;

/**
 * The kind of a GDB debug session.
 */
public enum SessionType {
	LOCAL, REMOTE, CORE
}
