/*
 * Wraps one string, set only in the constructor and read through getText.
 */
package unnamed;

/**
 * 字符串保持器
 */
public class StringHolder {
    private String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getText() {
        return value;
    }
}
