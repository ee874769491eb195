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
        // Components are returned to BleProfile in this order, with DataService first.
        final List<Service> components = new ArrayList<Service>();

        final DataService vendorService = new DataService();
        components.add(vendorService);

        components.add(new CarControlService());
        components.add(new DeviceInfoService());



        components.add(new OadService());

        return components;
    }

    @Override
    protected List<VersionRequirement> createRequirements() {
        final List<VersionRequirement> services = new ArrayList<VersionRequirement>();
        // One requirement for each device name, both under the same firmware name.
        services.add(new VersionRequirement(FIRMWARE_NAME, W500_NAME));
        services.add(new VersionRequirement(FIRMWARE_NAME, W501_NAME));

        return services;
    }
}
