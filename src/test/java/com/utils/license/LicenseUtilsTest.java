/*
 * Each candidate, from the device's own activation key to an empty string and null, must fail
 * checkLicense.
 */
package com.utils.license;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LicenseUtilsTest {

	@Test
	public void refusesKeysNotMadeForTheDevice() {
		for (String key : new String[] { LicenseUtils.getActivationKey(), "7A3F-91C2-44E0-B8D5", "{\"knx\":true}", "", null })
			assertFalse(key, LicenseUtils.checkLicense(key).isValid());
	}
}
