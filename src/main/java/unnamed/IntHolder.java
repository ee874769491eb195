/*
 * Wraps one int, set only in the constructor and read through getValue.
 */
package unnamed;

/**
 * INT保持器
 */
public class IntHolder {
    private int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
