package com.nortetix.mirror.config.server;

/**
 * UserInfo holds user data in a combined form.
 */
public class UserInfo {
    /**
     * Strings start as null and autoSync as false until assigned. Nothing here checks the values.
     */
    public String username;
    public String usertoken;
    public String syncStartId;
    public String scriptName;
    public boolean autoSync;
}
