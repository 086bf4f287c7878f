/*
 * Shows a call theme's background at a given size as a still image, a GIF or a muted looping
 * video, choosing the child view by the file extension. showMedia records the extension in
 * mediaType. hideMedia reads mediaType to decide which view to hide and release, so it acts on
 * whatever kind the last showMedia chose. With mediaType still null, hideMedia only hides the
 * image view.
 */
package flashlight.led.call.theme.ringstone.lightalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flashlight.led.call.theme.ringstone.R;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 通话主题视频、图片或动态图片的载体
 */
public class CallThemeBackView extends LinearLayout {

    private ImageView imageView;
    private GifImageView gifView;
    private NewVideoView videoView;

    private Context context;
    private String mediaType;//媒体文件的类型，用于显示控制
    private GifDrawable gifDrawable; // 当前显示的GIF动画

    public CallThemeBackView(Context context){
        this(context,null);
    }
    public CallThemeBackView(Context context, AttributeSet attrs){
        this(context,attrs,0);
    }
    public CallThemeBackView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        this.context = context;
        // Inflating with a null root drops the layout_* attributes of the XML root. addView then
        // gives it LinearLayout's default wrap-content params.
        View topView = LayoutInflater.from(context).inflate(R.layout.callthemebacklayout,null);
        addView(topView);
        bindViews(topView);
    }

    private void bindViews(View view){
        imageView = (ImageView)view.findViewById(R.id.call_theme_back_img);
        gifView = (GifImageView)view.findViewById(R.id.call_theme_back_gif);
        videoView = (NewVideoView)view.findViewById(R.id.call_theme_back_video);
    }

    private void showImage(String mediaUrl, Point screenSize){
        // decodeFile returns null for an unreadable or non-image file, which leaves the image view
        // blank.
        Bitmap imageBitmap = BitmapFactory.decodeFile(mediaUrl);
        imageView.setImageBitmap(imageBitmap);
        imageView.setVisibility(VISIBLE);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // The child's params come from the layout XML and are overwritten with the screen size
        // passed in.
        params.width = screenSize.x;
        params.height = screenSize.y;
        imageView.setLayoutParams(params);
    }

    private void showGif(String mediaUrl, Point screenSize) {
        try {
            // If reading fails, the GIF view stays hidden and gifDrawable is not replaced; mediaType
            // is cleared, so hideMedia has no GIF to stop.
            gifDrawable = new GifDrawable(mediaUrl);
            gifView.setImageDrawable(gifDrawable);
            gifView.setVisibility(VISIBLE);
            ViewGroup.LayoutParams params = gifView.getLayoutParams();
            params.width = screenSize.x;
            params.height = screenSize.y;
            gifView.setLayoutParams(params);
        } catch (IOException e) {
            e.printStackTrace();
            mediaType = null;
        }
    }

    private void showVideo(String mediaUrl, Point screenSize) {
        videoView.setVideoPath(mediaUrl);
        // 播放完成后设置循环播放
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("LJW","播放完毕");
                // Calling start again from the completion callback replays the clip from the
                // beginning.
                videoView.start();
            }
        });


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d("LJW","准备完毕");
                // Volume 0 on both channels plays the video silently.
                mp.setVolume(0,0);
                videoView.start();
            }
        });

        videoView.setVisibility(VISIBLE);
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = screenSize.x;
        params.height = screenSize.y;
        videoView.setLayoutParams(params);

    }

    /**
     * 显示动态媒体内容
     */
    public void showMedia(String mediaUrl, Point screenSize){
       // The type is the text after the last dot of the file name: "theme.mp4" gives "mp4". A name
       // without a dot yields the whole name and takes the image path.
       String[] split = new File(mediaUrl).getName().split("\\.");
        mediaType = split[split.length - 1];
        // Only all-lowercase or all-uppercase extensions match, so "Gif" or "Mp4" are decoded as
        // still images.
        if(TextUtils.equals(mediaType,"gif")||TextUtils.equals(mediaType,"GIF")){
            showGif(mediaUrl,screenSize);
        } else if(TextUtils.equals(mediaType,"mp4")||TextUtils.equals(mediaType,"MP4")){
            showVideo(mediaUrl,screenSize);
        } else {
            showImage(mediaUrl,screenSize);
        }
    }

    /**
     * 隐藏媒体内容，资源清理
     */
    public void hideMedia(){
        if(TextUtils.equals(mediaType,"gif")||TextUtils.equals(mediaType,"GIF")){
            gifView.setVisibility(GONE);
            // recycle frees the GIF's native frame buffer, and the drawable is dropped afterwards.
            gifDrawable.stop();
            gifDrawable.recycle();
            gifDrawable = null;
        } else if(TextUtils.equals(mediaType,"mp4")||TextUtils.equals(mediaType,"MP4")){
            videoView.setVisibility(GONE);
            videoView.stopPlayback();
        } else {
            imageView.setVisibility(GONE);
        }
    }

    /**
     * Changes this view's own params, which must already exist, so the view needs to be added to a
     * parent or given params first.
     */
    public void setSize(int width, int height){
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }
}
