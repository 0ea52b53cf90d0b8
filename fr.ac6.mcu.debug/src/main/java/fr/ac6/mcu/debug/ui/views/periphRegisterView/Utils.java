package fr.ac6.mcu.debug.ui.views.periphRegisterView;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Formatting and image helpers of the register views.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * Disposes the images a view created, leaving alone the shared image it falls back on.
	 */
	public static void disposeImages(Image... images) {
		Image shared = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
		for (Image image : images)
			if (image != null && image != shared)
				image.dispose();
	}

	private static long mask(int bits) {
		// A Java long shift uses only the low six bits of the count, so 1L << 64 would give 1 and
		// a mask of 0. Hence the 64-bit case is handled apart. A width of 0 gives the mask 0.
		return bits >= 64 ? -1L : (1L << bits) - 1;
	}

	/**
	 * @return "0x" and the value in upper-case hexadecimal, padded to bits/4 digits (rounded up),
	 *         e.g. (0xABCD, 32) gives "0x0000ABCD"
	 */
	public static String longtoHexString(long value, int bits) {
		// Partial nibbles round up, so 12 bits give 3 digits and 13 bits give 4. At least one
		// digit is kept, so a width of 0 gives "0x0".
		int digits = Math.max(1, (bits + 3) / 4);
		// Masking drops the sign-extended high bits of a negative value, so (-1, 8) gives "0xFF"
		// and not 16 F digits.
		StringBuilder hex = new StringBuilder(Long.toHexString(value & mask(bits)).toUpperCase());
		while (hex.length() < digits)
			hex.insert(0, '0');
		return "0x" + hex;
	}

	/**
	 * @return the value in binary, padded to bits digits
	 */
	public static String longtobinarystring(long value, int bits) {
		StringBuilder bin = new StringBuilder(Long.toBinaryString(value & mask(bits)));
		while (bin.length() < bits)
			bin.insert(0, '0');
		return bin.toString();
	}

	/**
	 * @return the number of lines holding text (blank lines are not counted), 0 for null
	 */
	public static int countTextLines(String text) {
		int count = 0;
		if (text != null) {
			// Splits on \r\n, \n or a lone \r. Any empty strings that split drops at the end would
			// not be counted anyway.
			for (String line : text.split("\\r?\\n|\\r")) {
				if (!line.isBlank())
					count++;
			}
		}
		return count;
	}

	/**
	 * @return the first line holding text, "" when there is none (never null)
	 */
	public static String getFirstNotEmptyTextLine(String text) {
		if (text != null) {
			for (String line : text.split("\\r?\\n|\\r")) {
				if (!line.isBlank())
					return line;
			}
		}
		return "";
	}
}
