/*
 * Turns connectivity broadcasts into calls on a NetworkStatus listener. For CONNECTIVITY_ACTION it
 * calls onDisconnected when NetworkUtil reports TYPE_NOT_CONNECTED and onConnected for any other
 * status; other actions give no call.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class NetworkStatusReceiver extends BroadcastReceiver {

    /**
     * MainActivity implements this and turns each call into a NETWORK_UPDATE script.
     */
    interface NetworkStatus {
        void onConnected();
        void onDisconnected();
    }

    private final NetworkStatus mNetworkStatus;

    public NetworkStatusReceiver(NetworkStatus networkStatus) {
        this.mNetworkStatus = networkStatus;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (context == null || intent == null) {
            return;
        }

        // Computed for every broadcast, though it is used only for CONNECTIVITY_ACTION.
        final int status = NetworkUtil.getConnectivityStatus(context);

        Log.e("TEST", "NetworkStatusReceiver");
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                mNetworkStatus.onDisconnected();
            } else {
                mNetworkStatus.onConnected();
            }
        }

    }

}
