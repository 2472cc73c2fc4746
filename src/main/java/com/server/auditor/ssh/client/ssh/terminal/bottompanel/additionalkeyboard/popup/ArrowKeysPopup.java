/*
 * Shows a draggable popup grid of arrow-panel keys above a key of the additional keyboard. The
 * constructor sizes the window, reads the terminal style, then fills a five-column grid. Each cell
 * is a styled key view tagged with its position and label and wired to an outside touch listener.
 * Dragging the grid moves the window and saves its position to default shared preferences. show
 * then reopens it at that saved spot, or anchors it above the tapped key when no position has been
 * saved.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextViewStyler;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyboardLayouts;

import java.util.List;

public class ArrowKeysPopup extends BaseKeyboardPopup {
    /**
     * Terminal style read from preferences in the constructor; it picks the key colours and is
     * passed to the styler.
     */
    private String styleName;
    private Context context3;
    private SharedPreferences prefs;
    /**
     * Attached to every key view in getView and read at bind time, so set it before the popup is
     * first shown.
     */
    private View.OnTouchListener touchListener;

    private class ArrowKeyAdapter extends BaseAdapter {
        private Context context;
        private List<String> keys;
        private LayoutInflater inflater;

        ArrowKeyAdapter(Context context, List<String> keys) {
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
            String key = keys.get(i);

            keyTextView = (KeyTextView) view.findViewById(R.id.more_key);

            // Style first, then the key content for position i; the colour and background set
            // below come after the styler, so they win over anything it set for those properties.
            KeyTextViewStyler.applyStyle(styleName, keyTextView);

            KeyTextViewStyler.applyKey(styleName, keyTextView, key, i);

            // Each cell is 50 by 38 density units; at density 2 that is 100 by 76 pixels.
            keyTextView.setWidth((int) (50 * density));
            keyTextView.setHeight((int) (38 * density));

            if (styleName.equals("Material Light")) {
                keyTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_light));
                keyTextView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            } else {
                keyTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_dark));
                keyTextView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }

            keyTextView.setTag(new KeyTag(i, keys.get(i)));
            keyTextView.setOnTouchListener(touchListener);

            return view;
        }
    }

    public ArrowKeysPopup(Context context) {
        super(context);
        context3 = context;
        // Room for six 50-unit columns and three 38-unit rows; at density 2 this gives 600 by 228
        // pixels. density is already set, because the base constructor runs first.
        int popupWidth = (int) (50 * 6 * density);
        int popupHeight = (int) (38 * 3 * density);

        prefs = PreferenceManager.getDefaultSharedPreferences(context3);
        styleName = prefs.getString("terminal_style_setting", "Material Light");

        // Must come before populateKeys, because setupPopup inflates the layout that supplies
        // gridView.
        setupPopup(popupWidth, popupHeight, R.layout.popup_additional_grid_view);
        populateKeys();
    }

    public void setTouchListener(View.OnTouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public void show(View view) {

        // Both keys default to 0, so (0, 0) means no drag has been saved; a popup dragged exactly
        // to (0, 0) is treated the same way.
        int x = prefs.getInt("arrow_keys_x_position_popup", 0);
        int y = prefs.getInt("arrow_keys_y_position_popup", 0);

        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        if (x == 0 && y == 0) {
            super.show(view);
        } else {
            // Set here too so the dismiss handler can reset this key, since super.show is skipped
            // on this branch.
            anchorKey = (KeyTextView) view;
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
        }
    }

    @Override
    protected void populateKeys() {
        // Entries fill the five-column grid row by row, so the first five form the top row and the
        // last five the bottom row; reordering these lines moves keys on screen.
        keys.add(KeyboardLayouts.arrowPanelKeys[4]);
        keys.add(KeyboardLayouts.arrowPanelKeys[2]);
        keys.add(KeyboardLayouts.arrowPanelKeys[5]);
        keys.add(KeyboardLayouts.arrowPanelKeys[6]);
        keys.add(KeyboardLayouts.commonKeys[7]);
        keys.add(KeyboardLayouts.arrowPanelKeys[0]);
        keys.add(KeyboardLayouts.arrowPanelKeys[3]);
        keys.add(KeyboardLayouts.arrowPanelKeys[1]);
        keys.add(KeyboardLayouts.arrowPanelKeys[7]);
        keys.add(KeyboardLayouts.commonKeys[5]);

        ArrowKeyAdapter adapter = new ArrowKeyAdapter(context, keys);
        gridView.setVerticalSpacing((int) (3.4f * density));
        gridView.setHorizontalSpacing((int) (3.4f * density));
        gridView.setNumColumns(5);
        gridView.setAdapter(adapter);

        // Drag handler for the whole grid: the window follows the finger and its last position is
        // persisted.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            int originX = 0;
            int originY = 0;
            int posX = 0;
            int posY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Offset of the touch inside the grid, kept so the window moves with the
                    // finger instead of jumping its corner under it.
                    originX = (int) event.getX();

                    originY = (int) event.getY();
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // When the down event went elsewhere, such as to a key view, the first move
                    // supplies the offset instead.
                    if (originX == 0 && originY == 0) {
                        originX = (int) event.getX();
                        originY = (int) event.getY();
                    }
                    // Example: a raw touch at (400, 900) with origin (30, 20) places the window at
                    // (370, 880).
                    posX = (int) event.getRawX() - originX;
                    posY = (int) event.getRawY() - originY;
                    // -1 keeps the popup's current width and height
                    popupWindow.update(posX, posY, -1, -1, true);
                    // Written on every move event, so the saved spot is wherever the last move
                    // left the window.
                    prefs.edit()
                            .putInt("arrow_keys_x_position_popup", posX)
                            .putInt("arrow_keys_y_position_popup", posY).apply();

                    return true;
                }
                // Clearing the origin lets the next gesture pick a fresh offset.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    originX = 0;
                    originY = 0;
                }
                // Other actions are not consumed.
                return false;
            }

        });
    }
}
