package com.nortetix.infrastructure;

import com.nortetix.core.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.logging.ErrorManager;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * A logging handler that writes one file per day, named prefix + yyyy-MM-dd + suffix in the given directory
 * ("MirrorSync.2024-05-31.log"), so that the newest file sorts last. Records are appended and flushed at once.
 * When the day changes, files of this handler older than the {@code logRetentionDays} setting are deleted.
 */
public class FileHandler extends StreamHandler {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    // directory and prefix are read by reflection (ServletUtil.locateLogFile); keep their names and types.
    private final String directory;
    private final String prefix;
    private final String suffix;
    private String currentDate;

    public FileHandler(String directory, String prefix, String suffix) {
        this.directory = directory;
        this.prefix = prefix;
        this.suffix = suffix;
        setFormatter(new SimpleFormatter());
        openFileFor(LocalDate.now());
    }

    @Override
    public synchronized void publish(LogRecord record) {
        LocalDate today = LocalDate.now();
        if (!today.format(DATE).equals(currentDate)) {
            openFileFor(today);
            deleteOldFiles(today);
        }
        super.publish(record);
        flush();
    }

    private void openFileFor(LocalDate date) {
        String dateString = date.format(DATE);
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            reportError("Could not create log directory " + dir.getAbsolutePath(), null, ErrorManager.OPEN_FAILURE);
        }
        try {
            // setOutputStream closes the previous file
            setOutputStream(new FileOutputStream(new File(dir, prefix + dateString + suffix), true));
            currentDate = dateString;
        } catch (IOException e) {
            reportError("Could not open log file in " + dir.getAbsolutePath(), e, ErrorManager.OPEN_FAILURE);
        }
    }

    private void deleteOldFiles(LocalDate today) {
        String days = AppSettings.getSharedInstance().getProperty("logRetentionDays");
        if (days == null || days.isEmpty()) {
            return;
        }
        LocalDate oldestKept;
        try {
            oldestKept = today.minusDays(Integer.parseInt(days.trim()));
        } catch (NumberFormatException e) {
            return;
        }
        File[] files = new File(directory).listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix)
                && name.length() == prefix.length() + 10 + suffix.length());
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            try {
                LocalDate fileDate = LocalDate.parse(name.substring(prefix.length(), prefix.length() + 10), DATE);
                if (fileDate.isBefore(oldestKept) && !file.delete()) {
                    reportError("Could not delete old log file " + file, null, ErrorManager.GENERIC_FAILURE);
                }
            } catch (DateTimeParseException e) {
                // not one of this handler's files
            }
        }
    }
}
