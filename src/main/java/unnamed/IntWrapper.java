/*
 * Wraps one int value, set by the constructor and read only through getValue.
 */
package unnamed;

public class IntWrapper {
    private int value;

    public IntWrapper(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
