/*
 * Device stand-in: ConnectivityManager.getConnectionOwnerUid, which Robolectric answers with no
 * owner. Android asks the kernel (sock_diag) which socket holds a flow and returns its uid; this
 * reads the same socket tables from /proc/net (tcp, tcp6, udp, udp6 of the calling process's
 * network namespace): the uid of the socket whose local and remote address and port are the
 * flow's. As on Android, a UDP flow that no connected socket matches falls back to an unconnected
 * socket on its local port (bound to the flow's address or the wildcard), and an unknown flow gives
 * INVALID_UID (-1). IPv4 flows match dual-stack sockets too (tcp6 lists them IPv4-mapped).
 * Register it in @Config beside DeviceNetwork's shadows.
 */
package com.evlebex.stubs.device;

import android.net.ConnectivityManager;
import android.system.OsConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class SocketOwners extends ShadowConnectivityManager {
    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        if (protocol != OsConstants.IPPROTO_TCP && protocol != OsConstants.IPPROTO_UDP)
            throw new IllegalArgumentException("Unsupported protocol " + protocol);
        String table = protocol == OsConstants.IPPROTO_TCP ? "tcp" : "udp";
        int unconnected = -1;
        for (String name : new String[] {table, table + "6"}) try {
            List<String> rows = Files.readAllLines(Path.of("/proc/net", name));
            for (String row : rows.subList(1, rows.size())) {
                // sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt uid ...
                String[] field = row.trim().split("\\s+");
                InetSocketAddress socket = address(field[1]), peer = address(field[2]);
                int uid = Integer.parseInt(field[7]);
                if (socket.equals(local) && peer.equals(remote)) return uid;
                if (table.equals("udp") && peer.getPort() == 0 && socket.getPort() == local.getPort()
                        && (socket.getAddress().isAnyLocalAddress() || socket.getAddress().equals(local.getAddress()))) unconnected = uid;
            }
        } catch (IOException unreadable) {
            // No such table (IPv6 off): no socket of this family.
        }
        return unconnected;
    }

    /** "0100007F:0050" is 127.0.0.1:80: each 32-bit word of the address is printed in host order. */
    private static InetSocketAddress address(String field) throws IOException {
        int colon = field.indexOf(':');
        ByteBuffer bytes = ByteBuffer.allocate(colon / 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < colon; i += 8) bytes.putInt((int) Long.parseLong(field.substring(i, i + 8), 16));
        // getByAddress turns IPv4-mapped IPv6 into IPv4, so dual-stack sockets compare as IPv4.
        return new InetSocketAddress(InetAddress.getByAddress(bytes.array()), Integer.parseInt(field.substring(colon + 1), 16));
    }
}
