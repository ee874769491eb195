/*
 * Resolves paths under the external storage root. The availability checks read the mount state.
 * The create helpers require a writable mount, build root/subDir, create any missing folders and
 * throw on failure. The app-file helpers use the fixed APP_DIR folder, do not check the mount and
 * create nothing.
 */
package unnamed;

import android.os.Environment;

import java.io.File;

public class ExternalStorage {

    public static String TAG = ExternalStorage.class.getSimpleName();
    public static String APP_DIR = "Bralevan";

    /**
     * True only when storage is mounted read-write; a read-only mount returns false here but true
     * in isExternalStorageReadable.
     */
    public static boolean isExternalStorageAvailable() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Only the folder is created; the File returned for fileName is not created on disk, so
     * callers still have to create or write it.
     */
    public static File getOrCreateFile(String subDir, String fileName) throws Exception {

        if (!isExternalStorageAvailable()) {
            throw new Exception("external storage is not available for  write");
        }
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + subDir);
        // exists() is checked first because mkdirs returns false for a folder that already exists.
        if  (!folder.exists() && !folder.mkdirs()){
            throw new Exception("external storage can not make dictionary");

        }
        return new File(folder,fileName);
    }


    public static File getOrCreateDirectory(String subDir) throws Exception {

        if (!isExternalStorageAvailable()) {
            throw new Exception("external storage is not available for  write");
        }
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + subDir);
        if  (!folder.exists() && !folder.mkdirs()){
            throw new Exception("external storage can not make dictionary");

        }
        return folder;
    }

    public static boolean appFileExists(String fileName){
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_DIR);
        return new File(folder,fileName).exists();
    }

    public static File getAppFile(String fileName){
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_DIR);
        return new File(folder,fileName);
    }

}
