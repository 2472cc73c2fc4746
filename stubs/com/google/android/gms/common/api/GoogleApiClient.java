// Stand-in for Google Play services (com.google.android.gms:play-services-base 11.x), which no registry serves:
// without Play services the client never connects; a connect attempt reports SERVICE_MISSING to the
// OnConnectionFailedListener.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public abstract void connect();

    public abstract void disconnect();

    public abstract void stopAutoManage(@NonNull FragmentActivity activity);

    public abstract void unregisterConnectionCallbacks(@NonNull ConnectionCallbacks listener);

    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private OnConnectionFailedListener failedListener;
        private boolean autoManage;

        public Builder(@NonNull Context context) {
        }

        public Builder addConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder enableAutoManage(@NonNull FragmentActivity activity,
                                        @Nullable OnConnectionFailedListener listener) {
            this.autoManage = true;
            this.failedListener = listener;
            return this;
        }

        public Builder addApi(@NonNull Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            UnavailableClient client = new UnavailableClient(callbacks, failedListener);
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }

    private static final class UnavailableClient extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private OnConnectionFailedListener failedListener;

        UnavailableClient(List<ConnectionCallbacks> callbacks, OnConnectionFailedListener failedListener) {
            this.callbacks = new ArrayList<>(callbacks);
            this.failedListener = failedListener;
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void connect() {
            final OnConnectionFailedListener listener = failedListener;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() ->
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING)));
            }
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void stopAutoManage(@NonNull FragmentActivity activity) {
            failedListener = null;
        }

        @Override
        public void unregisterConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
            callbacks.remove(listener);
        }
    }
}
