/*
 * Wraps one AlertDialog whose inflated view holds a ViewFlipper with a message page and a prompt
 * page, a title, a single shared input field, and a blackout layer with a progress bar. Each show
 * method switches the page, sets the title, hint and HTML message, shows the dialog and then
 * rebinds both buttons, so that the buttons are looked up after show. Input pages validate on the
 * positive button, first requiring a network and then a format, and hand the text to a
 * ResultCallback; the caller decides what comes next, usually progress and a later page in the
 * same dialog. The dialog cannot be cancelled by back or an outside touch, so it closes only
 * through its buttons or dismiss.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.widget.validation.EditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

class TwoFactorDialog {

    private MaterialEditText phoneInput;
    private TextWatcher textWatcher;
    /**
     * The keyboard's action key clicks the positive button, so submitting from the keyboard goes
     * through the same validation as tapping Continue.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            TwoFactorDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
    };

    private AlertDialog dialog;
	private ProgressBar progressBar;
    private ViewFlipper flipper;
	private TextView titleView;

	private EditTextValidator inputValidator;

    private View dialogView;

    private Context context;

    TwoFactorDialog(Context context, LayoutInflater layoutInflater) {
        this.context = context;

		// Inflated without a parent; createDialog then sets this view as the dialog's content.
		dialogView = layoutInflater.inflate(R.layout.two_factor_flow_dialog, null);

        createDialog();
		initViews();
    }

	private void setHint(int textId) {
		phoneInput.setHint(textId);
	}

	/**
	 * Shows the keyboard, sets the hint and title, clears the field and focuses it, then flips to
	 * the prompt page. The message is parsed as HTML and given LinkMovementMethod so links in it
	 * can be tapped.
	 */
	private void showPrompt(int hintId, int titleId, int messageId) {
		CommonUtils.showKeyboard(context);
		setHint(hintId);
		clearInput();
		phoneInput.requestFocus();
		titleView.setText(titleId);

        View layout = dialogView.findViewById(R.id.prompt_layout);
		flipper.setDisplayedChild(flipper.indexOfChild(layout));

		Spanned messageSpanned = Html.fromHtml(context.getString(messageId));
		TextView messageTextView = (TextView) layout.findViewById(R.id.message_prompt);
		messageTextView.setText(messageSpanned);
		messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void setButtonText(int id, Integer textId) {
		// A null text id hides the button entirely; any other id shows it with that text.
		if (textId == null) {
			dialog.getButton(id).setVisibility(View.GONE);
		} else {
			dialog.getButton(id).setVisibility(View.VISIBLE);
			dialog.getButton(id).setText(textId);
		}

	}

	/**
	 * After show, the soft input mode is set to resize so the keyboard shrinks the dialog rather
	 * than covering it. Before Lollipop, both buttons also get a white background, and on every
	 * version their text gets the accent color. A given input field gets focus plus accessibility
	 * events posted to run after the current layout pass.
	 */
	private void showDialog(@Nullable final EditText inputEditText) {
		dialog.show();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(ContextCompat.getColor(context, R.color.white));
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.accent));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.accent));

		if (inputEditText != null) {
			inputEditText.post(new Runnable() {
				@Override
				public void run() {
					inputEditText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					inputEditText.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
				}
			});

			inputEditText.requestFocus();
		}
	}

	private void setButtons(@Nullable Integer positiveText,
                            @Nullable Integer negativeText,
                            View.OnClickListener positiveListener,
                            View.OnClickListener negativeListener) {
		setButtonText(DialogInterface.BUTTON_POSITIVE, positiveText);
		setButtonText(DialogInterface.BUTTON_NEGATIVE, negativeText);

        // Setting the button views' own click listeners replaces AlertDialog's handling, which
        // would otherwise dismiss the dialog on each click; the dialog therefore stays open for
        // validation errors, progress and the next page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negativeListener);

	}

	interface ResultCallback<T> {
        void onResult(@Nullable T result);
    }

    /**
     * Closes through dismiss, which cancels the dialog, so any OnCancelListener set on it fires
     * when Cancel is tapped.
     */
    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
			if (dialog != null) {
				dismiss();
			}
        }
    }

	/**
	 * Without a network this shows a toast and returns false without touching the validator.
	 * Otherwise the text must be non-empty and match Patterns.PHONE; a field holding only "+"
	 * fails, since that pattern needs at least one digit after it.
	 */
	private boolean validatePhone(EditTextValidator phoneValidator) {
		if (CommonUtils.isNetworkAvailable(context)) {
			return phoneValidator.validate(R.string.error_incorrect_format, new Validator<String>() {
				@Override
				public boolean test(String value) {
					return !TextUtils.isEmpty(value) && Patterns.PHONE.matcher(value).matches();
				}
			});
		} else {
			Toast.makeText(context, R.string.toast_internet_available, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Same network check as validatePhone, but the code only has to be non-empty; its format is
	 * left to the server.
	 */
	private boolean validateAuthyCode(EditTextValidator phoneValidator) {
		if (CommonUtils.isNetworkAvailable(context)) {
			return phoneValidator.validate(R.string.two_factor_authy_code_empty_validator, new Validator<String>() {
				@Override
				public boolean test(String value) {
					return !TextUtils.isEmpty(value);
				}
			});
		} else {
			Toast.makeText(context, R.string.toast_internet_available, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

    /**
     * Both buttons start with null listeners, because setButtons binds the real listeners after
     * each show.
     */
    private void createDialog() {
        dialog = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, null)
                .create();
        dialog.setView(dialogView);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

	private void initViews() {
		progressBar = ((ProgressBar) dialogView.findViewById(R.id.progress));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(context, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
			progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
		}

		flipper = (ViewFlipper) dialogView.findViewById(R.id.flipper);
		// The page shown first appears without an animation; showInstallAuthy later sets fade
		// animations for page switches.
		flipper.setAnimateFirstView(false);

		titleView = (TextView) dialogView.findViewById(R.id.message_title);

		phoneInput = (MaterialEditText) dialogView.findViewById(R.id.edittext_prompt);
        inputValidator = new EditTextValidator(phoneInput);

		phoneInput.setOnEditorActionListener(editorActionListener);
	}

	private void clearInput() {
		phoneInput.setText("");
	}

	// Keeps the phone number in "+digits" form while it is typed.
	private void addPhoneFormatter() {
		textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Only text without a leading "+" is rewritten: its non-digits are removed and "+"
				// is prefixed, so typing "5" into the empty field gives "+5" with the cursor set
				// to 2, at its end. The setText call fires this watcher again, but the new text
				// starts with "+", so it stops there. Once the text starts with "+", later input
				// is left as typed. If a single non-digit is typed, only "+" remains, selection 2
				// is out of range, and the fallback position is used. Empty text is skipped, which
				// is why clearInput leaves the field blank.
				if (!TextUtils.isEmpty(s)
						&& !s.toString().startsWith("+")) {
					phoneInput.setText(String.format("+%s", s.toString().replaceAll("\\D+","")));

					try {
						phoneInput.setSelection(2);
					} catch (Exception e) {
						phoneInput.setSelection(s.length() > 0 ? s.length() - 1 : 0);
					}
				}
			}
		};
		phoneInput.addTextChangedListener(textWatcher);
	}

	private void removePhoneFormatter() {
		// Removes the most recently added watcher, if one exists; before any phone page it does
		// nothing.
		if (textWatcher != null) {
			phoneInput.removeTextChangedListener(textWatcher);
		}
	}

	void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		if (dialog != null) {
			dialog.setOnCancelListener(listener);
		}
	}

	/**
	 * Shows the message page with the install text as HTML with tappable links. Continue passes
	 * null to the callback, and Cancel cancels the dialog, which triggers any cancel listener.
	 */
	public void showInstallAuthy(final ResultCallback callback) {
		flipper.setInAnimation(context, android.R.anim.fade_in);
		flipper.setOutAnimation(context, android.R.anim.fade_out);
		titleView.setText(R.string.two_factor_dialog_install_authy);

		View messageLayout = dialogView.findViewById(R.id.messageLayout);
		flipper.setDisplayedChild(flipper.indexOfChild(messageLayout));

		Spanned messageSpanned = Html.fromHtml(this.context.getString(R.string.two_factor_dialog_install_authy_message));
		TextView messageTextView = (TextView) messageLayout.findViewById(R.id.message);
		messageTextView.setText(messageSpanned);
		messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
		showDialog((EditText) null);

		setButtons(R.string.two_factor_dialog_continue, R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callback.onResult(null);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

    }

	/**
	 * Shown on the shared input field, so it appears on whichever prompt page is current.
	 */
	void setInputError(String error) {
		phoneInput.setError(error);
	}

	void setButtonsEnabled(boolean enable) {
		// Each button is null-checked before use, so calls made before the dialog has created its
		// buttons do nothing.
		if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enable);
		}

		if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
		}
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

    /**
     * Closing always goes through cancel, so a cancel listener also fires when a flow succeeds and
     * closes the dialog, not just when the user backs out.
     */
    public void dismiss() {
		dialog.cancel();
		CommonUtils.hideKeyboard(context);
	}

	void showPhoneInput(final ResultCallback<String> callback) {
		// The formatter is attached before showPrompt clears the field; since the formatter skips
		// empty text, the phone page opens blank.
		addPhoneFormatter();

		showPrompt(R.string.two_factor_hint_phone,
                R.string.two_factor_dialog_provide_phone,
                R.string.two_factor_dialog_provide_phone_message);
		showDialog((EditText) null);

		setButtons(R.string.two_factor_dialog_continue,
                R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isValid = validatePhone(inputValidator);
                        if (isValid) {
                            // The raw field text is passed on, already normalised by the phone
                            // formatter.
                            callback.onResult(phoneInput.getEditableText().toString());
                        }
                    }
                }, new CancelClickListener());
	}

	/**
	 * The blackout layer covers the page, the bar spins indeterminately and both buttons are
	 * disabled; hideProgress reverses each of these steps.
	 */
	void showProgress() {
		dialogView.findViewById(R.id.blackout_layout).setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
		setButtonsEnabled(false);
	}

	void showAuthyCodeInput(final ResultCallback<String> callback) {
		// The phone formatter is removed first, since the same field would otherwise prefix the
		// code with "+".
		removePhoneFormatter();

		showPrompt(R.string.two_factor_hint_authy_code,
                R.string.two_factor_dialog_auth_token,
                R.string.two_factor_dialog_confirm_message);
		showDialog((EditText) null);

		setButtons(R.string.two_factor_dialog_continue,
                R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isValid = validateAuthyCode(inputValidator);
                        if (isValid) {
                            callback.onResult(phoneInput.getEditableText().toString());
                        }
                    }
                }, new CancelClickListener());
	}

	void hideProgress() {
		dialogView.findViewById(R.id.blackout_layout).setVisibility(View.GONE);
		progressBar.setIndeterminate(false);
		setButtonsEnabled(true);
	}
}
