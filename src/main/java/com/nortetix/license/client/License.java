/*
 * Holds the fixed fields of a license, either supplied directly or produced from a key and a
 * registered name through DefaultLicenseDecryptor. The key-based constructor decodes the key,
 * checks the name against the key's company hash, and copies the results into primitive fields,
 * turning a missing expiration into Long.MAX_VALUE. Variant bytes drive both the display name from
 * variantNameForByte and the ordering used by compareTo, which ranks editions by a separate
 * priority table rather than by byte value. toHtml renders the same fields as a table, escaping
 * the one free-text value.
 */
package com.nortetix.license.client;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * Information contained in a cross-platform license key.
 * 
 */
public class License implements Serializable, Comparable<License>{
    private final int orderID;
    private final short productCode;
    private final short version;
    private final long maxReleaseDate; // millis since 1970
    private final long expirationDate; // millis since 1970
    private final long orderDate; // millis since 1970
    private final byte variant;
    /**
     * Holds the full key as given, including its leading algorithm letter.
     */
    private final String encryptedKey;
    private final String registeredTo;
    
    public static final byte DEMO_VARIANT = 0x00;
    public static final byte STANDARD_VARIANT = 0x01;
    public static final byte ENTERPRISE_VARIANT = 0x02;
    public static final byte DEVELOPER_VARIANT = 0x03;
    public static final byte DEVELOPER_ENTERPRISE_VARIANT = 0x04;
    public static final byte FBA_ENTERPRISE_VARIANT = 0x05;
    public static final byte PROFESSIONAL_EDITION_VARIANT = 0x06;
    public static final byte FREE_VARIANT = 0x07;
    public static final byte SINGLE_USER_VARIANT = 0x08;
    public static final byte ADD_ON_VARIANT = 0x09;
    public static final byte PORTFOLIO_ACTIVATION_VARIANT = 0x0A;

    /**
     * Has a display name but no entry in the priority table, so it sorts with the unknown variants
     * at 100.
     */
    public static final byte BLACKLISTED_VARIANT = 127;

    public static final int PORTFOLIO_PRODUCT_CODE = 35;

    public static final char ALGORITHM_VERSION_B = 'B';
    public static final char ALGORITHM_VERSION_C = 'C';
    public static final char ALGORITHM_VERSION_D = 'D';

    /**
     * Creates a new license in code (not from an encoded license string) 
     * 
     * @param orderID
     * @param productCode
     * @param version
     * @param variant
     * @param orderDate
     * @param expirationDate
     * @param maxReleaseDate
     * @param licenseKey encoded license string (NOT body of the license string)
     * @param companyName
     */
    public License(int orderID,
                   short productCode,
                   short version,
                   byte variant,
                   long orderDate,
                   long expirationDate,
                   long maxReleaseDate,
                   String licenseKey,
                   String companyName) {
        this.orderID = orderID;
        this.productCode = productCode;
        this.version = version;
        this.variant = variant;
        this.orderDate = orderDate;
        this.expirationDate = expirationDate;
        this.maxReleaseDate = maxReleaseDate;
        this.encryptedKey = licenseKey;
        this.registeredTo = companyName;
    }

    public License(String encryptedKey, String registeredTo) throws IllegalArgumentException, InvalidLicenseException {
        this.encryptedKey = encryptedKey;
        // Trimming has to happen before the name check, because surrounding spaces change the hash
        // that isRegisteredTo compares.
        if (registeredTo != null) {
            registeredTo = registeredTo.trim();
        }
        
        // Throws InvalidLicenseException for a malformed or mismatched key before any field of
        // this object is set from it.
        DefaultLicenseDecryptor decryptor = new DefaultLicenseDecryptor(encryptedKey);
        
        // A null name reaches isRegisteredTo untrimmed and makes it throw
        // IllegalArgumentException.
        if (!decryptor.isRegisteredTo(registeredTo)) {
            throw new InvalidLicenseException("The license key '" + encryptedKey + 
                "' is valid, but the registered to name '" + registeredTo + "' was entered " +
                "incorrectly.", encryptedKey, registeredTo);
        }
        
        this.registeredTo = registeredTo;
        orderID = decryptor.getOrderId().intValue();
        // The decryptor reads the product id and version as Number; D keys store the version in
        // one byte, and both are narrowed to short here.
        productCode = decryptor.getProductId().shortValue();
        version = decryptor.getVersion().shortValue();
        variant = decryptor.getVariant();
        orderDate = decryptor.getOrderDate().getTime();
        // A key without an expiration is stored as Long.MAX_VALUE, so a plain millisecond
        // comparison treats it as never expiring.
        expirationDate = decryptor.getExpirationDate() == null ? Long.MAX_VALUE : decryptor.getExpirationDate().getTime();
        // This already holds the decryptor's derived value: one year after the order for portfolio
        // keys, Long.MAX_VALUE for other keys with no stored limit.
        maxReleaseDate = decryptor.getMaxReleaseDate();
    }
    
    public int getOrderID() {
        return orderID;
    }

