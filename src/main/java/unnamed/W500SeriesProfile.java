/*
 * Defines a BLE profile by giving the base class its list of services and its list of accepted
 * firmware and device name pairs. Each call builds new lists and new service objects.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class W500SeriesProfile extends BleProfile {
    public static final String W500_NAME = "YSIT-BTLE-W500-AP";
    public static final String W501_NAME = "YSIT-BTLE-W501-AP";
    public static final String FIRMWARE_NAME = "CHANGZHOU-SOUND-DRAGON-FW";
    public static final String FIRMWARE_NAME_ALT = "CHANGZHOU-SOUND-DRAGON-FW";

    @Override
    protected List<Service> createServices() {
        // Services are returned to BleProfile in this order, with DataService first.
        final List<Service> services = new ArrayList<Service>();

        services.add(new DataService());

        services.add(new CarControlService());
        services.add(new DeviceInfoService());



        services.add(new OadService());

        return services;
    }

    @Override
    protected List<VersionRequirement> createRequirements() {
        final List<VersionRequirement> requirements = new ArrayList<VersionRequirement>();
        // Both requirements use FIRMWARE_NAME and differ only in the device name constant.
        requirements.add(new VersionRequirement(FIRMWARE_NAME, W500_NAME));
        requirements.add(new VersionRequirement(FIRMWARE_NAME, W501_NAME));

        return requirements;
    }
}
