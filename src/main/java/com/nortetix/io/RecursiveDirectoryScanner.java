/*
 * Walks a directory tree lazily and breadth first. It keeps a queue of directories still to be
 * listed and a queue of files found but not yet returned; hasNext fills the file queue and next
 * drains it.
 */
package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.Nullable;

/**
 * Iterates over the files (not the directories) below a directory, at any depth.
 */
public class RecursiveDirectoryScanner implements Iterator<File> {

    private final @Nullable FileFilter filter;
    /**
     * Directories waiting to be listed, first in, first out, so each level is listed before the
     * one below it.
     */
    private final Deque<File> directories = new ArrayDeque<>();
    /**
     * Files from the directories listed so far that passed the filter; hasNext lists directories
     * only until this queue has at least one file.
     */
    private final Deque<File> files = new ArrayDeque<>();

    /**
     * @param filter only files it accepts are returned; null for all. Directories are always descended into.
     */
    public RecursiveDirectoryScanner(File directory, @Nullable FileFilter filter) {
        this.filter = filter;
        directories.add(directory);
    }

    @Override
    public boolean hasNext() {
        while (files.isEmpty() && !directories.isEmpty()) {
            // listFiles gives null for a directory that cannot be read or a start that is no
            // directory, and such entries are skipped, so a start that is a plain file yields
            // nothing.
            File[] children = directories.removeFirst().listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        directories.add(child);
                    } else if (filter == null || filter.accept(child)) {
                        files.add(child);
                    }
                }
            }
        }
        return !files.isEmpty();
    }

    @Override
    public File next() {
        // hasNext refills the file queue, so next also works when hasNext was not called first.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return files.removeFirst();
    }
}
