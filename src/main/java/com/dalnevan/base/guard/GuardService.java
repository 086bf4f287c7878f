/*
 * A bare Android service; onBind returns null, so binding to it yields no interface.
 */
package com.dalnevan.base.guard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GuardService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
