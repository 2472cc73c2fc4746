/*
 * Recycler adapter for the grid of keys a user can pick when building a shortcut group. The item
 * list is built once from the keyboard layout sections, with a divider marker between sections,
 * plus extended keys when that setting is on. Marker entries become divider rows and all others
 * become KeyTextView cells. Tapping a usable key forwards its name to the OnKeyClickListener, and
 * tapping a pro-only key without pro mode opens onboarding. A long press on any key shows its name
 * in a toast placed just above the key.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextViewStyler;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyboardLayouts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortcutsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> items;
    private FragmentActivity activity;
    private OnKeyClickListener listener;

    /**
     * Marker string in items for divider rows; getItemViewType matches it by equality.
     */
    private static String DIVIDER_TAG = "divider_shortcut";
    private static int TYPE_DIVIDER = -1;
    private static int TYPE_KEY = 1;

    /**
     * The one toast shown by a long press, kept so the next tap or long press cancels it before
     * acting.
     */
    private Toast toast;

    ShortcutsAdapter(FragmentActivity activity, OnKeyClickListener clickListener) {
        this.activity = activity;
        this.listener = clickListener;
        this.items = new ArrayList<>(Arrays.asList(KeyboardLayouts.firstSectionKeys));
        items.add(DIVIDER_TAG);
        items.addAll(Arrays.asList(KeyboardLayouts.secondSectionKeys));
        items.add(DIVIDER_TAG);
        items.addAll(Arrays.asList(KeyboardLayouts.thirdSectionKeys));
        items.add(DIVIDER_TAG);
        items.addAll(Arrays.asList(KeyboardLayouts.fourthSectionKeys));
        items.add(DIVIDER_TAG);
        items.addAll(Arrays.asList(KeyboardLayouts.fifthSectionKeys));
        items.add(DIVIDER_TAG);
        items.addAll(Arrays.asList(KeyboardLayouts.sixthSectionKeys));
        items.add(DIVIDER_TAG);
        items.addAll(Arrays.asList(KeyboardLayouts.seventhSectionKeys));
        items.add(DIVIDER_TAG);
        items.addAll(Arrays.asList(KeyboardLayouts.eighthSectionKeys));
        // The extended-keys setting is read only here, so toggling it takes effect when a new
        // adapter is built.
        if (AppSettings.getInstance().isExtendedKeysEnabled()) {
            items.add(DIVIDER_TAG);
            items.addAll(Arrays.asList(KeyboardLayouts.extendedKeys));
        }

        // drop entries equal to their predecessor, e.g. adjacent dividers
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i).equals(items.get(i - 1))) {
                items.remove(i);
            }
        }
    }

    @NonNull
    private View.OnClickListener createClickListener(final String key) {
        return view -> {
            // Hides any name toast from a previous long press before the tap is reported.
            if (toast != null) {
                toast.cancel();
            }
            this.listener.onClick(key);
        };
    }

    private void openOnboarding() {
        OnboardingActivity.start((AppCompatActivity) activity, 104);
    }

    /**
     * Places the toast centred over anchorView and 10 dp above it, in coordinates relative to the
     * window's visible frame. Example, with the frame at 0,0: anchor at x 200, y 500, width 100,
     * toast measured 60 by 40, density 2 gives x = 200 + (100 - 60) / 2 = 220 and y = 500 - 40 -
     * 20 = 440.
     */
    private static void positionToast(Toast toast, View anchorView, Window parentWindow) {
        Rect windowRect = new Rect();
        parentWindow.getDecorView().getWindowVisibleDisplayFrame(windowRect);

        int[] anchorLocation = new int[2];
        anchorView.getLocationInWindow(anchorLocation);

        int x = anchorLocation[0] - windowRect.left;
        int y = anchorLocation[1] - windowRect.top;

        DisplayMetrics metrics = new DisplayMetrics();
        parentWindow.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int s1 = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.UNSPECIFIED);
        int s2 = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.UNSPECIFIED);
        // The toast view is not laid out yet, so it is measured against the display size to learn
        // its width and height.
        toast.getView().measure(s1, s2);

        int w = toast.getView().getMeasuredWidth();
        int h = toast.getView().getMeasuredHeight();

        float toastOffset = 10 * metrics.density;
        toast.setGravity(Gravity.START | Gravity.TOP,
                x + (anchorView.getWidth() - w) / 2,
                (int) (y - h - toastOffset));
    }

    @NonNull
    private View.OnLongClickListener createLongClickListener(final String key) {
        return view -> {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(activity, key, Toast.LENGTH_SHORT);
            positionToast(toast, view, activity.getWindow());
            toast.show();
            // Consumes the long press so no click fires after it.
            return true;
        };
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry equal to the marker is a divider; every other entry is a key.
        if (items.get(position).equals(DIVIDER_TAG)) {
            return TYPE_DIVIDER;
        } else {
            return TYPE_KEY;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_KEY) {
            KeyTextView v = (KeyTextView) holder.itemView;
            String key = items.get(position);
            KeyTextViewStyler.applyStyle("Non Terminal Light", v);
            KeyTextViewStyler.bindKey("Non Terminal Light", v, key, position);
            // Without pro mode, pro-only keys are dimmed and a tap opens onboarding instead of
            // selecting; the long-press name toast still works.
            if (!AppSettings.getInstance().isProModeActive() && Arrays.asList(KeyboardLayouts.proOnlyKeys).contains(key)) {
                v.setAlpha(0.25f);
                v.setOnClickListener(view -> openOnboarding());
                v.setOnLongClickListener(createLongClickListener(key));
            } else {
                // Alpha and listeners are reset on every bind because holders are recycled between
                // pro-only and ordinary keys.
                v.setAlpha(1.0f);
                v.setOnClickListener(createClickListener(key));
                v.setOnLongClickListener(createLongClickListener(key));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup p, int type) {
        View view;
        if (type == TYPE_KEY) {
            KeyTextView view1 = new KeyTextView(activity);
            int height = (int) activity.getResources().getDimension(R.dimen.key_text_view_height);
            view1.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height));

            view1.setGravity(Gravity.CENTER);
            view1.setPadding(0, 0, 0, 0);
            view1.setMaxLines(1);
            view1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
            view1.setState(KeyTextView.AutocompleteState.Initial);
            view = view1;
        } else {
            // Divider rows are inflated and given full width and divider_view_height.
            view = LayoutInflater.from(p.getContext()).inflate(R.layout.divider, p, false);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelOffset(R.dimen.divider_view_height)));
        }

        return new ShortcutViewHolder(view);
    }

    /**
     * click listener for the keys;
     */
    public interface OnKeyClickListener {
        void onClick(String key);
    }
}
