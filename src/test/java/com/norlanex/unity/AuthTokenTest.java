/*
 * Checks that initialize reads the app manifest's link settings and that a fetched link token is
 * afterwards served from storage. The fallback test clears the resource cache by reflection before
 * and after. That way a cached value neither hides the removed setting nor carries into other
 * tests.
 */
package com.norlanex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkResource;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class AuthTokenTest extends LinkHostTestBase {
    @Test
    public void initializeReadsTheManifestSettings() {
        assertEquals(ACCESS_TOKEN, AimingLinkGlobal.getInstance().getLinkAccessToken());
        assertEquals("game items", AimingLinkGlobal.getInstance().getItemDisplayName());
    }

    @Test
    public void initializeFallsBackWhenTheItemNameIsNotSet() throws Exception {
        Field field = AimingLinkResource.class.getDeclaredField("cache");
        field.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) field.get(null);
        cache.clear();
        try {
            // Removing the meta-data key from the installed package info makes the next initialize
            // treat the setting as unset.
            shadowOf(getApplication().getPackageManager()).getInternalMutablePackageInfo(getApplication()
                    .getPackageName()).applicationInfo.metaData.remove("com.norlanex.link.purchase.ItemDisplayName");
            AimingLinkAuth.initialize(activity);
            // With the key absent, initialize falls back to this built-in display name.
            assertEquals("[課金アイテム]", AimingLinkGlobal.getInstance().getItemDisplayName());
        } finally {
            cache.clear();
        }
    }

    @Test
    public void requestLinkAuthTokenFetchesOnceThenLoadsTheStoredToken() throws Exception {
        String token = requestToken();
        assertNotNull(token);
        assertNotEquals("", token);
        assertEquals(token, AimingLinkAuth.getLinkAuthToken(activity));
        // A second request returns the same token, so the stored token is reused instead of a new
        // one being fetched.
        assertEquals(token, requestToken());
    }
}
