/*
 * knock resolves the host once, then runs each step in order on an io thread. After every step it
 * emits a KnockProgress with running totals, delivered to the KnockListener on the Android main
 * thread. A step failing with an IOException counts as an error and the sequence continues.
 * Cancelling the subscription stops it before the next step.
 */
package com.server.auditor.ssh.client.portknocking;

import org.reactivestreams.Subscription;

import java.io.IOException;
import java.net.InetAddress;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Sends a knock sequence (TCP connect attempts, UDP datagrams, pauses) to a host, one step after another,
 * off the main thread, and reports the progress to a {@link KnockListener} on the main thread.
 */
public class PortKnocker {

    private final String host;

    public PortKnocker(String host) {
        this.host = host;
    }

    public void knock(KnockListener listener, Knock... knocks) {
        Flowable.<KnockProgress>create(emitter -> {
            InetAddress address;
            try {
                address = InetAddress.getByName(host);
            } catch (IOException e) {
                // A host that cannot be resolved ends the flow with onError before any step runs.
                // tryOnError does not throw if the subscriber is already gone.
                emitter.tryOnError(e);
                return;
            }
            // The totals accumulate. For three knocks where only the second fails, the listener
            // gets (1,0), then (1,1), then (2,1).
            int completed = 0;
            int errors = 0;
            for (Knock knock : knocks) {
                if (emitter.isCancelled()) {
                    return;
                }
                try {
                    knock.knock(address);
                    completed++;
                } catch (IOException e) {
                    // A failure caused by cancellation is not counted or reported.
                    if (emitter.isCancelled()) {
                        return;
                    }
                    errors++;
                }
                emitter.onNext(new KnockProgress(knock.getType(), completed, errors));
            }
            emitter.onComplete();
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener);
    }

    static class KnockProgress {
        final KnockType type;
        final int completed;
        final int errors;

        KnockProgress(KnockType type, int completed, int errors) {
            this.type = type;
            this.completed = completed;
            this.errors = errors;
        }
    }

    public static class KnockListener implements FlowableSubscriber<KnockProgress> {

        @Override
        public void onSubscribe(Subscription s) {
            // Asks for every item at once, so the buffering strategy never holds progress back.
            s.request(Long.MAX_VALUE);
        }

        @Override
        public final void onNext(KnockProgress progress) {
            onKnocked(progress.type, progress.completed, progress.errors);
        }

        /**
         * Override this, not onNext, which is final. The same goes for onCompleted.
         */
        public void onKnocked(KnockType type, int completed, int errors) {
        }

        /**
         * A resolution error is dropped unless a subclass overrides this.
         */
        @Override
        public void onError(Throwable e) {
        }

        @Override
        public final void onComplete() {
            onCompleted();
        }

        public void onCompleted() {
        }
    }
}
