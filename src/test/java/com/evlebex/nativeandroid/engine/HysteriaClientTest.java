/*
 * Starts a Hysteria2 server on loopback with Retry enabled, plus TCP and UDP echo servers on
 * daemon threads, all shared by every test. Each test builds a HysteriaClient from a hysteria2
 * link and a DatagramSocket connected to that server, so the handshake runs when the client is
 * constructed. The tests check relayed TCP and UDP data, a steady stream of UDP replies, the error
 * message for a wrong password or an untrusted certificate, and that a QuicPing is answered both
 * with and without Retry.
 */
package com.evlebex.nativeandroid.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evlebex.nativeandroid.domain.Node;
import com.evlebex.stubs.hysteria.HysteriaServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Random;

import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Hysteria2 through QuicConnection against the Netty stand-in (Retry on), with echo targets. */
public class HysteriaClientTest {
    /**
     * Static so that one server and one pair of echo servers serve all tests; stop() closes them
     * after the last test.
     */
    private static HysteriaServer server;
    private static ServerSocket tcpEcho;
    private static DatagramSocket udpEcho;

    @BeforeClass public static void start() throws Exception {
        // Port 0 picks a free port; "secret" is the password that client links must carry.
        server = HysteriaServer.start("127.0.0.1", 0, "secret", true);
        tcpEcho = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        udpEcho = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress());
        // The accept loop ends when stop() closes the socket, since accept then throws and daemon
        // swallows the exception.
        daemon(() -> {
            while (true) {
                Socket s = tcpEcho.accept();
                // Each connection is copied back until the peer half-closes, and
                // try-with-resources then closes the socket.
                daemon(() -> { try (s; InputStream in = s.getInputStream()) { in.transferTo(s.getOutputStream()); } });
            }
        });
        daemon(() -> {
            // One buffer is enough because receive and send alternate on this single thread;
            // 65,536 bytes holds any UDP payload.
            byte[] b = new byte[65_536];
            while (true) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                udpEcho.receive(p);
                // The packet still holds the sender's address, so the payload goes back to where
                // it came from.
                udpEcho.send(p);
            }
        });
    }

    @AfterClass public static void stop() throws Exception {
        server.close();
        tcpEcho.close();
        udpEcho.close();
    }

    interface Body { void run() throws Exception; }

    private static void daemon(Body body) {
        // Exceptions end the thread silently; daemon threads do not keep the JVM alive after the
        // tests.
        Thread t = new Thread(() -> { try { body.run(); } catch (Exception ignored) { } });
        t.setDaemon(true);
        t.start();
    }

    private static HysteriaClient client(String password, String sni, X509TrustManager trust) throws Exception {
        // The socket is connected to the server before it is handed to the client.
        DatagramSocket socket = new DatagramSocket();
        socket.connect(new InetSocketAddress("127.0.0.1", server.port()));
        // The hysteria2 link carries the password as its user part and the server name as the sni
        // parameter.
        return new HysteriaClient(new Node("hysteria2://" + password + "@127.0.0.1:" + server.port() + "?sni=" + sni,
                null, null, null, false, false, null, null, null, null), socket, trust);
    }

    @Test public void relaysTcpAndUdpAfterAuthentication() throws Exception {
        try (HysteriaClient client = client("secret", "hy2.example", QuicTls.systemTrust())) {
            // 3 MiB each way: past the initial flow-control windows and many congestion windows.
            byte[] upload = new byte[3 << 20];
            new Random(1).nextBytes(upload);
            HysteriaClient.Channel tcp = client.open("127.0.0.1:" + tcpEcho.getLocalPort(), false);
            // A separate thread sends 63 pieces, 62 of 50,000 bytes and a last one of 45,728, then
            // an empty send with the end flag. This thread reads at the same time, so neither
            // direction stalls waiting for the other.
            daemon(() -> { for (int i = 0; i < upload.length; i += 50_000) tcp.send(Arrays.copyOfRange(upload, i, Math.min(upload.length, i + 50_000)), false); tcp.send(new byte[0], true); });
            ByteArrayOutputStream echoed = new ByteArrayOutputStream();
            // receive returns null once the echoed stream has ended.
            for (byte[] chunk; (chunk = tcp.receive()) != null; ) echoed.write(chunk);
            assertArrayEquals(upload, echoed.toByteArray());
            tcp.close();

            // A small datagram, then one that needs fragments both ways.
            HysteriaClient.Channel udp = client.open("127.0.0.1:" + udpEcho.getLocalPort(), true);
            // receiveFrom throws SocketTimeoutException after 2,000 ms with no datagram.
            udp.timeout(2_000);
            for (int size : new int[]{32, 3000}) {
                byte[] payload = Arrays.copyOf(upload, size);
                UdpSession.Datagram reply = null;
                // Datagrams are unreliable, so a lost one is sent again.
                for (int attempt = 0; reply == null && attempt < 3; attempt++) {
                    udp.send(payload, false);
                    try { reply = udp.receiveFrom(); } catch (java.net.SocketTimeoutException lost) { }
                }
                // If all three attempts are lost, reply is still null and this line fails the
                // test.
                assertArrayEquals(payload, reply.payload());
                // The reply names the echo server as its source, in host:port form.
                assertEquals("127.0.0.1:" + udpEcho.getLocalPort(), reply.address().wire());
            }
        }
    }

    @Test public void udpKeepsUpWithASteadyStreamOfReplies() throws Exception {
        try (HysteriaClient client = client("secret", "hy2.example", QuicTls.systemTrust())) {
            HysteriaClient.Channel udp = client.open("127.0.0.1:" + udpEcho.getLocalPort(), true);
            udp.timeout(1_000);
            // 500 echoes at about a thousand a second; the few a loopback may lose are allowed for.
            daemon(() -> { for (int i = 0; i < 500; i++) { udp.send(new byte[100], false); Thread.sleep(1); } });
            int received = 0;
            // Counting stops at the first second of silence.
            try { while (true) { udp.receiveFrom(); received++; } } catch (java.net.SocketTimeoutException quiet) { }
            // 450 of 500 allows for a tenth of the echoes to be lost.
            assertTrue("echoes received: " + received, received >= 450);
        }
    }

    @Test public void refusesWrongPasswordAndUntrustedCertificates() throws Exception {
        // A wrong password fails after the handshake with the message HY2_AUTH_REJECTED.
        assertFails("HY2_AUTH_REJECTED", "wrong", "hy2.example", QuicTls.systemTrust());
        // The trust manager decides the chain; the name check is this client's own.
        assertFails("QUIC_TLS_CERTIFICATE", "secret", "hy2.example", new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("untrusted"); }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        });
        // The default trust manager with a name the certificate does not cover fails with the same
        // message as an untrusted chain.
        assertFails("QUIC_TLS_CERTIFICATE", "secret", "other.example", QuicTls.systemTrust());
    }

    private static void assertFails(String message, String password, String sni, X509TrustManager trust) throws Exception {
        // The handshake runs in the constructor, so failure surfaces here and fail is reached only
        // if the client is built.
        try (HysteriaClient ignored = client(password, sni, trust)) {
            fail("connected");
        } catch (java.io.IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test public void pingIsAnsweredByRetryOrInitial() throws Exception {
        try (HysteriaServer plain = HysteriaServer.start("127.0.0.1", 0, "secret", false)) {
            // One server answers with Retry and the other without it.
            for (int port : new int[]{server.port(), plain.port()}) {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", port));
                    socket.setSoTimeout(3000);
                    // A second, unused ping checks that an answer is tied to the request that
                    // caused it.
                    QuicPing ping = new QuicPing(), other = new QuicPing();
                    byte[] request = ping.request();
                    // QUIC requires a client's Initial datagram to be at least 1,200 bytes.
                    assertTrue(request.length >= 1200);
                    socket.send(new DatagramPacket(request, request.length));
                    DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
                    socket.receive(reply);
                    byte[] answer = Arrays.copyOf(reply.getData(), reply.getLength());
                    assertTrue(ping.accepts(answer));
                    assertTrue(!other.accepts(answer));
                }
            }
        }
    }
}
