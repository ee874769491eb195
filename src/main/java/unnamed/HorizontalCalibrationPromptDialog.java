/*
 * An OkDialog filled with the calibration title and the prompt text from string resources. It adds
 * no behavior of its own.
 */
package unnamed;

import android.content.Context;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

/**
 * Tells the rider what to do once the car has taken the horizontal calibration command.
 */
public class HorizontalCalibrationPromptDialog extends OkDialog {

    public HorizontalCalibrationPromptDialog(Context context) {
        super(context, context.getString(R.string.label_device_calibration),
                context.getString(R.string.desc_calibration_prompt));
    }
}
