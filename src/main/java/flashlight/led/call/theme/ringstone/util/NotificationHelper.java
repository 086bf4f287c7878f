/*
 * Builds and posts two notifications from the application context: an ongoing flashlight panel
 * under id 20, whose custom view has four buttons plus a body tap, and a dismissable unlock prompt
 * under id 21. Each public show method takes a channel-based path on Android 8.0 and newer and a
 * legacy path below it. Both paths build the same content, and the newer one also creates its
 * channel before posting. The panel is gated by the "all_notify" preference and stays until
 * cancelNotification removes it. isChannelBlocked and openChannelSettings look up the panel's
 * channel, so callers can detect that the user turned it off and open its settings page.
 */
package flashlight.led.call.theme.ringstone.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dalnevan.base.util.PrefUtil;

import flashlight.led.call.theme.ringstone.MainActivity;
import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.activity.SplashActivity;
import flashlight.led.call.theme.ringstone.application.MainApplication;
import flashlight.led.call.theme.ringstone.receiver.NotifyClickReceiver;

public class NotificationHelper {
    /**
     * Separate ids keep the two notifications apart: posting again under 20 replaces the panel in
     * place, and the unlock prompt under 21 can be shown alongside it.
     */
    private static int notifyId = 20;
    private static int unlockNotifyId = notifyId + 1;
    /**
     * The builder and the created NotificationChannel must use the same id; isChannelBlocked and
     * openChannelSettings look up this same panel channel id.
     */
    private static String channelId = "1";
    private static String unlockChannelId = "unlock theme";
    /**
     * Broadcast action shared by the notify_flash_ad PendingIntent and the IntentFilter that the
     * click receiver is registered with.
     */
    private static String clickAction = "notify_click";
    /**
     * Registered once, on the first 8.0+ notification, and kept for the process.
     */
    private static NotifyClickReceiver clickReceiver;

