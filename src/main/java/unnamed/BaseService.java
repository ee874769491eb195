/*
 * Builds characteristic objects for a service. Subclasses fill characteristicClasses with a
 * UUID-to-class map, and createCharacteristic instantiates from it.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BaseService implements Service {
    protected Map<UUID, Class> characteristicClasses = new HashMap();

    @Override
    public CharacteristicSpec createCharacteristic(UUID uuid) {
        // The class needs an accessible no-arg constructor. An unregistered UUID gives a null
        // class, so the NullPointerException is wrapped in a RuntimeException like any other
        // failure, and no null is returned.
        try {
            CharacteristicSpec result = (CharacteristicSpec) characteristicClasses.get(uuid).newInstance();
            result.setService(this);
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
