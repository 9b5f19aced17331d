/*
 * Builds a fixed snapshot of one connected client from a JSON object, reading each field by JSON
 * pointer in the constructor and exposing it through getters. Text fields are kept as strings, the
 * two flags default to false, the connect duration is converted to seconds by
 * SecondsDurationFormatter, and the connect time is parsed as a local date-time. A connect time
 * that cannot be parsed ends construction with an unchecked RuntimeException. equals and hashCode
 * cover all fifteen fields, while toString shows only six of them.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.format.SecondsDurationFormatter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class DatabaseClient
{
    private final String appLanguage;
    private final String appType;
    private final String appVersion;
    private final String computerName;
    private final boolean concurrent;
    private final Integer connectDurationSeconds;
    private final Date connectTime;
    private final String extendedPrivilegeType;
    private final String id;
    private final String ipAddress;
    private final String macAddress;
    private final String operatingSystem;
    private final String status;
    private final boolean teamLicensed;
    private final String userName;

    public DatabaseClient(JsonNode node)
    {
        // A new SimpleDateFormat is made for each instance because that class keeps mutable parse
        // state. The pattern has no zone, so times are read in the JVM's default time zone.
        // DateFormat.parse(String) ignores any text after the seconds, such as a fractional part
        // or an offset.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try
        {
            // A missing key does not throw here: at() returns a missing node, and asText() on it
            // still gives a non-null string.
            appLanguage = node.at("/appLanguage").asText();
            appType = node.at("/appType").asText();
            appVersion = node.at("/appVersion").asText();
            computerName = node.at("/computerName").asText();
            // The key may be missing or not convertible to a boolean; either way the flag is
            // false.
            concurrent = node.at("/concurrent").asBoolean(false);
            connectDurationSeconds = new SecondsDurationFormatter().parse(node.at("/connectDuration").asText());
            // A missing or malformed connectTime throws ParseException, which fails the whole
            // object.
            connectTime = df.parse(node.at("/connectTime").asText());

            extendedPrivilegeType = node.at("/extpriv").asText();
            id = node.at("/id").asText();
            ipAddress = node.at("/ipaddress").asText();
            macAddress = node.at("/macaddress").asText();
            operatingSystem = node.at("/operatingSystem").asText();
            status = node.at("/status").asText();
            teamLicensed = node.at("/teamLicensed").asBoolean(false);
            userName = node.at("/userName").asText();
        }
        catch(ParseException e)
        {
            // Wrapping the checked ParseException lets the constructor declare no exceptions. A
            // caller that builds many clients, such as DatabaseClientsResponse, stops at the first
            // entry that fails.
            throw new RuntimeException(e);
        }
    }

    public String getAppLanguage()
    {
        return appLanguage;
    }

    public String getAppType()
    {
        return appType;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public String getComputerName()
    {
        return computerName;
    }

    public boolean isConcurrent()
    {
        return concurrent;
    }

    public Integer getConnectDurationSeconds()
    {
        return connectDurationSeconds;
    }

    public Date getConnectTime()
    {
        return connectTime;
    }

    public String getExtendedPrivilegeType()
    {
        return extendedPrivilegeType;
    }

    public String getId()
    {
        return id;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public String getOperatingSystem()
    {
        return operatingSystem;
    }

    public String getStatus()
    {
        return status;
    }

    public boolean isTeamLicensed()
    {
        return teamLicensed;
    }

    public String getUserName()
    {
        return userName;
    }

    @Override
    public String toString()
    {
        // This shows six of the fifteen fields. The label is connectionDurationSeconds, not the
        // field name.
        return "DatabaseClient{" +
            "appVersion='" + appVersion + '\'' +
            ", computerName='" + computerName + '\'' +
            ", connectionDurationSeconds=" + connectDurationSeconds +
            ", id='" + id + '\'' +
            ", status='" + status + '\'' +
            ", userName='" + userName + '\'' +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        DatabaseClient that = (DatabaseClient) o;
        // The two booleans are compared first. The duration, connect time and privilege type go
        // through Objects.equals, which allows null; the other strings are compared with equals().
        return concurrent == that.concurrent && teamLicensed == that.teamLicensed && appLanguage.equals(that.appLanguage) && appType.equals(that.appType) && appVersion.equals(that.appVersion) && computerName.equals(that.computerName) && Objects.equals(connectDurationSeconds, that.connectDurationSeconds) && Objects.equals(connectTime, that.connectTime) && Objects.equals(extendedPrivilegeType, that.extendedPrivilegeType) && id.equals(that.id) && ipAddress.equals(that.ipAddress) && macAddress.equals(that.macAddress) && operatingSystem.equals(that.operatingSystem) && status.equals(that.status) && userName.equals(that.userName);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fifteen fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(appLanguage, appType, appVersion, computerName, concurrent, connectDurationSeconds, connectTime, extendedPrivilegeType, id, ipAddress, macAddress, operatingSystem, status, teamLicensed, userName);
    }
}
