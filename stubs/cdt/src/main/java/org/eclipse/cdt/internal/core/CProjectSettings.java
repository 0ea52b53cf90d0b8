// Stand-in for Eclipse CDT: the project settings storage (.cproject) and managed build information
package org.eclipse.cdt.internal.core;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The C/C++ settings of a project, read from its {@code .cproject} file in this plain form:
 *
 * <pre>
 * &lt;cproject active="ID1"&gt;
 *   &lt;configuration id="ID1" name="Debug" toolchain="..."&gt;
 *     &lt;option superClass="..." value="..."/&gt;
 *   &lt;/configuration&gt;
 * &lt;/cproject&gt;
 * </pre>
 *
 * The active configuration is the one named by {@code active}, else the first one.
 */
public final class CProjectSettings implements ICProjectDescription, IManagedBuildInfo, IManagedProject {

	private final List<Configuration> fConfigurations;

	private final Configuration fActive;

	private CProjectSettings(List<Configuration> configurations, String activeId) {
		fConfigurations = configurations;
		Configuration active = configurations.isEmpty() ? null : configurations.get(0);
		for (Configuration configuration : configurations) {
			if (configuration.fId.equals(activeId)) {
				active = configuration;
			}
		}
		fActive = active;
	}

	/**
	 * Reads the project's {@code .cproject}; null when the project is null or not open, when the
	 * file is absent, or when it cannot be read (then the error is logged).
	 */
	public static CProjectSettings read(IProject project) {
		IPath location = project == null ? null : project.getLocation();
		if (location == null) {
			return null;
		}
		File file = location.append(".cproject").toFile(); //$NON-NLS-1$
		if (!file.isFile()) {
			return null;
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			List<Configuration> configurations = new ArrayList<>();
			NodeList configurationNodes = root.getElementsByTagName("configuration"); //$NON-NLS-1$
			for (int i = 0; i < configurationNodes.getLength(); i++) {
				Element configuration = (Element) configurationNodes.item(i);
				Map<String, String> options = new HashMap<>();
				NodeList optionNodes = configuration.getElementsByTagName("option"); //$NON-NLS-1$
				for (int j = 0; j < optionNodes.getLength(); j++) {
					Element option = (Element) optionNodes.item(j);
					options.put(option.getAttribute("superClass"), option.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				configurations.add(new Configuration(configuration.getAttribute("id"), //$NON-NLS-1$
						configuration.getAttribute("name"), configuration.getAttribute("toolchain"), options)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return new CProjectSettings(configurations, root.getAttribute("active")); //$NON-NLS-1$
		} catch (Exception e) {
			ILog.of(CProjectSettings.class).log(new Status(IStatus.ERROR, CCorePlugin.PLUGIN_ID,
					"Cannot read " + file, e)); //$NON-NLS-1$
			return null;
		}
	}

	@Override
	public ICConfigurationDescription getActiveConfiguration() {
		return fActive;
	}

	@Override
	public IManagedProject getManagedProject() {
		return this;
	}

	@Override
	public IConfiguration getDefaultConfiguration() {
		return fActive;
	}

	@Override
	public IConfiguration getConfiguration(String id) {
		for (Configuration configuration : fConfigurations) {
			if (configuration.fId.equals(id)) {
				return configuration;
			}
		}
		return null;
	}

	/** One build configuration, seen both as settings and as managed build configuration */
	private static final class Configuration implements ICConfigurationDescription, IConfiguration, IToolChain {

		private final String fId;

		private final String fName;

		private final String fToolChainId;

		private final Map<String, String> fOptions;

		Configuration(String id, String name, String toolChainId, Map<String, String> options) {
			fId = id;
			fName = name;
			fToolChainId = toolChainId;
			fOptions = options;
		}

		@Override
		public String getId() {
			return fId;
		}

		@Override
		public String getName() {
			return fName;
		}

		@Override
		public IToolChain getToolChain() {
			return this;
		}

		@Override
		public String getBaseId() {
			return fToolChainId;
		}

		@Override
		public IOption getOptionBySuperClassId(String superClassId) {
			String value = fOptions.get(superClassId);
			return value == null ? null : () -> value;
		}
	}
}
