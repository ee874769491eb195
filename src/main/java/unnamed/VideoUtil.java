/*
 * Holds live-stream constants and helpers for external storage and the public Movies folder.
 */
package unnamed;

import android.os.Environment;

import java.io.File;

public class VideoUtil {

    private static final String TAG = "VideoUtil";
	/**
	 * Video width and height in pixels, both 400.
	 */
	public static final int VIDEO_WIDTH = 400;
	public static final int VIDEO_HEIGHT = 400;
	// video streaming resource paths
	public static final String MJPEG_PATH = "/cgi-bin/liveMJPEG";
	/**
	 * The paths are plain strings; callers join them to a host themselves.
	 */
	public static final String STATIC_MJPEG_PATH = "/cgi-bin/staticMJPEG";
	public static final String RTSP_V1_PATH = "/liveRTSP/v1";
	public static final String RTSP_AV1_PATH = "/liveRTSP/av1";
	public static final String RTSP_AV2_PATH = "/liveRTSP/av2";
	public static final String RTSP_AV4_PATH = "/liveRTSP/av4";

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only full read-write mounting counts as true.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount also counts as true here.
        return Environment.MEDIA_MOUNTED.equals(state)
                ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static File getMoviesDirectory(String directory){
        // Puts the given subfolder under the public Movies directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), directory);
        if (!file.exists()) {
            // The result of mkdirs is not checked, so the File is returned whether or not it was
            // created.
            file.mkdirs();
        }
        return file;
    }

    public static boolean movieFileExists(String fileName) {
        // Looks in the Movies root itself, not in any subfolder made by getMoviesDirectory.
        File file = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), fileName);
        return file.exists();
    }
}
