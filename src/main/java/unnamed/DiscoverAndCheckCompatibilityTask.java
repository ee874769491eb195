package unnamed;

/**
 * Discovers services, then reads the hardware, firmware and software revisions, then checks
 * compatibility. On a mismatch it refreshes the cache once and starts over.
 */
public class DiscoverAndCheckCompatibilityTask extends SingleTask {

    private String hardwareRevision;
    private String firmwareRevision;
    private String softwareRevision;
    private boolean refreshed;

    private static boolean sForceIncompatible;

    @Override
    public void start() {
        executeTask(new DiscoverTask(), 0);
    }

    @Override
    public void onDone() {
        switch (stage) {
            case 0:
                executeTask(new ReadHardwareRevisionTask(), 1);
                break;
            case 1:
                hardwareRevision = ((ReadHardwareRevisionTask)task).getRevision().getStringValue();
                executeTask(new ReadFirmwareRevisionTask(), 2);
                break;
            case 2:
                firmwareRevision = ((ReadFirmwareRevisionTask)task).getRevision().getStringValue();
                executeTask(new ReadSoftwareRevisionTask(), 3);
                break;
            case 3:
                softwareRevision = ((ReadSoftwareRevisionTask)task).getSoftwareRevision().getStringValue();
                // sForceIncompatible is shared by all instances. When set, it forces this branch
                // once and is then cleared.
                if (sForceIncompatible || !connection.getProfile().isCompatible(connection, hardwareRevision, firmwareRevision, softwareRevision)) {
                    sForceIncompatible = false;
                    AppLog.warn("DiscoverAndCheckCompatibilityTask", "incompatible device(harware revision=" + hardwareRevision + ", firmware revision=" + firmwareRevision + ", software revision=" + softwareRevision + ")");
                    // Only one refresh is allowed per task, so a second mismatch fails with
                    // 100015.
                    if (refreshed) {
                        callback.onError(100015);
                    } else {
                        AppLog.debug("DiscoverAndCheckCompatibilityTask", "try to refresh ble cache");
                        refreshed = true;
                        if (connection.getGattConnection().refreshCache()) {
                            AppLog.debug("DiscoverAndCheckCompatibilityTask", "refresh ble cache done");
                            // Restarts at stage 0, so all three revisions are read again after the
                            // refresh.
                            executeTask(new DiscoverTask(), 0);
                        } else {
                            AppLog.debug("DiscoverAndCheckCompatibilityTask", "refresh ble cache failure");
                            callback.onError(100015);
                        }
                    }
                } else {
                    callback.onDone();
                }
                break;
        }
    }

    @Override
    public void onError(int requestCode) {
        // Every child failure is reported as 100004, and the child's own code is not passed on.
        callback.onError(ResultCodes.DISCOVER_FAILED);
    }

    @Override
    protected String taskName() {
        return "DiscoverAndCheckCompatibilityTask";
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }
}
