/*
 * A RecyclerView adapter that shows a list of FeatureItem rows of three kinds: header, regular
 * feature and premium feature. getItemViewType takes each row's kind from the content of its item.
 * onCreateViewHolder hands that kind to createFeatureViewHolder, which inflates the matching
 * layout and wraps it in the matching holder subclass. onBindViewHolder goes through
 * bindFeatureViewHolder to the holder's own abstract bind. Because the holder class and the item
 * come from the same getViewType result, each bind receives an item of the kind it expects.
 */
package com.server.auditor.ssh.client.navigation;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import java.util.List;

public class FeaturesAdapter extends RecyclerView.Adapter<FeaturesAdapter.FeatureViewHolder> {

    /**
     * Kept as the list the caller passed in, and read directly by getItemCount, getItemViewType
     * and bind.
     */
    private List<FeatureItem> features;

    public FeaturesAdapter(List<FeatureItem> features) {
        this.features = features;

        // Ids are stable here because getItemId returns the position, so an item's id is simply
        // its index in the list.
        setHasStableIds(true);
    }

    // View types: -1 header, 0 regular feature, 1 premium feature
    public FeatureViewHolder createFeatureViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View headerView = inflater.inflate(R.layout.header_features, parent, false);
        // Any view type other than 0 or 1 falls through to the header holder, including -1.
        if (viewType == 0) {
            View regularFeatureView = inflater.inflate(R.layout.regular_feature_item_layout, parent, false);
            return new RegularFeatureViewHolder(regularFeatureView);
        } else if (viewType == 1) {
            View premiumFeatureView = inflater.inflate(R.layout.premium_feature_item_layout, parent, false);
            return new PremiumFeatureViewHolder(premiumFeatureView);
        } else {
            return new HeaderViewHolder(headerView);
        }
    }

    public void bindFeatureViewHolder(FeatureViewHolder holder, int position) {
        // The position must be within the list bounds; the concrete holder decides which fields of
        // the item it shows.
        holder.bind(features.get(position));
    }

    @Override
    public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFeatureViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FeatureViewHolder holder, int position) {
        bindFeatureViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return this.features.size();
    }

    @Override
    public long getItemId(int position) {
        // The id changes whenever items are inserted or removed before this position, since it is
        // only the index.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The value is -1, 0 or 1, following the rules in FeatureItem.getViewType.
        return features.get(position).getViewType();
    }

    public static class RegularFeatureViewHolder extends FeatureViewHolder {

        public RegularFeatureViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * A regular row binds no item data, so it shows only what its inflated layout already
         * contains.
         */
        @Override
        protected void bind(FeatureItem item) {

        }
    }

    public static class PremiumFeatureViewHolder extends FeatureViewHolder {
        TextView title;
        TextView subtitle;
        ImageView checkerIcon;

        public PremiumFeatureViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            checkerIcon = itemView.findViewById(R.id.checker_icon);
        }

        @Override
        protected void bind(FeatureItem item) {
            title.setText(item.getTitle());
            subtitle.setText(item.getSubtitle());
            // A checked feature gets the coloured checker icon and an unchecked one gets the grey
            // icon.
            if (item.getChecked()){
                checkerIcon.setImageResource(R.drawable.ic_checker_circle);
            } else{
                checkerIcon.setImageResource(R.drawable.ic_checker_circle_gray);
            }
        }
    }

    public static class HeaderViewHolder extends FeatureViewHolder {
        TextView text;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // The header layout must contain a TextView with the platform id text1.
            text = itemView.findViewById(android.R.id.text1);
        }

        @Override
        protected void bind(FeatureItem header) {
            text.setText(header.getHeader());
        }
    }

    static public abstract class FeatureViewHolder extends RecyclerView.ViewHolder {
        FeatureViewHolder(View itemView) {
            super(itemView);
        }

        protected abstract void bind(FeatureItem item);
    }

    static public final class FeatureItem {

        private String header;
        private String title;
        private String subtitle;
        private boolean checked;

        /**
         * The constructor is private, so instances come only from the three factory methods below.
         */
        private FeatureItem() {}

        /**
         * All fields stay null and checked stays false, so getViewType returns 0 and the item
         * shows as a regular row.
         */
        public static FeatureItem createEmpty(){
            return new FeatureItem();
        }

        public static FeatureItem createHeader(@NonNull String header){
            FeatureItem item = new FeatureItem();
            item.header = header;
            return item;
        }

        public static FeatureItem createFeature(@NonNull String title, @NonNull String subtitle, boolean checked) {
            FeatureItem item = new FeatureItem();
            item.title = title;
            item.subtitle = subtitle;
            item.checked = checked;
            return item;
        }

        public String getHeader() {
            return header;
        }

        public String getTitle() {
            return this.title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public boolean getChecked() {
            return checked;
        }

        /**
         * A non-empty header is checked first and wins. For example, createHeader("Pro") gives -1,
         * createFeature("A", "B", true) gives 1, and createFeature("A", "", false) gives 0 because
         * its subtitle is empty.
         */
        public int getViewType() {
            if (!TextUtils.isEmpty(header)) {
                return -1;
            }
            if (TextUtils.isEmpty(subtitle) || TextUtils.isEmpty(title)) {
                return 0;
            }
            return 1;
        }

    }
}
