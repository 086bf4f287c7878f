/*
 * Full-width rating dialog: the constructor keeps the given context for the store intent, and
 * onCreate sets the layout, widens the window and wires both buttons.
 */
package flashlight.led.call.theme.ringstone.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.dalnevan.base.util.AppUtil;
import com.dalnevan.base.util.ScreenUtil;

import flashlight.led.call.theme.ringstone.R;

/**
 * Asks the user to rate the app. "Rate" opens this package's store page, the other button only
 * closes the dialog.
 */
public class RateDialog extends Dialog {
    /**
     * Kept so that the store page is opened from the context the dialog was built with.
     */
    private Context context;

    public RateDialog(Context context) {
        super(context, R.style.dialog_screen);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);
        // The width is set to the screen's full width; the height stays at the window's default.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ScreenUtil.getScreenWidth(context);
        getWindow().setAttributes(params);

        findViewById(R.id.dialog_rate_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the store opens, so it is gone when the user comes back.
                dismiss();
                context.startActivity(AppUtil.getUrlIntent(context, AppUtil.getStoreUrl(context)));
            }
        });
        findViewById(R.id.dialog_rate_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
