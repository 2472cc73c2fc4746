/*
 * Drives the enable, disable and verify flows for two-factor authentication, and each flow starts
 * by creating a fresh TwoFactorDialog. Enabling runs an install prompt, then phone entry, a
 * register2fa request, code entry and an enable2fa request, and a success closes the dialog and
 * reports true to the StateListener. Disabling asks for a code, sends disable2fa and reports false
 * on success. Verifying only collects a code for the caller's TokenCallback, leaving the request,
 * errors and progress to the caller through setError, setProgress and dismiss. Server error bodies
 * are parsed with Gson into error models, and their message is shown under the input field.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthyToken;
import com.server.auditor.ssh.client.synchronization.api.models.user.CellPhoneModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.AuthyTokenErrorModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.RegisterCellPhoneErrorModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwoFactorController {

    private Gson gson = new Gson();
    private Context context;
    private StateListener stateListener;

    /**
     * Replaced by every start method, so a cancel listener or error set on an earlier dialog does
     * not carry over; the request callbacks read this field when they run, so they act on
     * whichever dialog is current.
     */
    private TwoFactorDialog dialog;

    public TwoFactorController(Context context) {
        this.context = context;
    }

    /**
     * Reads the error body as a string, parses it into AuthyTokenErrorModel and shows its first
     * detail message on the input. Any exception on the way, from reading the body, parsing or the
     * details array, is only printed, and the input then gets no error.
     */
    private void handleError(Response<Void> response) {
        try {
            String errorString = response.errorBody().string();
            AuthyTokenErrorModel errorModel = gson.fromJson(errorString, AuthyTokenErrorModel.class);
            dialog.setInputError(errorModel.getAuthyTokenErrorDetails()[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerPhone(String phone) {
        dialog.showProgress();
        // The request is enqueued, so the callback runs later on Retrofit's callback thread, which
        // on Android is the main thread; progress stays visible until it arrives.
        RetrofitHelper.getRestInterfacev3().register2fa(new CellPhoneModel(phone)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                dialog.hideProgress();
                // On success the same dialog moves on to code entry, and the submitted code goes
                // to confirmToken.
                if (response.isSuccessful()) {
                    dialog.showAuthyCodeInput(new TwoFactorDialog.ResultCallback<String>() {
                        @Override
                        public void onResult(@Nullable String result) {
                            confirmToken(result);
                        }
                    });
                } else {
                    try {
                        String errorString = response.errorBody().string();
                        RegisterCellPhoneErrorModel errorModel = gson.fromJson(errorString, RegisterCellPhoneErrorModel.class);
                        // A phone-specific error message takes precedence; otherwise the general
                        // error text of the model is shown.
                        if (errorModel.isCellPhoneError()) {
                            dialog.setInputError(errorModel.getCellPhoneError());
                        } else {
                            dialog.setInputError(errorModel.getError());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A network failure only hides the progress; no message is shown, and the phone
                // page stays open for another try.
                dialog.hideProgress();
            }
        });
    }

    private void confirmToken(String token) {
        dialog.showProgress();
        RetrofitHelper.getRestInterfacev3().enable2fa(new AuthyToken(token)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                dialog.hideProgress();
                if (response.isSuccessful()) {
                    // The dialog closes before the listener hears true; the listener is optional
                    // here and is skipped when none was set.
                    dialog.dismiss();
                    if (stateListener != null) {
                        stateListener.onStateChanged(true);
                    }
                } else {
                    handleError(response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                dialog.hideProgress();
            }
        });
    }

    private void createDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        dialog = new TwoFactorDialog(context, inflater);
    }

    /**
     * Starting point of the enable flow: continuing from the install prompt leads to promptPhone,
     * and cancel closes the dialog.
     */
    public void startEnable() {
        createDialog();

        dialog.showInstallAuthy(new TwoFactorDialog.ResultCallback() {
            @Override
            public void onResult(@Nullable Object result) {
                promptPhone();
            }
        });
    }

    /**
     * Applies only to the dialog that exists now, so it has to be called after the start method it
     * belongs to; before any start method it does nothing.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        if (dialog != null) {
            dialog.setOnCancelListener(listener);
        }
    }

    /**
     * No request is made here: the entered code goes straight to the caller, which then drives
     * progress, errors and closing through this controller.
     */
    public void startVerify(final TokenCallback callback) {
        createDialog();

        dialog.showAuthyCodeInput(new TwoFactorDialog.ResultCallback<String>() {
            @Override
            public void onResult(@Nullable String result) {
                callback.onTokenEntered(result);
            }
        });
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setError(String errorText) {
        if (dialog != null) {
            dialog.setInputError(errorText);
        }
    }

    /**
     * Like the other public dialog helpers, this does nothing until a start method has created the
     * dialog.
     */
    public void setProgress(boolean show) {
        if (dialog != null) {
            if (show) {
                dialog.showProgress();
            } else {
                dialog.hideProgress();
            }
        }
    }

    void promptPhone() {
        dialog.showPhoneInput(new TwoFactorDialog.ResultCallback<String>() {
            @Override
            public void onResult(@Nullable String result) {
                registerPhone(result);
            }
        });
    }

    public void startDisable() {
        createDialog();

        dialog.showAuthyCodeInput(new TwoFactorDialog.ResultCallback<String>() {
            @Override
            public void onResult(@Nullable String result) {
                dialog.showProgress();

                // The code goes to disable2fa; on success the listener hears false before the
                // dialog closes, and hideProgress runs after either outcome.
                RetrofitHelper.getRestInterfacev3().disable2fa(new AuthyToken(result)).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            stateListener.onStateChanged(false);
                            dialog.dismiss();
                        } else {
                            handleError(response);
                        }
                        dialog.hideProgress();
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        dialog.hideProgress();
                    }
                });

            }
        });
    }

    public boolean isDialogShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Package-private, so only code in this package, such as UserProfile2faLayout, can receive
     * enable and disable results.
     */
    interface StateListener {
        void onStateChanged(boolean isEnabled);
    }

    public interface TokenCallback {
        void onTokenEntered(String token);
    }

}
