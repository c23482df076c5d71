/*
 * Device stand-in: the TV's physical network as a VPN app sees it, for Robolectric, whose
 * ConnectivityManager knows no network capabilities and whose libcore-backed calls do not run on
 * a JVM. install() makes the active network a validated Wi-Fi with internet, which
 * DirectNodeProbe.path picks. Register the shadows in @Config (with ShadowTunBuilder):
 * Network.openConnection opens a plain connection (this JVM's sockets already bypass the TUN), and
 * VpnService.protect takes datagram sockets too, as Android's does.
 */
package com.evlebex.stubs.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

public final class DeviceNetwork {
    private DeviceNetwork() {}

    public static void install(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadow = Shadow.extract(capabilities);
        shadow.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN}) {
            shadow.addCapability(capability);
        }
        ((ShadowConnectivityManager) Shadow.extract(manager)).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Implements(Network.class)
    public static class Physical extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection(java.net.Proxy.NO_PROXY);
        }
    }

    @Implements(VpnService.class)
    public static class Vpn extends ShadowVpnService {
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }
}
