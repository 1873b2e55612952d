// Stand-in for the Twitter SDK: the kit started through Fabric.with.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
    private final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public static Twitter getInstance() {
        Twitter twitter = Fabric.getKit(Twitter.class);
        if (twitter == null) {
            throw new IllegalStateException("Must start Fabric with Twitter");
        }
        return twitter;
    }

    public String getVersion() {
        return "stand-in";
    }
}
