package unnamed;

/**
 * Every page except HOME has one data stream, switched by its own Set...DataEnabledTask.
 */
public enum PageType {
    HOME,                 // 首页
    BASIC,                // 基本信息界面
    BATTERY,              // 电池信息界面
    SPEED,                // 速度信息界面
    UP_TIME,
    VOLTAGE,              // 电压信息界面
    GESTURE,              // 体感信息界面
}
