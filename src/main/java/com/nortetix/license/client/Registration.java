/*
 * Holds the name and key as plain fields guarded by the instance's lock. register checks a new
 * pair before storing it, while setLicenseKey and load store without checking and leave
 * checkLicense or getLicense to check later. licenseFor is the one place a pair is decoded and
 * checked, and the require-key flag decides whether an empty key passes. load and save move the
 * pair to and from a PropertiesHolder under keys built from the store number.
 */
package com.nortetix.license.client;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.shared.StringUtils;
import com.nortetix.util.PropertiesHolder;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import org.jetbrains.annotations.Nullable;

/**
 * The product's registration: the registered-to name and the licence key entered for it. The pair
 * is decoded into a {@link License} by {@link DefaultLicenseDecryptor} and checked: the key must
 * decode and belong to the name, must not be disabled and must not have expired. Without a key the
 * product runs unlicensed, unless {@link #setRequireLicenseKey(boolean)} asks for one.
 * <p>
 * The pair is kept in a {@link PropertiesHolder} under {@code com.nortetix.license.<storeNumber>.*},
 * beside the licence that {@link com.nortetix.license.client.network.OfflineModel} caches.
 */
public class Registration {
    private static final Logger log = Logger.getLogger(Registration.class.getName());

    private final DeploymentInfo deploymentInfo;
    /**
     * Read by licenseFor; false until set, so an empty key counts as running unlicensed.
     */
    private boolean requireLicenseKey;
    private String registeredTo;
    private String licenseKey;

    public Registration(DeploymentInfo deploymentInfo) {
        this.deploymentInfo = deploymentInfo;
    }

    /**
     * @param requireLicenseKey whether running without a licence key counts as an invalid licence
     */
    public void setRequireLicenseKey(boolean requireLicenseKey) {
        this.requireLicenseKey = requireLicenseKey;
    }

    /**
     * @return the product's number in the licence store, the deployment property {@code storeNumber}; null if it names none
     */
    @Nullable
    public String getStoreNumber() {
        // Read afresh on each call, so the preference keys follow the deployment property as it is
        // at the time of the call.
        return deploymentInfo.getProperty("storeNumber");
    }

    @Nullable
    public synchronized String getRegisteredTo() {
        return registeredTo;
    }

