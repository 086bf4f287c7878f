// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Listener of a banner ad request; the app names it as a type only.
package com.norlanex.mdt.sdk.ad.bannerad;

public interface BannerAdListener {
}
