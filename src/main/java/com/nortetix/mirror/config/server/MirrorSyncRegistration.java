/*
 * Registers the current application instance with the license client, requiring a license key.
 * Also formats license details as text with the variant name and registrant.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;

import java.util.logging.Logger;

public class MirrorSyncRegistration extends Registration {
	
	private final static Logger log = Logger.getLogger(MirrorSyncRegistration.class.getName());
	
	
	public MirrorSyncRegistration() {
		super(DeploymentInfo.getApplicationInstance());
        setRequireLicenseKey(true);
	}

	@Override
	public String getLicenseInfo(License license, long expirationDate) {
		// The text starts and ends with a newline. For example, variant V registered to R gives
		// "\nType: V\nRegistered To: R\n".
		StringBuilder info = new StringBuilder();
		info.append("\n");
		info.append("Type: ");
		info.append(license.getVariantName());
		info.append("\nRegistered To: ");
		info.append(license.getRegisteredTo());
		info.append("\n");

		return info.toString();
	}

}
