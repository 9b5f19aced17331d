/*
 * Login failure for a configuration client that is too old. The required version is fixed when the
 * exception is built, while the Mac and Windows download links are optional and set afterwards, so
 * a catcher may find either or both of them null.
 */
package com.nortetix.mirror.model;

import com.nortetix.security.LoginFailedException;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * The configuration client that tries to log in is older than the server accepts. It carries the
 * version needed and where to download it.
 */
public class ObsoleteVersionException extends LoginFailedException {
    private final String requiredVersion;
    /**
     * Stays null until setMacDownloadUrl is called, which a catcher has to allow for.
     */
    @Nullable
    private URL macDownloadUrl;
    @Nullable
    private URL winDownloadUrl;

    public ObsoleteVersionException(String message, String requiredVersion) {
        super(message);
        this.requiredVersion = requiredVersion;
    }

    public String getRequiredVersion() {
        return requiredVersion;
    }

    @Nullable
    public URL getMacDownloadUrl() {
        return macDownloadUrl;
    }

    public void setMacDownloadUrl(@Nullable URL macDownloadUrl) {
        this.macDownloadUrl = macDownloadUrl;
    }

    @Nullable
    public URL getWinDownloadUrl() {
        return winDownloadUrl;
    }

    public void setWinDownloadUrl(@Nullable URL winDownloadUrl) {
        this.winDownloadUrl = winDownloadUrl;
    }
}
