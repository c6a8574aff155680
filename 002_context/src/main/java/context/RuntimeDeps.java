package context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class RuntimeDeps {
	public static List<String> findRuntimeDependencies() {
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		List<String> jars = new ArrayList<String>();
		do {
			URL[] urls;
			try {
				// Loaders that are not URLClassLoader are skipped, but their parents are still
				// walked.
				urls = ((URLClassLoader) classloader).getURLs();
				for (URL url : urls) {
					String jarPath = url.getFile();
					//discard libs from java itself (jre, jdk)
					if (!jarPath.contains("jre") && !jarPath.contains("jdk")) {
						jars.add(jarPath);
					}
				}
			} catch (ClassCastException cce) {
				_debug("Failed to cast classloader to URLClassLoader, some dependencies may be missed");
			}
			classloader = classloader.getParent();
		} while (classloader != null);
	
		return jars;
	}

	/** Loops through the list of dependencies (on the context class loader and its parents) and checks the file pom.properties in each
	 * If that file contains version, groupId and artifactId, then we have a dependency
	 * @param packagesSet output, we hope to fill it with package names
	 */
	public static void getPomProperties(Set<String> packagesSet) {
		// An IOException on a jar skips that jar only.
		List<String> jars = findRuntimeDependencies();
		
		for (String jarName : jars) {
			if (jarName.endsWith(".jar")) {
				try (JarFile jar = new JarFile(new File(jarName))) {
					Enumeration<? extends JarEntry> enumeration = jar.entries();
					while (enumeration.hasMoreElements()) {
						ZipEntry zipEntry = enumeration.nextElement();
						if (!zipEntry.isDirectory()) { // we are only interested in files
							String entryName = zipEntry.getName();
							if (entryName.endsWith("pom.properties")) {
								InputStream in = jar.getInputStream(zipEntry);
								Properties props = new Properties();
								props.load(in);
								if (props.containsKey("version") && props.containsKey("groupId") && props.containsKey("artifactId")) {
									packagesSet.add(String.format("%s:%s@%s", props.getProperty("groupId"), props.getProperty("artifactId"),
											props.getProperty("version")));
									break; // process next JAR
								}
							}
						}
					}
				} catch (IOException e) {
					_debug(e.getMessage());
				}
			}
		}
	}
	
	private static void _debug(String msg) {
		WebAppContext.debug("RuntimeDeps: " + msg);
	}
	
}
