/*
 * Shows the permission-tip layout. Its only interaction is a tap on the access_ll view, which
 * finishes the activity.
 */
package flashlight.led.call.theme.ringstone.activity;

import android.os.Bundle;
import android.view.View;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;

import flashlight.led.call.theme.ringstone.R;

public class PermissionTipActivity extends PermissionResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_tip_click);
        initViews();
    }

    private void initViews() {
        findView(R.id.access_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
