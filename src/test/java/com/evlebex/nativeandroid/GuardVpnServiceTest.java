/*
 * Drives GuardVpnService through GuardStore as the app does, with real traffic from shell commands
 * run as uid 65534. Once per class it starts the control server, the targets, two VLESS Reality
 * servers (A and B, one group) and a Hysteria2 server (H). It then writes all three nodes into the
 * control config. Before each test the store restores and signs in, and after each test any
 * running service is stopped and awaited. await drives the device side: the main looper and the
 * ServiceHost that delivers started services. Tests compare the text a target replies with, and
 * tell relayed from direct traffic by the source address it reports.
 */
package com.evlebex.nativeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.evlebex.nativeandroid.domain.ConnectionPolicy.Mode;
import com.evlebex.nativeandroid.domain.ConnectionPolicy.Phase;
import com.evlebex.nativeandroid.domain.ConnectionPolicy.Reconnect;
import com.evlebex.nativeandroid.domain.DiagnosticReceipt;
import com.evlebex.nativeandroid.domain.Node;
import com.evlebex.stubs.control.ControlStandIn;
import com.evlebex.stubs.device.AndroidKeyStoreStandIn;
import com.evlebex.stubs.device.DeviceNetwork;
import com.evlebex.stubs.device.ServiceHost;
import com.evlebex.stubs.device.ShadowTunBuilder;
import com.evlebex.stubs.device.SocketOwners;
import com.evlebex.stubs.hysteria.HysteriaServer;
import com.evlebex.stubs.targets.Targets;
import com.evlebex.stubs.vless.VlessRealityServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The VPN service as the app drives it, inside the test namespace: other apps' traffic (commands
 * run as nobody) goes through the TUN to the stand-in targets. A relayed IPv4 connection reaches
 * a target from the VLESS stand-in's address 127.0.0.1; a direct one from the target's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowTunBuilder.class, DeviceNetwork.Physical.class, DeviceNetwork.Vpn.class,
        SocketOwners.class})
public class GuardVpnServiceTest {
    // PROXIED is the reply a target gives when reached through VLESS. CURL forces IPv4, stays
    // silent and gives up after 8 s.
    private static final String PROXIED = "target 203.0.113.10 saw 127.0.0.1", CURL = "curl -4 -s -m 8 http://";
    private static ControlStandIn control;
    private static Targets targets;
    private static HysteriaServer hysteria;
    private static JSONObject vlessConfig;
    // VLESS servers A and B on ports 8443 and 8444. A slot is replaced whenever a test closes its
    // server and starts a new one.
    private static final VlessRealityServer[] vless = new VlessRealityServer[2];
    // Delivers the services the app starts; await calls deliver on every pass.
    private final ServiceHost host = new ServiceHost();
    private final List<String> errors = new ArrayList<>();
    private GuardStore store;

    @BeforeClass public static void standIns() throws Exception {
        AndroidKeyStoreStandIn.install();
        control = ControlStandIn.start(Path.of("stubs/config/control.json"));
        targets = Targets.start(Path.of("stubs/config/targets.json"));
        // Read once; vless(i) gives each server its own copy with its own port.
        vlessConfig = new JSONObject(Files.readString(Path.of("stubs/config/vless.json")));
        JSONArray nodes = new JSONArray();
        // Two VLESS servers in one group (SAME_GROUP recovery scope), the Hysteria2 one apart.
        for (int i = 0; i < 2; i++) {
            vless[i] = vless(i);
            // Each link carries the first user's id, port 8443+i, the Reality public key and the
            // Vision flow, and is named "A" or "B". Both share groupId g-vless but have distinct
            // endpoint and route ids.
            nodes.put(new JSONObject().put("link", "vless://" + vlessConfig.getJSONArray("users").getJSONObject(0).getString("id")
                    + "@127.0.0.1:" + (8443 + i) + "?security=reality&sni=cdn.example&fp=chrome&pbk=" + vlessConfig.getString("publicKey")
                    + "&sid=a6f72b97c5912e4d&flow=xtls-rprx-vision&type=tcp#" + "AB".charAt(i))
                    .put("groupId", "g-vless").put("groupName", "VLESS").put("endpointId", "e" + i).put("routeId", "r" + i));
        }
        // Port 8443 is also VLESS server A's port. Hysteria2 runs over QUIC on UDP, so it does not
        // clash with A's TCP listener.
        hysteria = HysteriaServer.start("127.0.0.1", 8443, "stand-in-hy2-password", true);
        // H is added as the third node, alone in group g-hy2 and with no endpoint or route id.
        control.config.put("nodes", nodes.put(new JSONObject().put("link", "hysteria2://stand-in-hy2-password@127.0.0.1:8443?sni=hy2.example#H")
                .put("groupId", "g-hy2").put("groupName", "Hysteria2")));
    }

