/*
 * Decodes a two-byte characteristic value into a state bit field and a battery level, and exposes
 * them through bit-testing accessors. parseValue reads the inherited value array and updates the
 * fields only when exactly two bytes are present. Any other length keeps the previous reading,
 * which is zero before the first valid value.
 */
package unnamed;

import java.util.UUID;

/**
 * 组件状态读写特征，用于读写机身各个组件是否处于正常工作的数值
 *
 */
public class ComponentStateCharacteristic extends BaseCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009e05-a37d-e411-bedb-50ed7800a5a5");

    private int stateBits;
    private int batteryPercent;

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
        AppLog.debug("ComponentStateCharacteristic", "parse()");
        AppLog.debug("ComponentStateCharacteristic", "value=" + (value == null ? null : SystemUtils.bytesToString(value)));

        if ((value != null) && (value.length == 2)) {
            // Masking with 0xFF turns the signed bytes into 0..255, so the byte 0xC8 gives 200
            // rather than -56.
            stateBits = (value[0] & 0xFF);
            batteryPercent = (value[1] & 0xFF);
            AppLog.debug("ComponentStateCharacteristic", "stateBits=" + Integer.toBinaryString(stateBits));
            AppLog.debug("ComponentStateCharacteristic", "batteryPercent=" + Integer.toBinaryString(batteryPercent));
        }
    }

    /**
     * Bits are tested in priority order. With bits 0 and 2 both set (stateBits 5), the mode is
     * POWER_ASSISTED. With none of bits 0–2 set, the mode is IDLE.
     */
    public SelfBalancingCar.WorkMode getMode() {
        if ((stateBits & 0x01) > 0) { // bit0
            return SelfBalancingCar.WorkMode.POWER_ASSISTED;
        }

        if((stateBits & 0x02) > 0) { // bit1
            return SelfBalancingCar.WorkMode.REMOTE_CONTROL;
        }

        if ((stateBits & 0x04) > 0) { // bit2
            return SelfBalancingCar.WorkMode.RIDE;
        }

        return SelfBalancingCar.WorkMode.IDLE;
    }

    public boolean isLocked() {
        // Bit 3 set means unlocked. A cleared bit means locked, and that includes the initial zero
        // state.
        return ((stateBits & 0x08) == 0);
    }

    public boolean isHandlebarLightOn() {
        return ((stateBits & 0x40) > 0);
    }

    public boolean isHeadLightOn() {
        return ((stateBits & 0x80) > 0);
    }

    public boolean isHighBeamOn() {
        return ((stateBits & 0x20) > 0);
    }


    public int getBatteryPercent() {
        return batteryPercent;
    }
    
}
