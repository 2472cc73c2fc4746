/*
 * Builds its rows in code, without layout files, and stores a holder on each view as its tag so
 * recycled views are only rebound. Every group has exactly one child, and that child is the same
 * feature object as the group, showing the longer text and screenshot.
 */
package com.server.auditor.ssh.client.billing;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The premium features of the purchase screen: a row per feature (icon, title, short description) that
 * expands to the feature's longer description and screenshot.
 */
public class ProFeaturesAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<EmulatorCallback> features;

    public ProFeaturesAdapter(Context context, List<EmulatorCallback> features) {
        this.context = context;
        this.features = features;
    }

    /**
     * Converts dp to pixels and truncates the result; for example, 16 dp at density 2.0 gives 32
     * px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    @Override
    public int getGroupCount() {
        return features.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each feature expands to exactly one child.
        return 1;
    }

    @Override
    public EmulatorCallback getGroup(int groupPosition) {
        return features.get(groupPosition);
    }

    @Override
    public EmulatorCallback getChild(int groupPosition, int childPosition) {
        // `childPosition` is ignored because the only child shows the group's own feature.
        return features.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids equal positions, and the child id is the same as its group's id.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        // A new row is built only when nothing can be recycled; otherwise the holder from the tag
        // is reused.
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(56), dp(12));
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            holder = new GroupHolder();
            holder.icon = new ImageView(context);
            row.addView(holder.icon, new LinearLayout.LayoutParams(dp(40), dp(40)));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(dp(16), 0, 0, 0);
            holder.title = new TextView(context);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.description = new TextView(context);
            texts.addView(holder.title);
            texts.addView(holder.description);
            // Width 0 with weight 1 makes the text column take whatever width the icon leaves.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            row.setTag(holder);
            convertView = row;
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        // Binding runs on every call, so a recycled row never keeps the previous feature's
        // content.
        EmulatorCallback feature = getGroup(groupPosition);
        holder.icon.setImageResource(feature.getIconResId());
        holder.title.setText(feature.getTitleResId());
        holder.description.setText(feature.getDescriptionResId());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            // The 72 dp left padding is 16 (row padding) + 40 (icon) + 16 (text padding), so the
            // child text lines up under the group title.
            box.setPadding(dp(72), 0, dp(16), dp(12));
            box.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            holder = new ChildHolder();
            holder.description = new TextView(context);
            holder.image = new ImageView(context);
            // Keeps the screenshot's aspect ratio at full width with wrapped height.
            holder.image.setAdjustViewBounds(true);
            box.addView(holder.description);
            box.addView(holder.image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            box.setTag(holder);
            convertView = box;
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        EmulatorCallback feature = getChild(groupPosition, childPosition);
        holder.description.setText(feature.getChildDescriptionResId());
        // The drawable is cleared and the view set to GONE, so a recycled child shows no stale
        // screenshot and takes no space.
        if (feature.getImageResId() != 0) {
            holder.image.setImageResource(feature.getImageResId());
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setImageDrawable(null);
            holder.image.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private static class GroupHolder {
        ImageView icon;
        TextView title;
        TextView description;
    }

    private static class ChildHolder {
        TextView description;
        ImageView image;
    }
}
