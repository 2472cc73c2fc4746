/*
 * Screen for creating, editing, importing or viewing an SSH private key, with the mode taken from
 * the intent action. onCreate resolves the action and may turn an opened file or content URI into
 * a key parcel on the intent. loadKeyFromIntent then fills the fields and creates the validators,
 * and only after that are the database and API adapters fetched. Saving checks the key with JSch,
 * posts or puts the model through the API adapter, broadcasts a refresh, returns the model as the
 * result and starts a full sync, while the menu also exports the key to a file, by share or to a
 * host.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.export.KeyExporter;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.utils.SshIntentHelper;
import com.server.auditor.ssh.client.utils.PermissionUtils;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.utils.dialogs.RepeatDialog;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SshKeyManagerChangeActivity extends SshBaseFragmentActivity {

    /**
     * Intent action. "new", "edit", "import" and Intent.ACTION_VIEW select the mode; any other
     * value keeps the default title and saves without a server call.
     */
    private String action;
    private TextView keySizeText;
    private TextView fingerprintText;

    private LinearLayout passphraseLayout;

    private EditText publicKeyEdit;
    private MaterialEditText titleEdit;
    private MaterialEditText privateKeyEdit;
    private EditText passphraseEdit;
    private SshKeyApiAdapter apiAdapter;
    private SshKeyDBAdapter dbAdapter;
    /**
     * Set only for the edit action, from the idOfKeyOfDataBase extra (0 if absent); also read by
     * buildKeyModel and the export to host.
     */
    private int localKeyId;
    /**
     * Label the key had when editing began; saveKey compares against it only in edit mode.
     */
    private String originalLabel;

    /**
     * Both validators stay null when loadKeyFromIntent returns false, which makes validateFields
     * and validateRequiredFields return false.
     */
    private EditTextValidator titleValidator;
    private EditTextValidator keyValidator;
    /**
     * Model held while the storage permission request is pending; onRequestPermissionsResult uses
     * it and then resets it to null.
     */
    private SshKeyDBModel pendingExportModel;

    /**
     * Dims the save item unless title and private key are non-empty and the private key loads in
     * JSch with the public key bytes and passphrase. validateFields short-circuits the condition,
     * so the JSch check runs only once both fields are filled.
     */
    private void updateSaveIcon(final MenuItem item) {
        byte[] identity;
        // An empty public key field becomes null so JSch works from the private key alone.
        if (TextUtils.isEmpty(publicKeyEdit.getText().toString())) {
            identity = null;
        } else {
            identity = publicKeyEdit.getText().toString().getBytes();
        }
        if (validateFields() &&
                isKeyValid(passphraseEdit.getText().toString(), identity)) {
            item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
        } else {
            item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));
        }
    }

    /**
     * Sets the icon once, then again on every change to the title or private key; passphrase and
     * public key edits show up only at the next change to one of those two fields.
     */
    private void watchFieldsForChanges(final MenuItem item) {
        updateSaveIcon(item);
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveIcon(item);
            }
        };
        titleEdit.addTextChangedListener(watcher);
        privateKeyEdit.addTextChangedListener(watcher);
    }

    /**
     * key holds the public key text here. The private key is checked again, this time showing an
     * error, before any model is built.
     */
    private void doSave(String label, String key, String privateKey, String passPhrase) {
        byte[] identity;

        if (TextUtils.isEmpty(key)) {
            identity = null;
        } else {
            identity = key.getBytes();
        }

        // On failure the screen stays open so the user can correct the key or passphrase.
        if (!isPassphraseValid(passPhrase, identity))
            return;

        SshKeyDBModel savedModel = new SshKeyDBModel(
                label,
                passPhrase,
                privateKey,
                key);

        // Timestamp in the default locale with pattern yyyy-MM-dd HH:mm:ss; the same string goes
        // into the model and to saveToServer as the last update time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String createdTime = dateFormat.format(new Date());

        savedModel.setDateTime(createdTime);
        saveToServer(savedModel, createdTime);

        // Local broadcast telling in-process receivers to reload their key lists.
        final Intent refreshKeysIntent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(refreshKeysIntent);
        // The caller receives the saved model in the extra_key extra of the original intent.
        Intent i = this.getIntent();
        i.putExtra("extra_key", savedModel);
        setResult(RESULT_OK, i);
        finish();

        // finish only schedules the close, so these lines still run: the stored key count is
        // recorded for analytics and a full sync is started.
        AnalyticsTracker.getInstance().setIntProperty("Keys", AppServices.getInstance().getSshKeyDBAdapter().getStorageKeysItemListView().size());
        AppServices.getInstance().getSyncServiceHelper().startFullSync();
    }

    /**
     * Validator run through keyValidator on the private key field. JSch.addIdentity throws when
     * the key cannot be parsed or the passphrase does not decrypt it, and that failure shows
     * R.string.error_invalid_key. An empty passphrase is passed as null so unencrypted keys load.
     */
    private boolean isPassphraseValid(final String passPhrase, byte[] identity) {
        return keyValidator.validate(R.string.error_invalid_key, new Validator<String>() {
            @Override
            public boolean test(String key) {
                JSch jSch = new JSch();
                try {
                    jSch.addIdentity(
                            getString(R.string.current_keys),
                            key.getBytes(),
                            identity,
                            !TextUtils.isEmpty(passPhrase) ? passPhrase.getBytes() : null
                    );
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }

    /**
     * Same JSch test as isPassphraseValid, but through the overload without a message and logging
     * failures to Crashlytics; it drives the save icon.
     */
    private boolean isKeyValid(final String passPhrase, final byte[] identity) {
        return keyValidator.validate(new Validator<String>() {
            @Override
            public boolean test(String key) {
                JSch jSch = new JSch();
                try {
                    jSch.addIdentity(
                            getString(R.string.current_keys),
                            key.getBytes(),
                            identity,
                            !TextUtils.isEmpty(passPhrase) ? passPhrase.getBytes() : null
                    );
                    return true;
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    return false;
                }
            }
        });
    }

    /***
     * Saves the key. When a new key, or an edited key with a changed label, has the same label
     * as a key already stored in the database, asks the user to confirm replacing it first.
     */
    private void saveKey(String label, String encryptedKey, String privateKey, String passPhrase) {
        // Example: adding a key labelled prod while a prod key is stored opens RepeatDialog, and
        // doSave then runs only from its click listener.
        if (action.equals("new") || action.equals("import") || action.equals("android.intent.action.VIEW")) {
            if (dbAdapter.isSshKeyExists(label)) {
                RepeatDialog.show3(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doSave(label, encryptedKey, privateKey, passPhrase);
                    }
                });
            } else {
                doSave(label, encryptedKey, privateKey, passPhrase);
            }
        } else if (action.equals("edit")) {
            // An unchanged label needs no check, since the matching stored key is the one being
            // edited.
            if (!originalLabel.equals(label)) {
                if (dbAdapter.isSshKeyExists(label)) {
                    RepeatDialog.show3(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSave(label, encryptedKey, privateKey, passPhrase);
                        }
                    });
                } else {
                    doSave(label, encryptedKey, privateKey, passPhrase);
                }
            } else {
                doSave(label, encryptedKey, privateKey, passPhrase);
            }
        } else {
            // Other actions save without a duplicate label check.
            doSave(label, encryptedKey, privateKey, passPhrase);
        }
    }

    /**
     * New, imported and viewed keys are posted as new items. For edit, the local id, server id and
     * updated-at time are copied from the stored record so the put targets the same key; other
     * actions send nothing.
     */
    private void saveToServer(SshKeyDBModel savedModel, String lastUpdateTime) {
        if (action.equals("new") || action.equals("import") || action.equals("android.intent.action.VIEW")) {
            apiAdapter.postItem(savedModel);
        } else if (action.equals("edit")) {
            SshKeyDBModel originalModel = dbAdapter.getItemByLocalId(localKeyId);
            savedModel.setIdInDatabase(localKeyId);
            savedModel.setIdOnServer(originalModel.getIdOnServer());
            savedModel.setDateTime(lastUpdateTime);
            savedModel.setUpdatedAtTime(originalModel.getUpdatedAtTime());
            apiAdapter.putItem(savedModel);
        }
    }

    /**
     * Loads the key without a public key only to read its encryption flag. It shows the passphrase
     * row for encrypted keys, hides it otherwise, and leaves it unchanged when JSch cannot parse
     * the key.
     */
    private void updatePassphraseVisibility(byte[] privateKey) {
        JSch jSch = new JSch();

        try {
            KeyPair keyPair = KeyPair.load(jSch, privateKey, null);
            if (keyPair.isEncrypted()) {
                if (passphraseLayout.getVisibility() != View.VISIBLE) {
                    passphraseLayout.setVisibility(View.VISIBLE);
                }
            } else {
                passphraseLayout.setVisibility(View.GONE);
            }
        } catch (com.jcraft.jsch.JSchException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Binds the views and, for the edit, import and view actions, fills them from the key
     * passed in the intent. Returns false when such an action carries no key.
     */
    private boolean loadKeyFromIntent(Intent intent) {
        titleEdit = (MaterialEditText) findViewById(R.id.editForTitleOfPublicKey);
        publicKeyEdit = (EditText) findViewById(R.id.editForPublicKey);
        privateKeyEdit = (MaterialEditText) findViewById(R.id.editForPrivateKey);
        passphraseEdit = (EditText) findViewById(R.id.editForPassPhrase);
        passphraseLayout = (LinearLayout) findViewById(R.id.passphrase_layout);
        keySizeText = (TextView) findViewById(R.id.key_size_text);
        fingerprintText = (TextView) findViewById(R.id.fingerprint_text);

        if ("edit".equals(action) || "import".equals(action) || Intent.ACTION_VIEW.equals(action)) {
            // For import and view, this extra may have been put on the intent by importKeyFromFile
            // earlier in onCreate.
            SshKeyDBModel model = intent.getParcelableExtra("ssh_key_extra");
            if (model == null)
                return false;

            String privateKey = model.getPrivateKey();
            // Skipped for an empty key, so the passphrase row keeps its layout default.
            if (!TextUtils.isEmpty(privateKey)) {
                updatePassphraseVisibility(privateKey.getBytes());
            }

            titleEdit.setText(model.getLabel());
            publicKeyEdit.setText(model.getPublicKey());
            privateKeyEdit.setText(privateKey);
            passphraseEdit.setText(model.getPassphrase());

            // Only edit records the database id and original label; import and view save as new
            // keys.
            if ("edit".equals(action)) {
                localKeyId = intent.getIntExtra("idOfKeyOfDataBase", 0);
                originalLabel = model.getLabel();
            }

            // Runs after the fields are set because it reads them.
            updateKeyInfo();
        }
        // Also reached for new and any other action, which return true with empty fields.
        initValidators();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.ssh_add_public_key_dialog);
        String title = getString(R.string.add_new_key_title);
        // action must be set before anything below, since the title, layout, incoming file
        // handling and loadKeyFromIntent all branch on it.
        action = getIntent().getAction();
        titleEdit = (MaterialEditText) findViewById(R.id.editForTitleOfPublicKey);
        publicKeyEdit = (EditText) findViewById(R.id.editForPublicKey);
        privateKeyEdit = (MaterialEditText) findViewById(R.id.editForPrivateKey);
        passphraseEdit = (EditText) findViewById(R.id.editForPassPhrase);
        // Keeps the passphrase field from emitting accessibility events
        passphraseEdit.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) { }
        });
        passphraseLayout = (LinearLayout) findViewById(R.id.passphrase_layout);
        keySizeText = (TextView) findViewById(R.id.key_size_text);
        fingerprintText = (TextView) findViewById(R.id.fingerprint_text);

        // Import reuses the edit title; new and view hide additionalKeyDetailsLayout.
        if ("edit".equals(action)) {
            title = getResources().getString(R.string.edit_key_title);
        } else if ("new".equals(action) || Intent.ACTION_VIEW.equals(action)) {
            title = getResources().getString(R.string.add_new_key_title);
            findViewById(R.id.additionalKeyDetailsLayout).setVisibility(View.GONE);

            // Must run before loadKeyFromIntent, because a successful import stores the key parcel
            // on the intent that loadKeyFromIntent reads.
            if (Intent.ACTION_VIEW.equals(action))
                handleIncomingFile();
        } else if ("import".equals(action)) {
            title = getResources().getString(R.string.edit_key_title);
        }

        setupToolbar(title);

        // When the action needs a key and none arrived, adapters and validators stay null, so menu
        // actions fall through to the superclass.
        if (loadKeyFromIntent(getIntent())) {
            initAdapters();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create-style actions get create_key_menu, edit and others get change_key_manager; the
        // first item of either is treated as the save item whose alpha is kept current.
        if ("new".equals(action) || "import".equals(action) || Intent.ACTION_VIEW.equals(action))
            getMenuInflater().inflate(R.menu.create_key_menu, menu);
        else
            getMenuInflater().inflate(R.menu.change_key_manager, menu);

        watchFieldsForChanges(menu.getItem(0));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both required checks run before any item is handled, so with an empty title or private
        // key every item, including ones not listed, goes to the superclass.
        if (validateRequiredFields()) {
            switch (item.getItemId()) {
                case R.id.save_key:
                    saveKey(titleEdit.getText().toString(),
                            publicKeyEdit.getText().toString(),
                            privateKeyEdit.getText().toString(),
                            passphraseEdit.getText().toString());
                    return true;
                case R.id.export_to_file:
                    // Request code 10 ties the permission result back to this export; the model is
                    // built now and held in pendingExportModel.
                    if (PermissionUtils.hasStoragePermission(this))
                        KeyExporter.exportKey(this, buildKeyModel());
                    else {
                        pendingExportModel = buildKeyModel();
                        PermissionUtils.requestStoragePermission(this, 10);
                    }
                    return true;
                case R.id.export_via_email:
                    KeyExporter.shareKeyPair(this, buildKeyModel());
                    return true;
                case R.id.export_to_host:
                    // buildKeyModel returns the stored record for localKeyId when one exists, so
                    // exporting an edited key uses the saved values rather than unsaved edits.
                    KeyExporter.startKeyExportActivity(this, buildKeyModel(), localKeyId);
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Exports only when request code 10 was granted; the pending model is cleared in every
        // case, so a denial drops the export.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == 10)
            KeyExporter.exportKey(this, pendingExportModel);

        pendingExportModel = null;
    }

    /**
     * Loads the file with SshKeyFileLoader and puts the result on this activity's intent as
     * ssh_key_extra for loadKeyFromIntent. Any failure, Throwable included, shows import_failed
     * and finishes the activity.
     */
    private void importKeyFromFile(String file) {
        if (TextUtils.isEmpty(file))
            return;

        SshKeyFileLoader loader = new SshKeyFileLoader();

        try {
            SshKeyDBModel key = loader.loadKey(file);
            Bundle bundle = new Bundle();
            bundle.putParcelable("ssh_key_extra", key);
            getIntent().putExtras(bundle);
        } catch (Throwable e) {
            Crashlytics.logException(e);
            Toast.makeText(
                    this,
                    getString(R.string.import_failed),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Routes the view intent by URI scheme: file paths are imported directly, content URIs are
     * first copied to the cache directory, and any other scheme is read as a host to connect to.
     */
    private void handleIncomingFile() {
        Intent intent = getIntent();
        Uri uri = intent.getData();

        if (uri == null) {
            Toast.makeText(this, R.string.open_file_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // Files under the app's own data directory are refused here instead of being read as key
        // imports.
        if (uri.getScheme().equals("file")) {
            String path = uri.getPath();
            if (path != null && isInsideAppDataDir(path)) {
                Toast.makeText(this, R.string.open_file_failed, Toast.LENGTH_LONG).show();
                return;
            }
            importKeyFromFile(path);
        } else if (uri.getScheme().equals("content")) {
            String fileName;

            try {
                // The display name is used only to name the cache copy; a missing column or a null
                // name returns without importing.
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                if (nameIndex < 0) {
                    cursor.close();
                    return;
                }

                fileName = cursor.getString(nameIndex);
                if (fileName == null) {
                    cursor.close();
                    return;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                return;
            }

            // Copy the content into the cache directory so it can be imported from a file path
            InputStream input = null;
            try {
                input = getContentResolver().openInputStream(uri);
                // getName keeps only the last path segment of the display name, so a name like
                // ../x still lands in the cache directory as x.
                File cacheFile = new File(getCacheDir(), new File(fileName).getName());
                OutputStream output = new FileOutputStream(cacheFile);
                try {
                    try {
                        byte[] buffer = new byte[1024];
                        int length;

                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while ((length = input.read(buffer)) != -1)
                            output.write(buffer, 0, length);

                        output.flush();
                    } finally {
                        output.close();
                    }
                } catch (Exception e) {
                    // A copy failure is printed, and the import below still runs on whatever was
                    // written.
                    e.printStackTrace();
                }
                importKeyFromFile(cacheFile.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Other schemes are treated as a connection request: a host parsed from the intent is
            // connected, and nothing happens when parsing yields null.
            Host host = SshIntentHelper.hostFromIntent(getIntent());
            if (host != null)
                SshConnector.connect(this, host);
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator in the prefix
     * keeps siblings out: with dataDir /d/app, /d/app/k is inside but /d/app2/k is not. A path
     * that cannot be resolved counts as inside, so it is refused.
     */
    private boolean isInsideAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Called only after loadKeyFromIntent returned true.
     */
    private void initAdapters() {
        dbAdapter = AppServices.getInstance().getSshKeyDBAdapter();
        apiAdapter = AppServices.getInstance().getSshKeyApiAdapter();
    }

    /**
     * titleValidator wraps the title field and keyValidator the private key field, which the JSch
     * checks in isPassphraseValid and isKeyValid test.
     */
    private void initValidators() {
        titleValidator = new EditTextValidator(titleEdit);
        keyValidator = new EditTextValidator(privateKeyEdit);
    }

    /**
     * localKeyId is 0 unless editing; when no stored record matches it, a model is built from the
     * current field values.
     */
    private SshKeyDBModel buildKeyModel() {
        SshKeyDBModel model = dbAdapter.getItemByLocalId(localKeyId);
        if (model == null)
            model = new SshKeyDBModel(titleEdit.getText().toString(), passphraseEdit.getText().toString(), privateKeyEdit.getText().toString(), publicKeyEdit.getText().toString());
        return model;
    }

    /**
     * Both validators run without short-circuit, so each empty field gets the required_field error
     * at once.
     */
    private boolean validateRequiredFields() {
        Validator<String> requiredFieldValidator = new Validator<String>() {
            @Override
            public boolean test(String value) {
                return !TextUtils.isEmpty(value);
            }
        };

        // Null validators mean loadKeyFromIntent did not finish, so nothing counts as valid.
        if (titleValidator == null || keyValidator == null)
            return false;

        boolean isTitleValid = titleValidator.validate(R.string.required_field, requiredFieldValidator);
        boolean isKeyValid = keyValidator.validate(R.string.required_field, requiredFieldValidator);

        return isTitleValid && isKeyValid;
    }

    /**
     * Same emptiness checks through the overload without an error message; feeds updateSaveIcon.
     */
    private boolean validateFields() {
        Validator<String> requiredFieldValidator = new Validator<String>() {
            @Override
            public boolean test(String value) {
                return !TextUtils.isEmpty(value);
            }
        };

        if (titleValidator == null || keyValidator == null)
            return false;

        boolean isTitleValid = titleValidator.validate(requiredFieldValidator);
        boolean isKeyValid = keyValidator.validate(requiredFieldValidator);

        return isTitleValid && isKeyValid;
    }

    /**
     * Shows key size and fingerprint for the current fields; size stays -1 when it cannot be
     * computed, which hides both rows. Example: an encrypted key with an empty passphrase keeps
     * -1, and so does one whose passphrase fails decrypt.
     */
    private void updateKeyInfo() {
        String privateKey = privateKeyEdit.getText().toString();
        String passphrase = passphraseEdit.getText().toString();
        String publicKey = publicKeyEdit.getText().toString();

        JSch jSch = new JSch();
        int size = -1;
        String fingerPrint = "";
        try {
            KeyPair keyPair = KeyPair.load(jSch, privateKey.getBytes(), TextUtils.isEmpty(publicKey) ? null : publicKey.getBytes());
            if (keyPair.isEncrypted() && !TextUtils.isEmpty(passphrase)) {
                // Decrypts a separate pair so keyPair stays encrypted for the fingerprint and the
                // isEncrypted check below.
                KeyPair usefulKeyPair = KeyPair.load(jSch, privateKey.getBytes(), TextUtils.isEmpty(publicKey) ? null : publicKey.getBytes());
                if (usefulKeyPair.decrypt(passphrase.getBytes()))
                    size = usefulKeyPair.getKeySize();
            } else {
                size = keyPair.getKeySize();
            }
            // The fingerprint comes from the first pair whether or not a decrypt took place.
            fingerPrint = keyPair.getFingerPrint();

            if (TextUtils.isEmpty(publicKey) && !keyPair.isEncrypted())
                keyPair.getPublicKeyBlob();

        } catch (com.jcraft.jsch.JSchException e) {
            // A parse failure hides the rows here, and since size is still -1 the block below
            // hides them again.
            hideKeyInfoLayouts();
            e.printStackTrace();
        }
        try {
            if (size == -1) {
                // Thrown so the -1 case takes the same hide path as any other error in this block.
                throw new IllegalArgumentException("Can not calculate key size");
            }

            keySizeText.setText(String.valueOf(size));
            fingerprintText.setText(fingerPrint);

            if (TextUtils.isEmpty(publicKeyEdit.getText())) {
                publicKeyEdit.setText(publicKey);
            }

        } catch (Exception e) {
            e.printStackTrace();
            hideKeyInfoLayouts();
        }
    }

    private void hideKeyInfoLayouts() {
        findViewById(R.id.fingerprintLayout).setVisibility(View.GONE);
        findViewById(R.id.keySizeLayout).setVisibility(View.GONE);
    }
}
