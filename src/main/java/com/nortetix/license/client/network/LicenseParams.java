/*
 * An immutable pair of public final fields, handed together to the network licence checks.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

/**
 * What the network licence checks work with: the registration being checked, and how many days it
 * may go on working from its cached licence without reaching the licence server (0: not at all).
 */
public class LicenseParams {
  /**
   * The registration whose name and key the checks read.
   */
  public final Registration registration;
  public final int maxDaysOffline;

  public LicenseParams(final Registration registration, final int maxDaysOffline) {
    this.registration = registration;
    this.maxDaysOffline = maxDaysOffline;
  }
}
