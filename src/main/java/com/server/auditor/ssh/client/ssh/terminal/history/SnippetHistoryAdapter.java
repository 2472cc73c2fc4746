/*
 * Shows snippets in a selectable RecyclerView. Each row renders the script text with its leading
 * title-length characters in bold, and its checkbox is visible only in selection mode. setSnippets
 * sorts the incoming items by the order stored in shared preferences and replaces the adapter's
 * own copy. Row clicks and long clicks are reported to the listeners as adapter positions, and
 * item ids come from snippet ids.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.snippets.DateComparator;
import com.server.auditor.ssh.client.fragments.snippets.NameComparator;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.sftp.adapters.SelectableAdapter;
import com.server.auditor.ssh.client.ssh.terminal.panel.ItemClickListener;
import com.server.auditor.ssh.client.ssh.terminal.panel.ItemLongClickListener;
import com.server.auditor.ssh.client.utils.sort.SortPopup;
import com.server.auditor.ssh.client.utils.sort.SortType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SnippetHistoryAdapter extends SelectableAdapter {

    private List<SnippetItem> snippets = new ArrayList<>();
    private LayoutInflater inflater;
    private NameComparator nameComparator = new NameComparator();
    private DateComparator dateComparator = new DateComparator();
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    SnippetHistoryAdapter(ItemClickListener itemClickListener, ItemLongClickListener itemLongClickListener) {
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        // Stable ids rely on getItemId, so snippet ids must be unique within the list.
        setHasStableIds(true);
    }

    private SortType getSortType() {
        // When the key is absent, the default type's name is used. A stored string that is not a
        // SortType constant name makes valueOf throw IllegalArgumentException.
        return SortType.valueOf(
                AdapterRegistry.getInstance()
                .getSharedPreferences()
                .getString(
                        "history_sort_type", SortPopup.DEFAULT_SORT_TYPE.name()));
    }

    public SnippetItem getItem(int position) {
        return snippets.get(position);
    }

    public SnippetViewHolder createSnippetHolder(ViewGroup parent, int viewType) {
        // The inflater is created once, from the first parent's context, and reused for every
        // later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        View view = inflater.inflate(R.layout.command_history_item, parent, false);

        SnippetViewHolder holder = new SnippetViewHolder(view);
        holder.titleView = (TextView) view.findViewById(R.id.command_title);
        holder.checkBox = (CheckBox) view.findViewById(R.id.command_checkbox);

        view.setOnClickListener(v -> {
            // The position is read at click time, so it follows item moves. NO_POSITION, which is
            // reported while an item is being removed or awaits layout, is ignored.
            int position = holder.getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onClick(position);
            }
        });
        view.setOnLongClickListener(view1 -> {
            int position = holder.getAdapterPosition();
            if (itemLongClickListener != null && position != RecyclerView.NO_POSITION) {
                return itemLongClickListener.onLongClick(position);
            } else {
                // Returning false leaves the long click unconsumed when there is no listener or no
                // valid position.
                return false;
            }
        });
        return holder;
    }

    public void bindSnippet(SnippetViewHolder holder, int position) {
        SnippetItem item = snippets.get(position);
        SpannableString titleString = new SpannableString(item.getScript());
        // The bold span covers the script text from index 0 up to the title's length. For example,
        // title "ls" with script "ls -la" makes "ls" bold. The title must be no longer than the
        // script, or setSpan throws.
        titleString.setSpan(new StyleSpan(Typeface.BOLD),
                0, item.getTitle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.titleView.setText(titleString);
        // The checkbox state is set on every bind, so recycled rows do not keep another item's
        // tick.
        holder.checkBox.setChecked(isSelected(position));

        if (isSelectionMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    public void setSnippets(List<SnippetItem> snippets) {
        switch (getSortType()) {
            case ByDate:
                // The caller's list is sorted in place before it is copied. Any sort type other
                // than ByDate or ByName keeps the given order.
                Collections.sort(snippets, dateComparator);
                break;
            case ByName:
                Collections.sort(snippets, nameComparator);
                break;
        }
        // Only the backing list is replaced, so the caller must notify the adapter before the
        // RecyclerView redraws.
        this.snippets.clear();
        this.snippets.addAll(snippets);
    }


    @Override
    public int getItemCount() {
        return snippets.size();
    }

    @Override
    public long getItemId(int position) {
        return snippets.get(position).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createSnippetHolder is the only place this adapter creates
        // holders.
        bindSnippet((SnippetViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSnippetHolder(parent, viewType);
    }
}
