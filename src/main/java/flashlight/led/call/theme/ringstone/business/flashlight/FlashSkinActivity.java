/*
 * A two-column grid with one cell for each entry in SKINS. Each cell shows the skin's light
 * drawable, found by name through SkinResolver. A cell is marked as used when its light name
 * equals the saved light skin name, which is read once when the adapter is created. Tapping a cell
 * saves both names through ThemeSkinHelper and finishes without setting a result.
 */
package flashlight.led.call.theme.ringstone.business.flashlight;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;
import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.util.SkinResolver;
import flashlight.led.call.theme.ringstone.util.ThemeSkinHelper;

/**
 * Lists the main screen skins. A pick saves its light and dark drawable names and finishes, so
 * MainActivity (request 99) redraws with it.
 */
public class FlashSkinActivity extends PermissionResultActivity {
    /**
     * Light and dark drawable names of each skin; the first pair is the default skin.
     */
    private static final String[][] SKINS = {
            {"home_img_light", "home_img_dark"},
            {"home_img_light2", "home_img_dark2"}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_skin);

        RecyclerView recyclerView = findView(R.id.flash_skin_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new SkinAdapter());
    }

    private class SkinAdapter extends RecyclerView.Adapter<SkinViewHolder> {
        /**
         * Read once when the adapter is created. A tap finishes the activity, so the used mark
         * never needs refreshing.
         */
        private String current = ThemeSkinHelper.getLightSkinName(FlashSkinActivity.this);

        @Override
        public SkinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_flash_skin, parent, false);
            return new SkinViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SkinViewHolder holder, int position) {
            // position runs from 0 to SKINS.length - 1, because getItemCount returns SKINS.length.
            final String[] skin = SKINS[position];
            holder.skinImage.setImageResource(SkinResolver.getDrawableId(FlashSkinActivity.this, skin[0]));
            // TextUtils.equals handles a null saved name without throwing. Only the light name is
            // compared.
            holder.usedText.setVisibility(TextUtils.equals(current, skin[0]) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // skin is final, so the listener captures this row's pair. The listener is
                    // replaced on every bind, so a recycled holder never keeps an earlier row's
                    // pair.
                    ThemeSkinHelper.saveSkin(FlashSkinActivity.this, skin[0], skin[1]);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return SKINS.length;
        }
    }

    /**
     * Static, so it holds no reference to the activity. It caches the two child views, so binding
     * skips findViewById.
     */
    private static class SkinViewHolder extends RecyclerView.ViewHolder {
        ImageView skinImage;
        TextView usedText;

        SkinViewHolder(View itemView) {
            super(itemView);
            skinImage = (ImageView) itemView.findViewById(R.id.flash_skin_img);
            usedText = (TextView) itemView.findViewById(R.id.flash_skin_used);
        }
    }
}
