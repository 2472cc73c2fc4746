/*
 * Shows the connection's color scheme on a button and opens a font settings screen when the row or
 * its button is tapped. The constructors inflate the layout and load the default shared
 * preferences. setFragmentAndGroup and setConfig must be called before a tap or a
 * setFontSizeAndColor call, because both paths read the fragment manager and the connection
 * properties. Saving in the settings screen writes the font size and color scheme into the
 * connection properties and relabels the button. Defaults come from the group's merged values when
 * a group is set, and otherwise from shared preferences.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.valmenex.terminal.attr.ColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.dialogs.FontSettingsFragment;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

public class FontEditorLayout extends ConstraintLayout {

    private Button fontSettingsButton;

    private FragmentManager fragmentManager;
    private GroupDBModel group;

    private ConstraintLayout itemLayout;

    /**
     * Kept for inflation and for resolving the hint text color in setFontSizeAndColor.
     */
    private Context context;

    private ConnectionProperties connectionProperties;

    /**
     * Source of the fallback color scheme and font size when the group gives none.
     */
    private SharedPreferences preferences;

    /**
     * One instance is attached to both the whole row and the button, so either tap opens the same
     * screen.
     */
    private class FontSettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showFontSettingsDialog();
        }

    }

    public FontEditorLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public FontEditorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public FontEditorLayout(@NonNull Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with this view as parent attaches the children here and returns this layout,
        // so itemLayout is this view itself.
        itemLayout = (ConstraintLayout) LayoutInflater.from(context)
                .inflate(R.layout.font_editor_item_layout, this);
        fontSettingsButton = itemLayout.findViewById(R.id.font_settings_button);

        FontSettingsClickListener fontSettingsClickListener = new FontSettingsClickListener();
        itemLayout.setOnClickListener(fontSettingsClickListener);
        fontSettingsButton.setOnClickListener(fontSettingsClickListener);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The screen gets the connection's own values as pending values and the inherited defaults as
     * the current ones. Font size editing is hidden. It replaces content_frame and goes on the
     * back stack, so Back returns to the editor.
     */
    private void showFontSettingsDialog() {
        FontSettingsFragment.FontSettingsListener fontSettingsListener = new FontSettingsFragment.FontSettingsListener() {
            @Override
            public void onSettingsSaved(@NonNull Integer fontSize, @NonNull String colorScheme, @NonNull FontSettingsFragment.FontChoice fontChoice) {
                connectionProperties.setFontSize(fontSize);
                connectionProperties.setColorScheme(colorScheme);
                setFontSizeAndColor(colorScheme);
            }
        };

        FontSettingsFragment fontSettingsFragment = new FontSettingsFragment();
        fontSettingsFragment.setListener(fontSettingsListener);
        fontSettingsFragment.setPendingColorScheme(connectionProperties.getColorScheme());
        fontSettingsFragment.setPendingFontSize(connectionProperties.getFontSize());
        fontSettingsFragment.setColorScheme(getCurrentDefaultColorScheme());
        fontSettingsFragment.setHideFontSize(true);
        fontSettingsFragment.setFontSize(getCurrentDefaultFontSize());
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fontSettingsFragment)
                .addToBackStack((String) null)
                .commit();
    }


    /**
     * Resolution order: the group's merged scheme when a group is set and it is non-empty, then
     * the "color_scheme_settings" preference, then the ColorSchemes fallback name.
     */
    @NonNull
    private String getCurrentDefaultColorScheme() {
        String colorScheme = group != null ? connectionProperties.getMergedColorScheme(
                group.getIdInDatabase()) : null;

        return TextUtils.isEmpty(colorScheme) ? preferences.getString("color_scheme_settings",
                ColorSchemes.getFallbackName()) : colorScheme;
    }


    /**
     * Same order as the color scheme, except that a merged size of zero or below counts as unset.
     * A preference of "12" gives 12; a non-numeric preference falls back to 8.
     */
    @NonNull
    private Integer getCurrentDefaultFontSize() {
        Integer fontSize = group != null ? connectionProperties.getMergeFontSize(
                group.getIdInDatabase()) : null;

        if (fontSize == null || fontSize <= 0) {
            String fontSizeStr = preferences.getString("fontSize", "8");

            try {
                fontSize = Integer.parseInt(fontSizeStr);
            } catch (NumberFormatException e) {
                fontSize = Integer.parseInt("8");
            }
        }

        return fontSize;

    }

    public void setFragmentAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    public <T extends ConnectionProperties> void setConfig(@NonNull T connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    /**
     * When the connection has its own scheme, that scheme is shown as plain text and the argument
     * is ignored. Otherwise the argument is shown, or the default when the argument is empty, in
     * the hint color over its whole length, marking it as inherited.
     */
    public void setFontSizeAndColor(String colorScheme) {
        String defaultColorScheme = getCurrentDefaultColorScheme();

        SpannableStringBuilder text = new SpannableStringBuilder();

        if (TextUtils.isEmpty(connectionProperties.getColorScheme())) {
            ForegroundColorSpan fcs = new ForegroundColorSpan(
                    ContextCompat.getColor(context, R.color.label_like_hint_text_color));
            text.append(TextUtils.isEmpty(colorScheme) ? defaultColorScheme : colorScheme);
            text.setSpan(fcs, 0, TextUtils.isEmpty(colorScheme) ? defaultColorScheme.length()
                    : colorScheme.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            text.append(connectionProperties.getColorScheme());
        }

        fontSettingsButton.setText(text);
    }

}
