/*
 * Shows a one-column popup list of text keys and reports which one was tapped. The constructor
 * sizes the popup from the longest key and the key count, limits the width to the screen, then
 * passes the size and layout to setupPopup and calls populateKeys, which binds a KeyAdapter to the
 * inherited gridView. A tap on a cell first dismisses the popup, then passes the cell position to
 * the registered KeyClickListener. The constructor casts its context to TerminalActivity, so it
 * has to be built from that activity.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.ArrayList;
import java.util.List;

public class KeyGridPopup extends BaseKeyboardPopup {

    /**
     * Receives the tapped position; while null, a tap only dismisses the popup.
     */
    private KeyClickListener keyClickListener;

    public interface KeyClickListener {

        /**
         * The position is an index into the key list given to the constructor.
         */
        void onClick(int position);

    }

    /**
     * Backs each grid cell with one key string, drawn as a themed, fixed-size KeyTextView.
     */
    private class KeyAdapter extends BaseAdapter {

        private List<String> keys;
        private LayoutInflater inflater;
        private Context context;

        public KeyAdapter(Context c, List<String> keys) {
            context = c;
            this.keys = keys;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int pos) {
            return keys.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup viewGroup) {
            // A recycled cell view is reused, and a layout is inflated only when none is offered.
            View keyLayout = view;

            if (keyLayout == null) {
                keyLayout = inflater.inflate(R.layout.more_keyboard_textview, null);
            }

            KeyTextView keyTextView = (KeyTextView) keyLayout.findViewById(R.id.more_key);
            keyTextView.setText(KeyGridPopup.this.keys.get(pos));
            // Sizes are in dp scaled by density, e.g. density 2 gives a 100 by 76 pixel key.
            keyTextView.setWidth((int) (50 * density));
            keyTextView.setHeight((int) (38 * density));
            keyTextView.setSingleLine(false);
            keyTextView.setMaxLines(2);
            keyTextView.setMaxLines(2);
            keyTextView.setEllipsize(TextUtils.TruncateAt.END);
            // Only the exact name "Material Light" picks light colours; any other theme gets the
            // dark ones, and themeName must not be null.
            if (themeName.equals("Material Light")) {
                keyTextView.setTextColor(context.getResources().getColor(R.color.additional_keyboard_btn_text_color_light));
                keyTextView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            } else {
                keyTextView.setTextColor(context.getResources().getColor(R.color.additional_keyboard_btn_text_color_dark));
                keyTextView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }
            keyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup closes before the listener runs, so the listener can open other UI
                    // without this popup left on top.
                    KeyGridPopup.this.dismiss();
                    if (keyClickListener != null) {
                        keyClickListener.onClick(pos);
                    }
                }
            });

            return keyLayout;
        }
    }

    public KeyGridPopup(Context context, ArrayList<String> keys) {
        super(context);
        this.keys = keys;

        // calculate size
        int keyMaxWidth = keys.get(0).length();
        for (String key : keys) {
            if (keyMaxWidth < key.length()) {
                keyMaxWidth = key.length();
            }
        }
        // Width allows 9 dp per character of the longest key and height 38 dp per key plus one
        // extra row, e.g. 3 keys with 6 characters at density 2 give 108 by 304 pixels.
        int popupWidth = (int) (9 * keyMaxWidth * density);
        int popupHeight = (int) (38 * (keys.size() + 1) * density);
        Display display = ((TerminalActivity) this.context).getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        if (popupWidth > screenWidth) {
            popupWidth = screenWidth;
        }

        setupPopup(popupWidth, popupHeight, R.layout.popup_additional_grid_view);
        populateKeys();
    }

    /**
     * Places the popup 100 dp left of the touch point at the touch height, e.g. touch x 300 at
     * density 2 gives x 100; event coordinates are relative to the touched view.
     */
    public void showAtTouch(View parent, MotionEvent motionEvent){
        int[] screenPosition = new int[2];
        parent.getLocationOnScreen(screenPosition);
        offset.x = (int)(motionEvent.getX() - 100*density);
        offset.y = (int)(motionEvent.getY());
        popupWindow.showAtLocation(parent, 0, offset.x, offset.y);
    }

    public void setOnKeyClickListener(KeyClickListener keyClickListener) {
        this.keyClickListener = keyClickListener;
    }

    @Override
    protected void populateKeys() {
        KeyAdapter adapter = new KeyAdapter(this.context, this.keys);

        this.gridView.setVerticalSpacing((int)(3.4f * density));
        this.gridView.setHorizontalSpacing((int)(3.4f * density));
        this.gridView.setNumColumns(1);
        this.gridView.setAdapter(adapter);
    }
}
