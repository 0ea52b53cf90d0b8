package fr.ac6.mcu.ide.core.svd;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A device loaded from a CMSIS-SVD description: its peripherals, their registers, the registers'
 * fields and the fields' enumerated values.
 *
 * Register properties (size, access, resetValue) given on the device or on a peripheral are the
 * defaults of the registers below; a field without access takes its register's. A peripheral with
 * derivedFrom takes the description, group and registers of the named peripheral unless it gives
 * its own.
 */
public class Device {

	private String name = "";
	private String description = "";
	private final List<Peripheral> peripherals = new ArrayList<>();

	/**
	 * An empty device (name "", no peripheral).
	 */
	public Device() {
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<Peripheral> getPeripherals() {
		return Collections.unmodifiableList(peripherals);
	}

	/**
	 * Reads a CMSIS-SVD document.
	 *
	 * @param in the SVD XML
	 * @return the device it describes
	 * @throws Exception when the XML cannot be read or a number is malformed
	 */
	public static Device parse(InputStream in) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		// The root element must be <device>; any other document is rejected before anything is
		// read.
		if (!"device".equals(root.getTagName()))
			throw new IllegalArgumentException("Not a CMSIS-SVD device: <" + root.getTagName() + ">");
		Device device = new Device();
		device.name = text(root, "name", "");
		device.description = text(root, "description", "");
		// Device-level size, access and resetValue become the defaults of every register. Without
		// them the defaults are 32, "read-write" and 0.
		Defaults deviceDefaults = new Defaults(null, root);

		// With repeated peripheral names, the later one replaces the earlier in this lookup, but
		// both stay in the device's list.
		Map<String, Peripheral> byName = new HashMap<>();
		Map<Peripheral, Element> derived = new HashMap<>();
		Element peripheralsElement = child(root, "peripherals");
		for (Element pe : children(peripheralsElement, "peripheral")) {
			Peripheral p = new Peripheral();
			p.name = text(pe, "name", "");
			// These are left null, not "", so that resolve can tell "not given" from "given
			// empty". The loop after resolution fills in "".
			p.description = text(pe, "description", null);
			p.groupName = text(pe, "groupName", null);
			p.baseAddress = number(text(pe, "baseAddress", "0"));
			Defaults defaults = new Defaults(deviceDefaults, pe);
			// registers stays null when <registers> is absent, so a derived peripheral can
			// inherit. An empty <registers> gives an empty list, which is kept and not inherited.
			Element registers = child(pe, "registers");
			if (registers != null) {
				p.registers = new ArrayList<>();
				for (Element re : children(registers, "register"))
					p.registers.add(parseRegister(re, defaults));
			}
			// Derivations are resolved after all peripherals are read, because a base may appear
			// later in the document than the peripheral deriving from it.
			if (pe.hasAttribute("derivedFrom"))
				derived.put(p, pe);
			byName.put(p.name, p);
			device.peripherals.add(p);
		}
		// resolve removes entries from derived, so the keys are iterated over a copy to avoid a
		// ConcurrentModificationException.
		for (Peripheral p : new ArrayList<>(derived.keySet()))
			resolve(p, byName, derived);
		// This applies to peripherals that are not derived, and to derived ones whose whole chain
		// gave nothing.
		for (Peripheral p : device.peripherals) {
			if (p.description == null)
				p.description = "";
			if (p.groupName == null)
				p.groupName = "";
			if (p.registers == null)
				p.registers = new ArrayList<>();
		}
		return device;
	}

	/**
	 * Takes what a derivedFrom peripheral does not give from its base (resolved first).
	 */
	private static void resolve(Peripheral p, Map<String, Peripheral> byName, Map<Peripheral, Element> derived) {
		// Removing the entry marks the peripheral as resolved: later calls return at once, and a
		// derivedFrom cycle stops here instead of recursing forever.
		Element pe = derived.remove(p);
		if (pe == null)
			return;
		Peripheral base = byName.get(pe.getAttribute("derivedFrom"));
		if (base == null)
			throw new IllegalArgumentException("Peripheral " + p.name + " derives from unknown " + pe.getAttribute("derivedFrom"));
		// The base is resolved first, so in a chain where C derives from B and B from A, values
		// from A reach C.
		resolve(base, byName, derived);
		if (p.description == null)
			p.description = base.description;
		if (p.groupName == null)
			p.groupName = base.groupName;
		// The derived peripheral shares the base's list object. Its registers keep the defaults of
		// the base's peripheral, not its own.
		if (p.registers == null)
			p.registers = base.registers;
	}

