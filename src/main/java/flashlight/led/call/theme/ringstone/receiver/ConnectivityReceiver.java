/*
 * Turns connectivity broadcasts into a cancel call on one listener: a screen sets itself as the
 * listener, each broadcast checks the active network, and release() detaches the screen again.
 */
package flashlight.led.call.theme.ringstone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered for CONNECTIVITY_ACTION while a screen is shown: when the network is lost, the
 * listener cancels its running download.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void cancelDownload();
    }

    private ConnectivityListener listener;

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    /**
     * After release a late broadcast finds no listener and does nothing, and the receiver no
     * longer holds the screen.
     */
    public void release() {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network and a network that is only connecting both count as lost.
        if ((info == null || !info.isConnected()) && listener != null) {
            listener.cancelDownload();
        }
    }
}
