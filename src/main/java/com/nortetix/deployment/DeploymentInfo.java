/*
 * Exposes a properties file from the classpath through version and key lookups.
 * getApplicationInstance loads the file once under a lock and caches the result in a shared static
 * field. The public constructor lets other code wrap any Properties object instead.
 */
package com.nortetix.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The application's version and deployment properties, read from {@value #RESOURCE} on the classpath.
 */
public class DeploymentInfo implements Serializable {

    static final String RESOURCE = "/com/nortetix/deployment/application.properties";

    /**
     * Marked volatile so that a thread which sees the field non-null also sees the fully loaded
     * properties.
     */
    private static volatile DeploymentInfo applicationInstance;

    private final Properties properties;

    public DeploymentInfo(@NotNull Properties properties) {
        this.properties = properties;
    }

    /**
     * The application's info, loaded once.
     *
     * @throws IllegalStateException if the properties resource is missing (a packaging error)
     */
    @NotNull
    public static DeploymentInfo getApplicationInstance() {
        if (applicationInstance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from loading the file twice.
            synchronized (DeploymentInfo.class) {
                if (applicationInstance == null) {
                    Properties properties = new Properties();
                    try (InputStream in = DeploymentInfo.class.getResourceAsStream(RESOURCE)) {
                        if (in == null) {
                            throw new IllegalStateException(RESOURCE + " is missing from the classpath");
                        }
                        // Properties.load on a stream reads ISO-8859-1 text, so other characters
                        // need escapes in the file.
                        properties.load(in);
                    } catch (IOException e) {
                        throw new UncheckedIOException("Could not read " + RESOURCE, e);
                    }
                    // The field is set only after loading succeeds, so a failed load leaves it
                    // null and the next call tries again.
                    applicationInstance = new DeploymentInfo(properties);
                }
            }
        }
        return applicationInstance;
    }

    /** The {@code version} property. */
    public String getVersion() {
        // Returns null when the file has no version key.
        return properties.getProperty("version");
    }

    @Nullable
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * defaultValue is returned only when the key is absent, not when its value is empty.
     */
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    @Override
    public String toString() {
        return "DeploymentInfo{version=" + getVersion() + "}";
    }
}
