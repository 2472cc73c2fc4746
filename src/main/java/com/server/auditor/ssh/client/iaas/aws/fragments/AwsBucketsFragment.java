/*
 * Shows the S3 buckets for the credentials in the activity-scoped AwsCredentialsViewModel, grouped
 * under per-region header rows. Each onResume copies the access and secret key into a Bundle and
 * force-starts loader 1, a BucketListLoader. onLoadFinished rebuilds the shared items list,
 * refreshes the AwsBucketsAdapter and stops the spinner. Pull-to-refresh forces the same loader
 * again, and clicking a row hands its bucket to the navigation listener. The forget-credentials
 * menu action blanks the keys in the view model and swaps back to AwsImportFragment.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.EmptyHintController;
import com.server.auditor.ssh.client.fragments.GridColumnsController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.groups.ColumnSpacingDecoration;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.groups.ItemCheckListener;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment.BucketSelectionListener;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsBucketsAdapter.AwsBucketItem;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.sftp.aws.BucketListLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AwsBucketsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks, ItemActionCallback {

    private MultiSwipeRefreshLayout swipeRefresh;
    private AwsBucketsAdapter adapter;
    private AwsCredentialsViewModel viewModel;

    private EmptyHintController emptyStateHelper = new EmptyHintController();
    private GridColumnsController listHelper = new GridColumnsController();

    /**
     * Row list shared by reference with the adapter. It is cleared and refilled on every load.
     */
    private List<AwsBucketItem> items = new ArrayList<>();
    /**
     * Set only through newInstance, so it is null when the fragment is created any other way, and
     * row clicks then do nothing.
     */
    private BucketSelectionListener navigationListener;

    public static AwsBucketsFragment newInstance(BucketSelectionListener navigationListener) {
        AwsBucketsFragment fragment = new AwsBucketsFragment();
        fragment.navigationListener = navigationListener;
        return fragment;
    }

    private SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return () -> {
            // Relies on loader 1 having been created by initLoader in onResume. The reload uses
            // the bundle given there.
            getLoaderManager().getLoader(1).forceLoad();
        };
    }

    private void openImportFragment() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, AwsImportFragment.newInstance(navigationListener))
                .setTransition(4099)
                .commit();
    }

    /**
     * Returning 0 skips the empty-state view setup in onCreateView. A subclass can return a layout
     * id to enable it.
     */
    protected int getEmptyLayoutId() {
        return 0;
    }

    public void onBucketsLoaded(Loader<List<HostBucketWrapper>> loader, List<HostBucketWrapper> data) {
        Set<String> regions = new HashSet<>();
        items.clear();
        // group the buckets under a header row per region
        for (HostBucketWrapper wrapper : data) {
            String region = wrapper.getS3Connection().getRegionName();
            // A header is added only at a region's first bucket. Data in region order [A, B, A]
            // therefore yields header A, bucket, header B, bucket, bucket.
            if (!regions.contains(region)) {
                items.add(new AwsBucketItem(region));
                regions.add(region);
            }
            items.add(new AwsBucketItem(wrapper));
        }
        adapter.notifyDataSetChanged();

        // The empty hint is updated only after the list is rebuilt, with true when no buckets were
        // loaded.
        emptyStateHelper.update(items.size() == 0, null);
        swipeRefresh.setRefreshing(false);
    }

    protected void setupRecycler(View view) {
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recycler_view);
        final int spaceHorizontalPx =  getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        final int spaceVerticalPx = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        // Spacing between grid cells comes from dimension resources through
        // ColumnSpacingDecoration.
        ColumnSpacingDecoration decoration = new ColumnSpacingDecoration(spaceHorizontalPx, spaceVerticalPx);
        list.addItemDecoration(decoration);
        final int padding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        list.setPadding(padding, padding, padding, padding);

        // The adapter gets the same items list, and this fragment as its click callback.
        adapter = new AwsBucketsAdapter(items, this);
        listHelper.attach(getActivity(), list);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(adapter);
    }

    @Override
    public boolean onItemLongClick(int position, ItemCheckListener state) {
        return false;
    }

    @Override
    public boolean onItemSelect(int position, ItemCheckListener state) {
        return false;
    }

    @Override
    public void onClick(int position, ItemCheckListener state) {
        if (navigationListener != null) {
            // Passes the clicked row's bucket wrapper on.
            navigationListener.onBucketSelected(items.get(position).wrapper);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Scoped to the activity, so this fragment, AwsImportFragment and AwsRegionPickerDialog
        // all see the same keys and region.
        viewModel = ViewModelProviders.of(getActivity()).get(AwsCredentialsViewModel.class);
    }

    @Override
    public Loader<List<HostBucketWrapper>> onCreateLoader(int id, Bundle args) {
        // args is the credentials Bundle passed to initLoader in onResume.
        return new BucketListLoader(getActivity(), args);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.aws_import_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_view_layout, container, false);
        ViewGroup content = (ViewGroup) inflater.inflate(
                R.layout.known_hosts_recycler_fragment,
                (FrameLayout) view.findViewById(R.id.content_frame));
        ViewGroup empty = (ViewGroup) content.findViewById(R.id.empty_view_container);
        if (getEmptyLayoutId() != 0 && empty != null) {
            View emptyLayout = inflater.inflate(getEmptyLayoutId(), empty);
            emptyStateHelper.setContainerView(emptyLayout);
            emptyStateHelper.setHintTextRes(R.string.empty_hint_s3_buckets);
        }

        setupRecycler(view);
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(
                R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        // Only a pull on the recycler view triggers a refresh.
        swipeRefresh.setSwipeableChildren(R.id.recycler_view);
        swipeRefresh.setOnRefreshListener(createRefreshListener());
        return view;
    }

    @Override
    public void onDestroyView() {
        // Releases the grid helper attached in setupRecycler before the view goes away.
        listHelper.release();
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // LoaderCallbacks is implemented raw, so the result arrives as Object. It is cast to the
        // type that onCreateLoader declares.
        onBucketsLoaded(loader, (List<HostBucketWrapper>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Shows the spinner while the loader's data is discarded.
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forget_aws_credentials) {
            AwsDialogs.showForgetCredentialsDialog(getActivity(), (dialog, which) -> {
                // Clears the view model keys before swapping fragments so AwsImportFragment opens
                // with empty fields.
                AwsDialogs.forgetCredentials();
                dialog.dismiss();
                viewModel.getAccessKey().setValue("");
                viewModel.getSecretKey().setValue("");
                openImportFragment();
            });
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString("access_key", viewModel.getAccessKey().getValue());
        bundle.putString("secret_key", viewModel.getSecretKey().getValue());
        // initLoader reuses loader 1 if it already exists, and forceLoad makes it fetch again
        // instead of keeping its last result.
        getLoaderManager().initLoader(1, bundle, this).forceLoad();

        // The spinner is turned off again in onBucketsLoaded.
        swipeRefresh.setRefreshing(true);
    }
}
