// Stand-in for android.arch.lifecycle.ViewModelProvider (lifecycle viewmodel 1.1.x), not served by any registry:
// hands out the ViewModel of a class from the store, creating it with its no-argument constructor the first time.
package android.arch.lifecycle;

import android.support.annotation.NonNull;

public class ViewModelProvider {

    private static final String DEFAULT_KEY = "android.arch.lifecycle.ViewModelProvider.DefaultKey";

    private final ViewModelStore viewModelStore;

    ViewModelProvider(@NonNull ViewModelStore store) {
        this.viewModelStore = store;
    }

    @NonNull
    public <T extends ViewModel> T get(@NonNull Class<T> modelClass) {
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        return get(DEFAULT_KEY + ":" + canonicalName, modelClass);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ViewModel> T get(@NonNull String key, @NonNull Class<T> modelClass) {
        ViewModel viewModel = viewModelStore.get(key);
        if (modelClass.isInstance(viewModel)) {
            return (T) viewModel;
        }
        try {
            // Always the no-argument constructor: the library's default factory from
            // ViewModelProviders.of also builds AndroidViewModel subclasses with their Application
            // constructor.
            viewModel = modelClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
        viewModelStore.put(key, viewModel);
        return (T) viewModel;
    }
}
