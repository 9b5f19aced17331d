/*
 * A getter and setter holder for one WPE machine entry, so a JSON binder can fill and write it.
 * Until set, the id is 0 and the flag is false.
 */
package com.nortetix.fmapi;

/**
 * Mutable bean for one Web Publishing Engine machine slot, one element of the Admin API's WPE
 * settings list. The machine id is the slot that ConfigureWPERequest addresses.
 */
public class WPEMachine {
    private int machineId;
    private boolean enabled;

    public int getMachineId() {
        return this.machineId;
    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
