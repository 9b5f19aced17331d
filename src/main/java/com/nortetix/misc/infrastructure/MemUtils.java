/*
 * Writes a heap dump of the running JVM through the HotSpot diagnostic bean and returns the file
 * it named. The name is built from the local time to the second, as
 * heapdump-yyyyMMdd-HHmmss.hprof. It goes in the given directory or, if none is given, the system
 * temp directory.
 */
package com.nortetix.misc.infrastructure;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public final class MemUtils {

    private MemUtils() { }

    /**
     * Writes a heap dump (.hprof) of this JVM.
     *
     * @param directory where to write it; null for java.io.tmpdir
     * @param liveOnly  when true, only reachable objects are dumped (a full garbage collection runs first)
     * @return the file written
     */
    public static File dumpHeap(@Nullable File directory, boolean liveOnly) throws IOException {
        File dir = directory == null ? new File(System.getProperty("java.io.tmpdir")) : directory;
        File file = new File(dir, "heapdump-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".hprof");
        HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        // The absolute path is passed so the dump lands in dir regardless of the JVM's working
        // directory.
        bean.dumpHeap(file.getAbsolutePath(), liveOnly);
        return file;
    }
}
