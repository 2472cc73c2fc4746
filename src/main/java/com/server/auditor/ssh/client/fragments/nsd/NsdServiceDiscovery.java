package com.server.auditor.ssh.client.fragments.nsd;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import c.b.b.b_2;
import c.b.d.e_2;
import c.b.g_2;
import c.b.h_2;
import c.b.i_2;
import c.b.j_2;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class NsdServiceDiscovery {

    private final NsdManager nsdManager;
    private b_2 subscription;
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager.DiscoveryListener externalListener;
    private int resolveFailures = 0;
    private Handler handler = new Handler();

    NsdServiceDiscovery(Context context) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    private void discoverService(final String serviceType, final h_2<FoundService> emitter) {
        discoveryListener = new NsdManager.DiscoveryListener() {

            Runnable timeoutRunnable = null;

            @Override
            public void onDiscoveryStarted(String s) {
                k.a.a_2.b("Service discovery started");
                if (externalListener != null) {
                    externalListener.onDiscoveryStarted(s);
                }
            }

            // Stops discovery and completes the emitter when no further service is found within 4 seconds.
            private void restartTimeout() {
                if (timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                }
                timeoutRunnable = () -> {
                    timeoutRunnable = null;
                    stopDiscovery();
                    emitter.r_();
                };
                handler.postDelayed(timeoutRunnable, 4000);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                restartTimeout();
                k.a.a_2.b("Service discovery success %s", serviceInfo);
                emitter.a(new FoundService(serviceInfo, serviceType));
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                k.a.a_2.e("service lost %s", service);
            }

            @Override
            public void onDiscoveryStopped(String s) {
                k.a.a_2.a("Discovery stopped: %s", s);
                if (timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                    timeoutRunnable = null;
                }
                emitter.r_();
            }

            @Override
            public void onStartDiscoveryFailed(String s, int errorCode) {
                k.a.a_2.e("Discovery failed: Error code: %d", errorCode);
                emitter.r_();
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onStopDiscoveryFailed(String s, int errorCode) {
                k.a.a_2.e("Discovery failed: Error code: %d", errorCode);
                emitter.r_();
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        };

        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    @NonNull
    private e_2<FoundService, j_2<FoundService>> resolveServices() {
        return foundService -> g_2.a((i_2<FoundService>) emitter -> nsdManager.resolveService(foundService.serviceInfo, new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                k.a.a_2.e("Resolve failed %d", errorCode);
                resolveFailures++;
                if (resolveFailures > 50) {
                    stopDiscovery();
                }
                emitter.r_();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                k.a.a_2.a("Resolve Succeeded. %s", serviceInfo);
                emitter.a(new FoundService(serviceInfo, foundService.serviceName));
                emitter.r_();
            }
        }));
    }

    void cancel() {
        try {
            stopDiscovery();
            if (subscription != null && !subscription.b()) {
                subscription.a();
            }
            subscription = null;
        } catch (Exception ignored) {}
    }

    void startDiscovery(NsdManager.DiscoveryListener listener, @NonNull List<String> serviceTypes) {
        this.externalListener = listener;
        try {
            subscription = g_2.a(serviceTypes.toArray(new String[0]))
                    .a(new e_2<String, j_2<FoundService>>() {
                        @Override
                        public j_2<FoundService> a(String serviceType) throws Exception {
                            return g_2.a((i_2<FoundService>) emitter -> discoverService(serviceType, emitter));
                        }
                    })
                    .a(resolveServices())
                    .b(c.b.h.a_2.b())
                    .a(c.b.a.b.a_2.a())
                    .a(15, TimeUnit.SECONDS)
                    .a(foundService -> {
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
            if (subscription != null && !subscription.b()) {
                subscription.a();
            }
            subscription = null;
        }
    }

    void stopDiscovery() {
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (Exception ignored) {
        }
    }

    class FoundService {
        NsdServiceInfo serviceInfo;
        String serviceName;

        FoundService(NsdServiceInfo serviceInfo, String serviceName) {
            this.serviceInfo = serviceInfo;
            this.serviceName = serviceName;
        }
    }

}
