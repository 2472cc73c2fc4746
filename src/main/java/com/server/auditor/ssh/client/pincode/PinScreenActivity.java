package com.server.auditor.ssh.client.pincode;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

public class PinScreenActivity extends AppCompatActivity {

    private static final String ACTION_ENTER = "pin_screen_action_enter";
    private static final String ACTION_SET_CODE = "pin_screen_action_set_code";

    private SharedPreferences preferences;
    private EditText codeField;
    private TextView titleView;
    private String firstCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_screen_activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        codeField = (EditText) findViewById(R.id.pin_code_field);
        titleView = (TextView) findViewById(R.id.pin_screen_title);
        titleView.setText(ACTION_SET_CODE.equals(getIntent().getAction()) ? R.string.pin_screen_new_code : R.string.pin_screen_enter_code);
        Button okButton = (Button) findViewById(R.id.pin_code_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCodeEntered(codeField.getText().toString());
            }
        });
    }

    private void onCodeEntered(String code) {
        codeField.setText("");
        if (ACTION_SET_CODE.equals(getIntent().getAction())) {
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
        } else if (code.equals(preferences.getString("pin_screen_intent_code", ""))) {
            if (ACTION_ENTER.equals(getIntent().getAction())) {
                new UnlockAppAction(preferences).unlockApp();
            }
            setResult(RESULT_OK);
            finish();
        } else {
            titleView.setText(R.string.pin_screen_wrong_code);
        }
    }

    @Override
    public void onBackPressed() {
        if (ACTION_ENTER.equals(getIntent().getAction())) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
