package flashlight.led.call.theme.ringstone.business.flashlight.item;

/**
 * One row of FlashThemeAdapter.
 */
public class LightItem {
    /**
     * 1 plain row, 2 and 3 light rows, 4 ad row.
     */
    public int viewType;
    /**
     * 0 is the fluoro light; any other value is the colorful light.
     */
    public int lightType;
}
