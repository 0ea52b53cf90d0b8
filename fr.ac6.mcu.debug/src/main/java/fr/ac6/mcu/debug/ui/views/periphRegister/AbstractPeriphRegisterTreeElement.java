package fr.ac6.mcu.debug.ui.views.periphRegister;

/**
 * A node of the peripheral register tree: a name (shown by toString()), a description and the
 * parent node.
 */
public abstract class AbstractPeriphRegisterTreeElement {

	private final String name;
	private final String description;
	private AbstractPeriphRegisterTreeParent parent;

	protected AbstractPeriphRegisterTreeElement(String name, String description) {
		this.name = name;
		// A null description is stored as "", so getDescription never returns null.
		this.description = description == null ? "" : description;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the description, possibly several lines, never null
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the parent node, null for the root
	 */
	public AbstractPeriphRegisterTreeParent getParent() {
		return parent;
	}

	/**
	 * Package-private so only addChild sets it, keeping a parent and its children list in step.
	 */
	void setParent(AbstractPeriphRegisterTreeParent parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		return name;
	}
}
