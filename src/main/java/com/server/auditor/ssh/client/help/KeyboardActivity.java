/*
 * Collects a diagnostic report of hardware key presses and hands it to a mail app. While the
 * pressed-keys field has focus, dispatchKeyEvent routes every key event to handleKeyEvent.
 * handleKeyEvent logs each new key-down description, shows a readable form of the key and its
 * modifiers in that field, and appends the description to the shared report buffer. onCreate seeds
 * the report with device details, and the add button appends the current test case to it. The send
 * menu item adds the application and combination fields, starts an ACTION_SEND intent with the
 * report as its text, and then finishes the activity.
 */
package com.server.auditor.ssh.client.help;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import java.util.Date;

public class KeyboardActivity extends SshBaseFragmentActivity {

    private EditText applicationInput;

    private EditText combinationInput;

    private EditText pressedKeysInput;

    private View buttonsLayout;

    private ImageButton addButton;

    private ImageButton clearButton;

    private TextView comboText;

    /**
     * The report sent by sendTestResults. onCreate seeds it with device info, and it then grows
     * with each distinct key-down description and each added test case. Nothing in this class ever
     * clears it.
     */
    private StringBuilder report = new StringBuilder();

    /**
     * Hash of the last recorded description, starting at 0. If the next key-down builds the same
     * text, it is skipped. A held key whose repeats carry the same code, meta state and flags is
     * therefore reported once.
     */
    private int lastEventHash = 0;

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private boolean handleKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            StringBuilder eventDescription = new StringBuilder();

            eventDescription.append("\n\\* onKey event *\\\n");

            eventDescription.append("Key Code: ").append(event.getKeyCode()).append("\n");

            eventDescription.append("Action: ").append(event.getAction()).append("\n");

            eventDescription.append("Meta State: ").append(event.getMetaState()).append("\n");

            eventDescription.append("Flags: ").append(event.getFlags()).append("\n");

