// Stand-in for the Facebook SDK (com.facebook): a social sign-in/share service that can't be reached here.
// A link to share.
package com.facebook.share.model;

/**
 * Empty; the SDK's version holds the URL, set through its Builder.
 */
public final class ShareLinkContent {
}
