/*
 * Shows the charset of a ConnectionProperties object on a button and lets the user pick another
 * through CharsetFragment. A click on the row or the button opens the picker. The picker receives
 * the current charset and a default taken from the group's merged charset, or UTF-8. A pick comes
 * back through setCharset with isDefault false and is stored in the config. setConfig must run
 * before any click or setCharset call, and setFragmentAndGroup before the picker opens.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.dialogs.CharsetFragment;
import com.server.auditor.ssh.client.fragments.dialogs.ListPickerFragment;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

public class CharsetEditorLayout extends ConstraintLayout {

    private final Context context;
    private Button charsetButton;
    private ConnectionProperties config;
    private FragmentManager fragmentManager;
    private GroupDBModel group;
    private View divider;
    private ConstraintLayout container;


    public CharsetEditorLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        container = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.charset_editor_item_layout, this);
        charsetButton = container.findViewById(R.id.charset_settings_button);
        divider = container.findViewById(R.id.divider_layout);

        CharsetClickListener charsetClickListener = new CharsetClickListener();
        container.setOnClickListener(charsetClickListener);
        charsetButton.setOnClickListener(charsetClickListener);

    }

    public void setFragmentAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    protected void openCharsetPicker() {
        CharsetFragment f = new CharsetFragment();
        // The pick counts as an explicit choice, so it is both shown in black and saved into
        // config.
        f.showDialog(config.getCharset(), new ListPickerFragment.PickListener<String>() {
            @Override
            public void onItemPicked(String item) {
                setCharset(item, false);
            }
        });

        f.setDefaultCharset(getCurrentDefaultCharset());
        f.show(fragmentManager);
    }

    /**
     * Falls back to UTF-8 when there is no group or the merged value is empty; a group whose
     * merged charset is empty yields "UTF-8".
     */
    protected String getCurrentDefaultCharset() {
        String defaultCharset = null;
        if (group != null) {
            // Current group merged charset
            defaultCharset = config.getMergedCharset(group.getIdInDatabase());
        }
        if (TextUtils.isEmpty(defaultCharset)) defaultCharset = "UTF-8";

        return defaultCharset;
    }

    public void setCharset(String charset, boolean isDefault) {
        if (!TextUtils.isEmpty(config.getCharset())) {
            charsetButton.setText(config.getCharset());
            charsetButton.setTextColor(context.getResources().getColor(android.R.color.black));
        } else {
            charsetButton.setText("UTF-8");
            charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
        }

        // The charset argument decides what ends up displayed: an empty argument shows UTF-8 in
        // hint colour, a default value shows in hint colour, and an explicit value shows in black.
        if (TextUtils.isEmpty(charset)) {
            charsetButton.setText("UTF-8");
            charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
        } else {
            charsetButton.setText(charset);
            if (isDefault) {
                charsetButton.setTextColor(context.getResources().getColor(R.color.label_like_hint_text_color));
            } else {
                charsetButton.setTextColor(context.getResources().getColor(android.R.color.black));
            }
        }

        // Default values only change the display; only an explicit value reaches the config. For
        // example, setCharset("", false) stores an empty charset, which the next call displays as
        // UTF-8 in hint colour.
        if (!isDefault) {
            config.setCharset(charset);
        }
    }

    public <T extends ConnectionProperties> void setConfig(T config) {
        this.config = config;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden divider also gives up its space in the layout.
     */
    public void setUnderlineVisibible(boolean isUnderlineVisible) {
        if (isUnderlineVisible) {
            divider.setVisibility(VISIBLE);
        } else {
            divider.setVisibility(GONE);
        }
    }

    /**
     * One instance of this listener serves both the container and the button.
     */
    private class CharsetClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            openCharsetPicker();
        }
    }

}
