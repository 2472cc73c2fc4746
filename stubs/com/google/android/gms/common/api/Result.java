// Stand-in for Google Play services (com.google.android.gms:play-services-basement 11.x), which no registry serves.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
