/*
 * Tests the life cycle of NetworkUtils' Wi-Fi request against Robolectric's ConnectivityManager
 * shadow. A request registers one callback, the callback's onAvailable and onLost bind and unbind
 * the process, and unregistering releases both. NetworkUtils keeps this state between calls, so
 * the test ends by unregistering.
 */
package com.hihonor.idaptunnel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.hihonor.hiviewtunnel.DeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * A watch behind a Bluetooth proxy asks for Wi-Fi while it uploads, and binds the process to it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    @Test
    public void wifiRequestBindsWhileWifiLastsAndIsReleasedOnce() throws Exception {
        DeviceState.setUpDefault();
        // NetworkUtils works through the context given to BusinessUtils, so the context is set
        // first.
        BusinessUtils.setContext(RuntimeEnvironment.getApplication());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities proxy = ShadowNetworkCapabilities.newInstance();
        // The new capabilities carry only the Bluetooth transport, so the active network looks
        // like a Bluetooth proxy.
        shadowOf(proxy).addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), proxy);
        Network wifi = cm.getActiveNetwork();

        NetworkUtils.requestWifiNetwork();
        NetworkUtils.requestWifiNetwork();
        // A second request while the first is still registered adds no further callback.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        callback.onAvailable(wifi);
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        callback.onLost(wifi);
        // Losing Wi-Fi drops the process binding.
        assertNull(cm.getBoundNetworkForProcess());

        callback.onAvailable(wifi);
        NetworkUtils.unregisterWifiNetWork();
        // A second unregister does not throw, and no callbacks are left.
        NetworkUtils.unregisterWifiNetWork();
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
        assertNull(cm.getBoundNetworkForProcess());
        // A later upload asks again.
        NetworkUtils.requestWifiNetwork();
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        NetworkUtils.unregisterWifiNetWork();
    }
}
