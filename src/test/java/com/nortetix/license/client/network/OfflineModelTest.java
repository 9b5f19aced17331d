/*
 * Checks how OfflineModel caches a license key in a properties file. With nothing cached,
 * checkRegistration(true) demands a network connection. cacheLicense writes the key and its cache
 * time under store-7 names. A new model over the re-read file still decodes the cached key, so a
 * made-up key is rejected even though it is handed to the shared Registration. Caching null
 * empties the file.
 */
package com.nortetix.license.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.OfflineLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.util.PropertiesHolder;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineModelTest {

  @Test
  void cachesTheKeyWithItsTimeAndStillChecksItWhenReadBack(@TempDir File dir) throws Exception {
    Properties deployment = new Properties();
    deployment.setProperty("storeNumber", "7");
    Registration registration = new Registration(new DeploymentInfo(deployment));
    LicenseParams params = new LicenseParams(registration, 30);
    File file = new File(dir, "license.properties");
    OfflineModel model = new OfflineModel(params, new PropertiesHolder(file));

    OfflineLicenseException offline = assertThrows(OfflineLicenseException.class, () -> model.checkRegistration(true));
    assertEquals("You must have a network connection when you use this software for the first time.", offline.getMessage());

    // Taken before caching, so the stored time must be no earlier than this.
    long before = System.currentTimeMillis();
    model.cacheLicense("DNOTAREALKEY");
    // Reading the file again proves cacheLicense wrote to disk, not only to the holder in memory.
    PropertiesHolder saved = new PropertiesHolder(file);
    assertEquals("DNOTAREALKEY", saved.getProperty("com.nortetix.license.7.license"));
    assertTrue(Long.parseLong(saved.getProperty("com.nortetix.license.7.cachedOn")) >= before);

    // A fresh model over the re-read holder acts like a later run that reads the cache back.
    InvalidLicenseException invalid = assertThrows(InvalidLicenseException.class, () -> new OfflineModel(params, saved).checkRegistration(true));
    assertTrue(invalid.getMessage().startsWith("Invalid license string."), invalid.getMessage());
    // The cached key reached the shared registration even though it failed to decode.
    assertEquals("DNOTAREALKEY", registration.getLicenseKey());

    // Null removes both the key and its time, leaving no properties at all.
    model.cacheLicense(null);
    assertTrue(new PropertiesHolder(file).isEmpty());
  }
}
