package com.server.auditor.ssh.client.sftp.adapters;

import android.support.v7.widget.RecyclerView;

/**
 * A {@link SelectableAdapter} whose rows use view holders of several kinds (headers and items).
 */
public abstract class SelectableRecyclerAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
}
