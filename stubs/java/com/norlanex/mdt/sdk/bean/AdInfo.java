// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// The content of a loaded native ad.
package com.norlanex.mdt.sdk.bean;

public class AdInfo {

    private final String title;
    private final String desc;
    private final String callToActionText;
    private final Image img;
    private final String iconUrl;
    private final int type;

    public AdInfo(String title, String desc, String callToActionText, Image img, String iconUrl, int type) {
        this.title = title;
        this.desc = desc;
        this.callToActionText = callToActionText;
        this.img = img;
        this.iconUrl = iconUrl;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    /**
     * The ad's main image, or null when the ad has none.
     */
    public Image getImg() {
        return img;
    }

    /**
     * The ad's icon, or null when the ad has none.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * The ad network that filled the ad.
     */
    public int getType() {
        return type;
    }

    public static class Image {

        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
