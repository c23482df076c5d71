package com.evlebex.nativeandroid.usage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.evlebex.nativeandroid.engine.IpPacket;
import com.evlebex.nativeandroid.engine.ProcessTrafficMeter;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ProcessUsageStoreTest.Owners.class)
public class ProcessUsageStoreTest {
    /** The system's flow-owner lookup, by the app's local port. */
    @Implements(ConnectivityManager.class)
    public static class Owners extends ShadowConnectivityManager {
        @Implementation protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
            return Map.of(40001, 10050, 40002, 10060).getOrDefault(local.getPort(), -1);
        }
    }

    /** An IPv6 TCP SYN from the app's local port to 2001:db8::1:443. */
    private static IpPacket syn(int port) throws Exception {
        byte[] raw = new byte[60];
        raw[0] = 0x60; raw[5] = 20; raw[6] = 6; raw[23] = 2; raw[39] = 1;
        raw[8] = 0x20; raw[9] = 0x01; raw[10] = 0x0d; raw[11] = (byte) 0xb8;
        System.arraycopy(raw, 8, raw, 24, 4);
        IpPacket.put16(raw, 40, port); IpPacket.put16(raw, 42, 443);
        raw[52] = 0x50; raw[53] = 2;
        return new IpPacket(raw);
    }

    @Test public void countsPerAppAndKeepsTotalsPerAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setNameForUid(10050, "com.example.player");
        ProcessUsageStore first = new ProcessUsageStore(app, "a@example.com");
        ProcessTrafficMeter.Counter player = first.open(syn(40001));
        player.add(100, 0);
        player.add(0, 900);
        first.open(syn(40002)).add(5, 7);
        assertNull(first.open(syn(40003)));
        first.flush();

        ProcessUsageStore again = new ProcessUsageStore(app, "a@example.com");
        assertArrayEquals(new long[] {100, 900}, again.usage("com.example.player"));
        assertArrayEquals(new long[] {5, 7}, again.usage("uid:10060"));
        again.open(syn(40001)).add(1, 2);
        again.flushAsync();
        long[] seen = null;
        for (long until = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < until; Thread.sleep(20))
            if (Arrays.equals(seen = new ProcessUsageStore(app, "a@example.com").usage("com.example.player"), new long[] {101, 902})) break;
        assertArrayEquals(new long[] {101, 902}, seen);
        assertArrayEquals(new long[] {0, 0}, new ProcessUsageStore(app, "b@example.com").usage("com.example.player"));
    }
}
