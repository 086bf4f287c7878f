/*
 * Keeps the app's downloadable theme files and the theme list held in CallRecordManager up to
 * date. refreshConfig posts to the config endpoint on a background thread. When the server reports
 * a new list version, applyConfig has DownloadService fetch the list file, and its listener passes
 * the text to parseThemes, which adds records for unseen source URLs, drops records no longer
 * listed and then runs unlockExpiredThemes. When the request or download fails and no version was
 * ever stored, a built-in list is parsed instead. The "service_time" and "theme_version"
 * preferences carry state between these steps, and prepareDefaults copies a bundled video and
 * image into the per-type folders under the app's files directory.
 */
package flashlight.led.call.theme.ringstone.lightalk.download;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalnevan.base.net.HttpUtil;
import com.dalnevan.base.util.PrefUtil;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.application.MainApplication;
import flashlight.led.call.theme.ringstone.lightalk.bean.ThemeItem;
import flashlight.led.call.theme.ringstone.service.DownloadService;
import flashlight.led.call.theme.ringstone.util.NotificationHelper;
import flashlight.led.call.theme.ringstone.util.StatReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ******************(^_^)***********************<br>
 * <p>工具类</p> <br>
 * *********************************************************
 */
public class ThemeLoader {
    /**
     * Endpoint ConfigFetcher posts its JSON request to; it is public and non-final, and its
     * current value is read at each fetch.
     */
    public static String configUrl = "http://app.themes.example/rest/app/getAppConfig";

    /**
     * Root of all downloads: the app's internal files directory plus "download/". It is computed
     * when the class loads, through MainApplication.getInstance(), so the application instance
     * must exist before any ThemeLoader member is touched.
     */
    private static String baseDir = MainApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "download" + File.separator;
    /**
     * Each folder path ends with a separator, so ensureDownloaded and the copy helpers can append
     * a file name directly, e.g. gifDir + "Fire.gif".
     */
    public static String imgDir = baseDir + "img" + File.separator;
    public static String gifDir = baseDir + "gif" + File.separator;
    public static String videoDir = baseDir + "video" + File.separator;
    public static String configDir = baseDir + "config" + File.separator;

    /**
     * Raised by unlockExpiredThemes when at least one record unlocks; this class only ever sets it
     * to true, so clearing it is left to whoever reads it.
     */
    public static boolean themeChanged = false;

