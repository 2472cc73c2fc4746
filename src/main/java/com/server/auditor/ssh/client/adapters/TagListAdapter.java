/*
 * Backs a tag list that can be narrowed by a title prefix, using two lists: the full set and the
 * subset currently shown. The shown subset is the same list object passed to the constructor, so
 * filterTags, addTag and removeTag also change the caller's list. The full set is a private copy
 * taken at construction. Row views are inflated once, keep their child views in a TagViewHolder
 * stored as the view's tag, and are rebound on each getView.
 */
package com.server.auditor.ssh.client.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Everything the list view reads, such as count, items and ids, comes from this list.
     */
    private final List<TagDBModel> visibleTags;
    private final List<TagDBModel> allTags = new ArrayList<>();
    private final boolean showCheckboxes;

    public TagListAdapter(Context context, List<TagDBModel> tags, boolean showCheckboxes) {
        this.context = context;
        visibleTags = tags;
        allTags.addAll(visibleTags);
        this.showCheckboxes = showCheckboxes;
    }

    class TagViewHolder {
        public TextView titleView;
        public CheckBox checkBox;
    }

    private void bindView(TagViewHolder holder, TagDBModel tag) {
        holder.titleView.setText(tag.getTitle());
        holder.checkBox.setChecked(tag.isSelected());
    }

    private View createView() {
        View view = View.inflate(context, R.layout.sa_tag_item, null);
        TagViewHolder holder = new TagViewHolder();

        holder.titleView = (TextView) view.findViewById(R.id.header_text);
        holder.checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
        if (!showCheckboxes) {
            holder.checkBox.setVisibility(View.GONE);
        }
        view.setTag(holder);

        return view;
    }

    /**
     * Searches only the shown tags, comparing with equals. A tag hidden by the current filter
     * returns -1 even though it is in the full set.
     */
    public int indexOfTag(TagDBModel tag) {
        for (int i = 0; i < visibleTags.size(); i++) {
            if (visibleTags.get(i).equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    public List<TagDBModel> getAllTags() {
        return allTags;
    }

    /**
     * The text must not be null. Matching is a case-insensitive prefix test in the default locale:
     * the filter "we" keeps "Web" and "west" but drops "New web". An empty filter restores every
     * tag in full-set order.
     */
    public void filterTags(String text) {
        String filter = text.toLowerCase(Locale.getDefault());
        visibleTags.clear();

        if (filter.length() == 0) {
            visibleTags.addAll(allTags);
        } else {
            for (TagDBModel tag : allTags) {
                if (tag.getTitle().toLowerCase(Locale.getDefault()).startsWith(filter)) {
                    visibleTags.add(tag);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * New tags go to the front of both lists, so they appear at the top whether or not they match
     * the current filter.
     */
    public void addTag(TagDBModel newTag) {
        allTags.add(0, newTag);
        visibleTags.add(0, newTag);
    }

    public void removeTag(TagDBModel tag) {
        allTags.remove(tag);
        visibleTags.remove(tag);
    }

    @Override
    public int getCount() {
        return visibleTags.size();
    }

    @Override
    public Object getItem(int index) {
        return visibleTags.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Ids come from the title's hash, so they follow the tag rather than its row position. An
        // out-of-range index falls back to the index itself.
        if (index < visibleTags.size()) {
            return visibleTags.get(index).getTitle().hashCode();
        }
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = createView();
        }

        TagViewHolder holder = (TagViewHolder) view.getTag();
        bindView(holder, visibleTags.get(index));
        view.setTag(holder);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
