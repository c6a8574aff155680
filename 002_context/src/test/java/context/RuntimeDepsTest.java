/*
 * Checks that RuntimeDeps.getPomProperties reads Maven coordinates from jars on the thread's
 * context class loader and adds them as group:artifact@version.
 */
package context;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.io.FileOutputStream;

import org.junit.Test;

public class RuntimeDepsTest {

    @Test
    public void getPomPropertiesFindsTheCoordinatesOfAJarOnTheContextClassLoader() throws Exception {
        File jar = File.createTempFile("dependency", ".jar");
        jar.deleteOnExit();
        // The jar holds only a pom.properties file at the standard META-INF/maven/group/artifact
        // path.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("META-INF/maven/org.example/example-lib/pom.properties"));
            out.write("groupId=org.example\nartifactId=example-lib\nversion=2.1\n".getBytes("UTF-8"));
        }
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // A null parent hides the test's own classpath, so only this jar's entry can be found; the
        // original loader is restored in finally.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {jar.toURI().toURL()}, null));
        try {
            Set<String> packages = new HashSet<>();
            RuntimeDeps.getPomProperties(packages);
            assertEquals(Collections.singleton("org.example:example-lib@2.1"), packages);
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
    }
}
