package com.norlanex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;

import org.junit.Test;

public class AuthTokenJobsTest extends LinkHostTestBase {
    @Test
    public void initializeReadsTheManifestSettings() {
        assertEquals(ACCESS_TOKEN, AimingLinkGlobal.getInstance().getLinkAccessToken());
        assertEquals("game items", AimingLinkGlobal.getInstance().getItemDisplayName());
    }

    @Test
    public void requestLinkAuthTokenFetchesOnceThenLoadsTheStoredToken() throws Exception {
        String token = requestToken();
        assertNotNull(token);
        assertNotEquals("", token);
        assertEquals(token, AimingLinkAuth.getLinkAuthToken(activity));
        assertEquals(token, requestToken());
    }
}
