/*
 * Base for API calls: each subclass gives a path, while params, the HTTP method (GET unless
 * changed) and two base URLs are shared.
 */
package unnamed;

import org.json.JSONObject;

public abstract class ApiRequest {

    /**
     * Holds the simple name of the runtime subclass.
     */
    protected final String tag = getClass().getSimpleName();

    public static final String BASE_URL = "http://api.service-primary.example/api/v1/";
    public static final String BACKUP_URL = "http://api.service-backup.example/api/v1/";

    public JSONObject params = new JSONObject();

    public String method = "GET";

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public abstract String getPath();

    /**
     * Does nothing here; subclasses may override it.
     */
    public void prepare() {

    }
}
