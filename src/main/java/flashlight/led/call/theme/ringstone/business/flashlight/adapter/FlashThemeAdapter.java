/*
 * RecyclerView adapter that turns a list of LightItem entries into rows and picks each row's
 * layout from the item's viewType: 1 is a plain layout, 2 or 3 a theme tile, and 4 an ad banner.
 * Only theme tiles get per-position binding. They show one of two drawables by lightType and
 * report taps to the ItemClickListener with their adapter position. The list is kept by reference,
 * not copied.
 */
package flashlight.led.call.theme.ringstone.business.flashlight.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.adexciting.adview.AdBaseView;
import flashlight.led.call.theme.ringstone.adexciting.adview.AdCustom;
import flashlight.led.call.theme.ringstone.business.flashlight.item.LightItem;

import java.util.List;

public class FlashThemeAdapter extends RecyclerView.Adapter {
    private List<LightItem> items;
    private Context context;
    private LayoutInflater inflater;
    private ItemClickListener listener;

    /**
     * The inflater is created once from the given context and reused for every row.
     */
    public FlashThemeAdapter(Context context, List<LightItem> items, ItemClickListener listener) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Items must carry viewType 1 to 4; any other value leaves holder null and returns it.
        RecyclerView.ViewHolder holder = null;
        View itemView = null;
        if (viewType == 1) {
            itemView = inflater.inflate(R.layout.theme_re_layout, parent, false);
            holder = new SimpleViewHolder(itemView);
        } else if (viewType == 2 || viewType == 3) {
            itemView = inflater.inflate(R.layout.layout_flash_theme, parent, false);
            holder = new ThemeViewHolder(itemView);
        } else if (viewType == 4) {
            itemView = inflater.inflate(R.layout.admobi_midd_banner, parent, false);
            holder = new AdViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Plain and ad holders take no per-position data, so only theme tiles are bound here.
        if (holder instanceof ThemeViewHolder) {
            ((ThemeViewHolder) holder).bind(items.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The layout choice comes straight from the item's own viewType field, so whoever builds
        // the list decides which holder each row gets.
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        FrameLayout themeContainer;
        ImageView themeImage;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            themeContainer = (FrameLayout) itemView.findViewById(R.id.flash_theme_fl);
            themeImage = (ImageView) itemView.findViewById(R.id.flash_theme_img);
        }

        public void bind(final LightItem item, final int position) {
            // lightType 0 shows colorful_fluoro and every other value shows colorful_light, the
            // same 0-versus-other split FrontLightActivity makes on light_type.
            if (item.lightType == 0) {
                themeImage.setImageDrawable(context.getResources().getDrawable(R.drawable
                        .colorful_fluoro));
            } else {
                themeImage.setImageDrawable(context.getResources().getDrawable(R.drawable
                        .colorful_light));
            }
            // A new listener is set on every bind, so a recycled tile reports the position it was
            // last bound to.
            themeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemSelected(position);
                }
            });
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        private AdCustom adView;
        private FrameLayout adContainer;

        public AdViewHolder(View itemView) {
            super(itemView);
            this.adContainer = ((FrameLayout) itemView.findViewById(R.id.ad_fl_root));
            this.adView = ((AdCustom) itemView.findViewById(R.id.ad_custom));
            // The ad container is made visible only when the ad reports it was shown; the loaded
            // and failed callbacks do nothing.
            adView.setOnAdListener(new AdBaseView.AdEventListener() {
                @Override
                public void onAdLoaded(String placementId) {

                }

                @Override
                public void onAdShown(int status) {
                    adContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailed(String message) {

                }
            });

        }
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder {

        public SimpleViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Receives the adapter position of the tapped theme tile, counted over all rows, including
     * plain and ad rows.
     */
    public interface ItemClickListener {
        void onItemSelected(int itemPos);
    }
}
