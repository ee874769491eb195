/*
 * Command base where parse(byte[]) and toBytes() always throw RuntimeException unless a subclass
 * overrides them.
 */
package unnamed;

/**
 * 告知命令Bytes操作是非法的实现类
 */
public abstract class AbstractBytePayload implements Command {
    @Override
    public void parse(byte[] value) {
        throw new RuntimeException();
    }

    @Override
    public byte[] toBytes() {
        throw new RuntimeException();
    }
}
