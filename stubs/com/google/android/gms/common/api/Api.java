// Stand-in for Google Play services (com.google.android.gms:play-services-base 11.x), which no registry serves.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
