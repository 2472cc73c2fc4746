/*
 * Holds the state and binding steps shared by the SSH and Telnet sections of the host editor. A
 * subclass's bindViews fills the view fields, the base wraps the port field in a validator, and
 * applyConfig pushes the properties object into the font, charset and identity editors. The
 * enabled flag is only stored here; subclasses read it through isEnabled to decide whether their
 * properties survive saving. isValid checks the identity format and then the port range before a
 * save.
 */
package com.server.auditor.ssh.client.fragments.hostedit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public abstract class BaseConnectionEditor<T extends ConnectionRemoteProperties> {

    protected Context context;
    protected T properties;
    protected LinearLayout container;
    protected MaterialEditText portEditText;
    protected FragmentManager fragmentManager;
    protected FontEditorLayout fontEditor;
    protected CharsetEditorLayout charsetEditor;
    protected IdentityEditorLayout identityEditor;

    /**
     * Wraps portEditText, so it can only be built after bindViews has assigned that field.
     */
    private EditTextValidator portValidator;
    protected final SharedPreferences preferences;
    protected GroupDBModel group;
    protected boolean enabled;

    public BaseConnectionEditor(Context context, FragmentManager fragmentManager, GroupDBModel model, View editor) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.group = model;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // bindViews must run before initValidator because the validator wraps the port field that
        // bindViews looks up; both run inside this constructor, before any subclass constructor
        // body.
        bindViews(editor);
        initValidator();
    }

    protected void initValidator() {
        portValidator = new EditTextValidator(portEditText);
    }

    protected abstract void bindViews(View rootView);

    protected void setPortText(String text) {
        portEditText.setText(text);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The identity check runs first; if it fails, the short-circuit and skips the port check and
     * no port error is shown.
     */
    public boolean isValid() {
        boolean identityEditorValid = identityEditor.validateFormat();
        return identityEditorValid && portValidator.validate(
                R.string.error_incorrect_port,
                new Validator<String>() {
                    @Override
                    public boolean test(String text) {
                        // An empty port passes so the hint default can apply; otherwise 65535
                        // passes and 65536 fails.
                        return TextUtils.isEmpty(text) || Integer.valueOf(text) < 65536;
                    }
                });
    }

    protected void applyConfig() {
        Integer currentFontSize = properties.getFontSize();
        // A stored font size of 0 is turned into null, so 0 is treated as unset while a size such
        // as 14 is kept.
        if (currentFontSize != null && currentFontSize == 0) {
            currentFontSize = null;
        }
        properties.setFontSize(currentFontSize);
        // The font and charset editors receive the properties object before their values are set
        // from it.
        fontEditor.setConfig(properties);
        charsetEditor.setConfig(properties);
        fontEditor.setFontSizeAndColor(properties.getColorScheme());
        charsetEditor.setCharset(properties.getCharset(), false);
        identityEditor.setIdentity(properties.getIdentity(), false, false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected String getPortText() {
        return portEditText.getText().toString();
    }
}
