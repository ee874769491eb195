/*
 * Shared password dialog. Subclasses supply the title, say whether a confirmation field shows, and
 * receive the password. onCreateDialog inflates one layout, shows the optional message and checks
 * the input when OK is tapped. Only input that passes both checks reaches onPasswordReady, and
 * only after the dialog has been dismissed.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

/**
 * Base of the two password dialogs: a password field, a second one when the password is new, and
 * above them the message given at construction (the car's last refusal).
 */
abstract class AbstractPasswordDialog extends AbstractDialogFragment {
    private static final String KEY_MESSAGE = "message";

    /**
     * Without arguments the message view keeps whatever visibility the layout gives it.
     */
    AbstractPasswordDialog() {
    }

    /**
     * The message id is kept in the arguments, so it survives the fragment being recreated; the
     * subclass listeners, held in plain fields, do not.
     */
    AbstractPasswordDialog(int messageResId) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_MESSAGE, messageResId);
        setArguments(arguments);
    }

    protected abstract int getTitle();

    /**
     * Whether the password must be typed a second time.
     */
    protected abstract boolean asksConfirmation();

    protected abstract void onPasswordReady(String password);

    /**
     * The car controller closes this dialog from its handler, also after the screen saved its
     * state.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and taps outside are ignored, so only the two buttons close the dialog.
        setCancelable(false);
        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);
        ((TextView) rootView.findViewById(R.id.dialog_title_text)).setText(getTitle());
        TextView message = (TextView) rootView.findViewById(R.id.dialog_text_description);
        if (getArguments() != null) {
            message.setText(getArguments().getInt(KEY_MESSAGE));
            message.setVisibility(View.VISIBLE);
        }
        final EditText passwordText = (EditText) rootView.findViewById(R.id.value_password);
        final EditText confirmText = (EditText) rootView.findViewById(R.id.value_password_confirm);
        confirmText.setVisibility(asksConfirmation() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.dialog_button_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = passwordText.getText().toString();
                // Length is checked first, so a short password is flagged on the first field even
                // when the two fields also differ.
                if (password.length() < getResources().getInteger(R.integer.password_min_length)) {
                    passwordText.setError(getText(R.string.error_password_too_short));
                } else if (asksConfirmation() && !password.equals(confirmText.getText().toString())) {
                    confirmText.setError(getText(R.string.error_password_mismatch));
                } else {
                    // The dialog closes before the listener hears of the password.
                    dismiss();
                    onPasswordReady(password);
                }
            }
        });
        // Cancel only closes this dialog; the connecting dialog below cancels the connection.
        rootView.findViewById(R.id.dialog_button_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The AlertDialog gets no buttons of its own; the buttons in the inflated layout do all
        // the work.
        return new AlertDialog.Builder(getActivity()).setView(rootView).create();
    }
}
