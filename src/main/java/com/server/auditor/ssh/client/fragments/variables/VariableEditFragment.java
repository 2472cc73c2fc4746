/*
 * Shows a form built in code for a variable's name and value, filled from the JSON passed to
 * newInstance. The JSON is read as an object whose "first" and "second" fields become the name and
 * the value, as Gson writes a Pair. Save trims the name, refuses an empty one, hands a Pair of
 * name and raw value to the listener, then pops the back stack. Cancel only pops the back stack.
 * The listener must be set with setListener, or a saved variable is dropped without notice.
 */
package com.server.auditor.ssh.client.fragments.variables;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.R;

/**
 * Edits one environment variable (name and value) of a host's SSH settings; the result goes to the listener.
 */
public class VariableEditFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the JSON and onCreateView reads it back.
     */
    private static final String ARG_VARIABLE = "variable_json";

    public interface OnVariableSavedListener {
        void onVariableSaved(Pair<String, String> variable);
    }

    private OnVariableSavedListener listener;
    private EditText nameField;
    private EditText valueField;

    /**
     * @param variableJson the variable to edit, a {@code Pair<String, String>} written by Gson
     */
    public static VariableEditFragment newInstance(String variableJson) {
        VariableEditFragment fragment = new VariableEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VARIABLE, variableJson);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnVariableSavedListener listener) {
        this.listener = listener;
    }

    /**
     * Turns a missing field or a JSON null into "". Any other value goes through getAsString,
     * which throws for objects and arrays; onCreateView catches that.
     */
    private static String readField(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && !element.isJsonNull() ? element.getAsString() : "";
    }

    /**
     * Converts dp to pixels with the display density, and the cast truncates: at density 1.5,
     * dp(16) is 24 and dp(5) is 7 (7.5 cut down).
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        // The clickable root takes taps on its empty area, so they don't reach views beneath it,
        // and the opaque white background hides those views.
        root.setClickable(true);
        root.setBackgroundColor(0xFFFFFFFF);

        nameField = new EditText(inflater.getContext());
        nameField.setHint("Variable");
        nameField.setSingleLine(true);
        root.addView(nameField);

        valueField = new EditText(inflater.getContext());
        valueField.setHint("Value");
        valueField.setSingleLine(true);
        root.addView(valueField);

        String json = getArguments() != null ? getArguments().getString(ARG_VARIABLE) : null;
        // The fields are filled from the arguments only on first creation, not on each recreation
        // of the view.
        if (savedInstanceState == null && !TextUtils.isEmpty(json)) {
            try {
                JsonObject object = new JsonParser().parse(json).getAsJsonObject();
                nameField.setText(readField(object, "first"));
                valueField.setText(readField(object, "second"));
            } catch (RuntimeException e) {
                // an unreadable variable is edited as a new one
            }
        }

        LinearLayout buttons = new LinearLayout(inflater.getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(inflater.getContext());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> close());
        Button save = new Button(inflater.getContext());
        save.setText(android.R.string.ok);
        save.setOnClickListener(v -> save());
        buttons.addView(cancel);
        buttons.addView(save);
        root.addView(buttons);
        return root;
    }

    private void save() {
        // The name is trimmed, so "  PATH " is saved as "PATH" and a name of only spaces counts as
        // empty; the value is kept as typed.
        String name = nameField.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            // The error stays on the field and the fragment stays open, so the user can correct
            // the name.
            nameField.setError(getString(R.string.required_field));
            return;
        }
        if (listener != null) {
            listener.onVariableSaved(new Pair<>(name, valueField.getText().toString()));
        }
        // The fragment closes even when no listener is set.
        close();
    }

    private void close() {
        // A fragment no longer attached has no fragment manager, so close then does nothing.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
