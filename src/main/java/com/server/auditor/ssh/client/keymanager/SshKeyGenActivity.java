/*
 * Builds the form in code: a label, a key type spinner filled from KeyType.values(), a size
 * spinner whose choices follow the chosen type, a passphrase field and a save-passphrase box.
 * Generate checks the label, shows a blocking progress dialog and runs SshKeyCreateTask. Success
 * closes the screen, and a cancelled task leaves the form with a toast. dismissProgress is the one
 * place the dialog is closed, and both task callbacks and onDestroy call it.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valmenex.terminal.transport.ssh.keygen.KeyType;

/**
 * Generates a new SSH key pair (type, size, optional passphrase) and stores it in the keychain.
 */
public class SshKeyGenActivity extends AppCompatActivity {

    /**
     * Row i holds the sizes for KeyType.values()[i], because both lookups use the type spinner's
     * position, so the rows must follow KeyType's order with at least one row per constant; the
     * first size of a row is its default, e.g. 2048 for RSA.
     */
    private static final String[][] KEY_SIZES = {
            {"2048", "4096", "1024"},   // RSA
            {"1024"},                   // DSA
            {"256", "384", "521"},      // ECDSA
            {"256"}                     // ED25519
    };

    private EditText labelField;
    private Spinner typeSpinner;
    private Spinner sizeSpinner;
    private EditText passphraseField;
    private CheckBox savePassphraseBox;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Generate key");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(createForm());
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private View createForm() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(16), dp(16), dp(16), dp(16));

        labelField = new EditText(this);
        labelField.setHint("Label");
        labelField.setSingleLine(true);
        form.addView(labelField);

        form.addView(caption("Type"));
        typeSpinner = new Spinner(this);
        // Each spinner position equals the constant's ordinal, which generate relies on to map the
        // selection back to a KeyType.
        String[] types = new String[KeyType.values().length];
        for (int i = 0; i < types.length; i++) {
            types[i] = KeyType.values()[i].name();
        }
        typeSpinner.setAdapter(createAdapter(types));
        form.addView(typeSpinner);

        form.addView(caption("Key size"));
        sizeSpinner = new Spinner(this);
        // Row 0 matches the type spinner's first position until the selection listener sets the
        // row for the chosen type.
        sizeSpinner.setAdapter(createAdapter(KEY_SIZES[0]));
        form.addView(sizeSpinner);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new adapter resets the size choice to the row's first entry each time the type
                // changes.
                sizeSpinner.setAdapter(createAdapter(KEY_SIZES[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        passphraseField = new EditText(this);
        passphraseField.setHint("Passphrase");
        // Masks the passphrase while it is typed.
        passphraseField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(passphraseField);

        savePassphraseBox = new CheckBox(this);
        savePassphraseBox.setText("Save passphrase");
        // Checked by default; the box's state goes to SshKeyCreateTask as its last argument.
        savePassphraseBox.setChecked(true);
        form.addView(savePassphraseBox);

        Button generateButton = new Button(this);
        generateButton.setText("Generate");
        generateButton.setOnClickListener(v -> generate());
        form.addView(generateButton);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(form);
        return scrollView;
    }

    private TextView caption(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setPadding(0, dp(12), 0, 0);
        return view;
    }

    private ArrayAdapter<String> createAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void generate() {
        // The label is trimmed, so spaces alone count as empty; the passphrase is passed as typed
        // and may be empty.
        String label = labelField.getText().toString().trim();
        if (TextUtils.isEmpty(label)) {
            labelField.setError("Required field");
            return;
        }
        KeyType keyType = KeyType.values()[typeSpinner.getSelectedItemPosition()];
        // Every size string in KEY_SIZES is a decimal number, so parseInt succeeds here.
        int keySize = Integer.parseInt((String) sizeSpinner.getSelectedItem());
        String passphrase = passphraseField.getText().toString();

        // Indeterminate and not cancelable, so back can't dismiss it while the key is generated.
        progressDialog = ProgressDialog.show(this, null, "Generating key\u2026", true, false);
        new SshKeyCreateTask(label, passphrase, keySize, keyType, savePassphraseBox.isChecked()) {
            @Override
            protected void onPostExecute(Void result) {
                // Closes the dialog before finishing so it isn't left showing over a finished
                // activity.
                dismissProgress();
                finish();
            }

            @Override
            protected void onCancelled() {
                // Stays on the form so the user can try again.
                dismissProgress();
                Toast.makeText(SshKeyGenActivity.this, "The key could not be generated", Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when not showing, so a second call, from a callback and then onDestroy,
        // does nothing.
        progressDialog = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }
}
