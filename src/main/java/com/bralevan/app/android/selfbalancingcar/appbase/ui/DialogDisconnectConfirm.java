/*
 * Yes/no dialog whose answer is reported from onDismiss. Every way of closing it, whether a
 * button, Back or a tap outside, therefore ends in at most one onConfirmResult call, made only
 * when a listener is set. OK sets confirmed before dismissing; every other way leaves it false.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

/**
 * Asks before disconnecting the car. OK reports true; Cancel, Back and a tap outside report false.
 */
public class DialogDisconnectConfirm extends AbstractDialogFragment {

    /**
     * Held only in a field, so a recreated dialog reports nothing.
     */
    private ConfirmListener listener;
    /**
     * Starts false; only the OK button sets it.
     */
    private boolean confirmed;

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_ok_cancel, null);
        ((TextView) rootView.findViewById(R.id.dialog_title_text)).setText(R.string.title_disconnect_car);
        Button ok = (Button) rootView.findViewById(R.id.dialog_button_one);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmed = true;
                dismiss();
            }
        });
        Button cancel = (Button) rootView.findViewById(R.id.dialog_button_two);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onConfirmResult(confirmed);
            // Cleared after the first report, so a later onDismiss cannot report again.
            listener = null;
        }
    }

    public interface ConfirmListener {
        void onConfirmResult(boolean confirmed);
    }
}
