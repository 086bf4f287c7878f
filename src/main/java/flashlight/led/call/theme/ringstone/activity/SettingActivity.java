/*
 * Settings screen whose switches mirror boolean preferences. Shake, call alert and SMS alert save
 * straight from their checked-change listeners, while notify, all-notify, lock screen, touch and
 * call go through click handlers that check permissions first. When notification access or the
 * overlay permission is missing, the switch is put back off and a dialog is shown, and the pending
 * flags record which feature waits for which permission. On return, onActivityResult finishes the
 * job: request code 3 re-checks notification access directly, and request code 1 starts a thread
 * that waits 500 ms and then lets handler re-check the overlay permission on the main thread.
 */
package flashlight.led.call.theme.ringstone.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;
import com.dalnevan.base.util.PrefUtil;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.lockscreen.LockScreenManager;
import flashlight.led.call.theme.ringstone.service.notification.NotificationAccess;
import flashlight.led.call.theme.ringstone.util.DisplayUtils;
import flashlight.led.call.theme.ringstone.util.NotificationHelper;
import flashlight.led.call.theme.ringstone.util.StatReporter;
import flashlight.led.call.theme.ringstone.util.ToastUtil;
import flashlight.led.call.theme.ringstone.views.PermissionDialog;
import flashlight.led.call.theme.ringstone.views.PromptDialog;

public class SettingActivity extends PermissionResultActivity implements View.OnClickListener {

    private SwitchCompat allNotifySwitch;
    private SwitchCompat touchSwitch;
    private SwitchCompat notificationSwitch;
    private SwitchCompat lockscreenSwitch;
    private SwitchCompat shakeSwitch;
    private SwitchCompat callSwitch;
    private SwitchCompat callAlertSwitch;
    private SwitchCompat smsAlertSwitch;

    private TextView followText;
    private TextView aboutText;

    /**
     * These fields cache the preference values so the click handlers know the current state.
     * notifyOn pairs with allNotifySwitch and the "notify" key, while allNotifyOn pairs with
     * notificationSwitch and the "all_notify" key.
     */
    private boolean allNotifyOn = false;
    private boolean notifyOn = false;
    private boolean lockscreenOn = false;
    private boolean touchOn = false;
    private boolean callOn = false;

    // Set while the lock screen waits for the overlay permission
    private boolean lockscreenPending = false;

