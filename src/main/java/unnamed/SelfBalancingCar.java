/*
 * Models one self-balancing car on a BLE connection. It caches what the car reports, turns the
 * public setters into handler messages, and runs them as tasks on one looper thread.
 * ConnectingTaskHandler runs a fixed read sequence and stores the results without events.
 * ConnectedTaskHandler then polls, queues command tasks, and enters standby when notifications
 * stop. Notifications and task results are passed to listener.onResult under numeric keys, and
 * applyValueByKey maps those same keys to update methods that store a field and, unless skipNotify
 * is set, send the key to listeners.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.LinkedHashMap;

/**
 * Every handler message and task of this car runs on the looper passed to the constructor, or on
 * the HandlerThread that createLooper starts.
 */
public class SelfBalancingCar extends BleCarConnection {
  public static final String LOG_TAG = "SelfBalancingCar";

  public static final String ALLOWED_COMMAND_TYPES = "S,A";

  public static final boolean DEBUG = false;

  /**
   * Message codes for this car's handler. PasswordTask's 1220 to 1222 go through the same handler,
   * so new codes need other values.
   */
  public static final int MSG_SET_LOCKED = 1200;
  public static final int MSG_SET_HEAD_LIGHT = 1201;
  public static final int MSG_SET_HANDLEBAR_LIGHT = 1202;
  public static final int MSG_SET_USER_MAX_SPEED = 1203;
  public static final int MSG_SET_HORIZONTAL_ALIGNMENT = 1205;
  public static final int MSG_SHOW_PAGE = 1206;

  /**
   * The connected handler posts these four to itself: the poll, the standby watchdog, and the two
   * delayed refresh steps.
   */
  public static final int MSG_POLL_BASIC = 1207;
  public static final int MSG_STANDBY = 1208;
  public static final int MSG_STOP_REFRESH = 1209;
  public static final int MSG_REFRESH_PAGE = 1210;
  public static final int MSG_SET_HIGH_BEAM = 1211;
  public static final int MSG_SET_NAME = 1212;

  /**
   * The car's work mode as cached in workMode. The lock tasks compare it against IDLE and
   * POWER_ASSISTED.
   */
  public enum WorkMode {
    IDLE,
    POWER_ASSISTED,
    REMOTE_CONTROL,
    RIDE
  }

  /**
   * Loaded in updateModelInternal when the car reports a model. It is null before that, or when no
   * config matches the model.
   */
  private CarModel.CarModelConfig modelInfo;

  /**
   * Turns raw characteristic data into specs in both handlers.
   */
  private W500SeriesProfile profile = new W500SeriesProfile();

  /**
   * The volatile fields are written on the handler's thread and read by getters on other threads.
   * A value of -1, null or -100000 marks a field as unknown.
   */
  private volatile String model;
  private String modelName;
  private volatile String version;
  private volatile int batteryPercent = -1;
  private volatile Boolean lockState;
  private volatile float speed = -1;
  private volatile int distance = -1;
  private volatile float remainingDistance = -1;
  private volatile float power = -1;
  private volatile Boolean headLight;
  private volatile Boolean handlebarLight;
  private volatile int errorCode = -1;
  private volatile int warningCode = -1;
  private volatile WorkMode workMode;
  /**
   * Speed and power limits read once from integer resources in the constructor and never changed
   * afterwards.
   */
  private int minSpeedOfNormalMode1;
  private int minSpeedOfNormalMode2;
  private int maxSpeedOfNormalMode1;
  private int maxSpeedOfNormalMode2;
  private int minSpeedOfLimitMode;
  private int maxSpeedOfLimitMode;
  private int maxPower;

  /**
   * The user speed limit as last reported under key 10210, or -1 when unknown.
   */
  private volatile float userMaxSpeedOfNormalMode = -1;

  /**
   * Starts at 0, while resetAllData later sets it to -1.
   */
  private volatile float powerGear = 0;
  private volatile boolean ready;
  /**
   * Changed only when a SwitchPageTask finishes, and read through ConnectedTaskHandler.getPage.
   */
  private volatile PageType currentPage = PageType.HOME;
  private volatile long totalDistance = -1;
  private volatile long upTime = -1;
  private volatile float drivingVoltage = -1;
  private volatile float currentOfSystem = -1;
  private volatile float currentOfLeftWheel = -1;
  private volatile float currentOfRightWheel = -1;
  private volatile float pitchAngle = -100000;
  private volatile float rollAngle = -100000;
  private volatile int speedOfPitchAngle = -100000;
  private volatile int speedOfRollAngle = -100000;
  /**
   * While this is true, the getters for battery, lock, lights and user max speed hide the cached
   * values.
   */
  private volatile boolean standby;

  /**
   * These flags are set through ConnectedTaskHandler's DeviceDataStore setters and are all cleared
   * by resetStatusData.
   */
  private volatile boolean basicDataEnabled;

  private volatile boolean refreshingData;

  private volatile boolean batteryDataEnabled;

  private volatile boolean speedDataEnabled;

  private volatile boolean voltageDataEnabled;

  private volatile boolean upTimeDataEnabled;

  private volatile boolean gestureDataEnabled;

  public boolean isRemembered() {
    return remembered;
  }

  /**
   * true when the car was built from a stored address; otherwise it changes only through
   * setRemembered.
   */
  private boolean remembered;

  private volatile Boolean highBeam;

  /**
   * Builds the car from a scanned device and its signal strength. The speed limits load right
   * after the base is set up.
   */
  public SelfBalancingCar(Context context, BluetoothDevice device, int rssi, boolean autoConnect, Looper looper) {
    // With a null looper, all handler messages run on a new HandlerThread named after LOG_TAG.
    super(context, device, rssi, autoConnect, looper == null ? createLooper() : looper);

    loadSpeedLimits();
  }

  /**
   * Builds the car from a stored address and name, with no BluetoothDevice. The base takes the
   * name before the address, the reverse of this signature.
   */
  public SelfBalancingCar(Context context, String address, String name, Looper looper) {
    super(context, name, address, looper == null ? createLooper() : looper);

    remembered = true;

    loadSpeedLimits();
  }

  public CarModel.CarModelConfig getModelInfo() {
    return modelInfo;
  }

  private static Looper createLooper() {
    HandlerThread looperThread = new HandlerThread(LOG_TAG);
    looperThread.start();
    // getLooper blocks until the new thread has prepared its looper, so the returned Looper is
    // ready for the base handler.
    return looperThread.getLooper();
  }

  /**
   * Each limit is read from an integer resource looked up by name. If a name is missing,
   * getIdentifier returns 0 and getInteger throws Resources.NotFoundException from the
   * constructor.
   */
  private void loadSpeedLimits() {
    // getIdentifier resolves each name at run time against the app package's own integer
    // resources.
    minSpeedOfNormalMode1 = context.getResources().getInteger(context.getResources().getIdentifier(
            "system_min_speed_of_normal_mode_1", "integer", context.getPackageName()));

    minSpeedOfNormalMode2 = context.getResources().getInteger(context.getResources().getIdentifier(
            "system_min_speed_of_normal_mode_2", "integer", context.getPackageName()));

    maxSpeedOfNormalMode1 = context.getResources().getInteger(context.getResources().getIdentifier(
            "system_max_speed_of_normal_mode_1", "integer", context.getPackageName()));

    maxSpeedOfNormalMode2 = context.getResources().getInteger(context.getResources().getIdentifier(
            "system_max_speed_of_normal_mode_2", "integer", context.getPackageName()));

    minSpeedOfLimitMode = context.getResources().getInteger(context.getResources().getIdentifier(
            "system_min_speed_of_limit_mode", "integer", context.getPackageName()));

    maxSpeedOfLimitMode = context.getResources().getInteger(context.getResources().getIdentifier(
            "system_max_speed_of_limit_mode", "integer", context.getPackageName()));

    maxPower = context.getResources().getInteger(
            context.getResources().getIdentifier("system_max_power", "integer", context.getPackageName()));
  }

  @Override
  public BleProfile getProfile() {
    // The same W500SeriesProfile instance serves for the life of this car, including the
    // notification parsing in both handlers.
    return profile;
  }

  @Override
  protected TaskQueue getConnectingHandler() {
    // The handler is created lazily and then reused for the life of this SelfBalancingCar.
    if (connectingHandler == null) {
      connectingHandler = new ConnectingTaskHandler(this);
    }
    return connectingHandler;
  }

  @Override
  protected TaskQueue getConnectedHandler() {
    // Created on first use, in the same way as the connecting handler.
    if (connectedHandler == null) {
      connectedHandler = new ConnectedTaskHandler(this);
    }
    return connectedHandler;
  }

  public String getModel() {
    return model;
  }

  public String getModelName() {
    return modelName;
  }

