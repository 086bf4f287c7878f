/*
 * Lists call-screen themes, or wallpapers unless the intent's "data" extra is "call". It previews
 * one item full screen over a mock incoming call, downloads items that are not yet local, and
 * switches the call-theme feature on once overlay and notification access are granted. Downloads
 * start in onItemClick or onDownloadClick; onProgress and onComplete post to uiHandler, which
 * updates the item, its stored record and the select button. clickedIndex, downloadIndex and
 * isDownloading allow one download at a time and tell whether it belongs to the previewed item.
 * The "call" and "call_theme" preferences hold the lasting on/off state and chosen theme.
 */
package flashlight.led.call.theme.ringstone.lightalk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.dalnevan.base.util.PrefUtil;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;
import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.service.notification.NotificationAccess;
import flashlight.led.call.theme.ringstone.lightalk.adapter.ThemeAdapter;
import flashlight.led.call.theme.ringstone.lightalk.bean.ThemeItem;
import flashlight.led.call.theme.ringstone.lightalk.download.CallRecordManager;
import flashlight.led.call.theme.ringstone.lightalk.download.ThemeLoader;
import flashlight.led.call.theme.ringstone.lightalk.view.CallThemeBackView;
import flashlight.led.call.theme.ringstone.lightalk.view.NewGridManager;
import flashlight.led.call.theme.ringstone.receiver.ConnectivityReceiver;
import flashlight.led.call.theme.ringstone.service.DownloadService;
import flashlight.led.call.theme.ringstone.util.DisplayUtils;
import flashlight.led.call.theme.ringstone.util.StatReporter;
import flashlight.led.call.theme.ringstone.util.ThemeSkinHelper;
import flashlight.led.call.theme.ringstone.util.ToastUtil;
import flashlight.led.call.theme.ringstone.views.PermissionDialog;
import flashlight.led.call.theme.ringstone.views.PromptDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as the adapter's action listener, the connectivity listener and the download listener; the
 * download callbacks only post messages to uiHandler and touch no views themselves.
 */
