/*
 * Runs BLE scanning as a small state machine on its own HandlerThread. The public methods only
 * post messages, and the state listener most recently set through setListener handles each one on
 * that thread. The idle state moves to scanning on MSG_START_SCAN. The scanning state then cycles
 * three seconds of scanning and two seconds of pause by posting delayed tick and pause messages to
 * itself. The stop state quits the looper. A result reaches the ScanListener only when its
 * advertisement lists the configured service UUID.
 */
package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.UUID;

/**
 * 重置扫描器
 */
@TargetApi(value = 18)
public class RestartableBleScanner extends BaseMessageHandler
    implements BluetoothAdapter.LeScanCallback, BleScanner {

    /**
     * Message codes shared by the three states. Only the scanning state posts MSG_SCAN_TICK and
     * MSG_SCAN_PAUSE, and only to itself.
     */
    public static final int MSG_START_SCAN = 100000;
    public static final int MSG_BACK_TO_IDLE = 100001;
    public static final int MSG_STOP = 100002;
    public static final int MSG_SCAN_TICK = 100010;
    public static final int MSG_SCAN_PAUSE = 100011;

    private static final String TAG = "RestartableBleScanner";

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanListener mScanListener;
    protected UUID mDeviceUuid;

    /**
     * The identity hash makes this tag differ between scanner instances. The constructor registers
     * it as a log filter.
     */
    private final String mTag = TAG + "(" + Integer.toHexString(hashCode()) + ")";

    private MessageListener mUnStartState = new UnStartScanState();
    private MessageListener mScanState = new ScanState();
    private MessageListener mStopState = new StopScanState();

    public RestartableBleScanner(Context context) {
        // Each instance starts its own HandlerThread, which runs until StopScanState quits its
        // looper.
        super(createLooper());
        AppLog.addFilter(mTag);

        mContext = context;
        mBluetoothAdapter = BluetoothUtils.getAdapter(mContext);

        // Starts idle. Nothing scans until startScan() posts MSG_START_SCAN.
        setListener(mUnStartState);
    }

    /**
     * getLooper blocks until the newly started thread has prepared its looper, so the handler can
     * be built on it immediately.
     */
    private static Looper createLooper() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();

        return thread.getLooper();
    }

    @Override
    public void setListener(ScanListener listener) {
        // This overload stores the callback for scan results. The inherited MessageListener
        // overload is the one that switches states.
        mScanListener = listener;
    }


    @Override
    public void startScan() {
        // Like stopScan() and release(), this only posts a message. The current state acts on it
        // later, on the scanner thread.
        handler.sendEmptyMessage(MSG_START_SCAN);
    }

    @Override
    public void stopScan() {
        handler.sendEmptyMessage(MSG_BACK_TO_IDLE);
    }

    @Override
    public void release() {
        handler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            // Drops any device whose advertisement does not list mDeviceUuid. While mDeviceUuid is
            // null nothing matches, because parsed UUIDs are never null.
            if (BluetoothUtils.parseServiceUuids(scanRecord).contains(this.mDeviceUuid)) {
                if (mScanListener == null) {
                    return;
                }

                String name = device.getName();
                String address = device.getAddress();

                AppLog.debug("搜索到的设备:", "设备名称:" + name + ";设备地址：" + address);
                this.mScanListener.onDeviceFound(device, rssi);

            }
        } catch (Exception e) {
            // Exceptions from parsing or from the listener are logged here and are not thrown back
            // into the platform scan callback.
            AppLog.error(this.mTag, "", e);
        }
    }

    @Override
    public void setDeviceUuid(UUID uuid) {
        this.mDeviceUuid = uuid;
    }

    @Override
    protected String getTag() {
        return this.mTag;
    }

    /**
     * 未启动
     */
    class UnStartScanState extends EmptyListener {
        @Override
        public void onStart() {
            AppLog.debug(TAG, "进入UnStartScanState状态");
        }

        @Override
        public void onMessage(Message msg) {
            // Here MSG_BACK_TO_IDLE and any tick or pause message fall through to the default
            // branch and are ignored.
            switch (msg.what) {
                case MSG_START_SCAN:
                    setListener(mScanState);
                    break;
                case MSG_STOP:
                    setListener(mStopState);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 扫描状态
     */
    class ScanState extends EmptyListener {
        /**
         * True only between a successful startLeScan and the next stopLeScan. This keeps a tick
         * during an active scan from doing anything, and keeps stopScan from calling stopLeScan
         * when no scan was started.
         */
        private boolean mScanning = false;

        @Override
        public void onStart() {
            AppLog.debug(TAG, "进入ScanState状态");
            // Starts the first cycle through the handler rather than by scanning directly.
            handler.sendEmptyMessage(MSG_SCAN_TICK);
        }

        @Override
        public void onMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SCAN:
                    /*忽略消息*/
                    break;
                case MSG_BACK_TO_IDLE:
                    // This calls ScanState's private stopScan, which stops the radio scan, not the
                    // outer method that only posts a message.
                    stopScan();
                    setListener(mUnStartState);
                    break;
                case MSG_STOP:
                    stopScan();
                    setListener(mStopState);
                    break;
                case MSG_SCAN_TICK:
                    startScan();
                    break;
                case MSG_SCAN_PAUSE:
                    stopScan();
                    // After three seconds of scanning the radio stops, and the next tick is due
                    // two seconds later, giving a five-second cycle.
                    handler.sendEmptyMessageDelayed(MSG_SCAN_TICK, 2 * 1000);
                    break;

                default:
                    // Any message code other than the five handled above throws on the scanner
                    // thread.
                    throw new RuntimeException();
            }
        }

        @Override
        public void onStop() {
            // Removing pending tick and pause messages stops a leftover timer from restarting the
            // scan after this state is left.
            handler.removeMessages(MSG_SCAN_TICK);
            handler.removeMessages(MSG_SCAN_PAUSE);
        }


        private void startScan() {
            if (!mScanning) {
                boolean result = mBluetoothAdapter.startLeScan(RestartableBleScanner.this);
                // When startLeScan fails, mScanning stays false and a retry tick is posted two
                // seconds later. When it succeeds, a pause is scheduled three seconds later.
                if (result) {
                    mScanning = true;
                    handler.sendEmptyMessageDelayed(MSG_SCAN_PAUSE, 3 * 1000);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_SCAN_TICK, 2 * 1000);
                }
            }
        }

        private void stopScan() {
            if (mScanning) {
                mBluetoothAdapter.stopLeScan(RestartableBleScanner.this);
                mScanning = false;
            }
        }
    }

    /**
     * 状态放弃状态
     */
    class StopScanState extends EmptyListener {
        @Override
        public void onStart() {
            AppLog.debug(TAG, "进入StopScanState状态");
            // quitSafely lets messages already due finish, drops delayed ones and then ends the
            // thread. Messages posted after this point are never handled.
            handler.getLooper().quitSafely();
        }


        @Override
        public void onMessage(Message msg) {/*忽略消息*/}

        @Override
        public void onStop() {}
    }
}