    private static VlessRealityServer vless(int index) throws Exception {
        // Copying through toString keeps put("port") from changing the shared vlessConfig.
        return VlessRealityServer.start(new JSONObject(vlessConfig.toString()).put("port", 8443 + index));
    }

    @AfterClass public static void stopStandIns() {
        // Closes whatever sits in each slot, including servers restarted during a test.
        for (VlessRealityServer server : vless) server.close();
        hysteria.close();
        targets.close();
        control.stop();
    }

    @Before public void signIn() throws Exception {
        // Runs before the store is obtained for each test, so every sign-in sees the device
        // networks freshly installed.
        DeviceNetwork.install(RuntimeEnvironment.getApplication());
        ShadowVpnService.setPrepareResult(null);
        store = ((GuardApplication) RuntimeEnvironment.getApplication()).store();
        store.attach(new GuardStore.Listener() {
            @Override public void changed() { }
            @Override public void notice(String message) { errors.add(message); }
            @Override public void error(String message) { errors.add(message); }
            // Consent is already granted (prepare() gives null), as TvActivity then starts the VPN.
            @Override public void requestVpnPermission() { store.startVpn(); }
        });
        store.restore();
        await("restored", () -> !store.restoring && !store.busy, 20);
        store.login("viewer@example.com", "remote-control-1");
        // Only a non-empty node list shows that the catalogue arrived, since node(name) looks
        // nodes up in it.
        await("catalogue", () -> !store.nodes.isEmpty() && !store.busy, 30);
    }

    @After public void stop() throws Exception {
        // stopVpn is called only while a service exists; the await then makes sure the next test
        // starts with no tunnel.
        if (host.service() != null) store.stopVpn();
        await("service stopped", () -> host.service() == null, 30);
    }

    @Test public void vlessCarriesTcpAndDnsUntilDisconnected() throws Exception {
        connect("A", Mode.GLOBAL);
        // The relayed connection reaches the target from 127.0.0.1.
        assertEquals(PROXIED, nobody(CURL + "target.example/"));
        assertEquals("203.0.113.10", nobody("dig +short +time=5 +tries=1 target.example A"));
        // connect while connected disconnects, which the await on DISCONNECTED confirms.
        store.connect();
        await("disconnected", () -> store.engine.phase() == Phase.DISCONNECTED && host.service() == null, 20);
        assertFalse(store.vpnRequested());
        // Per-app usage: the flows were nobody's (uid 65534, no package here), saved when the tunnel stopped.
        SharedPreferences usage = RuntimeEnvironment.getApplication().getSharedPreferences("process-usage-"
                + DiagnosticReceipt.digest("account:viewer@example.com").substring(0, 24), 0);
        // The regex requires both stored counts to be positive. The await allows for the save
        // happening off the test thread after the tunnel stops.
        await("usage of uid 65534 saved", () -> usage.getString("uid:65534", "").matches("[1-9][0-9]*,[1-9][0-9]*"), 10);
    }

    @Test public void hysteriaCarriesUdpTcpAndDnsUntilLogout() throws Exception {
        connect("H", Mode.GLOBAL);
        // The target's UDP port 7 must send the four bytes back within 5 s, so UDP goes through
        // the Hysteria2 tunnel both ways.
        assertEquals("ping", nobody("exec 3<>/dev/udp/203.0.113.10/7; printf ping >&3; timeout 5 head -c4 <&3"));
        // Unlike through VLESS, the target reports its own address here, not 127.0.0.1.
        assertEquals("target 203.0.113.10 saw 203.0.113.10", nobody(CURL + "target.example/"));
        assertEquals("203.0.113.10", nobody("dig +short +time=5 +tries=1 target.example A"));
        // Logging out has to take the tunnel down as well, as the next await shows.
        store.logout();
        await("stopped by logout", () -> store.engine.phase() == Phase.DISCONNECTED && host.service() == null, 20);
        assertFalse(store.vpnRequested());
    }

