/*
 * RecyclerView adapter that renders a flat list of AwsBucketItem rows, where each row is either a
 * region header or an S3 bucket. getItemViewType returns the row's own type, and
 * onCreateViewHolder maps -1 to a header holder and anything else to a bucket holder. Binding
 * casts the holder back to BaseViewHolder. The list is held by reference, so its owner mutates it
 * and then calls notifyDataSetChanged.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.n.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.n.SelectableViewHolder;
import com.server.auditor.ssh.client.fragments.n.TitleViewHolder;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

import java.util.List;

public class AwsBucketsAdapter extends RecyclerView.Adapter {

    private ItemActionCallback listener;
    /**
     * This is the caller's list, not a copy. AwsBucketsFragment fills it and the adapter only
     * reads it.
     */
    private List<AwsBucketItem> items;

    public AwsBucketsAdapter(List<AwsBucketItem> items, ItemActionCallback listener) {
        this.items = items;
        this.listener = listener;
    }

    public BaseViewHolder<AwsBucketItem> createHolder(ViewGroup parent, int viewType) {
        if (viewType == -1) {
            return new HeaderHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header, parent, false));
        } else {
            return new BucketHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.buckets_recycler_item, parent, false), listener);
        }
    }

    public void bindHolder(BaseViewHolder<AwsBucketItem> holder, int position) {
        // Animation is always off when binding.
        holder.bind(items.get(position), false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast. Every holder comes from createHolder, whose return type is
        // BaseViewHolder<AwsBucketItem>.
        bindHolder((BaseViewHolder<AwsBucketItem>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Row model. The wrapper constructor makes a bucket row and the String constructor makes a
     * header row, and only the matching field is set.
     */
    static class AwsBucketItem {
        HostBucketWrapper wrapper;
        String regionName;

        public AwsBucketItem(HostBucketWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public AwsBucketItem(String regionName) {
            this.regionName = regionName;
        }

        // -1 marks a region header row
        public int getViewType() {
            return wrapper != null ? 1 : -1;
        }
    }

    private static class HeaderHolder extends TitleViewHolder<AwsBucketItem> {

        HeaderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(AwsBucketItem item, boolean animate) {
            // Header rows show only the region name.
            getTitleView().setText(item.regionName);
        }
    }

    private static class BucketHolder extends SelectableViewHolder {

        TextView headerText;

        BucketHolder(View itemView, ItemActionCallback listener) {
            super(itemView, listener);
            headerText = (TextView) itemView.findViewById(R.id.header_text);
        }

        protected void bindBucket(AwsBucketItem item, boolean animate) {
            // The row text is the bucket name, reached through the wrapper's S3 connection. Header
            // items never reach this holder because their view type is -1.
            headerText.setText(item.wrapper.getS3Connection().getBucket().getName());
        }

        @Override
        protected void bindItem(Object item, boolean animate) {
            // bindItem receives the row as Object and casts it to AwsBucketItem.
            bindBucket(((AwsBucketItem)item), animate);
        }
    }
}
