/*
 * Bottom-anchored dialog with a cancel button and a Facebook share button. It spans the full
 * screen width and slides in with the bottom window animation. A Facebook tap dismisses it,
 * records a touch_share event and starts FaceBookActivity from the stored context. Its show drops
 * any exception.
 */
package flashlight.led.call.theme.ringstone.business.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalnevan.base.util.ScreenUtil;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.util.StatReporter;

public class ShareOptionsDialog extends Dialog {


    private TextView cancelButton;
    public Context context;
    private TextView facebookButton;

    public ShareOptionsDialog(Context context) {
        super(context, R.style.dialog_share);
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        setContentView(R.layout.dialog_share);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Only the width is set, to the full screen width; the height is left as the layout and
        // style give it.
        lp.width = ScreenUtil.getScreenWidth(context);
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogBottomWindowAnim);

        cancelButton = (TextView) findViewById(R.id.share_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        facebookButton = (TextView) findViewById(R.id.share_fb);
        facebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Dismissing first keeps the dialog from staying open behind the share screen.
                dismiss();
                StatReporter.reportEvent("touch_share");
                // The intent carries no extras, so FaceBookActivity falls back to sharing its
                // bundled picture.
                Intent intent = new Intent(ShareOptionsDialog.this.context, FaceBookActivity.class);
                ShareOptionsDialog.this.context.startActivity(intent);
            }
        });
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
