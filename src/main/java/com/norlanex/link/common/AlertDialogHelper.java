/*
 * Wraps AlertDialog.Builder for the library's messages: plain OK alerts, an alert that reports
 * when it closes, and yes/no confirmations. The confirmations can't be cancelled, so their answer
 * comes only through one of the two buttons.
 */
package com.norlanex.link.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/**
 * The library's alerts and yes/no confirmations.
 */
public class AlertDialogHelper {
    /**
     * Called when an alert is closed, whichever way.
     */
    public interface CancelListener {
        void onCancel();
    }

    /**
     * The answer to a confirmation: yes is onConfirm, no is onCancel.
     */
    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * The listener is required, since it is called without a null check.
     */
    public static void show(Activity activity, String title, String message, final CancelListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Reporting goes through the dismiss listener rather than the OK button, so OK, back and
        // an outside tap all end in onCancel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * A confirmation whose message is drawn in the given color.
     */
    public static void show(Activity activity, int titleId, String message, int yesId, int noId,
                            ConfirmDialogListener listener, int color) {
        SpannableString coloredMessage = new SpannableString(message);
        // The span covers the whole text, from 0 to its length; for a 12-character message it
        // colors indices 0 through 11.
        coloredMessage.setSpan(new ForegroundColorSpan(color), 0, message.length(), 0);
        // The message is passed on as a CharSequence, which keeps the span; turning it into a
        // String would drop the color.
        showConfirm(activity, titleId, coloredMessage, yesId, noId, listener);
    }

    /**
     * Nothing is reported back, so the caller cannot learn when the alert closes.
     */
    public static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showConfirm(Activity activity, int titleId, CharSequence message, int yesId, int noId,
                                   final ConfirmDialogListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yesId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(noId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