    @Test public void switchingNodeWhileConnectedMovesTheTunnel() throws Exception {
        connect("A", Mode.GLOBAL);
        // TvActivity's node dialog offers 切换到此线路 for another node while connected, then chooses it.
        store.choose(node("H"));
        // The phase must be CONNECTED and the active id must be H's, not A's.
        await("switched to H", () -> store.engine.phase() == Phase.CONNECTED && node("H").id.equals(store.engine.activeId()), 60);
        assertEquals("target 203.0.113.10 saw 203.0.113.10", nobody(CURL + "target.example/"));
        // Only the TUN's DNS address answers, so the new tunnel is in place.
        assertEquals("203.0.113.10", nobody("dig +short +time=5 +tries=1 target.example A"));
    }

    @Test public void rulesModeSendsDomesticNamesDirect() throws Exception {
        connect("A", Mode.RULES);
        // cn.target.example is domestic by name only, so its address goes direct only through
        // the answer of the domestic resolver.
        assertEquals("target 203.0.113.20 saw 203.0.113.20", nobody(CURL + "cn.target.example/"));
        // A name not treated as domestic still goes through the tunnel in RULES mode.
        assertEquals(PROXIED, nobody(CURL + "target.example/"));
    }

    @Test public void recoveryWaitsForResumeWhenOffAndSwitchesWithinTheGroup() throws Exception {
        // With reconnect OFF, a broken tunnel must wait for the user instead of moving to another
        // node.
        store.policy.reconnect = Reconnect.OFF;
        connect("A", Mode.GLOBAL);
        vless[0].close();
        // The output is ignored; the request only sends traffic at the dead server so the engine
        // notices the loss.
        nobody(CURL + "target.example/");
        await("manual resume", () -> store.engine.manualResumeRequired(), 60);
        assertEquals(node("A").id, store.engine.activeId());
        // Recovery fetched the catalogue over the physical network and handed it to the store.
        assertTrue(store.engine.report().contains("CATALOGUE_UPDATED RECOVERING"));
        // A is running again before resumeVpn, so the resume can reconnect to the same node.
        vless[0] = vless(0);
        store.resumeVpn();
        await("resumed", () -> store.engine.phase() == Phase.CONNECTED, 30);
        assertEquals(PROXIED, nobody(CURL + "target.example/"));

        // This disconnects before the policy changes.
        store.connect();
        await("disconnected", () -> host.service() == null, 20);
        // SAME_GROUP allows recovery onto B, the only other node in A's group.
        store.policy.reconnect = Reconnect.SAME_GROUP;
        connect("A", Mode.GLOBAL);
        vless[0].close();
        nobody(CURL + "target.example/");
        await("switched to B", () -> store.engine.phase() == Phase.CONNECTED && node("B").id.equals(store.engine.activeId()), 60);
        assertEquals(PROXIED, nobody(CURL + "target.example/"));
        // A is restarted so that later tests and stopStandIns find it in its slot.
        vless[0] = vless(0);
    }

    private Node node(String name) {
        // orElseThrow fails the test if the catalogue lacks the named node.
        return store.nodes.stream().filter(node -> node.name.equals(name)).findFirst().orElseThrow();
    }

    private void connect(String name, Mode mode) throws Exception {
        store.setMode(mode);
        store.choose(node(name));
        await("connected to " + name, () -> store.engine.phase() == Phase.CONNECTED, 60);
        assertEquals(node(name).id, store.engine.activeId());
    }

    /** Runs a shell command as another app would (uid nobody), so its traffic takes the TUN. */
    private String nobody(String command) throws Exception {
        // setpriv drops to uid and gid 65534 and clears supplementary groups. stderr is merged, so
        // a failing command's message becomes the returned text.
        Process process = new ProcessBuilder("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups",
                "bash", "-c", command).redirectErrorStream(true).start();
        // The output is read only once the process has ended, within 30 s.
        await(command, () -> !process.isAlive(), 30);
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    /** Plays the device meanwhile: runs the main looper and the services the app starts. */
    private void await(String what, BooleanSupplier done, int seconds) throws Exception {
        // Seconds become nanoseconds; the long literal keeps the product from overflowing int.
        long deadline = System.nanoTime() + seconds * 1_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            host.deliver();
            if (done.getAsBoolean()) return;
            // The failure message also carries the engine's report, which shows what the tunnel
            // was doing.
            if (System.nanoTime() > deadline) fail(what + " " + errors + "\n" + store.engine.report());
            Thread.sleep(20);
        }
    }
}
