/*
 * Gates the app behind a PIN, or a lock pattern when one is enabled. The intent action picks the
 * flow. ACTION_SET_CODE asks for a new code twice and stores it. ACTION_ENTER checks the stored
 * code, unlocks through UnlockAppAction, and sends back to the home screen instead of closing.
 * ACTION_CHANGE_CODE checks the current code and then continues as the set flow. Each flow ends
 * with RESULT_OK. The PIN lives in default shared preferences under "pin_screen_intent_code".
 */
package com.server.auditor.ssh.client.pincode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.server.auditor.ssh.client.R;

public class PinScreenActivity extends AppCompatActivity {

    private static final String ACTION_ENTER = "pin_screen_action_enter";
    private static final String ACTION_SET_CODE = "pin_screen_action_set_code";
    private static final int REQUEST_PATTERN = 1;
    private static final String ACTION_CHANGE_CODE = "pin_screen_action_change_code";

    private SharedPreferences preferences;
    private EditText codeField;
    private TextView titleView;
    /**
     * The first entry of a new code. It stays null until entered and returns to null after a
     * mismatch.
     */
    private String firstCode;
    // Changing the code: the current one is asked first, then the new one as when setting it
    private boolean settingCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_screen_activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        codeField = (EditText) findViewById(R.id.pin_code_field);
        titleView = (TextView) findViewById(R.id.pin_screen_title);
        // Only the set action starts in setting mode; the change action enters it later in
        // onCodeEntered.
        settingCode = ACTION_SET_CODE.equals(getIntent().getAction());
        titleView.setText(settingCode ? R.string.pin_screen_new_code : R.string.pin_screen_enter_code);
        String pattern = preferences.getString("pin_screen_lock_code", "");
        // The pattern screen opens only on first creation, only for ACTION_ENTER, and only when
        // patterns are enabled and one is stored. Otherwise, or after recreation, the PIN field is
        // used.
        if (savedInstanceState == null && ACTION_ENTER.equals(getIntent().getAction())
                && preferences.getBoolean("use_lock_pattern", false) && !TextUtils.isEmpty(pattern)) {
            askPattern(pattern);
        }
        Button okButton = (Button) findViewById(R.id.pin_code_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCodeEntered(codeField.getText().toString());
            }
        });
    }

    private void onCodeEntered(String code) {
        // The field is cleared before checking, so every attempt starts empty.
        codeField.setText("");
        if (settingCode) {
            // Example: "1234" then "1234" is stored. "1234" then "1243" shows the mismatch
            // message, and the next entry counts as a first entry again.
            if (firstCode == null) {
                firstCode = code;
                titleView.setText(R.string.pin_screen_repeat_code);
            } else if (firstCode.equals(code) && !TextUtils.isEmpty(code)) {
                preferences.edit().putString("pin_screen_intent_code", code).apply();
                setResult(RESULT_OK);
                finish();
            } else {
                firstCode = null;
                titleView.setText(R.string.pin_screen_codes_differ);
            }
        } else if (!TextUtils.isEmpty(code) && code.equals(preferences.getString("pin_screen_intent_code", ""))) {
            if (ACTION_CHANGE_CODE.equals(getIntent().getAction())) {
                // After the current code is verified, the next entry is taken as the first entry
                // of the new code, since firstCode is still null.
                settingCode = true;
                titleView.setText(R.string.pin_screen_new_code);
                return;
            }
            if (ACTION_ENTER.equals(getIntent().getAction())) {
                new UnlockAppAction(preferences).unlockApp();
            }
            setResult(RESULT_OK);
            finish();
        } else {
            titleView.setText(R.string.pin_screen_wrong_code);
        }
    }

    // The app is locked with a pattern: it is drawn on the pattern screen instead of a PIN typed here
    private void askPattern(String pattern) {
        Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
        // LockPatternActivity receives the stored pattern as a char array to compare against what
        // the user draws.
        intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern.toCharArray());
        startActivityForResult(intent, REQUEST_PATTERN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PATTERN) {
            return;
        }
        // A drawn pattern unlocks just like a correct PIN. A cancel sends the app back without
        // closing this screen, and any other result code asks for the pattern again.
        if (resultCode == RESULT_OK) {
            new UnlockAppAction(preferences).unlockApp();
            setResult(RESULT_OK);
            finish();
        } else if (resultCode == RESULT_CANCELED) {
            moveTaskToBack(true);
        } else {
            askPattern(preferences.getString("pin_screen_lock_code", ""));
        }
    }

    @Override
    public void onBackPressed() {
        // On the unlock screen, back hides the task so the app stays locked; in other flows back
        // closes the screen normally.
        if (ACTION_ENTER.equals(getIntent().getAction())) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