	private static Register parseRegister(Element re, Defaults defaults) throws Exception {
		// Register-level size, access and resetValue override those of the peripheral and the
		// device.
		Defaults d = new Defaults(defaults, re);
		Register r = new Register();
		r.name = text(re, "name", "");
		r.description = text(re, "description", "");
		r.addressOffset = number(text(re, "addressOffset", "0"));
		r.size = d.size;
		r.access = d.access;
		r.resetValue = d.resetValue;
		Element fields = child(re, "fields");
		// When <fields> is absent, child gives null and children gives an empty list, so the
		// register simply has no fields.
		for (Element fe : children(fields, "field")) {
			Field f = new Field();
			f.name = text(fe, "name", "");
			f.description = text(fe, "description", "");
			// A field without access takes the register's access, which may itself be inherited.
			f.access = text(fe, "access", r.access);
			String bitRange = text(fe, "bitRange", null);
			if (bitRange != null) {
				// "[msb:lsb]"
				String[] bounds = bitRange.replace("[", "").replace("]", "").split(":");
				int msb = (int) number(bounds[0]);
				f.bitOffset = (int) number(bounds[1]);
				f.bitWidth = msb - f.bitOffset + 1;
			} else if (child(fe, "lsb") != null) {
				f.bitOffset = (int) number(text(fe, "lsb", "0"));
				f.bitWidth = (int) number(text(fe, "msb", "0")) - f.bitOffset + 1;
			} else {
				f.bitOffset = (int) number(text(fe, "bitOffset", "0"));
				// A field with no position given defaults to bit 0 with a width of 1.
				f.bitWidth = (int) number(text(fe, "bitWidth", "1"));
			}
			// Several <enumeratedValues> groups are merged into one list, in document order.
			for (Element ev : children(fe, "enumeratedValues")) {
				for (Element v : children(ev, "enumeratedValue")) {
					String value = text(v, "value", null);
					// isDefault entries have no value of their own
					if (value == null)
						continue;
					f.enumeratedValues.add(new EnumeratedValue(text(v, "name", ""), text(v, "description", ""), number(value)));
				}
			}
			r.fields.add(f);
		}
		return r;
	}

	/**
	 * Register properties inherited from an enclosing element.
	 */
	private static class Defaults {
		final int size;
		final String access;
		final long resetValue;

		Defaults(Defaults outer, Element e) throws Exception {
			// The inherited values are passed on as decimal strings, which number reads back
			// unchanged.
			size = (int) number(text(e, "size", outer == null ? "32" : String.valueOf(outer.size)));
			access = text(e, "access", outer == null ? "read-write" : outer.access);
			resetValue = number(text(e, "resetValue", outer == null ? "0" : String.valueOf(outer.resetValue)));
		}
	}

	/**
	 * An SVD scaled non-negative integer: decimal, 0x hexadecimal or #binary ('x' don't-care bits
	 * read as 0).
	 */
	static long number(String s) {
		// Examples: "0x10" gives 16, "#1x0" reads as "100" and gives 4, "12" gives 12. An empty
		// string or a value above Long.MAX_VALUE throws NumberFormatException.
		String v = s.trim().toLowerCase();
		if (v.startsWith("0x"))
			return Long.parseLong(v.substring(2), 16);
		if (v.startsWith("#"))
			return Long.parseLong(v.substring(1).replace('x', '0'), 2);
		if (v.startsWith("0b"))
			return Long.parseLong(v.substring(2).replace('x', '0'), 2);
		return Long.parseLong(v);
	}

	/**
	 * Only the first direct child with this tag is returned; null when there is none.
	 */
	private static Element child(Element parent, String tag) {
		List<Element> list = children(parent, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Only direct children are searched, not deeper descendants. A null parent gives an empty
	 * list, so absent optional elements need no checks.
	 */
	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		if (parent == null)
			return list;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(((Element) n).getTagName()))
				list.add((Element) n);
		}
		return list;
	}

	/**
	 * The trimmed text of the first child element named tag (inner white space runs folded to one
	 * space per line), or def when there is none.
	 */
	private static String text(Element parent, String tag, String def) {
		Element e = child(parent, tag);
		if (e == null)
			return def;
		StringBuilder sb = new StringBuilder();
		// Example: "  Clock\n   enable   bit " becomes "Clock\nenable bit". Line breaks are kept,
		// while runs of white space within a line become one space.
		for (String line : e.getTextContent().trim().split("\\r?\\n")) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(line.trim().replaceAll("\\s+", " "));
		}
		return sb.toString();
	}

	/**
	 * A peripheral: its base address and registers.
	 */
	public static class Peripheral {
		private String name;
		private String description;
		private String groupName;
		private long baseAddress;
		private List<Register> registers;

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * @return the SVD groupName, "" when none
		 */
		public String getGroupName() {
			return groupName;
		}

		public long getBaseAddress() {
			return baseAddress;
		}

		public List<Register> getRegisters() {
			// This is never null after parse, because parse fills in an empty list.
			return Collections.unmodifiableList(registers);
		}
	}

	/**
	 * A register of a peripheral.
	 */
	public static class Register {
		private String name;
		private String description;
		private long addressOffset;
		private int size;
		private String access;
		private long resetValue;
		private final List<Field> fields = new ArrayList<>();

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public long getAddressOffset() {
			return addressOffset;
		}

		/**
		 * @return the width in bits
		 */
		public int getSize() {
			return size;
		}

		/**
		 * @return the SVD access: read-write, read-only, write-only, writeOnce or read-writeOnce
		 */
		public String getAccess() {
			return access;
		}

		public long getResetValue() {
			return resetValue;
		}

		public List<Field> getFields() {
			return Collections.unmodifiableList(fields);
		}
	}

	/**
	 * A bit field of a register.
	 */
	public static class Field {
		private String name;
		private String description;
		private int bitOffset;
		private int bitWidth;
		private String access;
		private final List<EnumeratedValue> enumeratedValues = new ArrayList<>();

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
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

		public List<EnumeratedValue> getEnumeratedValues() {
			return Collections.unmodifiableList(enumeratedValues);
		}
	}

	/**
	 * A named value of a field.
	 */
	public static class EnumeratedValue {
		private final String name;
		private final String description;
		private final long value;

		EnumeratedValue(String name, String description, long value) {
			this.name = name;
			this.description = description;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public long getValue() {
			return value;
		}
	}
}
