package com.server.auditor.ssh.client.models.viewholders;

import android.widget.TextView;

/**
 * Views of a card item in a spinner, with the extra clickable info text.
 */
public class SpinnerCardViewHolder extends CardViewHolder {
    public TextView additionalInfo;
}
