/*
 * Full-screen dialog that asks for the floating-window permission, notification access, or both.
 * The mode passed to the constructor decides which of the two sections onCreate shows. Each
 * section's button starts the matching request, tells the callback onConfirm, logs an event
 * through StatReporter and then dismisses. The close button and a cancel both report onDismiss.
 * disableButtons and enableButtons grey out or restore buttons using the same mode codes.
 */
package flashlight.led.call.theme.ringstone.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevan.base.util.ScreenUtil;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.service.notification.NotificationAccess;
import flashlight.led.call.theme.ringstone.util.DisplayUtils;
import flashlight.led.call.theme.ringstone.util.StatReporter;

public class PermissionDialog extends Dialog implements View.OnClickListener
{
    /**
     * Mode codes. Any value other than 1 or 2 falls into the else branches, which act on both
     * sections, so MODE_BOTH behaves like any other unknown value.
     */
    public static int MODE_FLOAT = 1;
    public static int MODE_NOTIFY = 2;
    public static int MODE_BOTH = 3;

    private Activity activity;

    private int mode;

    private LinearLayout floatLayout;
    private LinearLayout notifyLayout;

    private ImageView closeButton;
    private TextView floatButton;
    private TextView notifyButton;

    private PermissionCallback callback;

    /**
     * mode is read only in onCreate, so it fixes which sections appear when the dialog is first
     * shown.
     */
    public PermissionDialog(Activity activity, int mode)
    {
        super(activity, R.style.dialog_screen);
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * onDismiss fires when the user closes via the close button or the dialog is cancelled;
     * onConfirm fires after a permission request has been started.
     */
    public interface PermissionCallback
    {
        void onDismiss();

        void onConfirm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog_layout);
        WindowManager.LayoutParams params = getWindow().getAttributes();

        // Width and height are both set to the screen size, so the dialog covers the whole screen.
        params.width = ScreenUtil.getScreenWidth(activity);
        params.height = ScreenUtil.getScreenHeight(activity);
        getWindow().setAttributes(params);
        // A touch outside does not close it. The back key still goes through cancel().
        setCanceledOnTouchOutside(false);

        closeButton = (ImageView) findViewById(R.id.permission_close);
        floatButton = (TextView) findViewById(R.id.permission_float_bt);
        notifyButton = (TextView) findViewById(R.id.permission_notify_bt);

        floatLayout = (LinearLayout) findViewById(R.id.permission_float_ll);
        notifyLayout = (LinearLayout) findViewById(R.id.permission_notify_ll);

        floatButton.setOnClickListener(this);
        notifyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        if (mode == MODE_FLOAT)
        {
            floatLayout.setVisibility(View.VISIBLE);
            // Only the float-only mode gives the float section this bottom-tip background. With
            // both sections shown, it keeps the layout's own.
            floatLayout.setBackgroundResource(R.drawable.permisstion_tip_bottom);
            notifyLayout.setVisibility(View.GONE);
        } else if (mode == MODE_NOTIFY)
        {
            floatLayout.setVisibility(View.GONE);
            notifyLayout.setVisibility(View.VISIBLE);
        } else
        {
            floatLayout.setVisibility(View.VISIBLE);
            notifyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button fields are only set in onCreate, so this must run after the dialog has been
     * shown. A button made unclickable here no longer triggers its request.
     */
    public void disableButtons(int mode)
    {
        if (MODE_FLOAT == mode)
        {
            floatButton.setBackgroundResource(R.drawable.permission_tip_bt_unback);
            floatButton.setClickable(false);
        } else if (MODE_NOTIFY == mode)
        {
            notifyButton.setBackgroundResource(R.drawable.permission_tip_bt_unback);
            notifyButton.setClickable(false);
        } else
        {
            floatButton.setBackgroundResource(R.drawable.permission_tip_bt_unback);
            notifyButton.setBackgroundResource(R.drawable.permission_tip_bt_unback);
            floatButton.setClickable(false);
            notifyButton.setClickable(false);
        }
    }

    /**
     * Restores the normal background and clickability. The same mode rule applies: 1 and 2 act on
     * one button, and anything else acts on both.
     */
    public void enableButtons(int mode)
    {
        if (MODE_FLOAT == mode)
        {
            floatButton.setBackgroundResource(R.drawable.permission_tip_bt_back);
            floatButton.setClickable(true);
        } else if (MODE_NOTIFY == mode)
        {
            notifyButton.setBackgroundResource(R.drawable.permission_tip_bt_back);
            notifyButton.setClickable(true);
        } else
        {
            floatButton.setBackgroundResource(R.drawable.permission_tip_bt_back);
            notifyButton.setBackgroundResource(R.drawable.permission_tip_bt_back);
            floatButton.setClickable(true);
            notifyButton.setClickable(true);
        }
    }

    @Override
    public void cancel()
    {
        // super.cancel() also dismisses the dialog, then the callback hears onDismiss.
        super.cancel();
        if (callback != null)
        {
            callback.onDismiss();
        }
    }

    /**
     * Returns this so the call can be chained, for example new PermissionDialog(activity,
     * MODE_BOTH).setCallback(cb).show().
     */
    public PermissionDialog setCallback(PermissionCallback callback)
    {
        this.callback = callback;
        return this;
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.permission_close:
                // dismiss() is used rather than cancel(), so onDismiss is reported once here and
                // not again through the overridden cancel.
                dismiss();
                if (callback != null)
                {
                    callback.onDismiss();
                }
                // The same close event is logged whatever the mode.
                StatReporter.reportEvent("permission_float_close");
                break;
            case R.id.permission_float_bt:
                // The request starts before the callback and the dismiss, so onConfirm runs while
                // the request is already under way.
                DisplayUtils.requestFloatPermission(activity);
                if (callback != null)
                {
                    callback.onConfirm();
                }
                StatReporter.reportEvent("permission_dialog_float_click");
                dismiss();
                break;
            case R.id.permission_notify_bt:
                NotificationAccess.requestAccess(activity);
                if (callback != null)
                {
                    callback.onConfirm();
                }
                StatReporter.reportEvent("permission_dialog_notify_click");
                dismiss();
                break;
        }
    }
}
