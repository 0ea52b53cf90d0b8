package fr.ac6.mcu.debug.ui.views.periphRegisterView;

/**
 * Told when the MCU debug session ends (called off the UI thread).
 */
public interface IGDBInterfaceTerminateListener {

	/**
	 * Runs on the listener's notifier thread, so widget work must be posted to the display.
	 */
	void gdbTerminateListener();
}
