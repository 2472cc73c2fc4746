/*
 * Builds a scrolling form in onCreateView. Each field takes the pending value, falls back to the
 * value from setColorScheme or setFontSize, and then to the shared preferences. The setters
 * therefore have to be called before the view is created. Save reads the widgets, passes size,
 * scheme name and FontChoice to the listener, and pops the back stack; storing them is left to the
 * listener. The face spinner exists only when the chooser is shown. Otherwise getFontChoice
 * returns the font stored under "fontTerminal".
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.valmenex.terminal.attr.ColorSchemes;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for the terminal look: colour scheme, font size and (app-wide only) the font face.
 * A host's own values are the "pending" ones; the values it would inherit are shown when it has none.
 */
public class FontSettingsFragment extends Fragment {

    private static final String SHOW_FONT_CHOOSER_KEY = "show_font_chooser";
    private static final String DEFAULT_FONT_PATH = "fonts/SourceCodePro-Medium.ttf";
    private static final String DEFAULT_FONT_NAME = "Source Code Pro";
    /**
     * The size range is 4 to 40. Seek bar progress runs from 0 to 36 and maps to a size by adding
     * MIN_FONT_SIZE.
     */
    private static final int MIN_FONT_SIZE = 4;
    private static final int MAX_FONT_SIZE = 40;

    public interface FontSettingsListener {
        void onSettingsSaved(Integer fontSize, String colorScheme, FontChoice fontChoice);
    }

    /**
     * Pairs a font's display name with its asset path, built from two resource arrays with
     * matching indices.
     */
    public static class FontChoice {
        public final String fontName;
        public final String fontPath;

        public FontChoice(String fontName, String fontPath) {
            this.fontName = fontName;
            this.fontPath = fontPath;
        }
    }

    private FontSettingsListener listener;
    /**
     * A null or empty pending scheme counts as absent.
     */
    private String pendingColorScheme;
    private Integer pendingFontSize;
    private String colorScheme;
    private Integer fontSize;
    private boolean hideFontSize;

    private Spinner colorSchemeSpinner;
    private SeekBar fontSizeBar;
    private Spinner fontSpinner;
    /**
     * Refilled on each view creation; index i matches row i of fontSpinner.
     */
    private final List<FontChoice> fontChoices = new ArrayList<>();

    // showFontChooser: the app-wide settings, read from and kept in the preferences by the caller.
    public static FontSettingsFragment newInstance(boolean showFontChooser) {
        FontSettingsFragment fragment = new FontSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_FONT_CHOOSER_KEY, showFontChooser);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(FontSettingsListener listener) {
        this.listener = listener;
    }

    public void setPendingColorScheme(String pendingColorScheme) {
        this.pendingColorScheme = pendingColorScheme;
    }

    public void setPendingFontSize(Integer pendingFontSize) {
        this.pendingFontSize = pendingFontSize;
    }

    // Colour scheme used when there is no pending one.
    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    // Font size used when there is no pending one.
    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    // Leaves out the font face chooser: hosts use the app-wide font.
    public void setHideFontSize(boolean hideFontSize) {
        this.hideFontSize = hideFontSize;
    }

    private boolean isFontChooserShown() {
        // With no arguments the chooser stays hidden. Setting hideFontSize overrides the argument.
        return !hideFontSize && getArguments() != null && getArguments().getBoolean(SHOW_FONT_CHOOSER_KEY);
    }

    private void loadAppDefaults(SharedPreferences preferences) {
        // Fills only values the caller left null. The preference stores the size as a string: a
        // missing entry gives "8", and a non-numeric entry also gives 8.
        if (colorScheme == null) {
            colorScheme = preferences.getString("color_scheme_settings", ColorSchemes.getFallbackName());
        }
        if (fontSize == null) {
            try {
                fontSize = Integer.parseInt(preferences.getString("fontSize", "8"));
            } catch (NumberFormatException e) {
                fontSize = 8;
            }
        }
    }

