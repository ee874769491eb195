/*
 * Keeps one Bluetooth LE car connection as a state machine that runs on a single looper. Public
 * commands (connect, disconnect, pause, resume, release, firmware update) and system callbacks
 * (scan results, BLE on or off) only post handler messages. connectorCallback reposts every GATT
 * callback the same way, so the current state sees all events in order on one thread. The
 * connecting, connected and disconnecting states pass each message first to a TaskQueue. Task
 * results feed applyValueByKey and the update methods, which send events to the one EventListener.
 * setGattConnection must run before any scan or bond change arrives.
 */
package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * A handler-driven state machine. Each state reacts to messages on one looper, and transitions go
 * through setListener.
 */
public abstract class BleCarConnection extends BaseMessageHandler implements BleConnection {
    /**
     * State ids. Each BaseState subclass returns one from getStateId and sends it with event 10000
     * when it is entered. getStatus and getConnectionState report the current one.
     */
    public static final int STATE_UNAVAILABLE = 0x00;
    public static final int STATE_AVAILABLE = 0x01;
    public static final int STATE_CONNECTING = 0x02;
    public static final int STATE_CONNECTED = 0x03;
    public static final int STATE_PAUSED = 0x04;
    public static final int STATE_DISCONNECTING = 0x05;
    public static final int STATE_DESTROYED = 0x06;

    /**
     * The states' enter and leave logs use this fixed tag directly, while the other logs go
     * through getTag().
     */
    public static final String TAG = "BleCarConnection";

    /**
     * Handler message codes. 1000 to 1004 come from the public commands, 1005 and 1006 from
     * onScanned and onBleStateChanged, 1007 to 1015 from connectorCallback, 1016 from
     * AvailableState's own timer, and 1017 and 1018 from the firmware methods.
     */
    public final static int MSG_CONNECT = 1000;
    public final static int MSG_DISCONNECT = 1001;
    public final static int MSG_RESUME = 1002;
    public final static int MSG_PAUSE = 1003;
    public final static int MSG_DESTROY = 1004;
    public final static int MSG_DEVICE_SCANNED = 1005;
    public final static int MSG_BLE_STATE_CHANGED = 1006;
    public final static int MSG_BOND_STATE_CHANGED = 1007;
    public final static int MSG_GATT_CONNECTION_CHANGED = 1008;
    public final static int MSG_SERVICES_DISCOVERED = 1009;
    public final static int MSG_GATT_CHARACTERISTIC_READ = 1010;
    public final static int MSG_GATT_CHARACTERISTIC_WRITE = 1011;
    public final static int MSG_GATT_CHARACTERISTIC_CHANGED = 1012;
    public final static int MSG_GATT_DESCRIPTOR_READ = 1013;
    public final static int MSG_GATT_DESCRIPTOR_WRITE = 1014;
    public final static int MSG_GATT_RSSI_READ = 1015;
    public final static int MSG_RSSI_TIMEOUT = 1016;//外围15秒没广播，设置状态为UNAVAIABLE
    public final static int MSG_START_FIRMWARE_UPDATE = 1017;
    public final static int MSG_CANCEL_FIRMWARE_UPDATE = 1018;

    /**
     * Keys into MessageAttachment. Sender and reader must use the same string, and values go in
     * boxed (Boolean, Integer) and are cast back on read.
     */
    public final static String KEY_BLE_STATE = "attachment.ble.state";
    public final static String KEY_GATT_STATUS = "attachment.gatt.status";
    public final static String KEY_GATT_STATE = "attachment.gatt.state";
    public final static String KEY_CHARACTERISTIC_DATA = "attachment.gatt.characteristic.data";
    public final static String KEY_DESCRIPTOR = "attachment.gatt.descriptor";
    public final static String KEY_RSSI = "attachment.gatt.rssi";

    /**
     * autoConnectEnabled gates every change to autoConnect, and autoConnect decides whether
     * AvailableState connects on entry. Both are volatile because disconnectGatt changes
     * autoConnect on the caller's thread while the states read it on the looper.
     */
    private volatile boolean autoConnectEnabled;
    protected volatile boolean autoConnect;

    /**
     * Set once by setGattConnection. updateDevice and onBondStateChanged use it without a null
     * check.
     */
    protected GattConnection connector;
    /**
     * The single outside listener. It can be set only once, and notifyEvent sends nothing while it
     * is null.
     */
    protected BleConnection.EventListener eventListener;
    protected final BleConnection.Notifier notifier = new BleConnection.Notifier();

    /**
     * Each state has one instance for the object's lifetime and every transition reuses it, so
     * per-visit data such as a pending target has to be reset when the state is left.
     */
    private UnavailableState unavailableState = new UnavailableState();
    private AvailableState availableState = new AvailableState();
    private ConnectingState connectingState = new ConnectingState();
    private ConnectedState connectedState = new ConnectedState();
    private PausedState pausedState = new PausedState();
    protected DisconnectingState disconnectingState = new DisconnectingState();
    private DestroyedState destroyedState = new DestroyedState();

