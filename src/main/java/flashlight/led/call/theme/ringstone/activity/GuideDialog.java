/*
 * A full-screen guide dialog. Showing it hides the hand layout, reveals the phone layout and rocks
 * the phone image. The dialog dismisses itself when the rocking finishes or when the phone layout
 * is tapped.
 */
package flashlight.led.call.theme.ringstone.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalnevan.base.util.ScreenUtil;

import flashlight.led.call.theme.ringstone.R;

public class GuideDialog extends Dialog {

    public Context context;
    private LinearLayout handLayout;
    private ImageView handImage;
    private LinearLayout phoneLayout;
    private ImageView phoneImage;

    private int dialogWidth;

    public GuideDialog(Context context) {
        super(context, R.style.dialog_share);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;

        setContentView(R.layout.dialog_guide);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window is stretched to the full screen size reported by ScreenUtil, and that width
        // is also kept in dialogWidth.
        lp.width = ScreenUtil.getScreenWidth(context);
        dialogWidth = lp.width;
        lp.height = ScreenUtil.getScreenHeight(context);
        window.setAttributes(lp);

        handLayout = (LinearLayout) findViewById(R.id.guide_hand_ll);
        phoneLayout = (LinearLayout) findViewById(R.id.guide_phone_ll);
        handImage = (ImageView) findViewById(R.id.guide_hand);
        phoneImage = (ImageView) findViewById(R.id.guide_phone);

        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        // Any exception from showing the dialog or starting the animation is printed and
        // swallowed, so a failed show does not stop the caller.
        try {
            super.show();

            handLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            startPhoneRotation();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPhoneRotation() {
        // Rotation keyframes in degrees are upright, 30 one way, upright, 30 the other way,
        // upright; with linear timing each of the four swings takes 250 ms of the 1000 ms cycle.
        ObjectAnimator animator = ObjectAnimator.ofFloat(phoneImage, "rotation", 0, 30, 0, -30, 0);
        // A repeat count of 1 plays the cycle twice, so the phone rocks for about 2 s in total.
        animator.setRepeatCount(1);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(1000).start();

        // The listener is attached after start, which still catches the end because it arrives
        // only after both cycles; the dialog is then dismissed.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dismiss();
            }

        });
    }
}
