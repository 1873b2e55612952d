// Stand-in for Google Play services (Google+): the person and account name are the client's chosen account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    private Plus() {
    }

    public static final class PeopleApi {
        public static Person getCurrentPerson(GoogleApiClient client) {
            final String accountName = client.getAccountName();
            if (accountName == null) {
                return null;
            }
            return new Person() {
                @Override
                public String getId() {
                    return accountName;
                }

                @Override
                public String getDisplayName() {
                    return accountName;
                }
            };
        }
    }

    public static final class AccountApi {
        public static String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }
}
