/*
 * Reads the component-state characteristic of CarControlService; getComponentState casts the spec
 * held by the base task and throws ClassCastException if that spec is another type.
 */
package unnamed;

public class ReadComponentStateTask extends ReadCharacteristicTask {

    public ReadComponentStateTask() {
        super(CarControlService.SERVICE_UUID, ComponentStateCharacteristic.CHARACTERISTIC_UUID,
                ResultCodes.READ_COMPONENT_STATE_FAILED);
    }

    @Override
    protected String taskName() {
        return "ReadComponentStateTask";
    }

    public ComponentStateCharacteristic getComponentState() {
        return (ComponentStateCharacteristic) spec;
    }
}
