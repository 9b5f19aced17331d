package com.nortetix.mirror.model;

/**
 * How a database fills in a column by itself when a record is created or modified.
 */
public enum AutoEnter {
    /** Not known; the database does not tell. */
    Unknown,
    /** The column gets no value of its own. */
    None,
    /** A serial number or auto-increment value. */
    Sequential,
    /** A generated UUID. */
    UUID,
    /** The time the record was created. */
    CreationTimestamp,
    /** The time the record was last modified. */
    ModificationTimestamp,
    /** Some other value, such as a calculation or a constant. */
    Other
}
