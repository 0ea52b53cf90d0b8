package fr.ac6.mcu.debug.ui.views.periphRegister;

/**
 * A group of peripherals (the CMSIS-SVD groupName); its children are peripherals.
 */
public class PeriphRegisterTreePeriphGroup extends AbstractPeriphRegisterTreeParent {

	/**
	 * The loader passes the comma-joined names of the member peripherals as the description.
	 */
	public PeriphRegisterTreePeriphGroup(String name, String description) {
		super(name, description);
	}
}
