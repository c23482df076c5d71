/*
 * Checks NativeEngine's diagnostic report and its state tracking. The first test floods the event
 * log with sensitive lines and appends the report and a ProtocolCapabilities summary of a node. It
 * then expects the combined text to stay short and hold none of those values. The second test
 * moves the engine through its phases, once from another thread, and checks the phase, the active
 * id, the manual-resume flag and the number of listener calls.
 */
package com.evlebex.nativeandroid.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlebex.nativeandroid.domain.ConnectionPolicy.Phase;
import com.evlebex.nativeandroid.domain.DiagnosticReceipt;
import com.evlebex.nativeandroid.domain.Node;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class NativeEngineTest {
    /**
     * Sample log lines. Each one holds a value that must not survive into the report, and the last
     * adds control characters and an overlong tail.
     */
    private static final String[] SECRETS = {
        "password=hunter2", "Authorization: Bearer abc.def", "cookie=evlebex_customer_session=s3ss10n",
        "fetch https://seed-a.example/api?token=t0k3n failed", "PrivateKey : MC4CAQAwBQYDK2VwBCIEIA",
        "vless://11111111-2222-3333-4444-555555555555@203.0.113.9:443?pbk=Zm9vYmFyYmF6cXV4#x",
        "hy2://s3cretauth@hy2.example:443", "pbk = Zm9vYmFyYmF6cXV4cXV1eA", "viewer@example.com",
        "line\nbreak\tand a very long tail " + "x".repeat(200)};

    @Test public void reportStaysBoundedAndRedactedForCapture() {
        NativeEngine engine = new NativeEngine();
        // Four hundred records cycle through the first 15 Event values. With the failure state
        // below, the log holds 401 events, and the report keeps 24 of them.
        for (int i = 0; i < 400; i++) engine.record(NativeEngine.Event.values()[i % 15], SECRETS[i % SECRETS.length]);
        engine.state(Phase.FAILED, null, NativeEngine.Event.FAILED, "PHYSICAL_NETWORK_LOST");
        Node node = new Node("vless://11111111-2222-3333-4444-555555555555@203.0.113.9:443?security=reality"
                + "&pbk=Zm9vYmFyYmF6cXV4&sid=0a1b&fp=https%3A%2F%2Fx&flow=xtls-rprx-vision#n", "g", "G", "node",
                false, false, null, null, null, null);
        String report = engine.report(), content = "App 1.0.21 (22)\n" + report + "\n" + ProtocolCapabilities.report(node);
        DiagnosticReceipt.capture("a".repeat(64), content);
        // The message shows the actual length if the 3000-character bound is broken.
        assertTrue(content.length() + " chars", content.length() < 3_000);
        // Each fragment comes from SECRETS or from the node link. Any of them appearing in the
        // content fails the test with that fragment as the message.
        for (String leak : new String[] {"hunter2", "Bearer", "abc.def", "s3ss10n", "t0k3n", "MC4CAQ", "Zm9vYmFy", "5555", "s3cret", "viewer", "203.0.113"})
            assertFalse(leak, content.contains(leak));
        // The report counts everything recorded but lists only the newest entries, ending with the
        // state change to FAILED.
        assertTrue(report, report.contains("events 24 of 401") && report.endsWith("FAILED FAILED PHYSICAL_NETWORK_LOST"));
        // The node's security, flow and fp parameters are summarised. The fp value, which is a
        // URL, is reported only as other.
        assertTrue(content, content.contains("security reality flow xtls-rprx-vision fp other"));
    }

    @Test public void stateReachesTheListenerAndManualResumeOnlyWhileRecovering() throws Exception {
        NativeEngine engine = new NativeEngine();
        AtomicInteger calls = new AtomicInteger();
        engine.listener(calls::incrementAndGet);
        assertEquals(Phase.DISCONNECTED, engine.phase());
        // The phase is set from a second thread. join makes its write visible before the
        // assertions read it.
        Thread service = new Thread(() -> engine.state(Phase.CONNECTED, "n1", NativeEngine.Event.CONNECTED));
        service.start();
        service.join();
        assertEquals(Phase.CONNECTED, engine.phase());
        assertEquals("n1", engine.activeId());
        // Requesting manual resume while CONNECTED has no effect. The request takes hold only in
        // RECOVERING and is cleared by DISCONNECTED.
        engine.manualResumeRequired(true);
        assertFalse(engine.manualResumeRequired());
        engine.state(Phase.RECOVERING, "n1", NativeEngine.Event.RECOVERING);
        engine.manualResumeRequired(true);
        assertTrue(engine.manualResumeRequired());
        engine.state(Phase.DISCONNECTED, null, NativeEngine.Event.STOPPED);
        assertFalse(engine.manualResumeRequired());
        assertNull(engine.activeId());
        engine.systemVpn(true, false);
        assertTrue(engine.systemAlwaysOn() && !engine.systemLockdown());
        // Total listener calls for all the changes above. Adding or removing a step here changes
        // this count.
        assertEquals(6, calls.get());
    }
}
