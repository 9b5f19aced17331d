/*
 * Immutable node of a layout tree. A folder holds its children in subLayouts.
 */
package com.nortetix.fmapi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Layout {
    @NotNull
    private final String name;
    private final boolean folder;
    @NotNull
    private final List<Layout> subLayouts;

    public Layout(@NotNull String name, boolean folder, @NotNull List<Layout> subLayouts) {
        this.name = name;
        this.folder = folder;
        this.subLayouts = subLayouts;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public boolean isFolder() {
        return folder;
    }

    @NotNull
    public List<Layout> getSubLayouts() {
        return subLayouts;
    }
}
