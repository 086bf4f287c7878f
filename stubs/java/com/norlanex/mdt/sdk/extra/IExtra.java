// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// An extra module of the SDK, set up through init.
package com.norlanex.mdt.sdk.extra;

import android.content.Context;

public interface IExtra {

    int getVersion();

    void init(Context ctx, IEvent evt);
}
