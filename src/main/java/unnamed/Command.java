/*
 * A coded message that reports its code and payload length, parses a frame, and encodes itself.
 */
package unnamed;

public interface Command {

    byte getCode();

    int getLength();

    void parse(byte[] bytes);

    byte[] toBytes();
}
