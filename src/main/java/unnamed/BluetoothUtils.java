/*
 * Static helpers around the platform Bluetooth stack. They fetch the adapter and the GATT
 * connection state through the BluetoothManager system service, and they parse BLE advertisement
 * bytes into service UUIDs. isBluetoothEnabled builds on getAdapter, and isConnected builds on
 * getConnectionState. parseServiceUuids needs no Context.
 */
package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothUtils {

    /**
     * 确定是否启动蓝牙
     */
    @TargetApi(value = 5)
    public static boolean isBluetoothEnabled(Context context){
        BluetoothAdapter bluetoothAdapter = getAdapter(context);
        // If the manager returns no adapter, the result is false, so a device without Bluetooth
        // reads as disabled.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @TargetApi(value = 18)
    public static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }


    public static boolean isConnected(Context context, BluetoothDevice device){
        // Only STATE_CONNECTED counts. Connecting and disconnecting both return false.
        return (getConnectionState(context, device) == BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * 获取连接状态
     * STATE_CONNECTED,STATE_CONNECTING,STATE_DISCONNECTED，STATE_DISCONNECTING
     */
    @TargetApi(value = 18)
    public static int getConnectionState(Context context, BluetoothDevice device) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Asks for the state of the GATT profile for this device, not any other profile.
        return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
    }


    /**
     * Walks the advertisement as length-type-data structures, where each length byte counts the
     * type byte plus the data. For example, length 3, type 0x03 and data 0x0D,0x18 give the 16-bit
     * value 0x180D and the UUID 0000180d-0000-1000-8000-00805f9b34fb. Parsing stops at a zero
     * length or at a structure that runs past the array. Only types 0x02, 0x03, 0x06 and 0x07 add
     * UUIDs.
     */
    public static List<UUID> parseServiceUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<UUID>();

        int offset = 0;

        // Continues only while at least three bytes remain: a length byte, a type byte and one
        // data byte.
        while (offset < scanRecord.length - 2) {
            // Length byte
            int length = scanRecord[offset++] & 0xff;
            if (length == 0){
                break;
            }
            // At this point offset points at the type byte, so this checks that the type byte and
            // the data both fit inside the array.
            if (offset + length > scanRecord.length) {
                break;
            }

            // Type byte
            int type = scanRecord[offset++];
            // end is the index just past this structure's data, one less than offset + length
            // because length also counts the type byte.
            int end = offset + length - 1;
            switch (type) {
                case 0x02: // incomplete list of 16-bit service UUIDs
                case 0x03: // complete list of 16-bit service UUIDs
                    while (end - offset >= 2) {
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb",
                                (scanRecord[offset++] & 0xff)
                                        | ((scanRecord[offset++] & 0xff) << 8))));
                    }
                    break;

                case 0x06: // incomplete list of 128-bit service UUIDs
                case 0x07: // complete list of 128-bit service UUIDs
                    while (end - offset >= 16) {
                        // The 128-bit UUID is read little-endian, so the first eight bytes become
                        // the least significant half.
                        ByteBuffer buffer = ByteBuffer.wrap(scanRecord, offset, 16).order(ByteOrder.LITTLE_ENDIAN);
                        long leastSigBits = buffer.getLong();
                        long mostSigBits = buffer.getLong();
                        uuids.add(new UUID(mostSigBits, leastSigBits));
                        offset += 16;
                    }

                    break;

                default:
                    break;
            }
            // Moves to the next structure whatever the inner loop consumed, so leftover bytes too
            // short for a whole UUID are skipped.
            offset = end;
        }

        return uuids;
    }

}
