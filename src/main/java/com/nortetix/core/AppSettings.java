/*
 * Keeps one process-wide settings object. init installs a new, empty instance with a lookup
 * function, and getSharedInstance returns it; if init was never called, it creates an instance
 * with no fallback. Reads check locally set values before asking the fallback. Calling init again
 * discards every value set on the earlier instance.
 */
package com.nortetix.core;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Application-wide settings. Values set with {@link #setProperty(String, String)} win; a key that is not set is
 * answered by the lookup function handed to {@link #init(Function)} (for the web app, the context configuration).
 */
public class AppSettings extends Properties {

    /**
     * volatile lets getSharedInstance read the field without the lock; the lock is taken only
     * while the field is still null.
     */
    private static volatile AppSettings sharedInstance;

    /**
     * transient keeps the lookup function out of Java serialization of this Properties object.
     */
    private final transient Function<String, String> fallback;

    private AppSettings(@Nullable Function<String, String> fallback) {
        this.fallback = fallback;
    }

    /**
     * Replaces the shared instance with an empty one whose unset keys are answered by {@code fallback}.
     */
    public static synchronized void init(@Nullable Function<String, String> fallback) {
        sharedInstance = new AppSettings(fallback);
    }

    /** For command-line tools: unset keys are answered by the system properties. */
    public static void init() {
        init(System::getProperty);
    }

    @NotNull
    public static AppSettings getSharedInstance() {
        // The field is read once into a local, so the null check and the returned value see the
        // same instance even if init runs concurrently.
        AppSettings result = sharedInstance;
        if (result == null) {
            synchronized (AppSettings.class) {
                if (sharedInstance == null) {
                    sharedInstance = new AppSettings(null);
                }
                result = sharedInstance;
            }
        }
        return result;
    }

    /** A null value removes the key, so the lookup function answers it again. */
    @Override
    public synchronized Object setProperty(String key, @Nullable String value) {
        if (value == null) {
            return remove(key);
        }
        return super.setProperty(key, value);
    }

    @Override
    @Nullable
    public String getProperty(String key) {
        String result = super.getProperty(key);
        // Only a missing local value reaches the fallback; an empty string set locally is returned
        // as it is.
        if (result == null && fallback != null) {
            result = fallback.apply(key);
        }
        return result;
    }

    public boolean getBoolean(String key) {
        // Boolean.parseBoolean gives false for null, so an unset key reads as false; only "true",
        // in any case, gives true.
        return Boolean.parseBoolean(getProperty(key));
    }

    /**
     * The directory for temporary files: the {@code tempFilesDir} setting when it is set, else java.io.tmpdir.
     */
    @NotNull
    public File getTempDir() {
        String dir = getProperty("tempFilesDir");
        if (dir == null || dir.isEmpty()) {
            dir = System.getProperty("java.io.tmpdir");
        }
        return new File(dir);
    }

    /**
     * One line per set key, sorted by key. Values of keys whose name contains "password" are masked.
     */
    public String dumpSettings() {
        Map<String, String> sorted = new TreeMap<>();
        for (String key : stringPropertyNames()) {
            // super.getProperty reads only local values, so keys answered by the fallback never
            // appear in the dump.
            String value = super.getProperty(key);
            sorted.put(key, key.toLowerCase().contains("password") && !value.isEmpty() ? "********" : value);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }
}
