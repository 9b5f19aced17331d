package com.nortetix.infrastructure;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The operating system families the application knows.
 */
public enum Platform {
    mac, windows, linux, other;

    /** The platform this JVM runs on, from the os.name system property. */
    public static final Platform current = forOsName(System.getProperty("os.name"));

    static Platform forOsName(@Nullable String osName) {
        String name = osName == null ? "" : osName.toLowerCase(Locale.ENGLISH);
        if (name.startsWith("mac") || name.startsWith("darwin")) {
            return mac;
        }
        if (name.startsWith("windows")) {
            return windows;
        }
        if (name.startsWith("linux")) {
            return linux;
        }
        return other;
    }

    public static boolean isLin() {
        return current == linux;
    }

    /**
     * A file path as stored by FileMaker Server ("filewin:/C:/Folder/File.fmp12", "filemac:/Volume/...",
     * "/C:/Folder/File.fmp12") written as a path of this platform: the "file...:" prefix is dropped, and on Windows
     * the slashes become backslashes and the slash before a drive letter is removed.
     */
    public String pathTranslated(@Nullable String path) {
        if (path == null) {
            return null;
        }
        String result = path.replaceFirst("^file[a-z]*:", "");
        if (this == windows) {
            if (result.matches("^/[A-Za-z]:.*")) {
                result = result.substring(1);
            }
            result = result.replace('/', '\\');
        }
        return result;
    }
}
