package com.nortetix.infrastructure;

import com.nortetix.shared.ReflectionUtils;
import com.nortetix.shared.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class ClassUtils {

    private static final Logger log = Logger.getLogger(ClassUtils.class.getName());

    /**
	 * Load the resource at given path using the same class loader which loaded the given {@code whichClass} and return
	 * the URL. Log a message if nothing is found.
	 * 
	 * @param whichClass
	 *            loader
	 * @param resource
	 *            the resource path
	 * 
	 * @return the URL, or an empty Optional if no resource with this name is found
	 */
    public static Optional<URL> getResource(final Class<?> whichClass, final String resource) {
        final URL result = whichClass.getResource(resource);
        if (result == null) {
            log.info("Could not load resource '" + resource + "' for class: " + whichClass.getName());
        }
        return Optional.ofNullable(result);
	}

	/**
	 * Load the resource at the given path into an InputStream using the same class loader which loaded the given
	 * {@code whichClass} and return the InputStream. Log a message if nothing is found.
	 * 
	 * @param whichClass
	 *            loader
	 * @param resource
	 *            the resource path
	 * 
	 * @return the input stream, or an empty Optional if no resource with this name is found
	 */
	public static Optional<InputStream> getResourceAsStream(final Class<?> whichClass, final String resource) {
		final InputStream result = whichClass.getResourceAsStream(resource);
		if (result == null) {
			log.info("Could not load resource '" + resource + "' for class: " + whichClass.getName());
		}
        return Optional.ofNullable(result);
	}

	/**
	 * Load the resource at the given path into an InputStream using the same class loader which loaded the given
	 * {@code whichClass} and return the InputStream. Log a message before throwing a {@code RuntimeException} if
	 * nothing is found.
	 * 
	 * @param whichClass
	 *            loader
	 * @param resource
	 *            the resource path
	 * 
	 * @return the input stream
	 */
    public static InputStream getResourceAsStreamOrThrow(final Class<?> whichClass, final String resource) {
        final InputStream result = whichClass.getResourceAsStream(resource);
        if (result == null) {
            log.info("Could not load resource '" + resource + "' for class: " + whichClass.getName());
        }
        // Logs first, then throws, so the message is recorded even if the exception is caught.
        return Optional.ofNullable(result).orElseThrow(() -> new RuntimeException("Missing resource " + resource
                                                                                  + " in class loader for "
                                                                                  + whichClass.getName()));
    }

	/**
	 * @return the URL from which class {@code whichClass} has been loaded, or null if no URL of its loader contains it.
	 *         For a loader that is not a URLClassLoader (such as Java's application class loader), the location of
	 *         the class's code source.
	 * @throws ClassNotFoundException
	 *             if {@code whichClass} was loaded by the bootstrap loader, or its location cannot be told
	 */
	@SuppressWarnings({"MalformedFormatString", "UseSpecificCatch"})
    public static URL urlForClass(final Class<?> whichClass) throws ClassNotFoundException {
		final String className = whichClass.getName();
		URL result = null;
		try {
            if (whichClass.getClassLoader() == null) {
                throw new ClassNotFoundException(
                    "Could not locate URL, because this class is loaded by the bootstrap loader");
            }
            if (!(whichClass.getClassLoader() instanceof URLClassLoader loader)) {
                // Since Java 9 the application class loader lists no URLs; its code source tells the location
                return Optional.ofNullable(whichClass.getProtectionDomain().getCodeSource()).map(source -> source.getLocation())
                        .orElseThrow(() -> new ClassNotFoundException("Could not locate URL of " + className));
            }
			// Try each classpath URL on its own until one can load the class
            final URL[] urls = loader.getURLs();
			// Stops at the first match, so the earliest URL in the loader's order wins; if no URL
			// holds the class the result stays null.
			for (int n = 0; n < urls.length && result == null; n++) {
                final URL eachURL = urls[n];
                // The parent is null so this loader searches only eachURL; with delegation the
                // parent would find the class and the first URL would always match.
                // Try-with-resources closes any JAR it opened.
                try (final URLClassLoader classLoader = new URLClassLoader(new URL[] { eachURL }, null)) {
                    classLoader.loadClass(className);
					result = eachURL;
                } catch (final ClassNotFoundException e) { /* ignore */ } catch (final NoClassDefFoundError e) {
                    /* Can throw if class is not in the JAR, but is imported from another JAR */
					result = eachURL;
				}
			}
		} catch (final IOException e) {
			// IOException can only come from closing a per-URL loader
			throw new ClassNotFoundException("Could not locate URL of " + className + ", because a class path entry could not be closed: " + e);
		}
		return result;
	}

    /**
     * Holds loader class names already reported as blocked, so the CONFIG hint is logged once per
     * loader class for the life of the JVM; concurrent because any thread may call
     * dumpAllClassPaths.
     */
    private static final Set<String> reflectionBlockedLoaders = ConcurrentHashMap.newKeySet();

	/**
	 * Dump all classpath information that can be acquired.
	 */
	public static String dumpAllClassPaths(@Nullable ClassLoader loader) {
		final StringBuilder jarsList = new StringBuilder();
		String loaderDelim = "";
		// Walks up the parent chain until null; a null loader argument yields an empty string.
		while (loader != null) {
			jarsList.append(loaderDelim);
			// Loader sections are separated by CR, with no separator before the first.
			loaderDelim = StringUtils.CR;
			@SuppressWarnings("unchecked")
			final Class<? extends ClassLoader> loaderClass = (Class<? extends ClassLoader>) loader.getClass();
			final String loaderName = loaderClass.getName();
			jarsList.append("=== ClassLoader " + loaderName + " ===" + StringUtils.CR);
			// Ordered and duplicate-free, since the reflected URLs can repeat ones getURLs already
			// returned.
			Set<URL> urls = new LinkedHashSet<>();
			try {
				if (loader instanceof URLClassLoader) {
					urls.addAll(Arrays.asList(((URLClassLoader) loader).getURLs()));

					try {
						@SuppressWarnings("unchecked")
						final List</* JarLoader or FileLoader */ Object> jarLoaders = (List) ReflectionUtils.getFieldValue(loader,
								"ucp", "loaders");
						final List<URL> jarLoaderUrls = new ArrayList<>(jarLoaders.size());
						for (final Object jarLoader : jarLoaders) {
							if (jarLoader.getClass().getName().contains("URLClassPath$JarLoader")) {
								final URL loaderUrl = (URL) ReflectionUtils.getFieldValue(jarLoader, "csu");
								jarLoaderUrls.add(loaderUrl);
							} else if (jarLoader.getClass().getName().contains("URLClassPath$FileLoader")) {
								final URL loaderUrl = (URL) ReflectionUtils.getFieldValue(jarLoader, "base");
								jarLoaderUrls.add(loaderUrl);
							}
						}
						urls.addAll(jarLoaderUrls);
					} catch (final Throwable t) {
						// Compared by name so this still runs where that exception class does not
						// exist.
						if (t.getClass().getName().equals("java.lang.reflect.InaccessibleObjectException")) {
							// If this is the Java module system, reflection is blocked into java.base
							if (reflectionBlockedLoaders.add(loaderName)) {
								log.log(Level.CONFIG,
										"Could not retrieve JarLoader URLs for classloader " + loaderName
												+ " due to reflection being blocked; listing only the URLs it reports. To include "
												+ "the rest, add these launch args:\n"
												+ "--add-opens java.base/java.net=ALL-UNNAMED "
												+ "--add-opens java.base/jdk.internal.loader=ALL-UNNAMED "
												+ "--add-opens java.logging/java.util.logging=ALL-UNNAMED "
												+ "--add-opens java.base/sun.net.www.http=ALL-UNNAMED");
							}
						} else {
							log.log(Level.WARNING, "Could not retrieve JarLoader URLs", t);
						}
					}
				} else if (loader.getClass().getName().contains("AntClassLoader")) {
					final String classpathString = (String) ReflectionUtils.getMethodResult(loader, "getClasspath");
					final String[] classpathElements = classpathString.split(System.getProperty("path.separator"));
					for (final String classpathElement : classpathElements) {
						urls.add(new File(classpathElement).toURL());
					}
				} else {
					// Null marks a loader type with no known way to list its classpath.
					urls = null;
				}
			} catch (final Exception e) {
				log.log(Level.WARNING, "Could not generate classpath listing for classloader " + loader, e);
				urls = null;
			}
			if (urls == null) {
				jarsList.append("Could not get classpath for class " + loaderName);
			} else {
				String delim = "";
				for (final URL url : urls) {
					jarsList.append(delim).append(url.toExternalForm());
					delim = StringUtils.CR;
				}
			}

			loader = loader.getParent();
		}
		return jarsList.toString();
	}

	public static void main(final String[] args) throws ClassNotFoundException {
		if (args.length == 0) {
			System.err.println("Usage: ClassUtils fully.qualified.class.Name");
			return;
		}
		// Prints "null" when no classpath URL of the loader holds the class.
		System.out.println(urlForClass(Class.forName(args[0])));
	}
}
