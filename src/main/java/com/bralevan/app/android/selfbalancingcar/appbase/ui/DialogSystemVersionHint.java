/*
 * Shows a notice dialog titled connection_notification whose single button closes it. Any
 * dismissal is reported through HintDismissListener when the host activity is an ActivityMain.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import android.support.annotation.NonNull;

public class DialogSystemVersionHint extends DialogFragment {

    public static final String TAG = DialogSystemVersionHint.class.getSimpleName();
    private HintDismissListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an ActivityMain host gets the callback, and it must implement HintDismissListener
        // or the cast throws ClassCastException; other hosts leave listener null.
        if (activity instanceof ActivityMain) {
            listener = (HintDismissListener) activity;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_system_version, null);
        TextView title = (TextView) rootView.findViewById(R.id.dialog_title_text);
        title.setText(R.string.connection_notification);
        Button done = (Button) rootView.findViewById(R.id.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Dialog dialog = builder.setView(rootView).create();
        // Requested on the created dialog before it is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for the button and for any other way the dialog closes, before the superclass
        // handling.
        if (listener != null) {
            listener.onHintDismissed();
        }
        super.onDismiss(dialog);
    }


    /**
     * Implemented by the host activity to learn when the hint has closed.
     */
    public interface HintDismissListener {
        void onHintDismissed();
    }
}
