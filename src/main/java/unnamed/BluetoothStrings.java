/*
 * Turns Android Bluetooth numeric codes into readable names: GATT operation status codes and
 * profile connection states. Each method starts from "unknown" and replaces it only when the code
 * equals a known platform constant. Any other value returns "unknown" and does not throw.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public class BluetoothStrings {
    /**
     * Maps a BluetoothGatt status code to the name of its constant. For example, 0 (GATT_SUCCESS)
     * returns "GATT_SUCCESS".
     */
    public static String gattStatusToString(int status) {
        String s = "unknown";

        switch(status){
            case BluetoothGatt.GATT_SUCCESS:
                s = "GATT_SUCCESS";
                break;
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                s = "GATT_READ_NOT_PERMITTED";
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                s = "GATT_WRITE_NOT_PERMITTED ";
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                s = "GATT_REQUEST_NOT_SUPPORTED";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                s = "GATT_INSUFFICIENT_ENCRYPTION ";
                break;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                s = "GATT_INVALID_OFFSET";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                s = "GATT_INSUFFICIENT_AUTHENTICATION ";
                break;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                s = "GATT_INVALID_ATTRIBUTE_LENGTH";
                break;
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                s = "GATT_CONNECTION_CONGESTED";
                break;
            case BluetoothGatt.GATT_FAILURE:
                s = "GATT_FAILURE";
                break;
            // Codes outside the listed constants leave s as "unknown".
            default:
                break;

        }

        return s;
    }

    /**
     * Checks the four BluetoothProfile connection states in turn. Unlike the GATT names, the
     * returned text carries the "BluetoothProfile." prefix, so STATE_CONNECTED gives
     * "BluetoothProfile.STATE_CONNECTED".
     */
    public static String connectionStateToString(int state) {
        String s = "unknown";

        if (state == BluetoothProfile.STATE_CONNECTING) {
            s = "BluetoothProfile.STATE_CONNECTING";
        } else if (state == BluetoothProfile.STATE_CONNECTED) {
            s = "BluetoothProfile.STATE_CONNECTED";
        } else if (state == BluetoothProfile.STATE_DISCONNECTING) {
            s = "BluetoothProfile.STATE_DISCONNECTING";
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            s = "BluetoothProfile.STATE_DISCONNECTED";
        }

        return s;
    }


}
