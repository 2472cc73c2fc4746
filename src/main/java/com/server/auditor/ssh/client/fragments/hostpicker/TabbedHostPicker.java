/*
 * Holds a two-tab pager, a host list and an S3 bucket list, inside the activity's shared tab
 * layout. Host and bucket picks are forwarded to the listeners given to newInstance. The pages are
 * built when the view is created and handed to a state pager adapter. A page-change listener is
 * attached on resume and removed on pause, so only one is registered at a time. When a page is
 * selected, only that page keeps an options menu and the activity menu is rebuilt.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.callbacks.TitledFragment;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsS3Fragment;

import java.util.ArrayList;
import java.util.List;

public class TabbedHostPicker extends Fragment implements TitledFragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Index 0 holds the host list and index 1 the bucket list, matching the titles in
     * getPageTitle.
     */
    private List<Fragment> pages = new ArrayList<>(2);
    private HostPagerAdapter pagerAdapter;
    private HostListFragment.HostSelectionListener hostListener;
    private HostListFragment.BucketSelectionListener bucketListener;

    public static TabbedHostPicker newInstance(@NonNull HostListFragment.HostSelectionListener hostListener,
                                               HostListFragment.BucketSelectionListener bucketListener) {
        Bundle args = new Bundle();
        TabbedHostPicker fragment = new TabbedHostPicker();
        fragment.setArguments(args);
        // Listeners live in fields, not arguments, so a fragment built with the no-argument
        // constructor or restored by the system has none.
        fragment.hostListener = hostListener;
        fragment.bucketListener = bucketListener;
        return fragment;
    }

    private void updateMenuForPage(int selectedPage) {
        // Turning the menu off on every other page keeps a hidden tab's actions out of the
        // toolbar; invalidateOptionsMenu then rebuilds the menu for the selected page.
        for (int index = 0; index < pagerAdapter.getCount(); ++ index) {
            pagerAdapter.getItem(index).setHasOptionsMenu(index == selectedPage);
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_host;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_pager_host_picker_fragment, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.view_pager);

        pages.add(HostListFragment.newInstance(hostListener));
        pages.add(AwsS3Fragment.newInstance(bucketListener));
        // The child fragment manager ties the pages to this fragment's lifecycle rather than the
        // activity's.
        pagerAdapter = new HostPagerAdapter(getChildFragmentManager(), pages);
        viewPager.setAdapter(pagerAdapter);

        // The tab layout belongs to the activity, not this fragment's layout, so it is looked up
        // there and made visible on resume.
        tabLayout = (TabLayout) getActivity().findViewById(
                R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);

        // Only page selection matters; the scroll callbacks are ignored.
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateMenuForPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private static class HostPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        public HostPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Hosts" : "S3 Buckets";
        }
    }
}
