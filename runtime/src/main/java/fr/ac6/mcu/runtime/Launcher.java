package fr.ac6.mcu.runtime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the real Eclipse platform (Equinox) with every OSGi bundle of a class path and runs an
 * application in it, as the host IDE would.
 * <p>
 * System properties: {@code bundles} the class path (':'-separated jars and folders), {@code app}
 * the application id, {@code workspace} the workspace folder (a new temporary one when absent).
 * The process exits with the application's Integer result.
 */
public class Launcher {

	/** Maven jars without OSGi headers that are needed under these bundle names. */
	private static final Map<String, String> WRAP = Map.of("batik-css", "org.apache.batik.css", //$NON-NLS-1$ //$NON-NLS-2$
			"batik-util", "org.apache.batik.util", "batik-i18n", "org.apache.batik.i18n", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"batik-constants", "org.apache.batik.constants", //$NON-NLS-1$ //$NON-NLS-2$
			"batik-shared-resources", "org.apache.batik.shared.resources", //$NON-NLS-1$ //$NON-NLS-2$
			"xmlgraphics-commons", "org.apache.xmlgraphics", "jdom", "org.jdom", "jacl", "jacl", "tcljava", "jacl"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	public static void main(String[] args) throws Exception {
		// A fresh configuration area each run: a stale one keeps an old extension registry.
		File work = Files.createTempDirectory("mcu-platform").toFile(); //$NON-NLS-1$
		File wrapped = new File(work, "wrapped"); //$NON-NLS-1$
		wrapped.mkdirs();
		// Jars wrapped under the same bundle name (a split package) become one bundle.
		Map<String, List<File>> toWrap = new LinkedHashMap<>();
		List<File> files = new ArrayList<>();
		// The property is required (null throws NullPointerException). It is split on the platform
		// path separator, which is ';' on Windows.
		for (String path : System.getProperty("bundles").split(File.pathSeparator)) { //$NON-NLS-1$
			File file = new File(path);
			// Folders are skipped. The org.eclipse.osgi jar is the framework that EclipseStarter
			// runs, so it is not installed as a bundle.
			if (!file.isFile() || file.getName().startsWith("org.eclipse.osgi-")) //$NON-NLS-1$
				continue;
			// This relies on the Maven repository layout artifact/version/file.jar: the
			// grandparent folder is the artifact id and the parent is the version.
			String artifact = file.getParentFile().getParentFile().getName();
			// A jar that is neither listed in WRAP nor has a Bundle-SymbolicName is left out.
			if (WRAP.containsKey(artifact))
				toWrap.computeIfAbsent(WRAP.get(artifact), k -> new ArrayList<>()).add(file);
			else if (isBundle(file))
				files.add(file);
		}
		for (Map.Entry<String, List<File>> entry : toWrap.entrySet()) {
			File first = entry.getValue().get(0);
			// Only the first jar's version is used. Examples: "2.1" becomes "2.1.0", and
			// "1.14-SNAPSHOT" becomes "1.14.0".
			String version = first.getParentFile().getName().replaceAll("[^0-9.]", ""); //$NON-NLS-1$ //$NON-NLS-2$
			if (version.chars().filter(c -> c == '.').count() < 2)
				version += ".0"; //$NON-NLS-1$
			File out = new File(wrapped, entry.getKey() + "_" + version + ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
			wrap(entry.getValue(), entry.getKey(), version, out);
			files.add(out);
		}
		StringJoiner bundles = new StringJoiner(","); //$NON-NLS-1$
		for (File file : files) {
			// Declarative services first, then equinox.common; core.runtime started so that
			// applications can run; the rest resolved and started lazily.
			String name = file.getName();
			String start = name.contains("felix.scr") ? "@1:start" //$NON-NLS-1$ //$NON-NLS-2$
					: name.contains("equinox.common") ? "@2:start" //$NON-NLS-1$ //$NON-NLS-2$
					: name.startsWith("org.eclipse.core.runtime-") || name.contains("equinox.event") //$NON-NLS-1$ //$NON-NLS-2$
							|| name.startsWith("org.eclipse.cdt.stub") ? "@4:start" : "@4"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// reference:file: installs the jar in place, without copying it into the configuration
			// area.
			bundles.add("reference:file:" + file.getAbsolutePath() + start); //$NON-NLS-1$
		}
		// Without a workspace property, a new workspace is created inside this run's temporary
		// folder.
		String workspace = System.getProperty("workspace", new File(work, "workspace").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", bundles.toString()); //$NON-NLS-1$
		properties.put("osgi.instance.area", new File(workspace).toURI().toString()); //$NON-NLS-1$
		properties.put("osgi.configuration.area", new File(work, "configuration").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// osgi.clean discards any cached framework state before startup.
		properties.put("osgi.clean", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("eclipse.application", System.getProperty("app")); //$NON-NLS-1$ //$NON-NLS-2$
		EclipseStarter.setInitialProperties(properties);
		EclipseStarter.startup(args, null);
		Object result = EclipseStarter.run(null);
		EclipseStarter.shutdown();
		// A non-Integer result, including null, exits with 0.
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}

	private static boolean isBundle(File jar) throws IOException {
		try (JarFile jarFile = new JarFile(jar)) {
			Manifest manifest = jarFile.getManifest();
			return manifest != null && manifest.getMainAttributes().getValue("Bundle-SymbolicName") != null; //$NON-NLS-1$
		}
	}

	/** Copies the jars into one with a manifest naming the bundle and exporting every package it holds. */
	private static void wrap(List<File> jars, String name, String version, File out) throws IOException {
		// The TreeSets sort their contents and merge packages and entries repeated across the jars
		// being combined.
		Set<String> packages = new TreeSet<>();
		Set<String> entries = new TreeSet<>();
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
		attributes.putValue("Bundle-ManifestVersion", "2"); //$NON-NLS-1$ //$NON-NLS-2$
		attributes.putValue("Bundle-SymbolicName", name); //$NON-NLS-1$
		attributes.putValue("Bundle-Version", version); //$NON-NLS-1$
		// No Import-Package is written, so dynamic imports let the wrapped classes load any
		// exported package at run time.
		attributes.putValue("DynamicImport-Package", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		for (File jar : jars) {
			try (JarFile jarFile = new JarFile(jar)) {
				for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
					String entry = e.nextElement().getName();
					// Classes in the default package, with no '/' in their path, cannot be
					// exported and are not listed.
					if (entry.endsWith(".class") && entry.contains("/")) //$NON-NLS-1$ //$NON-NLS-2$
						packages.add(entry.substring(0, entry.lastIndexOf('/')).replace('/', '.'));
				}
			}
		}
		StringJoiner exports = new StringJoiner(","); //$NON-NLS-1$
		for (String p : packages)
			exports.add(p + ";version=\"" + version + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		// The header is omitted when no package was found, rather than written empty.
		if (exports.length() > 0)
			attributes.putValue("Export-Package", exports.toString()); //$NON-NLS-1$
		try (JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(out), manifest)) {
			for (File jar : jars) {
				try (JarFile jarFile = new JarFile(jar)) {
					for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
						JarEntry entry = e.nextElement();
						// The old manifest and signatures are left out, and so is a second copy.
						if (entry.getName().startsWith("META-INF/") || !entries.add(entry.getName())) //$NON-NLS-1$
							continue;
						jarOut.putNextEntry(new ZipEntry(entry.getName()));
						jarFile.getInputStream(entry).transferTo(jarOut);
						jarOut.closeEntry();
					}
				}
			}
		}
	}
}
