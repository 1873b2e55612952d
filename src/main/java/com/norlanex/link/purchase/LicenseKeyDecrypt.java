package com.norlanex.link.purchase;

/**
 * The store's Base64 public key from the settings. No decoder is written: the configured value is
 * handed on as it stands.
 */
public class LicenseKeyDecrypt {
    public static String decodePublicLicenseKey(String encodedKey) {
        return encodedKey;
    }
}
