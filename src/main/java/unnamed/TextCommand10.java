/*
 * Text command with code 0x10 and a four-byte payload, so its frames are exactly five bytes long.
 */
package unnamed;

public class TextCommand10 extends TextCommand {

    public static final byte CODE = 0x10;

    @Override
    public byte getCode() {
        return CODE;
    }

    @Override
    public int getLength() {
        return 4;
    }

    public String getText() {
        return text;
    }
}
