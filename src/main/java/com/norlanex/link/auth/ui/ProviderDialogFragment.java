/*
 * Base class for both provider pickers. When the dialog is created, it adds one button per
 * ProviderType to the layout's button container and wires the close button to dismiss. Subclasses
 * give the title through the constructor and act on a tap in onProviderSelected.
 */
package com.norlanex.link.auth.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norlanex.link.R;
import com.norlanex.link.auth.provider.ProviderType;

/**
 * A dialog with a button for each provider and a close button, shared by the Connect and Restore
 * UIs.
 */
abstract class ProviderDialogFragment extends DialogFragment {
    /**
     * A string resource id, applied only when the dialog is created.
     */
    private final int titleId;

    ProviderDialogFragment(int titleId) {
        this.titleId = titleId;
    }

    abstract void onProviderSelected(ProviderType type);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(titleId);
        dialog.setContentView(R.layout.linklib_dialog_providers);
        LinearLayout buttons = (LinearLayout) dialog.findViewById(R.id.linklib_dialog_providers_buttons);
        // Button order follows the enum's declaration order (Facebook, Twitter, Google), and a new
        // constant appears as a new button with no change here.
        for (final ProviderType type : ProviderType.values()) {
            Button button = new Button(getActivity());
            button.setText(type.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // type is a fresh final variable on each iteration, so each button reports its
                    // own provider.
                    onProviderSelected(type);
                }
            });
            buttons.addView(button);
        }
        dialog.findViewById(R.id.linklib_dialog_providers_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() leads to onDismiss, where subclasses report the end of the UI.
                dismiss();
            }
        });
        return dialog;
    }
}
