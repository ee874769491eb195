/*
 * Shows a rename form, pre-filled with the current name, as soon as it is constructed, since the
 * constructor calls show(). Confirm posts the entered text as a StringHolder on the default
 * EventBus and closes the dialog, but only when the text is not blank. Cancel just closes it.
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

public class RenameDialog extends Dialog {

    private Context context;
    private String currentName;
    private TextView titleText;
    private Button confirmButton;
    private Button cancelButton;
    private EditText nameInput;

    public RenameDialog(Context context, String currentName) {
        super(context);
        this.context = context;
        this.currentName = currentName;

        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rename);

        initViews();
        bindListeners();
    }

    protected void initViews() {
        titleText = (TextView) findViewById(R.id.dialog_title_text);
        confirmButton = (Button) findViewById(R.id.dialog_button_one);
        cancelButton = (Button) findViewById(R.id.dialog_button_two);
        nameInput = (EditText) findViewById(R.id.value_name_new);

        titleText.setText(context.getString(R.string.label_rename));
        confirmButton.setText(context.getString(R.string.confirm));
        // currentName is assigned before show() in the constructor, so it is already set when
        // onCreate fills the field.
        nameInput.setText(currentName);
        cancelButton.setText(context.getString(R.string.cancel));
    }

    protected void bindListeners() {
        ClickListener listener = new ClickListener();
        confirmButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
    }

    protected boolean validateName() {
        boolean isValid = true;

        // The check trims, so "   " fails, yet the posted value is untrimmed: " Bob " passes and
        // is sent as " Bob ".
        if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
            showError(nameInput, R.string.error_name_too_short);
            isValid = false;
        }

        return isValid;
    }

    private void showError(EditText editText, int errorResId) {
        editText.requestFocus();
        editText.setError(context.getText(errorResId));
    }

    public class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.dialog_button_one) {
                if (validateName()) {
                    // The new name reaches the caller only through subscribers to StringHolder;
                    // nothing is returned directly.
                    EventBus.getDefault().post(new StringHolder(nameInput.getText().toString()));
                    dismiss();
                }
            } else if (id == R.id.dialog_button_two) {
                dismiss();
            }

        }
    }
}
