/*
 * Each test starts signed in: signIn puts the control catalogue back to its two standard nodes,
 * restores the application's store, logs in and waits for the first sync. open attaches a listener
 * that records notices, errors, the names each change would show and VPN permission requests, then
 * restores and waits for that store to settle. await pumps the main looper between polls, so work
 * the store posts there keeps moving. Tests change the server's node list through addNode and then
 * read the effects through new GuardStore instances on the same application.
 */
package com.evlebex.nativeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evlebex.nativeandroid.data.SecureVault;
import com.evlebex.nativeandroid.data.VpnPlan;
import com.evlebex.nativeandroid.domain.ConnectionPolicy.Mode;
import com.evlebex.nativeandroid.domain.ConnectionPolicy.Reconnect;
import com.evlebex.nativeandroid.domain.Node;
import com.evlebex.stubs.control.ControlStandIn;
import com.evlebex.stubs.device.AndroidKeyStoreStandIn;
import com.evlebex.stubs.device.DeviceNetwork;
import com.evlebex.stubs.hysteria.HysteriaServer;
import com.evlebex.stubs.vless.VlessRealityServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * GuardStore's jobs as the TV screens drive them, against the control stand-in: restore after a
 * process restart, catalogue sync, the node list, latency tests and settings. A new GuardStore on
 * the same application stands for the restarted process (same preferences and vault).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = DeviceNetwork.Physical.class)
public class StoreJobsTest {
    /**
     * Link that addNode appends to the server catalogue; its fragment names the node Extra, which
     * the name and group assertions expect.
     */
    private static final String EXTRA = "hysteria2://stand-in-hy2-password@127.0.0.1:9443?sni=hy2.example#Extra";
    private static ControlStandIn control;
    /**
     * JSON text of the catalogue's nodes as first loaded; parsing it again before each test drops
     * nodes added earlier, and the restart test uses it to bring the catalogue back to two nodes.
     */
    private static String standard;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every notice and error in arrival order; the node-list test waits for a notice here, and
     * await adds the whole list to its failure message.
     */
    private final List<String> said = new ArrayList<>();
    /**
     * One list of node names per change, recorded only for stores other than the one in the store
     * field.
     */
    private final List<List<String>> shown = new ArrayList<>();
    /**
     * Set when any attached store asks for VPN permission; the settings test takes it as the sign
     * that choose has finished writing the plan.
     */
    private boolean permissionAsked;
    private GuardStore store;

