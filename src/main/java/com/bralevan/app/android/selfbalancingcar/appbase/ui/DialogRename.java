/*
 * Edits a name passed in the arguments under KEY_NAME and hands the result straight to the target
 * fragment's onActivityResult. Confirm checks the trimmed text and, when it is valid, sends
 * RESULT_OK with the trimmed name under KEY_NAME. The cancel button and any other cancel send
 * RESULT_CANCELED with null data. Each resume also records an analytics event.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;

import unnamed.Analytics;

public class DialogRename extends AbstractDialogFragment {

    public static final String TAG = "DialogRename";
    public static final String KEY_NAME = "key_name";

    private String name;
    private Fragment targetFragment;
    private int targetRequestCode;

    @Override
    protected String getDialogTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments holding KEY_NAME must be set before the fragment is created; with no
        // arguments, getString is called on null and throws.
        name = getArguments().getString(KEY_NAME);
        // The target and request code are cached here so both click handlers and onCancel report
        // to the fragment the caller set with setTargetFragment.
        targetFragment = getTargetFragment();
        targetRequestCode = getTargetRequestCode();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent; setView at the end places it in the dialog window.
        View rootView = inflater.inflate(R.layout.dialog_rename, null);
        TextView dialogTitleText = (TextView) rootView.findViewById(R.id.dialog_title_text);
        dialogTitleText.setText(R.string.label_rename);
        EditText nameText = (EditText) rootView.findViewById(R.id.value_name_new);
        nameText.setText(name);
        Button ok = (Button) rootView.findViewById(R.id.dialog_button_one);
        ok.setText(R.string.confirm);
        ok.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invalid name leaves the dialog open with an error on the field, and nothing
                // is sent.
                if (isNameValid()) {
                    if (targetFragment != null) {
                        Dialog dialog = getDialog();
                        EditText name = (EditText) dialog.findViewById(R.id.value_name_new);
                        Intent data = new Intent();
                        data.putExtra(KEY_NAME, name.getText().toString().trim());
                        targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, data);
                    }
                    dismiss();
                }
            }
        });
        Button cancel = (Button) rootView.findViewById(R.id.dialog_button_two);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog = getDialog();
                // Uses cancel() rather than dismiss() so that onCancel runs and the target
                // receives RESULT_CANCELED.
                dialog.cancel();
            }
        });
        return builder.setView(rootView).create();
    }

    /**
     * Checks the trimmed text, so leading and trailing spaces never count. Example: if
     * name_min_length were 3, "  ab " trims to "ab" (length 2) and fails as too short. A
     * 31-character name fails as too long, while 30 characters pass.
     */
    protected boolean isNameValid() {
        Resources r = getActivity().getResources();
        int minLength = r.getInteger(R.integer.name_min_length);
        Dialog dialog = getDialog();
        EditText nameText = (EditText) dialog.findViewById(R.id.value_name_new);
        String name = nameText.getText().toString().trim();
        boolean valid = true;
        if (name.length() < minLength) {
            showError(nameText, R.string.error_name_too_short);
            valid = false;
        } else if (name.length() > 30) {
            showError(nameText, R.string.error_wifi_name_too_long);
            valid = false;
        }
        return valid;
    }

    @Override
    public void onResume() {
        super.onResume();
        String eventName = "car_set_name";
        // Runs on every resume, so one event is recorded each time the dialog comes back to the
        // foreground.
        Analytics.trackEvent(ApplicationMain.getInstance()
                .getApplicationContext(), eventName);
    }

    private void showError(EditText view, int resId) {
        view.requestFocus();
        // Focus moves first so the error appears on the field the user is editing.
        view.setError(getActivity().getText(resId));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // With no target fragment, cancelling only closes the dialog.
        if (targetFragment != null) {
            targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null);
        }
    }
}
