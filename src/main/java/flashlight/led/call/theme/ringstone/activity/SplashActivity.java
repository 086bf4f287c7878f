/*
 * Launch screen that animates its logo, runs a once-a-second countdown and then opens
 * MainActivity, forwarding the intent action it was started with. Notification and shortcut
 * actions are reported, and some toggle the flashlight before the countdown starts. Each launch
 * also records install and update events, creates the launcher shortcut on the first run,
 * refreshes the theme configuration and prepares default themes once. If the splash ad is shown,
 * the countdown is reset to 5 and the logo moves aside for the ad.
 */
package flashlight.led.call.theme.ringstone.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;
import com.dalnevan.base.util.AppUtil;
import com.dalnevan.base.util.PrefUtil;
import com.dalnevan.base.util.ScreenUtil;
import com.dalnevan.base.util.VersionUtil;

import flashlight.led.call.theme.ringstone.MainActivity;
import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.adexciting.adview.AdBaseView;
import flashlight.led.call.theme.ringstone.adexciting.adview.AdSplash;
import flashlight.led.call.theme.ringstone.lightalk.download.ThemeLoader;
import flashlight.led.call.theme.ringstone.util.FlashlightController;
import flashlight.led.call.theme.ringstone.util.NotificationHelper;
import flashlight.led.call.theme.ringstone.util.StatReporter;

public class SplashActivity extends PermissionResultActivity {

    private TextView skipText;
    private TextView titleText;
    private TextView descText;
    private ImageView iconImage;

    private LinearLayout iconLayout;

    private AdSplash adSplash;

    /**
     * Number of ticks left; starting at 7, the screen opens after about 7 s.
     */
    private int countdown = 7;
    /**
     * Every assignment in onCreate is MainActivity, so the target never differs from this default.
     */
    private Class<?> targetActivity = MainActivity.class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        String from = getIntent().getAction();
        // A missing or empty action, as well as "shortcuts" and any unknown action, keeps
        // MainActivity as the target.
        if (TextUtils.isEmpty(from)) {
            targetActivity = MainActivity.class;
        } else {
            switch (from) {
                case "light_toggle":
                    targetActivity = MainActivity.class;
                    toggleLight();
                    StatReporter.reportEvent("notify_light_click");
                    break;
                case "flash":
                    targetActivity = MainActivity.class;
                    StatReporter.reportEvent("notify_flash_click");
                    break;
                case "call":
                    targetActivity = MainActivity.class;
                    StatReporter.reportEvent("notify_call_click");
                    break;
                case "shortcuts":
                    // The shortcut entry toggles the flashlight just as light_toggle does, but
                    // reports a different event.
                    toggleLight();
                    StatReporter.reportEvent("shortcut_show");
                    break;
            }
        }

        initViews();
        initNothing();
        checkVersionChange();
        StatReporter.reportEvent("start");
        // The first tick runs right away and shows 7; later ticks follow every second.
        handler.sendEmptyMessage(0);
        startEntryAnimation();

        // The flag makes shortcut creation a one-time step.
        if (!PrefUtil.getBoolean(this, "has_shortcut_main", false)) {
            AppUtil.createShortcut(this, R.string.app_name, R.mipmap.ic_launcher, SplashActivity.class);
            PrefUtil.putBoolean(this, "has_shortcut_main", true);
            StatReporter.reportEvent("shortcut_create");
        }

