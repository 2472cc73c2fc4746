// Stand-in for android.arch.lifecycle.ViewModelProviders (lifecycle extensions 1.1.x), not served by any registry:
// the ViewModels of an activity or fragment live in a retained HolderFragment, so they survive configuration changes.
package android.arch.lifecycle;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class ViewModelProviders {

    @NonNull
    public static ViewModelProvider of(@NonNull Fragment fragment) {
        // There are no factory overloads here, unlike the real class.
        return new ViewModelProvider(HolderFragment.holderFragmentFor(fragment).getViewModelStore());
    }

    @NonNull
    public static ViewModelProvider of(@NonNull FragmentActivity activity) {
        return new ViewModelProvider(HolderFragment.holderFragmentFor(activity).getViewModelStore());
    }
}
