/*
 * Drives the device torch in four patterns: steady light, party (toggle every 500 ms), fm (blink
 * every 1000/frequency ms) and SOS (three timed animator phases, restarted every 8 s). The start
 * methods call stopAll first and then set one active flag. They post a Handler message whose code
 * (1, 11 or 12) reposts itself while its flag stays true. stopAll clears all flags, removes
 * pending messages, ends the animators and bumps a stop counter so that older blink listeners stop
 * toggling. Torch state lives in static torchOn and is mirrored onto an optional ImageView.
 * setMode maps a mode string to one of these starts when enabled is true.
 */
package flashlight.led.call.theme.ringstone.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.application.MainApplication;

import com.dalnevan.base.util.PrefUtil;

import org.json.JSONObject;

public class FlashlightController {

    /**
     * The no-argument Handler binds to the looper of the thread that creates this object. Each
     * loop message reposts itself only while its flag is true, so clearing the flag alone ends
     * that loop at its next tick. Code 99 removes pending loop messages but leaves the flags as
     * they are.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 99) {
                Log.e("zzz", "cancel");
                handler.removeMessages(1);
                handler.removeMessages(11);
                handler.removeMessages(12);
            } else if (msg.what == 11 && partyActive) {
                Log.e("zzz", "party");
                if (torchOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                handler.sendEmptyMessageDelayed(11, 500);
            } else if (msg.what == 1 && fmActive) {
                Log.e("zzz", "fm");
                blinkTorch();
                // flashInterval is set by startFm; for example, frequency 4 gives 250 ms between
                // blinks.
                handler.sendEmptyMessageDelayed(1, flashInterval);
            } else if (msg.what == 12 && sosActive) {
                Log.e("zzz", "sos");
                startSosAnimation();
                // One SOS animation takes about 4×333 + 4×1000 + 4×333 = 6664 ms, so the 8000 ms
                // period leaves a pause of about 1.3 s between rounds.
                handler.sendEmptyMessageDelayed(12, 8000);
            }

        }
    };
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static FlashlightController instance = null;
    /**
     * Milliseconds between fm blinks; replaced by startFm.
     */
    private int flashInterval = 1000;
    private CameraManager cameraManager;
    private Camera camera;
    /**
     * Static, so it is shared by every instance. It records the last commanded state and is set
     * even when the camera call threw.
     */
    private static boolean torchOn = false;
    private ImageView imageView;
    private AnimatorSet sosAnimatorSet;
    public static boolean enabled;
    public static String mode;
    private boolean partyActive = false;
    private boolean fmActive = false;
    private boolean sosActive = false;

    static {
        // Read once, when the class is initialised. Later changes to the MainApplication fields
        // are not seen here, while setMode overwrites mode.
        enabled = MainApplication.getInstance().isFlashEnabled;
        mode = MainApplication.getInstance().currentMode;
    }

    public FlashlightController() {
    }

    public static FlashlightController getInstance() {
        if (instance == null) {
            instance = new FlashlightController();
        }
        return instance;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void turnOnFlash() {
        // From API 23 on, the torch is switched through CameraManager on camera id "0". Older
        // devices open the legacy Camera and start a preview with torch flash mode, and keep the
        // Camera so turnOffFlash can release it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraManager = (CameraManager) MainApplication.getInstance().getSystemService(Context.CAMERA_SERVICE);
            try {
                cameraManager.setTorchMode("0", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                camera = Camera.open();
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        torchOn = true;
        if (imageView != null) {
            imageView.setImageDrawable(MainApplication.getInstance().getResources().getDrawable(R.drawable.small_light_on));
        }
    }

    public void turnOffFlash() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraManager = (CameraManager) MainApplication.getInstance().getSystemService(Context.CAMERA_SERVICE);
            try {
                cameraManager.setTorchMode("0", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // On the legacy path, the camera is released only if turnOnFlash opened it; otherwise
            // just the state and icon change.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
        torchOn = false;
        if (imageView != null) {
            imageView.setImageDrawable(MainApplication.getInstance().getResources().getDrawable(R.drawable.small_light_un));
        }
    }

    /**
     * Plays three animators in sequence with repeat gaps of 333, 1000 and 333 ms, giving a
     * short-long-short rhythm. Each repeat callback starts one blinkTorch, and each blink returns
     * the torch to its prior state. This yields 9 blinks per round.
     */
    public void startSosAnimation() {
        ValueAnimator first = ValueAnimator.ofInt(0);
        first.addListener(new AnimatorListenerAdapter() {
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                blinkTorch();
            }
        });
        first.setInterpolator(new LinearInterpolator());
        // A repeat count of 3 gives 4 runs and 3 onAnimationRepeat callbacks, so there are 3
        // blinks per phase.
        first.setRepeatCount(3);
        first.setDuration(333);

        ValueAnimator second = ValueAnimator.ofInt(0);
        second.addListener(new AnimatorListenerAdapter() {
            public void onAnimationRepeat(Animator animation) {
                blinkTorch();
            }
        });
        second.setInterpolator(new LinearInterpolator());
        second.setRepeatCount(3);
        second.setDuration(1000);

        ValueAnimator third = ValueAnimator.ofInt(0);
        third.addListener(new AnimatorListenerAdapter() {
            public void onAnimationRepeat(Animator animation) {
                blinkTorch();
            }
        });
        third.setInterpolator(new LinearInterpolator());
        third.setRepeatCount(3);
        third.setDuration(333);

        sosAnimatorSet = new AnimatorSet();
        sosAnimatorSet.playSequentially(first, second, third);
        sosAnimatorSet.start();
        sosAnimatorSet.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
            }
        });
    }

