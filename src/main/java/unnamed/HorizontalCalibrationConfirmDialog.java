/*
 * Builds an OkCancelDialog titled with the calibration label and filled with the confirm text from
 * string resources. The buttons and the posted result all come from the base class.
 */
package unnamed;

import android.content.Context;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

/**
 * Asks before the horizontal calibration; confirming posts IntHolder(RESULT_OK) like every
 * OkCancelDialog, which the calibration page turns into the command.
 */
public class HorizontalCalibrationConfirmDialog extends OkCancelDialog {

    public HorizontalCalibrationConfirmDialog(Context context) {
        super(context, context.getString(R.string.label_device_calibration),
                context.getString(R.string.desc_calibration_confirm));
    }
}
