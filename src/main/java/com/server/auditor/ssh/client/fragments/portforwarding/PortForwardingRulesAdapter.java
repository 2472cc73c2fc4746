/*
 * Feeds a RecyclerView with a flat list that mixes header rows and port-forwarding rule rows. Each
 * RuleListItem holds either a rule or a header text, and its view type decides which holder
 * createHolder makes. Rule holders show the alias or connection string, the description, and an
 * active or inactive icon for the rule type. They report close clicks, by adapter position, to the
 * OnRuleCloseListener passed in. Live session state is read from SessionManager each time a row is
 * bound.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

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
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.sftp.adapters.SelectableRecyclerAdapter;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.connection.ConnectionTagsFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortForwardingRulesAdapter extends SelectableRecyclerAdapter {

    /**
     * Both maps are keyed by the same type strings the editor stores. A type missing from the map
     * leaves the holder's icon as it was.
     */
    private static final Map<String, Integer> activeIcons = new HashMap<>();
    private static final Map<String, Integer> inactiveIcons = new HashMap<>();

    static {
        activeIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_active_circle);
        activeIcons.put("Local Rule", R.drawable.ic_pf_local_active_circle);
        activeIcons.put("Remote Rule", R.drawable.ic_pf_remote_active_circle);
        inactiveIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_inactive_circle);
        inactiveIcons.put("Local Rule", R.drawable.ic_pf_local_inactive_circle);
        inactiveIcons.put("Remote Rule", R.drawable.ic_pf_remote_inactive_circle);
    }

    /**
     * Exactly one of ruleItem and header is set, depending on which constructor was used.
     */
    public static class RuleListItem {

        PFRuleViewItem ruleItem;
        String header;

        public RuleListItem(PFRuleViewItem ruleItem) {
            this.ruleItem = ruleItem;
        }

        public RuleListItem(String header) {
            this.header = header;
        }

        // 1 is a rule row, -1 a header
        public int getViewType() {
            // Only ruleItem decides the type, so an item built from a null header string still
            // reports -1.
            if (ruleItem != null) {
                return 1;
            }
            return -1;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RuleListItem)) {
                return false;
            }
            RuleListItem other = (RuleListItem) obj;

            boolean equal = super.equals(obj);
            equal = equal && (getViewType() == other.getViewType());

            if (!equal) {
                return false;
            }

            equal = equal && ruleItem != null && (ruleItem.equals(other.ruleItem));

            return equal;
        }
    }

    private static class HeaderViewHolder extends TitleViewHolder<RuleListItem> {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(RuleListItem item, boolean isSelected) {
            getTitleView().setText(item.header);
        }
    }

    private static class RuleViewHolder extends SelectableViewHolder {
        View closeButton;

        /**
         * The close button and the progress view both pass getAdapterPosition to onCloseClicked.
         * RecyclerView reports NO_POSITION (-1) while the holder has no current position.
         */
        RuleViewHolder(View itemView, OnRuleCloseListener closeListener) {
            super(itemView, closeListener);
            closeButton = itemView.findViewById(R.id.button_close);
            closeButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (closeListener != null) {
                    closeListener.onCloseClicked(position);
                }
            });
            getProgressView().setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (closeListener != null) {
                    closeListener.onCloseClicked(position);
                }
            });
        }

        @Override
        protected void bindItem(Object item, boolean isSelected) {
            bindRule((RuleListItem) item, isSelected);
        }

        /**
         * The header text prefers the rule's remote alias and falls back to a connection string
         * made from host, user and port.
         */
        protected void bindRule(RuleListItem item, boolean isSelected) {
            PFRuleViewItem rule = item.ruleItem;
            closeButton.setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(rule.getRemoteAlias())) {
                getHeaderText().setText(rule.getRemoteAlias());
            } else {
                getHeaderText().setText(CommonUtils.formatConnectionString(rule.getHost(),
                        rule.getSafeSshProperties().getUser(),
                        rule.getSafeSshProperties().getPort()));
            }

            getFooterText().setText(rule.getDescription());
            getProgressView().setVisibility(View.GONE);
            // Clears the listener the constructor set on the progress view, so once a row is bound
            // only the close button calls onCloseClicked.
            getProgressView().setOnClickListener(null);
            Map<String, Integer> icons = inactiveIcons;

            List<Integer> rulesInActiveMap = SessionManager.getInstance().getActiveRuleIds();

            // The progress view shows only when the rule is marked active, its id is in
            // SessionManager's active list, and that session is connected. The id is cast to int
            // because calling contains on a List<Integer> with a long boxes it to Long, which
            // never matches.
            if (rule.isActive() && rulesInActiveMap != null && rulesInActiveMap.contains((int)rule.getId()) && SessionManager.getInstance().getSession(rule.getId()).isConnected()) {
                getProgressView().setVisibility(View.VISIBLE);
            }
            // Active rules get the active icon set and a visible close button. Inactive rules keep
            // the defaults set above, which matters because holders are recycled.
            if (rule.isActive()) {
                icons = activeIcons;
                closeButton.setVisibility(View.VISIBLE);
            }

            Integer resId = icons.get(rule.getRuleType());
            if (resId != null) {
                getIconImage().setImageResource(resId);
            }
        }
    }

    public interface OnRuleCloseListener extends ItemActionCallback {
        void onCloseClicked(int position);
    }

    private List<RuleListItem> items = new ArrayList<>();

    private long animationDuration = 300;
    private OnRuleCloseListener closeListener;
    private ConnectionTagsFormatter tagsFormatter;

    public long getAnimationDuration() {
        return this.animationDuration;
    }

    public PortForwardingRulesAdapter(List<RuleListItem> items, OnRuleCloseListener closeListener) {
        this.items = items;
        this.closeListener = closeListener;
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    /**
     * The tags formatter is created once, from the first parent's context. Any view type other
     * than 1 gets a header holder.
     */
    public BaseViewHolder<RuleListItem> createHolder(ViewGroup parent, int viewType) {
        if (tagsFormatter == null) {
            tagsFormatter = new ConnectionTagsFormatter(parent.getContext());
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        LinearLayout part = (LinearLayout) inflater.inflate(R.layout.pf_rules_recycler_item, parent, false);

        View title = inflater.inflate(R.layout.header, parent, false);
        switch (viewType) {
            case 1:
                return new RuleViewHolder(part, closeListener);
            default:
                return new HeaderViewHolder(title);
        }
    }

    public void bindHolder(BaseViewHolder<RuleListItem> holder, int position) {
        // Selection state comes from the base adapter's isSelected for the same position.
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

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder<RuleListItem>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
