/*
 * Reads string settings from the app's manifest meta-data and memoizes each in a static map keyed
 * by meta-data name. The getters go through readConfigWithCache, which calls readMetaData only the
 * first time a key is asked for. Later calls return the cached value whatever Context they pass. A
 * missing value or a failed lookup comes back as an empty string, never null, so callers can trim
 * without a null check.
 */
package com.norlanex.link.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

import junit.framework.Assert;

public class AimingLinkResource {
    /*************************
     * Properties
     *************************/
    private static HashMap<String, String> cache = new HashMap<>();

    /*************************
     * Public
     *************************/
    public static String getItemDisplayName(Context context) {
        String itemDisplayName = readConfigWithCache(context, "com.norlanex.link.purchase.ItemDisplayName");
        // Blank or whitespace-only config falls back to a fixed label.
        if (itemDisplayName.trim().isEmpty()) {
            itemDisplayName = "[課金アイテム]";
        }

        return itemDisplayName;
    }

    public static String getLinkAccessToken(Context context) {
        return readConfigWithCache(context, "com.norlanex.link.LinkAccessToken");
    }

    public static String getLinkUrlBase(Context context) {
        return readConfigWithCache(context, "com.norlanex.link.LinkUrlBase");
    }

    public static boolean getNeedDeleteLAT(Context context) {
        String value = readConfigWithCache(context, "com.norlanex.link.DeleteAuthToken").trim();
        // Boolean.parseBoolean is true only for "true", ignoring case. A missing key gives "" and
        // so false.
        return Boolean.parseBoolean(value);
    }

    public static String readConfigWithCache(Context context, String key) {
        if (!cache.containsKey(key)) {
            String value = readMetaData(context, key);
            cache.put(key, value);
        }

        return cache.get(key);
    }

    /*************************
     * Private
     *************************/
    private static String readMetaData(Context context, String key) {
        String value = "";
        try {
            ApplicationInfo aInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = aInfo.metaData;
            // If the manifest has no meta-data at all, metaData is null and this throws, which the
            // catch below turns into "".
            value = bundle.getString(key);
            if (TextUtils.isEmpty(value)) {
                // This branch runs for null or "". Only null makes the assertion throw
                // AssertionError with this message, which is caught and logged below; "" passes
                // through.
                Assert.assertNotNull("Set " + key + " value in AndroidManifest.xml", value);
                // 存在しない場合、nullだとそのReaderでアクセスするたびにNullチェックしないといけないので、空文字で統一しとく。
                value = "";
            }
        } catch (Exception | AssertionError e){
            // Covers a missing package, a null bundle and the assertion alike: each is logged and
            // yields "".
            AimingLinkLogger.error("LinkLib", e.toString());
            value = "";
        }

        return value;
    }
}
