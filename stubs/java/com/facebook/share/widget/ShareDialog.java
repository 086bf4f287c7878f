// Stand-in for the Facebook SDK (com.facebook): a social sign-in/share service that can't be reached here.
// The share dialog. Link content can always be shown (link sharing has a web path), other content only when a
// test says the Facebook app is installed; Facebook cannot be reached from here, so every show ends in the
// registered callback's onError.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public enum Mode {
        AUTOMATIC
    }

    /** Whether the Facebook app is on the device: false unless a test sets it. */
    public static boolean appInstalled;

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /**
     * True for link content, which has a web path; other content needs the Facebook app.
     */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class || appInstalled;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(Object content, Mode mode) {
        if (callback != null) {
            // Always fails at once and ignores the mode; the SDK opens a share dialog and reports
            // the outcome later.
            callback.onError(new FacebookException("Facebook cannot be reached"));
        }
    }
}
