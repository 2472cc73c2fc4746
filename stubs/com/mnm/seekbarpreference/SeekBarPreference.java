// Stand-in for mnm seekbarpreference's SeekBarPreference (com.mnm.seekbarpreference), which no registry serves:
// a preference showing a SeekBar between a minimum and a maximum, with texts under both ends and the current
// value's text; the value is persisted as an int under the preference key.
package com.mnm.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private int minValue = 0;
    private int maxValue = 100;
    private int currentValue;
    private String minText = "";
    private String maxText = "";
    private String valueText = "";
    private OnValueChangedListener listener;

    private TextView valueView;
    private TextView minView;
    private TextView maxView;
    private SeekBar seekBar;

    public SeekBarPreference(Context context) {
        super(context);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        updateViews();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        updateViews();
    }

    public void setMinText(String text) {
        this.minText = text;
        updateViews();
    }

    public void setMaxText(String text) {
        this.maxText = text;
        updateViews();
    }

    public void setValueText(String text) {
        this.valueText = text;
        updateViews();
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        int fallback = defaultValue instanceof Integer ? (Integer) defaultValue : minValue;
        currentValue = restorePersistedValue ? getPersistedInt(fallback) : fallback;
        if (!restorePersistedValue) {
            persistInt(currentValue);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding / 2, padding, padding / 2);

        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        root.addView(title);

        TextView summary = new TextView(context);
        summary.setId(android.R.id.summary);
        root.addView(summary);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(valueView);

        seekBar = new SeekBar(context);
        root.addView(seekBar);

        LinearLayout ends = new LinearLayout(context);
        ends.setOrientation(LinearLayout.HORIZONTAL);
        minView = new TextView(context);
        maxView = new TextView(context);
        maxView.setGravity(Gravity.END);
        ends.addView(minView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ends.addView(maxView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(ends);
        return root;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        currentValue = getPersistedInt(currentValue);
        seekBar.setOnSeekBarChangeListener(null);
        updateViews();
        seekBar.setOnSeekBarChangeListener(this);
    }

    private void updateViews() {
        if (seekBar == null) {
            return;
        }
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        valueView.setText(valueText);
        minView.setText(minText);
        maxView.setText(maxText);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        int newValue = progress + minValue;
        // the listener is told, and the value is kept whatever it answers: the settings' controllers answer false
        // for the cursor speed and the lock timer, whose values are read from the preferences all the same
        callChangeListener(newValue);
        currentValue = newValue;
        persistInt(newValue);
        if (listener != null) {
            listener.onValueChanged(newValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
