/*
 * Shows the dialog_fly layout in a dialog with the dialog_share style, sized to the full screen
 * width and height; its show drops any exception instead of passing it to the caller.
 */
package flashlight.led.call.theme.ringstone.business.flashlight;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.dalnevan.base.util.ScreenUtil;

import flashlight.led.call.theme.ringstone.R;

public class FlyDialog extends Dialog {

    public Context context;

    public FlyDialog(Context context) {
        super(context, R.style.dialog_share);
        setUpLayout(context);

    }

    private void setUpLayout(Context context) {
        this.context = context;
        this.setContentView(R.layout.dialog_fly);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Both dimensions come from the screen size, so the dialog covers the whole display once
        // the changed attributes are applied with setAttributes below.
        params.width = ScreenUtil.getScreenWidth(context);
        params.height = ScreenUtil.getScreenHeight(context);
        window.setAttributes(params);
    }

    @Override
    public void show() {
        // Any exception from showing is printed and then dropped, so callers never see it.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
