package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A key of the additional keyboard. Modifier and toggle keys (Ctrl, Alt, AC) keep a state:
 * released ({@link AutocompleteState#Initial}), pressed for the next key ({@link AutocompleteState#Pressed})
 * or held until pressed again ({@link AutocompleteState#Hold}).
 */
public class KeyTextView extends AppCompatTextView {

    public enum AutocompleteState {
        Initial,
        Pressed,
        Hold
    }

    /**
     * A new view starts released, and its selected and activated flags stay at their defaults
     * until setState runs.
     */
    private AutocompleteState state = AutocompleteState.Initial;

    public KeyTextView(Context context) {
        super(context);
    }

    public KeyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutocompleteState getState() {
        return state;
    }

    public void setState(AutocompleteState state) {
        // A null state is treated as Initial.
        this.state = state == null ? AutocompleteState.Initial : state;
        // Pressed and Hold both set selected, but only Hold also sets activated.
        setSelected(this.state != AutocompleteState.Initial);
        setActivated(this.state == AutocompleteState.Hold);
    }

    public void setDefaultInitial() {
        setState(AutocompleteState.Initial);
    }
}
