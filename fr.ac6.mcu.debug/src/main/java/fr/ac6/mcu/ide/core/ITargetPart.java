package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.ide.core.svd.Device;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A part of the debug target (an MCU), and the debug interfaces and probes a target can be reached
 * through.
 */
public interface ITargetPart {

	String getName();

	/**
	 * Returns the CMSIS-SVD description of this part, or null when none is loaded.
	 */
	Device getDevice();

	/**
	 * The wire protocol between the probe and the MCU. Frequencies are in kHz.
	 */
	enum DebugInterface {
		/**
		 * The frequencies must be listed highest first, because getMaxSupportedFrequency returns
		 * the first one. Each constant needs at least one frequency.
		 */
		SWD("swd", "SWD", true, 4000, 1800, 950, 480, 240, 125, 100, 50, 25, 15, 5), //$NON-NLS-1$ //$NON-NLS-2$
		JTAG("jtag", "JTAG", false, 9000, 4500, 2250, 1125, 562, 281, 140); //$NON-NLS-1$ //$NON-NLS-2$

		private final String xmlKey;
		private final String decorationLabel;
		private final boolean isDefault;
		/** Highest first, as given to the constructor. */
		private final Set<Double> frequencies;

		/**
		 * A LinkedHashSet keeps the constructor's order and drops repeated values. The set is then
		 * wrapped so callers cannot change it.
		 */
		DebugInterface(String xmlKey, String decorationLabel, boolean isDefault, double... frequencies) {
			this.xmlKey = xmlKey;
			this.decorationLabel = decorationLabel;
			this.isDefault = isDefault;
			Set<Double> set = new LinkedHashSet<>();
			for (double frequency : frequencies)
				set.add(frequency);
			this.frequencies = Collections.unmodifiableSet(set);
		}

		/**
		 * Never null: this is read while launch configuration constants are initialized.
		 */
		public static DebugInterface getDefault() {
			// The first constant flagged isDefault wins. SWD is returned only when no constant is
			// flagged, so this never returns null.
			for (DebugInterface dbgIF : values())
				if (dbgIF.isDefault)
					return dbgIF;
			return SWD;
		}

		/**
		 * Returns the interface stored under this key (case ignored), or null when none is.
		 */
		public static DebugInterface fromXmlKey(String xmlKey) {
			// equalsIgnoreCase(null) is false, so a null key also gives null.
			for (DebugInterface dbgIF : values())
				if (dbgIF.xmlKey.equalsIgnoreCase(xmlKey))
					return dbgIF;
			return null;
		}

		public String getXmlKey() {
			return xmlKey;
		}

		public String getDecorationLabel() {
			return decorationLabel;
		}

		public Double getMaxSupportedFrequency() {
			// The first element is the highest. This throws NoSuchElementException only if a
			// constant were declared with no frequency.
			return frequencies.iterator().next();
		}

		/**
		 * Returns the supported frequencies in kHz, highest first.
		 */
		public Set<Double> getSupportedFrequencySet() {
			return frequencies;
		}

		/**
		 * Formats a frequency given in kHz, e.g. "4 MHz", "1.8 MHz" or "950 kHz".
		 */
		public static String getReadableFrequency(Double kHz) {
			if (kHz == null)
				return ""; //$NON-NLS-1$
			// Example: 4000 becomes 4.0, which stripTrailingZeros turns into "4 MHz"; 1800 gives
			// "1.8 MHz"; 562 stays "562 kHz". toPlainString keeps 10000 as "10 MHz" rather than
			// "1E+1 MHz".
			if (kHz >= 1000)
				return BigDecimal.valueOf(kHz / 1000).stripTrailingZeros().toPlainString() + " MHz"; //$NON-NLS-1$
			return BigDecimal.valueOf(kHz).stripTrailingZeros().toPlainString() + " kHz"; //$NON-NLS-1$
		}
	}

	/**
	 * The debug probe, with the OpenOCD interface script that drives it.
	 */
	enum DebugDevice {
		/**
		 * Both probes are driven by the same OpenOCD interface script and differ only in key and
		 * default flag.
		 */
		ST_LINK_V2("ST-LinkV2", "interface/stlink.cfg", false), //$NON-NLS-1$ //$NON-NLS-2$
		ST_LINK_V2_1("ST-LinkV2-1", "interface/stlink.cfg", true); //$NON-NLS-1$ //$NON-NLS-2$

		private final String xmlKey;
		private final String openOcdInterfaceScript;
		private final boolean isDefault;

		DebugDevice(String xmlKey, String openOcdInterfaceScript, boolean isDefault) {
			this.xmlKey = xmlKey;
			this.openOcdInterfaceScript = openOcdInterfaceScript;
			this.isDefault = isDefault;
		}

		/**
		 * Never null: this is read while launch configuration constants are initialized.
		 */
		public static DebugDevice getDefault() {
			for (DebugDevice dbgDEV : values())
				if (dbgDEV.isDefault)
					return dbgDEV;
			return ST_LINK_V2_1;
		}

		/**
		 * Returns the device stored under this key (case ignored).
		 * 
		 * @throws CoreException
		 *             when no device has this key
		 */
		public static DebugDevice fromXmlKey(String xmlKey) throws CoreException {
			// Unlike DebugInterface.fromXmlKey, this throws instead of returning null, so callers
			// never receive null.
			for (DebugDevice dbgDEV : values())
				if (dbgDEV.xmlKey.equalsIgnoreCase(xmlKey))
					return dbgDEV;
			throw new CoreException(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID, "Unknown debug device: " + xmlKey)); //$NON-NLS-1$
		}

		public String getXmlKey() {
			return xmlKey;
		}

		public String getOpenOcdInterfaceScript() {
			return openOcdInterfaceScript;
		}
	}

	/**
	 * Device keys written by older versions, each mapped onto the current device.
	 */
	enum DebugDeviceLegacy {
		/**
		 * These keys are not matched by DebugDevice.fromXmlKey; getCommon gives the current device
		 * for each.
		 */
		STLINK_V2("stlink-v2", DebugDevice.ST_LINK_V2), //$NON-NLS-1$
		STLINK_V2_1("stlink-v2-1", DebugDevice.ST_LINK_V2_1); //$NON-NLS-1$

		private final String xmlKey;
		private final DebugDevice common;

		DebugDeviceLegacy(String xmlKey, DebugDevice common) {
			this.xmlKey = xmlKey;
			this.common = common;
		}

		/**
		 * Returns the legacy device stored under this key (case ignored), or null when the key is
		 * not a legacy one.
		 */
		public static DebugDeviceLegacy fromXmlKey(String xmlKey) throws CoreException {
			// This never throws despite its signature: an unknown or null key returns null.
			for (DebugDeviceLegacy legacy : values())
				if (legacy.xmlKey.equalsIgnoreCase(xmlKey))
					return legacy;
			return null;
		}

		public DebugDevice getCommon() {
			return common;
		}
	}
}
