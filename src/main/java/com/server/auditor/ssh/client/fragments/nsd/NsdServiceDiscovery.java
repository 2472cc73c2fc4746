/*
 * Discovers services on the local network, one service type at a time, and resolves each found
 * service before passing it to an external listener on the main thread. startDiscovery chains each
 * type into a discovery Observable, and concatMap moves to the next type only after the previous
 * one completes. That happens 4 seconds after the last found service, when discovery stops, or on
 * a failure. Found services are then resolved one at a time. The discoveryListener field, the
 * failure counter and the Handler are shared across these steps, and cancel or a 15-second gap
 * between results ends the whole search.
 */
package com.server.auditor.ssh.client.fragments.nsd;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class NsdServiceDiscovery {

    private final NsdManager nsdManager;
    /**
     * Kept so cancel can dispose the running chain.
     */
    private Disposable subscription;
    /**
     * Overwritten for each service type, so stopDiscovery always targets the most recent type's
     * listener.
     */
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager.DiscoveryListener externalListener;
    /**
     * Counts over this object's whole life and is never reset in this class; once it passes 50,
     * each further failure stops the current discovery.
     */
    private int resolveFailures = 0;
    /**
     * Bound to the looper of the thread that constructs this object; the 4-second timeouts run
     * there.
     */
    private Handler handler = new Handler();

    NsdServiceDiscovery(Context context) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Completing the emitter is what lets concatMap start the next service type, so each path
     * below ends in onComplete.
     */
    private void discoverService(final String serviceType, final ObservableEmitter<FoundService> emitter) {
        discoveryListener = new NsdManager.DiscoveryListener() {

            // The single pending inactivity timeout, or null when none is scheduled.
            Runnable timeoutRunnable = null;

            @Override
            public void onDiscoveryStarted(String s) {
                timber.log.Timber.d("Service discovery started");
                if (externalListener != null) {
                    externalListener.onDiscoveryStarted(s);
                }
            }

            // Stops discovery and completes the emitter when no further service is found within 4 seconds.
            private void restartTimeout() {
                // Removing the old runnable keeps only one pending, so the 4 seconds count from
                // the latest find. Example: finds at 0 s and 3 s complete the type at about 7 s.
                // With no find at all, no timeout is scheduled here.
                if (timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                }
                timeoutRunnable = () -> {
                    timeoutRunnable = null;
                    stopDiscovery();
                    emitter.onComplete();
                };
                handler.postDelayed(timeoutRunnable, 4000);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                restartTimeout();
                timber.log.Timber.d("Service discovery success %s", serviceInfo);
                // Here the service type is stored as the FoundService name; the resolve step
                // carries it forward.
                emitter.onNext(new FoundService(serviceInfo, serviceType));
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                timber.log.Timber.e("service lost %s", service);
            }

            @Override
            public void onDiscoveryStopped(String s) {
                timber.log.Timber.v("Discovery stopped: %s", s);
                // Cancels the pending timeout so it cannot stop or complete the type a second
                // time.
                if (timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                    timeoutRunnable = null;
                }
                emitter.onComplete();
            }

            @Override
            public void onStartDiscoveryFailed(String s, int errorCode) {
                timber.log.Timber.e("Discovery failed: Error code: %d", errorCode);
                // Completing first lets the search move on to the next type. Any exception from
                // the stop call goes to Crashlytics and is not rethrown.
                emitter.onComplete();
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onStopDiscoveryFailed(String s, int errorCode) {
                timber.log.Timber.e("Discovery failed: Error code: %d", errorCode);
                emitter.onComplete();
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        };

        // The field is assigned before this call, so stopDiscovery can reach the listener as soon
        // as discovery is running.
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    @NonNull
    private Function<FoundService, ObservableSource<FoundService>> resolveServices() {
        // Each found service becomes an Observable that emits its resolved info once, or nothing
        // on failure, and completes either way. Because concatMap is used, only one resolve is in
        // flight at a time.
        return foundService -> Observable.create((ObservableOnSubscribe<FoundService>) emitter -> nsdManager.resolveService(foundService.serviceInfo, new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                timber.log.Timber.e("Resolve failed %d", errorCode);
                resolveFailures++;
                // Stopping discovery leads to onDiscoveryStopped, which completes the current
                // type.
                if (resolveFailures > 50) {
                    stopDiscovery();
                }
                emitter.onComplete();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                timber.log.Timber.v("Resolve Succeeded. %s", serviceInfo);
                emitter.onNext(new FoundService(serviceInfo, foundService.serviceName));
                emitter.onComplete();
            }
        }));
    }

    void cancel() {
        try {
            stopDiscovery();
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
            subscription = null;
        } catch (Exception ignored) {}
    }

    void startDiscovery(NsdManager.DiscoveryListener listener, @NonNull List<String> serviceTypes) {
        // Receives each resolved service and a final onDiscoveryStopped(""), where the empty
        // string marks the end of the whole search rather than of one type.
        this.externalListener = listener;
        try {
            // Example: with the built-in list, ssh discovery runs to completion before workstation
            // starts, then telnet.
            subscription = Observable.fromArray(serviceTypes.toArray(new String[0]))
                    .concatMap(new Function<String, ObservableSource<FoundService>>() {
                        @Override
                        public ObservableSource<FoundService> apply(String serviceType) throws Exception {
                            return Observable.create((ObservableOnSubscribe<FoundService>) emitter -> discoverService(serviceType, emitter));
                        }
                    })
                    .concatMap(resolveServices())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .timeout(15, TimeUnit.SECONDS)
                    .subscribe(foundService -> {
                        if (externalListener != null) {
                            externalListener.onServiceFound(foundService.serviceInfo);
                        }
                    }, throwable -> {
                        stopDiscovery();
                        if (externalListener != null) {
                            externalListener.onDiscoveryStopped("");
                        }
                    }, () -> {
                        if (externalListener != null) {
                            externalListener.onDiscoveryStopped("");
                        }
                    });
        } catch (Exception ignored) {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
            subscription = null;
        }
    }

    /**
     * Acts only on the latest listener; exceptions are swallowed.
     */
    void stopDiscovery() {
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (Exception ignored) {
        }
    }

    /**
     * Pairs platform service info with the service type string it was found under.
     */
    class FoundService {
        NsdServiceInfo serviceInfo;
        String serviceName;

        FoundService(NsdServiceInfo serviceInfo, String serviceName) {
            this.serviceInfo = serviceInfo;
            this.serviceName = serviceName;
        }
    }

}
