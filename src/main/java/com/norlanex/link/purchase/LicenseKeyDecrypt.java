// The public licence key is configured hidden. No working decoder is written here: the configured value is handed on as it stands.
package com.norlanex.link.purchase;

public class LicenseKeyDecrypt {
    public static String decodePublicLicenseKey(String encodedKey) {
        return encodedKey;
    }
}
