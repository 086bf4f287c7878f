// Stand-in for the Facebook SDK (com.facebook): a social sign-in/share service that can't be reached here.
// Photos to share in one post.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ShareMediaContent {

    /**
     * Unreadable here: the SDK's class has getMedia, and this stub has no getter.
     */
    private final List<SharePhoto> media;

    private ShareMediaContent(Builder builder) {
        this.media = Collections.unmodifiableList(new ArrayList<>(builder.media));
    }

    public static class Builder {

        private final List<SharePhoto> media = new ArrayList<>();

        public Builder addMedium(SharePhoto medium) {
            media.add(medium);
            return this;
        }

        public ShareMediaContent build() {
            return new ShareMediaContent(this);
        }
    }
}
