package fr.ac6.mcu.debug.ui.views.periphRegister;

import fr.ac6.mcu.debug.ui.views.periphRegisterView.GDBEventListener;
import fr.ac6.mcu.debug.ui.views.periphRegisterView.Utils;

/**
 * A register of a peripheral; its children are its fields.
 *
 * The value is -1 until the register is read from the target (readValue() of an active register)
 * or written. The value before the last read is kept for hasValueChanged(). Target memory is
 * accessed through the current MCU debug session ({@link GDBEventListener#readMemory(long, int)}).
 */
public class PeriphRegisterTreeRegister extends AbstractPeriphRegisterTreeParent {

	private final long addressOffset;
	private final int bitSize;
	private final String access;
	private final long resetValue;
	/**
	 * The notifier thread writes these fields through readValue, and the UI thread reads them, so
	 * they are volatile.
	 */
	private volatile long value = -1;
	private volatile long previousValue = -1;
	private volatile boolean retrievalActive;

	public PeriphRegisterTreeRegister(String name, String description, long addressOffset, int bitSize, String access, long resetValue) {
		super(name, description);
		this.addressOffset = addressOffset;
		this.bitSize = bitSize;
		this.access = access;
		this.resetValue = resetValue;
	}

	/**
	 * @return the base address of the peripheral plus the register offset
	 */
	public long getRegisterAddress() {
		// The parent must be a PeriphRegisterTreePeriph, so this works only once the register is
		// attached. Example: base 0x40010000 plus offset 0x0C gives 0x4001000C.
		return ((PeriphRegisterTreePeriph) getParent()).getBaseAddress() + addressOffset;
	}

	public int getBitSize() {
		return bitSize;
	}

	public long getResetValue() {
		return resetValue;
	}

	/**
	 * @return the CMSIS-SVD access, e.g. "read-write", "read-only", "write-only"
	 */
	public String getAccess() {
		return access;
	}

	public boolean isReadWrite() {
		return isReadWrite(access);
	}

	public boolean isWriteOnly() {
		return isWriteOnly(access);
	}

	static boolean isReadWrite(String access) {
		// "read-writeOnce" counts as read-write, so such registers are editable in the views.
		return "read-write".equals(access) || "read-writeOnce".equals(access);
	}

	static boolean isWriteOnly(String access) {
		// "writeOnce" counts as write-only, so such registers are never read from the target.
		return "write-only".equals(access) || "writeOnce".equals(access);
	}

	/**
	 * @return the last value read or written, -1 when unknown
	 */
	public long getValue() {
		return value;
	}

	long getPreviousValue() {
		return previousValue;
	}

	/**
	 * @return true when the last read gave another value than the read before it
	 */
	public boolean hasValueChanged() {
		// A -1 on either side means unknown, so the first read after a clear or a write never
		// counts as a change.
		return previousValue != -1 && value != -1 && previousValue != value;
	}

	public boolean isRetrievalActive() {
		return retrievalActive;
	}

	public void setRetrievalActive(boolean active) {
		retrievalActive = active;
	}

	public void toggleRetrieval() {
		retrievalActive = !retrievalActive;
	}

	/**
	 * Brings the value up to date: an active register is read from the target (-1 when no MCU
	 * session is there), an inactive one forgets its value. A write-only register is never read:
	 * it keeps what was written, or takes its reset value when nothing is known.
	 */
	public void readValue() {
		if (isWriteOnly()) {
			// The reset value is taken only while nothing is known, so a value written earlier
			// survives every later readValue.
			if (value == -1)
				value = resetValue;
		} else if (retrievalActive) {
			long read = GDBEventListener.readMemory(getRegisterAddress(), bitSize);
			// previousValue takes the old value even when it was -1. A failed read also stores -1.
			previousValue = value;
			value = read;
		} else {
			clearValue();
		}
	}

	/**
	 * Writes the whole register to the target, then keeps the value.
	 */
	public void setAndWriteValue(long newValue) {
		// The value is cut to the register width before writing. Example: bitSize 8 and 0x1FF
		// write 0xFF.
		long v = newValue & mask(bitSize);
		GDBEventListener.writeMemory(getRegisterAddress(), bitSize, v);
		// previousValue is set equal to value, so a write never shows as a change.
		previousValue = v;
		value = v;
	}

	/**
	 * Forgets the value (it becomes -1).
	 */
	public void clearValue() {
		value = -1;
		previousValue = -1;
	}

	/**
	 * @return the value in binary, bits grouped by four, "" when unknown
	 */
	public String getFormatedBinaryString() {
		if (value == -1)
			return "";
		String bits = Utils.longtobinarystring(value, bitSize);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bits.length(); i++) {
			// A space goes before each group of four, counted from the least significant end.
			// Example: "1011001110" becomes "10 1100 1110".
			if (i > 0 && (bits.length() - i) % 4 == 0)
				sb.append(' ');
			sb.append(bits.charAt(i));
		}
		return sb.toString();
	}

	static long mask(int bits) {
		// Java masks a long shift count to 6 bits, so 1L << 64 equals 1. Widths of 64 and more
		// therefore map directly to all ones. Example: mask(12) is 0xFFF, mask(0) is 0.
		return bits >= 64 ? -1L : (1L << bits) - 1;
	}
}
