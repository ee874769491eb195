package unnamed;

import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.HelmetFile;
import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class HelmetFileWrapper implements Key {

    private HelmetFile file;

    public HelmetFileWrapper(HelmetFile file) {
        this.file = file;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof HelmetFileWrapper && file != null && ((HelmetFileWrapper) o).file != null) {
            HelmetFile file1 = ((HelmetFileWrapper) o).file;
            // A blank id, path, name, title or time on either side gives false, so files sharing a
            // blank field never compare equal.
            if (!AppUtils.isBlank(file1.getId()) && !AppUtils.isBlank(file.getId())
                    && !AppUtils.isBlank(file1.getPath()) && !AppUtils.isBlank(file.getPath())
                    && !AppUtils.isBlank(file1.getName()) && !AppUtils.isBlank(file.getName())
                    && !AppUtils.isBlank(file1.getTitle()) && !AppUtils.isBlank(file.getTitle())
                    && !AppUtils.isBlank(file1.getTime()) && !AppUtils.isBlank(file.getTime())
                    && file.getId().equals(file1.getId())
                    && file.getPath().equals(file1.getPath())
                    && file.getName().equals(file1.getName())
                    && file.getTime().equals(file1.getTime())
                    && file.getTitle().equals(file1.getTitle())
                    && file.getSize() == file1.getSize()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (file != null) {
            // Name is left out, though equals checks it. Concatenation turns a null field into the
            // text "null".
            String param = file.getId()+file.getSize()+file.getTitle()
                    +file.getPath()+file.getTime();
            return param.hashCode();
        }
        // Without a file, this falls back to the identity hash.
        return super.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest diagest) throws UnsupportedEncodingException {
        int hashCode = hashCode();
        // Only the first 4 bytes are written, big-endian. The other 28 bytes of the 32-byte buffer
        // stay zero and are digested too.
        diagest.update(ByteBuffer.allocate(32).putInt(hashCode).array());
    }
}
