// Stand-in for Google Play services (com.google.android.gms:play-services-base 11.x), which no registry serves.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.support.annotation.NonNull;

public abstract class ResolvingResultCallbacks<R extends Result> implements ResultCallback<R> {

    private final Activity activity;
    private final int requestCode;

    protected ResolvingResultCallbacks(@NonNull Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onResult(@NonNull R result) {
        Status status = result.getStatus();
        if (status.isSuccess()) {
            onSuccess(result);
        } else if (status.hasResolution()) {
            try {
                status.startResolutionForResult(activity, requestCode);
            } catch (android.content.IntentSender.SendIntentException e) {
                onUnresolvableFailure(new Status(8));
            }
        } else {
            onUnresolvableFailure(status);
        }
    }

    public abstract void onSuccess(@NonNull R result);

    public abstract void onUnresolvableFailure(@NonNull Status status);
}
