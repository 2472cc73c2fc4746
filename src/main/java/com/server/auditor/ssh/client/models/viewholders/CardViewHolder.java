package com.server.auditor.ssh.client.models.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a card item (title, subtitle and icon), kept as the item view's tag.
 */
public class CardViewHolder {
    public TextView headerText;
    public TextView footerText;
    public ImageView iconImage;
}
