/*
 * Backs a RecyclerView of call themes, text rows and ad banners, choosing each row's layout from
 * the item's own type field. Theme cards show a cover, an avatar, a badge and a download button
 * whose image reflects lock, download and in-use state. Download progress arrives through
 * updateProgress keyed by theme URL. The adapter maps URLs to buttons and keeps one tracked button
 * and URL so progress reaches the right button after rows are recycled. The shared isDownloading
 * flag blocks further download clicks until progress reaches 100 or stopDownload runs.
 */
package flashlight.led.call.theme.ringstone.lightalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dalnevan.base.util.PrefUtil;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.adexciting.adview.AdBaseView;
import flashlight.led.call.theme.ringstone.adexciting.adview.AdCustom;
import flashlight.led.call.theme.ringstone.lightalk.bean.ThemeItem;
import flashlight.led.call.theme.ringstone.lightalk.view.DownloadView;
import flashlight.led.call.theme.ringstone.util.DisplayUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Adapter
 * */
public class ThemeAdapter extends RecyclerView.Adapter {

    /**
     * URL of the theme whose progress is being drawn; bind uses it to re-point currentDownloadView
     * at whichever button now shows that theme, and an empty string means none.
     */
    private String currentThemeUrl;
    private Context context;
    private List<ThemeItem> items;
    private LayoutInflater inflater;
    /**
     * Button that receives progress; it is set on a download click, on the first progress update,
     * or by bind when the tracked theme's row is rebound.
     */
    private DownloadView currentDownloadView;
    private String[] randomNames = {"Martin", "Eilian"};
    private OnThemeActionListener listener;

    /**
     * Each theme URL maps to the last button bound for it. Recycled holders add their button under
     * new URLs without removing old keys, so one button may sit under several URLs; its tag, not
     * the map, tells which theme it shows now.
     */
    private Map<String, DownloadView> downloadViews = new HashMap<>();

    /**
     * Becomes true on any progress update below 100 and false at exactly 100 or in stopDownload;
     * while true, download-button clicks do nothing and resetDownloadState keeps its state.
     */
    private Boolean isDownloading = false;

    public ThemeAdapter(Context context, List<ThemeItem> items, OnThemeActionListener listener) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        // Types 2 and 3 share the theme card, 1 is a text row and 4 is an ad banner; every item
        // must carry one of these types, since only they create a view.
        switch (viewType) {

            case 2:
            case 3:
                view = inflater.inflate(R.layout.theme_layout, parent, false);
                holder = new ThemeViewHolder(view);
                break;
            case 1:
                view = inflater.inflate(R.layout.theme_re_layout, parent, false);
                holder = new MoreViewHolder(view);
                break;
            case 4:
                view = inflater.inflate(R.layout.admobi_midd_banner, parent, false);
                holder = new AdViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad holders receive no item data here.
        if (holder instanceof ThemeViewHolder) {
            ((ThemeViewHolder) holder).bind(items.get(position), position);
        } else if (holder instanceof MoreViewHolder) {
            ((MoreViewHolder) holder).bind(items.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Layout is decided entirely by each item's type field, so the list's contents control
        // which holder every position gets.
        return items.get(position).getItemType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbView, iconView, lockIcon, newIcon;
        private TextView titleView, nameView;
        private DownloadView downloadView;
        private RelativeLayout contentLayout;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.call_theme_icon);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.theme_content_re);
            nameView = (TextView) itemView.findViewById(R.id.call_theme_name);
            lockIcon = (ImageView) itemView.findViewById(R.id.theme_lock);
            newIcon = (ImageView) itemView.findViewById(R.id.theme_new);
            thumbView = (ImageView) itemView.findViewById(R.id.theme_img);
            titleView = (TextView) itemView.findViewById(R.id.theme_title);
            downloadView = (DownloadView) itemView.findViewById(R.id.theme_state);
        }

