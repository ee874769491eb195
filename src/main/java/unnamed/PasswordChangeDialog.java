/*
 * Shows a password-change form as soon as it is constructed, because the constructor calls show(),
 * which triggers onCreate to inflate the layout, label the title and buttons, and wire one shared
 * click handler. On confirm the three fields are checked in order and the first failure is marked
 * on its field. If all checks pass, a PasswordChangeEvent carrying the old and new text is posted
 * on the default EventBus and the dialog closes. Cancel only closes it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import org.greenrobot.eventbus.EventBus;

public class PasswordChangeDialog extends Dialog {

    private Context context;
    private TextView titleText;
    private Button confirmButton;
    private Button cancelButton;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    public PasswordChangeDialog(Context context) {
        super(context);
        this.context = context;

        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_password_change);

        initViews();
        bindListeners();
    }

    protected void initViews() {
        titleText = (TextView) findViewById(R.id.dialog_title_text);
        confirmButton = (Button) findViewById(R.id.dialog_button_one);
        cancelButton = (Button) findViewById(R.id.dialog_button_two);

        titleText.setText(context.getString(R.string.label_password_change));
        confirmButton.setText(context.getString(R.string.confirm));
        cancelButton.setText(context.getString(R.string.cancel));

        oldPasswordInput = (EditText) findViewById(R.id.value_password_old);
        newPasswordInput = (EditText) findViewById(R.id.value_password_new);
        confirmPasswordInput = (EditText) findViewById(R.id.value_password_confirm);
    }

    protected void bindListeners() {
        ClickListener listener = new ClickListener();
        confirmButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
    }

    /**
     * Stops at the first failing rule: old empty, new empty, new differs from confirm, new shorter
     * than the password_min_length resource. Example: old "abc", new "12345", confirm "12346"
     * reports the mismatch on the new field, whatever the length. Text is not trimmed, so spaces
     * count.
     */
    protected boolean validateInputs() {
        boolean isValid = false;

        if (TextUtils.isEmpty(oldPasswordInput.getText().toString())) {
            showError(oldPasswordInput, R.string.label_password_old);
        } else if (TextUtils.isEmpty(newPasswordInput.getText().toString())) {
            showError(newPasswordInput, R.string.label_password_new);
        } else if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            showError(newPasswordInput, R.string.error_password_mismatch);
        } else if(newPasswordInput.getText().toString().length() < context.getResources().getInteger(R.integer.password_min_length)) {
            showError(newPasswordInput, R.string.error_password_too_short);
        } else {
            isValid = true;
        }

        return isValid;
    }

    private void showError(EditText editText, int errorResId) {
        // Focus moves first so that the error popup shows on the field the user must fix.
        editText.requestFocus();
        editText.setError(context.getText(errorResId));
    }

    public class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.dialog_button_one) {
                if (validateInputs()) {
                    // Only the old and new text are sent; the confirmation has already been shown
                    // to equal the new one.
                    EventBus.getDefault().post(new PasswordChangeEvent(
                            oldPasswordInput.getText().toString(),
                            newPasswordInput.getText().toString()
                    ));
                    dismiss();
                }
            } else if (id == R.id.dialog_button_two) {
                dismiss();
            }

        }
    }
}
