/*
 * Keeps a node's child nodes in the order they were added, and links each child back to this node
 * as its parent.
 */
package fr.ac6.mcu.debug.ui.views.periphRegister;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the peripheral register tree that holds child nodes.
 */
public abstract class AbstractPeriphRegisterTreeParent extends AbstractPeriphRegisterTreeElement {

	private final List<AbstractPeriphRegisterTreeElement> children = new ArrayList<>();

	protected AbstractPeriphRegisterTreeParent(String name, String description) {
		super(name, description);
	}

	void addChild(AbstractPeriphRegisterTreeElement child) {
		children.add(child);
		// Keeps getParent of each added child pointing at this node.
		child.setParent(this);
	}

	public AbstractPeriphRegisterTreeElement[] getChildren() {
		// Returns a new array on each call, so callers cannot change the child list.
		return children.toArray(new AbstractPeriphRegisterTreeElement[0]);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}
}
