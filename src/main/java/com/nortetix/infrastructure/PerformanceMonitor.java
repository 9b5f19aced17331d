package com.nortetix.infrastructure;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports the state of the JVM (memory, threads, load) as named attributes. Subclasses add their own through
 * {@link #getExtraFixedAttributes()}.
 */
public class PerformanceMonitor {

    private static final Logger log = Logger.getLogger(PerformanceMonitor.class.getName());

    /** The JVM's attributes followed by the extra ones. */
    public Map<String, Object> getAttributes() {
        Map<String, Object> result = new LinkedHashMap<>();
        Runtime runtime = Runtime.getRuntime();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        result.put("Heap used (bytes)", memory.getHeapMemoryUsage().getUsed());
        result.put("Heap max (bytes)", runtime.maxMemory());
        result.put("Non-heap used (bytes)", memory.getNonHeapMemoryUsage().getUsed());
        result.put("Thread count", threads.getThreadCount());
        result.put("Peak thread count", threads.getPeakThreadCount());
        result.put("Processors", runtime.availableProcessors());
        result.put("System load average", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
        result.put("Uptime (ms)", ManagementFactory.getRuntimeMXBean().getUptime());
        result.putAll(getExtraFixedAttributes());
        return result;
    }

    /** Attributes a subclass adds; the returned map may be changed by the caller. */
    protected Map<String, Object> getExtraFixedAttributes() {
        return new LinkedHashMap<>();
    }

    /** Logs all attributes, one per line, at INFO. */
    public void logAttributes() {
        StringBuilder sb = new StringBuilder("Performance:");
        getAttributes().forEach((name, value) -> sb.append('\n').append(name).append(": ").append(value));
        log.log(Level.INFO, sb.toString());
    }
}
