/*
 * Turns a license key string into its decoded fields. The constructor first calls
 * payloadForLicenseString, which trims and upper-cases the key, takes its first letter as the
 * algorithm version, decodes the rest with licenseStringToBytes and checks a four-byte MD5 prefix
 * against the remaining bytes. Only then does it parse those bytes with ByteArrayParser, using the
 * field layout for that version. Because algorithmVersion is set inside payloadForLicenseString,
 * every later step depends on that call coming first. The getters expose the parsed values,
 * deriving an order date for B and C keys and a default release limit when none is stored.
 */
package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DefaultLicenseDecryptor implements LicenseDecryptor {
    private Number productId;
    private Number version;
    private Number orderId;
    private Date orderDate;
    private Byte variant;
    private Date expirationDate;
    private Date maxReleaseDate;
    private Short maxDevices;
    private Short maxRecords;
    private Byte companyHash;
    /**
     * Used for both an unreadable key and a checksum mismatch, so the caller cannot tell the two
     * apart from the message.
     */
    private static final String INVALID_LICENSE_STRING = "Invalid license string. Verify that it was copied properly, and check to make sure the 'License Key' and 'Registered To' values aren't switched.";
    public static final int HASH_LENGTH = 4;
    /**
     * Set by payloadForLicenseString from the key's first letter, then read by
     * licenseStringToBytes and by the constructor to pick the decoder and the field layout.
     */
    private char algorithmVersion;
    /**
     * Fed to the MD5 digest ahead of the payload for C and D keys only; B keys hash the payload
     * unsalted.
     */
    public static final byte[] SALT = "NaCl".getBytes();

    // This is the license key epoch for algorithm version D.
    public static final Date EPOCH;

    static {
        try {
            // Parsed in US short format, so this is midnight on 1 January 2000 in the default time
            // zone, the same day dateForDays counts from.
            EPOCH = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse("1/1/2000");
        }catch(ParseException e) {
            //this should never happen...
            throw new RuntimeException(e);
        }
    }

    /**
     * Constructor
     * @param licenseString The licence string
     * @throws InvalidLicenseException
     */
    public DefaultLicenseDecryptor(final String licenseString) throws InvalidLicenseException {
        // Must run before the version checks below, because it is what sets algorithmVersion; it
        // also throws on a checksum mismatch, so the parser only sees bytes whose prefix matched.
        byte[] licenseBytes = payloadForLicenseString(licenseString);
        ByteArrayParser byteArrayParser = new ByteArrayParser(licenseBytes);

        try {
            if ((algorithmVersion == 'B') || (algorithmVersion == 'C')) {
                productId = byteArrayParser.readShort();
                version = byteArrayParser.readShort();
                variant = byteArrayParser.readByte();
                companyHash = byteArrayParser.readByte();
                orderId = byteArrayParser.readInteger();

                // In B and C keys the expiration is optional and is read only when a full
                // eight-byte long remains; a shorter payload leaves expirationDate null, which
                // License turns into Long.MAX_VALUE.
                if (byteArrayParser.bytesRemaining() >= 8) {
                    expirationDate = new Date(byteArrayParser.readLong());
                }
                //Don't lookup order date now; do it when requested.
                orderDate = null;
            } else if (algorithmVersion == 'D') {
                // D keys pack fields tighter than B and C: the version is one byte instead of two,
                // and the order date is stored as a day count from 1 January 2000 rather than
                // derived later from the order number.
                productId = byteArrayParser.readShort();
                version = byteArrayParser.readByte();
                variant = byteArrayParser.readByte();
                companyHash = byteArrayParser.readByte();
                orderId = byteArrayParser.readIntegerMidget();
                orderDate = dateForDays(byteArrayParser.readShort());
                if (byteArrayParser.bytesRemaining()>0) {
                    // The flag byte is read only when bytes remain. Each set bit adds one two-byte
                    // short in bit order, so these checks must stay in this order to match the
                    // byte stream. For example, flags 0x5 read an expiration and then maxDevices,
                    // leaving maxReleaseDate and maxRecords null.
                    final byte fieldIdentifierBitSet = byteArrayParser.readByte();
                    // bit 1: expirationDate
                    // bit 2: maxReleaseDate
                    // bit 3: maxDevices
                    // bit 4: maxRecords
                    if ((fieldIdentifierBitSet & 0x1)==0x1) {
                        expirationDate = dateForDays(byteArrayParser.readShort());
                    }
                    if ((fieldIdentifierBitSet & 0x2)==0x2) {
                        maxReleaseDate = dateForDays(byteArrayParser.readShort());
                    }
                    if ((fieldIdentifierBitSet & 0x4)==0x4) {
                        maxDevices = byteArrayParser.readShort();
                    }
                    if ((fieldIdentifierBitSet & 0x8)==0x8) {
                        maxRecords = byteArrayParser.readShort();
                    }
                }
            } else {
                throw new IllegalStateException("Unknown algorithm version: " + algorithmVersion);
            }
        } catch (IOException e) {
            // A payload that ends before a required field is reached surfaces here as an
            // IOException and is reported with the caller's original, untrimmed string.
            throw new InvalidLicenseException("License string was incorrectly formatted.", licenseString);
        }
    }

    /**
     * Counts days forward from 1 January 2000 in the default time zone; for example, 366 gives 1
     * January 2001, since 2000 is a leap year. A null count yields the current time instead of an
     * epoch-based date.
     */
    private Date dateForDays(final Short days) {
        if (days == null) {
            return new Date();
        }
        final Calendar cal = Calendar.getInstance();
        cal.set(2000, 0, 1, 0, 0, 0);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTime();
    }

    /**
     * Convert this object into string
     * @return java.lang.String
     */
    @Override
    public String toString() {
        return "DefaultLicenseDecryptor{" +
            "productId=" + productId +
            ", version=" + version +
            ", orderId=" + orderId +
            ", expirationDate=" + expirationDate +
            ", maxReleaseDate=" + maxReleaseDate +
            ", variant=" + variant +
            ", companyHash=" + companyHash +
            '}';
    }

    /**
     * Get a byte array representing the payload of a provided licence string
     * @param licenseString The licence string
     * @return byte[] An array of bytes containing the licence data
     * @throws InvalidLicenseException
     */
    @Override
    public byte[] payloadForLicenseString(String licenseString) throws InvalidLicenseException {
        // A null key skips trimming and falls straight into the empty check below.
        if (licenseString != null) {
            licenseString = licenseString.trim();  // Remove leading and trailing whitespace
        }
        if ((licenseString == null) || licenseString.isEmpty()) {
            throw new InvalidLicenseException("License string is empty", licenseString);
        }
        licenseString = licenseString.toUpperCase();
        // The version letter is not part of the encoded data; only the characters after it are
        // decoded.
        algorithmVersion = licenseString.charAt(0);
        try {
            byte[] licenseBytes = licenseStringToBytes(licenseString.substring(1));

            // The first HASH_LENGTH bytes are a truncated hash of the rest
            final byte[] truncatedHash = new byte[HASH_LENGTH];

            // If decoding yields fewer than HASH_LENGTH bytes, this size is negative, and the
            // resulting exception is caught below and reported as an invalid license.
            final byte[] mergedBytes = new byte[licenseBytes.length - truncatedHash.length];
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(licenseBytes);
            byteInputStream.read(truncatedHash, 0, truncatedHash.length);
            byteInputStream.read(mergedBytes, 0, mergedBytes.length);
            final MessageDigest checksum = MessageDigest.getInstance("MD5");
            // C and D keys hash SALT followed by the payload; B keys hash the payload alone, so a
            // key only verifies under the letter it was made with.
            if ((algorithmVersion=='D') || (algorithmVersion=='C')) {
                checksum.reset();
                checksum.update(SALT);
            }
            final byte[] payloadHashTmp = checksum.digest(mergedBytes);
            final byte[] payloadHash = new byte[HASH_LENGTH];
            // Only the first four of the sixteen MD5 bytes are kept, to match the stored prefix.
            System.arraycopy(payloadHashTmp,0,payloadHash,0,payloadHash.length);

            if (!MessageDigest.isEqual(payloadHash, truncatedHash)) {
                throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString);
            }
            return mergedBytes;
        } catch (Exception err) {
            throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString, err);
        }
    }

    protected byte[] licenseStringToBytes(final String licenseString) throws NumberFormatException, InvalidLicenseException {
        switch (algorithmVersion) {
            case 'B':

                //using base-36; the lowest bit carries the sign

                BigInteger bigInt = new BigInteger(licenseString, 36);
                // The low bit is the sign and the remaining bits are the magnitude. For example,
                // "3" is 3, with the low bit set, giving -1 and the byte array {0xFF}; "4" is 4,
                // giving 2 and {0x02}.
                if (bigInt.testBit(0)) {
                    bigInt = bigInt.shiftRight(1).negate();
                } else {
                    bigInt = bigInt.shiftRight(1);
                }
                return bigInt.toByteArray();

            case 'C':
                return Base32.decode(licenseString);
            case 'D':
                return Base32LicenseChars.decode(licenseString);
        }
        // Reached for any first letter other than B, C or D.
        throw new InvalidLicenseException("This license type is not supported. You may have switched the 'License Key' and 'Registered To' fields, or need to upgrade to a newer version of the product.", licenseString);
    }


    /**
     * Return a Number representing the product Id
     * @return java.lang.Number The productId
     */
    public Number getProductId() {
        return productId;
    }

    /**
     * Return a Number representing the version
     * @return java.lang.Number The version
     */
    public Number getVersion() {
        return version;
    }

    /**
     * Return a Number representing the order ID
     * @return java.lang.Number The order ID
     */
    public Number getOrderId() {
        return orderId;
    }

    /**
     * Return a Date representing the order date
     * @return java.util.Date The date that the order was placed
     */
    public Date getOrderDate() {
        // B and C keys leave orderDate null after construction, so the first call fills it in and
        // caches it for later calls.
        if (orderDate == null) {  // Algorithms B and C don't store the order date; derive it from the order number
            orderDate = lookupOrderDateByOrderNumber();
        }
        return orderDate;
    }

    /**
     * Return an orderdate based on the order number
     * @return java.util.Date The date that the order was placed
     */
    private Date lookupOrderDateByOrderNumber() {
        try {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

            // Order number 0 gets its own date ahead of the range table.
            if (orderId.intValue() == 0) {
                return df.parse("7/1/10");
            }
            else {
                // The thresholds are inclusive upper bounds checked in ascending order, so the
                // first match wins; for example, order 12000 passes 11636 and stops at 13350,
                // giving 16 June 2009.
                if (orderId.intValue() <= 11636) {
                    return df.parse("4/15/2009");
                }
                else if (orderId.intValue() <= 13350) {
                    return df.parse("6/16/2009");
                }
                else if (orderId.intValue() <= 14713) {
                    return df.parse("7/31/2009");
                }
                else if (orderId.intValue() <= 15851) {
                    return df.parse("9/10/2009");
                }
                else if (orderId.intValue() <= 17097) {
                    return df.parse("10/30/2009");
                }
                else if (orderId.intValue() <= 18850) {
                    return df.parse("12/21/2009");
                }
                else if (orderId.intValue() <= 19518) {
                    return df.parse("2/1/2010");
                }
                else if (orderId.intValue() <= 22097) {
                    return df.parse("4/30/2010");
                }
                else if (orderId.intValue() <= 23662) {
                    return df.parse("7/1/2010");
                }
                else {
                    return df.parse("7/1/2010");
                }
            }
        }
        catch (ParseException e) {
            //Should never happen
            throw new RuntimeException(e);
        }

    }

    /**
     * Return a byte representing the license variant
     * @return java.lang.Byte The product variant (license type or edition).
     */
    public Byte getVariant() {
        return variant;
    }




    /**
     * Return a byte representing the company hash. These hashes have values from 0 to Byte.MAX_VALUE.
     * @return java.lang.Byte The company hash
     */
    public Byte getCompanyHash() {
        return companyHash;
    }



    /**
     * Return a Date representing the license expiration date
     * @return java.util.Date The date that the license expires
     */
    public Date getExpirationDate() {
        return expirationDate;
    }



    /**
     * Pass in a company description and return whether it matches what is in the decrypted license
     * @param licenseeName The registered to name
     * @throws IllegalArgumentException
     * @return boolean Does the registered to name passed in match what is in the decrypted license?
     */
    public boolean isRegisteredTo(final String licenseeName) {
        if (licenseeName == null) {
            throw new IllegalArgumentException("licenseeName must not be null.");
        }
        // Only the low byte of the name's hashCode is used, and its absolute value is compared
        // with the stored hash. For example, a low byte of -5 becomes 5. Leading and trailing
        // spaces change the hash, which is why License trims the name first.
        byte b = (byte)licenseeName.hashCode();
        byte t = (byte)Math.abs(b);
        // A low byte of -128 has no positive byte counterpart, so it matches a stored -128
        // directly and otherwise is compared as 127.
        if (t == Byte.MIN_VALUE) {
            // Math.abs(-128) cast back to byte stays -128
            if (companyHash == Byte.MIN_VALUE) {
                return true;
            }
            t = Byte.MAX_VALUE;
        }
        return t == companyHash;
    }

    /**
     * Return a long representing the upgrade expiration date for the license
     * @return long The time in millis after which the license no longer provides updates
     */
    public long getMaxReleaseDate() {
        if (maxReleaseDate == null) {
            // Product 35 is the same code as License.PORTFOLIO_PRODUCT_CODE. Its limit is one year
            // after the order date, which for B and C keys may first trigger the order-number
            // lookup.
            if (productId.intValue() == 35) {
                //if a portfolio id - 1 year from the order date
                Calendar cal = new GregorianCalendar();
                cal.setTime(getOrderDate());
                cal.add(Calendar.YEAR, 1);
                return cal.getTimeInMillis();
            } else {
                // With no stored or derived limit, every release date passes a comparison against
                // this value.
                return Long.MAX_VALUE; // No limit on release date
            }
        }
        return maxReleaseDate.getTime();
    }

    /**
     * Tells a stored D-key limit apart from the derived or unlimited value that getMaxReleaseDate
     * returns.
     */
    public boolean hasExplicitMaxReleaseDate() {
        return maxReleaseDate != null;
    }

    public Short getMaxDevices() {
        return maxDevices;
    }
    
    public Short getMaxRecords() {
        return maxRecords;
    }

}
