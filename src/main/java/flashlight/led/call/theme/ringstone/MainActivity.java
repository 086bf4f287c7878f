/*
 * Runs the main flashlight screen: an on/off button, a horizontal carousel of light modes, a side
 * drawer menu, first-visit dot badges, ads, a store version check and a low battery prompt. The
 * light state lives in FlashlightController's static enabled and mode fields, which toggleLight,
 * the carousel, the receivers and the exit path all read or write, so every place that changes
 * them must refresh the icons itself. onCreate wires views before listeners because the listeners,
 * dots and ads use the fields that bindViews fills. The shake and light receivers lead back into
 * toggleLight. The battery receiver can open a one-time prompt. Receivers registered in onCreate
 * are unregistered in onDestroy.
 */
package flashlight.led.call.theme.ringstone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import flashlight.led.call.theme.ringstone.activity.ExitActivity;
import flashlight.led.call.theme.ringstone.activity.FeedBackActivity2;
import flashlight.led.call.theme.ringstone.activity.GuideDialog;
import flashlight.led.call.theme.ringstone.activity.PrivacyActivity;
import flashlight.led.call.theme.ringstone.activity.SettingActivity;
import flashlight.led.call.theme.ringstone.adexciting.adview.AdBanner;
import flashlight.led.call.theme.ringstone.adexciting.adview.AdBaseView;
import flashlight.led.call.theme.ringstone.adexciting.adview.InterstitialAdManager;
import flashlight.led.call.theme.ringstone.application.MainApplication;
import flashlight.led.call.theme.ringstone.lockscreen.LockScreenManager;
import flashlight.led.call.theme.ringstone.service.notification.NotificationAccess;
import flashlight.led.call.theme.ringstone.business.flashlight.ColorScreenActivity;
import flashlight.led.call.theme.ringstone.business.flashlight.FlashSkinActivity;
import flashlight.led.call.theme.ringstone.business.flashlight.FlyDialog;
import flashlight.led.call.theme.ringstone.business.share.ShareOptionsDialog;
import flashlight.led.call.theme.ringstone.lightalk.LightalkActivity;
import flashlight.led.call.theme.ringstone.lightalk.download.ThemeLoader;
import flashlight.led.call.theme.ringstone.util.DisplayUtils;
import flashlight.led.call.theme.ringstone.util.FlashlightController;
import flashlight.led.call.theme.ringstone.util.NotificationHelper;
import flashlight.led.call.theme.ringstone.util.PageSnapHelper;
import flashlight.led.call.theme.ringstone.util.ShakeDetector;
import flashlight.led.call.theme.ringstone.util.StatReporter;
import flashlight.led.call.theme.ringstone.util.ThemeSkinHelper;
import flashlight.led.call.theme.ringstone.util.ToastUtil;
import flashlight.led.call.theme.ringstone.views.PromptDialog;
import flashlight.led.call.theme.ringstone.views.RateDialog;

