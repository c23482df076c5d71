/*
 * Stand-in for the internet behind the VPN: a DNS resolver (UDP and TCP port 53) on the code's
 * fixed resolver addresses that answers the names in stubs/config/targets.json, and on every
 * address those names point at an HTTP target plus TCP and UDP echo. The HTTP reply names the
 * address that served it and the peer it saw, so a caller can tell a proxied path from a direct
 * one. The addresses must exist on this machine (stubs/netns.sh puts them on lo).
 */
package com.evlebex.stubs.targets;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Targets implements Closeable {
    private final Map<String, List<InetAddress>> names = new TreeMap<>();
    private final List<Closeable> open = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "stubs/config/targets.json"));
        System.out.println("targets: running");
        Thread.currentThread().join();
    }

    public static Targets start(Path config) throws Exception {
        JSONObject json = new JSONObject(Files.readString(config));
        Targets targets = new Targets();
        Set<InetAddress> hosts = new LinkedHashSet<>();
        JSONObject map = json.getJSONObject("names");
        for (String name : map.keySet()) {
            List<InetAddress> values = new ArrayList<>();
            JSONArray list = map.getJSONArray(name);
            for (int i = 0; i < list.length(); i++) values.add(InetAddress.getByName(list.getString(i)));
            targets.names.put(name.toLowerCase(Locale.ROOT), values);
            hosts.addAll(values);
        }
        try {
            JSONArray resolvers = json.getJSONArray("resolvers");
            for (int i = 0; i < resolvers.length(); i++) {
                InetAddress address = InetAddress.getByName(resolvers.getString(i));
                targets.udp(address, 53, true);
                targets.tcp(address, 53, Targets::dnsTcp);
            }
            for (InetAddress host : hosts) {
                targets.tcp(host, json.getInt("httpPort"), Targets::http);
                targets.tcp(host, json.getInt("echoPort"), (t, socket) -> socket.getInputStream().transferTo(socket.getOutputStream()));
                targets.udp(host, json.getInt("echoPort"), false);
            }
        } catch (Exception failure) {
            targets.close();
            throw failure;
        }
        return targets;
    }

    private interface Handler { void serve(Targets targets, Socket socket) throws IOException; }

    private void tcp(InetAddress address, int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port), 64);
        open.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                Socket socket;
                try { socket = server.accept(); } catch (IOException closed) { return; }
                daemon(() -> { try (socket) { handler.serve(this, socket); } catch (IOException ignored) { } });
            }
        });
    }

    private void udp(InetAddress address, int port, boolean dns) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, port));
        open.add(socket);
        daemon(() -> {
            byte[] buffer = new byte[65535];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                    byte[] reply = dns ? answer(data) : data;
                    if (reply != null) socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (IOException closed) {
                    if (socket.isClosed()) return;
                }
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "targets");
        thread.setDaemon(true);
        thread.start();
    }

    private static void dnsTcp(Targets targets, Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (true) {
            int length;
            try { length = in.readUnsignedShort(); } catch (IOException end) { return; }
            byte[] query = new byte[length];
            in.readFully(query);
            byte[] reply = targets.answer(query);
            if (reply == null) return;
            out.write(new byte[]{(byte) (reply.length >> 8), (byte) reply.length});
            out.write(reply);
            out.flush();
        }
    }

    /**
     * Every request gets the same 200 plain-text reply, whatever its method, path or Host, and the
     * connection closes after that one reply; an ordinary web server routes by request and can
     * keep the connection open.
     */
    private static void http(Targets targets, Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads the request head only; the targets take no request bodies.
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int next = in.read();
            if (next < 0 || head.size() > 16384) return;
            head.write(next);
        }
        byte[] body = ("target " + socket.getLocalAddress().getHostAddress() + " saw "
                + socket.getInetAddress().getHostAddress() + "\n").getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().write(body);
    }

    /**
     * Answers one query: NS for the root (what the engine's health probe asks), A and AAAA for the
     * configured names, NXDOMAIN for other names. Returns null for what is not a query.
     */
    byte[] answer(byte[] query) {
        if (query.length < 17 || (query[2] & 0x80) != 0 || query[5] != 1 || query[4] != 0) return null;
        StringBuilder name = new StringBuilder();
        int at = 12;
        for (int length; (length = query[at] & 0xff) != 0; at += length + 1) {
            if (length > 63 || at + length + 5 >= query.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, at + 1, length, StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT));
        }
        int end = at + 5, type = ((query[at + 1] & 0xff) << 8) | (query[at + 2] & 0xff);
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        int count = 0, rcode = 0;
        // The root NS query gets one record naming a.root, where the real root zone lists thirteen
        // servers under root-servers.net.
        if (name.length() == 0 && type == 2) {
            record(answers, 2, new byte[]{1, 'a', 4, 'r', 'o', 'o', 't', 0});
            count++;
        } else if (names.containsKey(name.toString())) {
            for (InetAddress address : names.get(name.toString())) {
                byte[] raw = address.getAddress();
                if (type == (raw.length == 4 ? 1 : 28)) { record(answers, type, raw); count++; }
            }
        } else if (name.length() > 0) {
            // Names missing from the configuration get NXDOMAIN here; a real recursive resolver
            // would look them up upstream instead.
            rcode = 3;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query[0]); out.write(query[1]);
        out.write(0x80 | (query[2] & 0x01)); out.write(0x80 | rcode);
        out.writeBytes(new byte[]{0, 1, 0, (byte) count, 0, 0, 0, 0});
        out.write(query, 12, end - 12);
        out.writeBytes(answers.toByteArray());
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, int type, byte[] data) {
        // Every answer carries a fixed TTL of 60 seconds, where a real resolver passes on the TTL
        // from the authoritative data.
        out.writeBytes(new byte[]{(byte) 0xc0, 12, 0, (byte) type, 0, 1, 0, 0, 0, 60, 0, (byte) data.length});
        out.writeBytes(data);
    }

    @Override public void close() {
        for (Closeable item : open) { try { item.close(); } catch (IOException ignored) { } }
    }
}
