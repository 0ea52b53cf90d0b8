package fr.ac6.mcu.debug.ui.views.periphRegister;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bit field of a register (its parent). The field has no value of its own: it is taken from the
 * register's value, and setting it writes the register.
 */
public class PeriphRegisterTreeField extends AbstractPeriphRegisterTreeElement {

	private final int bitOffset;
	private final int bitWidth;
	private final String access;
	private final Interpretations interpretations;

	/**
	 * @param interpretations the enumerated values: name to value, in the order the editor lists them
	 */
	public PeriphRegisterTreeField(String name, String description, int bitOffset, int bitWidth, String access,
			Map<String, Long> interpretations) {
		super(name, description);
		this.bitOffset = bitOffset;
		this.bitWidth = bitWidth;
		this.access = access;
		this.interpretations = new Interpretations(interpretations);
	}

	public int getBitOffset() {
		return bitOffset;
	}

	public int getBitWidth() {
		return bitWidth;
	}

	public String getAccess() {
		return access;
	}

	public boolean isReadWrite() {
		return PeriphRegisterTreeRegister.isReadWrite(access);
	}

	public boolean isWriteOnly() {
		return PeriphRegisterTreeRegister.isWriteOnly(access);
	}

	private PeriphRegisterTreeRegister getRegister() {
		// The field must have been added to a register before any value method runs.
		return (PeriphRegisterTreeRegister) getParent();
	}

	private long extract(long registerValue) {
		// Unsigned shift, so a set top bit is not copied down. Example, if mask(3) is 0x7: offset
		// 4 on 0xB5 gives 0xB, then 3.
		return (registerValue >>> bitOffset) & PeriphRegisterTreeRegister.mask(bitWidth);
	}

	/**
	 * @return the field bits of the register value, -1 while the register value is unknown
	 */
	public long getValue() {
		long registerValue = getRegister().getValue();
		// -1 is the unknown register marker and is passed on unchanged.
		return registerValue == -1 ? -1 : extract(registerValue);
	}

	public boolean hasValueChanged() {
		long previous = getRegister().getPreviousValue();
		long current = getRegister().getValue();
		// A change is reported only when both values are known.
		return previous != -1 && current != -1 && extract(previous) != extract(current);
	}

	/**
	 * Merges the value (cut to the field width) into the register value and writes the register.
	 * Nothing is written while the register value is unknown, since its other bits are not known.
	 */
	public void setValue(long fieldValue) {
		PeriphRegisterTreeRegister register = getRegister();
		long registerValue = register.getValue();
		if (registerValue == -1)
			return;
		long mask = PeriphRegisterTreeRegister.mask(bitWidth) << bitOffset;
		// Example, offset 4, width 3, mask 0x70: register 0xB5, field 9 gives 0x85 | (0x90 & 0x70)
		// = 0x95; bits above the width are dropped.
		register.setAndWriteValue((registerValue & ~mask) | ((fieldValue << bitOffset) & mask));
	}

	public boolean hasInterpretations() {
		return interpretations.names.length > 0;
	}

	public Interpretations getInterpretations() {
		return interpretations;
	}

	/**
	 * @return true when the current value has a name
	 */
	public boolean hasInterpretation() {
		return interpretations.nameOf(getValue()) != null;
	}

	/**
	 * @return the name of the current value, "" when it has none
	 */
	public String getInterpretation() {
		String name = interpretations.nameOf(getValue());
		return name == null ? "" : name;
	}

	/**
	 * The named values of a field (CMSIS-SVD enumerated values).
	 */
	public static class Interpretations {
		private final String[] names;
		private final Map<String, Long> values;

		Interpretations(Map<String, Long> values) {
			// Keeps the iteration order of the given map; later changes to that map do not reach
			// here.
			this.values = new LinkedHashMap<>(values);
			this.names = this.values.keySet().toArray(new String[0]);
		}

		/**
		 * @return the names, in list order
		 */
		public String[] getInterpretations() {
			return names.clone();
		}

		/**
		 * @return the value of the name, -1 when unknown
		 */
		public long getValue(String name) {
			Long value = values.get(name);
			return value == null ? -1 : value;
		}

		String nameOf(long value) {
			// -1 means the value is unknown, so it never has a name.
			if (value == -1)
				return null;
			for (Map.Entry<String, Long> e : values.entrySet()) {
				// Unboxed, so compared by value; when values repeat, the first in list order wins.
				if (e.getValue() == value)
					return e.getKey();
			}
			return null;
		}
	}
}
