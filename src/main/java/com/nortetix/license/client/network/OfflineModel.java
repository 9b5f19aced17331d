/*
 * Keeps license checking working without a network connection by storing the last license key and
 * the time it was cached in a PropertiesHolder, under keys built from the registration's store
 * number. cacheLicense writes or clears both entries and saves them. checkRegistration reads the
 * cached key, applies it to the registration, runs the license check and then enforces the
 * offline-day limit against the cached timestamp. The key and timestamp are also held in fields,
 * so reads after the first one come from memory.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.OfflineLicenseException;
import com.nortetix.shared.StringUtils;
import com.nortetix.util.PropertiesHolder;

import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import org.jetbrains.annotations.Nullable;

public class OfflineModel {
  private static final Logger log = Logger.getLogger(OfflineModel.class.getName());

  private final LicenseParams params;
  private String cachedLicenseKey;
  private long cachedOn;
  private final PropertiesHolder props;

  public OfflineModel(final LicenseParams params, PropertiesHolder props) {
    this.params = params;
    this.props = props;
  }

  public void checkRegistration(boolean requireNetworkOnActivation) throws InvalidLicenseException {
    String cachedLicenseKey = getCachedLicenseKey();
    // With no cached key there is nothing to check offline, so either fail or let startup continue
    // without any license check.
    if (cachedLicenseKey == null) {
      if (requireNetworkOnActivation) {
        throw new OfflineLicenseException(
          "You must have a network connection when you use this software for the first time.",
          params.registration.getLicense(false)
          );
      } else {
        log.warning("Could not communicate with license server on initial activation, but requireNetworkOnActivation is false, so will proceed normally.");
      }
    } else {
      // The cached key must be set before checkLicense so the check runs against it, and the day
      // limit is only tested once that check has passed.
      params.registration.setLicenseKey(cachedLicenseKey);
      params.registration.checkLicense();
      checkOfflineMaxDays();
      log.info("Local license check succeeded");
    }
  }

  private void checkOfflineMaxDays() throws InvalidLicenseException {
    long cachedOn = getCachedOn();
    // A limit of zero refuses all offline use, even when a valid key is cached.
    if (params.maxDaysOffline == 0) { // offline not allowed
      throw new InvalidLicenseException("Please connect to the internet to use this software", params.registration.getLicense(false));
    } else if (System.currentTimeMillis() > cachedOn + params.maxDaysOffline * 86400000L) {
      throw new InvalidLicenseException("You have been offline for more than " + params.maxDaysOffline + " days, please connect to the internet to register with ExampleSoft license server.", params.registration.getLicense(false));
    }
  }

  private String getCachedLicenseKey() {
    // Null means "not loaded yet", so a missing property is read again from props on every call.
    if (cachedLicenseKey == null) {
      cachedLicenseKey = props.getProperty(prefKeyForLicense(), null);
    }
    return cachedLicenseKey;
  }

  private long getCachedOn() {
    // Zero serves as "not loaded"; a missing entry parses the default "0", so it is re-read each
    // time.
    if (cachedOn == 0) {
      cachedOn = Long.parseLong(props.getProperty(prefKeyForCacheTimestamp(), "0"));
    }
    return cachedOn;
  }

  public void cacheLicense(@Nullable final String licenseKey) throws BackingStoreException {
    this.cachedLicenseKey = licenseKey;
    // A null or empty key removes both entries, so later checks see no cached license at all.
    if (StringUtils.isEmpty(licenseKey)) {
      props.remove(prefKeyForLicense());
      props.remove(prefKeyForCacheTimestamp());
    } else {
      cachedOn = System.currentTimeMillis();
      props.put(prefKeyForLicense(), licenseKey);
      props.put(prefKeyForCacheTimestamp(), String.valueOf(cachedOn));
    }
    // Persists either the removal or the new pair.
    props.save(null);
  }

  private String prefKeyForLicense() {
    return "com.nortetix.license." + params.registration.getStoreNumber() + ".license";
  }

  private String prefKeyForCacheTimestamp() {
    return "com.nortetix.license." + params.registration.getStoreNumber() + ".cachedOn";
  }
}
