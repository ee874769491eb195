/*
 * Runs a firmware update on the selected car and shows its progress in a non-cancelable dialog.
 * The constructor shows the dialog. onCreate then wires the views and registers the dialog as a
 * listener on the shared car controller, and onStart starts the update once. Car callbacks drive
 * the progress bar and close the dialog on disconnect, on a change of selected car or on
 * completion. Every dismissal unregisters the listener and cancels the car's update.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.ActivityMain;

public class FirmwareUpdateDialog extends Dialog implements CarController.CarListener
{
    public static final String TAG = "DialogFirmwareUpdate";
    private Context context;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView messageText;
    private Button cancelButton;
    private CarController controller;
    private SelfBalancingCar device;
    private boolean updateStarted;

    public FirmwareUpdateDialog(Context context)
    {
        // The dismiss listener is set before show(), so every later dismissal, whatever its path,
        // runs the cleanup.
        super(context);
        setCancelable(false);
        this.context = context;
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismissed(dialog);
            }
        });
        // show() runs onCreate and onStart, so the update has already been started when the
        // constructor returns.
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_firmware_update);
        initViews();
        setupListeners();
        // The controller comes from a static field of ActivityMain, which must be set before this
        // dialog is shown.
        this.controller = ActivityMain.carController;
        controller.setListener(this);
        // The car is read after registering, so the dialog follows the car that was selected when
        // it was created.
        device = controller.getSelectedCar();
    }

    private void initViews()
    {
        titleText = (TextView)findViewById(R.id.dialog_title_text);
        titleText.setText(R.string.label_firmware_update);
        progressBar = (ProgressBar)findViewById(R.id.firmware_update_progress_bar);
        messageText = (TextView)findViewById(R.id.firmware_update_text);
        cancelButton = (Button)findViewById(R.id.dialog_button_one);
        cancelButton.setText(R.string.cancel);
    }

    private void setupListeners()
    {
        DismissClickListener listener = new DismissClickListener();
        cancelButton.setOnClickListener(listener);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart can run again if the dialog is shown again; this flag keeps the update from
        // being started twice.
        if (!updateStarted)
        {
            updateStarted = true;
            // state 3 is the connected state
            if (device == null || device.getState() != 3)
            {
                showNoDeviceMessage();
                dismiss();
            }
            else
            {
                // The checker's result is passed straight to startUpdate.
                boolean showWarning = FirmwareUpdateChecker.shouldUpdate(device.getConnectedDevice());
                device.startUpdate(showWarning);
            }
        }
    }

    private void showNoDeviceMessage()
    {
        new OkDialog(context, context.getString(R.string.label_firmware_update), context.getString(R.string.desc_no_connected_device));
    }

    @Override
    public void onScanStateChanged(boolean result)
    {
    }

    @Override
    public void onCarSelected(SelfBalancingCar car)
    {
        // Selecting any car other than the one this dialog started with ends the dialog.
        if (device == car)
        {
            // do nothing
        }
        else
        {
            showNoDeviceMessage();
            dismiss();
        }
    }

    @Override
    public void onCarUpdate(SelfBalancingCar car, int type, Object value)
    {
        // Updates for other cars are ignored.
        if (car == device)
        {
            switch(type)
            {
                // connection state changed
                case 10000:
                    int state = (Integer)value;
                    if (state != 3)
                    {
                        showNoDeviceMessage();
                        dismiss();
                    }
                    break;
                // update progress, from 0 to 1
                case 10006:
                    float progress = (Float)value;
                    // The cast truncates, so a progress of 0.425 sets the bar to 42.
                    progressBar.setProgress((int)(progress * 100));
                    // The percentage is formatted through a string resource, and a decimal comma,
                    // as some locales produce, is turned into a dot.
                    messageText.setText(context.getString(R.string.firmware_update_percent_text, progress * 100).replace(',', '.'));
                    // Success is shown only when progress is exactly 1.0f; any value short of that
                    // leaves the dialog open.
                    if (progress == 1.0f)
                    {
                        showSuccessMessage();
                        dismiss();
                    }
                    break;
            }
        }
    }

    private void showSuccessMessage()
    {
        new OkDialog(context, context.getString(R.string.label_firmware_update), context.getString(R.string.desc_firmware_update_success));
    }

    class DismissClickListener implements View.OnClickListener
    {
        private DismissClickListener()
        {
        }

        @Override
        public void onClick(View v)
        {
            // Only the cancel button uses this listener; dismissing runs onDialogDismissed, which
            // cancels the update.
            if (v.getId() == R.id.dialog_button_one)
            {
                dismiss();
            }
        }
    }

    /**
     * Stops listening and cancels the update on this dialog's car. Does nothing more when no car
     * was found.
     */
    public void onDialogDismissed(DialogInterface dialog)
    {
        // Removing the listener first keeps further car callbacks from reaching a dismissed
        // dialog.
        controller.removeListener(this);
        if (device != null)
        {
            device.cancelUpdate();
        }
    }
}
