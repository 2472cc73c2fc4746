// Stand-in for Google Play services (com.google.android.gms:play-services-basement 11.x), which no registry serves.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public interface ResultCallback<R extends Result> {

    void onResult(@NonNull R result);
}
