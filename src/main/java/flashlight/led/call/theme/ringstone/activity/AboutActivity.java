/*
 * Shows the About screen. It sets the layout and reports entry to StatReporter under the local
 * class name. It then fills the toolbar title and the version text from VersionUtil and makes the
 * back icon finish the activity.
 */
package flashlight.led.call.theme.ringstone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;
import com.dalnevan.base.util.VersionUtil;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.util.StatReporter;

public class AboutActivity extends PermissionResultActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findView looks the views up in this
        // layout and would find nothing otherwise.
        setContentView(R.layout.activity_about);
        StatReporter.reportActivityEnter(getLocalClassName());
        initViews();
    }

    private void initViews() {
        TextView titleTv = findView(R.id.toolbar_title);
        TextView versionTv = findView(R.id.about_version);
        ImageView leftIv = findView(R.id.toolbar_back);

        titleTv.setText(R.string.title_about);
        versionTv.setText(VersionUtil.getVersionName(this));

        leftIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
    }
}
