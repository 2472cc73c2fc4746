/*
 * Binds host cards in a spinner. The base class supplies the reused view holder, and this subclass
 * fills its header and footer from the host item and sets the active-host icon.
 */
package com.server.auditor.ssh.client.adapters.spinner;

import android.content.Context;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.picker.items.HostSelectionFragment;
import com.server.auditor.ssh.client.models.viewholders.CardViewHolder;

public class HostAdapter extends ItemCardAdapter<HostSelectionFragment> {
    public HostAdapter(Context context) {
        super(context);
    }

    @Override
    protected CardViewHolder getViewHolder(int index, View view) {
        HostSelectionFragment hostItem = getItem(index);
        // The base class returns the holder that createView stored as the view's tag.
        CardViewHolder viewHolder = super.getViewHolder(index, view);
        viewHolder.headerText.setText(hostItem.getHeaderText((String[]) null));
        viewHolder.footerText.setText(hostItem.getFooterText());
        viewHolder.iconImage.setImageResource(R.drawable.ic_host_active);
        return viewHolder;
    }
}