import com.dalnevan.base.net.BaseAsyncTask;
import com.dalnevan.base.net.HttpUtil;
import com.dalnevan.base.util.AppUtil;
import com.dalnevan.base.util.PrefUtil;
import com.dalnevan.base.util.VersionUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends PermissionResultActivity implements View.OnClickListener {
    private RecyclerView lightRecycler;
    private LinearLayoutManager lightLayoutManager;
    /**
     * Created in onCreate, started in each onResume and stopped in onDestroy; onResume checks it
     * for null before starting.
     */
    public  ShakeDetector shakeDetector;

    private Context context;
    private DrawerLayout drawerLayout;
    private TextView phoneText;
    private BatteryReceiver batteryReceiver;
    private ImageView homeLightView;
    private ImageView flashStar;
    private ImageView lightOpenButton;
    private ImageView lightBgView;
    private Vibrator vibrator;
    private AdBanner bannerAd;
    private ImageView adImage;
    private InterstitialAdManager adManager;
    private FlyDialog adDialog;
    private LightReceiver lightReceiver;
    /**
     * Carousel labels in display order. Adapter positions map onto this array modulo its length of
     * 6, and the chosen label is passed unchanged to FlashlightController.setMode, so these
     * strings must match the mode values that controller accepts.
     */
    private String[] lightModes = new String[]{"3", "Party", "0", "SOS", "1", "2"};
    /**
     * Mode picked by the last carousel scroll that came to rest. It is emptied while a scroll is
     * in motion and resynced from FlashlightController.mode by the light_toggle broadcast.
     */
    private String currentMode = "0";
    private View toolbarRedPoint;//侧栏的红点
    private View menuDot;//侧栏菜单的小红点
    /**
     * exitTime and startTime are both wall clock milliseconds; their difference is the run time
     * that reportRunTime sends when back is pressed.
     */
    private long exitTime = 0;
    private long startTime;
    private View colorDot;
    private View callDot;
    private View toolbarDot;
    GuideDialog guideDialog;
    /**
     * Becomes true the first time the low battery dialog is shown and is never reset, so the
     * prompt appears at most once per instance of this activity.
     */
    private boolean lowBatteryShown = false;
    private PromptDialog lowBatteryDialog;
    /**
     * Kept in a field so onDestroy can strip its restart listener and cancel the pulse.
     */
    private ObjectAnimator starAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        // Runs before any view is bound; it only reports an event or starts another screen, so it
        // needs none of the fields set below.
        handleIntentAction(getIntent());
        // Needed before the shake listener and the carousel scroll listener fire, since both call
        // vibrate on it without a null check.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        startTime = System.currentTimeMillis();
        // Must come before initRedDots, bindClickListeners and initAds, which use toolbarRedPoint,
        // adImage and bannerAd set here.
        bindViews();
        initRedDots();
        bindClickListeners();
        // Passing false skips the connectivity check and the "no update" toast, so this launch
        // check shows something only when a newer version is found.
        checkUpdate(false);
        initShakeListener();
        registerBatteryReceiver();
        registerLightReceiver();
        initAds();
    }

    /**
     * The "shake" preference defaults to true when unset. A shake gives a 200 ms vibration,
     * wiggles the phone text and flips the light, the same path the power button takes minus the
     * guide and rate dialogs. Nothing is detected until onResume calls startListening.
     */
    private void initShakeListener() {
        shakeDetector = new ShakeDetector(this);
        shakeDetector.setListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                if (PrefUtil.getBoolean(context, "shake", true)){
                    StatReporter.reportEvent("use_shake");
                    vibrator.vibrate(200);
                    shakePhoneText();
                    toggleLight();
                }
            }
        });
    }

    /**
     * Creates the loading dialog and interstitial manager that the main_ad click uses, and sets
     * banner callbacks where only a close has an effect.
     */
    private void initAds() {
        adDialog = new FlyDialog(context);
        adManager = new InterstitialAdManager(context);
        //横幅广告 回调
        bannerAd.setOnAdListener(new AdBaseView.AdEventListener() {
            @Override
            public void onAdLoaded(String placementId) {

            }

            @Override
            public void onAdFailed(String error) {

            }

            @Override
            public void onAdClosed() {
                // Hides the banner once closed; nothing shown here makes it visible again during
                // this activity's life.
                bannerAd.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Listens for two app-defined actions that LightReceiver handles: one to resync the UI after
     * the light changes elsewhere, one to flip the light as if the button were tapped.
     */
    private void registerLightReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("light_toggle");
        intentFilter.addAction("light_bg_toggle");
        lightReceiver = new LightReceiver();
        registerReceiver(lightReceiver, intentFilter);
    }

    /**
     * Registers for battery level changes and the low battery action; only ACTION_BATTERY_CHANGED
     * is acted on in BatteryReceiver. That action is a sticky broadcast, so the current level can
     * arrive right after registration.
     */
    private void registerBatteryReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, intentFilter);
    }


    /**
     * A user-started check (isUser true) stops with a toast when offline. The automatic check runs
     * regardless and stays silent unless a newer version is found. The task fetches this package's
     * store details page and reads the version from it.
     */
    private void checkUpdate(Boolean isUser) {
        if (isUser&&!AppUtil.isNetworkConnected(this)) {
            ToastUtil.showToast(getResources().getString(R.string.main_no_net));
            return;
        }
        new UpdateChecker(VersionUtil.getVersionName(this), isUser).execute("https://play.google.com/store/apps/details?id=" + this.getPackageName());
    }


    private void bindClickListeners() {
        findView(R.id.main_light_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //第一次弹出教学，第三次弹出评分
                int openCount = PrefUtil.getInt(context, "open_light_num",0);
                // openCount is read before it is stored back incremented. The first tap reads 0
                // and shows the guide, the third reads 2 and shows the rate dialog, and later taps
                // show neither, while the count keeps growing.
                if (openCount==0){
                    guideDialog = new GuideDialog(context);
                    guideDialog.show();
                }
                if (openCount==2){
                    RateDialog rateDialog = new RateDialog(context);
                    rateDialog.show();
                }
                // The light flips even when a guide or rate dialog has just opened over it.
                toggleLight();
                PrefUtil.putInt(context, "open_light_num",openCount+1);
            }
        });
        findView(R.id.menu_calltheme).setOnClickListener(this);
        findView(R.id.menu_setting).setOnClickListener(this);
        findView(R.id.menu_follow).setOnClickListener(this);
        findView(R.id.menu_color_screen).setOnClickListener(this);
        findView(R.id.home_call_themes).setOnClickListener(this);
        findView(R.id.toolbar_iv_re).setOnClickListener(this);
        findView(R.id.home_light_skin).setOnClickListener(this);
        findView(R.id.menu_wallpaper_theme).setOnClickListener(this);
        findView(R.id.menu_flash_skin).setOnClickListener(this);
        findView(R.id.menu_rate).setOnClickListener(this);//评分
        findView(R.id.menu_share).setOnClickListener(this);//分享
        findView(R.id.menu_feedback).setOnClickListener(this);//意见反馈
        findView(R.id.menu_privacy).setOnClickListener(this);//隐私政策
        findView(R.id.menu_update).setOnClickListener(this);//检查更新
        findView(R.id.home_colorful_screen).setOnClickListener(this);
        adImage.setOnClickListener(this);
    }

    private void bindViews() {
        drawerLayout = findView(R.id.main_drawerlayout);
        adImage = findView(R.id.main_ad);
        bannerAd = findView(R.id.main_banner_ad);
        phoneText = findView(R.id.home_phone_text);
        lightOpenButton  = findView(R.id.main_light_open);
        lightBgView = findView(R.id.main_light_bg);
        homeLightView = findView(R.id.home_light_view);
        flashStar = findView(R.id.home_flash_star);
        toolbarRedPoint = findView(R.id.toolbar_red_point);
        // flashStar has to be assigned before this call, since the animator targets it.
        startStarAnimation();
        setupLightList();
    }

    //手机文字摇晃
    private void shakePhoneText() {
        // Keyframes in pixels move the text left 100, right 100 and back to rest over one second;
        // the bounce interpolator makes it settle rather than stop dead.
        ObjectAnimator animator = ObjectAnimator.ofFloat(phoneText, "translationX", 0, -100, 100,0);
        animator.setInterpolator(new BounceInterpolator());
        animator.setDuration(1000);
        animator.start();
    }

    //脉冲光动画
    private void startStarAnimation(){
        // Alpha dips twice to 0.2 within one second. After each end, the same animator restarts
        // with a two second delay, so the pulse repeats until onDestroy cancels it.
        ObjectAnimator animator = ObjectAnimator.ofFloat(flashStar, "alpha", 1.0f,0.2f, 1.0f,0.2f, 1.0f);
        starAnimator = animator;
        animator.setDuration(1000);
        animator.start();
        // The listener is attached after start, which still works because the end event comes a
        // second later. Only the first run starts without delay.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator.setStartDelay(2000);
                animator.start();
            }
        });
    }

    /**
     * Builds an endless-looking horizontal picker: the item count is huge, each position maps onto
     * lightModes by modulo, a snap helper aligns pages, and the mode is read when scrolling stops.
     */
    private void setupLightList() {
        lightRecycler = findView(R.id.main_light_recycler);
        lightLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        lightRecycler.setLayoutManager(lightLayoutManager);
        lightRecycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                bindItem(((LightViewHolder) holder), position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
                return inflateItem(viewGroup, viewType);
            }

            public LightViewHolder inflateItem(final ViewGroup viewGroup, int viewType) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_light_text, viewGroup, false);
                return new LightViewHolder(itemView);

            }

            public void bindItem(final LightViewHolder holder, int position) {
                // For example position 6003 gives 6003 % 6 = 3, the label "SOS".
                int modeIndex = position % lightModes.length;
                String item = lightModes[modeIndex];
                // The two named modes use bold text; the number labels stay normal.
                if (item.equals("SOS") || item.equals("Party"))
                    holder.label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                else
                    holder.label.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                holder.label.setText(item);
                // Highlighting follows FlashlightController.mode rather than currentMode. The
                // selected item gets its colour, a 1.2 scale and a hidden dot, and every other
                // item gets the defaults back, since views are recycled.
                if (lightModes[modeIndex].equals(FlashlightController.mode)) {
                    if (item.equals("SOS"))
                        holder.label.setTextColor(getResources().getColor(R.color.sos_selected));
                    else if (item.equals("Party"))
                        holder.label.setTextColor(getResources().getColor(R.color.party_selected));
                    else
                        holder.label.setTextColor(getResources().getColor(R.color.fm_selected));
                    holder.dot.setVisibility(View.GONE);
                    holder.label.setScaleX(1.2f);
                    holder.label.setScaleY(1.2f);
                } else {
                    if (item.equals("SOS"))
                        holder.label.setTextColor(getResources().getColor(R.color.sos_default));
                    else if (item.equals("Party"))
                        holder.label.setTextColor(getResources().getColor(R.color.party_default));
                    else
                        holder.label.setTextColor(getResources().getColor(R.color.fm_default));
                    holder.dot.setVisibility(View.VISIBLE);
                    holder.label.setScaleX(1.0f);
                    holder.label.setScaleY(1.0f);
                }

            }

            @Override
            public int getItemCount() {
                // Integer.MAX_VALUE lets the user scroll right practically forever; leftward room
                // comes from the start position set below.
                return Integer.MAX_VALUE;
            }
        });
        PageSnapHelper pageSnapHelper = new PageSnapHelper();
        pageSnapHelper.attachToRecyclerView(lightRecycler);

        // 1000 * 6 = 6000, and 6000 % 6 = 0, so the list starts aligned on lightModes[0] with 6000
        // positions of room to the left.
        lightRecycler.scrollToPosition(1000 * lightModes.length);
        lightRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisible = lightLayoutManager.findFirstVisibleItemPosition();
                    // The mode is the item two places after the first visible one. At the start
                    // position, (6000 + 2) % 6 = 2 gives "0", which matches currentMode's initial
                    // value.
                    currentMode = lightModes[(firstVisible + 2) % lightModes.length];
                    Log.e("zzz", "scroll" + currentMode);
                    // Rebinds every visible item so the highlight, which is read from the
                    // controller's mode, is redrawn.
                    lightRecycler.getAdapter().notifyDataSetChanged();
                    // The mode is handed to the controller even when the light is off. The short
                    // vibration below confirms the switch only while the light is on.
                    FlashlightController.getInstance().setMode(currentMode);
                    //模式切换
                    if (FlashlightController.enabled)
                        vibrator.vibrate(50);
                    //广告模块，滑动切换模式，SOS不算
                    if (!currentMode.equals("SOS"))
                    ThemeSkinHelper.showAdWithInterval(context, "1577");

                } else
                    currentMode = "";
            }
        });
    }

    /**
     * Dispatches taps by view id. Badge tiles follow one pattern: if their preference key is still
     * false, hide the dot, store true and report the click once. Request code 110 lets a returning
     * screen ask for an ad, and 99 makes onActivityResult refresh the light icons after a skin
     * change.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_colorful_screen:
                //如果为第一次点击，则消失掉
                if (!PrefUtil.getBoolean(context,"home_color_screen",false)){
                    colorDot.setVisibility(View.GONE);
                    PrefUtil.putBoolean(context, "home_color_screen",true);
                    StatReporter.reportEvent("wallpaper_red_dot_click");
                }
                StatReporter.reportEvent("home_tab_one_click");
                Intent wallpaperIntent = new Intent(this, LightalkActivity.class);
                wallpaperIntent.putExtra("data", "wallpaper");
                startActivityForResult(wallpaperIntent,110);
                break;
            case R.id.home_call_themes:
                //如果为第一次点击，则消失掉
                if (!PrefUtil.getBoolean(context,"home_call_themes",false)){
                    callDot.setVisibility(View.GONE);
                    PrefUtil.putBoolean(context, "home_call_themes",true);
                    StatReporter.reportEvent("calltheme_red_dot_click");
                }
                Intent callIntent = new Intent(this, LightalkActivity.class);
                callIntent.putExtra("data", "call");
                startActivityForResult(callIntent,110);
                // Clearing the flag stops onResume from showing the call theme dot again when this
                // screen comes back.
                ThemeLoader.themeChanged = false;
                StatReporter.reportEvent("home_tab_two_click");
                break;
            //侧边栏按钮
            case R.id.toolbar_iv_re:
                //先消失掉,然后再存储状态
                if (!PrefUtil.getBoolean(context,"dot_menu_left",false)){
                    toolbarRedPoint.setVisibility(View.GONE);
                    PrefUtil.putBoolean(context,"dot_menu_left",true);
                    StatReporter.reportEvent("side_red_dot_click");
                }
                StatReporter.reportEvent("side_click");
                drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.menu_flash_skin:
                drawerLayout.closeDrawer(Gravity.LEFT);
                startActivityForResult(new Intent(this, FlashSkinActivity.class),99);
                break;
            // Unlike the other drawer entries, this one leaves the drawer open.
            case R.id.menu_color_screen:
                startActivityForResult(new Intent(context, ColorScreenActivity.class), 110);
                break;
            case R.id.menu_wallpaper_theme:
                drawerLayout.closeDrawer(Gravity.LEFT);
                findViewById(R.id.menu_toolbar_wallpaper_red_point).setVisibility(View.GONE);
                Intent menuWallpaperIntent = new Intent(this, LightalkActivity.class);
                menuWallpaperIntent.putExtra("data", "wallpaper");
                startActivityForResult(menuWallpaperIntent, 110);
                break;
            case R.id.menu_calltheme:
                drawerLayout.closeDrawer(Gravity.LEFT);
                findViewById(R.id.menu_toolbar_red_point).setVisibility(View.GONE);
                Intent menuCallIntent = new Intent(this, LightalkActivity.class);
                menuCallIntent.putExtra("data", "call");
                startActivityForResult(menuCallIntent, 110);
                // toolbarDot and toolbarRedPoint are the same view, found by the same id. The
                // stored "menu_calltheme" flag makes initRedDots keep menuDot hidden on later
                // launches.
                toolbarDot.setVisibility(View.GONE);//这里是进入了通话主题模块
                menuDot.setVisibility(View.GONE);
                PrefUtil.putBoolean(context,"menu_calltheme",true);
                break;
            case R.id.menu_setting:
                StatReporter.reportEvent("side_setting");
                drawerLayout.closeDrawer(Gravity.LEFT);
                startActivity(new Intent(this, SettingActivity.class));
                break;
            //侧边菜单  检查更新
            case R.id.menu_update:
                StatReporter.reportEvent("side_new_version");
                drawerLayout.closeDrawer(Gravity.LEFT);
                // true makes the check report both no network and no update to the user.
                checkUpdate(true);
                break;
            case R.id.menu_privacy:
                drawerLayout.closeDrawer(Gravity.LEFT);
                startActivity(new Intent(context, PrivacyActivity.class));
                break;
            // 侧边栏按钮  去评论
            case R.id.menu_rate:
                StatReporter.reportEvent("side_rate_us");
                drawerLayout.closeDrawer(Gravity.LEFT);
                RateDialog rateDialog = new RateDialog(this);
                rateDialog.show();
                break;
            case R.id.menu_share:
                drawerLayout.closeDrawer(Gravity.LEFT);
                ShareOptionsDialog shareDialog = new ShareOptionsDialog(context);
                shareDialog.show();
                break;
            // 侧边栏按钮  去反馈页
            case R.id.menu_feedback:
                drawerLayout.closeDrawer(Gravity.LEFT);
                startActivity(new Intent(context, FeedBackActivity2.class));
                break;
            // 侧边栏按钮  follow us
            case R.id.menu_follow:
                StatReporter.reportEvent("side_follow_us");
                startActivity(AppUtil.getUrlIntent(context, "https://www.facebook.com/example-page/"));
                break;
            //主页手电筒背景
            case R.id.home_light_skin:
                startActivityForResult(new Intent(context, FlashSkinActivity.class),99);
                break;
            //主页广告图
            case R.id.main_ad:
                StatReporter.reportEvent("main_ad");
                // The fly dialog covers the wait; the listener closes it when the ad is ready or
                // fails. Each tap sets a new listener on the same manager.
                adDialog.show();
                adManager.loadAd("1576");
                adManager.setListener(new InterstitialAdManager.AdListener() {
                    @Override
                    public void onAdReady() {
                        adDialog.dismiss();
                    }

                    @Override
                    public void onAdFailed(int error, String desc) {
                        adDialog.dismiss();
                    }

                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdClosed() {

                    }
                });
                break;
        }
    }

    //退出逻辑  如果侧栏打开，触摸回退键则关闭侧栏
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the drawer closed records the exit time, sends the run time and opens the exit
        // screen under request code 2. Back with the drawer open only closes the drawer. Both
        // return false without calling super; other keys get the default handling.
        boolean back =false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
            //如果侧栏没有打开，就显示退出屏
            //如果打开了，则关闭侧栏
            if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                exitTime = System.currentTimeMillis();
                reportRunTime();
                startActivityForResult(new Intent(context, ExitActivity.class), 2);
            }else {
                drawerLayout.closeDrawer(Gravity.LEFT);
                back = false;
            }
        else
            back = super.onKeyDown(keyCode, event);
        return back;
    }

    //接收其它界面返回的结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Several independent checks follow, so one result can match more than one of them. For
        // example, result code 2 leads to an exit whatever the request code was.
        super.onActivityResult(requestCode, resultCode, result);
        //主页小圆点进入界面可切换广告

        if (requestCode == 110 && resultCode == 110 ) {
            // Only read when both codes are 110, so other results never touch their extras here.
            String id = result.getStringExtra("adtId");
            ThemeSkinHelper.showAdWithInterval(context, id);
        }
        // Request 3 returns from the notification access screen: on success the "notify"
        // preference and lock screen state are set, otherwise a failure toast is shown.
        if (requestCode == 3) {
            if (NotificationAccess.isEnabled(this)) {
                PrefUtil.putBoolean(this, "notify", true);
                LockScreenManager.getInstance().setNoNotifyState(true);
                ToastUtil.showToast(R.string.tip_open_notify);
            }
            else {
                ToastUtil.showToast(R.string.dialog_permission_fail);
            }
        } else if (requestCode == 1) {
            // Request 1 returns from the overlay permission screen. Once granted, the user is next
            // asked for notification access if it is still missing, which leads to request 3 when
            // NotificationAccess.requestAccess is used.
            if (DisplayUtils.checkFloatPermission(this)) {
                if (!NotificationAccess.isEnabled(this)) {
                    new PromptDialog(this, getResources().getString(R.string.dialog_notify_permission), R.mipmap.windows_icon_notice)
                            .setListener(new PromptDialog.PromptCallback() {
                                @Override
                                public void onConfirm() {
                                    NotificationAccess.requestAccess(MainActivity.this);
                                }

                                @Override
                                public void onCancel() {
                                    ToastUtil.showToast(R.string.dialog_permission_fail);
                                }
                            }).show();
                }

            } else {
                ToastUtil.showToast(R.string.dialog_permission_fail);
            }
        }
        // Result code 2 comes back from the exit screen started under request code 2. The light is
        // turned off, the shared flag cleared and the notification removed before this activity
        // finishes.
        if (resultCode == 2) {
            //应用退出
            FlashlightController.getInstance().lightOff();
            FlashlightController.enabled = false;
            NotificationHelper.cancelNotification();
            finish(); // Exit Application
        }
        if (requestCode == 99){
            refreshLightIcons();
        }
    }


    //刷新手电筒开关的界面，同时更改背景图
    private void refreshLightIcons() {
        // Redraws the button, background and small light icon from the shared enabled flag. It is
        // called whenever the flag may have changed outside toggleLight: on resume, after the skin
        // screen, and on the light_toggle broadcast.
        Log.e("zzz状态",""+FlashlightController.enabled);
        //首页的背景图
        if (FlashlightController.enabled) { //on
            lightOpenButton.setImageDrawable(getResources().getDrawable(R.drawable.home_light_on));
            // The background image depends on the chosen skin, so a change on the skin screen
            // shows up here.
            lightBgView.setImageDrawable(getResources().getDrawable(ThemeSkinHelper.getLightSkinResId(context)));
            homeLightView.setImageDrawable(MainApplication.getInstance().getResources().getDrawable(R.drawable.small_light_on));
        } else { // off
            lightOpenButton.setImageDrawable(getResources().getDrawable(R.drawable.home_light_off));
            lightBgView.setImageDrawable(getResources().getDrawable(ThemeSkinHelper.getDarkSkinResId(context)));
            homeLightView.setImageDrawable(MainApplication.getInstance().getResources().getDrawable(R.drawable.small_light_un));
        }
    }

    /**
     * Sends the time between onCreate and the back press in milliseconds, as a string: startTime
     * 1000 and exitTime 61000 send "60000". A failure while building the JSON is only printed.
     */
    private void reportRunTime() {
        try {
            JSONObject extraData = new JSONObject();
            extraData.put("time", "" + (exitTime - startTime));
            StatReporter.reportEventWithExtra("time_app_run", extraData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //手电筒开关
    private void toggleLight() {
        Log.e("zzzz开关",""+FlashlightController.enabled);
        if (FlashlightController.enabled) { // on
            FlashlightController.enabled = false;
            lightOpenButton.setImageDrawable(getResources().getDrawable(R.drawable.home_light_off));
            lightBgView.setImageDrawable(getResources().getDrawable(ThemeSkinHelper.getDarkSkinResId(context)));
            FlashlightController.getInstance().lightOff();
            if (!currentMode.equals("SOS"))
                ThemeSkinHelper.showAdWithInterval(this, "1577");
        } else { // off
            FlashlightController.enabled = true;
            lightOpenButton.setImageDrawable(getResources().getDrawable(R.drawable.home_light_on));
            lightBgView.setImageDrawable(getResources().getDrawable(ThemeSkinHelper.getLightSkinResId(context)));
            FlashlightController.getInstance().setMode(currentMode);
            if (!currentMode.equals("SOS"))
                ThemeSkinHelper.showAdWithInterval(this, "1577");
        }
        NotificationHelper.showNotification(FlashlightController.enabled);
    }

    //活动再前端时重置传感器接口
    @Override
    protected void onResume() {
        super.onResume();
        // Hands the controller the small light view each time the screen returns.
        FlashlightController.getInstance().setImageView(homeLightView);
        // The light may have changed on another screen or from the notification, so the icons are
        // redrawn from the shared flag.
        refreshLightIcons();
        // themeChanged brings back the call theme dot, reported as shown when it appears. Tapping
        // the call themes tile clears the flag.
        if (ThemeLoader.themeChanged && callDot.getVisibility() != View.VISIBLE){
            callDot.setVisibility(View.VISIBLE);
            StatReporter.reportEvent("calltheme_red_dot_show");
        }
        //监听摇动事件
        if (shakeDetector!=null)
            shakeDetector.startListening(context);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A launch intent delivered to the running activity gets the same action handling as one
        // seen in onCreate.
        handleIntentAction(intent);
    }

    //处理启动意图的跳转
    private void handleIntentAction(Intent intent) {
        // An empty or absent action is ignored, and so are actions not listed below. "call" and
        // "flash" open their screens on top of this one without a request code, so no result comes
        // back here.
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "unlock_click":
                    StatReporter.reportEvent("notify_click");
                    break;
                case "call":
                    Intent callIntent = new Intent(MainActivity.this, LightalkActivity.class);
                    callIntent.putExtra("data", "call");
                    startActivity(callIntent);
                    break;
                case "flash":
                    startActivity(new Intent(MainActivity.this, ColorScreenActivity.class));
                    break;
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The managers are released before super.onDestroy, and the receivers registered in
        // onCreate are unregistered after it.
        if (adManager != null)
            adManager.destroy();
        if (shakeDetector!=null)
            shakeDetector.stopListening();
        // The listener goes first, else the end that cancel brings would restart the pulse.
        starAnimator.removeAllListeners();
        starAnimator.cancel();
        super.onDestroy();
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(lightReceiver);
    }

    /**
     * A fresh dialog is built on each call. Its confirm button closes it, and lowBatteryShown
     * keeps BatteryReceiver from asking again.
     */
    private void showLowBatteryDialog() {
        lowBatteryDialog = new PromptDialog(this, getString(R.string.dialog_low_battery), R.drawable.window_icon_battery).setListener(new PromptDialog.PromptCallback() {
            @Override
            public void onConfirm() {
                lowBatteryDialog.dismiss();
            }

            @Override
            public void onCancel() {
            }
        });
        if (lowBatteryDialog != null && !lowBatteryDialog.isShowing()) {
            lowBatteryDialog.showSingleButton(getString(R.string.dialog_get));
            lowBatteryShown = true;
        }
    }


    //初始化红点
    private void initRedDots() {
        // toolbarDot uses the same id as toolbarRedPoint from bindViews, so both fields point to
        // one view.
        colorDot = findView(R.id.home_dot_color);
        callDot = findView(R.id.home_dot_call);
        toolbarDot = findView(R.id.toolbar_red_point);
        menuDot = findView(R.id.menu_toolbar_red_point);
        // The menu dot stays until the call theme drawer entry is used once, which stores
        // "menu_calltheme".
        menuDot.setVisibility(PrefUtil.getBoolean(context, "menu_calltheme", false) ? View.GONE : View.VISIBLE);
        // Each badge is shown until its first click stores true. The show event is reported on
        // every creation while the badge is still unclicked.
        if (!PrefUtil.getBoolean(context,"dot_menu_left",false)){
            toolbarRedPoint.setVisibility(View.VISIBLE);
            StatReporter.reportEvent("side_red_dot_show");
        }else {
            toolbarRedPoint.setVisibility(View.GONE);
        }
        if (!PrefUtil.getBoolean(context,"home_color_screen",false)){
            colorDot.setVisibility(View.VISIBLE);
            StatReporter.reportEvent("wallpaper_red_dot_show");
        }else {
            colorDot.setVisibility(View.GONE);
        }
        if (!PrefUtil.getBoolean(context,"home_call_themes",false)){
            callDot.setVisibility(View.VISIBLE);
            StatReporter.reportEvent("calltheme_red_dot_show");
        }else {
            callDot.setVisibility(View.GONE);
        }
    }

    //轮盘显示信息
    class LightViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the mode label and the dot that bindItem hides for the selected mode.
         */
        TextView label;
        View dot;

        public LightViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.light_text);
            dot = itemView.findViewById(R.id.light_dot);
        }
    }

    //低电量广播
    class BatteryReceiver extends BroadcastReceiver {

        /**
         * Only ACTION_BATTERY_CHANGED does anything here; the other two branches have empty
         * bodies.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
                //电池电量充足时发出广播
            }

            if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                //电池电量不足时发出广播
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                //充电状态或者电池的电量发生变化的时候
                Bundle extras = intent.getExtras();
                int current = extras.getInt("level");//获得当前电量
                int total = extras.getInt("scale");//获得手机总电量
                Log.e("zzz电量",""+current);
                // Level over scale as a double. Level 7 of 100 gives 0.07, which is below 0.08 and
                // marks the battery low. A scale of 0 gives Infinity or NaN, neither of which
                // counts as low.
                double percent = current * 1.0 / total;
                boolean isLow = false;
                if (percent < 0.08) {
                    // This toast repeats on every change event while the level stays below 8
                    // percent, even after the dialog has been shown.
                    ToastUtil.showToast("电量低！");
                    isLow = true;
                }
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Full counts as charging, so a phone on the charger gets no prompt.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                Log.e("zzz是否在充电",""+isCharging);
                if (!isCharging && isLow && !lowBatteryShown) {
                    showLowBatteryDialog();
                }
            }
        }
    }
    //检查更新
    private class UpdateChecker extends BaseAsyncTask {
        private String currentVersion;
        private String latestVersion;
        private Boolean isUser;

        @Override
        protected void onPostExecute(Object result) {
            // The cast is safe because doInBackground returns isNewerVersion's Boolean.
            showUpdateDialog((Boolean) result);
        }

        @Override
        protected Object doInBackground(String[] params) {
            return isNewerVersion(params);
        }

        private UpdateChecker(String currentVersion,Boolean isUser) {
            this.currentVersion = currentVersion;
            this.isUser = isUser;
        }

        protected Boolean isNewerVersion(String... params) {
            Boolean isNewVersion = false;
            // Only the first parameter is used, the page address. A null or empty page leaves the
            // result false.
            String page = HttpUtil.get(params[0]);
            if (page != null && !"".equals(page)) {
                BufferedReader br = null;
                try {
                    // Both branches encode as UTF-8. The older one names the charset by string,
                    // which can throw UnsupportedEncodingException, an IOException caught below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8))));
                    } else {
                        br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(page.getBytes("UTF-8"))));
                    }

                    String line = "";
                    // Captures a run of digits and dots inside a span with class htlgb, after any
                    // non-word characters. A line such as <span class="htlgb">2.3.1</span> gives
                    // "2.3.1".
                    String versionRegex = "<span class=\"htlgb\">\\W*([\\d\\.]+)</span>";

                    Pattern versionPattern = Pattern.compile(versionRegex);
                    while ((line = br.readLine()) != null) {
                        Matcher matcher = versionPattern.matcher(line);
                        // Each matching line overwrites latestVersion, so the last match on the
                        // page wins.
                        if (matcher.find()) {
                            latestVersion = matcher.group(1);
                        }
                        page += line;
                    }
                    // Versions compare part by part as numbers, so "1.10" counts as newer than
                    // "1.9". An empty or missing version on either side never counts as newer.
                    if (!TextUtils.isEmpty(latestVersion) && !TextUtils.isEmpty(currentVersion) && compareVersions(latestVersion, currentVersion) > 0) {
                        isNewVersion = true;
                    }
                } catch (IOException e) {
                    // On a read error the method still returns whatever isNewVersion was, which is
                    // false unless the comparison already ran.
                    e.printStackTrace();
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return isNewVersion;
        }

        protected void showUpdateDialog(Boolean isNewVersion) {
            // A newer version brings up a dialog whose Update button opens the store page from
            // AppUtil. Otherwise only a user-started check hears that no update exists.
            if (isNewVersion) {
                new AlertDialog.Builder(context)
                        .setTitle("Update")
                        .setMessage(Html.fromHtml("<font color='#000000'>App have update,please update!</font>"))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(AppUtil.getStoreUrl(context)));
                                startActivity(intent);
                            }
                        })
                        .create().show();
            } else if (isUser){
                ToastUtil.showToast(getResources().getString(R.string.main_no_update));
            }
        }
    }

    /**
     * Compares dot-separated versions part by part as whole numbers: "1.10" is above "1.9", and a
     * missing part counts as 0, so "1.0" equals "1". Parts of digits compare by length once their
     * leading zeros are dropped, then digit by digit.
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        // Trace of "1.10" against "1.9": at part 0 both are "1", so c is 0. At part 1 "10" has
        // length 2 and "9" has length 1, so c = 1 and "1.10" is newer.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Stripping leading zeros turns a part of "0" into "", the same value a missing part
            // gets, which is how "1.0" equals "1".
            String p = i < x.length ? x[i].replaceFirst("^0+", "") : "";
            String q = i < y.length ? y[i].replaceFirst("^0+", "") : "";
            // Only the sign of c matters: it is a length difference or a character difference, not
            // a fixed -1, 0 or 1.
            int c = p.length() != q.length() ? p.length() - q.length() : p.compareTo(q);
            if (c != 0)
                return c;
        }
        return 0;
    }

    //接受手电筒开关广播
    class LightReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("zzz1122",action);
            if (action.equals("light_toggle")) {
                // 手电筒开关调用此广播
                // 切换按钮背景代码如下
                refreshLightIcons();
                // The carousel is moved to the controller's current mode so the main screen shows
                // the mode chosen elsewhere.
                currentMode = FlashlightController.mode;
                lightRecycler.getAdapter().notifyDataSetChanged();
                int current = findCurrentModeIndex();
                Log.e("zzz33",current+currentMode);
                // Places the mode item two after the first visible position, the spot the idle
                // scroll rule reads. For mode "0" at index 2 this gives 2 + 6000 - 2 = 6000, and
                // (6000 + 2) % 6 = 2 reads back "0".
                lightLayoutManager.scrollToPositionWithOffset(current + 1000*lightModes.length - 2, 0);
            } else if (action.equals("light_bg_toggle")) {
                //点击背景图片的时候，调用此广播，刷新状态
                shakePhoneText();
                // Same effect as a shake, but without the vibration or the preference check.
                toggleLight();
            }
        }
    }

    /**
     * Returns the first index whose label equals the controller's mode. When nothing matches, such
     * as an empty mode, it falls back to 0, which is the label "3".
     */
    private int findCurrentModeIndex() {
        int result = 0;
        for (int i = 0; i < lightModes.length; i++) {
            if (lightModes[i].equals(FlashlightController.mode)) {
                result = i;
                break;
            }
        }
        return result;
    }
}