    /**
     * Each GATT callback is reposted to the handler, so the states only ever see GATT events on
     * the looper thread.
     */
    private ConnectorCallback connectorCallback = new ConnectorCallback() {
        // Each message gets a fresh attachment, so a handler reading one message never sees values
        // from another.
        private MessageAttachment statusStateAttachment(int status, int state) {
            MessageAttachment attachment = new MessageAttachment();
            attachment.put(KEY_GATT_STATUS, status);
            attachment.put(KEY_GATT_STATE, state);
            return attachment;
        }

        @Override
        public void onBondStateChanged(int status, int state) {
            handler.sendMessage(handler.obtainMessage(MSG_BOND_STATE_CHANGED, statusStateAttachment(status, state)));
        }

        @Override
        public void onConnectionStateChange(int status, int newState) {
            AppLog.debug(TAG,"MyLoggerExt onConnectionStateChange ---> status:" + BluetoothStrings.gattStatusToString(status) + ";newState:" + BluetoothStrings.connectionStateToString(newState));
            // ConnectingState and ConnectedState read these two values back under KEY_GATT_STATUS
            // and KEY_GATT_STATE.
            handler.sendMessage(handler.obtainMessage(MSG_GATT_CONNECTION_CHANGED, statusStateAttachment(status, newState)));
        }

        @Override
        public void onServicesDiscovered(int status) {
            // Only the status means something here; 0 fills the state slot so the attachment keeps
            // one shape.
            handler.sendMessage(handler.obtainMessage(MSG_SERVICES_DISCOVERED, statusStateAttachment(status, 0)));
        }

        private MessageAttachment characteristicAttachment(CharacteristicData characteristicData, int status) {
            MessageAttachment attachment = new MessageAttachment();
            attachment.put(KEY_GATT_STATUS, status);
            attachment.put(KEY_CHARACTERISTIC_DATA, characteristicData);
            return attachment;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
            AppLog.debug(TAG,"MyLoggerExt onCharacteristicRead ---> status:" + BluetoothStrings.gattStatusToString(status));
            // Service UUID, characteristic UUID and value are read when the callback fires, not
            // when the message is handled.
            handler.sendMessage(handler.obtainMessage(MSG_GATT_CHARACTERISTIC_READ, characteristicAttachment(new CharacteristicData(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue()), status)));
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            AppLog.debug(TAG,"MyLoggerExt onCharacteristicWrite ---> status:" + BluetoothStrings.gattStatusToString(status));
            handler.sendMessage(handler.obtainMessage(MSG_GATT_CHARACTERISTIC_WRITE, characteristicAttachment(new CharacteristicData(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue()), status)));
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            AppLog.debug(TAG,"MyLoggerExt onCharacteristicChange");
            // Notifications carry no status, so 0 (GATT_SUCCESS) is passed to keep the attachment
            // shape the same.
            handler.sendMessage(handler.obtainMessage(MSG_GATT_CHARACTERISTIC_CHANGED, characteristicAttachment(new CharacteristicData(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue()), 0)));
        }

        @Override
        public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
            AppLog.debug(TAG,"MyLoggerExt onDescriptorRead ---> status:" + BluetoothStrings.gattStatusToString(status));
            // The descriptor object itself goes into the attachment, so the code handling the
            // message reads its value later on the looper thread rather than at callback time.
            handler.sendMessage(handler.obtainMessage(MSG_GATT_DESCRIPTOR_READ, descriptorAttachment(descriptor, status)));
        }

        private MessageAttachment descriptorAttachment(BluetoothGattDescriptor descriptor, int status) {
            MessageAttachment attachment = new MessageAttachment();
            attachment.put(KEY_GATT_STATUS, status);
            attachment.put(KEY_DESCRIPTOR, descriptor);
            return attachment;
        }