    public short getProductCode() {
        return productCode;
    }

    public short getVersion() {
        return version;
    }

    public byte getVariant() {
        return variant;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public long getMaxReleaseDate() {
        return maxReleaseDate;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public String getRegisteredTo() {
        return registeredTo;
    }

    public String getVariantName() {
        return variantNameForByte(variant);
    }

    /**
     * Each known variant is named with its byte in parentheses. Bytes without a case, such as
     * ADD_ON_VARIANT or PORTFOLIO_ACTIVATION_VARIANT, take the default branch and give, for
     * example, "Unknown License Type 9" with no parentheses.
     */
    public static String variantNameForByte(final byte variantByte) {
        switch(variantByte)
        {
            case DEMO_VARIANT:
                return "Demo version" + "(" + variantByte + ")";
            case STANDARD_VARIANT:
                return "Workgroup License" + "(" + variantByte + ")";
            case ENTERPRISE_VARIANT:
                return "Enterprise License" + "(" + variantByte + ")";
            case DEVELOPER_VARIANT:
                return "Developer License (Workgroup)" + "(" + variantByte + ")";
            case DEVELOPER_ENTERPRISE_VARIANT:
                return "Solution Bundling License" + "(" + variantByte + ")";
            case FBA_ENTERPRISE_VARIANT:
                return "FBA Member License" + "(" + variantByte + ")";
            case PROFESSIONAL_EDITION_VARIANT:
                return "Professional Edition" + "(" + variantByte + ")";
            case FREE_VARIANT:
                return "Free License" + "(" + variantByte + ")";
            case SINGLE_USER_VARIANT:
                return "Single User License" + "(" + variantByte + ")";
            case BLACKLISTED_VARIANT:
                return "Disabled" + "(" + variantByte + ")";
            default:
                return "Unknown License Type " + variantByte;
        }

    }

    public boolean isPortfolio() {
        return getProductCode() == PORTFOLIO_PRODUCT_CODE;
    }

    /**
     * Orders licenses by registration priority; licenses with a higher priority sort later
     * @param o Other License
     * @return negative if this license has lower priority <br>
     * zero if the licenses have the same priority <br>
     * positive if the other license has lower priority
     */
    @Override
    public int compareTo(License o) {
        // Any license ranks above a null one.
        if (o == null) {
            return 1;
        } else {
            // Priorities range from 0 to 100, so the difference cannot overflow. For example,
            // Enterprise (50) against Workgroup (30) gives 20, so the Enterprise license sorts
            // later.
            return getRegistrationPriority() - o.getRegistrationPriority();
        }
    }

    /**
     * The ranking does not follow the byte values: Professional Edition (80) outranks FBA (70) and
     * Solution Bundling (60), and every unlisted byte, including BLACKLISTED_VARIANT, ranks
     * highest at 100.
     */
    private int getRegistrationPriority() {
        switch(variant) {
            case DEMO_VARIANT:
                return 0;
            case FREE_VARIANT:
                return 10;
            case SINGLE_USER_VARIANT:
                return 20;
            case DEVELOPER_VARIANT:
                return 40;
            case PROFESSIONAL_EDITION_VARIANT:
                return 80;
            case STANDARD_VARIANT:
                return 30;
            case ENTERPRISE_VARIANT:
                return 50;
            case FBA_ENTERPRISE_VARIANT:
                return 70;
            case DEVELOPER_ENTERPRISE_VARIANT:
                return 60;
            default:
                return 100;
        }
    }

    @Override
    public String toString() {
        return "License{" +
            "orderID=" + orderID +
            ", productCode=" + productCode +
            ", version=" + version +
            ", maxReleaseDate=" + maxReleaseDate +
            ", expirationDate=" + expirationDate +
            ", variant=" + variant +
            ", encryptedKey='" + encryptedKey + '\'' +
            ", registeredTo='" + registeredTo + '\'' +
            '}';
    }

    public String toHtml() {
        // Uses the default locale. Dates stored as Long.MAX_VALUE format as a far-future day
        // rather than as a blank cell.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Only registeredTo is escaped; every other cell is a number or a formatted date.
        return "<table><tr><td>registeredTo</td><td>" + escapeHtml(registeredTo) + "</td></tr>" +
            "<tr><td>expirationDate</td><td>" + df.format(new Date(expirationDate)) + "</td></tr>" +
            "<tr><td>maxReleaseDate</td><td>" + df.format(new Date(maxReleaseDate)) + "</td></tr>" +
            "<tr><td>orderDate</td><td>" + df.format(new Date(orderDate)) + "</td></tr>" +
            "<tr><td>orderId</td><td>" + orderID + "</td></tr>" +
            "<tr><td>productCode</td><td>" + productCode + "</td></tr>" +
            "<tr><td>variant</td><td>" + variant + "</td></tr>" +
            "<tr><td>version</td><td>" + version + "</td></tr></table>";
    }

    // Escapes user-entered text before it is placed into HTML
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand must be replaced first, or the entities added by the later replacements
        // would be escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public long getOrderDate() {
        return orderDate;
    }
}