            // getDevice() can return null. The NullPointerException is then caught after the
            // Source line has been appended, so only the keyboard type is left out of the
            // description.
            try {
                eventDescription.append("Source: ").append(event.getSource()).append("\n");
                eventDescription.append("Keyboard Type: ").append(event.getDevice().getKeyboardType()).append("\n");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The hash is taken before the "Visualization" line is added, so duplicates are judged
            // on the raw event fields only.
            if (lastEventHash != eventDescription.toString().hashCode()) {
                lastEventHash = eventDescription.toString().hashCode();
                timber.log.Timber.w(eventDescription.toString());

                String visualizedCode = "";

                int keyCode = event.getKeyCode();
                // getDisplayLabel returns 0 when a key has no label. Character.toChars(0) yields a
                // single NUL character, which trim() removes, so that case falls through to the
                // key-code branch below.
                int unicodeValue = event.getDisplayLabel();

                char[] visualizedKey = Character.toChars(unicodeValue);

                // Modifier prefixes are built in a fixed order: NumLock, CapsLock, Alt, Ctrl, Fn,
                // Shift. For example, Ctrl and Shift held with a key labelled A produce "Ctrl +
                // Shift + A".
                if (isNumLockPressed(event)) {
                    visualizedCode += "NumLock: ";
                }
                if (isCapsLockPressed(event)) {
                    visualizedCode += "CapsLock: ";
                }
                if (event.isAltPressed()) {
                    visualizedCode += "Alt + ";
                }
                if (isCtrlPressed(event)) {
                    visualizedCode += "Ctrl + ";
                }
                if (isFnPressed(event)) {
                    visualizedCode += "Fn: ";
                }
                if (event.isShiftPressed()) {
                    visualizedCode += "Shift + ";
                }

                if (TextUtils.isEmpty(String.valueOf(visualizedKey).trim())) {
                    // For a modifier key pressed on its own, only the prefix is shown. Pressing
                    // left Shift, for example, shows "Shift + ", because the event already has the
                    // Shift meta state set.
                    if (keyCode == KeyEvent.KEYCODE_CAPS_LOCK
                            || keyCode == KeyEvent.KEYCODE_ALT_LEFT
                            || keyCode == KeyEvent.KEYCODE_NUM_LOCK
                            || keyCode == KeyEvent.KEYCODE_ALT_RIGHT
                            || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT
                            || keyCode == KeyEvent.KEYCODE_CTRL_LEFT
                            || keyCode == KeyEvent.KEYCODE_FUNCTION
                            || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
                            || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
                        // Each setText fires the TextWatcher from onCreate, which shows the add
                        // and clear buttons once the field is non-empty.
                        pressedKeysInput.setText(visualizedCode);
                    } else {
                        // Any other key with a blank label is shown by its numeric key code after
                        // the prefix.
                        pressedKeysInput.setText(visualizedCode + keyCode);
                    }

                } else {
                    pressedKeysInput.setText(visualizedCode + String.valueOf(visualizedKey));
                }

                // This line is appended after setText, so the report records exactly what was
                // shown to the user for this event.
                eventDescription.append("Visualization - ")
                        .append(pressedKeysInput.getText().toString())
                        .append("\n");

                report.append(eventDescription);
            }

        }
        return true;
    }

    private boolean isCapsLockPressed(KeyEvent keyEvent) {
        return (keyEvent.getMetaState() & KeyEvent.META_CAPS_LOCK_ON) != 0 ? true : false;
    }

    private boolean isNumLockPressed(KeyEvent keyEvent) {
        return (keyEvent.getMetaState() & KeyEvent.META_NUM_LOCK_ON) != 0 ? true : false;
    }

    /**
     * The two text fields are appended only when non-empty. The subject includes the username only
     * when an API key exists and its username is not blank. finish() runs right after
     * startActivity, so the activity and its report buffer are gone once the mail app opens.
     */
    private void sendTestResults() {

        if (!TextUtils.isEmpty(applicationInput.getText().toString())) {
            this.report.append("\n")
                    .append("Application: ")
                    .append(applicationInput.getText().toString())
                    .append("\n");
        }

        if (!TextUtils.isEmpty(combinationInput.getText().toString())) {
            this.report.append("Combination: ")
                    .append(combinationInput.getText().toString())
                    .append("\n");
        }

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("text/plain");
        ApiKey apiKey  = AppSettings.getInstance().getApiKey();

        if (apiKey != null && !TextUtils.isEmpty(apiKey.getUsername())) {
            emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    String.format("Example App Keyboard Test Results from %s", apiKey.getUsername())
            );
        } else {
            emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Example App Keyboard Test Results"
            );
        }

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_TEXT, report.toString());

        startActivity(emailIntent);
        finish();
    }

    private boolean isFnPressed(KeyEvent keyEvent) {
        return (keyEvent.getMetaState() & KeyEvent.META_FUNCTION_ON) != 0 ? true : false;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.keyboard_issue);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private boolean isCtrlPressed(KeyEvent keyEvent) {
        return (keyEvent.getMetaState() & KeyEvent.META_CTRL_ON) != 0 ? true : false;
    }

    /**
     * Returns a block of four lines: the current date, the device model, the board, and the
     * Android codename with the release and SDK level.
     */
    private String buildDeviceInfo() {

        return "Date: " + (new Date().toString()) + "\n"
                + "Device Model: " + (Build.MODEL) + "\n"
                + "Device Board: " + (Build.BOARD) + "\n"
                + "Android Version: " + (Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE) + " (sdk:" + Build.VERSION.SDK_INT + ")\n";
    }

    @Override
    protected boolean interceptKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The null check covers events that arrive before onCreate assigns the field. The
        // application and combination fields use normal dispatch, so typing in them still works.
        if (pressedKeysInput != null && pressedKeysInput.isFocused()) {
            return handleKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.keyboard_issue_fragment);
        setupToolbar();

        buttonsLayout = findViewById(R.id.LinlayButtons);
        comboText = (TextView) findViewById(R.id.textViewCombo);

        // The buttons stay hidden until the pressed-keys field has text; afterTextChanged toggles
        // them after that.
        buttonsLayout.setVisibility(View.GONE);

        addButton = (ImageButton) buttonsLayout.findViewById(R.id.imageButtonAdd);
        clearButton = (ImageButton) buttonsLayout.findViewById(R.id.imageButtonClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field also fires afterTextChanged, which hides the buttons again.
                pressedKeysInput.getText().clear();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes a marked test-case block with the three field values into the report. It
                // also adds a "combination -> keys in app application" line to the on-screen list,
                // then empties all three fields so the next case starts blank.
                report.append("\n\n\\* !!! TestCase Added !!! *\\\n");
                report.append(applicationInput.getText().toString()).append("\n")
                        .append(combinationInput.getText().toString()).append("\n")
                        .append(pressedKeysInput.getText().toString()).append("\n\n");
                comboText.setText(comboText.getText() + "\n"
                        + combinationInput.getText().toString() + " -> "
                        + pressedKeysInput.getText().toString() + " in app "
                        + applicationInput.getText().toString()
                );

                pressedKeysInput.getText().clear();
                combinationInput.getText().clear();
                applicationInput.getText().clear();
            }
        });

        // The fields are looked up after the click listeners are set. This is fine because the
        // listeners read them only when clicked.
        applicationInput = (EditText) findViewById(R.id.editTextApplication);
        combinationInput = (EditText) findViewById(R.id.editTextCombination);
        pressedKeysInput = (EditText) findViewById(R.id.editTextPressedKeys);

        // TYPE_NULL turns off text input for this field, and beforeTextChanged reapplies it before
        // every text change, so the field stays in that mode.
        pressedKeysInput.setInputType(InputType.TYPE_NULL);
        pressedKeysInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                pressedKeysInput.setInputType(InputType.TYPE_NULL);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(pressedKeysInput.getText().toString())) {
                    buttonsLayout.setVisibility(View.GONE);
                } else {
                    buttonsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Device info is the first block of the report, ahead of any key events.
        report.append(buildDeviceInfo());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.keyboard_issue_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Only the send item is handled here; every other item, including the home/up arrow, goes
        // to the base class.
        if (itemId != R.id.send) {
            return super.onOptionsItemSelected(item);
        }
        sendTestResults();
        return true;
    }
}
