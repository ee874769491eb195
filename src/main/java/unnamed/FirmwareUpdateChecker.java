package unnamed;

import java.util.List;

public class FirmwareUpdateChecker
{
    private static final String SEPARATOR = "-";

    /**
     * Decides on the first requirement that matches. With no match or an empty list the result is
     * false.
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
                float firmwareNewVersion;
                // Exact equality with the requirement's module name, unlike the prefix checks in
                // getNewFirmwareFileName.
                if ("YSIT-BTLE-W500-AP".equals(requirement.getModuleName()))
                {
                    firmwareNewVersion = 1;
                }
                else
                {
                    firmwareNewVersion = 1.1f;
                }
                float firmwareRequiredMinVersion = requirement.parseFirmwareVersion(softwareVersion);
                float firmwareRequiredMaxVersion = requirement.parseModuleVersion(hardwareVersion);
                // True when new >= max and 3.1 >= min and at least one of them is strict. Example:
                // new 1.1, max 1.0, min 3.0 gives true. new 1.0, max 1.0, min 3.1 gives false.
                return !(firmwareNewVersion < firmwareRequiredMaxVersion) &&
                       !(3.1f < firmwareRequiredMinVersion) &&
                       (!(firmwareNewVersion <= firmwareRequiredMaxVersion) || !(3.1f <= firmwareRequiredMinVersion));
            }
        }
        return false;
    }

    public static String getNewFirmwareFileName(String deviceName)
    {
        AppLog.debug("FirmwareUpdateHelper", "getNewFirmwareFileName(" + deviceName + ")");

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
            // Names with neither prefix throw, with no message.
            throw new RuntimeException();
        }
    }

    /**
     * Joins the last "-" segment of each string. Example: "a-b-3" and "x-7" give "3.7". A string
     * without "-" is used whole.
     */
    public static String buildVersionString(String str1, String str2) {
        String[] direction = str1.split(SEPARATOR);
        String[] combination = str2.split(SEPARATOR);
        return direction[direction.length -1 ] + "." + combination[combination.length -1];
    }
}
