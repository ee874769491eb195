/*
 * Single-button message dialog that shows itself on construction and fills in its title and
 * description in onCreate. On confirm it runs an optional callback, then dismisses.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class OkDialog extends Dialog
{
    public static final String TAG = "DialogOk";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";

    private Context context;
    private Button okButton;
    private String title;
    private String description;
    private OkCallback callback;
    /**
     * -1 means the description keeps the layout's own gravity.
     */
    private int gravity = -1;

    public OkDialog(Context context, String title, String description)
    {
        super(context);
        this.context = context;
        this.title = title;
        this.description = description;
        // Not cancelable, so only the confirm button closes it.
        setCancelable(false);
        // show() runs onCreate and initViews at once, so the gravity field is read here;
        // setGravity called afterwards only updates the field.
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ok);
        initViews();
        setupListeners();
    }

    private void initViews()
    {
        ((TextView)findViewById(R.id.dialog_title_text)).setText(title);
        TextView descriptionText = (TextView)findViewById(R.id.dialog_text_description);
        descriptionText.setText(description);
        if (gravity != -1)
        {
            descriptionText.setGravity(gravity);
        }
        okButton = (Button)findViewById(R.id.dialog_button_one);
        okButton.setText(R.string.confirm);
    }

    private void setupListeners()
    {
        OkClickListener listener = new OkClickListener();
        okButton.setOnClickListener(listener);
    }

    class OkClickListener implements View.OnClickListener
    {
        private OkClickListener()
        {
        }

        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.dialog_button_one)
            {
                // The callback is read at click time, so setCallback takes effect if called any
                // time before the click; the callback runs before dismiss().
                if (callback != null)
                {
                    callback.onConfirm();
                }
                dismiss();
                // Runs after dismiss() and gives the same window a transparent background.
                getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
    }

    public interface OkCallback
    {
        void onConfirm();
    }

    public void setCallback(OkCallback callback)
    {
        this.callback = callback;
    }

    public void setGravity(int gravity)
    {
        this.gravity = gravity;
    }
}
