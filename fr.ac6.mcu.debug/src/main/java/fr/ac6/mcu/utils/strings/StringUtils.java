package fr.ac6.mcu.utils.strings;

import java.util.Arrays;

/**
 * String and string array helpers.
 */
public class StringUtils {

	/**
	 * Returns the elements of a followed by those of b.
	 */
	public static String[] join(String[] a, String[] b) {
		// Neither array may be null. If one array is empty, the result is a new copy of the other.
		String[] joined = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}
}
