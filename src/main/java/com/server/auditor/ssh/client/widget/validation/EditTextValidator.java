/*
 * Checks the trimmed text of a MaterialEditText against a Validator and shows the result on the
 * field. validate returns the test result. On failure it sets the error message and forces the
 * underline visible; for fields that started with a hidden underline, the next text change hides
 * it again.
 */
package com.server.auditor.ssh.client.widget.validation;

import android.support.annotation.NonNull;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;

public class EditTextValidator {

	private final boolean underlineHidable;
	private MaterialEditText editText;

	public EditTextValidator(@NonNull MaterialEditText editText) {
		this.editText = editText;
		// Read once at construction, so only fields that started with a hidden underline ever have
		// it toggled.
		underlineHidable = this.editText.isHideUnderline();
	}

	private void showResult(String message, boolean valid) {
		if (!valid) {
			if (underlineHidable) {
				editText.setHideUnderline(false);
			}
			editText.setError(message);
			editText.addTextChangedListener(new SimpleTextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (underlineHidable) {
						editText.setHideUnderline(true);
					}
				}
			});
		} else {
			if (underlineHidable) {
				editText.setHideUnderline(true);
			}
		}
	}

	public boolean validate(int resource, Validator<String> testee) {
		return validate(editText.getResources().getString(resource), testee);
	}

	public boolean validate(Validator<String> testee) {
		return validate(null, testee);
	}

	public boolean validate(String message, Validator<String> testee) {

		// A null validator fails without changing the field.
		if (testee == null) return false;

		boolean result = testee.test(editText.getText().toString().trim());
		showResult(message, result);
		return result;
	}

}
