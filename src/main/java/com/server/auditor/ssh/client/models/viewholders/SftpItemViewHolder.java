package com.server.auditor.ssh.client.models.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.groups.ItemActionCallback;
import com.server.auditor.ssh.client.fragments.n.SelectableViewHolder;
import com.valmenex.terminal.transport.base.files.FileModel;

/**
 * Row of the SFTP file list: icon (folder or file), name, and on demand the details of the
 * {@code ls -l} line (permissions, date, size).
 */
public class SftpItemViewHolder extends SelectableViewHolder<FileModel> {

    public SftpItemViewHolder(RelativeLayout view, ItemActionCallback callback) {
        super(view, callback);
    }

    /**
     * Shows {@code item}; {@code moreInfo} adds the details line, {@code focus} moves the
     * accessibility focus to the row (the first row after a listing).
     */
    public void bind(FileModel item, boolean moreInfo, boolean focus) {
        bindItem(item, false);
        getFooterText().setVisibility(moreInfo && !TextUtils.isEmpty(getFooterText().getText())
                ? View.VISIBLE : View.GONE);
        if (focus) {
            itemView.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    /**
     * Shows the icon, or the check mark when the row is selected.
     */
    public void bindSelection(FileModel item, boolean selected) {
        setSelected(selected);
        getIconImage().setVisibility(selected ? View.GONE : View.VISIBLE);
        getCheckerImage().setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void bindItem(FileModel item, boolean selectMode) {
        getHeaderText().setText(item.getName());
        getIconImage().setImageResource(item.isDirectory()
                ? R.drawable.circle_btn_inactive : R.drawable.blank);

        String permissions = item.getField(0);
        String date = item.getField(3);
        String size = item.isDirectory() ? "" : item.getField(2);
        StringBuilder details = new StringBuilder();
        for (String part : new String[]{permissions, date, size}) {
            if (!TextUtils.isEmpty(part)) {
                if (details.length() > 0) {
                    details.append("  ");
                }
                details.append(part);
            }
        }
        getFooterText().setText(details);
    }
}
