/*
 * Caches one provider per type for each activity, creating each on first use, so the provider that
 * starts a sign-in is the same object that later gets the activity's result. getProvider fills the
 * cache and dispatch only reads it, so an activity that never asked for a provider has nothing
 * dispatched. Weak keys let an activity's entry go once nothing else references the activity.
 */
package com.norlanex.link.auth;

import android.app.Activity;
import android.content.Intent;

import com.norlanex.link.auth.provider.FacebookProvider;
import com.norlanex.link.auth.provider.GoogleProvider;
import com.norlanex.link.auth.provider.Provider;
import com.norlanex.link.auth.provider.ProviderType;
import com.norlanex.link.auth.provider.TwitterProvider;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one provider of each type per activity, so that an activity result reaches the instance
 * that started the login.
 */
public class ActivityResultDispatcher {
    /**
     * This map is static, so it is shared by every activity for the life of the process; its keys
     * are held weakly.
     */
    private static final Map<Activity, EnumMap<ProviderType, Provider>> providers =
            new WeakHashMap<Activity, EnumMap<ProviderType, Provider>>();

    public static Provider getProvider(Activity activity, ProviderType type) {
        EnumMap<ProviderType, Provider> activityProviders = providers.get(activity);
        if (activityProviders == null) {
            activityProviders = new EnumMap<ProviderType, Provider>(ProviderType.class);
            providers.put(activity, activityProviders);
        }
        Provider provider = activityProviders.get(type);
        // A provider is built only on the first request; later calls with the same activity and
        // type return that same instance.
        if (provider == null) {
            switch (type) {
                case FACEBOOK:
                    provider = new FacebookProvider(activity);
                    break;
                case TWITTER:
                    provider = new TwitterProvider(activity);
                    break;
                // GOOGLE, and any type not named above, gets a GoogleProvider.
                default:
                    provider = new GoogleProvider(activity);
            }
            activityProviders.put(type, provider);
        }
        return provider;
    }

    public static void dispatch(Activity activity, int requestCode, int resultCode, Intent data) {
        EnumMap<ProviderType, Provider> activityProviders = providers.get(activity);
        if (activityProviders == null) {
            return;
        }
        // Every cached provider of the activity sees every result, whatever the request code, so
        // each provider has to pick out the codes it issued.
        for (Provider provider : activityProviders.values()) {
            provider.onActivityResult(requestCode, resultCode, data);
        }
    }
}
