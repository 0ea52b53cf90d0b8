package fr.ac6.mcu.debug.commands;

import org.eclipse.debug.core.commands.IDebugCommandHandler;

/**
 * Handler of the reset command of an MCU debug session: resets the target and keeps it halted.
 */
public interface IResetHandler extends IDebugCommandHandler {
}
