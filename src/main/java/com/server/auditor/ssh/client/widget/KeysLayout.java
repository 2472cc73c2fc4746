/*
 * Keeps a row of KeyTextView children that setKeys reuses, adds or trims to match the given
 * labels. Each key is styled and tagged with a KeyTag, and setButtonState uses that tag to find a
 * key by its label. The touch listener and the layout params are stored in fields and applied both
 * to existing children and to children created later, so these setters may be called before or
 * after setKeys.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextViewStyler;

/**
 * A row of additional keyboard keys: one KeyTextView per key, tagged with its KeyTag.
 */
public class KeysLayout extends LinearLayout {

    /**
     * The style name passed to KeyTextViewStyler. It is never null, because the setter maps null
     * to empty.
     */
    private String buttonsStyle = "";
    /**
     * Kept so that keys created by later setKeys calls get the same listener; it may be null.
     */
    private OnTouchListener keysTouchListener;
    /**
     * Template copied for each new key view; while it is null, addView uses the default params.
     */
    private LayoutParams keyLayoutParams;

    public KeysLayout(Context context) {
        super(context);
    }

    public KeysLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeysLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setButtonsStyle(String buttonsStyle) {
        this.buttonsStyle = buttonsStyle == null ? "" : buttonsStyle;
    }

    public void setOnAdditionalKeysClickListener(OnTouchListener listener) {
        keysTouchListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnTouchListener(listener);
        }
    }

    // labels[i] is shown on the key with id ids[i]; an empty label leaves a blank slot.
    public void setKeys(String[] labels, int[] ids) {
        // Entries beyond the shorter array are ignored: for example, 5 labels and 4 ids give 4
        // keys.
        int count = Math.min(labels.length, ids.length);
        // Removing from the end keeps the first count children, which are then reused in place.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            KeyTextView keyView;
            if (i < getChildCount()) {
                // The cast is unchecked, so every child of this layout must be a KeyTextView.
                keyView = (KeyTextView) getChildAt(i);
            } else {
                keyView = new KeyTextView(getContext());
                keyView.setGravity(Gravity.CENTER);
                keyView.setMaxLines(1);
                if (keyLayoutParams != null) {
                    addView(keyView, new LayoutParams(keyLayoutParams));
                } else {
                    addView(keyView);
                }
            }
            // A null label becomes empty, so neither the tag nor setButtonState's matching ever
            // sees null.
            String key = labels[i] == null ? "" : labels[i];
            // Style and key are applied again even to a reused view, since it may have shown
            // another key before.
            KeyTextViewStyler.applyStyle(buttonsStyle, keyView);
            KeyTextViewStyler.applyKey(buttonsStyle, keyView, key, ids[i]);
            // Resetting the state stops a reused view from keeping the state of the key it showed
            // before.
            keyView.setState(KeyTextView.AutocompleteState.Initial);
            keyView.setTag(new KeyTag(ids[i], key));
            keyView.setOnTouchListener(keysTouchListener);
        }
    }

    public void setKeyLayoutParams(LayoutParams params) {
        keyLayoutParams = params;
        for (int i = 0; i < getChildCount(); i++) {
            // Each child gets its own copy rather than the shared params instance.
            getChildAt(i).setLayoutParams(new LayoutParams(params));
        }
    }

    // Shows the state of a modifier or toggle key if this row holds it.
    public void setButtonState(String key, KeyTextView.AutocompleteState state) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Matching is on the KeyTag label, so every key with that label changes state, and a
            // null key matches nothing.
            if (child instanceof KeyTextView && child.getTag() instanceof KeyTag
                    && key != null && key.equals(((KeyTag) child.getTag()).getKey())) {
                ((KeyTextView) child).setState(state);
            }
        }
    }
}
