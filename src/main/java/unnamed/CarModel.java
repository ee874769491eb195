/*
 * Derives per-model feature settings and a coarse car type. loadCarModelConfig starts from
 * defaults: every flag false, the first constant of each enum, and a null display name. It
 * overrides these from an asset properties file when a key matches, then freezes the result in an
 * immutable CarModelConfig. Any exception is logged. Fields assigned before the failure keep their
 * new values and the rest stay at their defaults. detectCarType classifies a SelfBalancingCar by
 * checking the first letter of its model name against two letter sets held in string resources.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CarModel {

    /**
     * detectCarType returns TYPE_UNKNOWN when the model name matches neither letter set. The same
     * enum also types speedAdjustmentFeature.
     */
    public enum CarType {
        TYPE_1,
        TYPE_2,
        TYPE_UNKNOWN
    }

    public enum LockCondition {
        TYPE_1,
        TYPE_2
    }

    public enum CalibrationType {
        TYPE_1,
        TYPE_2,
        TYPE_3,
        TYPE_4
    }


    /**
     * Reads car_model.conf from assets and tries the exact model key first, then the model's first
     * two characters; for example, "AB123" with no exact key uses "AB". A value is 12
     * comma-separated fields in this order: display name, showLockWidget, lockCondition,
     * showHeadLight, showHighBeamWidget, showHandlebarLightWidget, showAttitudeFeature,
     * calibrationFeature, showWorkMode, showState, speedAdjustmentFeature, speedLift.
     */
    public static CarModelConfig loadCarModelConfig(Context context, String model) {
        boolean showLockWidget = false;
        LockCondition lockCondition = LockCondition.TYPE_1;
        boolean showHeadLight = false;
        boolean showHighBeamWidget = false;
        boolean showHandlebarLightWidget = false;
        boolean showAttitudeFeature = false;
        CalibrationType calibrationFeature = CalibrationType.TYPE_1;
        boolean showWorkMode = false;
        boolean showState = false;
        CarType speedAdjustmentFeature = CarType.TYPE_1;
        String displayModelName = null;
        boolean speedLift = false;

        InputStream inStream = null;
        try {
            inStream = context.getAssets().open("car_model.conf");
            Properties p = new Properties();
            p.load(inStream);

            String value = null;
            // A null or empty model skips both lookups. A one-character model can only match an
            // exact key. On any miss, value stays null, so every default is kept and the display
            // name is null.
            if (!TextUtils.isEmpty(model) && p.containsKey(model)) {
                value = p.getProperty(model);
            } else if (!TextUtils.isEmpty(model) && model.length() >= 2 && p.containsKey(model.substring(0, 2))) {
                value = p.getProperty(model.substring(0, 2));
            }

            if (value != null) {
                // split drops trailing empty strings, so a value with fewer than 12 fields, or
                // with empty trailing fields, throws ArrayIndexOutOfBoundsException at the first
                // missing index. The catch below logs it.
                String[] values = value.split(",");
                // A blank name field falls back to the first two characters of the model, so model
                // "AB123" shows "AB".
                displayModelName = !AppUtils.isBlank(values[0].trim()) ? values[0].trim() : model.substring(0, 2);
                // parseBoolean returns true only for "true" in any letter case. Any other text
                // gives false, including " true" with a leading space, because the field is not
                // trimmed.
                showLockWidget = Boolean.parseBoolean(values[1]);

                // An empty lock condition keeps TYPE_1. Otherwise valueOf needs the exact constant
                // name, so spaces around it make it throw.
                if (values[2].trim().length() > 0) {
                    lockCondition = LockCondition.valueOf(values[2]);
                }

                showHeadLight = Boolean.parseBoolean(values[3]);
                showHighBeamWidget = Boolean.parseBoolean(values[4]);
                showHandlebarLightWidget = Boolean.parseBoolean(values[5]);
                showAttitudeFeature = Boolean.parseBoolean(values[6]);
                // Unlike lockCondition, calibrationFeature and speedAdjustmentFeature have no empty
                // fallback and must name a constant.
                calibrationFeature = CalibrationType.valueOf(values[7]);
                showWorkMode = Boolean.parseBoolean(values[8]);
                showState = Boolean.parseBoolean(values[9]);
                speedAdjustmentFeature = CarType.valueOf(values[10]);
                speedLift = Boolean.parseBoolean(values[11]);
            }
        } catch (Exception e) {
            // A missing asset, an I/O error and a bad field are all handled here. Nothing is
            // rethrown, so the caller always receives a config.
            AppLog.error("CarModel", e.getMessage(), e);
        } finally {
            if (inStream != null) {
                try {
                    // The config is already fully determined at this point, so a failure while
                    // closing is ignored.
                    inStream.close();
                } catch (IOException e) {
                }
            }
        }

        CarModelConfig config = new CarModelConfig(showLockWidget,
        		lockCondition, showHeadLight, showHighBeamWidget, showHandlebarLightWidget,
                showAttitudeFeature, calibrationFeature, showWorkMode, showState, speedAdjustmentFeature,
                displayModelName, speedLift);

        return config;
    }

    /**
     * Returns TYPE_UNKNOWN for a null context, a null car or an empty model name. Otherwise the
     * upper-cased first character is searched for in each upper-cased resource string. For
     * example, if car_type1 were "ab", model "a12" would give TYPE_1. The first set is checked
     * first, so a letter in both sets gives TYPE_1.
     */
    public static CarType detectCarType(Context context, SelfBalancingCar car) {
        if (context == null || car == null || TextUtils.isEmpty(car.getModelName())) {
            return CarType.TYPE_UNKNOWN;
        }

        AppLog.debug("CarModel", "VariantModelName:" + car.getModelName());
        final String typeOneLetters = context.getResources().getString(R.string.car_type1).toUpperCase();
        final String typeTwoLetters = context.getResources().getString(R.string.car_type2).toUpperCase();

        String firstLetter = String.valueOf(car.getModelName().charAt(0)).toUpperCase();
        if (typeOneLetters.indexOf(firstLetter) >= 0) {
            return CarType.TYPE_1;
        } else if (typeTwoLetters.indexOf(firstLetter) >= 0) {
            return CarType.TYPE_2;
        }

        return CarType.TYPE_UNKNOWN;
    }

    /**
     * Immutable snapshot of one model's settings. modelShowName holds the display name and is null
     * when no config entry matched.
     */
    public static class CarModelConfig {
        public final boolean showLockWidget;
        public final LockCondition lockCondition;
        public final boolean showHeadLight;
        public final boolean showHighBeamWidget;
        public final boolean showHandlebarLightWidget;
        public final boolean showAttitudeFeature;
        public final CalibrationType calibrationFeature;
        public final boolean showWorkMode;
        public final boolean showState;
        public final CarType speedAdjustmentFeature;
        public final String modelShowName;
        public final boolean speedLift;

        public CarModelConfig(boolean showLockWidget, LockCondition lockCondition, boolean showHeadLight,
                              boolean showHighBeamWidget, boolean showHandlebarLightWidget,
                              boolean showAttitudeFeature, CalibrationType calibrationFeature,
                              boolean showWorkMode, boolean showState,
                              CarType speedAdjustmentFeature, String displayModelName, boolean speedLift) {
            super();
            this.showLockWidget = showLockWidget;
            this.lockCondition = lockCondition;
            this.showHeadLight = showHeadLight;
            this.showHighBeamWidget = showHighBeamWidget;
            this.showHandlebarLightWidget = showHandlebarLightWidget;
            this.showAttitudeFeature = showAttitudeFeature;
            this.calibrationFeature = calibrationFeature;
            this.showWorkMode = showWorkMode;
            this.showState = showState;
            this.speedAdjustmentFeature = speedAdjustmentFeature;
            this.modelShowName = displayModelName;
            this.speedLift = speedLift;
        }
    }

}
