/*
 * Tracks the cars a SelfBalancingCarService reports and runs scanning, connecting, password
 * prompts and disconnecting as a message-driven state machine. Public calls and service callbacks
 * only post messages to the handler on the given looper. The active MessageListener state handles
 * each message and may hand over to another state with setListener, which runs the old state's
 * onStop and the new state's onStart. The states share the address-keyed map of available cars,
 * the selected car, the scan flag and the attached service, and they report changes to the
 * registered CarListeners. Scanning needs attachService first; onDestroy detaches the service and
 * leads to the destroyed state, from which create() starts scanning again. A successful connection
 * stores the car's address and its model's feature flags in the app.conf preferences, and the
 * first scan with no car selected uses that address to reconnect to the last car.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;
import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.car.SelfBalancingCarService;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.DialogConnecting;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.DialogDisconnectConfirm;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.DialogPasswordCreate;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.DialogPasswordVerify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the service's CarServiceListener and as the UI's CarController. Two setListener
 * overloads coexist: the inherited one takes a MessageListener and switches the active state,
 * while the CarController one registers a CarListener. The state classes below do not implement
 * CarListener, so their setListener calls reach the state switch.
 */
public class DeviceManagerImpl extends BaseMessageHandler implements CarServiceListener,
        CarController {
    public static final String TAG = "DeviceManagerImpl";
    /**
     * Keys of the attachment that onCarAdded and onCarEvent build and that each state's
     * MSG_DEVICE_UPDATE case reads back.
     */
    private static final String KEY_DEVICE = "attachment.device";
    private static final String KEY_UPDATE_TYPE = "attachment.update.type";
    private static final String KEY_UPDATE_CONTENT = "attachment.update.content";
    
    /**
     * Message codes shared by the states; ScanState's private codes start at 100, so they never
     * collide with these on the shared handler.
     */
    private static final int MSG_CREATE = 0;
    private static final int MSG_DESTROY = 1;
    private static final int MSG_RESUME = 2;
    private static final int MSG_PAUSE = 3;
    private static final int MSG_DEVICE_UPDATE = 4;//设备连接，设备找到
    private static final int MSG_INTERFACE_SHOWN = 5;
    private static final int MSG_DEVICE_ON_CLICK = 6;
    private static final int MSG_UNCREATE = 7;
    private static final int MSG_AUTO_CONNECT = 8;
    private static final int MSG_STOP_SCAN = 9;
    
    /**
     * Registered CarListeners, notified in registration order by notifyScanChanged,
     * dispatchDeviceUpdate and setSelectedDevice; setListener rejects duplicates, so each listener
     * is called once per event.
     */
    private List<CarController.CarListener> listeners = new ArrayList<CarController.CarListener>();
    /**
     * Cars last reported as AVAILABLE, keyed by address. Only a STATE_UNAVAILABLE update removes
     * an entry, so a car that moves on to connecting or connected stays listed and selectCar can
     * still find it.
     */
    private Map<String, SelfBalancingCar> availableDevices = new HashMap<String, SelfBalancingCar>();
    /**
     * Null until attachService and again after onDestroy; startScan and stopScan do nothing while
     * it is null.
     */
    private SelfBalancingCarService service;
    /**
     * True between a service.startScan() made here and the next stopScan(); it turns repeated
     * calls into no-ops, so listeners hear only real changes.
     */
    private boolean scanStarted;
    /**
     * The car the states act on. It is compared by reference both in setSelectedDevice and against
     * the car carried by updates, so an update counts as the selected car's only when it carries
     * this same instance.
     */
    private SelfBalancingCar selectedDevice;
    /**
     * Last value passed to setInterfaceShown; it filters repeats, so only changes reach the
     * states.
     */
    private boolean interfaceShown;

    /*States*/
    private MessageListener uncreatedState = new UncreatedState();
    /**
     * Each state is a single long-lived instance, so fields inside a state, such as
     * ScanState.waitingForLastDevice or the dialog references, survive between visits and are
     * reset only by that state's own code.
     */
    private MessageListener scanState = new ScanState();
    private MessageListener connectingState = new ConnectingState();
    private MessageListener connectedState = new ConnectedState();
    private MessageListener pausedState = new PausedState();
    private MessageListener destroyedState = new DestroyedState();

    /**
     * Used for the app.conf preferences and, cast to FragmentActivity, to show the dialogs, so the
     * dialog paths need a FragmentActivity here.
     */
    private Activity activity;

    /**
     * Field initializers run after super(looper) and before this body, so all the state objects
     * exist when the machine is put into the uncreated state here.
     */
    public DeviceManagerImpl(Activity activity,Looper looper) {
        super(looper);
        this.activity = activity;
        setListener(uncreatedState);
    }
    
    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * A newly added car is posted as a 10000 (connection state) update that carries its current
     * state. The states therefore handle it exactly like a later state change and can add it to
     * availableDevices.
     */
    @Override
    public void onCarAdded(SelfBalancingCar device) {
        MessageAttachment att = new MessageAttachment();
        att.put(KEY_DEVICE, device);
        // 10000: connection state update
        att.put(KEY_UPDATE_TYPE, 10000);
        att.put(KEY_UPDATE_CONTENT, device.getConnectionState());
        handler.sendMessage(handler.obtainMessage(MSG_DEVICE_UPDATE, att));
    }

    /**
     * Service callback that packs the event into an attachment and posts it. The event is handled
     * on the handler's looper by whatever state is active when the message arrives, which may
     * differ from the state active at the time of the callback.
     */
    @Override
    public void onCarEvent(SelfBalancingCar device, int type, Object content) {
        MessageAttachment att = new MessageAttachment();
        att.put(KEY_DEVICE, device);
        att.put(KEY_UPDATE_TYPE, type);
        att.put(KEY_UPDATE_CONTENT, content);
        handler.sendMessage(handler.obtainMessage(MSG_DEVICE_UPDATE, att));
    }

    
    /**
     * Registers a UI listener. Registering the same object twice throws RuntimeException instead
     * of being ignored; contains compares with equals, so an equal but distinct listener is also
     * refused.
     */
    @Override
    public void setListener(CarController.CarListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        } else {
            throw new RuntimeException("duplicate listener " + listener);
        }
    }

    /**
     * Unregisters a listener. Removing one that was never added throws RuntimeException, so each
     * call must match an earlier setListener.
     */
    @Override
    public void removeListener(CarController.CarListener listener) {
        AppLog.debug(TAG, "unregisterListener(" + listener + ")");
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        } else {
            throw new RuntimeException("inexistent listener " + listener);
        }
    }
    
    /**
     * Returns a snapshot copy, so callers can iterate over or change it without affecting the map
     * the states update.
     */
    @Override
    public Map<String, SelfBalancingCar> getCars() {
        return new HashMap<String, SelfBalancingCar>(availableDevices);
    }
    
    @Override
    public SelfBalancingCar getSelectedCar() {
        return selectedDevice;
    }

    /**
     * Only posts the address; the active state looks it up in availableDevices when the message is
     * handled. ScanState, UncreatedState and DestroyedState ignore an address that is not in the
     * map, and ConnectedState treats a click on the selected car as a disconnect request.
     */
    @Override
    public void selectCar(String address) {
        MessageAttachment att = new MessageAttachment();
        att.put(MessageAttachment.KEY_STRING, address);
        handler.sendMessage(handler.obtainMessage(MSG_DEVICE_ON_CLICK, att));
    }

    @Override
    public boolean isScanning() {
        return scanStarted;
    }

    /**
     * Posts MSG_CREATE. The uncreated and destroyed states answer by entering ScanState,
     * ConnectedState starts a scan, and the other states log the message or ignore it.
     */
    public void create() {
        handler.sendEmptyMessage(MSG_CREATE);
    }
    
    /**
     * Posts MSG_STOP_SCAN. In the scanning, connecting and paused states this also ends the
     * session: the manager moves to ConnectedState when the selected car reports connected and to
     * UncreatedState otherwise. ConnectedState only stops the scan.
     */
    public void requestStopScan(){
        handler.sendEmptyMessage(MSG_STOP_SCAN);
    }
    
    /**
     * Starts a service scan only when none is running and a service is attached, then reports true
     * to listeners. Otherwise it does nothing, so several states can call it without checking
     * first.
     */
    @Override
    public void startScan() {
        AppLog.debug(TAG, "DeviceManagerImpl startScan !mScanStarted = " + scanStarted + ",mService is null = " +(service == null));
        if (!scanStarted && (service != null)) {
            AppLog.debug(TAG, "DeviceManagerImpl startScan");
            service.startScan();
            scanStarted = true;
            notifyScanChanged(scanStarted);
        }
    }

    /**
     * Mirror of startScan: it stops only a running scan while a service is attached, then reports
     * false.
     */
    @Override
    public void stopScan() {
        if (scanStarted && (service != null)) {
            service.stopScan();
            scanStarted = false;
            notifyScanChanged(scanStarted);
        }
    }
   
    /**
     * Posts MSG_AUTO_CONNECT. UncreatedState answers by entering ScanState, and ScanState starts a
     * scan and schedules MSG_STOP_SCAN after AUTO_SCAN_TIMEOUT_MS. The connected, connecting and
     * paused states ignore it.
     */
    public void autoConnect() {
        handler.sendMessage(handler.obtainMessage(MSG_AUTO_CONNECT));
    }
    
    /**
     * Only the first service is kept and registered for callbacks; further calls are ignored until
     * onDestroy clears the field.
     */
    public void attachService(SelfBalancingCarService service){
        AppLog.debug( TAG,"shp DeviceManagerImpl onCreate");
        if (this.service == null) {
            this.service = service;
            this.service.addListener(this);
        }
    }
    
    /**
     * Posts MSG_RESUME. Only PausedState acts on it, choosing ConnectedState or UncreatedState.
     */
    public void onResume(){
        handler.sendEmptyMessage(MSG_RESUME);
    }
    
    /**
     * Posts MSG_PAUSE. ScanState and ConnectingState move to PausedState, and ConnectingState
     * disconnects the car first. ConnectedState has no case for it, so an established connection
     * stays in ConnectedState across a pause.
     */
    public void onPause(){
        handler.sendEmptyMessage(MSG_PAUSE);
    }
    
    /**
     * Does nothing when no service is attached, so a second call is a no-op.
     */
    public void onDestroy(){
        AppLog.debug( TAG,"DeviceManagerImpl onDestroy");
        if (service != null) {
            // The scan stops while the service is still set: the state's onStop, run later by
            // MSG_DESTROY, finds none.
            stopScan();
            service.removeListener(this);
            service = null;
            // Drops a create still queued behind this call, so it cannot start scanning after the
            // destroy. MSG_DESTROY then reaches whichever state is active.
            handler.removeMessages(MSG_CREATE);
            handler.sendEmptyMessage(MSG_DESTROY);
        }
    }
    
    /**
     * Setting a car marks it ready again. This undoes the setReady(false) done on a cancel or a
     * confirmed disconnect, so the car becomes a candidate for automatic connection once more.
     */
    private void setSelectedDevice(SelfBalancingCar device) {
        AppLog.debug( TAG,"DeviceManagerImpl DestroyedState setSelectedDevice");
        // Only a real change marks the device ready and tells listeners. Clearing the selection
        // reports onCarSelected(null).
        if (selectedDevice != device) {
            selectedDevice = device;
            if (selectedDevice != null) {
                selectedDevice.setReady(true);
            }
            int i=0;
            for (CarController.CarListener listener : listeners) {
                AppLog.debug( TAG,"DeviceManagerImpl DestroyedState setSelectedDevice listener.onSelectedDeviceChanged(device) = " + i);
                listener.onCarSelected(device);
                i++;
            }
        }
    }
    
    /**
     * Keeps availableDevices in step with connection state. STATE_UNAVAILABLE removes the address,
     * and STATE_AVAILABLE adds the car if its address is absent. An existing entry is not
     * replaced, and every other state leaves the map untouched.
     */
    private void updateAvailableDevices(SelfBalancingCar device, int state) {
        switch (state) {
        case BleCarConnection.STATE_UNAVAILABLE:
            if (availableDevices.containsKey(device.getAddress())) {
                AppLog.debug(TAG, "DeviceManagerImpl updateAvailableDeviceMapIfNeed"+" "+" UNAVAILABLE"+" "+" device = " + device);
                availableDevices.remove(device.getAddress());
            }
            break;
        case BleCarConnection.STATE_AVAILABLE:
            if (!availableDevices.containsKey(device.getAddress())) {
                AppLog.debug(TAG, "DeviceManagerImpl updateAvailableDeviceMapIfNeed"+" "+" AVAILABLE"+" device = " + device);
                availableDevices.put(device.getAddress(), device);
            }
            break;
        }
    }
    
    /**
     * Called only from startScan and stopScan, after scanStarted has changed.
     */
    private void notifyScanChanged(boolean scanStarted) {
        for (CarController.CarListener listener : listeners) {
            listener.onScanStateChanged(scanStarted);
        }
    }
    
    /**
     * Each caller runs this after the state has acted on the update, so listeners see the new
     * state and selection.
     */
    private void dispatchDeviceUpdate(SelfBalancingCar device, int updateType, Object content) {
        for (CarController.CarListener listener : listeners) {
            listener.onCarUpdate(device, updateType, content);
        }
    }
    
    private void showToast(int resourceId) {
        ToastUtils.showShortToast(ApplicationMain.getInstance(), resourceId);
    }
    
    /**
     * The field changes at once on the caller's thread, but the states see the change only when
     * MSG_INTERFACE_SHOWN is handled. ConnectingState and ConnectedState act on it; the others
     * ignore it.
     */
    @Override
    public void setInterfaceShown(boolean shown){
        if (interfaceShown != shown) {
            interfaceShown = shown;
            
            MessageAttachment att = new MessageAttachment();
            att.put(MessageAttachment.KEY_BOOLEAN, shown);
            handler.sendMessage(handler.obtainMessage(MSG_INTERFACE_SHOWN, att));
        }
        
    }

    /**
     * Idle state in which nothing is scanning and no connection is being set up. It waits for a
     * create, an auto connect or a click on a known car.
     */
    class UncreatedState implements MessageListener{
        private MessageAttachment attachments = new MessageAttachment();
        @Override
        public void onStart() {
            // Assigns the field directly rather than through setSelectedDevice, so listeners get
            // no onCarSelected(null) when an unconnected selection is dropped.
            if (selectedDevice != null) {//保留连接上的设备，如果未连接则清掉
                if (selectedDevice.getConnectionState() != BleCarConnection.STATE_CONNECTED) {
                    selectedDevice = null;
                }
            }
            AppLog.debug(TAG, "进入UncreatedState状态");
            
        }
      
        @Override
        public void onStop() {
            // Drops an auto connect that is still queued, so it cannot reach the next state.
            handler.removeMessages(MSG_AUTO_CONNECT);
        }

        @Override
        public void onMessage(Message msg) {
            switch(msg.what){
            case MSG_DESTROY:{
                setListener(destroyedState);
                break;
            }
            case MSG_CREATE:{
                setListener(scanState);
                break;
            }
            // When ScanState is entered with no selection, it posts its own MSG_AUTO_CONNECT only
            // on its first visit; later visits just start scanning.
            case MSG_AUTO_CONNECT: {
                setListener(scanState);
                break;
            }
            case MSG_DEVICE_ON_CLICK: {
                // Device updates are not handled in this state, so availableDevices keeps its last
                // contents. A click therefore works only on a car found before this state was
                // entered.
                attachments = (MessageAttachment) msg.obj;
                String deviceAddress = ((String) attachments.get(MessageAttachment.KEY_STRING));
                SelfBalancingCar device = availableDevices.get(deviceAddress);
                if (device != null) {
                    setSelectedDevice(device);
                    setListener(connectingState);
                }
                break;
            }
            case  MSG_UNCREATE:{
                setListener(uncreatedState);
                break;
            }
            default:{
                break;
            }
           }
            
        }

    }
    
    /**
     * Scanning state. On its first visit with no car selected, it waits up to 6 seconds for the
     * last connected car and then takes any remembered and ready car. Otherwise onStart reconnects
     * the current selection or drops it.
     */
    class ScanState implements MessageListener{
        private static final int MSG_LAST_DEVICE_TIMEOUT = 100;
        /**
         * Same value as MSG_LAST_DEVICE_TIMEOUT, so removing either name in onStop cancels the
         * pending 6000 ms wait.
         */
        private static final int MSG_WAIT_LAST_TIMEOUT = MSG_LAST_DEVICE_TIMEOUT;
        private static final int MSG_CLEAN_SELECTED = 101;
        /**
         * 10 * 1000 = 10000 ms. After an auto connect starts the scan, MSG_STOP_SCAN ends the
         * state this long afterwards, unless the manager has already left the state, because
         * onStop removes the pending stop.
         */
        private static final long AUTO_SCAN_TIMEOUT_MS = 10 * 1000;
        
        /**
         * Set to false by the first timeout or the first exit from this state, and nothing sets it
         * back, so only the first visit waits for the last car.
         */
        private boolean waitingForLastDevice = true;
        @Override
        public void onStart() {
            // When the selection is remembered and ready, an available car is connected at once, a
            // connected one is left as it is, and any other state schedules MSG_CLEAN_SELECTED
            // after 4000 ms. A selection that is not remembered or not ready, for example after a
            // cancelled connect, is cleared. With no selection, the first visit starts the wait
            // for the last car and later visits just scan.
            if (selectedDevice != null) {
                AppLog.debug(TAG, "DeviceManagerImpl ScanState enter mSelectedDevice != null");
                if (selectedDevice.isRemembered() && selectedDevice.isReady()) {
                    if (selectedDevice.getConnectionState() == BleCarConnection.STATE_AVAILABLE) {
                        AppLog.debug(TAG, "DeviceManagerImpl ScanState enter 自动连接");
                        setListener(connectingState);
                        startScan();
                    } else if (selectedDevice.getConnectionState() == BleCarConnection.STATE_CONNECTED) {
                        AppLog.debug(TAG, "DeviceManagerImpl ScanState enter 已有设备连接，不做任何操作");
                    } else {
                        AppLog.debug(TAG, "DeviceManagerImpl ScanState enter 设备突然不能用的情况");
                        // If the car is still not usable after 4 seconds, MSG_CLEAN_SELECTED
                        // clears it and tries another remembered, ready car. Leaving the state
                        // before then cancels the message.
                        handler.sendEmptyMessageDelayed(MSG_CLEAN_SELECTED, 4000L);
                    }
                } else {
                    AppLog.debug(TAG, "DeviceManagerImpl ScanState enter setSelectedDevice(null)");
                    setSelectedDevice(null);
                }
            } else {
                AppLog.debug(TAG, "DeviceManagerImpl ScanState enter mSelectedDevice == null");
                if (waitingForLastDevice) {
                    // Starts the 6000 ms window for the last connected car together with an
                    // immediate auto connect, whose scan is stopped after AUTO_SCAN_TIMEOUT_MS.
                    handler.sendEmptyMessageDelayed(MSG_WAIT_LAST_TIMEOUT, 6000L);
                    handler.sendEmptyMessage(MSG_AUTO_CONNECT);
                } else {
                    startScan();
                }
            }
        }
      
        /**
         * Any exit stops the scan and cancels this state's timers and any queued MSG_STOP_SCAN, so
         * none of them fires in the next state. Clearing waitingForLastDevice here means a later
         * visit starts scanning directly.
         */
        @Override
        public void onStop() {
            stopScan();
            handler.removeMessages(MSG_LAST_DEVICE_TIMEOUT);
            handler.removeMessages(MSG_CLEAN_SELECTED);
            handler.removeMessages(MSG_STOP_SCAN);
            waitingForLastDevice = false;
        }

        @Override
        public void onMessage(Message msg) {
            AppLog.debug(TAG, "DeviceManagerImpl ScanState handleMessage");
            switch(msg.what){
            case MSG_DESTROY:{
                
                AppLog.debug(TAG, "DeviceManagerImpl ScanState MSG_DESTROY");
                setListener(destroyedState);
                break;
            }
            case MSG_PAUSE:{
                AppLog.debug(TAG, "DeviceManagerImpl ScanState MSG_PAUSE");
                setListener(pausedState);
                break;
            }
            case MSG_RESUME:{
                AppLog.debug(TAG, "DeviceManagerImpl ScanState MSG_RESUME");
                break;
            }
            case MSG_CREATE:{
                AppLog.debug(TAG, "DeviceManagerImpl ScanState MSG_CREATE");
                break;
            }
            case MSG_AUTO_CONNECT: {
                AppLog.debug(TAG, "DeviceManagerImpl ScanState MSG_AUTO_CONNECT");
                // The scan starts immediately, and the stop scheduled below limits how long this
                // visit lasts.
                startScan();
                
                handler.sendEmptyMessageDelayed(MSG_STOP_SCAN, AUTO_SCAN_TIMEOUT_MS);
                break;
            }
            case MSG_STOP_SCAN: {
                AppLog.debug(TAG, "DeviceManagerImpl ScanState MSG_STOP_SCAN");
                // The scan window has ended: a connected selection moves to ConnectedState, and
                // otherwise the manager goes idle.
                if (selectedDevice != null && selectedDevice.getConnectionState() == BleCarConnection.STATE_CONNECTED) {
                    setListener(connectedState);
                } else {
                    setListener(uncreatedState);
                }
                break;
            }
            case MSG_CLEAN_SELECTED: {
                AppLog.debug(TAG, "DeviceManagerImpl ScanState MSG_CLEAN_SELECTED_DEVICE");
                // Clears the unusable selection first so that connectFirstAvailable picks from the
                // map. If the map holds no remembered, ready car, the state keeps scanning with
                // nothing selected.
                setSelectedDevice(null);
                connectFirstAvailable();
                break;
            }
            case MSG_DEVICE_UPDATE: {
                AppLog.debug(TAG, "DeviceManagerImpl ScanState MSG_ON_DEVICE_UPDATE");
                MessageAttachment att = (MessageAttachment) msg.obj;
                SelfBalancingCar device = (SelfBalancingCar) att.get(KEY_DEVICE);
                // The attachment comes from onCarAdded or onCarEvent. For update type 10000 the
                // content is an Integer state.
                int updateType = (Integer) att.get(KEY_UPDATE_TYPE);
                Object content = att.get(KEY_UPDATE_CONTENT);
                
                // Only connection-state updates change the map or start a connection; other update
                // types are just forwarded below.
                if (updateType == 10000) {
                    int state = (Integer) content;
                    updateAvailableDevices(device, state);
                    
                    switch (state) {
                    case BleCarConnection.STATE_AVAILABLE:
                        // For a car that became available: during the first wait only the last
                        // connected car is taken; after the wait, with nothing selected, any
                        // remembered and ready car is taken; and a selected car that reappears is
                        // reconnected. Example: the stored address is A, cars B and then A appear
                        // within 6 seconds, and only A is selected.
                        if (waitingForLastDevice) {
                            if (isLastConnectedDevice(device)) {
                                setSelectedDevice(device);
                                setListener(connectingState);
                            }
                        } else if (selectedDevice == null) {
                            connectFirstAvailable();

                        } else if (selectedDevice == device) {
                            setListener(connectingState);
                        }
                        break;
                    }
                }
               // Every update, whatever its type, reaches the listeners after the state has acted
               // on it.
               dispatchDeviceUpdate(device, updateType, content);
                break;
            }
           
            case MSG_INTERFACE_SHOWN: {
                AppLog.debug(TAG, "DeviceManagerImpl ScanState MSG_DEVICE_MANAGEMENT_INTERFACE_SHOWN");
                break;
            }
            case MSG_DEVICE_ON_CLICK: {
                String deviceAddress = ((String) ((MessageAttachment) msg.obj).get(MessageAttachment.KEY_STRING));
                SelfBalancingCar device = availableDevices.get(deviceAddress);
                AppLog.debug( TAG, "DeviceManagerImpl ScanState MSG_DEVICE_ON_CLICK device is null = " + (device==null));
                if (device != null) {
                    setSelectedDevice(device);
                    setListener(connectingState);
                }
                break;
            }
            // Six seconds passed without the last car appearing. A non-empty map leads to
            // connectFirstAvailable, which may still find no remembered, ready car and then leaves
            // the state scanning. An empty map sends the manager idle.
            case MSG_WAIT_LAST_TIMEOUT: {
                AppLog.debug(TAG, "DeviceManagerImpl ScanState MSG_WAIT_FOR_LAST_CONNECTED_DEVICE_TIMEOUT");
                waitingForLastDevice = false;
                if (availableDevices.size() > 0) {
                    connectFirstAvailable();
                } else {
                    setListener(uncreatedState);
                }
                break;
            }
                
            }
        }
        
        private boolean isLastConnectedDevice(SelfBalancingCar device) {
            SharedPreferences sPreferences = activity.getSharedPreferences(
                    "app.conf", Activity.MODE_PRIVATE);
            // Reads the address saved by ConnectedState.saveLastDevice. When none is stored, the
            // value is null, the comparison is false, and no car counts as the last one.
            String address = sPreferences.getString("address_of_last_connected_device",null);
            if (device.getAddress().equals(address)) {
                return true;
            }
            return false;
        }
        
        private void connectFirstAvailable() {
            // HashMap order is unspecified, so "first" means any device that is both remembered and
            // ready. If there is none, the state does not change.
            for (String addr : availableDevices.keySet()) {
                SelfBalancingCar device = availableDevices.get(addr);
                if (device.isRemembered() && device.isReady()) {
                    setSelectedDevice(device);
                    setListener(connectingState);
                    break;
                }
            }
        }
        
    }
    
    /**
     * Forwards device updates to the listeners without touching availableDevices. It handles
     * clicks, create and destroy in the same way as the other states.
     */
    class CheckState implements MessageListener{
        private MessageAttachment attachments = new MessageAttachment();
        @Override
        public void onStart() {
            AppLog.debug(TAG, "进入CheckState状态");
            
        }

        @Override
        public void onStop() {
            handler.removeMessages(MSG_AUTO_CONNECT);
        }

        @Override
        public void onMessage(Message msg) {
            switch(msg.what){
            
            case MSG_DEVICE_UPDATE: {
                attachments = (MessageAttachment) msg.obj;
                SelfBalancingCar device = (SelfBalancingCar) attachments.get(KEY_DEVICE);
                int updateType = (Integer) attachments.get(KEY_UPDATE_TYPE);
                Object content = attachments.get(KEY_UPDATE_CONTENT);
                dispatchDeviceUpdate(device, updateType, content);
                break;
            }
            case MSG_DEVICE_ON_CLICK: {
                attachments = (MessageAttachment) msg.obj;
                String deviceAddress = ((String) attachments.get(MessageAttachment.KEY_STRING));
                SelfBalancingCar device = availableDevices.get(deviceAddress);
                if (device != null) {
                    setSelectedDevice(device);
                    setListener(connectingState);
                }
                break;
            }
            case MSG_DESTROY:{
                setListener(destroyedState);
                break;
            }
            case MSG_CREATE:{
                setListener(scanState);
                break;
            }
            
           }
            
        }
        
    }
    
    /**
     * Shows the connecting dialog, starts the connection on the selected car, and reacts to its
     * state, errors and password requests. It stays until the car connects, the attempt fails or
     * is cancelled, the scan window ends, or a pause or destroy arrives.
     */
    class ConnectingState implements DialogConnecting.CancelListener, DialogPasswordCreate.PasswordListener,
            DialogPasswordVerify.PasswordVerifyListener, MessageListener{
        /**
         * Set when the user cancels the connecting dialog; a later unavailable report then returns
         * the manager to ScanState instead of being ignored.
         */
        private boolean cancelled;
        /**
         * Last connection state reported for the selected car; it is reset to -1 on exit.
         */
        private int connectResult;
        private DialogPasswordCreate passwordCreateDialog;
        private DialogPasswordVerify passwordVerifyDialog;
        private DialogConnecting connectingDialog;
        @Override
        public void onStart() {
            
            AppLog.debug(TAG, "DeviceManagerImpl 进入ConnectingState状态");
            showConnectingDialog();
            
            
            // Every transition into this state in this class selects a car first, so
            // selectedDevice is not null here.
            selectedDevice.connect();
            
        }

        /**
         * Dismisses whichever dialogs are open and resets the per-attempt flags, because the same
         * ConnectingState instance is reused for the next attempt.
         */
        @Override
        public void onStop() {
            if (connectingDialog != null) {
                connectingDialog.dismiss();
                connectingDialog = null;
           }
            if (passwordCreateDialog != null) {
                passwordCreateDialog.dismiss();
                passwordCreateDialog = null;
           }
            if (passwordVerifyDialog != null) {
                passwordVerifyDialog.dismiss();
                passwordVerifyDialog = null;
           }
            setCancelled(false);
            connectResult = -1;
        }

        @Override
        public void onMessage(Message msg) {
            switch(msg.what){
            
            
            case MSG_PAUSE: {
                // Disconnects before pausing, so a pause during setup abandons the attempt. On
                // resume, PausedState returns to UncreatedState unless the car reports connected.
                selectedDevice.disconnect();
                setListener(pausedState);
                break;
            }
            
            case MSG_CREATE:{
                AppLog.debug(TAG, "DeviceManagerImpl ConnectingState MSG_CREATE");
                break;
            }
            case MSG_DEVICE_UPDATE: {
                MessageAttachment att = (MessageAttachment) msg.obj;
                SelfBalancingCar device = (SelfBalancingCar) att.get(KEY_DEVICE);
                int updateType = (Integer) att.get(KEY_UPDATE_TYPE);
                Object content = att.get(KEY_UPDATE_CONTENT);

                if (updateType == 10000) {
                    int state = (Integer) content;
                    updateAvailableDevices(device, state);
                }

                // Only updates from the selected car steer this state; updates from other cars
                // only refresh the map and reach the listeners.
                if (device == selectedDevice) {
                    switch (updateType) {
                    case 10000: // connection state
                        connectResult = (Integer) content;
                        switch (connectResult) {
                        case BleCarConnection.STATE_UNAVAILABLE:
                            // Without a cancel, an unavailable report is ignored and the state
                            // keeps waiting, for example for an error update. Example: the user
                            // cancels, notifyCancelled clears ready and disconnects, the car
                            // reports unavailable, the manager enters ScanState, and its onStart
                            // clears the selection that is no longer ready.
                            if (isCancelled()) {
                                setListener(scanState);
                            }
                            break;
                        case BleCarConnection.STATE_CONNECTED:
                            setListener(connectedState);
                            break;
                        }
                        break;
                    case 10001: // connection error
                        int error = (Integer) content;
                        switch (error) {
                        // Error 20000 ends the attempt with a toast and a return to ScanState.
                        case 20000:
                            showToast(R.string.error_connect_fail);
                            setListener(scanState);
                            break;
                        // Errors 20100 and 20102 reopen the create dialog with a message chosen by
                        // the error code. A dialog that is already open is kept as it is.
                        case 20100:
                        case 20102:
                            int resId = (error == 20100) ? R.string.error_password_create_fail
                                    : R.string.error_password_create_wrong_value;
                            showPasswordCreate(resId);
                            break;
                        // Error 20101 only shows a toast and leaves any dialog and the state
                        // unchanged.
                        case 20101:
                            showToast(R.string.error_password_create_fail_partially);
                            break;
                        // Errors 20103 and 20104 reopen the verify dialog with a message chosen by
                        // the error code, in the same way.
                        case 20103:
                        case 20104:
                            resId = (error == 20103) ? R.string.error_password_verify_fail
                                    : R.string.error_password_verify_wrong_value;
                            showPasswordVerify(resId);
                            break;
                        }
                        break;

                    // The car asked for a new password or for the existing one; these dialogs open
                    // without an extra message.
                    case 10100: // password creation requested
                        requestPasswordCreate();
                        break;
                    case 10101: // password verification requested
                        requestPasswordVerify();
                        break;

                    default:
                        break;
                    }
                }

                // Listeners get every update, from any car, after the state has handled it.
                dispatchDeviceUpdate(device, updateType, content);
                break;
            }
            
            case MSG_INTERFACE_SHOWN: {
                // Reopens the connecting dialog when the interface returns while the last reported
                // state is STATE_CONNECTING. showConnectingDialog does nothing if a dialog is
                // already held.
                boolean enabled = (Boolean) ((MessageAttachment) msg.obj).get(MessageAttachment.KEY_BOOLEAN);

                if (enabled) {
                    if (connectResult == BleCarConnection.STATE_CONNECTING) {
                        showConnectingDialog();
                    }
                }
                break;
            }
            case MSG_DESTROY:{
                // Disconnects before leaving, so no attempt continues after destroy.
                selectedDevice.disconnect();
                setListener(destroyedState);
                break;
            }
            // Ending the scan window also ends the attempt here. Unless the car already reports
            // connected, the manager goes idle and onStop dismisses the dialogs.
            case MSG_STOP_SCAN: {
                stopScan();
                if (selectedDevice != null && selectedDevice.getConnectionState() == BleCarConnection.STATE_CONNECTED) {
                    setListener(connectedState);
                } else {
                    setListener(uncreatedState);
                }
                break;
            }
            }
            
            
        }
      //界面显示处理
        private void showConnectingDialog() {
            AppLog.debug( TAG,"DeviceManagerImpl ConnectingState showConnectingDialog");
            // The null check keeps one dialog per attempt; onStop clears the reference.
            if (connectingDialog == null) {
                connectingDialog = new DialogConnecting();
                connectingDialog.setCancelListener(this);
                connectingDialog.show(((FragmentActivity) activity).getSupportFragmentManager(),
                        "DialogConnecting");
            }
        }

        
        private void requestPasswordCreate() {
            showPasswordCreate(-1);
        }

        
        /**
         * A resId below zero, as passed by requestPasswordCreate, uses the dialog's default text.
         * The null check ignores repeated requests while a dialog is open.
         */
        private void showPasswordCreate(int resId) {
            if (passwordCreateDialog == null) {
                if (resId < 0) {
                    passwordCreateDialog = new DialogPasswordCreate();
                } else {
                    passwordCreateDialog = new DialogPasswordCreate(resId);
                }

                passwordCreateDialog.setListener(this);
                passwordCreateDialog.show(((FragmentActivity) activity).getSupportFragmentManager(),
                        "DialogPasswordCreate");
            }
        }

        
        private void requestPasswordVerify() {
            showPasswordVerify(-1);
        }

        
        /**
         * Works like showPasswordCreate, but for the verify dialog.
         */
        private void showPasswordVerify(int resId) {
            if (passwordVerifyDialog == null) {
                if (resId < 0) {
                    passwordVerifyDialog = new DialogPasswordVerify();
                } else {
                    passwordVerifyDialog = new DialogPasswordVerify(resId);
                }

                passwordVerifyDialog.setListener(this);
                passwordVerifyDialog.show(((FragmentActivity) activity).getSupportFragmentManager(),
                        "DialogPasswordVerify");
            }
        }
        
        //CancelListener
        @Override
        public void notifyCancelled() {
            AppLog.debug(TAG,"DeviceManagerImpl ConnectingState onCancel ");
            // The flag takes effect only when the car later reports STATE_UNAVAILABLE; until then
            // the state stays as it is.
            setCancelled(true);
            
            // Clearing ready stops connectFirstAvailable and ScanState.onStart from choosing this
            // device again on their own. Only an explicit selection through setSelectedDevice
            // sets it back.
            selectedDevice.setReady(false);
            selectedDevice.disconnect();
        }
        
        private boolean isCancelled() {
            return cancelled;
        }

        
        private void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
        

        //接口
        @Override
        public void onPasswordCreated(String password) {
            // Clears the reference before sending, so an error reply such as 20100 can open a new
            // dialog.
            passwordCreateDialog = null;

            selectedDevice.createPassword(password);
        }
        
        //接口
        @Override
        public void onPasswordEntered(String password) {
            // Clearing the reference lets an error reply such as 20103 open a new verify dialog.
            passwordVerifyDialog = null;

            
            selectedDevice.verifyPassword(password);
        }
    }
    
    /**
     * Holds an established connection. It records the connection, scans while the interface is
     * shown, and handles disconnects and switches to another car, which complete when the selected
     * car reports STATE_UNAVAILABLE.
     */
    class ConnectedState implements DialogDisconnectConfirm.ConfirmListener, MessageListener{
        /**
         * Car chosen while connected; it is selected and connected once the current car reports
         * unavailable.
         */
        private SelfBalancingCar pendingDevice;
        /**
         * Set by a switch to another car or by a confirmed disconnect; an unavailable report is
         * acted on only while this is true.
         */
        private boolean disconnectPending;
        private DialogDisconnectConfirm disconnectDialog;
        /**
         * Runs on every entry, including the return from PausedState on resume, so the analytics
         * event and both preference writes repeat each time.
         */
        @Override
        public void onStart() {
            AppLog.debug(TAG, "进入ConnectedState状态");
            Analytics.trackEvent(
                    ApplicationMain.getInstance().getApplicationContext(),
                    "car_connect_ok");
            saveLastDevice(selectedDevice);
            saveFeatureConfig();
        }

        @Override
        public void onMessage(Message msg) {
            switch (msg.what) {
            case MSG_CREATE: {
                AppLog.debug(TAG, "DeviceManagerImpl ConnectedState MSG_CREATE");
                AppLog.debug(TAG, "设备已连接，搜索状态");
                // A create while connected starts scanning, so other cars can be listed.
                startScan();
                break;
            }
            case MSG_DEVICE_UPDATE: {
                MessageAttachment att = (MessageAttachment) msg.obj;
                SelfBalancingCar device = (SelfBalancingCar) att.get(KEY_DEVICE);
                int updateType = (Integer) att.get(KEY_UPDATE_TYPE);
                Object content = att.get(KEY_UPDATE_CONTENT);

                if (updateType == 10000) {
                    int state = (Integer) content;
                    updateAvailableDevices(device, state);
                }

                if (device == selectedDevice) {
                    switch (updateType) {
                    case 10000: // connection state
                        switch ((Integer) content) {
                        case BleCarConnection.STATE_UNAVAILABLE:
                            // Without a pending disconnect, an unavailable report changes nothing
                            // here. With one and no pending car, the connected check normally
                            // fails because the car has just gone unavailable, so the manager goes
                            // idle. With a pending car, that car is selected and connected.
                            if (isDisconnectPending()) {
                                if (pendingDevice == null) {
                                    if (selectedDevice != null && selectedDevice.getConnectionState() == BleCarConnection.STATE_CONNECTED) {
                                        setListener(connectedState);
                                    } else {
                                        setListener(uncreatedState);
                                    }
                                } else {
                                    setSelectedDevice(pendingDevice);
                                    setListener(connectingState);
                                }
                            }
                            break;
                        }
                        break;

                    case 10223:
                        // Update type 10223 from the selected car rewrites the stored feature
                        // flags.
                        saveFeatureConfig();
                        break;
                    case 10001: // connection error
                        switch ((Integer) content) {
                        // Error 20001 shows a toast and returns the manager to ScanState.
                        case 20001:
                            showToast(R.string.error_connected_fail);
                            setListener(scanState);
                            break;
                        }
                        break;
                    }
                }
                dispatchDeviceUpdate(device, updateType, content);
                break;
            }
            case MSG_STOP_SCAN: {
                stopScan();
                break;
            }
            case MSG_DEVICE_ON_CLICK: {
                String address = ((String) ((MessageAttachment) msg.obj)
                        .get(MessageAttachment.KEY_STRING));
                SelfBalancingCar device = availableDevices.get(address);
                // Clicking the connected car asks for confirmation, while clicking another known
                // car disconnects the current one and keeps the new one as pending. Example:
                // connected to A, the user clicks B, disconnectPending is set and pendingDevice =
                // B; A reports unavailable, then B is selected and ConnectingState starts.
                if (device == selectedDevice) {
                    showDisconnectDialog();
                } else if (device != null) {
                    
                    setDisconnectPending(true);
                    pendingDevice = device;
                    
                    selectedDevice.disconnect();
                }
                break;
            }
            case MSG_DESTROY:{
                // Disconnects first, so the car is not left connected after destroy.
                selectedDevice.disconnect();
                setListener(destroyedState);
                break;
            }
            case MSG_INTERFACE_SHOWN: {
                boolean enabled = (Boolean) ((MessageAttachment) msg.obj)
                        .get(MessageAttachment.KEY_BOOLEAN);
                // Scanning follows the interface: showing it starts a scan and hiding it stops the
                // scan.
                if (enabled) {
                    AppLog.debug(TAG, "DeviceManagerImpl ScanState MSG_DEVICE_MANAGEMENT_INTERFACE_SHOWN");
                    startScan();
                } else {
                    stopScan();
                }
                break;
            }
            
            }
        }
        
        /**
         * Keeps at most one confirm dialog at a time; onConfirmResult and onStop clear the
         * reference.
         */
        private void showDisconnectDialog() {
            if (disconnectDialog == null) {
                disconnectDialog = new DialogDisconnectConfirm();
                disconnectDialog.setListener(this);
                disconnectDialog.show(((FragmentActivity) activity).getSupportFragmentManager(),
                        "DialogDisconnectConfirm");
            }
        }
        /**
         * Stops any scan started while connected, dismisses the confirm dialog and clears the
         * pending switch, so a later visit starts with no pending state.
         */
        @Override
        public void onStop() {

            if (service != null) {
                stopScan();
            }

            if (disconnectDialog != null) {
                disconnectDialog.dismiss();
                disconnectDialog = null;
            }

            setDisconnectPending(false);
            pendingDevice = null;
            AppLog.debug(TAG, "MyLoggerExt 离开connectedState");
        }

        private boolean isDisconnectPending() {
            return disconnectPending;
        }

        
        private void setDisconnectPending(boolean pending) {
            disconnectPending = pending;
        }
        
        // 本地保存配置信息
        private void saveFeatureConfig() {
            // Loads the config of the car's model, using an empty name when the car reports none,
            // and writes its flags into app.conf. Enum fields are stored by name().
            String selectedName = selectedDevice.getModelName();
            CarModel.CarModelConfig config = CarModel.loadCarModelConfig(activity,
                    selectedName == null ? "" : selectedName);
            SharedPreferences sPreferences = activity.getSharedPreferences(
                    "app.conf",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sPreferences.edit();

            editor.putBoolean("show_lock_widget", config.showLockWidget);
            editor.putBoolean("show_head_light",
                    config.showHeadLight);
            editor.putBoolean("show_high_beam_widget",
                    config.showHighBeamWidget);
            editor.putBoolean("show_handlebar_light_widget",
                    config.showHandlebarLightWidget);
            editor.putBoolean("show_attitude_feature",
                    config.showAttitudeFeature);
            editor.putString("show_calibration_feature",
                    config.calibrationFeature.name());
            editor.putBoolean("show_work_mode",
                    config.showWorkMode);
            editor.putBoolean("show_state",
                    config.showState);
            editor.putBoolean("speed_lift",
                    config.speedLift);
            editor.putString("show_speed_adjustment_feature",
                    config.speedAdjustmentFeature.name());

            editor.putString("lock_condition",
                    config.lockCondition.name());
            editor.putString("model_show_name", config.modelShowName);
            editor.putBoolean("speed_lift", config.speedLift);
            // commit writes synchronously on the handler's thread.
            editor.commit();
        }
        
        /**
         * Stores the address that ScanState.isLastConnectedDevice reads on the first scan.
         */
        private void saveLastDevice(
                SelfBalancingCar selectedDevice) {
            SharedPreferences sPreferences = activity.getSharedPreferences(
                    "app.conf",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sPreferences.edit();
            editor.putString("address_of_last_connected_device",
                    selectedDevice.getAddress());
            // From now on the start no longer shows the system version hint.
            editor.putBoolean("have_connected", true);
            editor.commit();
        }

        @Override
        public void onConfirmResult(boolean confirmed) {
            // The dialog has closed either way, so the reference is cleared for the next click.
            disconnectDialog = null;

            if (confirmed) {
                setDisconnectPending(true);
                // Clearing ready keeps the car from being chosen again automatically. The
                // disconnect then completes through the STATE_UNAVAILABLE branch in onMessage.
                selectedDevice.setReady(false);
                selectedDevice.disconnect();
            }
        }
    }
    
    
    
    /**
     * State after onDestroy. It ignores pause, resume, auto connect and interface changes. A
     * create returns the manager to ScanState, and a click on a known car starts ConnectingState.
     */
    class DestroyedState implements MessageListener{
        @Override
        public void onStart() {
            AppLog.debug(TAG, "MyLoggerExt 进入DestroyedState");
            
        }

        @Override
        public void onStop() {
            AppLog.debug(TAG, "离开DestroyedState");
        }

        @Override
        public void onMessage(Message msg) {
            AppLog.debug(TAG, "DeviceManagerImpl DestroyedState handleMessage");
            switch(msg.what){
            
            case MSG_PAUSE:{
                AppLog.debug(TAG, "DeviceManagerImpl DestroyedState MSG_PAUSE");
                break;
            }
            
            case MSG_DEVICE_ON_CLICK: {
                
                AppLog.debug(TAG, "DeviceManagerImpl DestroyedState MSG_DEVICE_ON_CLICK");
                String deviceAddress = ((String) ((MessageAttachment) msg.obj).get(MessageAttachment.KEY_STRING));
                SelfBalancingCar device = availableDevices.get(deviceAddress);
                
                // availableDevices is not cleared on destroy, so cars found earlier can still be
                // clicked.
                if(device != null){
                    setSelectedDevice(device);
                    setListener(connectingState);
                }
                
                break;
            }
            
            case MSG_AUTO_CONNECT: {
                
                AppLog.debug(TAG, "DeviceManagerImpl DestroyedState MSG_AUTO_CONNECT");
                break;
            }
            
            case MSG_CREATE:{
                AppLog.debug(TAG, "DeviceManagerImpl DestroyedState MSG_CREATE");
                setListener(scanState);
                break;
            }
            case MSG_DESTROY:{
                AppLog.debug(TAG, "DeviceManagerImpl DestroyedState MSG_DESTROY");
                setListener(destroyedState);
                break;
            }
            case MSG_RESUME:{
                AppLog.debug(TAG, "DeviceManagerImpl DestroyedState MSG_RESUME");
                break;
            }
            case MSG_UNCREATE: {
                AppLog.debug(TAG, "DeviceManagerImpl DestroyedState MSG_UNCREATE");
                setListener(uncreatedState);
                break;
            }
            case MSG_INTERFACE_SHOWN: {
                AppLog.debug(TAG, "DeviceManagerImpl DestroyedState MSG_DEVICE_MANAGEMENT_INTERFACE_SHOWN");
                break;
            }
             }
            
        }
        
    }
    
    /**
     * Entered from ScanState or ConnectingState on a pause. It keeps availableDevices current but
     * forwards nothing to the listeners until it leaves.
     */
    class PausedState implements MessageListener{

        @Override
        public void onStart() {
            AppLog.debug(TAG, " MyLoggerExt 进入PausedState");
        }

        @Override
        public void onStop() {
            AppLog.debug(TAG, "MyLoggerExt 离开PausedState");
        }

        @Override
        public void onMessage(Message msg) {
            switch(msg.what){
            case MSG_RESUME:{
                // On resume, a car that still reports connected brings the manager back to
                // ConnectedState; otherwise it goes idle, and no scan is restarted here.
                if (selectedDevice != null && selectedDevice.getConnectionState() == BleCarConnection.STATE_CONNECTED) {
                    setListener(connectedState);
                } else {
                    setListener(uncreatedState);
                }
                break;
            }
            case MSG_DESTROY:{
                setListener(destroyedState);
                break;
            }
            case MSG_DEVICE_UPDATE:{
                MessageAttachment att = (MessageAttachment) msg.obj;
                SelfBalancingCar device = (SelfBalancingCar) att.get(KEY_DEVICE);
                int updateType = (Integer) att.get(KEY_UPDATE_TYPE);
                Object content = att.get(KEY_UPDATE_CONTENT);

                // Only connection-state updates change the map, and no update is dispatched while
                // paused.
                switch (updateType) {
                case 10000:
                    int state = (Integer) content;
                    updateAvailableDevices(device, state);
                    break;
                }
                
                break;
            }
            // Stops a running scan, then leaves the pause by the same rule as a resume.
            case MSG_STOP_SCAN:{
                stopScan();
                if (selectedDevice!= null && selectedDevice.getConnectionState() == BleCarConnection.STATE_CONNECTED) {
                    setListener(connectedState);
                } else {
                    setListener(uncreatedState);
                }
                break;
            }
            }
        }
        
    }
    
    
}
