/*
 * A remote address and port in the VLESS address types: 1 is an IPv4 address (4 bytes), 2 a
 * domain name (its UTF-8 bytes) and 3 an IPv6 address (16 bytes). Hysteria2 carries the same
 * address as "host:port" text with IPv6 in brackets, which parse reads and wire writes. Nothing
 * here resolves a name, because a lookup from inside the engine would loop through the VPN.
 */
package com.evlebex.nativeandroid.engine;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public final class UdpAddress {
    public final int type;
    public final int port;
    private final byte[] address;

    public UdpAddress(byte[] bytes, int type, int port) {
        if (port < 0 || port > 65_535 || !(type == 1 && bytes.length == 4 || type == 3 && bytes.length == 16
                || type == 2 && bytes.length > 0 && bytes.length < 256)) throw new IllegalArgumentException("UDP_ADDRESS");
        this.address = bytes.clone(); this.type = type; this.port = port;
    }

    public static UdpAddress from(InetAddress address, int port) {
        return new UdpAddress(address.getAddress(), address instanceof Inet4Address ? 1 : 3, port);
    }

    /**
     * "1.2.3.4:53", "[2001:db8::1]:443" or "example.com:80". A literal is recognised by its form
     * before any InetAddress call (a bracketed text never triggers a lookup, and dotted quads are
     * decoded here), so a domain stays type 2 and is never resolved.
     */
    public static UdpAddress parse(String hostPort) throws IOException {
        int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
        if (colon <= 0 || colon == hostPort.length() - 1 || colon < hostPort.length() - 6) throw malformed();
        String host = hostPort.substring(0, colon), digits = hostPort.substring(colon + 1);
        if (!digits.chars().allMatch(c -> c >= '0' && c <= '9')) throw malformed();
        int port = Integer.parseInt(digits);
        if (port > 65_535) throw malformed();
        if (host.startsWith("[")) {
            if (!host.endsWith("]") || host.indexOf(':') < 0 || host.indexOf('%') >= 0) throw malformed();
            try {
                byte[] bytes = InetAddress.getByName(host).getAddress();
                // An IPv4-mapped literal comes back as 4 bytes; the brackets still mean IPv6.
                if (bytes.length == 4) bytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, bytes[0], bytes[1], bytes[2], bytes[3]};
                return new UdpAddress(bytes, 3, port);
            } catch (UnknownHostException e) { throw malformed(); }
        }
        if (host.indexOf(':') >= 0) throw malformed();
        if (host.matches("[0-9.]+")) {
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4) throw malformed();
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                if (parts[i].isEmpty() || parts[i].length() > 3 || Integer.parseInt(parts[i]) > 255) throw malformed();
                bytes[i] = (byte) Integer.parseInt(parts[i]);
            }
            return new UdpAddress(bytes, 1, port);
        }
        byte[] name = host.getBytes(StandardCharsets.UTF_8);
        if (name.length == 0 || name.length > 255) throw malformed();
        return new UdpAddress(name, 2, port);
    }

    private static IOException malformed() { return new IOException("UDP_ADDRESS"); }

    public byte[] bytes() { return address.clone(); }

    /** The inverse of parse: "host:port" with an IPv6 host in brackets. */
    public String wire() { return host(true) + ":" + port; }

    public InetSocketAddress socketAddress() {
        return type == 2 ? InetSocketAddress.createUnresolved(host(false), port) : new InetSocketAddress(literal(), port);
    }

    private InetAddress literal() {
        // Inet6Address keeps a type-3 address IPv6 even when it is IPv4-mapped, where
        // InetAddress.getByAddress would turn it into an Inet4Address.
        try { return type == 1 ? InetAddress.getByAddress(address) : Inet6Address.getByAddress(null, address, -1); }
        catch (UnknownHostException e) { throw new IllegalStateException(e); }
    }

    private String host(boolean bracket) {
        if (type == 2) return new String(address, StandardCharsets.UTF_8);
        String text = literal().getHostAddress();
        return type == 3 && bracket ? "[" + text + "]" : text;
    }

    @Override public String toString() { return wire(); }
}
