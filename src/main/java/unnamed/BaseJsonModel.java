/*
 * Base for models built from a JSONObject: loadJson keeps the object, then calls the subclass's
 * parseFields to fill its fields, and any JSONException is logged under the subclass's simple name
 * rather than rethrown.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonModel {

    public JSONObject json;
    protected String label;
    protected String tag = getClass().getSimpleName();

    public void setLabel(String label) {
        this.label = label;
    }

    public void loadJson(JSONObject json) {
        this.json = json;

        try {
            parseFields();
        } catch (JSONException e) {
            Log.e(tag, e.getMessage());
        }
    }

    abstract protected void parseFields() throws JSONException;

    public JSONObject getJson() {
        return json;
    }
}
