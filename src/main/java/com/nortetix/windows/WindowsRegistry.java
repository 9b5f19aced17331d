/*
 * Reads one registry value by running reg query and parsing its text output. readRegistry checks
 * the platform, then runs the command with its error output merged into standard output. It reads
 * all of that output before waiting for the process to exit, so the process cannot stall on a full
 * pipe. It then passes the text to parseQueryOutput.
 */
package com.nortetix.windows;

import com.nortetix.infrastructure.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.jetbrains.annotations.Nullable;

/**
 * Reads values from the Windows registry with the "reg query" command.
 */
public final class WindowsRegistry {

    private WindowsRegistry() { }

    /**
     * @param location a key such as "HKLM\\SOFTWARE\\Company\\Product"
     * @param name     the value's name
     * @return the value's data, or null if the key has no such value
     * @throws IOException when not running on Windows, or if reg fails
     */
    @Nullable
    public static String readRegistry(String location, String name) throws IOException, InterruptedException {
        if (Platform.current != Platform.windows) {
            throw new IOException("The Windows registry can only be read on Windows; this is " + System.getProperty("os.name"));
        }
        // Merging error output means the single stream read drains everything the process writes.
        Process process = new ProcessBuilder("reg", "query", location, "/v", name).redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            // Decoded with the platform default charset.
            output = new String(in.readAllBytes(), Charset.defaultCharset());
        }
        // Any nonzero exit code yields null, not only a missing key or value.
        if (process.waitFor() != 0) {
            // reg ends with 1 when the key or value does not exist
            return null;
        }
        return parseQueryOutput(output, name);
    }

    /**
     * Finds the data of value {@code name} in the output of "reg query", whose lines look like
     * "    InstallLocation    REG_SZ    C:\Program Files\Product".
     */
    @Nullable
    static String parseQueryOutput(String output, String name) {
        // Splitting on an optional carriage return before each newline handles both line endings.
        for (String line : output.split("\r?\n")) {
            String trimmed = line.trim();
            // The name is matched as a case-insensitive prefix. Example: for name "Path", the line
            // "Path    REG_SZ    C:\x" gives "C:\x"; the line "PathExt    REG_SZ    y" also starts
            // with Path, but its remainder splits into "Ext" and the rest, and "Ext" fails the
            // REG_ check.
            if (trimmed.regionMatches(true, 0, name, 0, name.length())) {
                // A limit of 2 keeps the spaces inside the data, such as "Program Files".
                String[] parts = trimmed.substring(name.length()).trim().split("\\s+", 2);
                if (parts.length == 2 && parts[0].startsWith("REG_")) {
                    return parts[1];
                }
            }
        }
        return null;
    }
}
