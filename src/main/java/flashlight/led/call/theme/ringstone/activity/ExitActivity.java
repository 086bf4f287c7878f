/*
 * Exit-confirmation screen. It reports an "exit" event, sets the toolbar title and wires three
 * controls. The toolbar back icon only finishes the activity. Both ad_exit buttons set result code
 * 2 before finishing, so an activity that started this one for a result can tell an exit choice
 * from a plain back.
 */
package flashlight.led.call.theme.ringstone.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.util.StatReporter;

public class ExitActivity extends PermissionResultActivity {

    private Context context;
    private TextView titleView;
    private TextView adExitButton,adExit2Button;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        StatReporter.reportEvent("exit");
        context = this;
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        findView(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = findView(R.id.toolbar_title);
        titleView.setText(R.string.title_exit);
        adExitButton = findView(R.id.ad_exit);
        adExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 2 is a bare number, distinct from RESULT_OK (-1) and RESULT_CANCELED (0). The
                // back paths leave the result at RESULT_CANCELED.
                setResult(2);
                finish();
            }
        });
        adExit2Button=findView(R.id.ad_exit2);
        adExit2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(2);
                finish();
            }
        });
    }
}
