/*
 * Manages the terminal tab strip. It finds the tab layout, quick-connect button and background
 * views inside a container, themes them, and rebuilds each tab's custom header from the pager's
 * page titles. Only the selected tab shows a menu button, and its popup offers clone, colour
 * scheme, rename and close actions for that tab's session; renaming calls refreshTabs again.
 * setTerminalPages has to come before refreshTabs or any menu use, and applyColorTheme before
 * refreshTabs, because both read fields those calls set. The lock flag is only stored and returned
 * here.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmenex.terminal.attr.ColorScheme;
import com.valmenex.terminal.attr.ColorSchemes;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionHostType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter;
import com.server.auditor.ssh.client.ssh.terminal.TerminalFragment;
import com.server.auditor.ssh.client.ssh.terminal.TerminalPagerAdapter;
import com.server.auditor.ssh.client.utils.EventBusProvider;
import com.server.auditor.ssh.client.utils.PermissionUtils;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

public class TabBarController {

    /**
     * Event with no data, posted on the event bus each time a tab's menu button is tapped.
     */
    public static class EmptyMarker {
    }

    private final View quickConnectLayout;
    private final View quickConnectShadow;
    private final TabLayout tabLayout;
    private final View tabsBackground;

    private final Context context;
    private final ViewGroup container;
    /**
     * Only written by setLocked and read by isLocked within this class.
     */
    private boolean locked;

    /**
     * Set by applyColorTheme; read by refreshTabs and handed to each new menu adapter.
     */
    private String colorTheme;
    /**
     * Non-null only while a tab menu is open; its dismiss listener sets it back to null.
     */
    private ListPopupWindow menuPopup;
    private TerminalPagerAdapter terminalPages;
    private TextView quickConnectButton;


    /**
     * The quick-connect views are shown first, then all tab views are hidden again when tabs are
     * turned off in settings.
     */
    public TabBarController(final Context context, ViewGroup container) {
        this.context = context;
        this.container = container;

        tabsBackground = this.container.findViewById(R.id.tabs_background_view);
        tabLayout = (TabLayout) this.container.findViewById(R.id.terminal_tab_layout);
        quickConnectLayout = this.container.findViewById(R.id.terminal_quick_connect_layout);
        quickConnectShadow = this.container.findViewById(R.id.terminal_quick_connect_shadow);
        quickConnectButton = (TextView) this.container.findViewById(R.id.terminal_quick_connect);


        quickConnectLayout.setVisibility(View.VISIBLE);
        quickConnectShadow.setVisibility(View.VISIBLE);

        if (!AppSettings.getInstance().isTerminalTabsEnabled()) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Builds the listener for the menu button of the tab at position, with anchor as the view the
     * popup attaches to; tapping again while the menu is open closes it instead of opening a
     * second one.
     */
    private View.OnClickListener createMenuClickListener(final int position, final View anchor) {
        return v -> {

            // The event is posted before the page lookup, so it goes out even when no fragment is
            // found and nothing else happens.
            EventBusProvider.getEventBus().post(new EmptyMarker());
            final TerminalFragment pageWrapper = terminalPages.getFragmentAt(position);
            if (pageWrapper == null) return;

            // The session id is captured when the menu opens and used to look up or close the
            // session when an item is chosen.
            final int sessionIndex = pageWrapper.getSessionId();

            if (menuPopup != null && menuPopup.isShowing()) {
                menuPopup.dismiss();
            } else {
                menuPopup = new ListPopupWindow(context);
                menuPopup.setModal(true);
                TabMenuAdapter.MenuItemClickListener menuListener = new TabMenuAdapter.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int pos) {
                        if (menuPopup != null) {
                            menuPopup.dismiss();

                            final TerminalSession terminalSession = SessionManager.getInstance().getSession(sessionIndex);
                            // These cases follow the row order of TabMenuAdapter: 0 clone, 1
                            // colour scheme, 2 rename, 3 close.
                            switch (pos) {
                                case 0: {
                                    // A local host is cloned only once storage permission is held;
                                    // without it, this tap only requests the permission with
                                    // request code 10.
                                    if (pageWrapper.getConnection().getHostType() == ConnectionHostType.local) {
                                        if (!PermissionUtils.hasStoragePermission(pageWrapper.getActivity())) {
                                            PermissionUtils.requestStoragePermission(pageWrapper, 10);
                                        } else {
                                            Connection clone = pageWrapper.getConnection().cloneConnection();
                                            ConnectionLauncher.connectAndShow(context, clone);
                                        }
                                    } else {
                                        Connection clone = pageWrapper.getConnection().cloneConnection();
                                        ConnectionLauncher.connectAndShow(context, clone);
                                    }
                                }
                                break;
                                case 1:
                                    showColorSchemeDialog(terminalSession, position);
                                    break;
                                case 2:
                                    showRenameDialog(position);
                                    break;
                                case 3:
                                    SessionManager.getInstance().closeSession(sessionIndex, true);
                                    break;
                            }
                        }
                    }
                };
                TabMenuAdapter adapter = new TabMenuAdapter(context, colorTheme, menuListener);
                menuPopup.setAnchorView(anchor);
                menuPopup.setContentWidth((int) context.getResources().getDimension(R.dimen.tab_context_menu_width));
                menuPopup.setAdapter(adapter);
                // Clearing the adapter, the listener and the field lets the next tap build a fresh
                // popup.
                menuPopup.setOnDismissListener(() -> {
                    menuPopup.setAdapter(null);
                    menuPopup.setOnDismissListener(null);
                    menuPopup = null;
                });
                menuPopup.show();
            }
        };
    }

    /**
     * Replaces the text with a single character covered by an image span, so the view shows only
     * the icon.
     */
    private void setIconSpan(TextView textView, @DrawableRes int resId) {
        ImageSpan span = new ImageSpan(context, resId);
        // Part of the string must be replaced with span object.
        // Can assign any not empty string to avoid invisible span when text empty
        Spannable spannableText = new SpannableStringBuilder("g");
        spannableText.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableText, TextView.BufferType.SPANNABLE);
    }

    /**
     * Each scheme tapped is applied at once to the connection and the session buffer. OK closes
     * the dialog and keeps the current choice, while Reset restores the scheme read when the
     * dialog opened.
     */
    private void showColorSchemeDialog(final TerminalSession terminalSession,
                                       int position) {
        final Connection connection = terminalPages.getFragmentAt(position).getConnection();
        final TerminalView view = terminalPages.getFragmentAt(position).getTerminalView();
        final String originalColorScheme = connection.getColorScheme();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.chooseColorScheme);

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") final View v = layoutInflater.inflate(R.layout.color_scheme_choose_dialog, null);
        final GridView gridView = (GridView) v.findViewById(R.id.scheme_grid_view);
        // indexOf gives -1 when the connection's scheme name is not in the list, and that value is
        // passed on as the starting selection.
        final ColorSchemeAdapter colorSchemeAdapter = new ColorSchemeAdapter(context, ColorSchemes.schemeNames.indexOf(originalColorScheme));
        gridView.setAdapter(colorSchemeAdapter);

        builder.setView(v);
        builder.setNegativeButton(android.R.string.ok,
                (dialog, which) -> dialog.cancel());
        // The Reset handler is attached in the show listener through getButton instead, because a
        // listener given to the builder would also dismiss the dialog.
        builder.setNeutralButton(R.string.reset, null);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            final Button tmpResetButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEUTRAL);
            tmpResetButton.setOnClickListener(view1 -> {
                colorSchemeAdapter.setSelectedIndex(ColorSchemes.schemeNames.indexOf(originalColorScheme));
                connection.setColorScheme(originalColorScheme);
                final ColorScheme colorScheme = ColorSchemes.findScheme(connection.getColorScheme());
                terminalSession.getBuffer().setColorScheme(colorScheme);
                view.postInvalidate();
                colorSchemeAdapter.notifyDataSetChanged();
                tmpResetButton.setEnabled(false);
            });
            // Reset starts disabled because nothing has changed yet.
            tmpResetButton.setEnabled(false);

            gridView.setOnItemClickListener(( adapterView,  itemView,  i,  l) -> {
                colorSchemeAdapter.setSelectedIndex(i);
                connection.setColorScheme(ColorSchemes.schemeNames.get(i));
                final ColorScheme colorScheme = ColorSchemes.findScheme(connection.getColorScheme());
                terminalSession.getBuffer().setColorScheme(colorScheme);
                view.postInvalidate();
                colorSchemeAdapter.notifyDataSetChanged();
                // Reset is enabled only while the picked scheme differs from the original, so
                // picking the original again disables it.
                tmpResetButton.setEnabled(!ColorSchemes.schemeNames.get(i).equals(originalColorScheme));
            });
        });
        dialog.show();
    }


    /**
     * Opens a dialog prefilled with the tab's current title. OK stores the text as the connection
     * alias, refreshes the session title by connection id, then redraws the tab headers.
     */
    private void showRenameDialog(final int position) {

        final Connection connection = terminalPages.getFragmentAt(position).getConnection();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.change_page_title_menu_item);

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") final View v2 = layoutInflater.inflate(R.layout.change_page_title_dialog, null);
        final EditText textToChange = (EditText) v2.findViewById(R.id.text);
        textToChange.append(terminalPages.getPageTitle(position));
        textToChange.setSelectAllOnFocus(true);
        builder.setView(v2);
        builder.setNegativeButton(android.R.string.cancel,
                (dialogInterface, i) -> dialogInterface.dismiss());
        builder.setPositiveButton(android.R.string.ok,
                (dialogInterface, i) -> {
                    String newTitle = textToChange.getText().toString();
                    connection.setAlias(newTitle);

                    SessionManager.getInstance().refreshSessionTitle((int) (connection.getId()));
                    refreshTabs();
                });
        Dialog dialog = builder.create();
        // Asks for the soft keyboard to be visible as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Applies one visibility value to the background, the tab strip and both quick-connect views.
     */
    public void setVisibility(int visibility) {
        this.tabsBackground.setVisibility(visibility);
        this.tabLayout.setVisibility(visibility);

        quickConnectShadow.setVisibility(visibility);
        quickConnectLayout.setVisibility(visibility);
    }

    /**
     * Any exception from binding the pager is printed and swallowed; setupWithScrollablePager
     * binds without this catch.
     */
    public void setupWithPager(ViewPager viewPager) {
        try {
            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
        }
    }

    public void setQuickConnectListener(View.OnClickListener listener) {
        quickConnectButton.setOnClickListener(listener);
    }

    public void setTerminalPages(TerminalPagerAdapter pages) {
        terminalPages = pages;
    }

    public void setupWithScrollablePager(ScrollableViewPager viewPager) {
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Dark colours are the defaults, and only the exact name "Material Light" switches to light
     * ones. The name is stored for refreshTabs and the tab menu, so this must run before either.
     */
    public void applyColorTheme(String themeName) {
        int colorBackground = ContextCompat.getColor(context, R.color.additional_keyboard_background_color_dark);
        int tabTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_text_color_dark_style);
        int tabSelectedTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_selected_text_color_dark_style);
        int quickConnectIcon = R.drawable.ic_quick_connect_plus_white;

        if (themeName.equals("Material Light")) {
            colorBackground = ContextCompat.getColor(context, R.color.additional_keyboard_background_color_light);
            tabTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_text_color_light_style);
            tabSelectedTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_selected_text_color_light_style);
            quickConnectIcon = R.drawable.ic_quick_connect_plus;
        }
        colorTheme = themeName;

        tabsBackground.setBackgroundColor(colorBackground);
        tabLayout.setTabTextColors(tabTextColor, tabSelectedTextColor);
        tabLayout.setSelectedTabIndicatorColor(tabSelectedTextColor);
        setIconSpan(quickConnectButton, quickConnectIcon);
        if (colorTheme.equals("Material Light")) {
            quickConnectLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_light_b95));
        } else {
            quickConnectLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.additional_keyboard_background_color_dark));
        }
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    /**
     * Gives each tab a custom header with themed title text, and gives the selected tab a menu
     * button bound to its index.
     */
    public void refreshTabs() {
        if (tabLayout == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext());
        // The first child of the TabLayout is treated as the strip holding the tab views, and its
        // child i is paired with getTabAt(i).
        final ViewGroup tabContainer = (ViewGroup) tabLayout.getChildAt(0);
        if (tabContainer == null) {
            return;
        }
        // Reset padding of the tab strip
        tabContainer.setPadding(0, 0, 0, 0);
        for (int i = 0; i < tabContainer.getChildCount(); ++i) {
            final View tabView = tabContainer.getChildAt(i);
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null || tabView == null) {
                continue;
            }
            View customView;
            // An existing custom view is reused, so repeated refreshes do not inflate new headers.
            if (tab.getCustomView() != null) {
                customView = tab.getCustomView();
            } else {
                customView = inflater.inflate(R.layout.tab_indicator_custom, tabContainer, false);
            }

            tab.setCustomView(customView);

            if (customView == null) {
                continue;
            }
            // Shadows the field; it must already be set by applyColorTheme or the equals call
            // below fails.
            String colorTheme = this.colorTheme;

            final ImageView menuImageView = (ImageView) customView.findViewById(R.id.image);
            final TextView headerTextView = (TextView) customView.findViewById(R.id.title);
            int menuButtonIconId = R.drawable.ic_more_vertical_white;
            if (colorTheme.equals("Material Light")) {
                headerTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_light));
                menuButtonIconId = R.drawable.ic_more_vertical_navy;
            } else {
                headerTextView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            }
            headerTextView.setText(terminalPages.getPageTitle(i));
            // Only the selected tab gets a visible menu button, and its listener is rebuilt on
            // each refresh with the current index.
            if (tab.isSelected()) {
                menuImageView.setVisibility(View.VISIBLE);
                menuImageView.setImageResource(menuButtonIconId);
                menuImageView.setOnClickListener(createMenuClickListener(i, menuImageView));
            } else {
                menuImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The position must be a valid tab index, since getTabAt's result is used without a null
     * check.
     */
    public void selectTab(int position) {
        tabLayout.getTabAt(position).select();
    }

    public boolean isLocked() {
        return locked;
    }
}
