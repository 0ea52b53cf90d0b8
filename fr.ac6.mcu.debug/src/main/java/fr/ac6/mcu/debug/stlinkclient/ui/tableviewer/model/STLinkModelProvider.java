package fr.ac6.mcu.debug.stlinkclient.ui.tableviewer.model;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.stlinkclient.ManagerSTLinkClient;
import fr.ac6.mcu.debug.stlinkclient.STLinkTcpClient;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * The ST-Link probes last reported by the ST-Link server. Each probe's USB key is kept in the
 * ST-Link dialog settings, in a section named after the probe ID, for the launch to select it.
 */
public enum STLinkModelProvider {
	/**
	 * Single shared instance, so every Debugger tab reads and refreshes the same probe list.
	 */
	INSTANCE;

	private List<STLinkModel> stLinks = new ArrayList<>();
	private boolean updated = false;

	public List<STLinkModel> getSTLinks() {
		return stLinks;
	}

	/**
	 * Asks the server for its probes (none when it cannot be reached) and stores their USB keys.
	 *
	 * @return true when the list differs from the previous one, and on the first update
	 */
	public boolean updateSTLinks() {
		List<STLinkModel> found = new ArrayList<>();
		try {
			STLinkTcpClient client = ManagerSTLinkClient.openClient();
			try {
				client.refresh();
				// Each entry is read as the ID at index 0 and the USB key at index 1.
				for (String[] probe : client.get_stlink_list()) {
					found.add(new STLinkModel(probe[0], probe[1]));
				}
			} finally {
				ManagerSTLinkClient.closeClient(client);
			}
		} catch (CoreException e) {
			// A failure at any step, closing included, discards probes already read, so a partial
			// list is never stored.
			found.clear();
		}

		IDialogSettings settings = MCUDebugPlugin.getSTLinkDialogSettings();
		for (STLinkModel stLink : found) {
			// Sections are keyed by probe ID and reused, so a probe seen again overwrites its
			// stored USB key.
			IDialogSettings section = settings.getSection(stLink.getID());
			if (section == null) {
				section = settings.addNewSection(stLink.getID());
			}
			section.put(fr.ac6.mcu.debug.ui.LaunchMessages.STLinkClient_Usb_Key, stLink.getUsbKey());
		}

		// List comparison is order-sensitive, so the same probes listed in another order count as
		// a change.
		boolean changed = !updated || !found.equals(stLinks);
		updated = true;
		stLinks = found;
		return changed;
	}
}
