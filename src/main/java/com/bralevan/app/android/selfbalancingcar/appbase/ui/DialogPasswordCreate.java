/*
 * Create-password variant: it uses title_password_create, shows the confirmation field, and passes
 * a password that cleared both checks to onPasswordCreated.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

/**
 * Asks for a new password, typed twice, for a car that has none.
 */
public class DialogPasswordCreate extends AbstractPasswordDialog {

    private PasswordListener listener;

    public DialogPasswordCreate() {
    }

    public DialogPasswordCreate(int messageResId) {
        super(messageResId);
    }

    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getTitle() {
        return R.string.title_password_create;
    }

    @Override
    protected boolean asksConfirmation() {
        return true;
    }

    @Override
    protected void onPasswordReady(String password) {
        if (listener != null) {
            // Without a listener, as after the dialog is recreated, the password is dropped.
            listener.onPasswordCreated(password);
        }
    }

    public interface PasswordListener {
        void onPasswordCreated(String password);
    }
}
