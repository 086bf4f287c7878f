/*
 * Full-screen light screen that reads the light type from the launching intent, reports it as a
 * stat event and sets the party light view to that mode. It also runs an endless one-second
 * animation on the overlay image: type 0 rocks it left and right, and any other type swaps in
 * colorful_light and pulses its height. Tapping the background toggles the back button. Leaving by
 * that button or by system back returns result code 110 with an adtId extra. The application's
 * isFirstLaunch flag is false only while this screen is resumed.
 */
package flashlight.led.call.theme.ringstone.business.flashlight;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;
import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.application.MainApplication;
import flashlight.led.call.theme.ringstone.util.StatReporter;
import flashlight.led.call.theme.ringstone.views.PartyLightView;

import org.json.JSONException;
import org.json.JSONObject;

public class FrontLightActivity extends PermissionResultActivity {
    private PartyLightView partyLightView;
    private ImageView fluoroView;
    private ImageView backButton;
    private ObjectAnimator animator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen flag is set before super.onCreate and setContentView, so the window
        // starts without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front_light);
        setupViews();
    }

    private void setupViews() {
        // A missing light_type extra falls back to 0, the rotating mode.
        int lightType = getIntent().getIntExtra("light_type", 0);
        JSONObject jsonObject = new JSONObject();
        // If put fails, the stack trace is printed and the event is still sent with an empty
        // object.
        try {
            jsonObject.put("use", lightType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StatReporter.reportEventWithExtra("light_use", jsonObject);

        backButton = findView(R.id.toolbar_back);
        partyLightView = findView(R.id.front_light_bg);
        fluoroView = findView(R.id.front_light_fluoro);

        // One of the two branches below always assigns animator, and onDestroy relies on that when
        // it cancels it.
        animator = null;
        partyLightView.setMode(lightType);
        if (lightType == 0) {
            // Keyframes 0, 30, 0, -30, 0 degrees over 1000 ms give one full left-right swing per
            // second, linear between keyframes, repeated until onDestroy.
            animator = ObjectAnimator.ofFloat(fluoroView, "rotation", 0f, 30f, 0f, -30f, 0f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(1000).start();

        } else {
            fluoroView.setImageDrawable(getResources().getDrawable(R.drawable.colorful_light));
            // scaleY runs 0 to 1.2 and back twice in each 1000 ms cycle, so the image flashes
            // twice a second.
            animator = ObjectAnimator.ofFloat(fluoroView, "scaleY", 0f, 1.2f, 0f, 1.2f, 0f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(1000).start();

        }

        partyLightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only VISIBLE counts as shown, so a button that is GONE or INVISIBLE becomes
                // VISIBLE on the next tap.
                if (backButton.getVisibility() == View.VISIBLE) {
                    backButton.setVisibility(View.GONE);
                } else {
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("adtId", "1582");
                // The result is the same one onBackPressed sends, so the caller sees one outcome
                // for either way out.
                FrontLightActivity.this.setResult(110, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // setResult has to come before super.onBackPressed, which finishes the activity and
        // delivers whatever result is set at that moment.
        Intent intent = new Intent();
        intent.putExtra("adtId", "1582");
        FrontLightActivity.this.setResult(110, intent);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.getInstance().isFirstLaunch = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.getInstance().isFirstLaunch = true;
    }

    @Override
    protected void onDestroy() {
        // Stops the infinitely repeating animation so it does not outlive the activity's views.
        animator.cancel();
        super.onDestroy();
    }
}
