/*
 * Sends a firmware image from the app assets to the device over the OAD service, in three stages.
 * Stage 0 enables block notifications. Stage 1 loads the file for the opposite image slot and
 * writes its 12-byte header to the identify characteristic. Stage 2 streams 16-byte blocks. Each
 * block notification names the block the device wants next. The task writes blocks in batches of
 * up to four, one write per completed write task, and advances lastBlockIndex as notifications
 * confirm them. An out-of-order index stops the batch; once the notifications received equal the
 * blocks written, the task resends from the first unconfirmed block.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

public class SendFirmwareFileTask extends SingleTask {
    private static final int BYTE_COUNT_PER_BLOCK = 16;
    /**
     * A packet is the two-byte block number followed by one 16-byte block.
     */
    private static final int BYTE_COUNT_PER_PACKET = 18;
    private static final int BLOCK_COUNT_PER_BATCH = 4;
    private OadIdentifyCharacteristic.FirmwareInfo deviceFirmwareInfo;
    private OadIdentifyCharacteristic.FirmwareInfo fileFirmwareInfo;
    private int expectedNotifications;
    private short batchStart;
    private short batchEnd;
    private short blockCount;
    private boolean batchStopped;
    /**
     * This holds 262144 bytes, or 16384 blocks. Any longer file is cut off by the read loop.
     */
    private byte[] fileBuffer = new byte[262144];
    private String targetFileName;
    private int notificationCount;
    /**
     * A value of -1 means no block is confirmed yet, so the first confirmation moves it to block
     * 0.
     */
    private short lastBlockIndex = -1;
    /**
     * The first block notification answers the header write and starts batch 0 rather than
     * confirming a block.
     */
    private boolean firstBlock = true;

    public SendFirmwareFileTask(OadIdentifyCharacteristic.FirmwareInfo info, String filename) {
        this.deviceFirmwareInfo = info;
        // For example, the name "fw" with a device running image 'A' becomes "fwB.bin".
        this.targetFileName = filename + info.getOtherImageType() + ".bin";
        AppLog.debug("SendFirmwareFileTask", "mTargetFirmwareFileName=" + this.targetFileName);
    }

    @Override
    public void start() {
        executeTask(new EnableOadBlockNotificationTask(), 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (stage) {
            case 2:
                if (msg.what == BleCarConnection.MSG_GATT_CHARACTERISTIC_CHANGED) {
                    CharacteristicData data = (CharacteristicData)
                            ((MessageAttachment) msg.obj).get("attachment.gatt.characteristic.data");
                    CharacteristicSpec spec = connection.getProfile().createCharacteristic(data);
                    if (spec instanceof OadBlockCharacteristic) {
                        OadBlockCharacteristic block = (OadBlockCharacteristic) spec;
                        short nextBlockIndex = block.getBlockIndex();
                        AppLog.debug("SendFirmwareFileTask", "The index of the next expected block is " + nextBlockIndex);
                        if (firstBlock) {
                            AppLog.debug("SendFirmwareFileTask", "It's the response of writing header");
                            firstBlock = false;
                            startBatch((short) 0);
                        } else {
                            AppLog.debug("SendFirmwareFileTask", "It's a notification during batch");
                            notificationCount++;
                            AppLog.debug("SendFirmwareFileTask", "receive " + notificationCount + " notification(s) during batch");
                            if (!batchStopped) {
                                // A request for lastBlockIndex + 2 means block lastBlockIndex + 1
                                // arrived. For example, if block 3 is confirmed and the device
                                // asks for 5, block 4 is confirmed. A value that is not two bytes
                                // parses to -1 and is accepted the same way.
                                if (nextBlockIndex == -1 || nextBlockIndex == lastBlockIndex + 2) {
                                    lastBlockIndex++;
                                    AppLog.debug("SendFirmwareFileTask", "received block index is " + lastBlockIndex);
                                    // The progress fraction counts confirmed blocks. With 1024
                                    // blocks, confirming index 511 reports 0.5.
                                    connection.getListener().onEvent(connection, BleConnection.EventKey.FIRMWARE_UPDATE_PROGRESS, ((float) (lastBlockIndex + 1)) / blockCount);
                                    // The next batch starts only after the last block of the
                                    // current batch is confirmed.
                                    if (lastBlockIndex == batchEnd) {
                                        startBatch((short) (lastBlockIndex + 1));
                                    }
                                    if (lastBlockIndex == blockCount - 1 - 1) {
                                        connection.getListener().onEvent(connection, BleConnection.EventKey.FIRMWARE_UPDATE_PROGRESS, 1.0f);
                                    }
                                    // The last block acknowledged: the car holds the whole
                                    // image, so the update task is done.
                                    if (lastBlockIndex == blockCount - 1) {
                                        callback.onDone();
                                    }
                                } else {
                                    AppLog.debug("SendFirmwareFileTask", "it's an invalid index, need stop batch");
                                    batchStopped = true;
                                }
                            }
                            // Notifications are counted even while the batch is stopped. The
                            // restart waits for every write already sent to be answered, so late
                            // replies are not mistaken for the new batch's replies.
                            if (batchStopped && expectedNotifications == notificationCount) {
                                AppLog.debug("SendFirmwareFileTask", "receive same count of notifications so that we can restart batch");
                                startBatch((short) (lastBlockIndex + 1));
                            }
                        }
                        return true;
                    }
                } else if (msg.what == BleCarConnection.MSG_GATT_CHARACTERISTIC_WRITE) {
                    // Write completions go to the running write task, whose onDone brings the next
                    // block of the batch.
                    return task.handleMessage(msg);
                }
                return false;
            default:
                return task.handleMessage(msg);
        }
    }

    private void startBatch(short startBlock) {
        // The counters are reset for each batch, because the restart check compares writes and
        // notifications within one batch.
        notificationCount = 0;
        expectedNotifications = 0;
        batchStopped = false;
        if (startBlock < blockCount) {
            batchStart = startBlock;
            // For example, with 10 blocks, start 0 gives the range 0 to 3, and start 8 gives 11,
            // which is clamped to 9.
            batchEnd = (short) ((batchStart - 1) + BLOCK_COUNT_PER_BATCH);
            if (batchEnd > blockCount - 1) {
                batchEnd = (short) (blockCount - 1);
            }
            AppLog.debug("SendFirmwareFileTask", "start next batch from " + batchStart + " to " + batchEnd);
            writeBatchBlock();
            return;
        }
        AppLog.debug("SendFirmwareFileTask", "out of scope, no more batch");
    }

    private void writeBatchBlock() {
        // batchStart is also the write cursor within the batch. onDone advances it, so after the
        // batch it no longer marks the batch start.
        byte[] value = buildBlockPacket(batchStart);
        AppLog.debug("SendFirmwareFileTask", "begin to write block(#" + batchStart + "):" + SystemUtils.bytesToString(value));
        executeTask(WriteOadBlockTask.create(connection.getProfile(), value), 2);
        expectedNotifications++;
    }

    private byte[] buildBlockPacket(short block) {
        int i;
        byte[] value = new byte[BYTE_COUNT_PER_PACKET];
        value[0] = SystemUtils.shortLowByte(block);
        value[1] = SystemUtils.shortHighByte(block);
        // Block 3, for example, takes file bytes 48 to 63 after its two-byte number.
        int offset = block * BYTE_COUNT_PER_BLOCK;
        for (i = 0; i < BYTE_COUNT_PER_BLOCK; i++) {
            value[i + 2] = this.fileBuffer[offset + i];
        }
        return value;
    }

    @Override
    public void onDone() {
        switch (stage) {
            case 0:
                // Runs after the block notification is enabled: the file is loaded, then the
                // header is written from it.
                loadFirmwareFile(targetFileName);
                executeTask(WriteOadIdentifyTask.create(connection.getProfile(), buildImageHeader()), 1);
                break;
            case 1:
                // Once the header is written, block writes switch to no-response. Stage 2 then
                // waits for the header's notification before sending block 0.
                connection.getGattConnection()
                        .getService(OadService.SERVICE_UUID)
                        .getCharacteristic(OadBlockCharacteristic.CHARACTERISTIC_UUID)
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                stage = 2;
                break;
            case 2:
                // The next block is written only while the batch is in range and not stopped.
                // Otherwise writing pauses until a notification restarts the batch.
                batchStart += 1;
                if (batchStart <= batchEnd && !batchStopped) {
                    writeBatchBlock();
                    break;
                }
        }
    }

    private void loadFirmwareFile(String filename) {
        try {
            // Only the first 262144 bytes are read. The header fields below come from file bytes 4
            // to 11.
            InputStream input = connection.getContext().getAssets().open(filename);
            // A read may return fewer bytes than asked, so it is repeated until the end.
            int count = 0;
            int read;
            while (count < fileBuffer.length && (read = input.read(fileBuffer, count, fileBuffer.length - count)) > 0) {
                count += read;
            }
            input.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        short version = SystemUtils.bytesToShort(fileBuffer[5], fileBuffer[4]);
        short length = SystemUtils.bytesToShort(fileBuffer[7], fileBuffer[6]);
        // The codes 66 and 65 are 'B' and 'A', the same odd/even rule as
        // OadIdentifyCharacteristic.
        int type = (version & 1) == 1 ? 66 : 65;
        AppLog.debug("SendFirmwareFileTask", "file's version = " + version + ", type = " + type + ", length = " + length);
        fileFirmwareInfo = new OadIdentifyCharacteristic.FirmwareInfo(version, (char) type, length);
        System.arraycopy(fileBuffer, 8, fileFirmwareInfo.imageId, 0, 4);
        // the image length is counted in 4-byte words, a block holds 16 bytes
        blockCount = (short) (fileFirmwareInfo.length / 4);
        // For example, a length of 4096 words gives 1024 blocks.
        AppLog.debug("SendFirmwareFileTask", "The total block number is " + blockCount);
    }

    private byte[] buildImageHeader() {
        // Version and length are written low byte first, the image id fills bytes 4 to 7, and
        // bytes 8 to 11 stay zero.
        byte[] buffer = new byte[12];
        buffer[0] = SystemUtils.shortLowByte(fileFirmwareInfo.version);
        buffer[1] = SystemUtils.shortHighByte(fileFirmwareInfo.version);
        buffer[2] = SystemUtils.shortLowByte(fileFirmwareInfo.length);
        buffer[3] = SystemUtils.shortHighByte(fileFirmwareInfo.length);
        System.arraycopy(fileFirmwareInfo.imageId, 0, buffer, 4, 4);
        return buffer;
    }

    @Override
    public void onError(int code) {
        // Any subtask error ends the transfer with the subtask's own code.
        callback.onError(code);
    }

    @Override
    protected String taskName() {
        return "SendFirmwareFileTask";
    }
}
