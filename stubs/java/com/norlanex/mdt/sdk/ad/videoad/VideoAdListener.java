// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Listener of a video ad request; the app names it as a type only.
package com.norlanex.mdt.sdk.ad.videoad;

public interface VideoAdListener {
}
