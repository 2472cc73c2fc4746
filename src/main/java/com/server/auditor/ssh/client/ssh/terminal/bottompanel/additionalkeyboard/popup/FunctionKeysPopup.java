/*
 * Shows a popup grid of the twelve function keys, F1 to F12, above an additional-keyboard key. The
 * constructor sizes the window for seven 50-unit columns and three rows, capped at the screen
 * width. It then fills a six-column grid whose key views carry a position-and-label tag and an
 * outside touch listener.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.List;

public class FunctionKeysPopup extends BaseKeyboardPopup {
    /**
     * Attached to each key view in getView; set it before the popup is first shown.
     */
    private View.OnTouchListener touchListener;

    private class FunctionKeyAdapter extends BaseAdapter {
        private Context context;
        private List<String> keys;
        private LayoutInflater inflater;

        FunctionKeyAdapter(Context context, List<String> keys) {
            super();
            this.context = context;
            this.keys = keys;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int i) {
            return keys.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.more_keyboard_textview, null);
            }
            KeyTextView keyTextView;
            keyTextView = (KeyTextView) view.findViewById(R.id.more_key);
            // Plain label text, without the styler used by the arrow popup.
            keyTextView.setText(keys.get(i));

            keyTextView.setWidth((int) (50 * density));
            keyTextView.setHeight((int) (38 * density));

            // themeName comes from the base class, read once in its constructor.
            if (themeName.equals("Material Light")) {
                keyTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_light));
                keyTextView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            } else {
                keyTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_dark));
                keyTextView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }

            // The tag pairs grid position with label, so F1 is tagged (0, F1) and F12 is tagged
            // (11, F12).
            keyTextView.setTag(new KeyTag(i, keys.get(i)));
            keyTextView.setOnTouchListener(touchListener);

            return view;
        }
    }

    public FunctionKeysPopup(Context context) {
        super(context);
        int popupWidth = (int) (50 * 7 * density);
        int popupHeight = (int) (38 * 3 * density);
        // Example: at density 3 the width is 1050 pixels, which fits a 1080-pixel screen but is
        // cut to 720 on a 720-pixel one.
        popupWidth = popupWidth > screenWidth ? screenWidth : popupWidth;

        setupPopup(popupWidth, popupHeight, R.layout.popup_additional_grid_view);
        populateKeys();
    }

    public void setTouchListener(View.OnTouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public void show(View view) {
        // Set before the base show call, which opens the window.
        super.popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        super.show(view);
    }

    @Override
    protected void populateKeys() {
        // Twelve labels in six columns make two rows of six.
        for (int i = 1; i <= 12; i++) {
            keys.add(String.format("F%d", i));
        }

        FunctionKeyAdapter adapter = new FunctionKeyAdapter(context, keys);
        gridView.setVerticalSpacing((int) (3.4f * density));
        gridView.setHorizontalSpacing((int) (3.4f * density));
        gridView.setNumColumns(6);
        gridView.setAdapter(adapter);
    }
}
