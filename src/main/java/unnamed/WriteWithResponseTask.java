/*
 * Writes a command through a characteristic and records the device's answer to it. Messages go
 * first to the base CharacteristicTask. The rest are checked for a write-with-response
 * notification whose code matches the request. A refused or done state is stored for the owner to
 * read through getResult after the task ends.
 */
package unnamed;

import android.os.Message;

public class WriteWithResponseTask extends CharacteristicTask {

    private Command request;
    /**
     * -1 means no final answer yet; it stays so when only pending states or mismatched codes
     * arrive, and getResult widens it to the int -1.
     */
    private byte result = -1;

    public WriteWithResponseTask(CharacteristicSpec spec, Command request, int resultCode) {
        super(spec, resultCode);
        this.request = request;
    }

    @Override
    protected String taskName() {
        return "WriteWithResponseTask";
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            case BleCarConnection.MSG_GATT_CHARACTERISTIC_CHANGED:
                CharacteristicData data = (CharacteristicData) ((MessageAttachment) msg.obj)
                        .get("attachment.gatt.characteristic.data");
                CharacteristicSpec spec = connection.getProfile().createCharacteristic(data);
                if (spec instanceof WriteWithResponseCharacteristic) {
                    AppLog.debug("WriteWithResponseTask", "handleMessage(" + msg + ")");
                    WriteWithResponseCharacteristic.CommandResponse response = ((WriteWithResponseCharacteristic) spec).getResponse();
                    // A mismatched code is logged and dropped, but the message is still reported
                    // as handled.
                    if (response.code != request.getCode()) {
                        AppLog.warn(taskName(), "receive a command response with id " + SystemUtils.byteToHex(response.code)
                                + " instead of " + SystemUtils.byteToHex(request.getCode()));
                    } else {
                        AppLog.debug("WriteWithResponseTask", "response.state=" + response.state);
                        switch (response.state) {
                            case WriteWithResponseCharacteristic.CommandResponse.STATE_REFUSED:
                            case WriteWithResponseCharacteristic.CommandResponse.STATE_DONE:
                                // Refused and done are both stored, and the owner tells them apart
                                // through getResult.
                                setResult(response.state);
                                break;
                            case WriteWithResponseCharacteristic.CommandResponse.STATE_PENDING:
                                AppLog.debug("WriteWithResponseTask", "do nothing");
                                break;
                        }
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void setResult(byte result) {
        AppLog.debug("WriteWithResponseTask", "setResult=" + result);
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
