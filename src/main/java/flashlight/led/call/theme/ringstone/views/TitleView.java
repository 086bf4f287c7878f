/*
 * Title bar that inflates a title text and a back button into itself. The first title comes from
 * the titleText XML attribute and can be replaced later with setTitle. Pressing back finishes the
 * Activity that holds the view.
 */
package flashlight.led.call.theme.ringstone.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import flashlight.led.call.theme.ringstone.R;

public class TitleView extends FrameLayout
{
    private String titleText;

    private TextView title;
    private ImageView backButton;

    public TitleView(Context context)
    {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // With the one-argument constructor, attrs is null and no value is found, so titleText is
        // null and the title shows empty.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleView);
        this.titleText = a.getString(R.styleable.TitleView_titleText);
        // The value is read before recycle, since the array must not be used after it is released.
        a.recycle();
        initViews();
    }

    private void initViews()
    {
        // attachToRoot is true, so the inflated views become children of this frame and
        // findViewById can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.title, this, true);
        this.title = (TextView) findViewById(R.id.toolbar_title);
        this.backButton = (ImageView) findViewById(R.id.toolbar_back);

        title.setText(titleText);
        // The click casts the view's context to Activity, so this view must be inflated with an
        // Activity as its context.
        backButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((Activity) getContext()).finish();
            }
        });
    }

    public void setTitle(String text)
    {
        this.title.setText(text);
    }
}
