/*
 * Wraps the name of one database found on a server. Equality, hash and text form all come from
 * that name alone, so two entries with the same name are interchangeable in sets and lists.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A database found on a database server.
 */
public class DatabaseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public DatabaseInfo(String name) {
        this.name = name;
    }

    /**
     * For reading from JSON.
     */
    @SuppressWarnings("unused")
    private DatabaseInfo() {
        this.name = null;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps a subclass instance from equalling an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(name, ((DatabaseInfo) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Returns null when the name is null.
        return name;
    }
}
