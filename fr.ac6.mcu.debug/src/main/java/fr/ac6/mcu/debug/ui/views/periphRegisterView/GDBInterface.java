package fr.ac6.mcu.debug.ui.views.periphRegisterView;

/**
 * Follows the MCU debug sessions for the register views.
 */
public interface GDBInterface {

	/**
	 * Listeners are kept until dispose, and none can be removed one by one.
	 */
	void addSuspendListener(IGDBInterfaceSuspendListener listener);

	void addterminateListener(IGDBInterfaceTerminateListener listener);

	/**
	 * Stops following the sessions and forgets the listeners.
	 */
	void dispose();
}