    /**
     * Returns true only when the item's file already exists under dirPath. A missing file starts
     * DownloadService and returns false, and so does a name that resolves outside dirPath, so
     * false means either not there yet or refused and callers must ask again later.
     */
    public static boolean ensureDownloaded(Context context, String dirPath, ThemeItem item) {
        // split takes a regex, so the dot is escaped; the last piece becomes the extension, e.g.
        // name "Fire" with a URL ending in ".gif" gives dirPath + "Fire.gif", while a URL with no
        // dot at all becomes its own suffix.
        String[] split = item.getUrl().split("\\.");
        String suffix = split[split.length - 1];
        File target = new File(dirPath + item.getName() + "." + suffix);
        // Keeps names such as "../x" from placing the file outside dirPath; nothing is started for
        // such an item.
        if (!isInsideDir(dirPath, target)) {
            return false;
        }
        // An existing file counts as complete; its size and content are not checked.
        if (target.exists()) {
            return true;
        } else {
            // The service gets the target folder under "save" and the whole item serialized under
            // "file"; the download runs there, not here.
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("action", "START");
            intent.putExtra("save", dirPath);
            Bundle data = new Bundle();
            data.putSerializable("file", item);
            intent.putExtras(data);
            // startService returns before the download runs; completion is reported through
            // DownloadService's listener, which is how applyConfig learns of it.
            context.startService(intent);
            return false;
        }
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes "..", "." and symbolic links, and
     * then compares prefixes. The separator appended to the base keeps a sibling such as
     * ".../gif2/a" from passing for ".../gif" by plain string prefix. Any IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideDir(String dirPath, File target) {
        try {
            String base = new File(dirPath).getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends the same "save" and "file" extras as ensureDownloaded, with action STOP, so the
     * service can match the stop to the download that the same folder and item started.
     */
    public static void cancelDownload(Context context, String dirPath, ThemeItem item) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("save", dirPath);
        intent.putExtra("action", "STOP");
        Bundle data = new Bundle();
        data.putSerializable("file", item);
        intent.putExtras(data);
        context.startService(intent);
    }

    /**
     * Copies the bundled defaults off the main thread and returns at once; nothing is reported
     * back, so callers cannot tell when or whether the copies finished.
     */
    public static void prepareDefaults(Context context) {
        new Thread(new DefaultResourceTask(context)).start();
    }

    /**
     * Holds the context only for resource access; runs the video copy, then the image copy.
     */
    private static class DefaultResourceTask implements Runnable {
        private Context context;

        private DefaultResourceTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Each copy catches its own exceptions, so a failed video copy still lets the image
            // copy run.
            copyDefaultVideo(context);
            copyDefaultImage(context);
        }
    }

    /**
     * Streams the raw resource in 4 KB chunks into videoDir/defaultvideo.mp4, creating the folder
     * first. Mode "rwd" makes each content write go synchronously to storage. Any failure is
     * printed and swallowed, and both streams are closed in finally whichever step failed.
     */
    private static void copyDefaultVideo(Context context) {
        RandomAccessFile fos = null;
        Resources resources = context.getResources();
        InputStream is = null;
        try {
            is = resources.openRawResource(R.raw.defaultvideo);
            File file = new File(videoDir);
            if (!file.exists()) {
                // mkdirs creates the whole chain, download/ included; its result is not checked,
                // so a failure shows up when the file is opened.
                file.mkdirs();
            }
            file = new File(videoDir, "defaultvideo.mp4");
            fos = new RandomAccessFile(file, "rwd");
            byte[] buffer = new byte[1024 * 4];
            int len = 0;
            // read returns -1 at end of stream; only the len bytes actually read are written, so a
            // short last chunk adds no stray bytes.
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        }
    }

    /**
     * Decodes the bundled image into a Bitmap and re-encodes it as JPEG at quality 100 into
     * imgDir/defaultimg.jpg; FileOutputStream replaces any earlier file. If decoding fails,
     * decodeResource returns null and the compress call throws, which the catch swallows.
     */
    private static void copyDefaultImage(Context context) {
        FileOutputStream fos = null;
        try {
            File file = new File(imgDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(imgDir, "defaultimg.jpg");
            fos = new FileOutputStream(file);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.defaultimg);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call starts its own thread running a fresh ConfigFetcher.
     */
    public static void refreshConfig(Context context) {
        new Thread(new ConfigFetcher(context)).start();
    }

    /**
     * Fetches the server config and falls back to the built-in theme list when the request or its
     * handling fails and no list version has ever been stored.
     */
    private static class ConfigFetcher implements Runnable {
        Context context;

        private ConfigFetcher(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // The device time is stored first so unlockExpiredThemes has a current time even when
            // the server never answers; applyConfig replaces it with the server's timestamp on
            // success.
            PrefUtil.putLong(context, "service_time", System.currentTimeMillis());
            // From here on the application context is used in place of the one passed in.
            Context context = MainApplication.getInstance().getApplicationContext();
            try {
                JSONObject reqObj = new JSONObject();
                // The request always sends version "0" with the package name; the version
                // comparison is made on the response, in applyConfig.
                reqObj.put("packageName", context.getPackageName());
                reqObj.put("version", "0");
                String result = HttpUtil.post(configUrl, reqObj.toString());
                // A null result from HttpUtil.post is treated as a failed request.
                if (result == null) {
                    // 出错时使用default值
                    if (TextUtils.isEmpty(PrefUtil.getString(context, "theme_version"))) {
                        // Built-in list in the same JSON array format as the downloaded one;
                        // parseThemes reads only sourceFile, fine, lockTime, name, previewImage
                        // and headPortrait from each entry.
                        String bufferRead = "[{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Light\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/ee466a6b-b3cf-4e61-af46-367904026138.png\",\"sourceFile\":\"http://img.themes.example/images/lock/8abe4b8f-3078-4e39-be04-ddf055640409.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Fire\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/85a6df9c-c6bf-4059-8557-0ad1ca6ee9e2.png\",\"sourceFile\":\"http://img.themes.example/images/lock/369d0935-aba0-49d6-bbb5-9107bf98b723.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Heart\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/afaf3453-2b6b-46b9-9f60-f0f62a0d22f0.png\",\"sourceFile\":\"http://img.themes.example/images/lock/84d968f2-2c21-4c54-9346-be362f75a922.mp4\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Bubble Light\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/d8439b68-8cbc-44ba-9b6d-0d8ec7876e77.png\",\"sourceFile\":\"http://img.themes.example/images/lock/2e71a3c3-ddba-44d1-827d-fe377c6d8ae2.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":1,\"headPortrait\":\"\",\"lockTime\":1,\"name\":\"Particle\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/d27e0a1d-c54d-4914-988f-b4ed41bb49c0.png\",\"sourceFile\":\"http://img.themes.example/images/lock/2778149b-fb4c-4636-8526-9aa85d3cf807.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-10\",\"expirationDate\":\"\",\"fine\":1,\"headPortrait\":\"\",\"lockTime\":2,\"name\":\"Spread\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/3ac3bf57-e130-4e62-9a39-c8ef537d8782.png\",\"sourceFile\":\"http://img.themes.example/images/lock/c3e138e2-a1ee-4f58-840c-b0d8e257179f.mp4\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/f44bb808-be18-4450-9d03-61a60d387c7b.png\",\"lockTime\":0,\"name\":\"Tricky Punk\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/10c0240c-0cbc-44e6-95a8-463381ef1641.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/b3803af4-5b88-4cf3-b783-880cf39e9d8d.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/4a3606ce-7d0b-4f8b-aefe-ce7bdfbd3e34.png\",\"lockTime\":0,\"name\":\"Robot\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/00d0ba83-124c-40b4-9b79-bae911763732.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/b2fd744b-779d-4a54-a814-d113f25f0520.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/b4b0940c-7164-4ed1-8047-f9fea272d9d8.png\",\"lockTime\":0,\"name\":\"Light Bulb\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/973fd9d1-2696-4600-9fe5-35ec0a17cbef.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/23b8d0f8-3a7d-455a-aebe-5a1be0ce8ca7.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/23505c54-8e2f-4ef6-9d4e-f36c5c48f58a.png\",\"lockTime\":0,\"name\":\"Hot Rose\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/21c86720-c8ed-42a3-bee2-d8bdade888b9.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/3bcfd129-a188-41d9-aeed-ea2393b4a98e.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/b3155bad-c4f4-4bc8-8ea5-857eda6da549.png\",\"lockTime\":0,\"name\":\"Doggle Horse\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/58f23354-641f-4c97-a128-01fff0edbee8.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/f2eedb92-e2de-4499-ab8b-49220f100939.jpg\",\"type\":1}]";
                        // needChange false: lock periods in this list are counted from the device
                        // clock, not the server time.
                        parseThemes(bufferRead, context, false);
                    }
                    // Runs even when a version is stored, so records kept from an earlier list can
                    // still unlock against the time saved above.
                    unlockExpiredThemes();
                } else {
                    // applyConfig throws JSONException for a response whose code is not 1, which
                    // lands in the catch below and takes the same fallback.
                    applyConfig(context, result);
                }
            } catch (Exception e) {
                // Any exception from building, sending or applying the request ends up here,
                // including malformed JSON and a code other than 1.
                e.printStackTrace();
                Log.d("ThemeLoader", "报错:" + e.toString());

                // 出错时使用default值
                if (TextUtils.isEmpty(PrefUtil.getString(context, "theme_version"))) {
                    // Same built-in list as in the null-response branch.
                    String bufferRead = "[{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Light\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/ee466a6b-b3cf-4e61-af46-367904026138.png\",\"sourceFile\":\"http://img.themes.example/images/lock/8abe4b8f-3078-4e39-be04-ddf055640409.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Fire\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/85a6df9c-c6bf-4059-8557-0ad1ca6ee9e2.png\",\"sourceFile\":\"http://img.themes.example/images/lock/369d0935-aba0-49d6-bbb5-9107bf98b723.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Heart\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/afaf3453-2b6b-46b9-9f60-f0f62a0d22f0.png\",\"sourceFile\":\"http://img.themes.example/images/lock/84d968f2-2c21-4c54-9346-be362f75a922.mp4\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Bubble Light\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/d8439b68-8cbc-44ba-9b6d-0d8ec7876e77.png\",\"sourceFile\":\"http://img.themes.example/images/lock/2e71a3c3-ddba-44d1-827d-fe377c6d8ae2.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":1,\"headPortrait\":\"\",\"lockTime\":1,\"name\":\"Particle\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/d27e0a1d-c54d-4914-988f-b4ed41bb49c0.png\",\"sourceFile\":\"http://img.themes.example/images/lock/2778149b-fb4c-4636-8526-9aa85d3cf807.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-10\",\"expirationDate\":\"\",\"fine\":1,\"headPortrait\":\"\",\"lockTime\":2,\"name\":\"Spread\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/3ac3bf57-e130-4e62-9a39-c8ef537d8782.png\",\"sourceFile\":\"http://img.themes.example/images/lock/c3e138e2-a1ee-4f58-840c-b0d8e257179f.mp4\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/f44bb808-be18-4450-9d03-61a60d387c7b.png\",\"lockTime\":0,\"name\":\"Tricky Punk\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/10c0240c-0cbc-44e6-95a8-463381ef1641.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/b3803af4-5b88-4cf3-b783-880cf39e9d8d.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/4a3606ce-7d0b-4f8b-aefe-ce7bdfbd3e34.png\",\"lockTime\":0,\"name\":\"Robot\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/00d0ba83-124c-40b4-9b79-bae911763732.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/b2fd744b-779d-4a54-a814-d113f25f0520.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/b4b0940c-7164-4ed1-8047-f9fea272d9d8.png\",\"lockTime\":0,\"name\":\"Light Bulb\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/973fd9d1-2696-4600-9fe5-35ec0a17cbef.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/23b8d0f8-3a7d-455a-aebe-5a1be0ce8ca7.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/23505c54-8e2f-4ef6-9d4e-f36c5c48f58a.png\",\"lockTime\":0,\"name\":\"Hot Rose\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/21c86720-c8ed-42a3-bee2-d8bdade888b9.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/3bcfd129-a188-41d9-aeed-ea2393b4a98e.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/b3155bad-c4f4-4bc8-8ea5-857eda6da549.png\",\"lockTime\":0,\"name\":\"Doggle Horse\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/58f23354-641f-4c97-a128-01fff0edbee8.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/f2eedb92-e2de-4499-ab8b-49220f100939.jpg\",\"type\":1}]";
                    parseThemes(bufferRead, context, false);
                }
                unlockExpiredThemes();
            }
        }
    }

    /**
     * Expects a body like {"code":1,"data":...}; data is read with optString and parsed again, so
     * it may arrive either as a nested object or as a string holding JSON. The server's "ts"
     * becomes service_time, the clock all later lock checks use. A new "version" triggers a
     * download of json_url; an unchanged one only rechecks locks.
     */
    private static void applyConfig(Context context, String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        if (json.optInt("code") == 1) {
            String data = json.optString("data");
            JSONObject json2 = new JSONObject(data);
            // 存下服务器时间
            PrefUtil.putLong(context, "service_time", Long.valueOf(json2.optLong("ts")));
            String version = json2.optString("version");
            // The stored value is written only after a list download succeeds, so a device that
            // never completed one keeps fetching the list.
            if (!TextUtils.equals(version, PrefUtil.getString(context, "theme_version"))) {
                String jsonUrl = json2.optString("json_url");
                // The list file goes through the same download path as theme media, as an item
                // named "config" saved in configDir.
                ThemeItem file = new ThemeItem();
                file.setUrl(jsonUrl);
                file.setName("config");
                // Installed before ensureDownloaded starts the service, so it is in place when
                // completion is reported.
                DownloadService.setDownloadListener(new DownloadService.DownloadListener() {
                    @Override
                    public void onComplete(String fileName, Boolean success) {
                        if (success) {
                            Log.d("ThemeLoader", "文件下载完毕");
                            // Kept only once this version's list is here, so a failed download is tried again.
                            PrefUtil.putString(context, "theme_version", version);
                            // fileName is read as a path; needChange true counts new lock periods
                            // from the server time stored above.
                            parseThemes(readFile(new File(fileName)), context, true);
                        } else {
                            // A failed download falls back to the built-in list only on a device
                            // with no stored version; otherwise the existing records stay as they
                            // are.
                            if (TextUtils.isEmpty(PrefUtil.getString(context, "theme_version"))) {
                                String bufferRead = "[{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Light\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/ee466a6b-b3cf-4e61-af46-367904026138.png\",\"sourceFile\":\"http://img.themes.example/images/lock/8abe4b8f-3078-4e39-be04-ddf055640409.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Fire\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/85a6df9c-c6bf-4059-8557-0ad1ca6ee9e2.png\",\"sourceFile\":\"http://img.themes.example/images/lock/369d0935-aba0-49d6-bbb5-9107bf98b723.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Heart\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/afaf3453-2b6b-46b9-9f60-f0f62a0d22f0.png\",\"sourceFile\":\"http://img.themes.example/images/lock/84d968f2-2c21-4c54-9346-be362f75a922.mp4\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"\",\"lockTime\":0,\"name\":\"Bubble Light\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/d8439b68-8cbc-44ba-9b6d-0d8ec7876e77.png\",\"sourceFile\":\"http://img.themes.example/images/lock/2e71a3c3-ddba-44d1-827d-fe377c6d8ae2.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":1,\"headPortrait\":\"\",\"lockTime\":1,\"name\":\"Particle\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/d27e0a1d-c54d-4914-988f-b4ed41bb49c0.png\",\"sourceFile\":\"http://img.themes.example/images/lock/2778149b-fb4c-4636-8526-9aa85d3cf807.gif\",\"type\":0},{\"effectiveDate\":\"2018-05-10\",\"expirationDate\":\"\",\"fine\":1,\"headPortrait\":\"\",\"lockTime\":2,\"name\":\"Spread\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/3ac3bf57-e130-4e62-9a39-c8ef537d8782.png\",\"sourceFile\":\"http://img.themes.example/images/lock/c3e138e2-a1ee-4f58-840c-b0d8e257179f.mp4\",\"type\":0},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/f44bb808-be18-4450-9d03-61a60d387c7b.png\",\"lockTime\":0,\"name\":\"Tricky Punk\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/10c0240c-0cbc-44e6-95a8-463381ef1641.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/b3803af4-5b88-4cf3-b783-880cf39e9d8d.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/4a3606ce-7d0b-4f8b-aefe-ce7bdfbd3e34.png\",\"lockTime\":0,\"name\":\"Robot\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/00d0ba83-124c-40b4-9b79-bae911763732.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/b2fd744b-779d-4a54-a814-d113f25f0520.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/b4b0940c-7164-4ed1-8047-f9fea272d9d8.png\",\"lockTime\":0,\"name\":\"Light Bulb\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/973fd9d1-2696-4600-9fe5-35ec0a17cbef.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/23b8d0f8-3a7d-455a-aebe-5a1be0ce8ca7.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/23505c54-8e2f-4ef6-9d4e-f36c5c48f58a.png\",\"lockTime\":0,\"name\":\"Hot Rose\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/21c86720-c8ed-42a3-bee2-d8bdade888b9.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/3bcfd129-a188-41d9-aeed-ea2393b4a98e.jpg\",\"type\":1},{\"effectiveDate\":\"2018-05-14\",\"expirationDate\":\"\",\"fine\":0,\"headPortrait\":\"http://img.themes.example/images/lock/b3155bad-c4f4-4bc8-8ea5-857eda6da549.png\",\"lockTime\":0,\"name\":\"Doggle Horse\",\"previewImage\":\"http://img.themes.example/images/lock/thumb/58f23354-641f-4c97-a128-01fff0edbee8.jpg\",\"sourceFile\":\"http://img.themes.example/images/lock/f2eedb92-e2de-4499-ab8b-49220f100939.jpg\",\"type\":1}]";
                                parseThemes(bufferRead, context, false);
                            }
                        }
                    }

                    @Override
                    public void onProgress(int rate) {
                    }
                });
                // The list of an earlier version has the same name: drop it so this one is fetched.
                String[] split = jsonUrl.split("\\.");
                // The name is built as in ensureDownloaded, "config" plus the URL's last-dot
                // suffix, so it is the same file that call would find.
                new File(configDir + file.getName() + "." + split[split.length - 1]).delete();
                // With the old file gone this call starts DownloadService; its false result is
                // ignored because the listener handles completion.
                ensureDownloaded(context, configDir, file);
            } else {
                // Same version as stored: no download, only a lock check against the newly stored
                // server time.
                unlockExpiredThemes();
            }
        } else {
            // Any other code, including a missing one (optInt gives 0), is thrown so
            // ConfigFetcher.run falls back.
            throw new JSONException("code " + json.optInt("code"));
        }
    }

    /**
     * Reads the whole file as text, ending every line with "\n". Any failure, such as a missing
     * file, is printed and null is returned; parseThemes then fails to build its JSONArray and
     * catches that, adding and removing nothing.
     */
    private static String readFile(File file) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line = br.readLine();
            StringBuilder sb = new StringBuilder();

            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }

            br.close();
            Log.d("buffer", "bufferRead: " + sb.toString());
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns a JSON array of theme entries into records. Entries whose sourceFile already has a
     * record are left untouched, so a theme's lock state and unlock time survive later refreshes;
     * only unseen URLs become new records, which are also returned. needChange picks the base time
     * for new lock periods: the stored server time when true, the device clock when false.
     */
    private static List<ThemeItem> parseThemes(String file, Context context, boolean needChange) {

        List<ThemeItem> added = new ArrayList<>();
        List<String> files = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(file);
            for (int i = 0; i < array.length(); i++) {
                ThemeItem info = new ThemeItem();
                JSONObject obj = array.getJSONObject(i);
                String sourceFile = obj.optString("sourceFile");
                // Every URL is collected, known or not, so removeStaleThemes keeps all records
                // that are still listed.
                files.add(sourceFile);
                ThemeItem record = CallRecordManager.getInstance().findRecord(sourceFile);
                if (record == null) {
                    info.setUrl(sourceFile);
                    info.setFine(obj.getInt("fine"));
                    // lockTime 0 means available at once: unlocked, with unlockTime "0". Any other
                    // value locks the theme for that many days.
                    if (obj.getInt("lockTime") == 0) {
                        info.setUnlockTime("0");
                        info.setUnlocked(1);
                    } else {
                        info.setUnlocked(0);
                        Long currentTime;
                        if (needChange) {
                            currentTime = PrefUtil.getLong(context, "service_time", 0l);
                        } else {
                            currentTime = System.currentTimeMillis();
                        }
                        // 24L makes the product long before it grows: 2 days from a base of
                        // 1,000,000,000,000 gives 1,000,000,000,000 + 2 × 86,400,000 =
                        // 1,000,172,800,000. In int arithmetic 25 days (2,160,000,000 ms) would
                        // already overflow.
                        long expirationTime = currentTime + obj.getInt("lockTime") * 24L * 60 * 60 * 1000;
                        info.setUnlockTime(expirationTime + "");
                    }
                    // getString and getInt throw when a key is absent; the exception leaves the
                    // loop, records added before it stay, and the stale removal and lock check
                    // below are skipped for this call.
                    info.setName(obj.getString("name"));
                    info.setPreviewImage(obj.getString("previewImage"));
                    info.setTimeUnlocked(0);
                    info.setStatus(0);
                    info.setHeadPortrait(obj.getString("headPortrait"));

                    // The type comes from the text after the last dot: "gif" or "GIF" gives gif,
                    // "mp4" or "MP4" gives video, and anything else, including "jpg" or a mixed
                    // case such as "Gif", gives img.
                    String[] split = sourceFile.split("\\.");
                    String fileType = split[split.length - 1];
                    if (TextUtils.equals(fileType, "gif") || TextUtils.equals(fileType, "GIF")) {
                        info.setType("gif");
                    } else if (TextUtils.equals(fileType, "mp4") || TextUtils.equals(fileType, "MP4")) {
                        info.setType("video");
                    } else {
                        info.setType("img");
                    }

                    // Stored at once, so a failure at a later entry does not undo it.
                    CallRecordManager.getInstance().addRecord(info);
                    added.add(info);
                }
            }
            // 删除未出现的同步细腻
            removeStaleThemes(files);
            // Runs after the removal, so only records that are still listed are checked.
            unlockExpiredThemes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the newly created records; empty when every URL was already known or parsing failed
        // at the first entry.
        return added;
    }

    /**
     * Removes every record, from both getRecords(true) and getRecords(false), whose URL is not in
     * the list; List.contains compares with equals, so a URL differing only in case or in a query
     * part counts as gone.
     */
    private static void removeStaleThemes(List<String> files) {
        List<ThemeItem> callThemes = CallRecordManager.getInstance().getRecords(true);
        List<ThemeItem> wallpapers = CallRecordManager.getInstance().getRecords(false);
        for (ThemeItem record : callThemes) {
            if (!files.contains(record.getUrl())) {
                CallRecordManager.getInstance().removeRecord(record);
            }
        }
        for (ThemeItem record : wallpapers) {
            if (!files.contains(record.getUrl())) {
                CallRecordManager.getInstance().removeRecord(record);
            }
        }
    }

    /**
     * Unlocks every record whose unlock time has passed, comparing against service_time rather
     * than the device clock. Both record groups get the same treatment: unlocked, unlockTime "0",
     * fine 1 and timeUnlocked 1, saved through updateRecord and reported as a "good_theme_unlock"
     * event. One notification is shown per pass, however many records unlocked.
     */
    private static void unlockExpiredThemes() {
        List<ThemeItem> unlocks = CallRecordManager.getInstance().getRecords(true);
        List<ThemeItem> locks = CallRecordManager.getInstance().getRecords(false);
        Context context = MainApplication.getInstance().getApplicationContext();
        // Defaults to 0 when no time was ever stored, in which case no positive unlock time has
        // passed.
        Long currentTime = PrefUtil.getLong(context, "service_time", 0l);
        boolean unlock = false;
        for (ThemeItem record : unlocks) {
            // timeUnlocked 1 marks a record already handled, so it is not reported or counted
            // again on later passes. unlockTime must hold a decimal number for parseLong; records
            // created by parseThemes always hold one.
            if (record.getTimeUnlocked() == 0 && currentTime > Long.parseLong(record.getUnlockTime())) {
                record.setUnlockTime("0");
                record.setUnlocked(1);
                record.setTimeUnlocked(1);
                record.setFine(1);
                CallRecordManager.getInstance().updateRecord(record);
                // 已经解锁，统计记录下来
                StatReporter.reportEvent("good_theme_unlock");
                unlock = true;
            }
        }


        for (ThemeItem record : locks) {
            // Same strict test as above: with unlockTime 1000172800000, a service_time of exactly
            // that value does not unlock, and one millisecond later does.
            if (record.getTimeUnlocked() == 0 && currentTime > Long.parseLong(record.getUnlockTime())) {
                record.setUnlockTime("0");
                record.setUnlocked(1);
                record.setTimeUnlocked(1);
                record.setFine(1);
                CallRecordManager.getInstance().updateRecord(record);
                // 已经解锁，统计记录下来
                StatReporter.reportEvent("good_theme_unlock");
                unlock = true;
            }
        }


        // True if either loop changed a record.
        if (unlock) {
            themeChanged = true;
            // 通知有新Theme解锁
            NotificationHelper.showUnlockNotification();
        }
    }
}