        @Override
        public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
            AppLog.debug(TAG,"MyLoggerExt onDescriptorWrite ---> status:" + BluetoothStrings.gattStatusToString(status));
            handler.sendMessage(handler.obtainMessage(MSG_GATT_DESCRIPTOR_WRITE, descriptorAttachment(descriptor, status)));
        }

        @Override
        public void onReadRemoteRssi(int rssi, int status) {
            AppLog.debug(TAG,"MyLoggerExt onReadRemoteRssi ---> status:" + BluetoothStrings.gattStatusToString(status));
            // rssi is boxed as an Integer, and readers must cast it back to int.
            handler.sendMessage(handler.obtainMessage(MSG_GATT_RSSI_READ, rssiAttachment(rssi, status)));
        }

        private MessageAttachment rssiAttachment(int rssi, int status) {
            MessageAttachment attachment = new MessageAttachment();
            attachment.put(KEY_GATT_STATUS, status);
            attachment.put(KEY_RSSI, rssi);
            return attachment;
        }

    };

    /**
     * Identity and live readings of the car. name, device and rssi are volatile so getters called
     * on other threads see what the looper thread last wrote.
     */
    protected Context context;
    protected volatile String name;
    protected String address;
    protected volatile BluetoothDevice device;
    protected volatile int rssi;

    /**
     * The revisions start null and are filled from task results through applyValueByKey (ids
     * 10005, 10228 and 10229).
     */
    protected String softwareRevision;
    protected String hardwareRevision;
    protected String firmwareRevision;

    /**
     * Called on every entry to ConnectingState or ConnectedState. The queue returned gets each
     * message before the state's switch and reports back through onFinished and onResult.
     */
    protected abstract TaskQueue getConnectingHandler();
    protected abstract TaskQueue getConnectedHandler();

    /**
     * The disconnect run is one DisconnectTask, which closes the GATT link.
     */
    protected TaskQueue createDisconnectTask() {
        // A TaskChain tied to this connection; its handler name is the log tag followed by
        // .DisconnectTask. Subclasses may override this method to run a different disconnect
        // sequence.
        TaskChain chain = new TaskChain(this) {
            @Override
            protected String handlerName() {
                return getLogTag() + ".DisconnectTask";
            }
        };
        chain.transitions.put(DisconnectTask.class, null);
        return chain;
    }

    protected abstract String getLogTag();

    @Override
    protected String getTag() {
        return getLogTag();
    }


    /**
     * The device must be non-null; its name and address are read at once.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public BleCarConnection(Context context, BluetoothDevice device, int rssi, boolean autoConnect, Looper looper) {
        // All state callbacks, task callbacks and queued commands run on this looper.
        super(looper);
        this.context = context;
        this.device = device;
        // A device whose name is not known gives null here. updateName later counts a change from
        // null to a name as a real change and sends it.
        this.name = this.device.getName();
        this.address = this.device.getAddress();
        // The scan rssi is kept only when the device starts out available. Otherwise rssi is -1,
        // as in the name/address constructor.
        this.rssi = autoConnect ? rssi : -1;
        // The autoConnect argument only picks the starting state; it does not set the autoConnect
        // field.
        setListener(autoConnect ? availableState : unavailableState);
    }

    /**
     * The device stays null until the first scan message supplies one.
     */
    public BleCarConnection(Context context, String name, String address, Looper looper) {
        super(looper);
        this.context = context;
        this.name = name;
        this.address = address;
        // Starts at -1, so any first reading other than -1 counts as a change in updateRssi and is
        // sent as event 10002.
        this.rssi = -1;
        setListener(unavailableState);
    }

    @Override
    public void setGattConnection(GattConnection connector) {
        // updateDevice and setState use connector directly, so it must be set once before any scan
        // or bond change arrives.
        if (this.connector != null) {
            // A second call throws before anything is replaced, so the first connector keeps the
            // callback.
            throw new RuntimeException("init connector twice");
        }

        this.connector = connector;
        // From here on every GATT event from the connector is reposted to this handler as a
        // message.
        this.connector.setCallback(connectorCallback);
        // A device given to the constructor is the one to connect to until a scan brings another.
        this.connector.setDevice(device);
    }

    @Override
    public GattConnection getGattConnection() {
        return connector;
    }

    /**
     * Takes only a BleConnection.EventListener. The setListener(state) calls in this class pass a
     * BaseState, which is a MessageListener, so they bind to the inherited transition method, not
     * to this setter.
     */
    @Override
    public void setListener(BleConnection.EventListener listener) {
        if (eventListener != null) {
            throw new RuntimeException("init listener twice");
        }
        eventListener = listener;
    }

    @Override
    public BleConnection.EventListener getListener() {
        return eventListener;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getConnectionState() {
        // Same value as getStatus: the current state's id, 0x00 to 0x06.
        return getStatus();
    }

    @Override
    public int getStatus() {
        // Every state set in this class is a BaseState, and both constructors set one, so this
        // cast holds.
        return ((BaseState) listener).getStateId();
    }

    protected void setAutoConnectEnabled(boolean enabled) {
        // Called by subclasses. Until it passes true, updateAutoConnect ignores every request and
        // autoConnect stays false.
        autoConnectEnabled = enabled;
    }

    public boolean isAutoConnect() {
        return this.autoConnect;
    }

    @Override
    public String getHardwareRevision() {
        return softwareRevision;
    }

    @Override
    public String getFirmwareRevision() {
        return hardwareRevision;
    }

    @Override
    public String getSoftwareRevision() {
        return firmwareRevision;
    }

    /**
     * Entered at start when no scan is given, after a disconnect with no other target, on RSSI
     * timeout, or when BLE turns off. It leaves on connect, pause, destroy or a scan.
     */
    class UnavailableState extends BaseState {
        private UnavailableState() {
        }

        @Override
        public void onStart() {
            AppLog.debug(TAG,"MyLoggerExt enter UnavailableState ");
            // 10000: state changed
            notifyEvent(10000, STATE_UNAVAILABLE);
            // The device is cleared after the state event is sent. The next scan restores it
            // through updateDevice, whose null check also covers the isUpdate=false callers.
            device = null;
        }

        @Override
        public void onMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT:
                    AppLog.debug("MSG_CONNECT","MSG_CONNECT in UnavailableState");
                    // A connect is allowed here even without a recent scan, and it goes straight
                    // to ConnectingState.
                    setListener(connectingState);
                    break;
                case MSG_PAUSE:
                    // The resume target is set to this state explicitly, so MSG_RESUME comes back
                    // here unless a scan arrives during the pause.
                    setListener(pausedState.setPendingState(unavailableState));
                    break;
                case MSG_DESTROY:
                    // No link is open here, so destroy skips DisconnectingState.
                    setListener(destroyedState);
                    break;
                case MSG_DEVICE_SCANNED:
                    // The scanned device replaces any old one before AvailableState starts, so its
                    // connect path sees the current BluetoothDevice.
                    updateDevice((MessageAttachment) msg.obj, true);
                    setListener(availableState);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStop() {
            AppLog.debug(TAG,"MyLoggerExt leave UnavailableState ");
        }

        @Override
        public int getStateId() {
            return STATE_UNAVAILABLE;
        }

        @Override
        public String toString() {
            return "UnavailableState";
        }
    }

    /**
     * The car has been seen by a scan within the last 15 s. Each scan restarts the timer. Silence
     * for 15 s, BLE off, connect, pause or destroy leaves this state.
     */
    class AvailableState extends BaseState {
        private AvailableState() {
        }

        @Override
        public void onStart() {
            AppLog.debug(TAG,"MyLoggerExt enter AvailableState ");
            notifyEvent(10000, STATE_AVAILABLE);

            startRssiTimer();
            // autoConnectEnabled starts false and only setAutoConnectEnabled sets it. So entering
            // this state from the constructor never connects by itself.
            if (autoConnectEnabled && autoConnect) {
                setListener(connectingState);
            }
        }

        private void startRssiTimer() {
            // Clearing first keeps at most one timeout queued. Each scan then pushes the 15000 ms
            // deadline forward.
            stopRssiTimer();
            // Example: scans at 0 s and 10 s move the timeout from 15 s to 25 s; with no later
            // scan the state drops to unavailable at 25 s.
            handler.sendEmptyMessageDelayed(MSG_RSSI_TIMEOUT, 15000L);
        }

        private void stopRssiTimer() {
            handler.removeMessages(MSG_RSSI_TIMEOUT);
        }

        @Override
        public void onMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT:
                    setListener(connectingState);
                    break;
                case MSG_PAUSE:
                    // No resume target is set, so resume leads to unavailable unless a scan
                    // arrives while paused. onStop removes the RSSI timer, so time spent paused
                    // does not count toward the timeout.
                    setListener(pausedState);
                    break;
                case MSG_DESTROY:
                    setListener(destroyedState);
                    break;
                case MSG_DEVICE_SCANNED:
                    updateDevice((MessageAttachment) msg.obj, true);
                    // Restarting the timer on each scan keeps the state alive for as long as the
                    // car keeps advertising.
                    startRssiTimer();
                    break;
                case MSG_BLE_STATE_CHANGED:
                    // The value is the boxed Boolean written by onBleStateChanged; if the key were
                    // missing, unboxing would throw NullPointerException.
                    boolean bleState = (boolean) ((MessageAttachment) msg.obj).get(KEY_BLE_STATE);
                    if (!bleState) {
                        setListener(unavailableState);
                    }
                    break;
                case MSG_RSSI_TIMEOUT:
                    // Reached only after 15 s with no MSG_DEVICE_SCANNED, since every scan
                    // reschedules this message.
                    setListener(unavailableState);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStop() {
            AppLog.debug(TAG,"MyLoggerExt leave AvailableState ");

            // Leaving the state removes the timeout. Otherwise a stale MSG_RSSI_TIMEOUT could
            // reach another state's task queue, which sees each message first.
            stopRssiTimer();
        }

        @Override
        public int getStateId() {
            return STATE_AVAILABLE;
        }

        @Override
        public String toString() {
            return "AvailableState";
        }
    }

    /**
     * Runs the subclass's connect TaskQueue. DONE moves to ConnectedState. ERROR or a failed or
     * dropped GATT link moves to DisconnectingState. Pause, destroy and BLE off also go through
     * DisconnectingState, with a chained target.
     */
    public class ConnectingState extends BaseState implements TaskQueue.TaskListener {
        /**
         * The states are built while BleCarConnection's fields are initialised, before a
         * subclass's own fields are set. So getTag() must not depend on subclass fields.
         */
        private final String tag = getTag() + ".ConnectingState";

        /**
         * Replaced on every entry by getConnectingHandler(), and only used between onStart and
         * onStop.
         */
        private TaskQueue connectTask;

        protected ConnectingState() {
        }

        @Override
        public void onStart() {
            AppLog.debug(TAG,"MyLoggerExt enter ConnectingState ");
            notifyEvent(10000, STATE_CONNECTING);
            connectTask = getConnectingHandler();
            // The listener is set before start, so results from the very first task already have
            // somewhere to go.
            connectTask.setListener(this);
            connectTask.start();
        }

        @Override
        public void onMessage(Message msg) {
            // The task queue gets each message first. Only messages it does not consume reach the
            // switch below.
            if (!connectTask.handleMessage(msg)) {
                switch (msg.what) {
                    case MSG_CONNECT:
                        AppLog.debug("MSG_CONNECT","MSG_CONNECT in ConnectingState");
                        // A repeated connect while one is under way is only logged.
                        break;
                    case MSG_DISCONNECT:
                        // A plain disconnect uses DisconnectingState's reset target,
                        // unavailableState. disconnectGatt has already turned auto-connect off, so
                        // the next scan does not reconnect.
                        setListener(disconnectingState);
                        break;
                    case MSG_PAUSE:
                        // This builds a chain: disconnect first, then pause, and on MSG_RESUME go
                        // back to connecting. A pause during a connection therefore resumes into a
                        // fresh connect attempt.
                        setListener(disconnectingState.setPendingState(pausedState.setPendingState(connectingState)));
                        break;
                    case MSG_DESTROY:
                        // The link is closed before the machine is destroyed.
                        setListener(disconnectingState.setPendingState(destroyedState));
                        break;
                    case MSG_DEVICE_SCANNED:
                        // false keeps the device the connect attempt is using; only rssi and name
                        // are refreshed from the scan.
                        updateDevice((MessageAttachment) msg.obj, false);
                        break;
                    case MSG_BLE_STATE_CHANGED:
                        boolean bleState = (boolean) ((MessageAttachment) msg.obj).get(KEY_BLE_STATE);
                        if (!bleState) {
                            // With BLE off, the link is closed and the car is left unavailable.
                            setListener(disconnectingState.setPendingState(unavailableState));
                        }
                        break;
                    case MSG_GATT_CONNECTION_CHANGED:
                        int status = (int) ((MessageAttachment) msg.obj).get(KEY_GATT_STATUS);
                        int state = (int) ((MessageAttachment) msg.obj).get(KEY_GATT_STATE);
                        // Any status other than GATT_SUCCESS (0) counts as a failure whatever the
                        // state, and notifyError(…, true) also turns auto-connect off.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            // 20000: connecting failed
                            notifyError(20000, true);
                            setListener(disconnectingState);
                        } else if (state == BluetoothProfile.STATE_CONNECTED) {
							// The connect task is expected to consume the connected report, so a
							// success reaching this switch is only logged.
							AppLog.error(getTag(), "why receive BluetoothGatt.STATE_CONNECTED ouside ConnectTask");
                        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                            // A clean disconnect while connecting is still reported as a connect
                            // failure, and auto-connect is turned off.
                            notifyError(20000, true);
                            setListener(disconnectingState);
                        }
                        // A success with any other state, such as STATE_CONNECTING, causes no
                        // action.
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onStop() {
            AppLog.debug(TAG,"MyLoggerExt begin to leave ConnectingState ");
            connectTask.stop();
            AppLog.debug(TAG,"MyLoggerExt leave ConnectingState ");
        }

        @Override
        public int getStateId() {
            return STATE_CONNECTING;
        }

        @Override
        public String toString() {
            return "ConnectingState";
        }

        @Override
        public void onFinished(TaskQueue.TaskListener.TaskResult result) {
            AppLog.debug(tag, "onPredefinedTasksOver(" + result + ")");
            // Results other than these two cause no transition, so the state waits for a GATT
            // message or a command.
            switch (result) {
                // DONE means the connect run succeeded, and ConnectedState then builds and starts
                // its own queue.
                case DONE:
                    setListener(connectedState);
                    break;
                case ERROR:
                    // ERROR still goes through disconnecting, so the link is closed. It ends in
                    // unavailable unless a target was set.
                    setListener(disconnectingState);
                    break;
            }
        }

        @Override
        public void onResult(int event, Object value, boolean isNotify) {
            // Rssi and revision values are sent only when they change. Ids 10210 and 10231 are
            // forwarded on every result.
            applyValueByKey(event, value, isNotify);
        }
    }

    /**
     * Runs the subclass's connected TaskQueue for as long as the link lasts, and adds firmware
     * update tasks to it on request. This state only ever leaves through DisconnectingState.
     */
    class ConnectedState extends BaseState implements TaskQueue.TaskListener {
        private final String tag = getTag() + ".ConnectedState";

        private TaskQueue connectedTask;

        private ConnectedState() {
        }

        @Override
        public void onStart() {
            AppLog.debug(TAG,"MyLoggerExt enter ConnectedState ");
            notifyEvent(10000, STATE_CONNECTED);
            // Reaching a connection turns auto-connect on (when enabled). Later drops that end in
            // AvailableState then reconnect.
            updateAutoConnect(true, false);
            // Each entry gets a queue from the subclass, started after the connected event and the
            // auto-connect update have been sent.
            connectedTask = getConnectedHandler();
            connectedTask.setListener(this);
            connectedTask.start();
        }

        @Override
        public void onMessage(Message msg) {
            if (!connectedTask.handleMessage(msg)) {
                switch (msg.what) {
                    case MSG_CONNECT:
                        AppLog.debug("MSG_CONNECT","MSG_CONNECT in ConnectedState");
                        break;
                    case MSG_DISCONNECT:
                        // MSG_DISCONNECT comes only from disconnectGatt, which has already turned
                        // auto-connect off, so this ends in unavailable with no automatic
                        // reconnect.
                        setListener(disconnectingState);
                        break;
                    case MSG_PAUSE:
                        // A resume after this pause reconnects from scratch; it never returns
                        // straight to ConnectedState.
                        setListener(disconnectingState.setPendingState(pausedState.setPendingState(connectingState)));
                        break;
                    case MSG_DESTROY:
                        setListener(disconnectingState.setPendingState(destroyedState));
                        break;
                    case MSG_DEVICE_SCANNED:
                        // Scans while connected keep the device of the open link and only refresh
                        // rssi and name.
                        updateDevice((MessageAttachment) msg.obj, false);
                        break;
                    case MSG_BLE_STATE_CHANGED:
                        boolean bleState = (boolean) ((MessageAttachment) msg.obj).get(KEY_BLE_STATE);
                        if (!bleState) {
                            setListener(disconnectingState.setPendingState(unavailableState));
                        }
                        break;
                    case MSG_GATT_CONNECTION_CHANGED:
                        int status = (int) ((MessageAttachment) msg.obj).get(KEY_GATT_STATUS);
                        int state = (int) ((MessageAttachment) msg.obj).get(KEY_GATT_STATE);
                        // The status is checked before the state, so a failing status wins even
                        // when the state says connected.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            // 20001: connection lost
                            notifyError(20001, true);
                            setListener(disconnectingState);
                        } else if (state == BluetoothProfile.STATE_CONNECTED) {
                            AppLog.error(getTag(), "why receive BluetoothGatt.STATE_CONNECTED when conntected");
                        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                            // A clean disconnect passes false, so auto-connect stays on and the
                            // device reconnects on its next scan. A failing status above passes
                            // true and turns auto-connect off.
                            notifyError(20001, false);
                            setListener(disconnectingState);
                        }
                        break;
                    case MSG_START_FIRMWARE_UPDATE:
                        // The key must match the one written by startFirmwareUpdate.
                        String path = (String) ((MessageAttachment) msg.obj).get("attachment.string");
                        // The path is whatever string startFirmwareUpdate stored, and nothing here
                        // checks it.
                        connectedTask.addTask(new FirmwareUpdateTask(path));
                        break;
                    case MSG_CANCEL_FIRMWARE_UPDATE:
                        // Only tasks added at run time, such as firmware updates, are cancelled.
                        // The connected task itself keeps running.
                        connectedTask.cancelFirmwareUpdate();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onStop() {
            AppLog.debug(TAG,"MyLoggerExt begin to leave ConnectedState ");
            connectedTask.stop();
            AppLog.debug(TAG,"MyLoggerExt leave ConnectedState ");
        }

        @Override
        public int getStateId() {
            return STATE_CONNECTED;
        }

        @Override
        public String toString() {
            return "ConnectedState";
        }

        @Override
        public void onFinished(TaskQueue.TaskListener.TaskResult result) {
            // The end of the connected tasks changes nothing; the state stays connected until a
            // message moves it.
            AppLog.debug(tag, "onPredefinedTasksOver(" + result + ")");
        }

        @Override
        public void onResult(int event, Object value, boolean isNotify) {
            applyValueByKey(event, value, isNotify);
        }
    }

    /**
     * Holds no link and waits for MSG_RESUME to enter pendingState. Only destroy leaves otherwise,
     * and connect requests are ignored.
     */
    class PausedState extends BaseState {
        /**
         * A pause from a state that sets no target resumes to unavailable.
         */
        private BaseState pendingState = unavailableState;

        private PausedState() {
        }

        /**
         * This returns the state itself, so a target and a transition can be written as one
         * setListener call.
         */
        BaseState setPendingState(BaseState pendingState) {
            this.pendingState = pendingState;
            return this;
        }

        private void resetPendingState() {
            pendingState = unavailableState;
        }

        @Override
        public void onStart() {
            AppLog.debug(TAG,"MyLoggerExt enter PausedState ");
            notifyEvent(10000, STATE_PAUSED);
        }

        @Override
        public void onMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT:
                    // A connect while paused is only logged; resume has to come first.
                    AppLog.debug("MSG_CONNECT","MSG_CONNECT in PausedState");
                    break;
                case MSG_RESUME:
                    // Example: a pause in ConnectedState goes to
                    // Disconnecting(pending=Paused(pending=Connecting)), so MSG_RESUME here starts
                    // a new connect attempt.
                    setListener(pendingState);
                    break;
                case MSG_DESTROY:
                    // Nothing is open while paused, so destroy goes straight to DestroyedState.
                    setListener(destroyedState);
                    break;
                case MSG_DEVICE_SCANNED:
                    // true: no link is open, so the scanned device replaces the stored one.
                    updateDevice((MessageAttachment) msg.obj, true);
                    // A scan while paused turns a resume to unavailable into a resume to
                    // available. A pending connectingState is left as it is.
                    if (pendingState == unavailableState) {
                        setPendingState(availableState);
                    }
                    break;
                case MSG_BLE_STATE_CHANGED:
                    boolean bleState = (boolean) ((MessageAttachment) msg.obj).get(KEY_BLE_STATE);
                    if (!bleState) {
                        // This mirrors the scan case above. A pending connectingState survives BLE
                        // going off and is resumed anyway.
                        if (pendingState == availableState) {
                            setPendingState(unavailableState);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStop() {
            AppLog.debug(TAG,"MyLoggerExt leave PausedState ");
            // Every exit resets the target to unavailableState. A later pause from AvailableState,
            // which sets no target, therefore resumes to unavailable unless a scan arrives
            // meanwhile.
            resetPendingState();
        }

        @Override
        public int getStateId() {
            return STATE_PAUSED;
        }

        @Override
        public String toString() {
            return "PausedState";
        }
    }

    /**
     * Runs the disconnect chain and then moves to pendingState whatever the result. Messages that
     * arrive during the run only change where it ends.
     */
    class DisconnectingState extends BaseState implements TaskQueue.TaskListener {
        private TaskQueue disconnectTask;

        private final String tag = getTag() + ".DisconnectingState";

        /**
         * Defaults to unavailableState and goes back to it in onStop.
         */
        private BaseState pendingState = unavailableState;

        private DisconnectingState() {
        }

        /**
         * This returns the state itself, so callers can chain it into setListener; the target is
         * read in onFinished.
         */
        BaseState setPendingState(BaseState pendingState) {
            this.pendingState = pendingState;
            return this;
        }

        private void resetPendingState() {
            pendingState = unavailableState;
        }

        @Override
        public void onStart() {
            AppLog.debug(TAG,"MyLoggerExt enter DisconnectingState ");
            notifyEvent(10000, STATE_DISCONNECTING);
            // A new chain is built on every entry.
            disconnectTask = createDisconnectTask();
            disconnectTask.setListener(this);
            disconnectTask.start();
            if (pendingState == destroyedState) {
                // The MSG_DESTROY that led here was consumed by the previous state, so it is
                // posted again to the new disconnect task. Without this, the task would never see
                // the destroy request. Later MSG_DESTROY messages reach the task through
                // onMessage.
                disconnectTask.handleMessage(handler.obtainMessage(MSG_DESTROY));
            }
        }

        @Override
        public void onMessage(Message msg) {
            if (!disconnectTask.handleMessage(msg)) {
                switch (msg.what) {
                    case MSG_CONNECT:
                        // Connecting again has to wait until the disconnect has finished and the
                        // machine rests in another state.
                        AppLog.debug("MSG_CONNECT","MSG_CONNECT in DisconnectingState");
                        break;
                    case MSG_PAUSE:
                        // Only these two targets are wrapped in a pause. Pending destroyed, paused
                        // or connecting is left as it is, so destroy always wins and a repeated
                        // pause changes nothing.
                        if (pendingState == availableState) {
                            setPendingState(pausedState);
                        } else if (pendingState == unavailableState) {
                            // A plain pausedState would keep whatever target it last held. Setting
                            // unavailableState here fixes where MSG_RESUME leads.
                            setPendingState(pausedState.setPendingState(unavailableState));
                        }
                        break;
                    case MSG_DESTROY:
                        // Destroy replaces any target, including a chained pause.
                        setPendingState(destroyedState);
                        break;
                    case MSG_DEVICE_SCANNED:
                        // false keeps the device that the closing link uses.
                        updateDevice((MessageAttachment) msg.obj, false);
                        break;
                    case MSG_BLE_STATE_CHANGED:
                        boolean bleState = (boolean) ((MessageAttachment) msg.obj).get(KEY_BLE_STATE);
                        if (!bleState) {
                            // With BLE off, every target that would come back as available or
                            // connectable is moved to unavailable. A pending destroyed is left
                            // untouched.
                            if (pendingState == availableState) {
                                setPendingState(unavailableState);
                            } else if (pendingState == pausedState) {
                                setPendingState(pausedState.setPendingState(unavailableState));
                            }
                        }
                        break;
                    case MSG_RESUME:
                        // This unwraps the chained pause.
                        // Disconnecting(pending=Paused(pending=Connecting)) becomes
                        // Disconnecting(pending=Connecting). A resume before the disconnect
                        // finishes then skips the paused stop.
                        if (pendingState == pausedState) {
                            setPendingState(pausedState.pendingState);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onStop() {
            AppLog.debug(TAG,"MyLoggerExt begin to leave DisconnectingState ");
            disconnectTask.stop();

            // The reset happens after stop, so the next disconnect, for example a plain
            // MSG_DISCONNECT, ends in unavailable unless a new target is set.
            resetPendingState();

            AppLog.debug(TAG,"MyLoggerExt leave DisconnectingState ");
        }

        @Override
        public int getStateId() {
            return STATE_DISCONNECTING;
        }

        @Override
        public String toString() {
            return "DisconnectingState";
        }

        @Override
        public void onFinished(TaskQueue.TaskListener.TaskResult result) {
            AppLog.debug(tag, "onPredefinedTasksOver(" + result + ")");
            // Every result, including failure, moves on to the pending target. No result keeps the
            // machine in disconnecting.
            setListener(pendingState);
        }

        @Override
        public void onResult(int event, Object value, boolean isNotify) {
            applyValueByKey(event, value, isNotify);
        }
    }

    /**
     * Terminal state: it sends the destroyed event and ends a private looper, and no message leads
     * out of it.
     */
    class DestroyedState extends BaseState {
        private DestroyedState() {
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onStart() {
            AppLog.debug(TAG,"MyLoggerExt enter DestroyedState ");
            notifyEvent(10000, STATE_DESTROYED);
            // Android refuses to quit the main looper, so only a private looper is ended.
            // quitSafely still runs messages already due, but drops delayed ones.
            if (handler.getLooper() != context.getMainLooper()) {
                // After quitSafely, sendMessage on this handler returns false, so later public
                // commands have no effect.
                handler.getLooper().quitSafely();
            }
        }

        /**
         * This is a terminal state; every message, including further destroys, is ignored.
         */
        @Override
        public void onMessage(Message msg) {
        }

        @Override
        public void onStop() {
            AppLog.debug(TAG,"MyLoggerExt leave DestroyedState ");
        }

        @Override
        public int getStateId() {
            return STATE_DESTROYED;
        }

        @Override
        public String toString() {
            return "DestroyedState";
        }
    }

    /**
     * The states are fixed instances of the outer object. Pending targets are compared by
     * identity.
     */
    abstract class BaseState implements MessageListener {
        /**
         * The private constructor limits BaseState to the nested states of this class.
         */
        private BaseState() {
        }

        /**
         * One of the STATE_ constants; getStatus reads it from the current state.
         */
        public abstract int getStateId();
    }

    /**
     * The public commands below only queue messages. Their effect depends on the state that
     * handles them, and MSG_CONNECT starts a connection only from Unavailable or Available.
     */
    @Override
    public void connectGatt() {
        // These methods may be called from any thread. The handler runs their messages in order
        // with scan and GATT events.
        AppLog.debug(getTag(), "connect()");
        handler.sendMessage(handler.obtainMessage(MSG_CONNECT));
    }

    @Override
    public void disconnectGatt() {
        AppLog.debug(getTag(), "disconnect()");
        // This runs on the caller's thread before the message is queued. autoConnect is therefore
        // already off when AvailableState next starts, and a disconnect requested by the user does
        // not trigger a reconnect on the next scan.
        updateAutoConnect(false, false);
        handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
    }

    @Override
    public void resume() {
        AppLog.debug(getTag(), "resume()");
        // Only PausedState and DisconnectingState handle MSG_RESUME in their own switches.
        handler.sendMessage(handler.obtainMessage(MSG_RESUME));
    }

    @Override
    public void pause() {
        AppLog.debug(getTag(), "pause()");
        // From Unavailable or Available this pauses at once. From Connecting or Connected the link
        // is closed first, and resume later reconnects.
        handler.sendMessage(handler.obtainMessage(MSG_PAUSE));
    }

    @Override
    public void release() {
        AppLog.debug(getTag(), "destroy()");
        // Ends in DestroyedState, going through DisconnectingState when a link is open or being
        // opened.
        handler.sendMessage(handler.obtainMessage(MSG_DESTROY));
    }

    public void startFirmwareUpdate(String path) {
        AppLog.debug(getTag(), "startFirmwareUpdate(" + path + ")");
        MessageAttachment attachment = new MessageAttachment();
        attachment.put("attachment.string", path);
        // This only acts in ConnectedState; every other state drops it.
        handler.sendMessage(handler.obtainMessage(MSG_START_FIRMWARE_UPDATE, attachment));
    }

    public void cancelFirmwareUpdate() {
        AppLog.debug(getTag(), "cancelFirmwareUpdate()");
        // Handled only by ConnectedState, which passes it to the connected queue.
        handler.sendEmptyMessage(MSG_CANCEL_FIRMWARE_UPDATE);
    }

    //------------------------ on system event

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    public void onScanned(BluetoothDevice device, int rssi) {
        // device must be non-null, because its address is read here on the caller's thread.
        AppLog.debug(getTag(), "onScanned(" + device.getAddress() + ", " + rssi + ")");
        MessageAttachment attachment = new MessageAttachment();
        attachment.put("attachment.ble_device", device);
        attachment.put("attachment.ble_device.rssi", rssi);
        // The keys must match the reads in updateDevice, and rssi must be boxed as an int for the
        // cast there.
        handler.sendMessage(handler.obtainMessage(MSG_DEVICE_SCANNED, attachment));
    }

    @Override
    public void onBleStateChanged(boolean enabled) {
        AppLog.debug(getTag(), "onBleStateChanged(" + enabled + ")");
        MessageAttachment attachment = new MessageAttachment();
        // Stored as a boxed Boolean, which the states cast back to boolean.
        attachment.put(KEY_BLE_STATE, enabled);
        // Only false is acted on; no state reacts to BLE being switched back on.
        handler.sendMessage(handler.obtainMessage(MSG_BLE_STATE_CHANGED, attachment));
    }

    @Override
    public void onBondStateChanged(int bondState) {
        // connector must already be set, or this throws NullPointerException.
        AppLog.debug(getTag(), "onBondStateChanged(" + bondState + ")");
        // This is called on the caller's thread, not through the handler.
        connector.onBondStateChanged(bondState);
    }

    @Override
    public void notifyEvent(int eventId, Object value) {
        // Events sent before a listener is set are dropped. The listener runs on the calling
        // thread: the looper for state and task events, but the caller's thread for the
        // auto-connect event sent from disconnectGatt.
        if (eventListener != null) {
            eventListener.onEvent(this, eventId, value);
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void updateDevice(MessageAttachment attachment, boolean isUpdate) {
        // Callers that are not connected pass true and always take the new device. Connected paths
        // keep the current device and only fill it in when it is null.
        if (isUpdate || device == null) {
            // Cast without a check; onScanned always stores a BluetoothDevice under this key.
            device = (BluetoothDevice) attachment.get("attachment.ble_device");
            connector.setDevice(device);
        }
        // RSSI and name changes still fire their events when the device object is kept.
        updateRssi((int) attachment.get("attachment.ble_device.rssi"), false);
        // Reads the name of the device that is kept, which on the false path can be a different
        // object from the scanned one.
        updateName(device.getName(), false);
    }

    protected void updateAutoConnect(boolean enabled, boolean isNotify) {
        // When auto-connect is not enabled, this does nothing and autoConnect keeps its last
        // value.
        if (autoConnectEnabled) {
            AppLog.debug(getTag(), "updateAutoConnectInternal(" + enabled + ", " + isNotify + ")");
            // Example: enabled, with autoConnect false, a call with (true, false) sets it to true
            // and sends event 10003 with true; the same call again only logs.
            if (autoConnect != enabled) {
                autoConnect = enabled;
                if (!isNotify) {
                    // 10003: auto connect updated
                    notifyEvent(10003, enabled);
                }
            } else {
                AppLog.debug(getTag(), "no change, do nothing");
            }
        }
    }

    @Override
    public void notifyError(int error, boolean disableAutoConnect) {
        // Example: a failed connect calls notifyError(20000, true). The listener gets event 10001
        // with 20000, and then event 10003 with false if auto-connect was enabled and on.
        AppLog.error(getTag(), "notifyError(" + error + ", " + disableAutoConnect + ")");

        // 10001: error
        notifyEvent(10001, error);

        // A true disableAutoConnect also turns auto-connect off, so the device is not reconnected
        // after this error.
        if (disableAutoConnect) {
            updateAutoConnect(false, false);
        }
    }

    /**
     * Task results are routed here. The ids match the events the update methods send, and
     * isNotify=true stores a value without sending the event again. Unknown ids are dropped.
     */
    protected void applyValueByKey(int eventId, Object value, boolean isNotify) {
        switch (eventId) {
            case 10002:
                // (int) unboxes an Integer; a value of another type throws ClassCastException.
                updateRssi((int) value, isNotify);
                break;
            case 10005:
                updateSoftwareRevision((String) value, isNotify);
                break;
            case 10210:
                Log.e(TAG,"最大速度:"+value);
                // Forwarded on every call, with no change check and no use of isNotify.
                notifyEvent(10210, value);
                break;
            case 10228:
                updateHardwareRevision((String) value, isNotify);
                break;
            case 10229:
                updateFirmwareRevision((String) value, isNotify);
                break;
            case 10231:
                notifyEvent(10231, value);
                break;
            default:
                break;
        }
    }

    private void updateRssi(int value, boolean isNotify) {
        AppLog.debug(getTag(), "updateRssiInternal(" + value + ", " + isNotify + ")");
        // Example: rssi -60 and then -60 again sends event 10002 once; the second call only logs.
        if (rssi != value) {
            rssi = value;
            if (!isNotify) {
                notifyEvent(10002, value);
            }
        } else {
            AppLog.debug(getTag(), "no change, do nothing");
        }
    }

    protected void updateName(String value, boolean isNotify) {
        AppLog.debug(getTag(), "updateNameInternal(" + value + ", " + isNotify + ")");
        // This is a null-safe comparison: a change from a name to null, or from null to a name,
        // counts and is sent.
        if (name == null ? value != null : !name.equals(value)) {
            // Example: name null and value "Car" counts as a change; null followed by null does
            // not.
            name = value;
            if (!isNotify) {
                notifyEvent(10004, value);
            }
        } else {
            AppLog.debug(getTag(), "no change, do nothing");
        }
    }

    private void updateSoftwareRevision(String value, boolean isNotify) {
        AppLog.debug(getTag(), "updateSoftwareRevisionInternal(" + value + ", " + isNotify + ")");
        // A null current value always counts as a change, even when the new value is also null.
        if (softwareRevision == null || !softwareRevision.equals(value)) {
            softwareRevision = value;
            if (!isNotify) {
                notifyEvent(10005, value);
            }
        } else {
            AppLog.debug(getTag(), "no change, do nothing");
        }
    }

    private void updateHardwareRevision(String value, boolean isNotify) {
        AppLog.debug(getTag(), "updateHardwareRevisionInternal(" + value + ", " + isNotify + ")");
        // Same change rule as updateSoftwareRevision: a null current value always counts as a
        // change.
        if (hardwareRevision == null || !hardwareRevision.equals(value)) {
            hardwareRevision = value;
            if (!isNotify) {
                notifyEvent(10228, value);
            }
        } else {
            AppLog.debug(getTag(), "no change, do nothing");
        }
    }

    private void updateFirmwareRevision(String value, boolean isNotify) {
        AppLog.debug(getTag(), "updateFirmwareRevisionInternal(" + value + ", " + isNotify + ")");
        if (firmwareRevision == null || !firmwareRevision.equals(value)) {
            firmwareRevision = value;
            if (!isNotify) {
                notifyEvent(10229, value);
            }
        } else {
            AppLog.debug(getTag(), "no change, do nothing");
        }
    }
}
