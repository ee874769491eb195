/*
 * Holds what every characteristic shares: the service it belongs to and its raw bytes. Storing
 * bytes through setValue runs the subclass's parseValue, which fills that subclass's typed fields.
 */
package unnamed;

public abstract class BaseCharacteristic implements CharacteristicSpec {
    protected Service service;
    protected byte[] value;

    protected abstract void parseValue();

    public BaseCharacteristic() {
    }

    public BaseCharacteristic(byte[] value) {
        setValue(value);
    }

    @Override
    public void setService(Service service) {
        this.service = service;
    }

    @Override
    public Service getService() {
        return this.service;
    }

    @Override
    public byte[] getValue() {
        return this.value;
    }

    @Override
    public void setValue(byte[] value) {
        this.value = value;
        parseValue();
    }

    @Override
    public String toString() {
        return "Characteristic(UUID:" + getUuid() + ")";
    }
}
