package fr.ac6.mcu.debug.ui.views.periphRegister;

/**
 * A peripheral at a base address; its children are its registers. Its retrieval state is the one
 * applied to its readable registers.
 */
public class PeriphRegisterTreePeriph extends AbstractPeriphRegisterTreeParent {

	private final long baseAddress;
	/**
	 * Starts false, like every register, so a new tree retrieves nothing until the user enables
	 * it.
	 */
	private boolean retrievalActive;

	public PeriphRegisterTreePeriph(String name, String description, long baseAddress) {
		super(name, description);
		this.baseAddress = baseAddress;
	}

	public long getBaseAddress() {
		return baseAddress;
	}

	public boolean isRetrievalActive() {
		return retrievalActive;
	}

	/**
	 * Sets the state of the peripheral and of its registers that are not write-only.
	 */
	public void setRetrievalActive(boolean active) {
		retrievalActive = active;
		for (AbstractPeriphRegisterTreeElement child : getChildren()) {
			// Every child must be a register, or this cast throws ClassCastException.
			PeriphRegisterTreeRegister register = (PeriphRegisterTreeRegister) child;
			if (!register.isWriteOnly())
				register.setRetrievalActive(active);
		}
	}

	/**
	 * Flips the peripheral's own state and pushes the result to every readable register, whatever
	 * each register held before.
	 */
	public void toggleRetrieval() {
		setRetrievalActive(!retrievalActive);
	}
}
