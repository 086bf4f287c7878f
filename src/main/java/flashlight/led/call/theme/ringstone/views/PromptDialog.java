/*
 * Full-width dialog showing an icon, a message and OK/Cancel buttons. The constructor's message
 * and icon are applied in onCreate. Callers open it with showSingleButton or showWithButtons,
 * which set button texts only after super.show() has run onCreate. Each button dismisses and then
 * tells the listener; a cancel reports onCancel.
 */
package flashlight.led.call.theme.ringstone.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevan.base.util.ScreenUtil;

import flashlight.led.call.theme.ringstone.R;

public class PromptDialog extends Dialog
{
    private Context context;
    private String message;
    private int iconRes;

    private ImageView icon;
    private TextView contentText;
    private TextView cancelButton;
    private TextView okButton;

    private PromptCallback listener;

    public interface PromptCallback
    {
        void onConfirm();

        void onCancel();
    }

    public PromptDialog(Context context, String message, int iconRes)
    {
        super(context, R.style.dialog_screen);
        this.context = context;
        this.message = message;
        this.iconRes = iconRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_prompt);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Only the width is changed to the screen width; the height stays as the layout sets it.
        params.width = ScreenUtil.getScreenWidth(context);
        getWindow().setAttributes(params);
        setCanceledOnTouchOutside(false);

        icon = (ImageView) findViewById(R.id.dialog_icon);
        contentText = (TextView) findViewById(R.id.dialog_content);
        cancelButton = (TextView) findViewById(R.id.dialog_cancel);
        okButton = (TextView) findViewById(R.id.dialog_ok);

        contentText.setText(message);
        icon.setImageResource(iconRes);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // dismiss() does not go through the overridden cancel(), so onCancel reaches the
                // listener exactly once.
                dismiss();
                if (listener != null)
                    listener.onCancel();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (listener != null)
                    listener.onConfirm();
            }
        });
    }

    @Override
    public void cancel()
    {
        // The back key ends here: the dialog closes, then the listener hears onCancel.
        super.cancel();
        if (listener != null)
        {
            listener.onCancel();
        }
    }

    /**
     * Returns this for chaining, for example new PromptDialog(ctx, msg,
     * icon).setListener(cb).showSingleButton(text).
     */
    public PromptDialog setListener(PromptCallback listener)
    {
        this.listener = listener;
        return this;
    }

    public void showSingleButton(String okText)
    {
        // super.show() must come first: on the first show it runs onCreate, and the button fields
        // are null until then.
        super.show();
        // The cancel button stays hidden on any later showWithButtons, which sets its text but
        // never makes it visible again.
        cancelButton.setVisibility(View.GONE);
        okButton.setText(okText);
    }

    public void showWithButtons(String okText, String cancelText)
    {
        super.show();
        okButton.setText(okText);
        cancelButton.setText(cancelText);
    }
}
