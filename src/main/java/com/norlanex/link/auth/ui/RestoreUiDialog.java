/*
 * A provider picker that signs in through LoginFlow to recover a link user. The outcome is kept in
 * two fields that start as CANCELED with a cancel message. end() overwrites them and dismisses,
 * and onDismiss passes them to the listener, so closing without a result reports a cancel.
 * LoginFlow errors other than DISK only show an alert.
 */
package com.norlanex.link.auth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.login.LoginFlow;
import com.norlanex.link.auth.provider.ProviderType;
import com.norlanex.link.common.AlertDialogHelper;

/**
 * Restore UI: signs in with a provider and stores the token of the link user that holds that
 * account. It ends on success, on a disk error, or when it is closed (CANCELED).
 */
public class RestoreUiDialog extends ProviderDialogFragment {
    public static RestoreUiDialog instance = null;

    private AimingLinkAuth.RestoreUiListener listener;
    /**
     * The default, kept when the dialog closes without end() being called.
     */
    private AimingLinkAuth.RestoreResult result = AimingLinkAuth.RestoreResult.CANCELED;
    private String errorMessage;

    public RestoreUiDialog() {
        super(R.string.linklib_restore_title);
    }

    public void setListener(AimingLinkAuth.RestoreUiListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set here and not in a field initializer, because getString needs the fragment to be
        // attached to a context.
        errorMessage = getString(R.string.linklib_restore_error_cancel);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    void onProviderSelected(ProviderType type) {
        final Activity activity = getActivity();
        new LoginFlow(activity, type, new LoginFlow.ResultListener() {
            @Override
            public void onSuccess(String linkAuthToken) {
                // The token itself is not passed on; the listener gets SUCCESS with a null
                // message.
                end(AimingLinkAuth.RestoreResult.SUCCESS, null);
            }

            @Override
            public void onError(LoginFlow.FailureReason reason, String message) {
                if (reason == LoginFlow.FailureReason.DISK) {
                    // A disk failure ends the UI and passes on the flow's message.
                    end(AimingLinkAuth.RestoreResult.ERROR_DISK, message);
                } else {
                    // The dialog stays open for another try.
                    AlertDialogHelper.showAlert(activity, activity.getString(R.string.linklib_restore_title),
                            reason.getMessage(activity));
                }
            }
        }).login();
    }

    /**
     * The fields are written before dismissing because onDismiss reads them to build the report.
     */
    private void end(AimingLinkAuth.RestoreResult result, String errorMessage) {
        this.result = result;
        this.errorMessage = errorMessage;
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        instance = null;
        if (listener != null) {
            listener.onEndUi(result, errorMessage);
        }
    }
}
