/*
 * Decides whether a connected BLE device needs a firmware update, and names the firmware file for
 * a device. shouldUpdate reads the three revision strings from the connection and finds the first
 * version requirement in the device's profile that matches them. It then compares the parsed
 * module and firmware versions against fixed targets.
 */
package unnamed;

import java.util.List;

public class FirmwareUpdateChecker
{
    private static final String SEPARATOR = "-";

    /**
     * Only the first matching requirement decides the result; if nothing matches, or the list is
     * empty, the result is false.
     */
    public static boolean shouldUpdate(BleConnection connection)
    {
        String firmwareVersion = connection.getFirmwareRevision();
        String softwareVersion = connection.getSoftwareRevision();
        String hardwareVersion = connection.getHardwareRevision();
        BleProfile profile = connection.getProfile();
        List<BleProfile.VersionRequirement> requirements = profile.getRequirements();
        for (BleProfile.VersionRequirement requirement : requirements)
        {
            if (requirement.matches(firmwareVersion, softwareVersion, hardwareVersion))
            {
                float newModuleVersion;
                // Exact equality with the requirement's module name, unlike the prefix checks in
                // getNewFirmwareFileName.
                if ("YSIT-BTLE-W500-AP".equals(requirement.getModuleName()))
                {
                    newModuleVersion = 1;
                }
                else
                {
                    newModuleVersion = 1.1f;
                }
                // The software revision is parsed as the firmware version, and the hardware
                // revision as the module version.
                float carFirmwareVersion = requirement.parseFirmwareVersion(softwareVersion);
                float carModuleVersion = requirement.parseModuleVersion(hardwareVersion);
                // True when new >= module and 3.1 >= firmware and at least one of them is strict.
                // Example: new 1.1, module 1.0, firmware 3.0 gives true. new 1.0, module 1.0,
                // firmware 3.1 gives false.
                return !(newModuleVersion < carModuleVersion) &&
                       !(3.1f < carFirmwareVersion) &&
                       (!(newModuleVersion <= carModuleVersion) || !(3.1f <= carFirmwareVersion));
            }
        }
        return false;
    }

    public static String getNewFirmwareFileName(String deviceName)
    {
        AppLog.debug("FirmwareUpdateChecker", "getNewFirmwareFileName(" + deviceName + ")");

        // Matches on the name's prefix. A name that starts with neither model throws
        // RuntimeException, and a null name throws NullPointerException here.
        if (deviceName.startsWith("YSIT-BTLE-W500-AP"))
        {
            return "W500_v1.0_20160423";

        }
        else if (deviceName.startsWith("YSIT-BTLE-W501-AP"))
        {
            return "W501_v1.2_20160531";
        }
        else
        {
            throw new RuntimeException();
        }
    }

    /**
     * Joins the text after the last '-' of each string with a dot, so "a-1" and "b-2" give "1.2";
     * a string without '-' is used whole.
     */
    public static String buildVersionString(String first, String second) {
        String[] firstParts = first.split(SEPARATOR);
        String[] secondParts = second.split(SEPARATOR);
        return firstParts[firstParts.length -1 ] + "." + secondParts[secondParts.length -1];
    }
}