public class LightalkActivity extends PermissionResultActivity implements View.OnClickListener,
        ThemeAdapter.OnThemeActionListener, ConnectivityReceiver.ConnectivityListener, DownloadService.DownloadListener {


    private NewGridManager gridManager;
    private SwitchCompat settingSwitch;
    private ImageView openIconView;
    private TextView numberView;
    private TextView nameView;
    private ImageView defaultBackView;
    private ImageView iconView;
    private CallThemeBackView backView;
    private RelativeLayout bigContainer;
    private RelativeLayout buttonContainer;
    private RecyclerView recyclerView;
    private ThemeAdapter adapter;
    private TextView selectButton;
    private ImageView backButton;
    private TextView titleView;
    /**
     * True when the intent's "data" extra equals "call"; picks which records load, which default
     * item is added, the title text and which stat calls run.
     */
    private boolean isCallTheme;
    /**
     * Index into themeList of the item last opened in the preview; it starts at 0, which
     * loadThemeList always fills with the default item.
     */
    private int clickedIndex = 0;
    /**
     * Index into themeList of the item being downloaded, or -1 when none; the completion and
     * progress messages read it to find the item they belong to.
     */
    private int downloadIndex = -1;
    /**
     * Gate allowing a single download at a time; set when a download starts and cleared on
     * completion, failure or cancelDownload.
     */
    private boolean isDownloading = false;
    private List<ThemeItem> themeList;
    /**
     * onItemClick shows one of these at random as the mock caller's name.
     */
    private String[] callerNames = {"Martin", "Eilian"};
    /**
     * Mirrors the "call" preference while the activity runs; toggleCallTheme reads it to choose
     * between the turn-off prompt and the permission checks.
     */
    private boolean callEnabled = false;
    /**
     * True when the current enable flow began at the switch; a later permission grant then only
     * turns the feature on instead of also applying selectedThemeId. enableCallTheme and the
     * turn-off path clear it.
     */
    private boolean pendingCallEnable = false;
    /**
     * Built with the no-argument Handler constructor, so it runs on the thread that creates the
     * activity. Messages 0, 1 and 2 come from the download callbacks and 3 from
     * PermissionCheckTask; onDestroy sets it to null so later callbacks post nothing.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // obj is the String passed to onComplete, and it is stored as the item's local
            // path. If the preview shows this item, playback starts at once; either way the item is
            // marked downloaded and saved to the records. A new download can start only once this
            // has run, so downloadIndex still names the finished item.
            if (msg.what == 0) {
                if (buttonContainer.getVisibility() == View.VISIBLE && clickedIndex == downloadIndex) {
                    String path = (String) msg.obj;
                    defaultBackView.setVisibility(View.GONE);
                    selectButton.setText(getResources().getString(R.string.theme_use));
                    Point point = DisplayUtils.getScreenSize();
                    backView.showMedia(path, point);
                    backView.setSize(point.x, point.y);
                    // Keeps callAnim restarting its cycle until showThemeList clears this flag.
                    isAnimating = true;
                    callAnim(openIconView);
                    ThemeItem theme = themeList.get(downloadIndex);
                    theme.setDownloadState(1);
                    theme.setLocalPath(path);
                    CallRecordManager.getInstance().updateRecord(theme);
                    downloadIndex = -1;
                    adapter.notifyDataSetChanged();
                    // A locked item: both a toast and the button text show the hours left until
                    // unlockTime, measured against the stored "service_time".
                    if (theme.getUnlockState() == 0) {
                        // The divisions treat the gap as milliseconds and integer division cuts it
                        // to whole hours; anything under one hour, including an unlock time
                        // already past, shows as 1. Example: 5,400,000 ms gives 1 hour and
                        // 9,000,000 ms gives 2. A non-numeric unlockTime makes Long.parseLong
                        // throw NumberFormatException.
                        Long time = (Long.parseLong(theme.getUnlockTime()) - PrefUtil.getLong(LightalkActivity.this, "service_time", 0))
                                / 1000 / 60 / 60;
                        if (time < 1) {
                            time = (long) 1;
                        }
                        ToastUtil.showToast(time + getResources().getString(R.string.lock_time_tip));
                        String tip = getResources().getString(R.string.theme_use) + " " +
                                time + getResources().getString(R.string.lock_time_tip);
                        selectButton.setText(tip);
                    }
                } else {
                    // The preview is closed or shows another item, so only the item's state, path
                    // and record are updated; playback waits until the user opens it and
                    // onItemClick sees the downloaded state.
                    String path = (String) msg.obj;
                    ThemeItem theme = themeList.get(downloadIndex);
                    theme.setDownloadState(1);
                    theme.setLocalPath(path);
                    CallRecordManager.getInstance().updateRecord(theme);
                    downloadIndex = -1;
                    adapter.notifyDataSetChanged();
                }
                // Runs on both branches so the adapter's download display is cleared and a new
                // download can start.
                adapter.resetDownloadState();
                isDownloading = false;
            } else if (msg.what == 1) {
                // obj is the boxed Integer from onProgress. The button text shows the
                // percentage only while the preview shows the downloading item.
                int progress = (int) msg.obj;
                if (clickedIndex == downloadIndex) {
                    selectButton.setText(progress + "%");
                }
                // Progress also goes to the list by theme id, so the grid cell updates even when
                // the preview shows another item or is closed.
                adapter.updateProgress(progress, themeList.get(downloadIndex).getThemeId());
            } else if (msg.what == 2) {
                Log.d("QWR", "下载失败");
                ToastUtil.showToast(R.string.download_error);
                // A failed download leaves the item undownloaded. Only the gate and the adapter's
                // state are reset, so opening the item again starts a new attempt.
                adapter.stopDownload();

                selectButton.setText(getResources().getString(R.string.theme_download));
                // The button is hidden instead of left showing the download text; onItemClick
                // makes it visible again when the item is reopened.
                selectButton.setVisibility(View.INVISIBLE);
                adapter.resetDownloadState();
                isDownloading = false;
            } else if (msg.what == 3) {
                // Message 3 arrives 500 ms after request code 1 returns. A granted overlay either
                // leads on to the notification-access dialog or completes the enable flow begun by
                // the switch or by selecting a theme.
                if (DisplayUtils.checkFloatPermission(LightalkActivity.this)) {
                    StatReporter.reportEvent("permission_float_open");
                    // Notification access is only checked above API 19; on 19 and below the
                    // overlay permission alone completes the flow.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT &&
                            !NotificationAccess.isEnabled(LightalkActivity.this)) {
                        PermissionDialog dialog = new PermissionDialog(LightalkActivity.this, PermissionDialog.MODE_NOTIFY);
                        dialog.setCallback(new PermissionDialog.PermissionCallback() {
                            @Override
                            public void onConfirm() {
                            }

                            @Override
                            public void onDismiss() {
                                ToastUtil.showToast(R.string.dialog_permission_fail);
                            }

                        });
                        dialog.show();
                        dialog.enableButtons(PermissionDialog.MODE_NOTIFY);
                        dialog.disableButtons(PermissionDialog.MODE_FLOAT);
                        StatReporter.reportEvent("permission_dialog_notify_open");
                    } else {
                        PrefUtil.putBoolean(LightalkActivity.this, "call", true);
                        // When the switch began the flow, the feature is only turned on, with a
                        // hint if no theme is stored yet; otherwise selectedThemeId, set before
                        // enableCallTheme ran, is applied.
                        if (pendingCallEnable) {
                            pendingCallEnable = false;
                            callEnabled = true;
                            settingSwitch.setChecked(true);
                            StatReporter.reportEvent("setting_open_call");
                            if (TextUtils.isEmpty(PrefUtil.getString(LightalkActivity.this, "call_theme"))) {
                                ToastUtil.showToast(R.string.open_call_theme_tip);
                            }
                        } else {
                            applyTheme();
                        }
                    }
                } else {
                    ToastUtil.showToast(R.string.dialog_permission_fail);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lightalk);
        initViews();
    }

    /**
     * Builds the view references, the grid and the adapter. loadThemeList must fill themeList
     * before the adapter and the span lookup read it, and the switch starts from the stored "call"
     * preference.
     */
    private void initViews() {
        DownloadService.start(this);
        isCallTheme = TextUtils.equals(getIntent().getStringExtra("data"), "call");
        themeList = new ArrayList<>();
        settingSwitch = (SwitchCompat) findViewById(R.id.setting_call);
        openIconView = (ImageView) findViewById(R.id.call_theme_open);
        numberView = (TextView) findViewById(R.id.call_theme_num);
        nameView = (TextView) findViewById(R.id.call_theme_name);
        defaultBackView = (ImageView) findViewById(R.id.call_theme_default_back);
        iconView = (ImageView) findViewById(R.id.call_theme_icon);
        backView = (CallThemeBackView) findViewById(R.id.call_theme_back);
        bigContainer = (RelativeLayout) findViewById(R.id.call_theme_big_re);
        buttonContainer = (RelativeLayout) findViewById(R.id.call_theme_btre);
        recyclerView = (RecyclerView) findViewById(R.id.call_theme_recyclerview);
        selectButton = (TextView) findViewById(R.id.call_theme_select);

        backButton = (ImageView) findViewById(R.id.toolbar_back);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        selectButton.setOnClickListener(this);
        settingSwitch.setOnClickListener(this);
        backButton.setOnClickListener(this);

        if (isCallTheme) {
            StatReporter.reportEvent("call_theme_in");
            titleView.setText(getString(R.string.call_theme_title));
        } else {
            StatReporter.reportEvent("wallpaper_in");
            titleView.setText(getString(R.string.wallpaper_theme_title));
        }

        // Two columns: items of view type 3 take one column each and every other view type spans
        // the full width. The lookup indexes themeList directly, so it relies on the adapter
        // showing this same list in the same order.
        gridManager = new NewGridManager(this, 2);
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize = 2;
                if (themeList.get(position).getViewType() == 3) {
                    spanSize = 1;
                }
                return spanSize;
            }
        });

        recyclerView.setLayoutManager(gridManager);
        loadThemeList();
        adapter = new ThemeAdapter(this, themeList, this);
        recyclerView.setAdapter(adapter);
        callEnabled = PrefUtil.getBoolean(this, "call", false);
        settingSwitch.setChecked(callEnabled);
    }

    /**
     * Builds the list as a bundled default item at index 0, then the stored records, an ad item
     * (view type 4) at index 2, and a trailing "more" item (view type 1). With three records the
     * order is default, r0, ad, r1, r2, more. With one record only two entries precede the ad, so
     * it is appended: default, r0, ad, more.
     */
    private void loadThemeList() {
        themeList.addAll(CallRecordManager.getInstance().getRecords(isCallTheme));
        ThemeItem adItem = new ThemeItem();
        adItem.setViewType(4);
        if (isCallTheme) {
            // The default item is marked downloaded and unlocked with unlockTime "0", and its
            // local path points at a file in ThemeLoader's video directory.
            ThemeItem defaultItem = new ThemeItem();
            defaultItem.setGoodFlag(0);
            defaultItem.setNewFlag(0);
            defaultItem.setUrl("defaultvideourl");
            defaultItem.setDownloadState(1);
            defaultItem.setLocalPath(ThemeLoader.videoDir + "defaultvideo.mp4");
            defaultItem.setViewType(3);
            defaultItem.setName("Bubble");
            defaultItem.setFileType("video");
            defaultItem.setUnlockState(1);
            defaultItem.setUnlockTime("0");
            // The preview image "defaultimg" makes onItemClick load the bundled defaultvideoimg
            // drawable instead of a remote image.
            defaultItem.setPreviewImage("defaultimg");
            themeList.add(0, defaultItem);
        } else {
            // The wallpaper default mirrors the call default but points at an image file and also
            // carries an icon URL key.
            ThemeItem defaultItem = new ThemeItem();
            defaultItem.setGoodFlag(0);
            defaultItem.setNewFlag(0);
            defaultItem.setUrl("defaultimgurl");
            defaultItem.setDownloadState(1);
            defaultItem.setLocalPath(ThemeLoader.imgDir + "defaultimg.jpg");
            defaultItem.setViewType(3);
            defaultItem.setName("Chicken");
            defaultItem.setFileType("img");
            defaultItem.setUnlockState(1);
            defaultItem.setUnlockTime("0");
            defaultItem.setIconUrl("defaulthead");
            defaultItem.setPreviewImage("defaultimg2");
            themeList.add(0, defaultItem);
        }
        if (themeList.size() <= 2) {
            themeList.add(adItem);
        } else {
            themeList.add(2, adItem);
        }

        ThemeItem moreItem = new ThemeItem();
        moreItem.setViewType(1);
        if (isCallTheme) {
            moreItem.setName(getResources().getString(R.string.call_theme_more));
        } else {
            moreItem.setName(getResources().getString(R.string.wallpaper_theme_more));
        }
        themeList.add(moreItem);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // While the preview is open (list hidden), back returns to the list; otherwise the
            // activity finishes with result code 110 and an "adtId" extra for the caller.
            case R.id.toolbar_back:
                if (recyclerView.getVisibility() == View.GONE) {
                    ThemeSkinHelper.showAdWithInterval(this, "1583");
                    showThemeList();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("adtId", "1583");
                    setResult(110, intent);
                    finish();
                }
                break;
            // Marks the flow as switch-started before toggleCallTheme, so a later permission grant
            // only turns the feature on.
            case R.id.setting_call:
                pendingCallEnable = true;
                toggleCallTheme();
                break;
            case R.id.call_theme_select:
                // Taps are ignored while any download runs.
                if (!isDownloading) {
                    ThemeItem theme = themeList.get(clickedIndex);

                    // A locked item only shows the remaining hours, rounded as in the handler; the
                    // break leaves the switch, so no ad call follows.
                    if (theme.getUnlockState() == 0) {
                        Long time = (Long.parseLong(theme.getUnlockTime()) - PrefUtil.getLong(LightalkActivity.this, "service_time", 0))
                                / 1000 / 60 / 60;
                        if (time < 1) {
                            time = (long) 1;
                        }
                        ToastUtil.showToast(time + getResources().getString(R.string.lock_time_tip));
                        break;
                    }
                    // A downloaded item becomes the selection and goes to enableCallTheme, which
                    // applies it now or after the missing permissions are granted.
                    if (theme.getDownloadState() == 1) {
                        selectedThemeId = theme.getThemeId();
                        selectedThemeKey = theme.getStatName();
                        enableCallTheme();
                    } else if (theme.getUnlockState() == 0) {
                        Long time = (Long.parseLong(theme.getUnlockTime()) - PrefUtil.getLong(LightalkActivity.this, "service_time", 0))
                                / 1000 / 60 / 60;
                        if (time < 1) {
                            time = (long) 1;
                        }
                        ToastUtil.showToast(time + getResources().getString(R.string.lock_time_tip));
                        break;
                    }
                    // Reached after enableCallTheme and also for an unlocked item that is not yet
                    // downloaded, for which the tap starts nothing else.
                    ThemeSkinHelper.showAdWithInterval(this, "1575");
                }
                break;
        }

    }


    /**
     * While the preview is open, any key press returns to the list and the key is reported as not
     * handled; otherwise the default key handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {
        boolean handled = false;
        if (recyclerView.getVisibility() == View.GONE) {
            ThemeSkinHelper.showAdWithInterval(this, "1585");
            showThemeList();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Sets the same result code as the toolbar back button, but with its own "adtId", before the
     * default finish.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("adtId", "1585");
        setResult(110, intent);
        super.onBackPressed();
    }


    /**
     * Hides the preview and shows the list. Media playback and the looping call animation are
     * stopped only when the previewed item is downloaded, because only then did onItemClick or the
     * handler start them.
     */
    private void showThemeList() {
        recyclerView.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.GONE);
        bigContainer.setVisibility(View.GONE);
        if (themeList.get(clickedIndex).getDownloadState() == 1) {
            backView.hideMedia();
            isAnimating = false;
        }
    }

    /**
     * Adapter callback for an item's download control. Items with an empty theme id are ignored; a
     * downloaded item goes straight to enableCallTheme. Otherwise a download starts unless another
     * is running, in which case the tap does nothing.
     */
    @Override
    public void onDownloadClick(int index) {
        ThemeItem theme = themeList.get(index);
        if (TextUtils.isEmpty(theme.getThemeId())) {
            return;
        }
        if (theme.getDownloadState() == 1) {
            selectedThemeId = theme.getThemeId();
            selectedThemeKey = theme.getStatName();
            enableCallTheme();
        } else if (!isDownloading) {
            downloadIndex = index;
            isDownloading = true;
            if (theme.getGoodFlag() == 1) {
                StatReporter.reportEvent("good_theme_download");
            }
            // The directory follows the file type: "gif" and "video" have their own, and any other
            // type, null included, goes to the image directory. onDestroy and cancelDownload pick
            // the directory the same way.
            if (TextUtils.equals(theme.getFileType(), "gif")) {
                ThemeLoader.ensureDownloaded(LightalkActivity.this,
                        ThemeLoader.gifDir, theme);
            } else if (TextUtils.equals(theme.getFileType(), "video")) {
                ThemeLoader.ensureDownloaded(LightalkActivity.this,
                        ThemeLoader.videoDir, theme);
            } else {
                ThemeLoader.ensureDownloaded(LightalkActivity.this,
                        ThemeLoader.imgDir, theme);
            }
        }
    }

    /**
     * Opens the full-screen preview for an item and, when it is not downloaded and no other
     * download runs, starts its download.
     */
    @Override
    public void onItemClick(int index) {
        ThemeItem theme = themeList.get(index);
        if (TextUtils.isEmpty(theme.getThemeId())) {
            return;
        }
        buttonContainer.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        clickedIndex = index;
        bigContainer.setVisibility(View.VISIBLE);
        Random random = new Random();
        // nextInt(2) returns 0 or 1, matching the two entries of callerNames.
        int nameIndex = random.nextInt(2);
        nameView.setText(callerNames[nameIndex]);
        numberView.setText("62678075XX");
        // Downloaded: plays the local file behind the mock call screen and starts the bouncing
        // answer icon.
        if (theme.getDownloadState() == 1) {
            defaultBackView.setVisibility(View.GONE);
            String tip = getResources().getString(R.string.theme_use);
            // Locked but downloaded items can still be previewed; the button text gains the
            // remaining hours.
            if (theme.getUnlockState() == 0) {
                Long time = (Long.parseLong(theme.getUnlockTime()) - PrefUtil.getLong(LightalkActivity.this, "service_time", 0))
                        / 1000 / 60 / 60;
                if (time < 1) {
                    time = (long) 1;
                }
                ToastUtil.showToast(time + getResources().getString(R.string.lock_time_tip));
                tip = tip + " " + time + getResources().getString(R.string.lock_time_tip);
            }
            selectButton.setText(tip);
            Point point = DisplayUtils.getScreenSize();
            backView.showMedia(theme.getLocalPath(), point);
            isAnimating = true;
            callAnim(openIconView);
            backView.setSize(point.x, point.y);
        } else {
            // Not downloaded: the button shows only if this item is the one already downloading,
            // since it then carries the progress text.
            if (downloadIndex == clickedIndex) {
                selectButton.setVisibility(View.VISIBLE);
            } else {
                selectButton.setVisibility(View.INVISIBLE);
            }
            defaultBackView.setVisibility(View.VISIBLE);
            // Clears the previous preview before Picasso loads the new one, so an old image is not
            // shown while loading.
            defaultBackView.setImageBitmap(null);

            if (TextUtils.equals("defaultimg", theme.getPreviewImage())) {
                // RGB_565 stores two bytes per pixel instead of four, halving the bitmap's memory.
                Picasso.with(LightalkActivity.this).load(R.drawable.defaultvideoimg)
                        .config(Bitmap.Config.RGB_565).into(defaultBackView);
            } else {
                Picasso.with(LightalkActivity.this).load(theme.getPreviewImage())
                        .config(Bitmap.Config.RGB_565).into(defaultBackView);
            }
            // With another download running, the method returns here, so the icon,
            // button-visibility, new-flag and stat steps below are skipped for this item.
            if (isDownloading) {
                return;
            }
            selectButton.setVisibility(View.VISIBLE);
            downloadIndex = clickedIndex;
            isDownloading = true;
            if (theme.getGoodFlag() == 1) {
                StatReporter.reportEvent("good_theme_download");
            }
            selectButton.setText(getResources().getString(R.string.theme_downloading));
            if (TextUtils.equals(theme.getFileType(), "gif")) {
                ThemeLoader.ensureDownloaded(LightalkActivity.this,
                        ThemeLoader.gifDir, theme);
            } else if (TextUtils.equals(theme.getFileType(), "video")) {
                ThemeLoader.ensureDownloaded(LightalkActivity.this,
                        ThemeLoader.videoDir, theme);
            } else {
                ThemeLoader.ensureDownloaded(LightalkActivity.this,
                        ThemeLoader.imgDir, theme);
            }
        }

        // The visibility set below overrides the one chosen above: the button is hidden when this
        // item is already the stored "call_theme".
        if (!TextUtils.isEmpty(theme.getIconUrl())) {
            Picasso.with(LightalkActivity.this).load(theme.getIconUrl())
                    .config(Bitmap.Config.RGB_565).into(iconView);
        }
        if (TextUtils.equals(theme.getThemeId(), PrefUtil.getString(this, "call_theme"))) {
            selectButton.setVisibility(View.INVISIBLE);
        } else {
            selectButton.setVisibility(View.VISIBLE);
        }

        // Opening an item clears its new flag and stores that in its record.
        if (theme.getNewFlag() == 1) {
            theme.setNewFlag(0);
            CallRecordManager.getInstance().updateRecord(theme);
        }
        adapter.notifyDataSetChanged();
        if (isCallTheme) {
            StatReporter.reportThemeLook(theme.getStatName());
        } else {
            StatReporter.reportWallpaperLook(theme.getStatName());
        }
    }

    /**
     * Download callback; it only posts to uiHandler so list and view changes happen on the
     * handler's thread. Once onDestroy has cleared the handler, the result is dropped.
     */
    @Override
    public void onComplete(String path, Boolean success) {
        if (success) {
            Log.d("QWR", "下载完成");
            if (uiHandler != null) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = path;
                uiHandler.sendMessage(message);
            }
        } else {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Posts the percentage as message 1; the int is boxed into an Integer for msg.obj.
     */
    @Override
    public void onProgress(int progress) {
        if (uiHandler != null) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = progress;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Turns the feature on for selectedThemeId, which callers set first. If the "call" preference
     * is off, it checks the overlay permission and, above API 19, notification access, and shows a
     * dialog for whatever is missing. Once both are present, or if the preference is already on,
     * the theme is applied at once.
     */
    private void enableCallTheme() {
        // Clears the switch flag so a later permission grant applies the selected theme.
        pendingCallEnable = false;
        if (!PrefUtil.getBoolean(this, "call", false)) {
            // User not yet enabled call theme
            if (!DisplayUtils.checkFloatPermission(this)) {
                // Missing overlay permission
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && NotificationAccess.isEnabled(this)) {
                    // Notification permission already granted, only need overlay
                    PermissionDialog dialog = new PermissionDialog(this, PermissionDialog.MODE_FLOAT);
                    dialog.setCallback(new PermissionDialog.PermissionCallback() {
                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onDismiss() {
                            ToastUtil.showToast(R.string.dialog_permission_fail);
                        }

                    });
                    dialog.show();
                    dialog.enableButtons(PermissionDialog.MODE_FLOAT);
                    dialog.disableButtons(PermissionDialog.MODE_NOTIFY);
                    StatReporter.reportEvent("permission_dialog_float_open");
                } else {
                    // Need both overlay and notification access
                    PermissionDialog dialog = new PermissionDialog(this, PermissionDialog.MODE_BOTH);
                    dialog.setCallback(new PermissionDialog.PermissionCallback() {
                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onDismiss() {
                            ToastUtil.showToast(R.string.dialog_permission_fail);
                        }

                    });
                    dialog.show();
                    // The combined dialog starts with only the overlay buttons enabled; the
                    // notification step follows the overlay grant through message 3.
                    dialog.enableButtons(PermissionDialog.MODE_FLOAT);
                    dialog.disableButtons(PermissionDialog.MODE_NOTIFY);
                    StatReporter.reportEvent("permission_dialog_float_open");
                    StatReporter.reportEvent("permission_dialog_notify_open");
                }
            } else {
                // Overlay permission already granted
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && !NotificationAccess.isEnabled(this)) {
                    // Only need notification access
                    PermissionDialog dialog = new PermissionDialog(this, PermissionDialog.MODE_NOTIFY);
                    dialog.setCallback(new PermissionDialog.PermissionCallback() {
                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onDismiss() {
                            ToastUtil.showToast(R.string.dialog_permission_fail);
                        }

                    });
                    dialog.show();
                    dialog.enableButtons(PermissionDialog.MODE_NOTIFY);
                    dialog.disableButtons(PermissionDialog.MODE_FLOAT);
                    StatReporter.reportEvent("permission_dialog_notify_open");
                } else {
                    // All permissions OK, enable directly
                    PrefUtil.putBoolean(this, "call", true);
                    callEnabled = true;
                    settingSwitch.setChecked(true);
                    StatReporter.reportEvent("setting_open_call");
                    applyTheme();
                }
            }
        } else {
            callEnabled = true;
            settingSwitch.setChecked(true);
            StatReporter.reportEvent("setting_open_call");
            applyTheme();
        }
    }

    /**
     * Set from the chosen item just before enableCallTheme; applyTheme stores the id and reports
     * the stat name.
     */
    private String selectedThemeId;
    private String selectedThemeKey;

    /**
     * Handles request codes 1 and 3 only. Code 3 stores "call" as true once notification access is
     * present, then either only switches on or also applies selectedThemeId, following
     * pendingCallEnable.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (requestCode == 1) {
            // Overlay permission result, wait briefly before checking
            new Thread(new PermissionCheckTask()).start();
        } else if (requestCode == 3) {
            // Notification access result
            if (NotificationAccess.isEnabled(this)) {
                StatReporter.reportEvent("permission_notify_open");
                PrefUtil.putBoolean(this, "call", true);
                if (pendingCallEnable) {
                    pendingCallEnable = false;
                    callEnabled = true;
                    settingSwitch.setChecked(true);
                    StatReporter.reportEvent("setting_open_call");
                    if (TextUtils.isEmpty(PrefUtil.getString(this, "call_theme"))) {
                        ToastUtil.showToast(R.string.open_call_theme_tip);
                    }
                } else {
                    callEnabled = true;
                    settingSwitch.setChecked(true);
                    StatReporter.reportEvent("setting_open_call");
                    applyTheme();
                }
            } else {
                ToastUtil.showToast(R.string.dialog_permission_fail);
            }
        }
    }

    /**
     * Waits 500 ms on its own thread, keeping the UI thread free, then asks uiHandler to recheck
     * the overlay permission with message 3. If onDestroy has cleared uiHandler in the meantime,
     * the resulting NullPointerException is caught and printed.
     */
    private class PermissionCheckTask implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(500);
                uiHandler.sendEmptyMessage(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores selectedThemeId as the "call_theme" preference, reports the use by stat name for the
     * current mode, refreshes the list and hides the select button. This matches onItemClick,
     * which hides the button for the stored theme.
     */
    private void applyTheme() {
        PrefUtil.putString(this, "call_theme", selectedThemeId);
        StatReporter.reportEvent("setting_open_call");
        Toast.makeText(this, getResources().getString(R.string.theme_select), Toast.LENGTH_SHORT).show();
        adapter.notifyDataSetChanged();
        if (isCallTheme) {
            StatReporter.reportThemeUse(selectedThemeKey);
        } else {
            StatReporter.reportWallpaperUse(selectedThemeKey);
        }
        selectButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears uiHandler first so callbacks arriving during or after teardown post nothing, then
     * cancels any running download in the directory it was started in.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHandler = null;
        if (isDownloading) {
            ThemeItem theme = themeList.get(downloadIndex);
            if (TextUtils.equals(theme.getFileType(), "gif")) {
                ThemeLoader.cancelDownload(LightalkActivity.this,
                        ThemeLoader.gifDir, theme);
            } else if (TextUtils.equals(theme.getFileType(), "video")) {
                ThemeLoader.cancelDownload(LightalkActivity.this,
                        ThemeLoader.videoDir, theme);
            } else {
                ThemeLoader.cancelDownload(LightalkActivity.this,
                        ThemeLoader.imgDir, theme);
            }
        }
    }

    /**
     * Clears the gate before cancelling so a new download may start; downloadIndex and the
     * adapter's download display are left as they are.
     */
    @Override
    public void cancelDownload() {
        if (isDownloading) {
            isDownloading = false;
            ThemeItem theme = themeList.get(downloadIndex);
            if (TextUtils.equals(theme.getFileType(), "gif")) {
                ThemeLoader.cancelDownload(LightalkActivity.this,
                        ThemeLoader.gifDir, theme);
            } else if (TextUtils.equals(theme.getFileType(), "video")) {
                ThemeLoader.cancelDownload(LightalkActivity.this,
                        ThemeLoader.videoDir, theme);
            } else {
                ThemeLoader.cancelDownload(LightalkActivity.this,
                        ThemeLoader.imgDir, theme);
            }
        }
    }

    /**
     * Created on the first onResume and reused after that. It is registered in every onResume and
     * unregistered in the matching onPause, so the two calls stay paired.
     */
    private ConnectivityReceiver connectivityReceiver;

    @Override
    protected void onResume() {
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }
        connectivityReceiver.setListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // release() runs before unregistering; onPause relies on onResume having created the
        // receiver.
        connectivityReceiver.release();
        unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    /**
     * Read at the end of each callAnim cycle; setting it false lets the current cycle finish and
     * then stops the loop.
     */
    private boolean isAnimating = false;

    /**
     * Moves the view up 200 pixels and back twice in each 2000 ms cycle, then restarts the same
     * AnimatorSet from onAnimationEnd while isAnimating is true. Each call builds a new set with
     * its own restart listener.
     */
    public void callAnim(View view) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, "translationY", 0F, -200F, 0F, -200F, 0F));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isAnimating) {
                    set.setDuration(2000).start();
                }
            }
        });
        set.setDuration(2000).start();
    }

    /**
     * Runs after the switch click. When the feature is on, it asks before turning it off;
     * otherwise it shows the dialog for the missing permission, or turns the feature on directly
     * when both permissions are present.
     */
    private void toggleCallTheme() {
        if (callEnabled) {
            // User wants to disable call theme
            pendingCallEnable = false;
            // A click on SwitchCompat flips it before the listener runs, so it is set back to
            // checked until the user confirms turning the feature off.
            settingSwitch.setChecked(true);
            new PromptDialog(this, getResources().getString(R.string.dialog_calltheme_cancel),
                    R.mipmap.set_icon_calltheme).setListener(new PromptDialog.PromptCallback() {
                @Override
                public void onConfirm() {
                    callEnabled = false;
                    settingSwitch.setChecked(false);
                    PrefUtil.putBoolean(LightalkActivity.this, "call", false);
                    StatReporter.reportEvent("setting_close_call");
                    // Turning off also clears the chosen theme, so a later enable from the switch
                    // shows the no-theme hint.
                    PrefUtil.putString(LightalkActivity.this, "call_theme", "");
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onCancel() {
                }

            }).showWithButtons(getString(R.string.dialog_insist),
                    getString(R.string.dialog_later));
        } else if (!DisplayUtils.checkFloatPermission(this)) {
            // Missing overlay permission
            settingSwitch.setChecked(false);
            // The switch was reset to unchecked just above because the feature stays off until the
            // permission result comes back through onActivityResult.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && NotificationAccess.isEnabled(this)) {
                // Only need overlay
                PermissionDialog dialog = new PermissionDialog(this, PermissionDialog.MODE_FLOAT);
                dialog.setCallback(new PermissionDialog.PermissionCallback() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onDismiss() {
                        ToastUtil.showToast(R.string.dialog_permission_fail);
                    }

                });
                dialog.show();
                dialog.enableButtons(PermissionDialog.MODE_FLOAT);
                dialog.disableButtons(PermissionDialog.MODE_NOTIFY);
                StatReporter.reportEvent("permission_dialog_float_open");
            } else {
                // Need both
                PermissionDialog dialog = new PermissionDialog(this, PermissionDialog.MODE_BOTH);
                dialog.setCallback(new PermissionDialog.PermissionCallback() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onDismiss() {
                        ToastUtil.showToast(R.string.dialog_permission_fail);
                    }

                });
                dialog.show();
                dialog.enableButtons(PermissionDialog.MODE_FLOAT);
                dialog.disableButtons(PermissionDialog.MODE_NOTIFY);
                StatReporter.reportEvent("permission_dialog_float_open");
                StatReporter.reportEvent("permission_dialog_notify_open");
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && !NotificationAccess.isEnabled(this)) {
            // Missing notification access only
            PermissionDialog dialog = new PermissionDialog(this, PermissionDialog.MODE_NOTIFY);
            dialog.setCallback(new PermissionDialog.PermissionCallback() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onDismiss() {
                    ToastUtil.showToast(R.string.dialog_permission_fail);
                }

            });
            dialog.show();
            dialog.enableButtons(PermissionDialog.MODE_NOTIFY);
            dialog.disableButtons(PermissionDialog.MODE_FLOAT);
            StatReporter.reportEvent("permission_dialog_notify_open");
        } else {
            // All permissions granted, enable call theme
            pendingCallEnable = false;
            callEnabled = true;
            settingSwitch.setChecked(true);
            PrefUtil.putBoolean(LightalkActivity.this, "call", true);
            StatReporter.reportEvent("setting_open_call");
            // This path never applies a theme; it only hints when none is stored yet.
            if (TextUtils.isEmpty(PrefUtil.getString(this, "call_theme"))) {
                // No theme selected yet
                ToastUtil.showToast(R.string.open_call_theme_tip);
            }
        }
    }
}
