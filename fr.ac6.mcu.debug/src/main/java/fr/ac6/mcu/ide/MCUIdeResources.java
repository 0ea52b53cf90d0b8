package fr.ac6.mcu.ide;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.svd.Device;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MCUs and boards the plug-in knows, read once from the bundle's data/boards.xml, and the
 * loader of their CMSIS-SVD files (data/svd/&lt;file&gt;).
 * <p>
 * boards.xml holds <code>&lt;mcu name svd target interfaces/&gt;</code> elements (interfaces are
 * space separated keys, svd may be empty) and <code>&lt;board name mcu interface device/&gt;</code>
 * elements.
 */
public class MCUIdeResources {

	private static final String BOARDS_FILE = "data/boards.xml"; //$NON-NLS-1$
	private static final String SVD_FOLDER = "data/svd/"; //$NON-NLS-1$

	/**
	 * Created lazily under the class lock in getInstance. The maps are filled only while it is
	 * built, so later reads take no lock.
	 */
	private static MCUIdeResources instance;

	private final Map<String, Mcu> mcus = new HashMap<>();
	private final Map<String, Board> boards = new HashMap<>();

	private MCUIdeResources() {
		// A missing or unreadable boards.xml leaves the maps empty or partly filled. The instance
		// is kept and loading is never retried.
		load();
	}

	public static synchronized MCUIdeResources getInstance() {
		if (instance == null)
			instance = new MCUIdeResources();
		return instance;
	}

	/**
	 * Returns the MCU of this name (the same instance on each call), or null for an empty or
	 * unknown name.
	 */
	public Mcu getMcu(String name) {
		return name == null ? null : mcus.get(name);
	}

	/**
	 * Returns the board of this name, or null for an empty or unknown name.
	 */
	public Board getBoard(String name) {
		return name == null ? null : boards.get(name);
	}

	/**
	 * Parses the MCU's CMSIS-SVD file. Returns null when the MCU has none or it cannot be read.
	 */
	public static Device loadCMSISDevice(Mcu mcu) {
		// A missing svd attribute is read as "", so such MCUs have no SVD.
		if (mcu == null || mcu.getSvdFile().isEmpty())
			return null;
		URL entry = getEntry(SVD_FOLDER + mcu.getSvdFile());
		if (entry == null)
			return null;
		try (InputStream in = entry.openStream()) {
			return Device.parse(in);
		} catch (Exception e) {
			log("Cannot read the CMSIS-SVD file " + mcu.getSvdFile(), e); //$NON-NLS-1$
			return null;
		}
	}

	private void load() {
		URL entry = getEntry(BOARDS_FILE);
		if (entry == null)
			return;
		try (InputStream in = entry.openStream()) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			// Matches mcu elements at any depth in the document.
			NodeList nodes = document.getElementsByTagName("mcu"); //$NON-NLS-1$
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				// Trimmed before splitting so that leading blanks give no empty first key. An
				// empty attribute gives an empty list and not [""].
				String interfaces = e.getAttribute("interfaces").trim(); //$NON-NLS-1$
				// With a duplicate name, the later element replaces the earlier one. The same
				// holds for boards.
				mcus.put(e.getAttribute("name"), new Mcu(e.getAttribute("name"), e.getAttribute("svd"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						e.getAttribute("target"), Arrays.asList(interfaces.isEmpty() ? new String[0] : interfaces.split("\\s+")))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			nodes = document.getElementsByTagName("board"); //$NON-NLS-1$
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				boards.put(e.getAttribute("name"), new Board(e.getAttribute("name"), e.getAttribute("mcu"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						e.getAttribute("interface"), e.getAttribute("device"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			// Entries read before the failure stay in the maps.
			log("Cannot read " + BOARDS_FILE, e); //$NON-NLS-1$
		}
	}

	private static URL getEntry(String path) {
		Bundle bundle = Platform.getBundle(MCUDebugPlugin.PLUGIN_ID);
		// Null when the bundle is not installed or has no entry at this path.
		return bundle == null ? null : bundle.getEntry(path);
	}

	private static void log(String message, Exception e) {
		Platform.getLog(MCUIdeResources.class).log(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID, message, e));
	}
}