    @Nullable
    public synchronized String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Replaces the licence key without checking it; {@link #checkLicense()} checks it.
     */
    public synchronized void setLicenseKey(@Nullable String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * Checks a registered-to name and licence key and, if they pass, makes them this registration.
     * If they fail, the registration stays as it was.
     *
     * @throws InvalidLicenseException if the key does not decode, does not belong to the name, is disabled or has
     *                                 expired, or is empty while a key is required
     */
    public synchronized void register(@Nullable String registeredTo, @Nullable String licenseKey) throws InvalidLicenseException {
        // Surrounding whitespace is dropped before checking, so a pasted key with a trailing
        // newline still decodes and is stored trimmed.
        if (registeredTo != null) {
            registeredTo = registeredTo.trim();
        }
        if (licenseKey != null) {
            licenseKey = licenseKey.trim();
        }
        // Runs with the checks on; if it throws, the two assignments below never happen, so the
        // old pair stays.
        License license = licenseFor(registeredTo, licenseKey, true);
        this.registeredTo = registeredTo;
        this.licenseKey = licenseKey;
        // A null licence means the key was empty, so the log reports a removed registration.
        log.info(license == null ? "Registration removed" : "Registered to " + registeredTo + ": " + license.getVariantName());
    }

    /**
     * @throws InvalidLicenseException if the current registration does not pass the checks {@link #register} makes
     */
    public void checkLicense() throws InvalidLicenseException {
        // Goes through getLicense, which takes the lock, so the check sees a name and key that
        // belong together.
        getLicense(true);
    }

    /**
     * Decodes the current registration.
     *
     * @param check whether to check the licence as well; if false, this returns null instead of throwing
     * @return the licence, or null if there is no key (or, when not checking, the key does not decode)
     * @throws InvalidLicenseException when checking, if the registration does not pass
     */
    @Nullable
    public synchronized License getLicense(boolean check) throws InvalidLicenseException {
        // Even with check false, the License constructor in licenseFor can throw for a key that
        // does not decode, which is why the exception is caught and turned into null then.
        try {
            return licenseFor(registeredTo, licenseKey, check);
        } catch (InvalidLicenseException e) {
            if (check) {
                throw e;
            }
            return null;
        }
    }

    @Nullable
    private License licenseFor(@Nullable String registeredTo, @Nullable String licenseKey, boolean check) throws InvalidLicenseException {
        // A null and an empty key are treated alike; with checks off, or no key required, there is
        // simply no licence.
        if (StringUtils.isEmpty(licenseKey)) {
            if (check && requireLicenseKey) {
                throw new InvalidLicenseException("A license key is required, but none has been entered.", licenseKey, registeredTo);
            }
            return null;
        }
        // Decoding happens here, and a failure throws out of licenseFor whether or not check is
        // set.
        License license = new License(licenseKey, registeredTo);
        if (check) {
            // Compared by identity with the constant; a disabled key still decodes, so this test
            // can only come after decoding.
            if (license.getVariant() == License.BLACKLISTED_VARIANT) {
                throw new InvalidLicenseException("The license key '" + licenseKey + "' has been disabled.", license);
            }
            // Expiry is in millis since 1970; a date of Long.MAX_VALUE never fails this test,
            // while yesterday's date is below now and throws, with the date formatted in the
            // default locale.
            if (license.getExpirationDate() < System.currentTimeMillis()) {
                throw new InvalidLicenseException("The license key '" + licenseKey + "' expired on "
                    + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(license.getExpirationDate())) + ".", license);
            }
        }
        return license;
    }

    /**
     * Describes a licence for people.
     *
     * @param expirationDate when the licence expires, in millis since 1970; Long.MAX_VALUE for never
     * @return the text, starting and ending with a newline
     */
    public String getLicenseInfo(License license, long expirationDate) {
        // Long.MAX_VALUE prints "never"; any other value is formatted as a medium date in the
        // default locale.
        return "\nType: " + license.getVariantName()
            + "\nRegistered To: " + license.getRegisteredTo()
            + "\nExpires: " + (expirationDate == Long.MAX_VALUE ? "never" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(expirationDate)))
            + "\n";
    }

    /**
     * Reads the registration last saved to these properties.
     */
    public synchronized void load(PropertiesHolder props) {
        // Missing entries give null, so without a saved registration both fields are null and the
        // product runs unlicensed unless a key is required.
        registeredTo = props.getProperty(prefKeyForRegisteredTo(), null);
        licenseKey = props.getProperty(prefKeyForLicenseKey(), null);
    }

    /**
     * Writes this registration to these properties and saves them; an empty registration removes the entries.
     */
    public synchronized void save(PropertiesHolder props) throws BackingStoreException {
        // An empty key removes both entries even when a name is set, so a name without a key is
        // never saved.
        if (StringUtils.isEmpty(licenseKey)) {
            props.remove(prefKeyForRegisteredTo());
            props.remove(prefKeyForLicenseKey());
        } else {
            // A null name is stored as an empty string, so load reads it back as "" rather than
            // null.
            props.put(prefKeyForRegisteredTo(), registeredTo == null ? "" : registeredTo);
            props.put(prefKeyForLicenseKey(), licenseKey);
        }
        // Writes the changed entries out; a BackingStoreException reaches the caller.
        props.save(null);
    }

    private String prefKeyForRegisteredTo() {
        // A null store number puts "null" into the key by string concatenation; load and save only
        // find each other's entries while the store number stays the same.
        return "com.nortetix.license." + getStoreNumber() + ".registeredTo";
    }

    private String prefKeyForLicenseKey() {
        return "com.nortetix.license." + getStoreNumber() + ".licenseKey";
    }
}
