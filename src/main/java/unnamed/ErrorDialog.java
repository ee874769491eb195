/*
 * Shows a message in an untitled, non-cancelable dialog whose single button dismisses it. The
 * constructor calls show() itself, so creating the object is enough to display it, and onCreate
 * then inflates the layout and fills in the text.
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

public class ErrorDialog extends Dialog{
    public static final String TAG = "DialogError";
	private Context context;
	private String message;
	
	public ErrorDialog(Context context, String message) {
		super(context);
		this.context = context;
		this.message = message;
		this.setCancelable(false);
		this.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_error);
		
		initViews();
	}

	private void initViews() {
		TextView textDesc = (TextView) findViewById(R.id.dialog_text_description);
		textDesc.setText(this.message);
		
		Button confirmButton = (Button) findViewById(R.id.dialog_button_one);
		confirmButton.setText(R.string.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// A transparent window background leaves only the layout's own drawing visible.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
}
