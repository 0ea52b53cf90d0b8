package fr.ac6.mcu.debug.ui.views.periphRegisterView;

/**
 * Told when the target of the MCU debug session suspends (called off the UI thread).
 */
public interface IGDBInterfaceSuspendListener {

	/**
	 * Runs on the listener's notifier thread, so widget work must be posted to the display.
	 */
	void gdbSuspendListener();
}
