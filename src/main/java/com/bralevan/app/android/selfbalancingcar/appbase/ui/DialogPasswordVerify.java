/*
 * Verify variant with no confirmation field. A password that meets the minimum length goes to
 * onPasswordEntered, or is dropped when no listener is set; this dialog never checks it against
 * anything.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

/**
 * Asks for the password of a car that has one. A message given at construction (the car's last
 * refusal) shows above the field.
 */
public class DialogPasswordVerify extends AbstractPasswordDialog {

    private PasswordVerifyListener listener;

    public DialogPasswordVerify() {
    }

    public DialogPasswordVerify(int messageResId) {
        super(messageResId);
    }

    public void setListener(PasswordVerifyListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getTitle() {
        return R.string.title_password_verify;
    }

    @Override
    protected boolean asksConfirmation() {
        return false;
    }

    @Override
    protected void onPasswordReady(String password) {
        if (listener != null) {
            listener.onPasswordEntered(password);
        }
    }

    public interface PasswordVerifyListener {
        void onPasswordEntered(String password);
    }
}
