// Stand-in for android.arch.lifecycle.MediatorLiveData (lifecycle livedata 1.1.x), not served by any registry;
// Transformations.switchMap is built on it, as in the real library.
package android.arch.lifecycle;

import android.arch.core.internal.SafeIterableMap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public class MediatorLiveData<T> extends MutableLiveData<T> {

    private final SafeIterableMap<LiveData<?>, Source<?>> sources = new SafeIterableMap<>();

    public <S> void addSource(@NonNull LiveData<S> source, @NonNull Observer<S> onChanged) {
        Source<S> e = new Source<>(source, onChanged);
        Source<?> existing = sources.putIfAbsent(source, e);
        if (existing != null && existing.observer != onChanged) {
            throw new IllegalArgumentException("This source was already added with the different observer");
        }
        if (existing != null) {
            return;
        }
        if (hasActiveObservers()) {
            e.plug();
        }
    }

    public <S> void removeSource(@NonNull LiveData<S> toRemove) {
        Source<?> source = sources.remove(toRemove);
        if (source != null) {
            source.unplug();
        }
    }

    @Override
    protected void onActive() {
        for (Map.Entry<LiveData<?>, Source<?>> source : sources) {
            source.getValue().plug();
        }
    }

    @Override
    protected void onInactive() {
        for (Map.Entry<LiveData<?>, Source<?>> source : sources) {
            source.getValue().unplug();
        }
    }

    private static class Source<V> implements Observer<V> {
        final LiveData<V> liveData;
        final Observer<V> observer;
        boolean seenFirst;

        Source(LiveData<V> liveData, final Observer<V> observer) {
            this.liveData = liveData;
            this.observer = observer;
        }

        void plug() {
            liveData.observeForever(this);
        }

        void unplug() {
            liveData.removeObserver(this);
        }

        @Override
        public void onChanged(@Nullable V v) {
            // The library forwards each new version of the source; this stub forwards the first
            // call, then only when v is not the same object as the source's current value.
            if (!seenFirst || liveData.getValue() != v) {
                seenFirst = true;
                observer.onChanged(v);
            }
        }
    }
}
