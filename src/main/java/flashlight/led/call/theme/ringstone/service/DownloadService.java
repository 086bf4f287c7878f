/*
 * Runs each theme download on its own thread, keyed by target path so that a START for a path
 * already in progress is ignored and a STOP can reach the running task. onStartCommand creates or
 * cancels tasks under the tasks lock; each task streams the URL into a temporary file, renames it
 * when complete, removes itself from the map and then reports to the static listener, which
 * belongs to whichever screen set it last.
 */
package flashlight.led.call.theme.ringstone.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import flashlight.led.call.theme.ringstone.lightalk.bean.ThemeItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads theme files and the theme config. An intent carries "action" (START or STOP), "save"
 * (the target directory) and "file" (the ThemeItem); the file is saved as save + name + "." + the
 * suffix of its url. Progress (0-100) and the result go to the one registered listener, from the
 * download thread.
 */
public class DownloadService extends Service {

    /**
     * Both callbacks run on the download thread, so a listener that touches views must move to the
     * main thread itself.
     */
    public interface DownloadListener {
        /**
         * path is the saved file; success is false when the download failed or was stopped.
         */
        void onComplete(String path, Boolean success);

        void onProgress(int progress);
    }

    private static DownloadListener downloadListener;

    /**
     * Running downloads by target path, so that STOP finds the one to cancel.
     */
    private final Map<String, DownloadTask> tasks = new HashMap<>();

    /**
     * The started intent carries no extras, so this only brings the service up and sets the
     * listener; each download needs its own START intent.
     */
    public static void start(Context context) {
        if (context instanceof DownloadListener) {
            setDownloadListener((DownloadListener) context);
        }
        context.startService(new Intent(context, DownloadService.class));
    }

    public static void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no "file" extra, starts and stops nothing.
        if (intent != null && intent.getSerializableExtra("file") != null) {
            String action = intent.getStringExtra("action");
            String saveDir = intent.getStringExtra("save");
            ThemeItem file = (ThemeItem) intent.getSerializableExtra("file");
            // The suffix is whatever follows the URL's last dot: url ".../neon.mp4", name "Neon"
            // and save "themes/" give "themes/Neon.mp4". save is concatenated as is, so it must
            // end with a separator.
            String[] split = file.getUrl().split("\\.");
            String path = saveDir + file.getName() + "." + split[split.length - 1];
            // The map is checked and updated under the same lock the task uses to remove itself,
            // so two STARTs for one path cannot both start a thread.
            synchronized (tasks) {
                DownloadTask task = tasks.get(path);
                if (TextUtils.equals(action, "START") && task == null) {
                    task = new DownloadTask(file.getUrl(), saveDir, path);
                    tasks.put(path, task);
                    new Thread(task).start();
                } else if (TextUtils.equals(action, "STOP") && task != null) {
                    task.cancel();
                }
            }
        }
        return START_NOT_STICKY;
    }

    private class DownloadTask implements Runnable {
        private String url;
        private String saveDir;
        private String path;
        /**
         * Both fields are volatile because cancel runs on the caller's thread while run reads them
         * on the download thread.
         */
        private volatile boolean cancelled = false;
        private volatile HttpURLConnection connection;

        private DownloadTask(String url, String saveDir, String path) {
            this.url = url;
            this.saveDir = saveDir;
            this.path = path;
        }

        /**
         * Disconnecting unblocks a read in progress; if the connection is not yet open, the flag
         * alone stops the task at its next check.
         */
        private void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        @Override
        public void run() {
            // Written to a temporary file first, so the target only exists once it is complete.
            File target = new File(path);
            File temp = new File(path + ".tmp");
            boolean success = false;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                new File(saveDir).mkdirs();
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (cancelled || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("download failed: " + url);
                }
                // This is -1 when the server sends no length; then no progress between 0 and 100
                // is reported.
                long total = connection.getContentLength();
                is = connection.getInputStream();
                fos = new FileOutputStream(temp);
                notifyProgress(0);
                byte[] buffer = new byte[1024 * 4];
                long done = 0;
                int last = 0;
                int len;
                while (!cancelled && (len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    done += len;
                    if (total > 0) {
                        // done is a long, so done * 100 cannot overflow; for example, 3,000,000 of
                        // 12,000,000 bytes gives 25.
                        int progress = (int) (done * 100 / total);
                        // Only rising values below 100 are sent, so 100 arrives only once the file
                        // is in place.
                        if (progress > last && progress < 100) {
                            last = progress;
                            notifyProgress(progress);
                        }
                    }
                }
                fos.close();
                fos = null;
                // The data is kept only if no cancel arrived and the rename succeeds; a stopped
                // download leaves no target file.
                success = !cancelled && temp.renameTo(target);
            } catch (Exception e) {
                Log.d("DownloadService", "download error: " + e.toString());
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
                // Always removes the partial file; after a successful rename there is nothing left
                // to delete.
                temp.delete();
            }
            // Removed before the listener runs, so a START issued from onComplete for the same
            // path starts a new task.
            synchronized (tasks) {
                tasks.remove(path);
            }
            if (success) {
                notifyProgress(100);
            }
            // Read once into a local so that a concurrent change of the listener cannot null it
            // between the check and the call.
            DownloadListener listener = downloadListener;
            if (listener != null) {
                listener.onComplete(path, success);
            }
        }

        private void notifyProgress(int progress) {
            DownloadListener listener = downloadListener;
            if (listener != null) {
                listener.onProgress(progress);
            }
        }
    }
}
