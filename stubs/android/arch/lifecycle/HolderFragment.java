// Stand-in for android.arch.lifecycle.HolderFragment (lifecycle extensions 1.1.x), not served by any registry:
// a headless retained fragment that keeps the ViewModelStore of its activity or parent fragment and clears it when
// that is destroyed for good.
package android.arch.lifecycle;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

public class HolderFragment extends Fragment {

    static final String HOLDER_TAG = "android.arch.lifecycle.state.StateProviderHolderFragment";

    // Holders added but not yet attached, so that a second lookup in the same frame finds the same holder
    private static final Map<FragmentActivity, HolderFragment> notCommittedActivityHolders = new HashMap<>();
    private static final Map<Fragment, HolderFragment> notCommittedFragmentHolders = new HashMap<>();

    private final ViewModelStore viewModelStore = new ViewModelStore();

    public HolderFragment() {
        setRetainInstance(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment parent = getParentFragment();
        if (parent != null) {
            notCommittedFragmentHolders.remove(parent);
        } else {
            notCommittedActivityHolders.remove(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewModelStore.clear();
    }

    ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    static HolderFragment holderFragmentFor(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        HolderFragment holder = findHolderFragment(fm);
        if (holder != null) {
            return holder;
        }
        holder = notCommittedActivityHolders.get(activity);
        if (holder != null) {
            return holder;
        }
        holder = new HolderFragment();
        fm.beginTransaction().add(holder, HOLDER_TAG).commitAllowingStateLoss();
        // The library also drops this entry when the activity is destroyed before the holder's
        // onCreate runs; this stub removes it only in onCreate.
        notCommittedActivityHolders.put(activity, holder);
        return holder;
    }

    static HolderFragment holderFragmentFor(Fragment parentFragment) {
        FragmentManager fm = parentFragment.getChildFragmentManager();
        HolderFragment holder = findHolderFragment(fm);
        if (holder != null) {
            return holder;
        }
        holder = notCommittedFragmentHolders.get(parentFragment);
        if (holder != null) {
            return holder;
        }
        holder = new HolderFragment();
        fm.beginTransaction().add(holder, HOLDER_TAG).commitAllowingStateLoss();
        // Likewise for a parent fragment destroyed before the holder is created: only onCreate
        // removes the entry here.
        notCommittedFragmentHolders.put(parentFragment, holder);
        return holder;
    }

    private static HolderFragment findHolderFragment(FragmentManager manager) {
        if (manager.isDestroyed()) {
            throw new IllegalStateException("Can't access ViewModels from onDestroy");
        }
        Fragment fragmentByTag = manager.findFragmentByTag(HOLDER_TAG);
        if (fragmentByTag != null && !(fragmentByTag instanceof HolderFragment)) {
            throw new IllegalStateException("Unexpected fragment instance was returned by HOLDER_TAG");
        }
        return (HolderFragment) fragmentByTag;
    }
}
