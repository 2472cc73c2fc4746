/*
 * Shows a small popup at the toolbar's top-end corner that lets the user pick name or date
 * sorting. The choice is saved in default shared preferences under a key supplied by the caller.
 * showPopup inflates and caches the popup on first use and highlights the saved option. Clicking
 * an option highlights it, stores its SortType name, notifies the listener and dismisses the
 * popup.
 */
package com.server.auditor.ssh.client.utils.sort;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;

public class SortPopup implements View.OnClickListener {

    public interface SortPopupListener {
        void onSortChanged();
    }

    /**
     * Used when nothing is stored yet under the preference key.
     */
    public static final SortType DEFAULT_SORT_TYPE = SortType.ByName;


    private SharedPreferences preferences;
    /**
     * Key under which the choice is stored, so instances given different keys keep separate
     * choices.
     */
    private String sortPreferenceKey;

    private PopupWindow popupWindow;
    private LinearLayout layout;
    private SortPopupListener listener;

    public SortPopup(Context context, String preferenceKey, SortPopupListener listener) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        sortPreferenceKey = preferenceKey;
        this.listener = listener;
    }

    private void restoreSavedSortType() {
        int CHECKED_SORT_ID;
        // SortType.valueOf throws IllegalArgumentException if the stored string is not a constant
        // name.
        SortType savedSortType = SortType.valueOf(preferences.getString(sortPreferenceKey, DEFAULT_SORT_TYPE.name()));
        switch (savedSortType) {
            case ByName:
                CHECKED_SORT_ID = R.id.sort_type_by_name;
                break;
            case ByDate:
                CHECKED_SORT_ID = R.id.sort_type_by_date;
                break;
            // Unreachable with the two current constants. Id 0 matches neither case in
            // highlightSortOption, so nothing would be highlighted.
            default: CHECKED_SORT_ID = 0;
        }

        highlightSortOption(CHECKED_SORT_ID);
    }

    private void highlightSortOption(int id) {
        // Does nothing until the popup layout has been inflated. The selected row gets the checked
        // colour and the other row is reset to white.
        if (layout != null && layout.findViewById(R.id.sort_type_by_name) != null
                && layout.findViewById(R.id.sort_type_by_date) != null) {
            switch(id) {
                case R.id.sort_type_by_date:
                    layout.findViewById(id).setBackgroundColor(layout.getContext().getResources()
                            .getColor(R.color.checked_item));
                    layout.findViewById(R.id.sort_type_by_name).setBackgroundColor(layout.getContext()
                            .getResources().getColor(R.color.white));
                    break;
                case R.id.sort_type_by_name:
                    layout.findViewById(id).setBackgroundColor(layout.getContext().getResources()
                            .getColor(R.color.checked_item));
                    layout.findViewById(R.id.sort_type_by_date).setBackgroundColor(layout.getContext()
                            .getResources().getColor(R.color.white));
                    break;
            }
        }
    }

    private void saveSortType(SortType sortType) {
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value when the listener runs.
        preferences.edit().putString(sortPreferenceKey, sortType.name()).apply();
        listener.onSortChanged();
    }

    public void showPopup(Activity context) {

        if (context == null) {
            return;
        }

        // Built once and then reused, so later calls only re-show it. The saved option is
        // highlighted only during this first build; after that, clicks keep the highlight current.
        if (popupWindow == null || layout == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            layout = (LinearLayout) inflater.inflate(R.layout.popup_menu_layout, null);
            layout.findViewById(R.id.sort_type_by_date).setOnClickListener(this);
            layout.findViewById(R.id.sort_type_by_name).setOnClickListener(this);

            LinearLayout anchorView = new LinearLayout(context);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            anchorView.setLayoutParams(params);
            popupWindow = new PopupWindow(anchorView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
            anchorView.addView(layout);
            restoreSavedSortType();
            popupWindow.setOutsideTouchable(true);
            // On API 21 and below, the content is padded down by the status bar height. The
            // fallback casts density to int first, so at density 1.5 it becomes 1 and the padding
            // is 25 px.
            if (Build.VERSION.SDK_INT <= 21) {
                Resources resources = context.getResources();
                int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
                int statusBarHeight = statusBarHeightId > 0 ? resources.getDimensionPixelSize(statusBarHeightId) :
                        25 * (int) resources.getDisplayMetrics().density;

                layout.setPadding(0, statusBarHeight, 0, 0);
            }

            popupWindow.setAnimationStyle(R.style.SortPopupAnimation);
        }

        // Anchored to the activity's toolbar at the top-end corner, with no offset.
        popupWindow.showAtLocation((View) context.findViewById(R.id.toolbar), Gravity.TOP | Gravity.END, 0, 0);
    }

    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sort_menu, menu);
    }

    @Override
    public void onClick(View view) {
        // Highlighting comes before saving, so the row already shows the new choice when the
        // listener reacts.
        switch (view.getId()) {
            case R.id.sort_type_by_date:
                highlightSortOption(view.getId());
                saveSortType(SortType.ByDate);
                break;
            case R.id.sort_type_by_name:
                highlightSortOption(view.getId());
                saveSortType(SortType.ByName);
                break;

        }

        // Dismissed after any click, so one choice closes the popup.
        popupWindow.dismiss();
    }

}
