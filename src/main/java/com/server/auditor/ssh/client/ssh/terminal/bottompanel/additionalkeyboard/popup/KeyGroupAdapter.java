/*
 * Supplies a list or grid with one row per key group, each row a KeysLayout of four buttons.
 * getView creates or reuses a row sized for four buttons plus spacing. bindGroup then fills the
 * row with the group's labels, numeric ids derived from the group index, and the shared touch
 * listener. It also applies the current state of each modifier and toggle key, taken from a map
 * the caller keeps updated.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyboardLayouts;
import com.server.auditor.ssh.client.widget.KeysLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KeyGroupAdapter extends BaseAdapter {
    private String buttonStyle;
    private View.OnTouchListener touchListener;
    private Context context;
    private List<KeyGroup> groups;
    private int buttonWidth;
    private float spacing;
    /**
     * Maps a key label to its current state; looked up for each modifier and toggle key on every
     * bind.
     */
    private Map<String, KeyTextView.AutocompleteState> buttonStates;

    /**
     * Per instance and final, read from the default display when the adapter is built.
     */
    private final float density;

    public KeyGroupAdapter(Context context,
                           List<KeyGroup> groups,
                           int buttonWidth, float spacing, String buttonStyle,
                           Map<String, KeyTextView.AutocompleteState> buttonStates,
                           View.OnTouchListener touchListener) {
        this.groups = new ArrayList<>();
        this.context = context;
        this.groups = groups;
        this.buttonWidth = buttonWidth;
        this.spacing = spacing;
        this.buttonStyle = buttonStyle;
        this.buttonStates = buttonStates;
        this.touchListener = touchListener;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        density = metrics.density;
    }

    private void bindGroup(String[] data, int number, KeysLayout keysLayout) {
        LinearLayout.LayoutParams keysParams =
                new LinearLayout.LayoutParams(buttonWidth, (int) (38 * density));

        keysParams.setMargins(0, 0, (int) spacing, 0);
        keysLayout.setButtonsStyle(buttonStyle);

        String[] labels = data;
        // Ids run on across groups in steps of four: group index 2 gets 8, 9, 10 and 11.
        int[] ids = new int[]{number * 4, number * 4 + 1, number * 4 + 2, number * 4 + 3};
        keysLayout.setOnAdditionalKeysClickListener(touchListener);
        keysLayout.setKeys(labels, ids);
        keysLayout.setKeyLayoutParams(keysParams);

        // A label missing from the map is passed on as a null state.
        for (int i = 0; i < KeyboardLayouts.modifierKeys.length; i++)
            keysLayout.setButtonState(KeyboardLayouts.modifierKeys[i], buttonStates.get(KeyboardLayouts.modifierKeys[i]));

        for (int i = 0; i < KeyboardLayouts.toggleKeys.length; i++)
            keysLayout.setButtonState(KeyboardLayouts.toggleKeys[i], buttonStates.get(KeyboardLayouts.toggleKeys[i]));
    }

    /**
     * Both setters only swap the reference and send no change notification, so rows update when
     * the list next calls getView.
     */
    public void setItems(List<KeyGroup> groups) {
        this.groups = groups;
    }

    public void setButtonStates(Map<String, KeyTextView.AutocompleteState> states) {
        this.buttonStates = states;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int i) {
        return groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        KeysLayout keysLayout;
        if (view == null) {
            // New rows are configured once here; recycled rows keep that configuration and are
            // only rebound below.
            keysLayout = (KeysLayout) LayoutInflater.from(context).inflate(R.layout.terminal_key_group_layout, null);
            keysLayout.setGravity(Gravity.CENTER_VERTICAL);
            keysLayout.setOrientation(LinearLayout.HORIZONTAL);
            keysLayout.setLayoutParams(
                    new AbsListView.LayoutParams(
                            (int) ((buttonWidth + spacing) * 4), (int) (38 * density)));
        } else {
            keysLayout = (KeysLayout) view;
        }

        KeyGroup keyGroup = groups.get(i);
        // The group's own index, not its list position, drives the ids.
        bindGroup(keyGroup.getKeys(), (int) keyGroup.getIndex(), keysLayout);
        return keysLayout;
    }
}
