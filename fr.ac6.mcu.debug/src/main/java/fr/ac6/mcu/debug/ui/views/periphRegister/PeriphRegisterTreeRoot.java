package fr.ac6.mcu.debug.ui.views.periphRegister;

/**
 * The invisible root of the peripheral register tree; its children are the peripheral groups.
 */
public class PeriphRegisterTreeRoot extends AbstractPeriphRegisterTreeParent {

	/**
	 * @param name the device name
	 */
	public PeriphRegisterTreeRoot(String name) {
		// The root's description is empty. Its name is the device name, and the root row itself is
		// not displayed.
		super(name, "");
	}
}
