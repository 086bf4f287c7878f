/*
 * Privacy-policy screen. It reports entry to StatReporter, sets the toolbar title and makes the
 * back icon finish the activity. It then loads the policy page from a fixed address into a
 * WebView, using the WebView's default settings, since none are changed here.
 */
package flashlight.led.call.theme.ringstone.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.util.StatReporter;

public class PrivacyActivity extends PermissionResultActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        StatReporter.reportActivityEnter(getLocalClassName());
        ((TextView)findViewById(R.id.toolbar_title)).setText(R.string.title_policy);
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.this.finish();
            }
        });
        WebView privacyWebView = (WebView)findViewById(R.id.privacy_webview);
        privacyWebView.loadUrl("http://www.appmaker.example/privacy_policy.html");
    }
}