  public String getVersion() {
    return version;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public int getWarningCode() {
    return warningCode;
  }

  public WorkMode getWorkMode() {
    return workMode;
  }

  public Boolean getLockState() {
    // In standby the lock reads as false, while the stored lockState is kept for exitStandby.
    return standby ? Boolean.FALSE : lockState;
  }

  public void showHomePage() {
    AppLog.debug(LOG_TAG, "showHomePage()");
    showPage(PageType.HOME);
  }

  private void showPage(PageType pageType) {
    // Only the most recent page request is kept. An older queued MSG_SHOW_PAGE is discarded.
    handler.removeMessages(MSG_SHOW_PAGE);
    MessageAttachment attachment = new MessageAttachment();
    // ConnectedTaskHandler's MSG_SHOW_PAGE case reads the page back from this key.
    attachment.put("attachment.page.new", pageType);
    AppLog.debug("追踪", "showPage ：" + pageType.name());
    // ConnectingTaskHandler has no case for MSG_SHOW_PAGE.
    handler.sendMessage(handler.obtainMessage(MSG_SHOW_PAGE, attachment));
  }

  /**
   * Only the first character is upper-cased, so a model name "r3h" gives "R".
   */
  public String getModelInitial() {
    String result = "";
    if (getModelName() != null) {
      // This returns "" when there is no model name. An empty name would throw from charAt(0).
      result = String.valueOf(getModelName().charAt(0)).toUpperCase();
    }
    return result;
  }

  public void showBatteryInformationPage() {
    AppLog.debug(LOG_TAG, "showBatteryInformationPage()");
    showPage(PageType.BATTERY);
  }

  public void showBasicInformationPage() {
    AppLog.debug(LOG_TAG, "SelfBalancingCar showBasicInformationPage()");
    showPage(PageType.BASIC);
  }

  public void showSpeedInformationPage() {
    AppLog.debug(LOG_TAG, "showSpeedInformationPage()");
    showPage(PageType.SPEED);
  }

  public void setReady(boolean readiness) {
    // Set from outside. Within this class, only isReady reads it.
    ready = readiness;
  }

  public boolean isReady() {
    return ready;
  }

  public void setRemembered(boolean remembered) {
    this.remembered = remembered;
  }

  @Override
  protected String getLogTag() {
    return LOG_TAG;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Connecting Handler
  ///////////////////////////////////////////////////////////////////////////

  class ConnectingTaskHandler extends TaskChain {
    public ConnectingTaskHandler(BleConnection conn) {
      super(conn);

      // The connect sequence runs as a chain of tasks. Each key task is followed by its value. The
      // order is: enable notifications, component state, model and version, user max speed,
      // standby state, write-response notifications, then ready. LinkedHashMap keeps this
      // insertion order.
      transitions.putAll(buildTransitions(createTransitionMap()));
    }

    /**
     * Notifications are switched on first, so frames arriving during the later reads already reach
     * handleMessage below. ConnectionReadyTask has no entry of its own and ends the chain.
     */
    private LinkedHashMap<Class, Class> createTransitionMap() {
      LinkedHashMap<Class, Class> transMap = new LinkedHashMap<Class, Class>();
      transMap.put(EnableGenericNotificationTask.class, ReadComponentStateTask.class);

      transMap.put(ReadComponentStateTask.class, ReadModelAndVersionTask.class);
      transMap.put(ReadModelAndVersionTask.class, ReadUserMaxSpeedTask.class);

      transMap.put(ReadUserMaxSpeedTask.class, ReadDeviceStandbyStateTask.class);
      transMap.put(ReadDeviceStandbyStateTask.class, EnableWriteResponseNotificationTask.class);
      transMap.put(EnableWriteResponseNotificationTask.class, ConnectionReadyTask.class);

      return transMap;
    }

    @Override
    protected String handlerName() {
      return "ConnectingTaskHandler";
    }

    @Override
    public void start() {
      // Adds nothing to the base start.
      super.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
      boolean handled = true;

      // The base chain sees each message first, so only what it leaves reaches the notification
      // case.
      if (super.handleMessage(msg)) {
        // handled by super class
        return true;
      }

      switch (msg.what) {
        // characteristic data changed
        case MSG_GATT_CHARACTERISTIC_CHANGED:
          MessageAttachment attachment = (MessageAttachment) msg.obj;
          // The raw characteristic data that the base put under KEY_CHARACTERISTIC_DATA.
          CharacteristicData charData = (CharacteristicData) attachment.get(KEY_CHARACTERISTIC_DATA);

          // check if notification is received
          CharacteristicSpec spec = profile.createCharacteristic(charData);
          // Any other characteristic change returns false.
          if (spec instanceof NotificationCharacteristic) {
            Command command = ((NotificationCharacteristic) spec).getCommand();

            // During connecting, values are stored with skipNotify set to true. Fields fill
            // silently, and no per-value events are sent before the connection is ready.
            if (command != null) {
              // A null command is dropped, but the message still counts as handled.
              dispatchReceivedCommand(listener, command, true);
            }

          } else {
            handled = false;
          }

          break;

        default:
          handled = false;
          break;
      }

      return handled;
    }

    @Override
    public void onDone() {
      // The initial component state is fed through the same keys as notification 0x1B and 0x16.
      // Lock (10203) comes from isLocked (bit 3 clear), handlebar light from bit 6, head light
      // from bit 7, and high beam from bit 5. All are stored without notifying.
      if (currentTask instanceof ReadComponentStateTask) {

        ComponentStateCharacteristic componentState = ((ReadComponentStateTask) currentTask)
                .getComponentState();
        // These keys match those in dispatchReceivedCommand, so applyValueByKey stores read
        // results and notifications the same way.
        listener.onResult(10202, componentState.getMode(), true);
        listener.onResult(10203, componentState.isLocked(), true);
        listener.onResult(10205, componentState.isHandlebarLightOn(), true);
        listener.onResult(10204, componentState.isHeadLightOn(), true);
        listener.onResult(10206, componentState.getBatteryPercent(), true);
        listener.onResult(10226, componentState.isHighBeamOn(), true);
      } else if (currentTask instanceof ReadModelAndVersionTask) {

        ModelAndVersionCharacteristic modelAndVersion = ((ReadModelAndVersionTask) currentTask).getModelAndVersion();
        // Storing the model also loads modelInfo through updateModelInternal, so the connected
        // handler finds it already set.
        listener.onResult(10223, modelAndVersion.getModel(), true);
        listener.onResult(10224, modelAndVersion.getVersion(), true);
      } else if (currentTask instanceof ReadUserMaxSpeedTask) {

        UserMaxSpeedCharacteristic userMaxSpeed = ((ReadUserMaxSpeedTask) currentTask).getUserMaxSpeed();
        // Only the forward limit is kept, stored under 10210 exactly as read.
        listener.onResult(10210, userMaxSpeed.getMaxSpeedForward(),
                true);
      } else if (currentTask instanceof ReadDeviceStandbyStateTask) {
        ReadDeviceStandbyStateTask standbyTask = (ReadDeviceStandbyStateTask) currentTask;
        // Here standby is only recorded, and no events are sent. In the connected handler a
        // standby result instead calls enterStandby, which notifies listeners.
        standby = standbyTask.isStandby();
        AppLog.debug(LOG_TAG, "ConnectingTaskHandler onDone \u9065\u63a7\u5668\u662f\u5426\u5173\u95ed:" + standby);
      }

      // The base is called only after the results above have been stored.
      super.onDone();
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Connected Handler
  ///////////////////////////////////////////////////////////////////////////

  class ConnectedTaskHandler extends TaskChain implements DeviceDataStore {
    /**
     * The number of RefreshDataTask runs left before polling hands over to the page refresh cycle.
     */
    private int pollCount;

    public ConnectedTaskHandler(BleConnection conn) {
      super(conn);
    }

    @Override
    public void start() {
      // Polling and the standby watchdog both start together with the connected chain.
      super.start();
      startBasicPolling();
      scheduleStandbyTask();
    }

    private void startBasicPolling() {
      // A count of 1 means a single RefreshDataTask runs. When it completes, --pollCount reaches 0
      // and onDone switches to the delayed checks: MSG_STOP_REFRESH after 2000 ms and
      // MSG_REFRESH_PAGE after 3000 ms. A higher count would repeat the refresh every 1000 ms
      // before switching.
      pollCount = 1;
      // Clearing first keeps a restart from leaving two polls queued.
      handler.removeMessages(MSG_POLL_BASIC);
      handler.sendEmptyMessage(MSG_POLL_BASIC);
    }

    private void scheduleStandbyTask() {
      // Cancelling the previous deadline first means only one MSG_STANDBY is ever pending.
      handler.removeMessages(MSG_STANDBY);
      // This is the standby watchdog. If 4000 ms pass without a received notification, MSG_STANDBY
      // fires and the car is treated as standby. Every accepted notification calls this again,
      // which pushes the deadline back.
      handler.sendEmptyMessageDelayed(MSG_STANDBY, 4 * 1000);
      AppLog.debug(LOG_TAG, " MyLoggerExt  sendEmptyMessageDelayed(MSG_STAND_BY_TASK, 4000L) ");
    }

    @Override
    public boolean handleMessage(Message msg) {
      boolean handled = true;

      // The base handles its own messages first, so the cases below only see what it passes on.
      if (super.handleMessage(msg)) {
        // handled by super class
        AppLog.debug(LOG_TAG, " ConnectedTaskHandler's super class consumed Message");
        return true;
      }

      switch (msg.what) {

        // characteristic data changed
        case MSG_GATT_CHARACTERISTIC_CHANGED:

          MessageAttachment attachment = (MessageAttachment) msg.obj;
          CharacteristicData charData = (CharacteristicData) attachment.get(KEY_CHARACTERISTIC_DATA);

          // check if notification is received
          CharacteristicSpec spec = profile.createCharacteristic(charData);
          // Frames that are not notifications end with handled set to false.
          if (spec instanceof NotificationCharacteristic) {

            Command command = ((NotificationCharacteristic) spec).getCommand();
            AppLog.debug(LOG_TAG, "MyLoggerExt receive command " + command);
            if (command == null) {
              return true;
            }
            // The first notification after standby re-announces the cached values and restarts
            // polling before the command is dispatched. Dispatching first would update fields
            // while the getters still report standby values.
            if (standby) {
              exitStandby();
              startBasicPolling();
            }

            // Any non-null notification counts as activity and restarts the 4 s standby countdown.
            // A null command returns early, before this line, so it does not keep the connection
            // out of standby.
            scheduleStandbyTask();
            dispatchReceivedCommand(listener, command, false);

          } else {
            handled = false;
          }
          break;

        case MSG_SET_LOCKED: {
          attachment = (MessageAttachment) msg.obj;
          // setLocked stored a Boolean, and this cast unboxes it.
          boolean lock = (boolean) attachment.get("attachment.boolean");
          // Locking is only issued for the TYPE_1 and TYPE_2 lock conditions. For other
          // conditions the request is dropped, with no task and no error event. modelInfo must
          // already be loaded, because a null modelInfo throws here.
          switch (modelInfo.lockCondition) {
            case TYPE_1:
              // This handler is passed as the DeviceDataStore, so the lock task reads the live
              // work mode and speed.
              addTask(new IdleOrSlowAssistLockTask(lock, this));
              break;
            case TYPE_2:
              addTask(new IdleOrStillLockTask(lock, this));
              break;
          }
          break;
        }

        case MSG_SET_HEAD_LIGHT:
          attachment = (MessageAttachment) msg.obj;
          boolean enableHeadLight = (boolean) attachment.get("attachment.boolean");
          // When the task finishes, its isEnabled value is reported under 10204.
          addTask(new SetHeadLightStateTask(enableHeadLight));
          break;

        case MSG_SET_HANDLEBAR_LIGHT:
          attachment = (MessageAttachment) msg.obj;
          boolean enableHandlebarLight = (boolean) attachment.get("attachment.boolean");
          addTask(new SetHandlebarLightStateTask(enableHandlebarLight));
          break;

        case MSG_SET_USER_MAX_SPEED:
          attachment = (MessageAttachment) msg.obj;
          // This value has already been range-checked and offset by setUserMaxSpeedOfNormalMode.
          // R3H cars take it as a power gear instead of a speed limit.
          float speed = (float) attachment.get("attachment.float");
          if (isModelR3H()) {
            // Both speed tasks get this handler as their store.
            addTask(new SetUserPowerGearTask(speed, this));
          } else {
            addTask(new SetUserMaxSpeedTask(speed, this));
          }
          break;

        case MSG_STOP_REFRESH:
          addTask(new StopRefreshDataTask(this));
          break;

        case MSG_REFRESH_PAGE:
          addTask(new RefreshPageTask(this));
          break;

        case MSG_SHOW_PAGE:
          AppLog.error(LOG_TAG, " ConnectedTaskHandler consume Message");
          attachment = (MessageAttachment) msg.obj;
          // This local shadows the currentPage field, which changes only after the task succeeds.
          PageType currentPage = (PageType) attachment.get("attachment.page.new");
          addTask(new SwitchPageTask(this, currentPage));
          break;

        case MSG_POLL_BASIC:
          addTask(new RefreshDataTask(this));
          break;
        case MSG_STANDBY:
          // Pending poll and check messages are dropped before standby, so no refresh or page task
          // is queued while the car is idle. startBasicPolling restarts the cycle when it leaves
          // standby.
          cancelDelayedTasks();
          // StandbyTask calls enterStandby inside its start and finishes immediately.
          addTask(new StandbyTask());
          break;
        case MSG_SET_HORIZONTAL_ALIGNMENT:
          attachment = (MessageAttachment) msg.obj;
          boolean enable = (boolean) attachment.get("attachment.boolean");
          addTask(new SetHorizontalAlignmentTask(enable));
          break;

        case MSG_SET_HIGH_BEAM:
          attachment = (MessageAttachment) msg.obj;
          boolean enableHighBeam = (boolean) attachment.get("attachment.boolean");
          addTask(new SetHighBeamStateTask(enableHighBeam));
          break;

        case MSG_SET_NAME:
          attachment = (MessageAttachment) msg.obj;
          // The written text is reported through updateName when the task finishes.
          addTask(WriteNameTask.create(profile, (String) attachment.get("attachment.string")));
          break;

        // Only the change message has a case here. MSG_CREATE_PASSWORD and MSG_VERIFY_PASSWORD do
        // not.
        case PasswordTask.MSG_CHANGE_PASSWORD:
          attachment = (MessageAttachment) msg.obj;
          // The strings are passed on unchecked, and PasswordTask.start validates them.
          addTask(new PasswordTask((String) attachment.get(PasswordTask.KEY_OLD_PASSWORD),
                  (String) attachment.get(PasswordTask.KEY_PASSWORD)));
          break;
        default:
          handled = false;
          break;
      }

      return handled;
    }

    private void cancelDelayedTasks() {
      // MSG_STANDBY and MSG_SHOW_PAGE are not removed here.
      handler.removeMessages(MSG_POLL_BASIC);
      handler.removeMessages(MSG_STOP_REFRESH);
      handler.removeMessages(MSG_REFRESH_PAGE);
    }

    @Override
    public void onDone() {
      if (currentTask instanceof IdleOrSlowAssistLockTask) {
        // Lock results go out under 10203 with notification, and updateLockStateInternal stores
        // them.
        listener.onResult(10203, ((IdleOrSlowAssistLockTask) currentTask).isLocked(), false);
      } else if (currentTask instanceof IdleOrStillLockTask) {
        listener.onResult(10203, ((IdleOrStillLockTask) currentTask).isLocked(), false);
      } else if (currentTask instanceof SetHeadLightStateTask) {
        listener.onResult(10204,
                ((SetHeadLightStateTask) currentTask).isEnabled(), false);

      } else if (currentTask instanceof SetHandlebarLightStateTask) {
        listener.onResult(10205,
                ((SetHandlebarLightStateTask) currentTask).isEnabled(), false);

      } else if (currentTask instanceof SetHighBeamStateTask) {
        listener.onResult(10226,
                ((SetHighBeamStateTask) currentTask).isEnabled(), false);
      } else if (currentTask instanceof SetUserMaxSpeedTask) {

        // This undoes the +5 that setUserMaxSpeedOfNormalMode adds for FC71, so the reported
        // speed matches what the user asked for. For example, 25 is written to the device and 20
        // is reported. R3H never reaches this branch because it uses SetUserPowerGearTask.
        float speed = ((SetUserMaxSpeedTask) currentTask).getSpeed();
        // Only TYPE_2 carries the offset. TYPE_1 values are reported exactly as written.
        switch (modelInfo.speedAdjustmentFeature) {
          case TYPE_2:
            speed = speed - 5f;
            AppLog.debug(LOG_TAG, "adjust speed value to " + speed + " because of model");
            break;
          default:
            break;
        }
        listener.onResult(10210, speed, false);
      } else if (currentTask instanceof SetUserPowerGearTask) {
        float power = ((SetUserPowerGearTask) currentTask).getPower();
        // R3H power gear results go to key 10230, which getUserMaxSpeed reads back through
        // powerGear.
        listener.onResult(10230, power, false);
      } else if (currentTask instanceof SetHorizontalAlignmentTask) {
        listener.onResult(10225, ((SetHorizontalAlignmentTask) currentTask).isEnabled(),
                false);
      } else if (currentTask instanceof WriteNameTask) {
        // updateName comes from the base class and takes the same skipNotify flag as the update
        // methods here.
        updateName(((WriteNameTask) currentTask).getRequest().getText(), false);
      } else if (currentTask instanceof SwitchPageTask) {
        // The current page changes only after the switch task succeeds. A failed switch leaves
        // getPage() unchanged.
        currentPage = ((SwitchPageTask) currentTask).getTargetPage();
      } else if (currentTask instanceof RefreshDataTask) {
        // pollCount is decremented only on success. A failed RefreshDataTask is retried from
        // onError after 1000 ms without consuming a poll.
        if (--pollCount > 0) {
          // While polls remain, the next RefreshDataTask is queued one second after this one
          // finished.
          handler.sendEmptyMessageDelayed(MSG_POLL_BASIC, 1000);
        } else {
          // Both delays start at the same moment, so STOP_REFRESH comes at 2000 ms and
          // REFRESH_PAGE one second later.
          handler.sendEmptyMessageDelayed(MSG_REFRESH_PAGE, 2000 + 1000);
          handler.sendEmptyMessageDelayed(MSG_STOP_REFRESH, 1000 + 1000);
        }
      } else if (currentTask instanceof RefreshPageTask) {

        // RefreshPageTask reschedules itself every 3000 ms. The loop ends only when
        // cancelDelayedTasks removes MSG_REFRESH_PAGE on standby, or when the handler is
        // stopped.
        handler.sendEmptyMessageDelayed(MSG_REFRESH_PAGE, 2000 + 1000);

      } else if (currentTask instanceof ReadDeviceStandbyStateTask) {
        ReadDeviceStandbyStateTask standbyTask = (ReadDeviceStandbyStateTask) currentTask;
        // This local shadows the standby field.
        boolean standby = standbyTask.isStandby();
        AppLog.debug(LOG_TAG, "ConnectedTaskHandler onDone \u9065\u63a7\u5668\u662f\u5426\u5173\u95ed:" + standby);
        // Only a true result enters standby. A false result leaves the current standby flag
        // unchanged.
        if (standby) {
          enterStandby();
        }
      }
      // The base is called after the result has been handled.
      super.onDone();

    }

    @Override
    public void onError(int errorId) {
      // 10001 is the error notification key
      if (currentTask instanceof IdleOrSlowAssistLockTask) {
        // Lock errors with any other code send no event.
        switch (errorId) {
          case ResultCodes.SET_LOCK_STATE_FAILED:
            notifier.send(conn, 10001, 20207);
            break;
          case ResultCodes.LOCK_CONDITION_NOT_MET:
            notifier.send(conn, 10001, 20208);
            break;
        }

      } else if (currentTask instanceof IdleOrStillLockTask) {
        switch (errorId) {
          case ResultCodes.SET_LOCK_STATE_FAILED:
            notifier.send(conn, 10001, 20207);
            break;
          case ResultCodes.LOCK_CONDITION_NOT_MET:
            notifier.send(conn, 10001, 20208);
            break;
        }

      } else if (currentTask instanceof SetHeadLightStateTask) {
        // A light failure sends its code whatever errorId is.
        notifier.send(conn, 10001, 20204);

      } else if (currentTask instanceof SetHandlebarLightStateTask) {
        notifier.send(conn, 10001, 20205);

      } else if (currentTask instanceof SetHighBeamStateTask) {
        notifier.send(conn, 10001, 20211);
      } else if (currentTask instanceof SetUserMaxSpeedTask) {

        // Other speed error codes send no event. A failed SetUserPowerGearTask has no branch here,
        // so it sends none either.
        switch (errorId) {
          case ResultCodes.SET_USER_MAX_SPEED_FAILED:
            notifier.send(conn, 10001, 20203);
            break;
          case ResultCodes.SPEED_SETTING_CONDITION_NOT_MET:
            notifier.send(conn, 10001, 20209);
        }
      } else if (currentTask instanceof SetHorizontalAlignmentTask) {
        notifier.send(conn, 10001, 20206);
      } else if (currentTask instanceof WriteNameTask) {
        notifier.send(conn, 10001, 20109);
      } else if (currentTask instanceof SwitchPageTask) {
        // The error is only logged, and the page field stays as it was.
        AppLog.error(LOG_TAG, "SwitchPageTask gets error " + errorId);
      } else if (currentTask instanceof RefreshDataTask) {
        // A failed refresh is retried after 1000 ms, and pollCount keeps its current value.
        handler.sendEmptyMessageDelayed(MSG_POLL_BASIC, 1000);
      } else if (currentTask instanceof StopRefreshDataTask) {
        // Retried every second until it succeeds.
        handler.sendEmptyMessageDelayed(MSG_STOP_REFRESH, 1000);
      } else if (currentTask instanceof RefreshPageTask) {
        // A failed page refresh keeps the same 3000 ms cadence as a successful one.
        handler.sendEmptyMessageDelayed(MSG_REFRESH_PAGE, 2000 + 1000);
      } else if (currentTask instanceof ReadDeviceStandbyStateTask) {
        // A failed standby-state read is treated as standby.
        AppLog.debug(LOG_TAG, "ConnectedTaskHandler onError \u9065\u63a7\u5668\u662f\u5426\u5173\u95ed:" + standby);
        enterStandby();
      }

      // The base sees every error after the branch above has run.
      super.onError(errorId);
    }

    @Override
    protected String handlerName() {
      return "ConnectedTaskHandler";
    }

    @Override
    public PageType getPage() {
      // The tasks given this handler read state through these DeviceDataStore methods, which
      // return the outer car's fields.
      return currentPage;
    }

    @Override
    public float getSpeed() {
      // Not masked in standby, although resetStatusData has already set it to -1 by then.
      return speed;
    }

    @Override
    public WorkMode getWorkMode() {
      return workMode;
    }

    @Override
    public boolean isBasicDataEnabled() {
      AppLog.debug(LOG_TAG, "isBasicDataEnabled() returns " + basicDataEnabled);
      return basicDataEnabled;
    }

    @Override
    public boolean isBatteryDataEnabled() {
      return batteryDataEnabled;
    }

    @Override
    public boolean isSpeedDataEnabled() {
      return speedDataEnabled;
    }

    @Override
    public boolean isUpTimeDataEnabled() {
      return upTimeDataEnabled;
    }

    @Override
    public boolean isVoltageDataEnabled() {
      return voltageDataEnabled;
    }

    @Override
    public boolean isGestureDataEnabled() {
      return gestureDataEnabled;
    }

    @Override
    public void setBasicDataEnabled(boolean enabled) {
      AppLog.debug(LOG_TAG, "setBasicDataEnabled(" + enabled + ")");
      basicDataEnabled = enabled;
    }

    @Override
    public void setBatteryDataEnabled(boolean enabled) {
      batteryDataEnabled = enabled;
    }

    @Override
    public void setUpTimeDataEnabled(boolean enabled) {
      upTimeDataEnabled = enabled;
    }

    @Override
    public void setSpeedDataEnabled(boolean enabled) {
      speedDataEnabled = enabled;
    }

    @Override
    public void setVoltageDataEnabled(boolean enabled) {
      voltageDataEnabled = enabled;
    }

    @Override
    public void setGestureDataEnabled(boolean enabled) {
      gestureDataEnabled = enabled;
    }

    @Override
    public boolean isRefreshing() {
      return refreshingData;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
      refreshingData = refreshing;
    }

    @Override
    public void stop() {
      AppLog.debug(LOG_TAG, "MyLoggerExt ConnectedTaskHandler begin to stop ");
      // Data is reset before super.stop(), so listeners receive the cleared values while this
      // handler is still active.
      resetAllData();
      // The cleared values are sent out while the handler is still running.
      super.stop();
      AppLog.debug(LOG_TAG, "MyLoggerExt ConnectedTaskHandler stop ");
    }

  }

  /**
   * Both are created on first use and kept for the life of this car.
   */
  private ConnectingTaskHandler connectingHandler;
  private ConnectedTaskHandler connectedHandler;

  /**
   * skipNotify is true when called from ConnectingTaskHandler and false when called from
   * ConnectedTaskHandler.
   */
  private void dispatchReceivedCommand(TaskQueue.TaskListener listener, Command command, boolean skipNotify) {
    // Codes not listed here are ignored. Each cast relies on the parser producing the matching
    // command class for the code. Codes 0x35 and 0x37 both feed the power gear key 10230. Code
    // 0x39 also reports total distance when the frame is V2.
    switch (command.getCode()) {
      case 0x10:
        TextCommand10 textCommand10 = (TextCommand10) command;
        // The model text goes to updateModelInternal, which also loads the model config.
        listener.onResult(10223, textCommand10.getText(), skipNotify);
        break;

      case 0x13:
        VersionCommand13 versionCommand13 = (VersionCommand13) command;
        listener.onResult(10224, versionCommand13.getText(), skipNotify);
        break;

      case 0x14:
        ValueCommand14 valueCommand14 = (ValueCommand14) command;
        listener.onResult(10200, valueCommand14.getValue(), skipNotify);
        break;

      case 0x15:
        ValueCommand15 valueCommand15 = (ValueCommand15) command;
        listener.onResult(10201, valueCommand15.getValue(), skipNotify);
        break;

      case 0x16:
        ModeCommand16 modeCommand16 = (ModeCommand16) command;
        listener.onResult(10202, modeCommand16.getMode(), skipNotify);
        break;

      case 0x19:
        FlagCommand19 flagCommand19 = (FlagCommand19) command;
        // Uses the same key as the lock bit read from the component state at connect time.
        listener.onResult(10203, flagCommand19.isLocked(), skipNotify);
        break;

      case 0x1A:
        FlagCommand1A flagCommand1A = (FlagCommand1A) command;
        // applyValueByKey has no case for 10231, so this value is handled by the base class.
        listener.onResult(10231, flagCommand1A.isOff(), skipNotify);
        break;

      case 0x1B:
        StatusCommand1B statusCommand1B = (StatusCommand1B) command;
        // A single frame carries all three lights.
        listener.onResult(10204, statusCommand1B.isHeadLightOn(), skipNotify);
        listener.onResult(10205, statusCommand1B.isHandlebarLightOn(), skipNotify);
        listener.onResult(10226, statusCommand1B.isHighBeamOn(), skipNotify);
        break;

      case 0x20:
        LevelCommand20 levelCommand20 = (LevelCommand20) command;
        listener.onResult(10206, levelCommand20.getValue(), skipNotify);
        break;

      case 0x30:
        ReadingCommand30 readingCommand30 = (ReadingCommand30) command;
        listener.onResult(10212, readingCommand30.getValue(), skipNotify);
        break;

      case 0x31:
        ReadingCommand31 readingCommand31 = (ReadingCommand31) command;
        listener.onResult(10208, readingCommand31.getValue(), skipNotify);
        break;
      case 0x34:
        ReadingCommand34 readingCommand34 = (ReadingCommand34) command;
        listener.onResult(10210, readingCommand34.getValue(), skipNotify);
        break;
      case 0x35:
        ReadingCommand35 readingCommand35 = (ReadingCommand35) command;
        listener.onResult(10230, readingCommand35.getValue(), skipNotify);
        break;
      case 0x36:
        ReadingCommand36 readingCommand36 = (ReadingCommand36) command;
        // The cast to long is needed because the (long) cast for 10211 in applyValueByKey expects
        // a boxed Long, and an Integer or Float there would throw.
        listener.onResult(10211, (long) readingCommand36.getValue(), skipNotify);
        break;
      case 0x37:
        // 0x37 frames are parsed into the ReadingCommand35 class, the same class used for 0x35.
        ReadingCommand35 gearCommand = (ReadingCommand35) command;
        listener.onResult(10230, gearCommand.getValue(), skipNotify);
        break;

      case 0x39:
        FrameCommand39 frameCommand39 = (FrameCommand39) command;
        // The short value is stored under 10207 as distance. Only V2 frames also carry the long
        // total.
        listener.onResult(10207, frameCommand39.getShortValue(), skipNotify);
        if (frameCommand39.getVersion() == FrameCommand39.Version.V2) {
          listener.onResult(10211, frameCommand39.getLongValue(), skipNotify);
        }
        break;

      case 0x44:
        LongCommand44 longCommand44 = (LongCommand44) command;
        listener.onResult(10213, longCommand44.getValue(), skipNotify);
        break;

      case 0x50:
        ReadingCommand50 readingCommand50 = (ReadingCommand50) command;
        listener.onResult(10214, readingCommand50.getValue(), skipNotify);
        break;

      case 0x55:
        ReadingCommand55 readingCommand55 = (ReadingCommand55) command;
        listener.onResult(10215, readingCommand55.getValue(), skipNotify);
        break;

      case 0x56:
        ReadingCommand56 readingCommand56 = (ReadingCommand56) command;
        listener.onResult(10216, readingCommand56.getValue(), skipNotify);
        break;

      case 0x57:
        ReadingCommand57 readingCommand57 = (ReadingCommand57) command;
        listener.onResult(10217, readingCommand57.getValue(), skipNotify);
        break;
      case 0x5B:
        ReadingCommand5B readingCommand5B = (ReadingCommand5B) command;
        listener.onResult(10218, readingCommand5B.getValue(), skipNotify);
        break;
      case 0x60:
        SignedReadingCommand60 signedReadingCommand60 = (SignedReadingCommand60) command;
        listener.onResult(10219, signedReadingCommand60.getValue(), skipNotify);
        break;

      case 0x61:
        SignedReadingCommand61 signedReadingCommand61 = (SignedReadingCommand61) command;
        listener.onResult(10220, signedReadingCommand61.getValue(), skipNotify);
        break;

      case 0x63:
        SignedReadingCommand63 signedReadingCommand63 = (SignedReadingCommand63) command;
        // The raw int goes to 10221, where applyValueByKey casts it to int.
        listener.onResult(10221, signedReadingCommand63.getRaw(), skipNotify);
        break;

      case 0x64:
        SignedReadingCommand64 signedReadingCommand64 = (SignedReadingCommand64) command;
        listener.onResult(10222, signedReadingCommand64.getRaw(), skipNotify);
        break;
    }
  }

  @Override
  protected void applyValueByKey(int key, Object value, boolean skipNotify) {
    // The third argument is passed to the update methods as skipNotify. When it is true, the field
    // changes but no event is sent. Each value's runtime type must match the cast for its key, or
    // a ClassCastException is thrown.
    switch (key) {
      case 10223:
        updateModelInternal((String) value, skipNotify);
        break;

      case 10224:
        updateVersionInternal((String) value, skipNotify);
        break;

      case 10200:
        updateErrorCodeInternal((int) value, skipNotify);
        break;

      case 10201:
        updateWarningCodeInternal((int) value, skipNotify);
        break;

      case 10206:
        updateBatteryPercentInternal((int) value, skipNotify);
        break;

      case 10202:
        updateWorkModeInternal((WorkMode) value, skipNotify);
        break;

      case 10203:
        updateLockStateInternal((Boolean) value, skipNotify);
        break;

      case 10204:
        updateHeadLightInternal((Boolean) value, skipNotify);
        break;

      case 10205:
        updateHandlebarLightInternal((Boolean) value, skipNotify);
        break;

      case 10208:
        updateSpeedInternal((float) value, skipNotify);
        break;

      case 10207:
        updateDistanceInternal((int) value, skipNotify);
        break;

      case 10212:
        updateRemainingDistanceInternal((float) value, skipNotify);
        break;
      case 10210:
        updateUserMaxSpeedOfNormalModeInternal((float) value, skipNotify);
        break;
      case 10211:
        updateTotalDistanceInternal((long) value, skipNotify);
        break;
      case 10213:
        updateUpTimeInternal((long) value, skipNotify);
        break;
      case 10214:
        updateDrivingVoltageInternal((float) value, skipNotify);
        break;
      case 10215:
        updateCurrentOfSystemInternal((float) value, skipNotify);
        break;
      case 10216:
        updateCurrentOfLeftWheelInternal((float) value, skipNotify);
        break;
      case 10217:
        updateCurrentOfRightWheelInternal((float) value, skipNotify);
        break;
      case 10218:
        updatePowerInternal((float) value, skipNotify);
        break;
      case 10219:
        updatePitchAngleInternal((float) value, skipNotify);
        break;
      case 10220:
        updateRollAngleInternal((float) value, skipNotify);
        break;
      case 10221:
        updateSpeedOfPitchAngleInternal((int) value, skipNotify);
        break;
      case 10222:
        updateSpeedOfRollAngleInternal((int) value, skipNotify);
        break;
      case 10230:
        updatePowerGear((float) value, skipNotify);
        break;
      case 10225:
        updateHorizontalAlignmentInternal((boolean) value, skipNotify);
        break;
      case 10226:
        updateHighBeamInternal((Boolean) value, skipNotify);
        break;
      default:
        // Unlisted keys, such as 10231, are handled by the base class.
        super.applyValueByKey(key, value, skipNotify);
    }
  }

  /**
   * Nothing is stored here. Horizontal alignment is only passed on to listeners, so there is no
   * change check either.
   */
  private void updateHorizontalAlignmentInternal(boolean value, boolean skipNotify) {
    AppLog.debug(getLogTag(), "updateHorizontalAlignmentInternal(" + value + ", " + skipNotify + ")");
    if (!skipNotify) {
      notifier.send(this, 10225, value);
    }
  }

  /**
   * Each update method only stores and notifies when the value has changed. The sentinel for an
   * unknown value is -1, and -100000 for angles and angle speeds.
   */
  private void updatePitchAngleInternal(float value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updatePitchAngleInternal(" + value + ", " + skipNotify + ")");
    // Floats compare by value. A NaN reading never equals itself, so it is stored and notified
    // every time it arrives.
    if (pitchAngle != value) {
      pitchAngle = value;
      if (!skipNotify) {
        notifier.send(this, 10219, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateRollAngleInternal(float value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateRollAngleInternal(" + value + ", " + skipNotify + ")");
    if (rollAngle != value) {
      rollAngle = value;
      if (!skipNotify) {
        notifier.send(this, 10220, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateSpeedOfPitchAngleInternal(int value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateSpeedOfPitchAngleInternal(" + value + ", " + skipNotify + ")");
    if (speedOfPitchAngle != value) {
      speedOfPitchAngle = value;
      if (!skipNotify) {
        notifier.send(this, 10221, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateSpeedOfRollAngleInternal(int value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateSpeedOfRollAngleInternal(" + value + ", " + skipNotify + ")");
    if (speedOfRollAngle != value) {
      speedOfRollAngle = value;
      if (!skipNotify) {
        notifier.send(this, 10222, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateCurrentOfSystemInternal(float value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateCurrentOfSystemInternal(" + value + ", " + skipNotify + ")");
    if (currentOfSystem != value) {
      currentOfSystem = value;
      if (!skipNotify) {
        notifier.send(this, 10215, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateCurrentOfLeftWheelInternal(float value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateCurrentOfLeftWheelInternal(" + value + ", " + skipNotify + ")");
    if (currentOfLeftWheel != value) {
      currentOfLeftWheel = value;
      if (!skipNotify) {
        notifier.send(this, 10216, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateCurrentOfRightWheelInternal(float value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateCurrentOfRightWheelInternal(" + value + ", " + skipNotify + ")");
    if (currentOfRightWheel != value) {
      currentOfRightWheel = value;
      if (!skipNotify) {
        notifier.send(this, 10217, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }


  private void updateDrivingVoltageInternal(float value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateDrivingVoltageInternal(" + value + ", " + skipNotify + ")");
    if (drivingVoltage != value) {
      drivingVoltage = value;
      if (!skipNotify) {
        notifier.send(this, 10214, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateUpTimeInternal(long value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateUpTimeInternal(" + value + ", " + skipNotify + ")");
    if (upTime != value) {
      upTime = value;
      if (!skipNotify) {
        notifier.send(this, 10213, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateTotalDistanceInternal(long value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateTotalDistanceInternal(" + value + ", " + skipNotify + ")");
    if (totalDistance != value) {
      totalDistance = value;
      if (!skipNotify) {
        notifier.send(this, 10211, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }


  private void updateUserMaxSpeedOfNormalModeInternal(float value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateUserMaxSpeedOfNormalModeInternal(" + value + ", " + skipNotify + ")");
    // If the car reports 20 under 10210 twice, the second report changes nothing and sends
    // nothing.
    if (userMaxSpeedOfNormalMode != value) {
      userMaxSpeedOfNormalMode = value;
      if (!skipNotify) {
        notifier.send(this, 10210, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updatePowerGear(float powerGear, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updatePowerGear(" + powerGear + ", " + skipNotify + ")");
    // Key 10230 carries the power gear from both 0x35 and 0x37 frames and from
    // SetUserPowerGearTask results.
    if (this.powerGear != powerGear) {
      this.powerGear = powerGear;
      if (!skipNotify) {
        notifier.send(this, 10230, powerGear);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateWorkModeInternal(WorkMode mode, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateWorkModeInternal(" + mode + ", " + skipNotify + ")");
    // The switch only copies the enum value. A null mode maps to null, and resetAllData uses that
    // to clear the mode.
    WorkMode newMode = null;
    if (mode != null) {
      switch (mode) {
        case IDLE:
          newMode = WorkMode.IDLE;
          break;
        case POWER_ASSISTED:
          newMode = WorkMode.POWER_ASSISTED;
          break;
        case REMOTE_CONTROL:
          newMode = WorkMode.REMOTE_CONTROL;
          break;
        case RIDE:
          newMode = WorkMode.RIDE;
          break;
      }
    }

    // Enum values compare by identity, and null differs from every mode.
    if (workMode != newMode) {
      workMode = newMode;
      if (!skipNotify) {
        notifier.send(this, 10202, newMode);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  /**
   * Unlike the other updates, warning and error codes are stored and notified even when they have
   * not changed.
   */
  private void updateWarningCodeInternal(int warningCode, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateWarningCodeInternal(" + warningCode + ", " + skipNotify + ")");
    // Stored even when skipNotify is true.
    this.warningCode = warningCode;
    if (!skipNotify) {
      notifier.send(this, 10201, warningCode);
    }
  }

  private void updateErrorCodeInternal(int errorCode, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateErrorCodeInternal(" + errorCode + ", " + skipNotify + ")");
    this.errorCode = errorCode;
    if (!skipNotify) {
      notifier.send(this, 10200, errorCode);
    }
  }

  private void updateModelInternal(String model, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateModelInternal(" + model + ", " + skipNotify + ")");
    // A blank model or the same model is ignored, so the config lookup runs only once per distinct
    // model. If no config is found, modelInfo becomes null and modelName keeps its previous value.
    if (model.trim().length() == 0 || model.equals(this.model)) {
      AppLog.debug(LOG_TAG, "no change, do nothing");
      return;
    }

    this.model = model;
    // The lookup uses the raw model string exactly as the car sent it.
    this.modelInfo = CarModel.loadCarModelConfig(context, this.model);
    if (modelInfo != null) {
      this.modelName = modelInfo.modelShowName;
    }

    if (!skipNotify) {
      // Listeners get modelName, the display name from the config, not the raw model string.
      notifier.send(this, 10223, modelName);
    }
  }

  private void updateVersionInternal(String version, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateVersionInternal(" + version + ", " + skipNotify + ")");
    // Calling equals on the new value copes with a null previous version, so the first version
    // reported is always stored.
    if (!version.equals(this.version)) {
      this.version = version;
      if (!skipNotify) {
        notifier.send(this, 10224, version);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateBatteryPercentInternal(int percent, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateBatteryPercentInternal(" + percent + ", " + skipNotify + ")");
    // A report equal to the cached percent sends nothing. After exitStandby the cached value has
    // already been re-announced.
    if (batteryPercent != percent) {
      batteryPercent = percent;
      if (!skipNotify) {
        notifier.send(this, 10206, percent);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateLockStateInternal(Boolean locked, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateLockStateInternal(" + locked + ", " + skipNotify + ")");
    // Boxed Booleans are compared by reference here. Autoboxed true and false are the shared
    // Boolean.TRUE and Boolean.FALSE, so this works as a value test, with null unequal to both.
    if (lockState != locked) {
      lockState = locked;
      if (!skipNotify) {
        notifier.send(this, 10203, locked);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateSpeedInternal(float value, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateSpeedInternal(" + value + ", " + skipNotify + ")");
    // Standby has already reset speed to -1 through resetStatusData, so the first reading
    // afterwards always counts as a change.
    if (speed != value) {
      speed = value;
      if (!skipNotify) {
        notifier.send(this, 10208, value);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateDistanceInternal(int distance, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateDistanceInternal(" + distance + ", " + skipNotify + ")");
    if (this.distance != distance) {
      this.distance = distance;
      if (!skipNotify) {
        notifier.send(this, 10207, distance);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateRemainingDistanceInternal(float distance, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateRemainingDistanceInternal(" + distance + ", " + skipNotify + ")");
    if (remainingDistance != distance) {
      remainingDistance = distance;
      if (!skipNotify) {
        notifier.send(this, 10212, distance);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateHeadLightInternal(Boolean on, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateHeadLightInternal(" + on + ", " + skipNotify + ")");
    // Uses the same reference test as updateLockStateInternal.
    if (headLight != on) {
      headLight = on;
      if (!skipNotify) {
        notifier.send(this, 10204, on);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateHandlebarLightInternal(Boolean on, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateHandlebarLightInternal(" + on + ", " + skipNotify + ")");
    if (handlebarLight != on) {
      handlebarLight = on;
      if (!skipNotify) {
        notifier.send(this, 10205, on);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  private void updateHighBeamInternal(Boolean on, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updateHighBeamInternal(" + on + ", " + skipNotify + ")");
    if (highBeam != on) {
      highBeam = on;
      if (!skipNotify) {
        notifier.send(this, 10226, on);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  /**
   * This task enters standby and completes synchronously within start(). cancel() has nothing to
   * undo.
   */
  public static class StandbyTask extends BleTaskBase implements Task {

    @Override
    public void start() {
      AppLog.debug(LOG_TAG, "MyLoggerExt StandbyTask begin to execute ");
      ((SelfBalancingCar) connection).enterStandby();
      // The task completes inside start, so the chain can move on at once.
      callback.onDone();
      AppLog.debug(LOG_TAG, "MyLoggerExt StandbyTask  execute ");
    }

    @Override
    public boolean handleMessage(Message msg) {
      return false;
    }

    @Override
    public void cancel() {
      AppLog.debug(LOG_TAG, "MyLoggerExt StandbyTask  cancel ");
    }

    @Override
    protected String taskName() {
      return "StandbyTask";
    }
  }

  /**
   * This task resets every field and notifies, then completes synchronously.
   */
  public static class ClearAllDataTask extends BleTaskBase implements Task {

    @Override
    public void start() {
      ((SelfBalancingCar) connection).resetAllData();
      // By the time onDone runs, resetAllData has notified every field that changed.
      callback.onDone();
    }

    @Override
    public boolean handleMessage(Message msg) {
      return false;
    }

    @Override
    public void cancel() {
      //ignore
    }

    @Override
    protected String taskName() {
      return "ClearAllDataTask";
    }
  }

  /**
   * Listeners are told the cached values are unknown (-1 or null), but the fields themselves are
   * kept. exitStandby can then re-announce them, and the getters hide them while standby is true.
   * Status readings are reset for real by resetStatusData.
   */
  private void enterStandby() {
    // Set first, so any getter called while the events below are handled already returns the
    // standby values.
    standby = true;
    // resetStatusData clears the readings with events. The cached values below only get events.
    resetStatusData();
    // -1 or null is sent without touching batteryPercent, lockState or the light fields.
    notifyEvent(10206, -1);
    notifyEvent(10203, null);
    notifyEvent(10226, null);
    notifyEvent(10204, null);
    notifyEvent(10205, null);
    // This always sends the key 10210 sentinel, even for R3H, where the user max speed is read
    // from the power gear instead.
    notifyEvent(10210, -1f);
    // standby state
    notifyEvent(10227, true);
  }

  /**
   * This announces the values kept during standby in the same key order that enterStandby cleared
   * them, so the UI restores battery, lock, lights and max speed.
   */
  private void exitStandby() {
    // Cleared first, so the getters return the cached values again before the events go out.
    standby = false;

    notifyEvent(10227, false);
    notifyEvent(10206, batteryPercent);
    notifyEvent(10203, lockState);
    notifyEvent(10226, highBeam);
    notifyEvent(10204, headLight);
    notifyEvent(10205, handlebarLight);
    // Sent for R3H too, even though its getUserMaxSpeed reads powerGear instead.
    notifyEvent(10210, userMaxSpeedOfNormalMode);
  }

  private void resetStatusData() {
    // Every call passes skipNotify as false, so listeners hear each reading that changes, and the
    // error and warning codes always notify.
    updateCurrentOfLeftWheelInternal(-1, false);
    updateCurrentOfRightWheelInternal(-1, false);
    updateCurrentOfSystemInternal(-1, false);
    updateDistanceInternal(-1, false);
    updateTotalDistanceInternal(-1, false);
    updateDrivingVoltageInternal(-1, false);
    updateWarningCodeInternal(-1, false);
    updateErrorCodeInternal(-1, false);
    updatePowerInternal(-1, false);
    updateRemainingDistanceInternal(-1, false);
    updatePitchAngleInternal(-100000, false);
    updateRollAngleInternal(-100000, false);
    updateSpeedOfPitchAngleInternal(-100000, false);
    updateSpeedOfRollAngleInternal(-100000, false);
    updateSpeedInternal(-1, false);
    updateUpTimeInternal(-1, false);
    // The status reset uses IDLE, not null. resetAllData goes on to set null afterwards.
    updateWorkModeInternal(WorkMode.IDLE, false);
    // These flags change without sending any event.
    refreshingData = false;
    basicDataEnabled = false;
    batteryDataEnabled = false;
    speedDataEnabled = false;
    voltageDataEnabled = false;
    upTimeDataEnabled = false;
    gestureDataEnabled = false;
  }

  /**
   * standby is cleared first, so after a stop the getters no longer mask values. Unlike
   * enterStandby, this overwrites the cached battery, lock, light, mode, max speed and gear
   * fields, and notifies each one that changes.
   */
  private void resetAllData() {
    // Cleared first, so the getters stop masking before the resets run.
    standby = false;

    // Readings drop to their sentinels before the cached values below are reset.
    resetStatusData();
    updateBatteryPercentInternal(-1, false);
    updateLockStateInternal(null, false);
    updateHighBeamInternal(null, false);
    updateHeadLightInternal(null, false);
    updateHandlebarLightInternal(null, false);
    updateWorkModeInternal(null, false);
    updateUserMaxSpeedOfNormalModeInternal(-1, false);
    // -1 here, although the field started at 0.
    updatePowerGear(-1, false);
  }

  private void updatePowerInternal(float powerValue, boolean skipNotify) {
    AppLog.debug(LOG_TAG, "updatePowerInternal(" + powerValue + ", " + skipNotify + ")");
    if (power != powerValue) {
      power = powerValue;
      if (!skipNotify) {
        notifier.send(this, 10218, powerValue);
      }
    } else {
      AppLog.debug(LOG_TAG, "no change, do nothing");
    }
  }

  @Override
  public String toString() {
    // The hex identity hash tells apart two instances for the same car in logs.
    return "SelfBalancingCar(" + Integer.toHexString(hashCode()) + ", " + getName() + ")";
  }

  public void setHeadLight(boolean on) {
    AppLog.debug(LOG_TAG, "setHeadLight(" + on + ")");

    // When the light is already in the requested state, no command is sent, and the current state
    // is re-notified so the UI can settle. headLight must be non-null here, because comparing a
    // null Boolean with a boolean unboxes it and throws.
    if (headLight == on) {
      notifier.send(this, 10204, on);
    } else {
      // Removing a queued request first means a rapid toggle sends only the latest state.
      handler.removeMessages(MSG_SET_HEAD_LIGHT);
      // The requested state travels under "attachment.boolean", and the handler unboxes it.
      MessageAttachment attachment = new MessageAttachment();
      attachment.put("attachment.boolean", on);
      handler.sendMessage(handler.obtainMessage(MSG_SET_HEAD_LIGHT, attachment));
    }
  }

  public void setHandlebarLight(boolean on) {
    AppLog.debug(LOG_TAG, "setHandlebarLight(" + on + ")");

    // Same shape as setHeadLight, but with key 10205 and its own message code, so a pending
    // headlight request is not cancelled.
    if (handlebarLight == on) {
      notifier.send(this, 10205, on);
    } else {
      handler.removeMessages(MSG_SET_HANDLEBAR_LIGHT);
      MessageAttachment attachment = new MessageAttachment();
      attachment.put("attachment.boolean", on);
      handler.sendMessage(handler.obtainMessage(MSG_SET_HANDLEBAR_LIGHT, attachment));
    }
  }

  public void setHighBeam(boolean on) {
    AppLog.debug(LOG_TAG, "setHighBeam(" + on + ")");

    // The same rule applies to the high beam under key 10226.
    if (highBeam == on) {
      notifier.send(this, 10226, on);
    } else {
      handler.removeMessages(MSG_SET_HIGH_BEAM);
      MessageAttachment attachment = new MessageAttachment();
      attachment.put("attachment.boolean", on);
      handler.sendMessage(handler.obtainMessage(MSG_SET_HIGH_BEAM, attachment));
    }
  }

  public void setLocked(boolean locked) {
    AppLog.debug(LOG_TAG, "setLocked(" + locked + ")");

    // The same rule applies as for the lights. When the lock is already in the requested state,
    // the current state is re-sent instead of a command. lockState must be non-null for the
    // comparison.
    if (lockState == locked) {
      // The cached lockState is re-sent, which holds the same value as the request.
      notifier.send(this, 10203, lockState);
    } else {
      // Only the newest lock request stays queued.
      handler.removeMessages(MSG_SET_LOCKED);
      MessageAttachment attachment = new MessageAttachment();
      attachment.put("attachment.boolean", locked);
      handler.sendMessage(handler.obtainMessage(MSG_SET_LOCKED, attachment));
    }
  }

  /**
   * This returns -1, the unknown sentinel, while in standby, without clearing the cached percent.
   */
  public int getBatteryPercent() {
    if (standby) {
      return -1;
    } else {
      return batteryPercent;
    }
  }

  /**
   * 该车型,版本,是否支持该功能?
   * true 支持
   * false 不支持
   *
   * @return 是否支持抬轮出行
   */
  public boolean isLiftSpeedSupported() {
    // Any exception, such as a missing model config or version, ends in the catch and returns
    // false.
    try {
      boolean canLiftSpeed;
      canLiftSpeed = getModelInfo().speedLift;

      String versionName = getVersion().replaceAll("\\.", "");

      String modelName = getModelName();
      AppLog.debug(LOG_TAG, "FragmentMainDeviceSetting isLiftSpeed modelName = " + modelName + ","
              + "versionName = " + versionName + ","
              + "canLiftSpeed = " + canLiftSpeed);
      if (!canLiftSpeed) {
        return false;
      }

      boolean isLiftSpeedType;
      // Z3 needs version "1003", while R5 and every other model need "1002". Any other version is
      // refused.
      if (TextUtils.equals(modelName, "Z3")) {
        isLiftSpeedType = TextUtils.equals(versionName, "1003");
      } else if (TextUtils.equals(modelName, "R5")) {
        isLiftSpeedType = TextUtils.equals(versionName, "1002");
      } else {
        isLiftSpeedType = TextUtils.equals(versionName, "1002");
      }
      return isLiftSpeedType;
    } catch (Exception e) {
      AppLog.debug(LOG_TAG, "isLiftSpeed err : " + e);
    }
    return false;
  }

  public boolean isModelR3H() {
    String modelName = getModelName();
    // This is a case-insensitive match. A blank or null name is never R3H.
    return !AppUtils.isBlank(modelName) && modelName.equalsIgnoreCase("R3H");
  }

  public float getMaxSpeedOfNormalMode() {
    // This returns 0 when the model is unknown. Car types other than R3 and FC71 throw.
    if (modelInfo == null || modelInfo.speedAdjustmentFeature == null) {
      return 0;
    }

    switch (modelInfo.speedAdjustmentFeature) {
      case TYPE_1:
        // The int limits from resources are widened to float.
        return maxSpeedOfNormalMode1;
      case TYPE_2:
        return maxSpeedOfNormalMode2;
      default:
        throw new RuntimeException();
    }
  }

  /**
   * modelInfo and carType must be set. There is no null guard here, unlike
   * getMaxSpeedOfNormalMode.
   */
  public float getMinSpeedOfNormalMode() {
    // The limit pair is chosen by speedAdjustmentFeature, in the same way as in
    // getMaxSpeedOfNormalMode.
    switch (modelInfo.speedAdjustmentFeature) {
      case TYPE_1:
        return minSpeedOfNormalMode1;

      case TYPE_2:
        return minSpeedOfNormalMode2;

      default:
        throw new RuntimeException();
    }
  }

  /**
   * Checks the requested speed against the model's range, adds the model's offset where one
   * applies, and queues MSG_SET_USER_MAX_SPEED. The handler then picks the power gear task for R3H
   * and the speed task for the other models.
   */
  public void setUserMaxSpeedOfNormalMode(float speed) {
    AppLog.debug(LOG_TAG, "setUserMaxSpeedOfNormalMode(" + speed + ")");
    // modelInfo is needed here, because without it the range check throws from
    // getMinSpeedOfNormalMode.
    float maxSpeedOfNormalMode = getMaxSpeedOfNormalMode();
    // Lift-speed support allows one extra unit above the model maximum. For example, with a
    // minimum of 6 and a maximum of 20, the accepted range is 6 to 21 inclusive.
    float maxSpeed
            = isLiftSpeedSupported()
            ? maxSpeedOfNormalMode + 1 : maxSpeedOfNormalMode;

    // An out-of-range value, or NaN, sends error 20200 under key 10001, and no command is queued.
    if (!(speed >= getMinSpeedOfNormalMode() && speed <= maxSpeed)) {
      // For example, with a range of 6 to 20 and no lift support, 21 is refused here.
      notifier.send(this, 10001, 20200);
      return;
    }

    // Pending requests are dropped only after validation passes, so a refused call leaves an
    // earlier valid request queued.
    handler.removeMessages(MSG_SET_USER_MAX_SPEED);
    switch (modelInfo.speedAdjustmentFeature) {
      // TYPE_1 values are sent unchanged.
      case TYPE_1:
        break;
      case TYPE_2:
        if (!isModelR3H()) {
          // The device is sent the user's value plus 5 for FC71 cars that are not R3H. The
          // ConnectedTaskHandler subtracts the same 5 when SetUserMaxSpeedTask completes, so
          // listeners see the value the user picked. For example, the user picks 20, the device
          // gets 25, and 20 is reported. Change both places together.
          speed = speed + 5;
        }
        // R3H keeps its value as given, because the handler turns it into a power gear.
        AppLog.debug(LOG_TAG, "adjust speed value to " + speed + " because of model");
        break;
    }
    MessageAttachment attachment = new MessageAttachment();
    attachment.put("attachment.float", speed);
    // The value in the message already includes any offset.
    handler.sendMessage(handler.obtainMessage(MSG_SET_USER_MAX_SPEED, attachment));
  }

  public void setHorizontalAlignment(boolean on) {
    AppLog.debug(LOG_TAG, "setHorizontalAlignment(" + on + ")");
    // There is no same-state shortcut here, so every call sends and replaces any pending request.
    handler.removeMessages(MSG_SET_HORIZONTAL_ALIGNMENT);
    MessageAttachment attachment = new MessageAttachment();
    attachment.put("attachment.boolean", on);
    handler.sendMessage(handler.obtainMessage(MSG_SET_HORIZONTAL_ALIGNMENT, attachment));
  }

  public float getSpeed() {
    // Not masked in standby, unlike the battery and light getters.
    return speed;
  }

  public int getDistance() {
    // -1 until a 0x39 frame arrives, and again after resetStatusData.
    return distance;
  }

  private float getUserMaxSpeedOfNormalMode() {
    // Returns -1 in standby, matching the sentinel that enterStandby announced for 10210.
    if (standby) {
      return -1;
    } else {
      return userMaxSpeedOfNormalMode;
    }
  }

  private float getPowerGear() {
    if (standby) {
      return -1;
    } else {
      return powerGear;
    }
  }

  /**
   * For R3H the user max speed is reported from the power gear. Both sources return -1 while in
   * standby.
   */
  public float getUserMaxSpeed() {
    if (isModelR3H()) {
      return getPowerGear();
    } else {
      return getUserMaxSpeedOfNormalMode();
    }
  }

  public boolean isStandby() {
    return standby;
  }

  public float getMaxPower() {
    // Widened from the integer resource loaded in the constructor.
    return maxPower;
  }

  public float getPower() {
    // Not masked in standby, because resetStatusData has already set it to -1.
    return power;
  }

  /**
   * The lights read as false while in standby. The stored values are kept for exitStandby.
   */
  public Boolean isHighBeam() {
    return standby ? Boolean.FALSE : highBeam;
  }

  public Boolean isHeadLight() {
    return standby ? Boolean.FALSE : headLight;
  }

  public Boolean isHandlebarLight() {
    return standby ? Boolean.FALSE : handlebarLight;
  }

  public float getDrivingVoltage() {
    return drivingVoltage;
  }

  public float getCurrentOfSystem() {
    return currentOfSystem;
  }

  public float getPitchAngle() {
    return pitchAngle;
  }

  public float getRollAngle() {
    return rollAngle;
  }

  public int getSpeedOfPitchAngle() {
    return speedOfPitchAngle;
  }

  public int getSpeedOfRollAngle() {
    return speedOfRollAngle;
  }

  public long getUpTime() {
    return upTime;
  }

  public void showGestureInformationPage() {
    AppLog.debug(LOG_TAG, "showGestureInformationPage()");
    showPage(PageType.GESTURE);
  }

  public void showVoltageInformationPage() {
    AppLog.debug(LOG_TAG, "showVoltageInformationPage()");
    showPage(PageType.VOLTAGE);
  }

  public void showUpTimeInformationPage() {
    AppLog.debug(LOG_TAG, "showUpTimeInformationPage()");
    showPage(PageType.UP_TIME);
  }

  @Override
  public String getAddress() {
    return address;
  }

  public String getId() {
    // The Bluetooth address doubles as the id.
    return getAddress();
  }

  public int getState() {
    // getStatus comes from the base class.
    return getStatus();
  }

  public void connect() {
    connectGatt();
  }

  public void disconnect() {
    disconnectGatt();
  }

  public long getTotalMileage() {
    // -1 until a total arrives in a 0x36 frame or a V2 0x39 frame.
    return totalDistance;
  }

  public String getSoftwareVersion() {
    // softwareRevision and hardwareRevision are fields of the base class.
    return softwareRevision;
  }

  public String getHardwareVersion() {
    return hardwareRevision;
  }

  public String getFirmwareVersion() {
    // The firmware version is the same string the car sends under 10224.
    return getVersion();
  }

  public String getBluetoothName() {
    return getName();
  }

  public String getDeviceName() {
    return getName();
  }

  /**
   * Writes the name to the car; listeners get 10004 once the car took it, or error 20109.
   */
  public void setDeviceName(String name) {
    // Unlike the other setters, earlier MSG_SET_NAME messages are not removed, so every call
    // results in its own write.
    MessageAttachment attachment = new MessageAttachment();
    attachment.put("attachment.string", name);
    handler.sendMessage(handler.obtainMessage(MSG_SET_NAME, attachment));
  }

  public void stopGestureInformation() {
    // Leaving the gesture page means switching back to the home page.
    showHomePage();
  }

  /**
   * The new password the car asked for at connect (10100); the connect chain writes it.
   */
  public void createPassword(String password) {
    // No old password is involved here, and sendPassword stores null for it. PasswordTask takes
    // this only while it waits after a state read that found no password.
    sendPassword(PasswordTask.MSG_CREATE_PASSWORD, null, password);
  }

  /**
   * The password the car asked for at connect (10101); the connect chain writes it.
   */
  public void verifyPassword(String password) {
    // PasswordTask takes this only while it waits after a state read that found a password.
    sendPassword(PasswordTask.MSG_VERIFY_PASSWORD, null, password);
  }

  /**
   * Changes the password of the connected car; refusals come back as 10001 with 20105 to 20108 or
   * 20212.
   */
  public void changePassword(String oldPassword, String newPassword) {
    // Runs as a new PasswordTask in the connected handler.
    sendPassword(PasswordTask.MSG_CHANGE_PASSWORD, oldPassword, newPassword);
  }

  private void sendPassword(int what, String oldPassword, String password) {
    MessageAttachment attachment = new MessageAttachment();
    // put accepts a null value, so create and verify messages carry a null old password.
    attachment.put(PasswordTask.KEY_OLD_PASSWORD, oldPassword);
    attachment.put(PasswordTask.KEY_PASSWORD, password);
    handler.sendMessage(handler.obtainMessage(what, attachment));
  }

  public void startUpdate(boolean showWarning) {
    // The firmware file name is derived from the car's software revision.
    startFirmwareUpdate(FirmwareUpdateChecker.getNewFirmwareFileName(softwareRevision));
  }

  public void cancelUpdate() {
    cancelFirmwareUpdate();
  }

  public BleConnection getConnectedDevice() {
    return this;
  }
}
