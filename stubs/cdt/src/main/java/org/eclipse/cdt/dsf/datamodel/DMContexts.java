// Stand-in for Eclipse CDT: DSF data model context utilities
package org.eclipse.cdt.dsf.datamodel;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Utilities for data model contexts.
 */
public class DMContexts {

	private DMContexts() {
	}

	/**
	 * Returns the context itself or its nearest ancestor (breadth first) of the type, or null.
	 */
	public static <V extends IDMContext> V getAncestorOfType(IDMContext context, Class<V> ancestorType) {
		Deque<IDMContext> pending = new ArrayDeque<>();
		if (context != null) {
			pending.add(context);
		}
		while (!pending.isEmpty()) {
			IDMContext current = pending.poll();
			if (ancestorType.isInstance(current)) {
				return ancestorType.cast(current);
			}
			for (IDMContext parent : current.getParents()) {
				pending.add(parent);
			}
		}
		return null;
	}
}
