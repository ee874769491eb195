/*
 * Runs blocking GET requests through one shared OkHttpClient with a 10 s connect timeout and a 15
 * s read timeout. fetch is the common path: it executes the call and turns any non-2xx reply into
 * an IOException. The three public methods then read the body as a string, hand out its stream, or
 * copy it to a file with progress reports.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking HTTP calls to the helmet camera, made on the caller's worker thread. Timeouts end in
 * SocketTimeoutException, which the callers tell apart from other failures.
 */
public class OkHttpManager {

    private static OkHttpManager instance;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Synchronized so two threads asking at the same moment still share one instance and its
     * single client.
     */
    public static synchronized OkHttpManager getInstance() {
        if (instance == null) {
            instance = new OkHttpManager();
        }
        return instance;
    }

    private ResponseBody fetch(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            // The body is released before the throw, because no caller will ever receive it.
            response.close();
            throw new IOException("HTTP " + response.code() + " " + url);
        }
        return response.body();
    }

    public String fetchString(String url) throws IOException {
        // string() reads the whole body into memory and closes it.
        return fetch(url).string();
    }

    /** The caller closes the stream. */
    public InputStream fetchStream(String url) throws IOException {
        return fetch(url).byteStream();
    }

    /** Writes the file to dir/fileName, reporting the bytes written against Content-Length. */
    public void downloadFile(String url, File dir, String fileName, ProgressCallback callback) throws IOException {
        File file = new File(dir, fileName);
        try (ResponseBody body = fetch(url);
             InputStream in = body.byteStream();
             OutputStream out = new FileOutputStream(file)) {
            // contentLength is -1 when the reply gives no length, and onProgress then gets -1 as
            // the total.
            long total = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                // Called once for each chunk of up to 8192 bytes, so a 20000-byte file reports
                // 8192, 16384 and 20000.
                callback.onProgress(total, done);
            }
        } catch (IOException e) {
            // Failures, including a failed fetch, are reported through onFailure rather than
            // thrown, and the partial file is removed.
            file.delete();
            callback.onFailure(e);
            return;
        }
        // Reached only after every stream has closed without error.
        callback.onSuccess();
    }

    public interface ProgressCallback {
        void onSuccess();

        void onProgress(long totalSize, long finishedSize);

        void onFailure(Throwable error);
    }
}
