/*
 * Records a FileMaker Pro or Go client that syncs and counts against the licence: its server-given
 * id, name, type, last address and self-reported identifier. All five fields are final and all
 * take part in equality and hashing, so the same device seen from a new address is a different
 * value.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A FileMaker Pro or Go client that syncs with the server and counts against the licence.
 */
public class Device implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final String type;
    private final String ipAddress;
    private final String uniqueIdentifier;

    /**
     * @param id               the device id the server gave the device
     * @param name             the name of the client
     * @param type             "FileMaker Go" or "FileMaker Pro"
     * @param ipAddress        the address the device last synced from
     * @param uniqueIdentifier the identifier the device reports for itself
     */
    public Device(int id, String name, String type, String ipAddress, String uniqueIdentifier) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.ipAddress = ipAddress;
        this.uniqueIdentifier = uniqueIdentifier;
    }

    /**
     * For reading from JSON.
     */
    @SuppressWarnings("unused")
    private Device() {
        // Leaves id 0 and null strings until the JSON reader sets the fields.
        this(0, null, null, null, null);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Device device = (Device) o;
        // Every field must match, so the same id with a new IP address is not equal.
        return id == device.id && Objects.equals(name, device.name) && Objects.equals(type, device.type)
                && Objects.equals(ipAddress, device.ipAddress) && Objects.equals(uniqueIdentifier, device.uniqueIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, type, ipAddress, uniqueIdentifier);
    }

    @Override
    public String toString() {
        // For example, a Go client named Sales with id 7 reads FileMaker Go 'Sales' (device 7).
        return type + " '" + name + "' (device " + id + ")";
    }
}
