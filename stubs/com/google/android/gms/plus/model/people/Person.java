// Stand-in for Google Play services: the signed-in person.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();
}