    /**
     * Call this with the current light state each time it changes: isOpen picks the lit or dark
     * icon, and the new notification replaces the old one under the same id.
     */
    public static void showNotification(boolean isOpen) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //8.0
            showNotificationChannel(isOpen);
        } else {
            showNotificationLegacy(isOpen);
        }
    }

    /**
     * Unlike showNotification, this path ignores the "all_notify" preference and records a
     * "notify_show" stat event before posting.
     */
    public static void showUnlockNotification() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //8.0
            showUnlockNotificationChannel();
        } else {
            showUnlockNotificationLegacy();
        }
    }

    /**
     * Pre-8.0 path: NotificationCompat ignores the channel id on these versions, so no channel is
     * created here.
     */
    private static void showNotificationLegacy(boolean isOpen) {
        //是否允许通知
        if (!PrefUtil.getBoolean(MainApplication.getInstance().getApplicationContext(), "all_notify", true)) {
            // When notifications are switched off in the app's own settings (default on), nothing
            // is posted, and a panel that is already shown is left as it is.
            return;
        }

        Context context = MainApplication.getInstance().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder compat = new NotificationCompat.Builder(context, channelId);
        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notify_layout);

        if (isOpen) {
            customView.setImageViewResource(R.id.notify_app, R.mipmap.icon_flashlight_light);
        } else {
            customView.setImageViewResource(R.id.notify_app, R.mipmap.icon_flashlight_dark);
        }
        Intent callIntent = new Intent(context, SplashActivity.class);
        callIntent.setAction("call");
        // All these PendingIntents use request code 0. They stay distinct only because each Intent
        // has its own action (call, light_toggle, flash, or none for the body tap), since the
        // system compares intents by action and target, not by extras.
        PendingIntent callPendingIntent = PendingIntent.getActivity(context, 0, callIntent, 0);
        customView.setOnClickPendingIntent(R.id.notify_call_theme, callPendingIntent);


        Intent openIntent = new Intent(context, SplashActivity.class);
        openIntent.setAction("light_toggle");
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent, 0);
        customView.setOnClickPendingIntent(R.id.notify_app, openPendingIntent);

        Intent flashIntent = new Intent(context, SplashActivity.class);
        flashIntent.setAction("flash");
        PendingIntent flashPendingIntent = PendingIntent.getActivity(context, 0, flashIntent, 0);
        customView.setOnClickPendingIntent(R.id.notify_flash_skin, flashPendingIntent);

        // FLAG_UPDATE_CURRENT reuses an existing broadcast PendingIntent for clickAction instead
        // of creating a second one.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(clickAction), PendingIntent.FLAG_UPDATE_CURRENT);
        customView.setOnClickPendingIntent(R.id.notify_flash_ad, clickPendingIntent);

        Intent intent = new Intent(context, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        compat.setContent(customView)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher);
        Notification notification = compat.build();
        // Assigning flags replaces whatever the builder set, so the panel can't be swiped or
        // cleared and stays until cancelNotification.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        manager.notify(notifyId, notification);
    }

    /**
     * 8.0+ path: builds the same panel as showNotificationLegacy, and also registers the click
     * receiver and creates the channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void showNotificationChannel(boolean isOpen) {
        //是否允许通知
        if (!PrefUtil.getBoolean(MainApplication.getInstance().getApplicationContext(), "all_notify", true)) {
            return;
        }

        Context context = MainApplication.getInstance().getApplicationContext();
        NotificationCompat.Builder compat = new NotificationCompat.Builder(context, channelId);
        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notify_layout);
        if (isOpen) {
            customView.setImageViewResource(R.id.notify_app, R.mipmap.icon_flashlight_light);
        } else {
            customView.setImageViewResource(R.id.notify_app, R.mipmap.icon_flashlight_dark);
        }
        Intent callIntent = new Intent(context, SplashActivity.class);
        callIntent.setAction("call");
        PendingIntent callPendingIntent = PendingIntent.getActivity(context, 0, callIntent, 0);
        customView.setOnClickPendingIntent(R.id.notify_call_theme, callPendingIntent);


        Intent openIntent = new Intent(context, SplashActivity.class);
        openIntent.setAction("light_toggle");
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent, 0);
        customView.setOnClickPendingIntent(R.id.notify_app, openPendingIntent);

        Intent flashIntent = new Intent(context, SplashActivity.class);
        flashIntent.setAction("flash");
        PendingIntent flashPendingIntent = PendingIntent.getActivity(context, 0, flashIntent, 0);
        customView.setOnClickPendingIntent(R.id.notify_flash_skin, flashPendingIntent);

        // The filter uses clickAction, the same action as the broadcast below, so taps on
        // notify_flash_ad reach NotifyClickReceiver. It is registered only once, so one tap is
        // handled once however often the notification is shown.
        IntentFilter filter = new IntentFilter(NotificationHelper.clickAction);
        if (clickReceiver == null) {
            clickReceiver = new NotifyClickReceiver();
            context.registerReceiver(clickReceiver, filter);
        }
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(NotificationHelper.clickAction), PendingIntent.FLAG_UPDATE_CURRENT);
        customView.setOnClickPendingIntent(R.id.notify_flash_ad, clickPendingIntent);

        Intent intent = new Intent(context, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        compat.setContent(customView)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating the channel on each call is harmless, because for an id that already exists the
        // system keeps the user's importance setting, so a channel the user disabled stays
        // disabled.
        NotificationChannel channel = new NotificationChannel(channelId, context.getResources().getString(R.string.notify_des), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        // On 8.0+ the channel must exist before notify is called, otherwise the notification is
        // not shown.
        manager.createNotificationChannel(channel);

        Notification notification = compat.build();
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        manager.notify(notifyId, notification);
    }

    /**
     * Pre-8.0 unlock prompt: a tap opens MainActivity with the unlock_click action, and
     * setAutoCancel removes the prompt after that tap.
     */
    private static void showUnlockNotificationLegacy() {

        //上报通知显示
        StatReporter.reportEvent("notify_show");
        Context context = MainApplication.getInstance().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder compat = new NotificationCompat.Builder(context, unlockChannelId);
        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.unlocknotify_layout);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("unlock_click");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        compat.setContent(customView)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true);
        Notification notification = compat.build();
        manager.notify(unlockNotifyId, notification);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void showUnlockNotificationChannel() {
        //上报通知显示
        StatReporter.reportEvent("notify_show");
        Context context = MainApplication.getInstance().getApplicationContext();
        NotificationCompat.Builder compat = new NotificationCompat.Builder(context, unlockChannelId);
        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.unlocknotify_layout);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("unlock_click");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        compat.setContent(customView)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The unlock channel reuses the panel's notify_des text as its visible name but has its
        // own id, so users can silence the two separately.
        NotificationChannel channel = new NotificationChannel(unlockChannelId, context.getResources().getString(R.string.notify_des), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        manager.createNotificationChannel(channel);

        Notification notification = compat.build();
        manager.notify(unlockNotifyId, notification);
    }

    /**
     * Removes only the panel (id 20); an unlock prompt that is still showing stays until the user
     * taps or clears it.
     */
    public static void cancelNotification() {
        Context context = MainApplication.getInstance().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notifyId);
    }

    /**
     * Returns true only on 8.0+ when the panel channel's importance is NONE, meaning the user
     * turned it off; below 8.0 there are no channels, so the answer is false. Any exception during
     * the lookup, including the one thrown when the channel was never created, is caught and also
     * yields false.
     */
    public static boolean isChannelBlocked() {
        try {
            Context context = MainApplication.getInstance().getApplicationContext();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                //8.0
                NotificationChannel channel = manager.getNotificationChannel(channelId);
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the system settings page of the panel channel on 8.0+ and does nothing on older
     * versions; failures such as a missing channel are printed and swallowed.
     */
    public static void openChannelSettings() {
        try {
            Context context = MainApplication.getInstance().getApplicationContext();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                //8.0
                NotificationChannel channel = manager.getNotificationChannel(channelId);
                final String packageName = context.getPackageName();
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                // started from the application context, so a new task is required
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
