package unnamed;

/**
 * One row of DeviceListAdapter: a name, its value text, and whether the row's icon shows.
 */
public class DeviceMenuItem {

    private final String title;
    private final String url;
    private final boolean enabled;

    public DeviceMenuItem(String title, String url, boolean enabled) {
        this.title = title;
        this.url = url;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
