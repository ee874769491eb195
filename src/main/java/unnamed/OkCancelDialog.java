/*
 * Confirmation dialog with a title, a description and two buttons, shown as soon as it is
 * constructed. The constructor stores the texts and calls show(). show() runs onCreate, which
 * inflates the layout, fills in the texts and attaches one click listener to both buttons. The
 * choice is reported only through the event bus.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class OkCancelDialog extends Dialog
{
    public static final String TAG = "DialogOkCancel";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";

    private Context context;
    private TextView titleText;
    private TextView descriptionText;
    private Button confirmButton;
    private Button cancelButton;
    private String title;
    private String description;

    /**
     * The title and description must be stored before show(), because show() runs onCreate, which
     * reads them. setCancelable(false) keeps the back key from closing the dialog, so only the
     * buttons do.
     */
    public OkCancelDialog(Context context, String title, String description)
    {
        super(context);
        setCancelable(false);
        this.context = context;
        this.title = title;
        this.description = description;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView; the layout supplies its own
        // title text.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ok_cancel);
        initViews();
        setupListeners();
    }

    private void initViews()
    {
        titleText = (TextView)findViewById(R.id.dialog_title_text);
        titleText.setText(title);
        descriptionText = (TextView)findViewById(R.id.dialog_text_description);
        descriptionText.setText(description);
        confirmButton = (Button)findViewById(R.id.dialog_button_one);
        confirmButton.setText(R.string.confirm);
        cancelButton = (Button)findViewById(R.id.dialog_button_two);
        cancelButton.setText(R.string.cancel);
    }

    private void setupListeners()
    {
        OkCancelClickListener listener = new OkCancelClickListener();
        confirmButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
    }

    class OkCancelClickListener implements View.OnClickListener
    {
        private OkCancelClickListener()
        {
        }

        @Override
        public void onClick(View v)
        {
            // Both buttons share this listener and are told apart by view id.
            int id = v.getId();
            if (id == R.id.dialog_button_one)
            {
                // Confirm posts an IntHolder carrying Activity.RESULT_OK on the event bus and
                // then dismisses. Cancel only dismisses and posts nothing.
                EventBus.getDefault().post(new IntHolder(Activity.RESULT_OK));
                dismiss();
            }
            else if (id == R.id.dialog_button_two)
            {
                dismiss();
            }
        }
    }
}