    private void loadFontChoices() {
        fontChoices.clear();
        String[] names = getResources().getStringArray(R.array.FontArray);
        String[] paths = getResources().getStringArray(R.array.FontValues);
        // If one array is longer, its extra entries are ignored.
        for (int i = 0; i < Math.min(names.length, paths.length); i++) {
            fontChoices.add(new FontChoice(names[i], paths[i]));
        }
        // Guarantees at least one entry, so the index 0 fallback in getFontChoice always exists.
        if (fontChoices.isEmpty()) {
            fontChoices.add(new FontChoice(DEFAULT_FONT_NAME, DEFAULT_FONT_PATH));
        }
    }

    private TextView addLabel(LinearLayout root, String text) {
        TextView label = new TextView(getActivity());
        label.setText(text);
        root.addView(label);
        return label;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        loadAppDefaults(preferences);

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setBackgroundColor(getResources().getColor(R.color.white));
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        scrollView.addView(root);

        addLabel(root, "Color scheme");
        List<String> schemes = new ArrayList<>(ColorSchemes.schemeNames);
        String currentScheme = TextUtils.isEmpty(pendingColorScheme) ? colorScheme : pendingColorScheme;
        // A scheme missing from the known names is appended, so it can still be selected and stays
        // selected.
        if (!TextUtils.isEmpty(currentScheme) && !schemes.contains(currentScheme)) {
            schemes.add(currentScheme);
        }
        colorSchemeSpinner = new Spinner(getActivity());
        colorSchemeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, schemes));
        // indexOf returns -1 for a null or unknown scheme, and max turns that into the first row.
        colorSchemeSpinner.setSelection(Math.max(0, schemes.indexOf(currentScheme)));
        root.addView(colorSchemeSpinner);

        final TextView fontSizeLabel = addLabel(root, "");
        // A pending size of 0 or below falls back to fontSize, which loadAppDefaults has already
        // filled.
        int currentSize = pendingFontSize != null && pendingFontSize > 0 ? pendingFontSize : fontSize;
        fontSizeBar = new SeekBar(getActivity());
        fontSizeBar.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
        // Clamps the size to the bar. Size 50 gives min(40, 50) − 4 = progress 36. Size 2 gives
        // −2, which becomes 0, meaning 4. The label below still shows the unclamped size until the
        // bar moves.
        fontSizeBar.setProgress(Math.max(0, Math.min(MAX_FONT_SIZE, currentSize) - MIN_FONT_SIZE));
        fontSizeLabel.setText("Font size: " + currentSize);
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the bar: progress 10 shows "Font size: 14".
                fontSizeLabel.setText("Font size: " + (progress + MIN_FONT_SIZE));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(fontSizeBar);

        loadFontChoices();
        if (isFontChooserShown()) {
            addLabel(root, "Font");
            List<String> names = new ArrayList<>();
            int selected = 0;
            // Matches by asset path. If no path matches, the first font stays selected.
            String currentPath = preferences.getString("fontTerminal", DEFAULT_FONT_PATH);
            for (int i = 0; i < fontChoices.size(); i++) {
                names.add(fontChoices.get(i).fontName);
                if (fontChoices.get(i).fontPath.equals(currentPath)) {
                    selected = i;
                }
            }
            fontSpinner = new Spinner(getActivity());
            fontSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));
            fontSpinner.setSelection(selected);
            root.addView(fontSpinner);
        }

        Button saveButton = new Button(getActivity());
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(v -> save());
        root.addView(saveButton);
        return scrollView;
    }

    @NonNull
    private FontChoice getFontChoice() {
        // The spinner is null when the chooser is hidden. The stored preference is then returned,
        // so a host keeps the app-wide font.
        if (fontSpinner != null && fontSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
            return fontChoices.get(fontSpinner.getSelectedItemPosition());
        }
        String currentPath = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("fontTerminal", DEFAULT_FONT_PATH);
        for (FontChoice choice : fontChoices) {
            if (choice.fontPath.equals(currentPath)) {
                return choice;
            }
        }
        // If the stored path matches no choice, the first choice is returned.
        return fontChoices.get(0);
    }

    private void save() {
        if (listener != null) {
            // The size always comes from the bar, so it lies within 4 to 40.
            listener.onSettingsSaved(fontSizeBar.getProgress() + MIN_FONT_SIZE,
                    (String) colorSchemeSpinner.getSelectedItem(), getFontChoice());
        }
        // The screen closes even when no listener is set, and the choices are then discarded.
        getFragmentManager().popBackStack();
    }
}
