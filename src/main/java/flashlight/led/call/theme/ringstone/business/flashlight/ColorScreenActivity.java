/*
 * Shows a fixed three-row list of LightItem entries through FlashThemeAdapter. Selecting a row
 * starts FrontLightActivity with that row's lightType as "light_type", under request code 110.
 * When FrontLightActivity finishes with result 110, the same result and data are set on this
 * activity, so they reach whoever started it.
 */
package flashlight.led.call.theme.ringstone.business.flashlight;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;
import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.business.flashlight.adapter.FlashThemeAdapter;
import flashlight.led.call.theme.ringstone.business.flashlight.item.LightItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the screen lights. A pick opens FrontLightActivity, and its result 110 is handed on to
 * the screen that started this one.
 */
public class ColorScreenActivity extends PermissionResultActivity {
    /**
     * Filled once in onCreate. The click handler indexes it by adapter position, so the order of
     * this list is the order of the rows.
     */
    private List<LightItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_screen);

        // The fluoro light, an ad row, then the colorful light.
        items.add(newItem(2, 0));
        items.add(newItem(4, 0));
        items.add(newItem(3, 1));

        RecyclerView recyclerView = findView(R.id.color_screen_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FlashThemeAdapter(this, items, new FlashThemeAdapter.ItemClickListener() {
            @Override
            public void onItemSelected(int itemPos) {
                Intent intent = new Intent(ColorScreenActivity.this, FrontLightActivity.class);
                intent.putExtra("light_type", items.get(itemPos).lightType);
                // Request code 110 is the one onActivityResult checks below.
                startActivityForResult(intent, 110);
            }
        }));
    }

    private LightItem newItem(int viewType, int lightType) {
        LightItem item = new LightItem();
        item.viewType = viewType;
        item.lightType = lightType;
        return item;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MainActivity started this screen for request 110 and reads "adtId" from the result.
        if (requestCode == 110 && resultCode == 110) {
            // The result is only set here, not delivered yet; it reaches the caller when this
            // screen finishes. Any other result code leaves this activity's result at the default
            // RESULT_CANCELED.
            setResult(110, data);
        }
    }
}
