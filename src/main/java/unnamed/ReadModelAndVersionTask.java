/*
 * Reads the model-and-version characteristic of CarControlService; getModelAndVersion casts the
 * held spec and throws ClassCastException if that spec is another type.
 */
package unnamed;

public class ReadModelAndVersionTask extends ReadCharacteristicTask {

    public ReadModelAndVersionTask() {
        super(CarControlService.SERVICE_UUID, ModelAndVersionCharacteristic.CHARACTERISTIC_UUID,
                ResultCodes.READ_MODEL_AND_VERSION_FAILED);
    }

    @Override
    protected String taskName() {
        return "ReadModelAndVersionTask";
    }

    public ModelAndVersionCharacteristic getModelAndVersion() {
        return (ModelAndVersionCharacteristic) spec;
    }
}
