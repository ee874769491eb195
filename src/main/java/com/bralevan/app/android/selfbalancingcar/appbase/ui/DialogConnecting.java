/*
 * Connecting dialog that Back and taps outside cannot close. Its Cancel button tells the
 * CancelListener, if one was set, and then dismisses.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

/**
 * Shown while a car connects. Only its Cancel button closes it, and that cancels the connection.
 */
public class DialogConnecting extends AbstractDialogFragment {

    /**
     * Held only in a field, so after the fragment is recreated it is null and Cancel just closes
     * the dialog.
     */
    private CancelListener cancelListener;

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_connecting, null);
        rootView.findViewById(R.id.dialog_button_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) {
                    // The listener hears of the cancel before the dialog is dismissed.
                    cancelListener.notifyCancelled();
                }
                dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(rootView).create();
    }

    /**
     * The car controller closes this dialog from its handler, also after the screen saved its
     * state.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    public interface CancelListener {
        void notifyCancelled();
    }
}
