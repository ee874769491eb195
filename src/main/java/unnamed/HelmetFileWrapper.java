/*
 * Lets a HelmetFile serve as a Glide cache Key. equals compares id, path, name, title, time and
 * size. hashCode hashes the same fields except name. updateDiskCacheKey feeds only that hash into
 * the disk-cache digest.
 */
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
        // False unless both sides are wrappers with non-null files; then id, path, name, title and
        // time must each be non-blank on both sides and equal, and sizes must match.
        if (o instanceof HelmetFileWrapper && file != null && ((HelmetFileWrapper) o).file != null) {
            HelmetFile otherFile = ((HelmetFileWrapper) o).file;
            if (!AppUtils.isBlank(otherFile.getId()) && !AppUtils.isBlank(file.getId())
                    && !AppUtils.isBlank(otherFile.getPath()) && !AppUtils.isBlank(file.getPath())
                    && !AppUtils.isBlank(otherFile.getName()) && !AppUtils.isBlank(file.getName())
                    && !AppUtils.isBlank(otherFile.getTitle()) && !AppUtils.isBlank(file.getTitle())
                    && !AppUtils.isBlank(otherFile.getTime()) && !AppUtils.isBlank(file.getTime())
                    && file.getId().equals(otherFile.getId())
                    && file.getPath().equals(otherFile.getPath())
                    && file.getName().equals(otherFile.getName())
                    && file.getTime().equals(otherFile.getTime())
                    && file.getTitle().equals(otherFile.getTitle())
                    && file.getSize() == otherFile.getSize()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (file != null) {
            // Name is left out, which still keeps equal wrappers on equal hashes; e.g. id "a",
            // size 5, title "t" start the string as "a5t", then path and time follow.
            String param = file.getId()+file.getSize()+file.getTitle()
                    +file.getPath()+file.getTime();
            return param.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) throws UnsupportedEncodingException {
        int hashCode = hashCode();
        // Writes a 32-byte array: the hash big-endian in the first four bytes, zeros after.
        digest.update(ByteBuffer.allocate(32).putInt(hashCode).array());
    }
}
