/*
 * Device stand-in: the TUN behind VpnService.Builder.establish(). Robolectric has no VPN, so this
 * shadow opens /dev/net/tun (ioctl TUNSETIFF through JNA, IFF_TUN | IFF_NO_PI) and applies the
 * Builder's addresses, routes, DNS servers and MTU to the network namespace it runs in, as Android
 * would: the routes go to their own table, which every uid except root uses, so this JVM (the VPN
 * app, whose sockets Android would keep off the VPN) goes direct while another app's traffic (curl
 * or dig run as nobody) goes through the TUN. It refuses to touch a host outside a namespace.
 */
package com.evlebex.stubs.device;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The routing table that carries the VPN's routes; a rule at priority 50 selects it. */
    static final String TABLE = "100";
    private static volatile String lastInterface;

    @RealObject private VpnService.Builder builder;

    private interface LibC extends Library {
        int ioctl(int fd, NativeLong request, byte[] ifreq);
    }

    /** The interface name of the most recent TUN, or null before the first establish. */
    public static String lastInterface() { return lastInterface; }

    // The String forms parse with libcore's InetAddress.parseNumericAddress, which a JVM lacks.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefix);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefix);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        List<LinkAddress> addresses = ReflectionHelpers.getField(builder, "mAddresses");
        List<RouteInfo> routes = ReflectionHelpers.getField(builder, "mRoutes");
        try {
            if (run("ip", "netns", "identify", String.valueOf(ProcessHandle.current().pid())).isBlank()) {
                throw new IOException("the TUN stand-in runs only inside a network namespace");
            }
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(new File("/dev/net/tun"),
                    ParcelFileDescriptor.MODE_READ_WRITE);
            byte[] request = Arrays.copyOf("tun%d".getBytes(StandardCharsets.US_ASCII), 40);
            request[16] = 0x01; request[17] = 0x10; // IFF_TUN | IFF_NO_PI, little-endian short
            LibC libc = Native.load("c", LibC.class);
            if (libc.ioctl(descriptor(tun.getFileDescriptor()), new NativeLong(0x400454caL), request) != 0) {
                tun.close();
                throw new IOException("TUNSETIFF failed: errno " + Native.getLastError());
            }
            String name = new String(request, 0, 16, StandardCharsets.US_ASCII).trim();
            name = name.substring(0, name.indexOf('\0') < 0 ? name.length() : name.indexOf('\0'));
            run("ip", "link", "set", name, "mtu", String.valueOf(config.mtu > 0 ? config.mtu : 1500), "up");
            for (LinkAddress address : addresses) {
                List<String> command = new ArrayList<>(List.of("ip", "addr", "add", address.toString(), "dev", name));
                if (address.getAddress() instanceof Inet6Address) command.add("nodad");
                run(command.toArray(new String[0]));
            }
            for (RouteInfo route : routes) {
                run("ip", route.getDestination().getAddress() instanceof Inet6Address ? "-6" : "-4", "route",
                        "replace", route.getDestination().toString(), "dev", name, "table", TABLE);
            }
            // Every uid but root (this JVM) looks up the VPN table before the local one, as
            // Android sends every other app through the VPN and keeps the VPN app's own sockets out.
            for (String family : new String[]{"-4", "-6"}) {
                if (!run("ip", family, "rule", "show", "pref", "50").contains("lookup " + TABLE)) {
                    run("ip", family, "rule", "add", "pref", "50", "not", "uidrange", "0-0", "lookup", TABLE);
                    run("ip", family, "rule", "add", "pref", "100", "lookup", "local");
                    run("ip", family, "rule", "del", "pref", "0", "lookup", "local");
                }
            }
            // /etc/resolv.conf is the namespace's own file (ip netns exec binds it), rewritten in
            // place so that processes started later in the namespace ask the VPN's DNS.
            if (!config.dnsServers.isEmpty()) {
                StringBuilder resolv = new StringBuilder();
                for (String server : config.dnsServers) resolv.append("nameserver ").append(server).append('\n');
                try (FileOutputStream out = new FileOutputStream("/etc/resolv.conf")) {
                    out.write(resolv.toString().getBytes(StandardCharsets.US_ASCII));
                }
            }
            lastInterface = name;
            return tun;
        } catch (IOException | InterruptedException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static int descriptor(FileDescriptor fd) throws IOException {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field.getInt(fd);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            throw new IOException("needs --add-opens java.base/java.io=ALL-UNNAMED", failure);
        }
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0 && !command[1].equals("netns")) {
            throw new IOException(String.join(" ", command) + ": " + output.trim());
        }
        return output;
    }
}
