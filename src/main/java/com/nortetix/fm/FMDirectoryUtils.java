/*
 * Finds the FileMaker Server home by listing candidate folders for the platform named in the
 * os.name property, then returning the first one that exists as a directory. On Windows, the
 * folder under the ProgramFiles environment variable is tried before the fixed C: drive path. If
 * no candidate exists, the exception message lists every folder that was tried.
 */
package com.nortetix.fm;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Locates FileMaker Server's installation folder on this computer.
 */
public class FMDirectoryUtils {

    /**
     * @return FileMaker Server's home folder: "/Library/FileMaker Server" on macOS,
     *         "%ProgramFiles%\FileMaker\FileMaker Server" on Windows, "/opt/FileMaker/FileMaker Server"
     *         on Linux
     * @throws FileNotFoundException if FileMaker Server is not installed in that folder
     */
    public static File getFmsHome() throws FileNotFoundException {
        // The empty default keeps a missing property from failing. Lower-casing with the root
        // locale lets a value such as "Mac OS X" match "mac" whatever the JVM's locale.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<File> candidates = new ArrayList<>();
        if (osName.startsWith("mac")) {
            candidates.add(new File("/Library/FileMaker Server"));
        } else if (osName.startsWith("windows")) {
            String programFiles = System.getenv("ProgramFiles");
            // getenv gives null when the variable is unset, and then only the fixed path below is
            // tried.
            if (programFiles != null) {
                candidates.add(new File(programFiles, "FileMaker\\FileMaker Server"));
            }
            candidates.add(new File("C:\\Program Files\\FileMaker\\FileMaker Server"));
        } else {
            // Any other system name, Linux included, ends up here.
            candidates.add(new File("/opt/FileMaker/FileMaker Server"));
        }
        for (File candidate : candidates) {
            // A plain file with the candidate's name is skipped, so only a real folder is
            // returned.
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        throw new FileNotFoundException("FileMaker Server is not installed; looked for " + candidates);
    }
}
