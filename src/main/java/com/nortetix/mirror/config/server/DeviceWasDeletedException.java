package com.nortetix.mirror.config.server;

/**
 * This means the token contained a deviceID that is no
 * longer stored in the database.
 */
public class DeviceWasDeletedException extends InvalidClientToken {
    /**
     * Carries only a message; the deleted device ID is not kept as a field.
     */
    public DeviceWasDeletedException(String text) {
        super(text);
    }
}
