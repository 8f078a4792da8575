package com.evronor.manele2015;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * NetworkState as the screens' cache-sync tasks read it: isMetered is the opposite sense of
 * isDownloadAllowed on a connected network, and neither holds with no network.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    @Test
    public void meteredAndDownloadAllowedFollowTheActiveNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        NetworkState.setContext(app);
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

        connectivity.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
        assertTrue(NetworkState.isMobileConnected() && NetworkState.isMetered());
        assertFalse(NetworkState.isWifiAvailable() || NetworkState.isDownloadAllowed());

        connectivity.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        assertTrue(NetworkState.isWifiAvailable() && NetworkState.isDownloadAllowed());
        assertFalse(NetworkState.isMobileConnected() || NetworkState.isMetered());

        connectivity.setActiveNetworkInfo(null);
        assertFalse(NetworkState.isConnected() || NetworkState.isMetered()
                || NetworkState.isDownloadAllowed());
    }

    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }
}
