// Stand-in for android.arch.lifecycle.Transformations (lifecycle livedata 1.1.x), not served by any registry.
package android.arch.lifecycle;

import android.arch.core.util.Function;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Only switchMap is offered here. The real Transformations also has map.
 */
public class Transformations {

    private Transformations() {
    }

    public static <X, Y> LiveData<Y> switchMap(@NonNull LiveData<X> trigger,
                                               @NonNull final Function<X, LiveData<Y>> func) {
        final MediatorLiveData<Y> result = new MediatorLiveData<>();
        result.addSource(trigger, new Observer<X>() {
            LiveData<Y> source;

            @Override
            public void onChanged(@Nullable X x) {
                LiveData<Y> newLiveData = func.apply(x);
                if (source == newLiveData) {
                    return;
                }
                if (source != null) {
                    result.removeSource(source);
                }
                source = newLiveData;
                if (source != null) {
                    result.addSource(source, new Observer<Y>() {
                        @Override
                        public void onChanged(@Nullable Y y) {
                            result.setValue(y);
                        }
                    });
                }
            }
        });
        return result;
    }
}
