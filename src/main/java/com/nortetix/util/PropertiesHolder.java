/*
 * Ties a Properties table to one file fixed at construction. The constructor reads the file if it
 * exists; a missing file simply leaves the table empty. save writes the whole table back and
 * creates the file and any missing directories first.
 */
package com.nortetix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import org.jetbrains.annotations.Nullable;

/**
 * Properties kept in a file: loaded when created (if the file exists) and written back by {@link #save(String)}.
 */
public class PropertiesHolder extends Properties {

    private final File file;

    public PropertiesHolder(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            // try-with-resources closes the stream even when load throws on malformed input.
            try (InputStream in = Files.newInputStream(file.toPath())) {
                load(in);
            }
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * Writes all properties to the file, replacing it.
     *
     * @param comment written as a comment line at the top, or null for none
     */
    public synchronized void save(@Nullable String comment) throws BackingStoreException {
        try {
            // getAbsoluteFile makes a bare name such as "app.properties" resolve to the working
            // directory as its parent, instead of a null parent.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            // Opened with default options, which create the file or truncate it, so keys removed
            // from the table do not survive in the file.
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                store(out, comment);
            }
        } catch (IOException e) {
            // The only checked exception save declares is the preferences API's
            // BackingStoreException, so an IOException is wrapped in one.
            throw new BackingStoreException(e);
        }
    }
}
