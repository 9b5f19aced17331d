/*
 * Builds a tree of the databases and folders a server hosts. Each node has a name, a folder flag
 * and a mutable list of children that callers fill. The text form nests the children's text in
 * brackets, so printing the root shows the whole tree.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A database hosted by a server, or a folder of them; folders hold further entries.
 */
public class HostedDatabaseOrFolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final boolean folder;
    /**
     * Created empty for every node; entries come only from callers through getChildren.
     */
    private final List<HostedDatabaseOrFolder> children = new ArrayList<>();

    public HostedDatabaseOrFolder(String name, boolean folder) {
        this.name = name;
        this.folder = folder;
    }

    /**
     * For reading from JSON.
     */
    @SuppressWarnings("unused")
    private HostedDatabaseOrFolder() {
        this(null, false);
    }

    public String getName() {
        return name;
    }

    public boolean isFolder() {
        return folder;
    }

    /**
     * @return the entries of a folder; the list can be added to. Empty for a database.
     */
    public List<HostedDatabaseOrFolder> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        // For example, a folder Sales holding database Orders prints Folder Sales [Database
        // Orders].
        return (folder ? "Folder " : "Database ") + name + (children.isEmpty() ? "" : " " + children);
    }
}
