package fr.ac6.mcu.debug.utils;

import fr.ac6.mcu.debug.MCUDebugPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Splits command strings into arguments.
 */
public class CommandLineUtils {

	private CommandLineUtils() {
	}

	/**
	 * Splits on whitespace; a double-quoted part may hold whitespace and is kept in its argument
	 * without its quotes (so "a b" gives the one argument a b). An unclosed quote is an error.
	 */
	public static String[] argumentsToArray(String command) throws CoreException {
		List<String> args = new ArrayList<>();
		StringBuilder arg = new StringBuilder();
		boolean inArg = false;
		boolean inQuotes = false;
		// command must not be null.
		for (char c : command.toCharArray()) {
			// A quote only toggles quoting, so quoted and unquoted parts join into one argument:
			// a"b c"d gives ab cd. A lone "" still marks an argument and gives an empty one.
			if (c == '"') {
				inQuotes = !inQuotes;
				inArg = true;
			} else if (Character.isWhitespace(c) && !inQuotes) {
				// A run of whitespace adds nothing more, because inArg is already false after the
				// first blank.
				if (inArg)
					args.add(arg.toString());
				arg.setLength(0);
				inArg = false;
			} else {
				arg.append(c);
				inArg = true;
			}
		}
		// Checked before the last argument is added, so an unclosed quote never yields a partial
		// argument.
		if (inQuotes)
			throw new CoreException(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID, "Unclosed quote in the command: " + command)); //$NON-NLS-1$
		if (inArg)
			args.add(arg.toString());
		return args.toArray(new String[0]);
	}

	public static boolean containsWhitespace(String text) {
		if (text != null)
			for (char c : text.toCharArray())
				if (Character.isWhitespace(c))
					return true;
		return false;
	}

	/**
	 * The first argument of the command string as a path; null when there is none or the string
	 * cannot be split.
	 */
	public static IPath commandStringToIPath(String command) {
		try {
			String[] args = argumentsToArray(command);
			return args.length == 0 ? null : new Path(args[0]);
		} catch (CoreException e) {
			return null;
		}
	}
}