    /**
     * Holds only the most recent blink animator, which is the one stopAll ends.
     */
    ValueAnimator flashAnimator;
    /**
     * Incremented by stopAll; each blink captures its value at start to tell whether a stop
     * happened since.
     */
    private int stops = 0;

    /**
     * Two repeats give two toggles over about 600 ms, so the torch ends as it began. Each call
     * replaces flashAnimator, and stopAll cancels only the latest one; an earlier blink still
     * running toggles nothing once stopAll has run.
     */
    private void blinkTorch() {
        final int started = stops;
        flashAnimator = ValueAnimator.ofInt(0);
        flashAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationRepeat(Animator animation) {
                if (started != stops) {
                    return;
                }
                if (torchOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
            }
        });
        flashAnimator.setRepeatCount(2);
        flashAnimator.setDuration(200).start();
    }

    /**
     * stopAll runs first so only one pattern is ever active. The torch is turned on so the first
     * toggle, 500 ms later, turns it off.
     */
    public void startParty() {
        stopAll();
        if (!torchOn) {
            turnOnFlash();
        }
        Log.e("zzz", "party2");
        partyActive = true;
        handler.sendEmptyMessageDelayed(11, 500);
    }

    public void startFm(int fmFrequency) {
        stopAll();
        if (!torchOn) {
            turnOnFlash();
        }
        fmActive = true;
        // This is integer division: frequency 3 gives 333 ms. Frequency 0 throws
        // ArithmeticException, and frequencies above 1000 give 0 ms.
        flashInterval = 1000 / fmFrequency;
        handler.sendEmptyMessageDelayed(1, flashInterval);
    }

    public void startSos() {
        stopAll();
        if (!torchOn) {
            turnOnFlash();
        }
        sosActive = true;
        startSosAnimation();
        // The first SOS round starts at once; the handler starts the next one after 8000 ms.
        handler.sendEmptyMessageDelayed(12, 8000);
    }

    public void lightOn() {
        stopAll();
        turnOnFlash();
    }

    public void lightOff() {
        stopAll();
        turnOffFlash();
    }

    /**
     * Bumping stops makes any blink listener still running ignore its later repeats. cancel
     * followed by end stops the animators without letting them keep repeating.
     */
    public void stopAll() {
        stops++;
        partyActive = false;
        fmActive = false;
        sosActive = false;
        handler.removeMessages(1);
        handler.removeMessages(11);
        handler.removeMessages(12);

        if (sosAnimatorSet != null) {
            sosAnimatorSet.cancel();
            sosAnimatorSet.end();
        }

        if (flashAnimator != null) {
            flashAnimator.cancel();
            flashAnimator.end();
        }
    }

    /**
     * Empty or null modes are ignored before reporting. Otherwise the mode is reported, stored in
     * the static field, and applied only when enabled is true; when it is false the torch is
     * switched off.
     */
    public void setMode(String mode) {
        if (TextUtils.isEmpty(mode)) {
            return;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put("mode", mode);
            StatReporter.reportEventWithExtra("light_fm", jo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FlashlightController.mode = mode;
        if (enabled) {
            // "0" means steady light, and "Party" and "SOS" name their patterns. Any other value
            // is parsed as an fm frequency, so a non-numeric string throws NumberFormatException
            // here.
            switch (mode) {
                case "0":
                    lightOn();
                    break;
                case "Party":
                    startParty();
                    break;
                case "SOS":
                    startSos();
                    break;
                default:
                    startFm(Integer.valueOf(mode));
                    break;
            }
        } else {
            lightOff();
        }

    }

    public void onSmsReceived(Context context) {
        // Off by default. When the preference is set, a single blink toggles the torch twice
        // without stopping any running pattern.
        boolean isSmsAlertEnabled = PrefUtil.getBoolean(context, "sms_alert", false);
        if (isSmsAlertEnabled) {
            blinkTorch();
        }
    }

    public void onCallReceived(Context context) {
        if (PrefUtil.getBoolean(context, "call_alert", false)) {
            // A call with call_alert enabled starts party mode, whatever the stored mode is.
            startParty();
        }
    }

    public void onCallAlertMode(Context context)
    {
        if (PrefUtil.getBoolean(context, "call_alert", false)) {
            // Reapplies the stored static mode. If that mode is null or empty, setMode returns
            // without doing anything.
            setMode(mode);
        }
    }
}
