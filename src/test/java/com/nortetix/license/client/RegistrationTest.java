/*
 * Checks that Registration never accepts a key it cannot decode, whether the key is entered or
 * loaded. Both tests use store number 7 and require a license key. A made-up key passed to
 * register throws and is not kept, so checkLicense reports that no key was entered. A bad key read
 * from stored properties is kept as text, but it yields no License, and checkLicense throws with
 * that key attached.
 */
package com.nortetix.license.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.util.PropertiesHolder;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistrationTest {

    /**
     * Store number 7 also appears in the property names read by the second test.
     */
    private static Registration requiringKey() {
        Properties deployment = new Properties();
        deployment.setProperty("storeNumber", "7");
        Registration registration = new Registration(new DeploymentInfo(deployment));
        registration.setRequireLicenseKey(true);
        return registration;
    }

    @Test
    void aMadeUpKeyIsRefusedAndTheRegistrationStaysUnlicensed() {
        Registration registration = requiringKey();
        InvalidLicenseException e = assertThrows(InvalidLicenseException.class, () -> registration.register("Example Corp", "DNOTAREALKEY"));
        assertTrue(e.getMessage().startsWith("Invalid license string. Verify that it was copied properly"), e.getMessage());
        // The refused key leaves no trace: the registration still holds no key.
        assertNull(registration.getLicenseKey());
        InvalidLicenseException unlicensed = assertThrows(InvalidLicenseException.class, registration::checkLicense);
        assertEquals("A license key is required, but none has been entered.", unlicensed.getMessage());
    }

    @Test
    void aStoredKeyIsCheckedAgainWhenLoaded(@TempDir File dir) throws Exception {
        PropertiesHolder props = new PropertiesHolder(new File(dir, "settings.properties"));
        // The property names carry store number 7, matching requiringKey's deployment, so load
        // finds them.
        props.setProperty("com.nortetix.license.7.registeredTo", "Example Corp");
        props.setProperty("com.nortetix.license.7.licenseKey", "CAAAAAAAAAAAAAAAA");
        Registration registration = requiringKey();
        registration.load(props);
        // load keeps the raw key even though it cannot be decoded.
        assertEquals("CAAAAAAAAAAAAAAAA", registration.getLicenseKey());
        // Decoding fails, so there is no License to return.
        assertNull(registration.getLicense(false));
        InvalidLicenseException e = assertThrows(InvalidLicenseException.class, registration::checkLicense);
        // The exception names the stored key, so the message can show the user what was rejected.
        assertEquals("CAAAAAAAAAAAAAAAA", e.getLicenseKey());
    }
}
