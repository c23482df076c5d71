/*
 * Runs the diagnostic report flow end to end under Robolectric on the application's own
 * GuardStore. The store first restores, then signs in against the server that ControlStandIn
 * starts, builds a LOCAL receipt, sends it, and finally rechecks a copy marked UNCONFIRMED. Each
 * step waits on await, which idles the main looper so the store's posted callbacks can run. The
 * listener records notices and errors, so the last one can be checked against the receipt's
 * status.
 */
package com.evlebex.nativeandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evlebex.nativeandroid.domain.DiagnosticReceipt;
import com.evlebex.nativeandroid.domain.DiagnosticReceipt.State;
import com.evlebex.stubs.control.ControlStandIn;
import com.evlebex.stubs.device.AndroidKeyStoreStandIn;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The diagnostic report job through GuardStore against the control stand-in's tickets (run inside a namespace). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DiagnosticJobTest {
  static ControlStandIn server;
  /**
   * Notices and errors in arrival order; the last must equal the receipt's status, and the whole
   * list is printed when an await times out.
   */
  final List<String> notices = new ArrayList<>();
  GuardStore store;

  @BeforeClass public static void start() throws Exception {
    AndroidKeyStoreStandIn.install();
    // Started once for the class and stopped in stop, so every test here talks to the same control
    // server.
    server = ControlStandIn.start(Path.of("stubs/config/control.json"));
  }

  @AfterClass public static void stop() { server.stop(); }

  @Test public void reportIsSentKeptAndReconciledWithTheTicket() throws Exception {
    store = ((GuardApplication) RuntimeEnvironment.getApplication()).store();
    store.attach(new GuardStore.Listener() {
      @Override public void changed() { }
      @Override public void notice(String message) { notices.add(message); }
      @Override public void error(String message) { notices.add(message); }
      @Override public void requestVpnPermission() { }
    });
    store.restore();
    // Login waits until restore has finished and the store is idle, so the two don't overlap.
    await("restored", () -> !store.restoring && !store.busy);
    store.login("viewer@example.com", "remote-control-1");
    await("catalogue", () -> store.bootstrap != null && !store.busy);

    // The id of this LOCAL receipt is compared with the received one below, which shows that
    // sending keeps the receipt's identity.
    DiagnosticReceipt local = store.diagnostic(true).receipt();
    assertEquals(State.LOCAL, local.state());
    boolean[] sent = {false};
    // A one-element array lets the callback lambda set a flag that the await condition then reads.
    store.sendDiagnostic(() -> sent[0] = true);
    await("sent", () -> sent[0]);
    DiagnosticReceipt received = store.diagnosticReceipt;
    assertEquals(State.RECEIVED, received.state());
    List<DiagnosticReceipt> history = store.diagnosticHistory();
    // The sent receipt must head the history.
    assertEquals(received, history.get(0));
    assertEquals(local.id(), received.id());
    assertEquals(received.status(), notices.get(notices.size() - 1));

    // A record whose send never reported back (no server id) is found in the stand-in's tickets by
    // the diagnosticId line the report starts with, and gets the same ticket back.
    boolean[] checked = {false};
    // The copy differs from the received receipt only in its state, so getting the received one
    // back shows the check restored it.
    store.checkDiagnostic(received.withState(State.UNCONFIRMED), () -> checked[0] = true);
    await("checked", () -> checked[0]);
    assertEquals(received, store.diagnosticReceipt);
    assertEquals(received, store.diagnosticHistory().get(0));
  }

  void await(String what, BooleanSupplier done) throws Exception {
    // Polls every 20 ms for up to 30 s, idling the main looper on each pass; a timeout fails with
    // the step's name and every notice so far.
    for (long deadline = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.nanoTime() > deadline) fail(what + " " + notices);
    }
  }
}
