/*
 * Describes a device profile: the services it needs and the version rules it accepts. The
 * constructor asks the subclass for both lists and indexes the services by UUID.
 * createCharacteristic then turns incoming CharacteristicData into a typed characteristic by
 * resolving the service and then the characteristic. isCompatible passes only when each listed
 * service is on the GATT connection and at least one VersionRequirement matches the version
 * strings.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BleProfile {
    protected static final String PROFILE_NAME = "BleProfile";
    protected List<VersionRequirement> requirements;
    protected List<Service> services;
    /**
     * If two services share a UUID, the later one wins here, while both stay in the services list.
     */
    protected Map<UUID, Service> servicesByUuid = new HashMap();

    protected abstract List<VersionRequirement> createRequirements();

    protected abstract List<Service> createServices();

    /**
     * The abstract factories run before any subclass field initializers, so their implementations
     * must not rely on the subclass's instance fields.
     */
    public BleProfile() {
        setup(createServices(), createRequirements());
    }

    private void setup(List<Service> services, List<VersionRequirement> requirements) {
        this.services = services;
        for (Service service : this.services) {
            this.servicesByUuid.put(service.getUuid(), service);
        }
        this.requirements = requirements;
    }

    public Service findService(UUID serviceUuid) {
        return this.servicesByUuid.get(serviceUuid);
    }

    /**
     * Returns null for null data or an unknown service UUID. For a BaseService, an unregistered
     * characteristic UUID throws instead of returning null. The parsed value is set last, so
     * parseValue sees the bytes.
     */
    public CharacteristicSpec createCharacteristic(CharacteristicData data) {
        if (data != null) {
            Service service = findService(data.serviceUuid);
            if (service != null) {
                CharacteristicSpec result = service.createCharacteristic(data.characteristicUuid);
                if (result != null) {
                    result.setValue(data.value);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The service check comes first and fails fast on the first absent UUID. An empty requirements
     * list therefore always yields false. The profileName argument is passed on to matches.
     */
    public boolean isCompatible(BleConnection connection, String profileName, String profileVersion, String firmwareVersion) {
        for (Service service : this.services) {
            if (connection.getGattConnection().getService(service.getUuid()) == null) {
                AppLog.error("BleProfile", "fail to find " + service.getUuid() + ", compatibility test fail");
                return false;
            }
        }
        // Requirements are alternatives: the first one that matches makes the profile compatible.
        for (VersionRequirement requirement : this.requirements) {
            if (requirement.matches(profileName, profileVersion, firmwareVersion)) {
                return true;
            }
        }
        return false;
    }

    public List<VersionRequirement> getRequirements() {
        return this.requirements;
    }

    public static class VersionRequirement {
        private final String firmwareName;
        private final String moduleName;

        public VersionRequirement(String firmwareName, String moduleName) {
            this.firmwareName = firmwareName;
            this.moduleName = moduleName;
        }

        public String getFirmwareName() {
            return this.firmwareName;
        }

        public String getModuleName() {
            return this.moduleName;
        }

        /**
         * firmwareName is searched in profileVersion and moduleName in firmwareVersion, each
         * as "<item>-<number>". With firmwareName "P", the string "P-1.2" matches.
         */
        public boolean matches(String name, String profileVersion, String firmwareVersion) {
            return contains(profileVersion, this.firmwareName) && contains(firmwareVersion, this.moduleName);
        }

        private boolean contains(String src, String target) {
            return matcher(src, target).find();
        }

        /**
         * The item text is placed into the regex unescaped, and find searches anywhere in the
         * input. With item "P", "XP-3" matches and "P-1." captures "1.". A new Pattern is compiled
         * on every call.
         */
        private Matcher matcher(String input, String item) {
            return Pattern.compile(item + "-(\\d+\\.?\\d*)").matcher(input);
        }

        /**
         * Parses the number after firmwareName, so "X-2.5" with name "X" gives 2.5, and -1 when it
         * is absent.
         */
        public float parseFirmwareVersion(String input) {
            return parseVersion(input, this.firmwareName);
        }

        /**
         * Only the first occurrence counts. For "P-1.2 P-2.0" with item "P", the result is 1.2.
         */
        private float parseVersion(String input, String item) {
            Matcher m = matcher(input, item);
            if (m.find()) {
                return Float.parseFloat(m.group(1));
            }
            return -1.0f;
        }

        /**
         * Same parse, but for the number after moduleName.
         */
        public float parseModuleVersion(String input) {
            return parseVersion(input, this.moduleName);
        }
    }
}
