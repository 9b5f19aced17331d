/*
 * Step timer that records the whole milliseconds between consecutive marks and logs at the chosen
 * level, FINE by default. Each mark closes the running step under its old name and opens the next
 * one. stop closes the last step and logs a summary once, so try-with-resources can end the timer
 * through close.
 */
package com.nortetix.shared;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Measures a task and its steps. Each {@link #markTime(String)} starts a new step; {@link #stop()} (or close) logs
 * the total time and how long each step took.
 */
public class DebugTimer implements AutoCloseable {

    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

    private final String description;
    private final boolean logEachMark;
    private final Level level;
    private final long startNanos = System.nanoTime();
    private final List<String> marks = new ArrayList<>();
    /**
     * The clock for the first step starts at construction. That step is named "start" until the
     * first mark.
     */
    private long lastMarkNanos = startNanos;
    private String currentStep = "start";
    private boolean stopped;

    public DebugTimer(String description) {
        this(description, true);
    }

    /**
     * @param logEachMark when true, each step is logged as soon as it is marked; when false, steps only appear in
     *                    the summary logged at {@link #stop()}
     */
    public DebugTimer(String description, boolean logEachMark) {
        this(description, logEachMark, Level.FINE);
    }

    public DebugTimer(String description, boolean logEachMark, Level level) {
        this.description = description;
        this.logEachMark = logEachMark;
        this.level = level;
        if (logEachMark && log.isLoggable(level)) {
            log.log(level, "Starting: " + description);
        }
    }

    public synchronized void markTime(String stepDescription) {
        long now = System.nanoTime();
        // Nanoseconds are divided down with truncation, so a step of 999,999 ns is reported as 0
        // ms.
        String entry = currentStep + ": " + (now - lastMarkNanos) / 1_000_000 + " ms";
        marks.add(entry);
        if (logEachMark && log.isLoggable(level)) {
            log.log(level, description + " - " + entry + "; now: " + stepDescription);
        }
        // Example: created at t=0, with markTime("parse") at 5 ms and stop at 17 ms, the marks are
        // "start: 5 ms" and "parse: 12 ms" and the total is 17 ms.
        currentStep = stepDescription;
        lastMarkNanos = now;
    }

    public void stop() {
        stop(0);
    }

    /**
     * Ends the timer and logs the summary, but only when the whole task took at least {@code minimumMillis}.
     * Later calls do nothing.
     */
    public synchronized void stop(long minimumMillis) {
        if (stopped) {
            return;
        }
        // The flag is set before the threshold check. A stop that falls below minimumMillis
        // therefore still ends the timer, and its summary is never logged.
        stopped = true;
        long now = System.nanoTime();
        marks.add(currentStep + ": " + (now - lastMarkNanos) / 1_000_000 + " ms");
        long total = (now - startNanos) / 1_000_000;
        if (total >= minimumMillis && log.isLoggable(level)) {
            StringBuilder sb = new StringBuilder("Finished: ").append(description).append(" in ").append(total).append(" ms");
            // With no markTime calls, the single mark would only repeat the total, so just the
            // one-line summary is logged.
            if (marks.size() > 1) {
                for (String mark : marks) {
                    sb.append(StringUtils.CR).append("  ").append(mark);
                }
            }
            log.log(level, sb.toString());
        }
    }

    @Override
    public void close() {
        stop();
    }
}
