/*
 * Shows a non-cancelable dialog without a title, with the text from the ARG_DESCRIPTION argument
 * and one bold confirm button that dismisses it. Callers must set an arguments Bundle holding that
 * key before the dialog is created.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class DialogCheckForConnect extends AbstractDialogFragment {
    public static final String TAG = "DialogCheckForConnect";
    public static final String ARG_DESCRIPTION = "description";

    @Override
    protected String getDialogTag() {
        return TAG;
    }

    public DialogCheckForConnect() {
        // Set in the constructor so that Back and touches outside the dialog cannot dismiss it;
        // only the button closes it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_check_for_connect, null);
        dialog.setContentView(view);

        TextView descriptionTextView = (TextView) view.findViewById(R.id.dialog_text_description);
        descriptionTextView.setText(getArguments().getString(ARG_DESCRIPTION));

        Button buttonOne = (Button) view.findViewById(R.id.dialog_button_one);
        buttonOne.setText(R.string.confirm);
        buttonOne.getPaint().setFakeBoldText(true);
        buttonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();

            }
        });

        // The transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }


}
