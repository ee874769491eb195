/*
 * Base for commands whose fixed-length payload, sized by the subclass's getLength, is decoded as a
 * string in the platform's default charset.
 */
package unnamed;

public abstract class TextCommand extends AbstractBytePayload {

    protected String text;

    @Override
    public void parse(byte[] bytes) {
        if (bytes == null || bytes.length != 1 + getLength() || bytes[0] != getCode()) {
            throw new IllegalArgumentException();
        }
        text = new String(bytes, 1, bytes.length - 1);
    }
}