        ThemeLoader.refreshConfig(this);
        // The flag defaults to true and is cleared before prepareDefaults runs, so default themes
        // are prepared only on the first launch that finds the flag unset.
        boolean saveDefaultTheme = PrefUtil.getBoolean(this, "save_default_theme", true);
        if (saveDefaultTheme) {
            PrefUtil.putBoolean(this, "save_default_theme", false);
            ThemeLoader.prepareDefaults(this);
        }
    }

    private void initViews() {
        skipText = (TextView) findViewById(R.id.act_splash_skip);
        iconLayout = (LinearLayout) findViewById(R.id.act_splash_icon_layout);
        iconImage = (ImageView) findViewById(R.id.splash_icon);
        titleText = (TextView) findViewById(R.id.splash_title);
        descText = (TextView) findViewById(R.id.splash_desc);
        adSplash = (AdSplash) findViewById(R.id.act_splash_ad);

        adSplash.setOnAdListener(new AdBaseView.AdEventListener() {
            @Override
            public void onAdShown(int type) {
                skipText.setVisibility(View.VISIBLE);
                // Resets the countdown: the next tick shows 5 again and then 4 down to 0 follow a
                // second apart, so MainActivity opens about 5 to 6 s after the ad appears.
                countdown = 5;
                skipText.setText("" + countdown);
                startAdAnimation();
            }

            @Override
            public void onAdFailed(String error) {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    @Override
    public void onBackPressed() {

    }

    private void initNothing() {

    }


    @Override
    protected void onDestroy() {
        // A queued tick would go on counting for this instance and open the screen a second time.
        handler.removeMessages(0);
        super.onDestroy();
    }

    private void startEntryAnimation() {
        // Icon, title and description each rise from an h30dp offset while fading in. setDuration
        // on the outer set applies to each stage, so the three play one after another for about
        // 4.5 s in total.
        int initY = getResources().getDimensionPixelOffset(R.dimen.h30dp);
        ObjectAnimator translateY = ObjectAnimator.ofFloat(titleText, "translationY", initY, 0);
        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(titleText, "alpha", 0, 1);
        AnimatorSet titleSet = new AnimatorSet();
        titleSet.playTogether(translateY, animAlpha);

        translateY = ObjectAnimator.ofFloat(descText, "translationY", initY, 0);
        animAlpha = ObjectAnimator.ofFloat(descText, "alpha", 0, 1);
        AnimatorSet descSet = new AnimatorSet();
        descSet.playTogether(translateY, animAlpha);

        translateY = ObjectAnimator.ofFloat(iconImage, "translationY", initY, 0);
        animAlpha = ObjectAnimator.ofFloat(iconImage, "alpha", 0, 1);
        AnimatorSet iconSet = new AnimatorSet();
        iconSet.playTogether(translateY, animAlpha);

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(iconSet, titleSet, descSet);
        set.setDuration(1500);
        set.start();
    }

    private void startAdAnimation() {
        // Moves the icon block up until its top sits 20 dp below the parent's top, and left to x =
        // 0. For example, with getTop at 600 px and 20 dp = 60 px, translationY ends at -540 px.
        // Meanwhile the ad fades in and slides down by h90dp, all over 1000 ms.
        ObjectAnimator translateY = ObjectAnimator.ofFloat(iconLayout, "translationY", 0,
                -iconLayout.getTop() + ScreenUtil.dp(this, 20));
        ObjectAnimator translateX = ObjectAnimator.ofFloat(iconLayout, "translationX", 0, -iconLayout.getX());
        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(adSplash, "alpha", 0, 1);
        ObjectAnimator animY = ObjectAnimator.ofFloat(adSplash, "translationY", 0,
                getResources().getDimensionPixelOffset(R.dimen.h90dp));

        AnimatorSet set = new AnimatorSet();
        set.playTogether(translateY, translateX, animAlpha, animY);
        set.setDuration(1000);
        set.start();
    }

    // Counts down once a second, then opens the target screen
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            skipText.setText("" + countdown);
            // At zero the queued tick is removed before launching, so no later message opens the
            // target again.
            if (countdown <= 0) {
                handler.removeMessages(0);
                Intent intent = new Intent(SplashActivity.this, targetActivity);
                // The original action is passed on, so the next screen receives the same action
                // this one was started with.
                intent.setAction(getIntent().getAction());
                startActivity(intent);
                finish();
            } else {
                countdown--;
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    /**
     * FlashlightController.enabled is a shared static flag. Turning off calls lightOff, while
     * turning on sets mode "0" and refreshes the notification with the new state.
     */
    private void toggleLight() {
        if (FlashlightController.enabled) {
            FlashlightController.enabled = false;
            FlashlightController.getInstance().lightOff();
        } else {
            FlashlightController.enabled = true;
            FlashlightController.getInstance().setMode("0");
            NotificationHelper.showNotification(FlashlightController.enabled);
        }
    }

    /**
     * On the first run the current version code is stored and install is reported, so lastCode
     * equals code and no update is reported then. For example, a stored 12 with current 13 reports
     * update and stores 13, while a stored 0 never counts as an update.
     */
    private void checkVersionChange() {
        int code = VersionUtil.getVersionCode(this);

        //check install
        boolean installed = PrefUtil.getBoolean(this, "installed", false);
        if (!installed) {
            //install
            PrefUtil.putInt(this, "version_code", code);
            StatReporter.reportEvent("install");
            PrefUtil.putBoolean(this, "installed", true);
        }

        //check update
        int lastCode = PrefUtil.getInt(this, "version_code", 0);
        if (lastCode > 0 && code > lastCode) {
            //update
            PrefUtil.putInt(this, "version_code", code);
            StatReporter.reportEvent("update");
        }
    }
}