    // Set while the call theme waits for notification access or the overlay permission
    private boolean callNotifyPending = false;
    private boolean callFloatPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }

    /**
     * Binds the views, registers click handling for the permission-gated switches and the two text
     * links, and loads every switch from its preference.
     */
    private void initViews() {
        allNotifySwitch = (SwitchCompat) findViewById(R.id.setting_allnotify);
        notificationSwitch = (SwitchCompat) findViewById(R.id.setting_notification);
        lockscreenSwitch = (SwitchCompat) findViewById(R.id.setting_lockscreen);
        touchSwitch = (SwitchCompat) findViewById(R.id.setting_touch);
        shakeSwitch = (SwitchCompat) findViewById(R.id.setting_shake);
        followText = (TextView) findViewById(R.id.setting_follow);
        aboutText = (TextView) findViewById(R.id.setting_about);
        callSwitch = (SwitchCompat) findViewById(R.id.setting_call);
        callAlertSwitch = (SwitchCompat) findViewById(R.id.setting_call_alert);
        smsAlertSwitch = (SwitchCompat) findViewById(R.id.setting_sms_alert);

        allNotifySwitch.setOnClickListener(this);
        notificationSwitch.setOnClickListener(this);
        lockscreenSwitch.setOnClickListener(this);
        touchSwitch.setOnClickListener(this);
        shakeSwitch.setOnClickListener(this);
        followText.setOnClickListener(this);
        aboutText.setOnClickListener(this);
        callSwitch.setOnClickListener(this);

        // Defaults apply when a key was never saved: notify, lockscreen, touch, call, call_alert
        // and sms_alert start off, while all_notify and shake start on.
        notifyOn = PrefUtil.getBoolean(this, "notify", false);
        allNotifySwitch.setChecked(notifyOn);

        allNotifyOn = PrefUtil.getBoolean(this, "all_notify", true);
        notificationSwitch.setChecked(allNotifyOn);

        lockscreenOn = PrefUtil.getBoolean(this, "lockscreen", false);
        lockscreenSwitch.setChecked(lockscreenOn);

        touchOn = PrefUtil.getBoolean(this, "touch", false);
        touchSwitch.setChecked(touchOn);

        callOn = PrefUtil.getBoolean(this, "call", false);
        callSwitch.setChecked(callOn);

        // These initial setChecked calls come before the change listeners are attached below, so
        // loading saved state neither reports events nor writes the preferences back.
        callAlertSwitch.setChecked(PrefUtil.getBoolean(this, "call_alert", false));
        smsAlertSwitch.setChecked(PrefUtil.getBoolean(this, "sms_alert", false));

        shakeSwitch.setChecked(PrefUtil.getBoolean(this, "shake", true));
        shakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only turning shake off is reported, but both directions are saved.
                if (!isChecked) {
                    StatReporter.reportEvent("setting_close_shake");
                }
                PrefUtil.putBoolean(SettingActivity.this, "shake", isChecked);
            }
        });

        callAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    StatReporter.reportEvent("call_alert_open");
                } else {
                    StatReporter.reportEvent("call_alert_close");
                }
                PrefUtil.putBoolean(SettingActivity.this, "call_alert", isChecked);
            }
        });

        smsAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    StatReporter.reportEvent("sms_alert_open");
                } else {
                    StatReporter.reportEvent("sms_alert_close");
                }
                PrefUtil.putBoolean(SettingActivity.this, "sms_alert", isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // SwitchCompat flips its checked state before the click listener runs. Each toggle method
        // therefore sets the switch again from its own field, so the shown state follows what was
        // actually granted rather than the tap.
        switch (v.getId()) {
            case R.id.setting_allnotify:
                toggleNotify();
                break;
            case R.id.setting_notification:
                toggleAllNotify();
                break;
            case R.id.setting_lockscreen:
                toggleLockScreen();
                break;
            case R.id.setting_touch:
                toggleTouch();
                break;
            case R.id.setting_call:
                // Both call flags start set on every tap, and toggleCall then clears the ones that
                // no longer wait. For example, with overlay already granted but notification
                // access missing, callFloatPending is cleared and callNotifyPending stays set
                // until the prompt is answered.
                callFloatPending = true;
                callNotifyPending = true;
                toggleCall();
                break;
            case R.id.setting_follow:
                Uri uri = Uri.parse("https://social.example/brand-page");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case R.id.setting_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
    }

    /**
     * Turning on is refused while the notification channel is blocked. The switch goes back off,
     * the field and preference stay false, and the prompt only opens the channel settings, so the
     * user must tap again afterwards.
     */
    private void toggleAllNotify() {
        if (allNotifyOn) {
            allNotifyOn = false;
            notificationSwitch.setChecked(false);
            PrefUtil.putBoolean(this, "all_notify", false);
            NotificationHelper.cancelNotification();
        } else {
            if (NotificationHelper.isChannelBlocked()) {
                notificationSwitch.setChecked(false);
                PromptDialog promptDialog = new PromptDialog(this, getResources().getString(R.string.notify_settong_open), R.mipmap.windows_icon_notice);
                promptDialog.show();
                promptDialog.setListener(new PromptDialog.PromptCallback() {
                    @Override
                    public void onConfirm() {
                        NotificationHelper.openChannelSettings();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                allNotifyOn = true;
                notificationSwitch.setChecked(true);
                PrefUtil.putBoolean(this, "all_notify", true);
                NotificationHelper.showNotification(false);
            }
        }
    }

    /**
     * Turning off clears the "notify" preference and the lock screen manager's no-notify state.
     * Turning on needs notification access above KITKAT; without it a permission dialog is shown
     * and the switch-on completes on return in onActivityResult's request code 3 branch when no
     * call request is pending.
     */
    private void toggleNotify() {
        if (notifyOn) {
            notifyOn = false;
            allNotifySwitch.setChecked(false);
            PrefUtil.putBoolean(this, "notify", false);
            LockScreenManager.getInstance().setNoNotifyState(false);
        } else {
            // needsAccess is true when notification access is still missing; at KITKAT and below it is
            // never required.
            boolean needsAccess = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT &&
                    !NotificationAccess.isEnabled(this);

            if (needsAccess) {
                PermissionDialog permissionDialog = new PermissionDialog(this, PermissionDialog.MODE_NOTIFY);
                permissionDialog.setCallback(new PermissionDialog.PermissionCallback() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onDismiss() {
                        ToastUtil.showToast(R.string.dialog_permission_fail);
                    }
                });
                permissionDialog.show();
                permissionDialog.enableButtons(PermissionDialog.MODE_NOTIFY);
                permissionDialog.disableButtons(PermissionDialog.MODE_FLOAT);
                StatReporter.reportEvent("permission_dialog_notify_open");
                // The tap already flipped the switch on, so it goes back off until access is
                // granted.
                allNotifySwitch.setChecked(false);
            } else {
                notifyOn = true;
                allNotifySwitch.setChecked(true);
                PrefUtil.putBoolean(this, "notify", true);
                LockScreenManager.getInstance().setNoNotifyState(true);
            }
        }
    }

    /**
     * Turning on reports open_screen_lock even when the overlay permission is missing. In that
     * case onConfirm marks lockscreenPending so handler enables the lock screen after the overlay
     * re-check, and onDismiss clears the mark.
     */
    private void toggleLockScreen() {
        if (lockscreenOn) {
            // Turning off also drops any pending request, so a later overlay grant does not switch
            // the lock screen back on.
            lockscreenPending = false;
            lockscreenOn = false;
            lockscreenSwitch.setChecked(false);
            StatReporter.reportEvent("close_screen_lock");
            PrefUtil.putBoolean(this, "lockscreen", false);
        } else {
            StatReporter.reportEvent("open_screen_lock");
            if (!DisplayUtils.checkFloatPermission(this)) {
                PermissionDialog permissionDialog = new PermissionDialog(this, PermissionDialog.MODE_FLOAT);
                permissionDialog.setCallback(new PermissionDialog.PermissionCallback() {
                    @Override
                    public void onConfirm() {
                        lockscreenPending = true;
                    }

                    @Override
                    public void onDismiss() {
                        lockscreenPending = false;
                        ToastUtil.showToast(R.string.dialog_permission_fail);
                    }
                });
                permissionDialog.show();
                permissionDialog.enableButtons(PermissionDialog.MODE_FLOAT);
                permissionDialog.disableButtons(PermissionDialog.MODE_NOTIFY);
                StatReporter.reportEvent("permission_dialog_float_open");
                lockscreenSwitch.setChecked(false);
            } else {
                lockscreenPending = false;
                lockscreenOn = true;
                lockscreenSwitch.setChecked(true);
                PrefUtil.putBoolean(this, "lockscreen", true);
            }
        }
    }

    /**
     * Uses the same overlay gate as the lock screen but without a pending flag. Touch is what
     * handler enables when an overlay grant arrives and neither lockscreenPending nor
     * callFloatPending is set.
     */
    private void toggleTouch() {
        if (touchOn) {
            touchOn = false;
            touchSwitch.setChecked(false);
            PrefUtil.putBoolean(this, "touch", false);
        } else {
            if (!DisplayUtils.checkFloatPermission(this)) {
                PermissionDialog permissionDialog = new PermissionDialog(this, PermissionDialog.MODE_FLOAT);
                permissionDialog.setCallback(new PermissionDialog.PermissionCallback() {
                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onDismiss() {
                        ToastUtil.showToast(R.string.dialog_permission_fail);
                    }
                });
                permissionDialog.show();
                permissionDialog.enableButtons(PermissionDialog.MODE_FLOAT);
                permissionDialog.disableButtons(PermissionDialog.MODE_NOTIFY);
                StatReporter.reportEvent("permission_dialog_float_open");
                touchSwitch.setChecked(false);
            } else {
                touchOn = true;
                touchSwitch.setChecked(true);
                PrefUtil.putBoolean(this, "touch", true);
            }
        }
    }

    /**
     * Enabling the call theme needs two grants in order: overlay first, then notification access
     * above KITKAT. Each missing grant is requested through a prompt, and the pending flags set in
     * onClick carry the request across the trip to system settings.
     */
    private void toggleCall() {
        if (callOn) {
            // Turning the call theme off needs confirmation. The switch is put back on, either
            // answer clears both pending flags, and only onConfirm clears callOn and the preference.
            callSwitch.setChecked(true);
            PromptDialog promptDialog = new PromptDialog(this, getResources().getString(R.string.dialog_calltheme_cancel), R.mipmap.set_icon_calltheme);
            promptDialog.setListener(new PromptDialog.PromptCallback() {
                @Override
                public void onCancel() {
                    callNotifyPending = false;
                    callFloatPending = false;
                }

                @Override
                public void onConfirm() {
                    callOn = false;
                    callNotifyPending = false;
                    callFloatPending = false;
                    callSwitch.setChecked(false);
                    PrefUtil.putBoolean(SettingActivity.this, "call", false);
                    StatReporter.reportEvent("setting_close_call");
                }
            }).showWithButtons(getString(R.string.dialog_insist), getString(R.string.dialog_later));

        } else {
            // Without overlay permission, the prompt's onConfirm requests it here and keeps
            // callFloatPending set, so handler later resumes at the notification-access step.
            if (!DisplayUtils.checkFloatPermission(this)) {
                callSwitch.setChecked(false);
                PromptDialog promptDialog = new PromptDialog(this, getResources().getString(R.string.dialog_float_permission), R.mipmap.windows_icon_window);
                promptDialog.setListener(new PromptDialog.PromptCallback() {
                    @Override
                    public void onConfirm() {
                        DisplayUtils.requestFloatPermission(SettingActivity.this);
                        callFloatPending = true;
                    }

                    @Override
                    public void onCancel() {
                        callFloatPending = false;
                        callNotifyPending = false;
                        ToastUtil.showToast(R.string.dialog_permission_fail);
                    }
                }).show();

            } else {
                // Overlay is already granted, so only the notification step can still be pending.
                callFloatPending = false;
                boolean needsAccess = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT &&
                        !NotificationAccess.isEnabled(this);
                if (needsAccess) {
                    PromptDialog promptDialog = new PromptDialog(this, getResources().getString(R.string.dialog_notify_permission), R.mipmap.windows_icon_notice);
                    promptDialog.setListener(new PromptDialog.PromptCallback() {
                        @Override
                        public void onConfirm() {
                            NotificationAccess.requestAccess(SettingActivity.this);
                            callNotifyPending = true;
                        }

                        @Override
                        public void onCancel() {
                            callNotifyPending = false;
                            callFloatPending = false;
                            ToastUtil.showToast(R.string.dialog_permission_fail);
                        }
                    }).show();
                    // The switch is reset after show, unlike the overlay branch above; either way
                    // it stays off until access is confirmed in onActivityResult.
                    callSwitch.setChecked(false);
                } else {
                    callNotifyPending = false;
                    callOn = true;
                    callSwitch.setChecked(true);
                    PrefUtil.putBoolean(SettingActivity.this, "call", true);
                    StatReporter.reportEvent("setting_open_call");
                    // The tip is shown when the stored call_theme string is null or empty.
                    if (TextUtils.isEmpty(PrefUtil.getString(this, "call_theme"))) {
                        ToastUtil.showToast(R.string.open_call_theme_tip);
                    }
                }
            }
        }
    }

    // Re-checks the overlay permission after returning from its settings screen
    Handler handler = new Handler() {
        // Created as a field, this Handler binds to the main thread's looper, so handleMessage may
        // update switches even though DelayRunnable sends from a worker thread. The order of
        // checks sets priority: a pending lock screen wins, then a pending call theme, and any
        // other overlay grant turns on touch.
        @Override
        public void handleMessage(Message msg) {
            if (DisplayUtils.checkFloatPermission(SettingActivity.this)) {
                StatReporter.reportEvent("permission_float_open");
                if (lockscreenPending) {
                    lockscreenPending = false;
                    lockscreenOn = true;
                    lockscreenSwitch.setChecked(true);
                    PrefUtil.putBoolean(SettingActivity.this, "lockscreen", true);
                } else if (callFloatPending) {
                    callFloatPending = false;
                    // At or below KITKAT no notification access is needed, so the call theme turns
                    // on at once. On API 23 without access, the notify-mode PermissionDialog is
                    // shown instead, and completion moves to onActivityResult once onConfirm sets
                    // callNotifyPending.
                    if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) ||
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && NotificationAccess.isEnabled(SettingActivity.this)) {
                        callNotifyPending = false;
                        callOn = true;
                        callSwitch.setChecked(true);
                        PrefUtil.putBoolean(SettingActivity.this, "call", true);
                        if (TextUtils.isEmpty(PrefUtil.getString(SettingActivity.this, "call_theme"))) {
                            ToastUtil.showToast(R.string.open_call_theme_tip);
                        }
                    } else {
                        PermissionDialog permissionDialog = new PermissionDialog(SettingActivity.this, PermissionDialog.MODE_NOTIFY);
                        permissionDialog.setCallback(new PermissionDialog.PermissionCallback() {
                            @Override
                            public void onConfirm() {
                                callNotifyPending = true;
                            }

                            @Override
                            public void onDismiss() {
                                callNotifyPending = false;
                                callFloatPending = false;
                                ToastUtil.showToast(R.string.dialog_permission_fail);
                            }
                        });
                        permissionDialog.show();
                        permissionDialog.enableButtons(PermissionDialog.MODE_NOTIFY);
                        permissionDialog.disableButtons(PermissionDialog.MODE_FLOAT);
                        StatReporter.reportEvent("permission_dialog_notify_open");
                        callSwitch.setChecked(false);
                    }
                } else {
                    touchOn = true;
                    touchSwitch.setChecked(true);
                    PrefUtil.putBoolean(SettingActivity.this, "touch", true);
                }
            } else {
                // If overlay is still not granted, only a toast is shown and the pending flags are
                // left as they were.
                ToastUtil.showToast(R.string.dialog_permission_fail);
            }
        }
    };

    /**
     * Waits 500 ms on its own thread, keeping the main thread free, before asking handler to
     * re-check the overlay permission. If the sleep throws, the message is not sent.
     */
    private class DelayRunnable implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(500);
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code matters here: resultCode and data are ignored and the permission
        // state is read directly. Code 1 goes to the delayed overlay check, code 3 to notification
        // access, and any other code only reaches the base class.
        if (requestCode == 1) {
            new Thread(new DelayRunnable()).start();
        } else if (requestCode == 3) {
            // If access is still off, nothing changes and the switches stay as the click handlers
            // left them.
            if (NotificationAccess.isEnabled(this)) {
                StatReporter.reportEvent("permission_notify_open");
                // A pending call request takes precedence; otherwise the grant completes the
                // notify switch started in toggleNotify.
                if (callNotifyPending) {
                    callNotifyPending = false;
                    callOn = true;
                    callSwitch.setChecked(true);
                    PrefUtil.putBoolean(SettingActivity.this, "call", true);
                    StatReporter.reportEvent("setting_open_call");
                    if (TextUtils.isEmpty(PrefUtil.getString(this, "call_theme"))) {
                        ToastUtil.showToast(R.string.open_call_theme_tip);
                    }
                } else {
                    notifyOn = true;
                    allNotifySwitch.setChecked(true);
                    PrefUtil.putBoolean(SettingActivity.this, "notify", true);
                    LockScreenManager.getInstance().setNoNotifyState(true);
                }
            }
        }
    }
}
