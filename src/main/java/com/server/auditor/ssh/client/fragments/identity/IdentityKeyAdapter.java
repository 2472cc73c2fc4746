/*
 * Feeds a RecyclerView with a mixed list of identities, SSH keys and section labels. Each
 * IdentityKeyItem reports a view type from whichever field it holds, and createItemViewHolder
 * picks the matching holder for that type. Binding passes the item at a position together with its
 * selection state from SelectableAdapter. Identity and key rows share one row layout and report
 * actions to the same ItemActionCallback, while labels use a separate header layout.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.n.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.n.SelectableViewHolder;
import com.server.auditor.ssh.client.fragments.n.TitleViewHolder;
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.sftp.adapters.SelectableAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class IdentityKeyAdapter extends SelectableAdapter {

    private long animationDuration = 300;
    private List<IdentityKeyItem> items = new ArrayList<>();
    private ItemActionCallback listener;

    IdentityKeyAdapter(List<IdentityKeyItem> items, ItemActionCallback listener) {
        // The caller's list is kept by reference and replaces the empty list from the field
        // initializer, so the count and bindings reflect whatever that list holds when they are
        // read.
        this.items = items;
        this.listener = listener;
    }

    public BaseViewHolder<IdentityKeyItem> createItemViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        LinearLayout rowContainer = (LinearLayout) inflater.inflate(R.layout.hosts_recycler_item, parent, false);
        View header = inflater.inflate(R.layout.header, parent, false);

        BaseViewHolder<IdentityKeyItem> viewHolder;
        // Type 0 is an identity row and 1 is a key row. Every other value, including the -1 that a
        // label-only item reports, gets a header holder.
        switch (viewType) {
            case 0:
                viewHolder = new IdentityViewHolder(rowContainer, listener);
                break;
            case 1:
                viewHolder = new KeyViewHolder(rowContainer, listener);
                break;
            default:
                viewHolder = new HeaderViewHolder(header);
                break;
        }

        return viewHolder;
    }

    public void bindItemViewHolder(BaseViewHolder<IdentityKeyItem> holder, int position) {
        // Selection comes from SelectableAdapter by position, so a rebound holder shows the
        // current checked state.
        holder.bind(items.get(position), isSelected(position));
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
        // Every holder made by createItemViewHolder is a BaseViewHolder, so this raw cast holds
        // for all three view types.
        bindItemViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    /**
     * Each constructor sets one of identity, key or label, and the other two stay null.
     */
    static class IdentityKeyItem {
        Identity identity;
        SshKeyInfo key;
        String label;

        IdentityKeyItem(Identity identity) {
            this.identity = identity;
        }

        IdentityKeyItem(SshKeyInfo key) {
            this.key = key;
        }

        IdentityKeyItem(String label) {
            this.label = label;
        }

        public int getViewType() {
            // Identity is checked before key, so an item with both set would count as an identity
            // row. For example, new IdentityKeyItem("Keys") has neither and returns -1.
            if (identity != null) return 0;
            if (key != null) return 1;
            return -1;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IdentityKeyItem that = (IdentityKeyItem) o;

            // All three fields are compared null-safely, so two label items with the same text are
            // equal.
            if (identity != null ? !identity.equals(that.identity) : that.identity != null)
                return false;
            if (key != null ? !key.equals(that.key) : that.key != null) return false;
            return label != null ? label.equals(that.label) : that.label == null;

        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, folded with a factor of 31. A label-only item
            // ends with its label's hash code, since the first two steps contribute 0.
            int result = identity != null ? identity.hashCode() : 0;
            result = 31 * result + (key != null ? key.hashCode() : 0);
            result = 31 * result + (label != null ? label.hashCode() : 0);
            return result;
        }
    }

    private static class KeyViewHolder extends SelectableViewHolder {

        String identityFooter, keyFooter;

        KeyViewHolder(View itemView, ItemActionCallback listener) {
            super(itemView, listener);
            identityFooter = itemView.getContext().getString(R.string.identity_footer);
            keyFooter = itemView.getContext().getString(R.string.key_footer);
        }

        protected void bindKey(IdentityKeyItem item, boolean isSelected) {
            SshKeyInfo key = item.key;
            String title = key.getLabel();
            // The key label becomes the header, and the key type is formatted into the key_footer
            // string for the second line.
            getHeaderText().setText(title);
            getFooterText().setText(String.format(keyFooter, key.getKeyType()));
            getIconImage().setImageResource(R.drawable.ic_key_circle);
        }

        @Override
        protected void bindItem(Object item, boolean isSelected) {
            bindKey((IdentityKeyItem) item, isSelected);
        }
    }

    private static class IdentityViewHolder extends SelectableViewHolder {

        String identityFooter, keyFooter;

        IdentityViewHolder(View itemView, ItemActionCallback listener) {
            super(itemView, listener);
            identityFooter = itemView.getContext().getString(R.string.identity_footer);
            keyFooter = itemView.getContext().getString(R.string.key_footer);
        }

        protected void bindIdentity(IdentityKeyItem item, boolean isSelected) {
            Identity identity = item.identity;
            String title = identity.getTitle();
            String username = identity.getUsername();
            getIconImage().setImageResource(R.drawable.ic_identity_circle);
            // TextUtils.isEmpty treats null and "" alike, so an identity without a title is shown
            // by its username.
            if (TextUtils.isEmpty(title)) {
                getHeaderText().setText(username);
            } else {
                getHeaderText().setText(title);
            }
            // The identity_footer string gets the username and the type's text, lowercased in the
            // device's default locale.
            getFooterText().setText(String.format(identityFooter,
                                                                username,
                                                                identity.getType().toString().toLowerCase(Locale.getDefault())));
        }

        @Override
        protected void bindItem(Object item, boolean isSelected) {
            bindIdentity((IdentityKeyItem) item, isSelected);
        }
    }

    private static class HeaderViewHolder extends TitleViewHolder<IdentityKeyItem> {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(IdentityKeyItem item, boolean isSelected) {
            // Header rows show only the label and ignore the selection state.
            getTitleView().setText(item.label);
        }
    }

}
