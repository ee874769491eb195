package unnamed;

import java.util.UUID;

/**
 * 组件状态读写特征，用于读写机身各个组件是否处于正常工作的数值
 *
 */
public class ComponentStateCharacteristic extends BaseCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009e05-a37d-e411-bedb-50ed7800a5a5");

    private int mPart1;
    private int mPart2;

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    @Override
    protected void parseValue() {
        AppLog.debug("ComponentStateCharacteristic", "parse()");
        AppLog.debug("ComponentStateCharacteristic", "value=" + (value == null ? null : SystemUtils.bytesToString(value)));

        // Only a 2-byte value is parsed. Null or any other length keeps the previous parts, which
        // start at 0 and read as IDLE.
        if ((value != null) && (value.length == 2)) {
            // Masked to 0..255 because Java bytes are signed.
            mPart1 = (value[0] & 0xFF);
            mPart2 = (value[1] & 0xFF);
            AppLog.debug("ComponentStateCharacteristic", "mPart1=" + Integer.toBinaryString(mPart1));
            AppLog.debug("ComponentStateCharacteristic", "mPart2=" + Integer.toBinaryString(mPart2));
        }
    }

    public SelfBalancingCar.WorkMode getMode() {
        // Bits are tested in priority order, so bit0 wins over bit1, and bit1 over bit2; for
        // example, 0x06 gives REMOTE_CONTROL.
        if ((mPart1 & 0x01) > 0) { // bit0
            return SelfBalancingCar.WorkMode.POWER_ASSISTED;
        }

        if((mPart1 & 0x02) > 0) { // bit1
            return SelfBalancingCar.WorkMode.REMOTE_CONTROL;
        }

        if ((mPart1 & 0x04) > 0) { // bit2
            return SelfBalancingCar.WorkMode.RIDE;
        }

        return SelfBalancingCar.WorkMode.IDLE;
    }

    public boolean isBit3Clear() {
        // Returns true when bit 3 is clear, not when it is set.
        return ((mPart1 & 0x08) == 0);
    }

    public boolean isBit6Set() {
        return ((mPart1 & 0x40) > 0);
    }

    public boolean isBit7Set() {
        return ((mPart1 & 0x80) > 0);
    }

    public boolean isBit5Set() {
        return ((mPart1 & 0x20) > 0);
    }


    public int getPart2() {
        return mPart2;
    }
    
}
