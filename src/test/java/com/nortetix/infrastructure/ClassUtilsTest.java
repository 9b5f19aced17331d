/*
 * Checks that ClassUtils.main prints the classpath entry a named class was loaded from. The test
 * builds a URLClassLoader over the test classpath whose parent is the platform loader, loads a
 * second copy of ClassUtils there, and calls its main by reflection. printed captures what main
 * writes to System.out. A jar class and ClassUtils itself must print their code-source locations,
 * and a bootstrap class must fail. urlForClass is then called directly under the application
 * loader.
 */
package com.nortetix.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClassUtilsTest {

    @Test
    void mainPrintsTheClasspathEntryAClassLoadsFrom() throws Exception {
        // urlForClass reads the URLs of the class's loader, so the tool runs here in a URLClassLoader, as in a web app
        // Under Surefire, java.class.path names only its booter jar
        List<URL> urls = new ArrayList<>();
        // The Surefire property is tried first; outside Surefire the JVM's own class path is used.
        // Entries are split on the platform's path separator.
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // With the platform loader as parent, ClassUtils and hsqldb are not found by delegation,
        // so they load from this loader's URLs, as they would in a web app.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Method main = loader.loadClass(ClassUtils.class.getName()).getMethod("main", String[].class);
            // The expected values come from code sources, which name the same jar and class folder
            // under either loader.
            URL hsqldbJar = org.hsqldb.jdbc.JDBCDriver.class.getProtectionDomain().getCodeSource().getLocation();
            URL ownClasses = ClassUtils.class.getProtectionDomain().getCodeSource().getLocation();

            assertEquals(hsqldbJar.toString(), printed(main, "org.hsqldb.jdbc.JDBCDriver"));
            assertEquals(ownClasses.toString(), printed(main, ClassUtils.class.getName()));
            // String comes from the bootstrap loader, which has no URL here. Because main is
            // called by reflection, its ClassNotFoundException arrives wrapped in
            // InvocationTargetException.
            InvocationTargetException bootstrap = assertThrows(InvocationTargetException.class, () -> printed(main, "java.lang.String"));
            assertInstanceOf(ClassNotFoundException.class, bootstrap.getCause());
            // Java's own application class loader is not a URLClassLoader: the class's code source tells
            assertEquals(hsqldbJar, ClassUtils.urlForClass(org.hsqldb.jdbc.JDBCDriver.class));
        }
    }

    /**
     * Swaps System.out for a buffer while main runs and restores it in finally, even when main
     * throws. The output is trimmed so the newline from println does not spoil the comparison.
     */
    private static String printed(Method main, String className) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed reaches the buffer before it is read.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            main.invoke(null, (Object) new String[]{className});
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8).trim();
    }
}
