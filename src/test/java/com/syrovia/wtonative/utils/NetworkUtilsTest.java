/*
 * Checks that the network utility from the application graph reacts to connectivity broadcasts. It
 * dispatches the active network, or null when there is none, and updates isOnline to match. The
 * shadow connectivity manager sets the active network before each broadcast. Idling the main
 * looper delivers the broadcast before the asserts read the results. The last asserts map a Wi-Fi
 * network and null to network types.
 */
package com.syrovia.wtonative.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.signal.Signal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void connectivityChangeIsDispatchedWithTheActiveNetwork() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkUtils networkUtils = app.getApplicationGraph().get(NetworkUtils.class);
        final List<NetworkInfo> dispatched = new ArrayList<NetworkInfo>();
        networkUtils.getNetworkChangedSignal().add(new Signal.Handler<NetworkInfo>() {
            @Override
            public void onDispatch(NetworkInfo payload) {
                dispatched.add(payload);
            }
        });

        // No active network, so the dispatch carries null and the device counts as offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(networkUtils.isOnline());

        // A connected Wi-Fi network, marked available.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one dispatch per broadcast sent.
        assertEquals(2, dispatched.size());
        assertNull(dispatched.get(0));
        assertEquals(wifi, dispatched.get(1));
        assertTrue(networkUtils.isOnline());
        assertEquals(NetworkType.WIFI, NetworkType.getNetworkType(dispatched.get(1)));
        // null maps to UNKNOWN rather than throwing.
        assertEquals(NetworkType.UNKNOWN, NetworkType.getNetworkType(null));
    }
}
