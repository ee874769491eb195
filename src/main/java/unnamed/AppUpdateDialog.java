/*
 * Builds a dialog with no title and a transparent window on the shared OK/cancel layout, filled
 * with the update title and description. The constructor stores the address, makes the dialog
 * non-cancelable and shows it at once. The first show runs onCreate, which builds the views and
 * wires the buttons. Confirm hands the address to whichever app handles ACTION_VIEW, and both
 * buttons dismiss the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

/**
 * Tells that a newer version of the app exists; confirm opens its download address, cancel closes.
 * It shows itself as soon as it is built.
 */
public class AppUpdateDialog extends Dialog {

    private final String appUrl;

    public AppUpdateDialog(Context context, String appUrl) {
        super(context);
        this.appUrl = appUrl;
        // The back key cannot close it, so the user has to pick one of the two buttons.
        setCancelable(false);
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window rejects
        // the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ok_cancel);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ((TextView) findViewById(R.id.dialog_title_text)).setText(R.string.label_check_for_app_update);
        ((TextView) findViewById(R.id.dialog_text_description)).setText(R.string.desc_has_app_update);
        Button cancelButton = (Button) findViewById(R.id.dialog_button_two);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button confirmButton = (Button) findViewById(R.id.dialog_button_one);
        confirmButton.setText(R.string.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
                dismiss();
            }
        });
    }
}
