/*
 * Serializable result of checking a database's sync setup, filled in field by field through
 * setters. Every flag therefore starts false, and every message or URL starts null, until its
 * setter is called. Only the script and layout flags and the layout warning have getters; the
 * other fields travel with the object when it is serialized.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * How far a database is set up for syncing: whether the MirrorSync table, layout and worker
 * script exist, the sync URLs the script holds, and warnings or an error to show.
 */
public class SetupState implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 unless setErrorCode is called.
     */
    private int errorCode;
    @Nullable
    private String errorMessage;
    private boolean syncTableExists;
    private boolean syncScriptExists;
    private boolean syncLayoutIsSetup;
    /**
     * Independent of syncLayoutIsSetup, so a state can report a layout that is both set up and
     * damaged.
     */
    private boolean layoutDamaged;
    @Nullable
    private String scriptWarning;
    @Nullable
    private String layoutWarning;
    @Nullable
    private String syncUrl;
    @Nullable
    private String syncUrlExternal;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(@Nullable String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setSyncTableExists(boolean syncTableExists) {
        this.syncTableExists = syncTableExists;
    }

    public boolean isSyncScriptExists() {
        return syncScriptExists;
    }

    public void setSyncScriptExists(boolean syncScriptExists) {
        this.syncScriptExists = syncScriptExists;
    }

    public boolean isSyncLayoutIsSetup() {
        return syncLayoutIsSetup;
    }

    public void setSyncLayoutIsSetup(boolean syncLayoutIsSetup) {
        this.syncLayoutIsSetup = syncLayoutIsSetup;
    }

    public void setLayoutDamaged(boolean layoutDamaged) {
        this.layoutDamaged = layoutDamaged;
    }

    public void setScriptWarning(@Nullable String scriptWarning) {
        this.scriptWarning = scriptWarning;
    }

    @Nullable
    public String getLayoutWarning() {
        return layoutWarning;
    }

    public void setLayoutWarning(@Nullable String layoutWarning) {
        this.layoutWarning = layoutWarning;
    }

    public void setSyncUrl(@Nullable String syncUrl) {
        this.syncUrl = syncUrl;
    }

    public void setSyncUrlExternal(@Nullable String syncUrlExternal) {
        this.syncUrlExternal = syncUrlExternal;
    }

    @Override
    public String toString() {
        // Reports the error and the four flags only, leaving out both warnings and both sync URLs.
        // A null error message prints as null inside the quotes.
        return "SetupState{" + "errorCode=" + errorCode + ", errorMessage='" + errorMessage + '\'' + ", syncTableExists=" + syncTableExists
                + ", syncScriptExists=" + syncScriptExists + ", syncLayoutIsSetup=" + syncLayoutIsSetup + ", layoutDamaged=" + layoutDamaged + '}';
    }
}
