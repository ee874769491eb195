package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.app.Activity;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A car of the second type (S1): gear limits, no attitude sensor, so its drawer shows the battery.
 */
public class CarGearModelTest extends ConnectedCarTestBase {

    @Override
    protected void prepareCar() {
        car.model = "S1";
    }

    @Test
    public void batteryPageBlanksWhileTheCarSleeps() {
        car.battery = 57;
        Activity page = showPage(R.string.slider_menu_battery, FragmentMainDeviceBattery.class, 0xD1);
        assertEquals("57%", text(page, R.id.value_battery));
        car.standby = true;
        idle(6000);
        assertEquals(activity.getString(R.string.value_unknown), text(page, R.id.value_battery));
        assertEquals(activity.getString(R.string.error_wakeup_device_first), lastDialogText());
        standin.Screens.save(page, "FragmentMainDeviceBattery_standby");
    }
}
