/*
 * Helmet confirmation dialog created through newInstance. The title and message go into the
 * arguments and the ButtonListener into a field. Each button either calls the listener with the
 * dialog and the tapped view or, when there is no listener, dismisses.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

/**
 * The helmet screens' question dialog: a title, a message, and confirm and cancel buttons whose
 * clicks go to the listener with this dialog, which the listener dismisses.
 */
public class DialogHelmet extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    private ButtonListener listener;

    /**
     * The listener is not stored with the arguments, so a recreated dialog has none and both
     * buttons then just close it.
     */
    public static DialogHelmet newInstance(String title, String message, ButtonListener listener) {
        DialogHelmet dialog = new DialogHelmet();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This view becomes the dialog's content, since onCreateDialog is not overridden.
        View view = inflater.inflate(R.layout.dialog_helmet, container, false);
        ((TextView) view.findViewById(R.id.dialog_title_text)).setText(getArguments().getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.dialog_message_text)).setText(getArguments().getString(ARG_MESSAGE));
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener receives the platform Dialog, not this fragment.
                    listener.onConfirmClick(getDialog(), v);
                } else {
                    dismiss();
                }
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelClick(getDialog(), v);
                } else {
                    dismiss();
                }
            }
        });
        return view;
    }

    public interface ButtonListener {
        void onConfirmClick(Dialog dialog, View view);

        void onCancelClick(Dialog dialog, View view);
    }
}
