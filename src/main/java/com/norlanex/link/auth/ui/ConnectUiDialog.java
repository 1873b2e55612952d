/*
 * Shows the provider picker for attaching a provider account to the current link user. Picking a
 * provider starts a ProviderConnector. Success and each error end in an alert, except
 * DUPLICATED_RETRY_OK, which asks yes or no; a yes reposts the connection through the same
 * connector with true. Closing the dialog clears the static instance slot and tells the listener
 * the UI has ended.
 */
package com.norlanex.link.auth.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.login.ProviderConnector;
import com.norlanex.link.auth.provider.ProviderCredential;
import com.norlanex.link.auth.provider.ProviderType;
import com.norlanex.link.common.AlertDialogHelper;

/**
 * Connect UI: attaches a provider account to the current link user. Dismissing it, by its close
 * button or closeConnectUi, ends it.
 */
public class ConnectUiDialog extends ProviderDialogFragment {
    /**
     * Cleared in onDismiss, so that it does not keep a dismissed dialog.
     */
    public static ConnectUiDialog instance = null;

    /**
     * Optional: when it is null, the end of the UI is not reported.
     */
    private AimingLinkAuth.ConnectUiListener listener;

    public ConnectUiDialog() {
        super(R.string.linklib_connect_title);
    }

    public void setListener(AimingLinkAuth.ConnectUiListener listener) {
        this.listener = listener;
    }

    @Override
    void onProviderSelected(ProviderType type) {
        // getActivity() returns null once the fragment is detached. The activity and title are
        // therefore taken now, for callbacks that run after this method returns.
        final Activity activity = getActivity();
        final String title = getString(R.string.linklib_connect_title);
        try {
            new ProviderConnector(activity, type, new ProviderConnector.ConnectCallback() {
                @Override
                public void onSuccess(ProviderCredential credential) {
                    // Success carries no message of its own, so the NOERROR text is shown.
                    AlertDialogHelper.showAlert(activity, title,
                            ProviderConnector.ConnectError.NOERROR.getMessage(activity));
                }

                @Override
                public void onFailure(final ProviderConnector which, ProviderConnector.ConnectError error) {
                    // Any other error ends in a plain alert while the picker stays open, so the
                    // user can try again.
                    if (error != ProviderConnector.ConnectError.DUPLICATED_RETRY_OK) {
                        AlertDialogHelper.showAlert(activity, title, error.getMessage(activity));
                        return;
                    }
                    // The message asks whether to replace the account already connected.
                    AlertDialogHelper.showConfirm(activity, R.string.linklib_connect_title,
                            error.getMessage(activity), R.string.linklib_yes, R.string.linklib_no,
                            new AlertDialogHelper.ConfirmDialogListener() {
                                @Override
                                public void onConfirm() {
                                    // Retries through the connector that reported the failure, not
                                    // through a new one.
                                    which.postConnection(true);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                }
            }).connect();
        } catch (Exception e) {
            // Exceptions thrown while building or starting the connector appear as an alert
            // carrying their message.
            AlertDialogHelper.showAlert(activity, title, e.getMessage());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs on every dismissal, including the close button, so the listener hears the end
        // however the dialog was closed.
        instance = null;
        if (listener != null) {
            listener.onEndUi();
        }
    }
}
