/*
 * An immutable holder for one device-list row: the constructor sets all three fields once, and the
 * getters only read them back.
 */
package unnamed;

/**
 * One row of DeviceListAdapter: a name, its value text, and whether the row's icon shows.
 */
public class DeviceMenuItem {

    private final String title;
    private final String value;
    private final boolean enabled;

    public DeviceMenuItem(String title, String value, boolean enabled) {
        this.title = title;
        this.value = value;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
