/*
 * Turns a FileMaker path string into a java.io.File by matching its prefix and stripping it. Only
 * the macOS form is rewritten, by putting the volume name under /Volumes.
 */
package com.nortetix.fm;

import java.io.File;

/**
 * Converts FileMaker's path notation to local files.
 */
public class FMFileUtils {

    /**
     * Converts a FileMaker path to a file. "filemac:/Macintosh HD/Library/a.fmp12" becomes
     * "/Volumes/Macintosh HD/Library/a.fmp12" (macOS links the startup volume there too),
     * "filewin:/C:/Data/a.fmp12" becomes "C:/Data/a.fmp12", "filelinux:/opt/a.fmp12" becomes
     * "/opt/a.fmp12". A "file:" path or a path without prefix is taken as it is.
     */
    public static File convertFromFileMaker(String fileMakerPath) {
        // The argument must not be null, since startsWith is called on it directly.
        if (fileMakerPath.startsWith("filemac:/")) {
            return new File("/Volumes/" + fileMakerPath.substring("filemac:/".length()));
        } else if (fileMakerPath.startsWith("filewin:/")) {
            return new File(fileMakerPath.substring("filewin:/".length()));
        } else if (fileMakerPath.startsWith("filelinux:")) {
            return new File(fileMakerPath.substring("filelinux:".length()));
        } else if (fileMakerPath.startsWith("file:")) {
            return new File(fileMakerPath.substring("file:".length()));
        } else {
            return new File(fileMakerPath);
        }
    }
}
