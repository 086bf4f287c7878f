/*
 * Answers a ringing call by simulating a press of the wired-headset hook button, and ends calls
 * through the system telephony services. answerCall sends the key press one of three ways: to the
 * telecom package's media session, through AudioManager, or as a shell input command. If the
 * chosen way throws an Exception, it falls back to ordered media-button broadcasts. On HTC phones
 * with no wired headset plugged in, a headset-unplugged broadcast is also sent before and after
 * the press. None of the methods hold state between calls, and none report whether the call was
 * really answered or ended.
 */
package flashlight.led.call.theme.ringstone.lightalk.download;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import flashlight.led.call.theme.ringstone.application.MainApplication;
import flashlight.led.call.theme.ringstone.service.notification.NotificationAccess;
import flashlight.led.call.theme.ringstone.service.NotiService;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Answers a ringing call through one of several paths chosen by SDK level and notification access.
 * endCall hangs up through TelecomManager from P, through the telephony binder before it.
 */
public class CallAnswer {

    // 发送耳机按键按下、抬起的有序广播，接收方需要"android.permission.CALL_PRIVILEGED"权限
    private static void sendMediaButtonBroadcasts(Context context) {
        // A down event followed by an up event on KEYCODE_HEADSETHOOK forms one complete press of
        // the headset button, so both intents are needed.
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

        // Send the key events
        context.sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");
        context.sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");
    }

    /**
     * sdk21以上用mediaSessionManager的方法
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void answerViaMediaSession(Context context) {
        // getActiveSessions only succeeds when NotiService is an enabled notification listener.
        // Otherwise it throws SecurityException, which answerCall catches and turns into the
        // broadcast fallback.
        final MediaSessionManager manager = (MediaSessionManager) context.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
        final List<MediaController> controllerList = manager.getActiveSessions(new ComponentName(context.getApplicationContext(), NotiService.class));
        for (MediaController mediaController : controllerList) {
            // Only the session owned by the telecom package gets the key press, and the loop stops
            // at the first match. If no such session is active, nothing is sent and no error is
            // raised.
            if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                break;
            }
        }
    }

    /**
     * 发出插耳机的广播
     */
    private static void sendHeadsetPlugBroadcast(Context context, boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        // Only receivers registered at runtime get this broadcast; no manifest-declared receiver
        // is started for it.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        // The state extra is 1 for plugged and 0 for unplugged.
        int state = plugged ? 1 : 0;
        intent.putExtra("state", state);
        intent.putExtra("name", "mysms");
        try {
            // Any failure to send is swallowed, so the answer attempt in answerCall still goes
            // ahead.
            context.sendOrderedBroadcast(intent, null);
        } catch (Exception e) {
        }
    }
    /**
     * 用户接电话
     */
    public static void answerCall(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The comparison is exact and case-sensitive, so a manufacturer string such as "htc" does
        // not match.
        boolean isHTC = TextUtils.equals("HTC", Build.MANUFACTURER);
        // HTC手机且未连上耳机时，发送耳机拔出的广播
        boolean sendPlugBroadcast = isHTC && !audioManager.isWiredHeadsetOn();

        if (sendPlugBroadcast) {
            sendHeadsetPlugBroadcast(context, false);
        }

        try {
            // Both checks are needed: MediaSessionManager exists from API 21, and
            // getActiveSessions needs notification access.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && NotificationAccess.isEnabled(context)){
                answerViaMediaSession(context);
                Log.d("LJW","接电话用户方法：answerPhone21");
                if (sendPlugBroadcast) {
                    sendHeadsetPlugBroadcast(context, false);
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Log.d("LJW","接电话用户方法：(Build.VERSION.SDK_INT >= 19");

                KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);

                // AudioManager.dispatchMediaKeyEvent exists from API 19, which is why this branch
                // is gated on KITKAT.
                audioManager.dispatchMediaKeyEvent(downEvent);
                audioManager.dispatchMediaKeyEvent(upEvent);

                if (sendPlugBroadcast) {
                    sendHeadsetPlugBroadcast(context, false);
                }

            } else {
                Log.d("LJW","接电话用户方法：Runtime.getRuntime().ex");
                // Below API 19 the press is injected with the shell command "input keyevent" plus
                // the key code. An IOException from exec lands in the Exception catch below.
                Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
                if (sendPlugBroadcast) {
                    sendHeadsetPlugBroadcast(context, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();


            Log.d("LJW","接电话用户方法：answerPhone15e");
            // Any Exception from the chosen path, such as a SecurityException or IOException,
            // retries the answer with the two ordered media-button broadcasts.
            sendMediaButtonBroadcasts(context);
        } catch (Throwable e) {
            // Only Errors reach here, since Exceptions are caught above. They make no answer
            // attempt and only send the unplug broadcast.
            if (sendPlugBroadcast) {
                sendHeadsetPlugBroadcast(context, false);
            }
        }

    }

    //   挂断的方法：
    public static void endCall() {
        // Every failure is logged and swallowed, so a caller cannot tell whether the call was
        // ended.
        try {
            // ITelephony has no endCall() on newer SDKs: from P the TelecomManager hangs up
            // (needs ANSWER_PHONE_CALLS).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ((TelecomManager) MainApplication.getInstance().getSystemService(Context.TELECOM_SERVICE)).endCall();
                return;
            }
            // Before P, the hidden ServiceManager is reached by reflection to fetch the "phone"
            // binder, which is then wrapped as an ITelephony proxy.
            Class clazz = Class.forName("android.os.ServiceManager");
            Method method = clazz.getMethod("getService", String.class);
            IBinder binder = (IBinder) method.invoke(null, "phone");//使用AIDL
            ITelephony iTelephony = ITelephony.Stub.asInterface(binder);
            // Because endCall is invoked reflectively, an error thrown by the remote call arrives
            // wrapped in an InvocationTargetException, which the catch below handles.
            ITelephony.class.getMethod("endCall").invoke(iTelephony);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("LJW",e.toString());
        }
    }
}