        public void bind(final ThemeItem item, final int position) {
            // The strings defaultimg and defaultimg2 select bundled placeholder images; any other
            // value is loaded as an image path or URL. RGB_565 drops alpha and uses two bytes per
            // pixel instead of four.
            if (TextUtils.equals("defaultimg", item.getImage())) {
                Picasso.with(context).load(R.drawable.defaultvideoimg).config(Bitmap.Config.RGB_565).into(thumbView);
            } else if (TextUtils.equals("defaultimg2", item.getImage())) {
                Picasso.with(context).load(R.mipmap.defaultimg).config(Bitmap.Config.RGB_565).into(thumbView);
            } else {
                Picasso.with(context).load(item.getImage()).config(Bitmap.Config.RGB_565).into(thumbView);
            }

            // An empty head icon skips loading; defaulthead selects the bundled avatar instead of
            // a remote one.
            if (!TextUtils.isEmpty(item.getHeadIcon())) {
                if (TextUtils.equals("defaulthead", item.getHeadIcon())) {
                    Picasso.with(context).load(R.mipmap.defaulthead).config(Bitmap.Config.RGB_565).into(iconView);
                } else {
                    Picasso.with(context).load(item.getHeadIcon()).config(Bitmap.Config.RGB_565).into(iconView);
                }
            }

            titleView.setText(item.getName());

            //random name
            Random random = new Random();
            // A new Random picks one of the two names on every bind, so the shown name can change
            // whenever the row is rebound.
            nameView.setText(randomNames[random.nextInt(2)]);

            // The tag records which theme URL this button currently shows; updateProgress and
            // stopDownload compare against it before touching the button.
            downloadView.setTag(item.getUrl());
            downloadViews.put(item.getUrl(), downloadView);
            // If this row now shows the theme being downloaded, progress follows onto this newly
            // bound button.
            if (!TextUtils.isEmpty(currentThemeUrl) && TextUtils.equals(currentThemeUrl, downloadView.getTag().toString())) {
                currentDownloadView = downloadView;
            }
            // Clears any progress drawn for the item this recycled button showed before.
            downloadView.stopProgress();
            // Unlocked items show the use image when their URL matches the saved call_theme
            // preference, wait-use when downloaded but not current, and download otherwise; locked
            // items show the lock badge and the locked button.
            if (item.getDeblocking() == 1) {//解锁 判断是否下载
                lockIcon.setVisibility(View.GONE);
                if (item.getDownload() == 1) {
                    if (TextUtils.equals(item.getUrl(), PrefUtil.getString(context, "call_theme"))) {
                        downloadView.setBitmap(R.mipmap.theme_btn_use);
                    } else {
                        downloadView.setBitmap(R.mipmap.theme_btn_waituse);
                    }
                } else {
                    downloadView.setBitmap(R.mipmap.theme_btn_download);
                }
            } else {
                lockIcon.setVisibility(View.VISIBLE);
                downloadView.setBitmap(R.mipmap.theme_btn_undownload);
            }

            // The new badge takes precedence; the fine badge appears only when newfile is not 1.
            if (item.getNewFile() == 1) {//最新
                newIcon.setImageResource(R.mipmap.theme_icon_new);
                newIcon.setVisibility(View.VISIBLE);
            } else if (item.getFine() == 1) {//精品
                newIcon.setImageResource(R.mipmap.theme_icon_delicacy);
                newIcon.setVisibility(View.VISIBLE);
            } else {
                newIcon.setVisibility(View.GONE);
            }

            downloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isDownloading) {
                        if (item.getDeblocking() == 0) {
                            // lockTime and the stored service_time are millisecond values, and
                            // long division gives whole hours left. Example: 5,400,000 ms apart is
                            // 1.5 h, shown as 1; a time already past or under an hour is raised to
                            // 1.
                            Long lock_time = (Long.parseLong(item.getLockTime()) - PrefUtil.getLong(context, "service_time", 0L)) / 1000L / 60L / 60L;
                            if (lock_time < 1L) {
                                lock_time = 1L;
                            }
                            showTimePopup(downloadView, lock_time + context.getResources().getString(R.string.lock_time_tip));
                        } else {
                            // The button is fetched through the map by URL, so progress starts on
                            // the button last bound for that theme.
                            currentDownloadView = downloadViews.get(items.get(position).getUrl());
                            listener.onDownloadClick(position);
                        }
                    }
                }
            });
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position);
                }
            });
        }
    }

    public class MoreViewHolder extends RecyclerView.ViewHolder {

        TextView moreText;

        public MoreViewHolder(View itemView) {
            super(itemView);
            moreText = (TextView) itemView.findViewById(R.id.theme_more);
        }

        public void bind(ThemeItem item) {
            if (!TextUtils.isEmpty(item.getName())) {
                moreText.setText(item.getName());
            }
        }
    }

    /**
     * The ad container becomes visible only once an ad loads; failed and closed events leave it
     * unchanged.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        private AdCustom adView;
        private FrameLayout adContainer;

        public AdViewHolder(View itemView) {
            super(itemView);
            adContainer = (FrameLayout) itemView.findViewById(R.id.ad_fl_root);
            adView = (AdCustom) itemView.findViewById(R.id.ad_custom);
            adView.setOnAdListener(new AdBaseView.AdEventListener() {
                @Override
                public void onAdFailed(String adId) {
                }

                @Override
                public void onAdLoaded(String placementId) {
                    adContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClosed() {
                }
            });
        }
    }

    /**
     * Shows the lock-time text in a small popup above the tapped button and closes it one second
     * later.
     */
    private void showTimePopup(View anchor, String text) {
        View view = inflater.inflate(R.layout.unlock_show_pop_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.pop_time);
        textView.setText(text);
        final PopupWindow popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        // The x offset centers a 75 dp wide popup on the anchor, and the y offset lifts it by the
        // anchor's height plus 25 dp so it sits above. Example: with 2 px per dp and a 50 px
        // anchor, x = -(150/2 - 25) = -50.
        popupWindow.showAsDropDown(anchor, -(int) ((DisplayUtils.dip2px(context, 75) / 2f - anchor.getWidth() / 2f)), -(int) ((anchor.getHeight() + DisplayUtils.dip2px(context, 25))));
        // The Handler posts to the calling thread's looper, so the dismiss runs there after 1000
        // ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        }, 1000);
    }

    /**
     * Both callbacks receive the adapter position captured when the row was bound.
     */
    public interface OnThemeActionListener {

        void onDownloadClick(int position);

        void onItemClick(int position);
    }

    public void updateProgress(int progress, String tag) {
        try {
            // The view is looked up by tag only on the first update or when progress restarts at
            // 0. It is drawn on only while it still shows this theme: a recycled button bound to
            // another theme is left alone until bind hands the download the theme's new button.
            if (currentDownloadView == null || progress == 0) {
                currentDownloadView = downloadViews.get(tag);
                currentThemeUrl = tag;
            }
            if (TextUtils.equals(tag, currentDownloadView.getTag().toString())) {
                currentDownloadView.setAngle((float) progress);
            }
            // Only exactly 100 ends the download; any other value, 0 included, keeps clicks
            // blocked.
            isDownloading = !(progress == 100);
        } catch (Exception e) {
            // Failures, such as a tag with no mapped button, are printed and dropped, leaving the
            // fields as set before the failing step.
            e.printStackTrace();
        }
    }

    public void resetDownloadState() {
        // The tracked button is forgotten only when no download is running, so an active download
        // keeps its target.
        if (!isDownloading) {
            currentDownloadView = null;
            currentThemeUrl = "";
        }
    }

    public void stopDownload() {
        // The button is reset to the download image only if it still shows the tracked theme;
        // isDownloading is cleared either way.
        if (currentDownloadView != null && TextUtils.equals(currentThemeUrl, currentDownloadView.getTag().toString())) {
            currentDownloadView.stopProgress();
            currentDownloadView.setBitmap(R.mipmap.theme_btn_download);
            currentThemeUrl = "";
        }
        isDownloading = false;
    }
}
