package fr.ac6.mcu.debug.stlinkclient.ui.tableviewer.model;

import java.util.Objects;

/**
 * One ST-Link probe reported by the ST-Link server: its ID and its USB key.
 */
public class STLinkModel {

	private final String id;
	private final String usbKey;

	public STLinkModel(String id, String usbKey) {
		this.id = id;
		this.usbKey = usbKey;
	}

	public String getID() {
		return id;
	}

	public String getUsbKey() {
		return usbKey;
	}

	/**
	 * Equal only when the ID and the USB key both match, and hashCode uses the same pair;
	 * updateSTLinks compares whole lists with this.
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof STLinkModel) && id.equals(((STLinkModel) obj).id)
				&& usbKey.equals(((STLinkModel) obj).usbKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, usbKey);
	}
}
