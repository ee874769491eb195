/*
 * A device name string of the data service, read through getText.
 */
package unnamed;

import java.util.UUID;

public class NameCharacteristic extends StringCharacteristic {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00009f06-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public String getText() {
        return this.stringValue;
    }

    public void setText(String text) {
        // Encoded in the platform default charset. Since parseValue is skipped, getText keeps the
        // old text.
        this.value = text.getBytes();
    }
}
