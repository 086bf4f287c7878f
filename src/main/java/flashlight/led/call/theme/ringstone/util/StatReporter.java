/*
 * Sends analytics events. Each method builds a JSON object with type, package name, a dot flag, an
 * optional nested extra object, the device IMEI and the app version name. It then sends the
 * object's string form on a BaseAsyncTask as the p query parameter of a GET to the report URL from
 * ApiConfig. The methods share no state and differ only in the type and the extra fields.
 */
package flashlight.led.call.theme.ringstone.util;

import android.util.Log;

import flashlight.led.call.theme.ringstone.application.MainApplication;
import flashlight.led.call.theme.ringstone.config.ApiConfig;

import com.dalnevan.base.net.BaseAsyncTask;
import com.dalnevan.base.net.HttpUtil;
import com.dalnevan.base.util.VersionUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StatReporter {

    /**
     * This is the smallest payload, with no extra field.
     */
    public static void reportEvent(String type) {
        Log.e("打点->", type);
        JSONObject jo = new JSONObject();
        // A JSONException is only printed; the object filled up to that point is still sent.
        try {
            jo.put("type", type);
            jo.put("pkg", MainApplication.getInstance().getPackageName());
            jo.put("dot", true);

            jo.put("imei", VersionUtil.getImei(MainApplication.getInstance()));
            jo.put("versionName", VersionUtil.getVersionName(MainApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // request appends params[0] to the report URL as the p parameter, and runTask returns the
        // response string from HttpUtil.get.
        new BaseAsyncTask() {
            @Override
            protected Object runTask(String[] params) {
                return request(params);
            }

            protected String request(String... params) {
                return HttpUtil.get(ApiConfig.getReportUrl() + "?p=" + params[0]);
            }
        }.start(jo.toString());
    }

    /**
     * The caller's object is nested under "extra"; FlashlightController.setMode passes one holding
     * the mode.
     */
    public static void reportEventWithExtra(String type, JSONObject extra) {
        Log.e("打点->", type);
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("pkg", MainApplication.getInstance().getPackageName());
            jo.put("dot", true);
            jo.put("extra", extra);

            jo.put("imei", VersionUtil.getImei(MainApplication.getInstance()));
            jo.put("versionName", VersionUtil.getVersionName(MainApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new BaseAsyncTask() {
            @Override
            protected Object runTask(String[] params) {
                return request(params);
            }

            protected String request(String... params) {
                return HttpUtil.get(ApiConfig.getReportUrl() + "?p=" + params[0]);
            }
        }.start(jo.toString());
    }

    public static void reportAdEvent(String type, int platform, String adId) {
        // The log concatenates its parts without separators: type "show", platform 2 and id "abc"
        // log as "show2abc".
        Log.e("打点AD->", type + platform + adId);
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("pkg", MainApplication.getInstance().getPackageName());
            jo.put("dot", true);

            JSONObject extra = new JSONObject();
            extra.put("platform", platform);
            extra.put("adId", adId);
            jo.put("extra", extra);

            jo.put("imei", VersionUtil.getImei(MainApplication.getInstance()));
            jo.put("versionName", VersionUtil.getVersionName(MainApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new BaseAsyncTask() {
            @Override
            protected Object runTask(String[] params) {
                return request(params);
            }

            protected String request(String... params) {
                return HttpUtil.get(ApiConfig.getReportUrl() + "?p=" + params[0]);
            }
        }.start(jo.toString());
    }

    /**
     * Uses the fixed type enter_into_activity with the activity name in extra; nothing is logged.
     */
    public static void reportActivityEnter(String activityName) {

        JSONObject jo = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            extra.put("activityName", activityName);

            jo.put("type", "enter_into_activity");
            jo.put("pkg", MainApplication.getInstance().getPackageName());
            jo.put("dot", true);
            jo.put("extra", extra);

            jo.put("imei", VersionUtil.getImei(MainApplication.getInstance()));
            jo.put("versionName", VersionUtil.getVersionName(MainApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new BaseAsyncTask() {
            @Override
            protected Object runTask(String[] params) {
                return request(params);
            }

            protected String request(String... params) {
                return HttpUtil.get(ApiConfig.getReportUrl() + "?p=" + params[0]);
            }
        }.start(jo.toString());
    }

    /**
     * Uses the type theme_use with the name under the extra key themeUse.
     */
    public static void reportThemeUse(String theme) {
        JSONObject jo = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            extra.put("themeUse", theme);

            jo.put("type", "theme_use");
            jo.put("pkg", MainApplication.getInstance().getPackageName());
            jo.put("dot", true);
            jo.put("extra", extra);

            jo.put("imei", VersionUtil.getImei(MainApplication.getInstance()));
            jo.put("versionName", VersionUtil.getVersionName(MainApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new BaseAsyncTask() {
            @Override
            protected Object runTask(String[] params) {
                return request(params);
            }

            protected String request(String... params) {
                return HttpUtil.get(ApiConfig.getReportUrl() + "?p=" + params[0]);
            }
        }.start(jo.toString());

    }

    /**
     * Uses the type wallpaper_use, and also stores the name under the extra key themeUse.
     */
    public static void reportWallpaperUse(String theme) {
        JSONObject jo = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            extra.put("themeUse", theme);

            jo.put("type", "wallpaper_use");
            jo.put("pkg", MainApplication.getInstance().getPackageName());
            jo.put("dot", true);
            jo.put("extra", extra);

            jo.put("imei", VersionUtil.getImei(MainApplication.getInstance()));
            jo.put("versionName", VersionUtil.getVersionName(MainApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new BaseAsyncTask() {
            @Override
            protected Object runTask(String[] params) {
                return request(params);
            }

            protected String request(String... params) {
                return HttpUtil.get(ApiConfig.getReportUrl() + "?p=" + params[0]);
            }
        }.start(jo.toString());

    }

    /**
     * Uses the type theme_look with the name under themeUse.
     */
    public static void reportThemeLook(String theme) {
        JSONObject jo = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            extra.put("themeUse", theme);

            jo.put("type", "theme_look");
            jo.put("pkg", MainApplication.getInstance().getPackageName());
            jo.put("dot", true);
            jo.put("extra", extra);

            jo.put("imei", VersionUtil.getImei(MainApplication.getInstance()));
            jo.put("versionName", VersionUtil.getVersionName(MainApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new BaseAsyncTask() {
            @Override
            protected Object runTask(String[] params) {
                return request(params);
            }

            protected String request(String... params) {
                return HttpUtil.get(ApiConfig.getReportUrl() + "?p=" + params[0]);
            }
        }.start(jo.toString());

    }

    /**
     * Uses the type wallpaper_look with the name under themeUse.
     */
    public static void reportWallpaperLook(String theme) {
        JSONObject jo = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            extra.put("themeUse", theme);

            jo.put("type", "wallpaper_look");
            jo.put("pkg", MainApplication.getInstance().getPackageName());
            jo.put("dot", true);
            jo.put("extra", extra);

            jo.put("imei", VersionUtil.getImei(MainApplication.getInstance()));
            jo.put("versionName", VersionUtil.getVersionName(MainApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new BaseAsyncTask() {
            @Override
            protected Object runTask(String[] params) {
                return request(params);
            }

            protected String request(String... params) {
                return HttpUtil.get(ApiConfig.getReportUrl() + "?p=" + params[0]);
            }
        }.start(jo.toString());

    }

}