    @BeforeClass public static void standIns() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Started once for the class; its config is live JSON that tests edit to change what the
        // server returns.
        control = ControlStandIn.start(Path.of("stubs/config/control.json"));
        standard = control.config.getJSONArray("nodes").toString();
    }

    @AfterClass public static void stop() { control.stop(); }

    @Before public void signIn() throws Exception {
        // Reset before restoring, because restoring the application store may already sync against
        // the server.
        control.config.put("nodes", new JSONArray(standard));
        store = open(((GuardApplication) app).store());
        store.login("viewer@example.com", "remote-control-1");
        // The sync started by login fills nodes; busy must also be false so later steps don't
        // overlap it.
        await("catalogue", () -> !store.nodes.isEmpty() && !store.busy, 30);
        // JUnit makes a new instance per test, so store was still null inside open and the
        // application store's changes were recorded; clearing leaves only those of stores opened
        // later.
        shown.clear();
    }

    @Test public void restartRestoresFromTheVaultThenSyncsOnItsOwn() throws Exception {
        // The server now lists three nodes while the vault still holds the two-node catalogue
        // saved at login.
        addNode("g-extra", "Extra");
        GuardStore restarted = open(new GuardStore(app));
        // First shown: the vault's catalogue, without signing in; then the sync restore started.
        assertEquals(List.of("VLESS stand-in", "Stand-in HY2"), shown.stream().filter(names -> !names.isEmpty()).findFirst().orElseThrow());
        // After restore settles, the sync it started on its own has brought in the third node.
        assertEquals(List.of("VLESS stand-in", "Stand-in HY2", "Extra"), names(restarted));
        assertTrue(restarted.engine.report().contains("SESSION_RESTORED"));
        // The automatic refresh after the default 60 minutes brings the next change.
        control.config.put("nodes", new JSONArray(standard));
        // Moves the looper clock forward 60 minutes so the refresh scheduled by the restarted
        // store runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        // Two names means the refresh picked up the reset catalogue.
        await("refreshed", () -> !restarted.busy && names(restarted).size() == 2, 30);
    }

    @Test public void nodeListGroupsFavouritesAndManualSync() throws Exception {
        addNode("g-extra", "Extra");
        store.sync();
        // Waits for the notice that a manual sync posts when it finishes.
        await("synced", () -> !store.busy && said.contains("订阅线路已更新"), 30);
        Map<String, List<Node>> groups = Node.groups(store.nodes);
        // The two standard nodes share one group and the added node forms its own, titled from the
        // groupName that addNode wrote.
        assertEquals(List.of("Stand-in", "Extra group"), groups.values().stream().map(nodes -> nodes.get(0).groupTitle()).toList());
        assertEquals(List.of(2, 1), groups.values().stream().map(List::size).toList());
        // Index 2 is the node added last.
        Node extra = store.nodes.get(2);
        store.favorite(extra);
        // A new store reads favourites straight from storage, so the toggle is persisted at once;
        // a second toggle removes it again.
        assertTrue(new GuardStore(app).favorites.contains(extra.id));
        store.favorite(extra);
        assertTrue(new GuardStore(app).favorites.isEmpty());
    }

    @Test public void latencyOfTheVlessAndHysteriaStandIns() throws Exception {
        DeviceNetwork.install(app);
        // Both servers are closed by try-with-resources once the assertions are done.
        try (VlessRealityServer vless = VlessRealityServer.start(new JSONObject(Files.readString(Path.of("stubs/config/vless.json"))));
             HysteriaServer hysteria = HysteriaServer.start("127.0.0.1", 8443, "stand-in-hy2-password", false)) {
            for (Node node : store.nodes) store.measure(node);
            // probing empties once every measurement has ended, whether it succeeded or failed.
            await("measured", () -> store.probing.isEmpty(), 20);
            // A result such as "42 ms" passes; the message names the node and lists the notices,
            // to show why a probe failed.
            for (Node node : store.nodes) assertTrue(node.name + " " + said, store.latencyText(node).matches("\\d+ ms"));
        }
    }

    @Test public void settingsPersistAndReachTheVpnPlan() throws Exception {
        store.setMode(Mode.GLOBAL);
        store.setRefresh(360);
        // reconnect is set on the policy object directly, so savePolicy is what persists it.
        store.policy.reconnect = Reconnect.OFF;
        store.savePolicy();
        GuardStore restarted = open(new GuardStore(app));
        // All three settings come back in a new store, so each was saved.
        assertEquals(List.of(Mode.GLOBAL, 360, Reconnect.OFF), List.of(restarted.mode, restarted.refreshMinutes, restarted.policy.reconnect));
        // Index 1 is the HY2 node, as the restart test's name order shows.
        Node hy2 = restarted.nodes.get(1);
        restarted.choose(hy2);
        await("plan written", () -> permissionAsked, 30);
        // choose wrote the plan to the vault under "vpn-plan" before asking for permission.
        VpnPlan plan = VpnPlan.parse(new SecureVault(app).read("vpn-plan"));
        assertEquals(List.of(hy2.id, Mode.GLOBAL, Reconnect.OFF), List.of(plan.selected, plan.mode, plan.reconnect));
    }

    private static void addNode(String group, String name) throws Exception {
        // Appends to the shared server config; signIn's reset removes it before the next test.
        control.config.getJSONArray("nodes").put(new JSONObject().put("link", EXTRA).put("groupId", group).put("groupName", name + " group"));
    }

    private static List<String> names(GuardStore store) { return store.nodes.stream().map(node -> node.name).toList(); }

    /** Attaches as TvActivity does (recording what it would show) and restores. */
    private GuardStore open(GuardStore next) throws Exception {
        next.attach(new GuardStore.Listener() {
            // Only stores other than the field's store are recorded, so the signed-in store's own
            // refreshes stay out of shown.
            @Override public void changed() { if (next != store) shown.add(names(next)); }
            @Override public void notice(String message) { said.add(message); }
            @Override public void error(String message) { said.add(message); }
            @Override public void requestVpnPermission() { permissionAsked = true; }
        });
        next.restore();
        // Both flags must clear, since restore can start a sync that sets busy after restoring
        // ends.
        await("restored", () -> !next.restoring && !next.busy, 30);
        return next;
    }

    /** Runs the main looper meanwhile, as the device would. */
    private void await(String what, BooleanSupplier done, int seconds) throws Exception {
        // The long literal keeps the product out of int range: 30 seconds is 30,000,000,000 ns,
        // more than an int can hold.
        long deadline = System.nanoTime() + seconds * 1_000_000_000L;
        while (true) {
            // Runs tasks queued on the main looper, where callbacks from background work arrive,
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > deadline) fail(what + " " + said);
            // Gives background threads time to progress between polls.
            Thread.sleep(20);
        }
    }
}
