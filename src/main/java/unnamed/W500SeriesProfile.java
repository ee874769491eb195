package unnamed;

import java.util.ArrayList;
import java.util.List;

public class W500SeriesProfile extends Profile {
    public static final String W500_NAME = "YSIT-BTLE-W500-AP";
    public static final String W501_NAME = "YSIT-BTLE-W501-AP";
    public static final String FIRMWARE_NAME = "CHANGZHOU-SOUND-DRAGON-FW";
    public static final String FIRMWARE_NAME_ALT = "CHANGZHOU-SOUND-DRAGON-FW";

    @Override
    protected List<Service2> createComponents() {
        // Components are returned to Profile in this order, with VendorService first.
        final List<Service2> components = new ArrayList<Service2>();

        final VendorService vendorService = new VendorService();
        components.add(vendorService);

        components.add(new ServiceRegistry());
        components.add(new DeviceInfoService());



        components.add(new OadService());

        return components;
    }

    @Override
    protected List<VersionRequirement> createServices() {
        final List<VersionRequirement> services = new ArrayList<VersionRequirement>();
        // One requirement for each device name, both under the same firmware name.
        services.add(new VersionRequirement(FIRMWARE_NAME, W500_NAME));
        services.add(new VersionRequirement(FIRMWARE_NAME, W501_NAME));

        return services;
    }
}
