/*
 * A string-keyed bag carried as Message.obj from the car's public methods to its handler. get
 * returns Object, so each reader casts to the type that was put under that key.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain HashMap store with no synchronization.
 */
public class MessageAttachment{

    public static final String KEY_BOOLEAN = "attachments.key.boolean";
    public static final String KEY_STRING = "attachments.key.string";

    private Map<String,Object> attachments=new HashMap<String,Object>();

    public void put(String key, Object value) {
        // Null, empty or whitespace-only keys throw. Null values are accepted.
        if(key==null || key.trim().length()==0){
            // A key made only of spaces is refused too, because it is trimmed before the length
            // test.
            throw new RuntimeException("invalid key ["+key+"]");
        }
        attachments.put(key, value);
    }

    /**
     * Returns null both for a missing key and for a stored null.
     */
    public Object get(String key) {
        return attachments.get(key);
    }

}
