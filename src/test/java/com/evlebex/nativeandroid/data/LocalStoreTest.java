/*
 * Checks SecureVault, DiagnosticJournal and VpnPlan on a Robolectric application, with
 * AndroidKeyStoreStandIn installed before each test. Most checks write through one instance and
 * read through a new one over the same context, so only what was persisted counts. Vault values
 * sit in the secure-vault preferences file in sealed form, and the first test reads that file
 * directly to confirm it.
 */
package com.evlebex.nativeandroid.data;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.evlebex.nativeandroid.domain.DiagnosticReceipt;
import com.evlebex.stubs.device.AndroidKeyStoreStandIn;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
/** What the app keeps on the device: the vault, the VPN plan and the diagnostic journal. */
public class LocalStoreTest {
  Context context;

  @Before public void setUp() {
    // Installed per test, before anything builds a SecureVault.
    AndroidKeyStoreStandIn.install();
    context = RuntimeEnvironment.getApplication();
  }

  @Test public void valuesSurviveANewInstanceAndAreStoredSealed() throws Exception {
    new SecureVault(context).write("snapshot", "{\"savedAt\":42}");
    assertEquals("{\"savedAt\":42}", new SecureVault(context).read("snapshot"));
    // Reads the raw entry under the same key, without going through the vault.
    String stored = context.getSharedPreferences("secure-vault", Context.MODE_PRIVATE).getString("snapshot", "");
    // The stored form is non-empty and does not contain the plain field name, so it is not the
    // JSON text as written.
    assertFalse(stored.isEmpty() || stored.contains("savedAt"));
    // Writing null removes the value.
    new SecureVault(context).write("snapshot", null);
    assertNull(new SecureVault(context).read("snapshot"));
  }

  @Test public void sessionChangesOnlyAgainstTheExpectedSession() throws Exception {
    SecureVault vault = new SecureVault(context);
    vault.write("session", "current");
    vault.write("snapshot", "{}");
    // Neither call matches the current session, so both leave the session and the snapshot
    // untouched.
    vault.replaceSession("stale", "next", true);
    vault.clearSession("stale");
    assertEquals("current", vault.read("session"));
    assertEquals("{}", vault.read("snapshot"));
    // An expected value that matches lets a refresh replace the session.
    vault.replaceSession("current", "refreshed", false);
    assertEquals("refreshed", vault.read("session"));
    // Clearing the matching session also drops the snapshot.
    vault.clearSession("refreshed");
    assertNull(vault.read("session"));
    assertNull(vault.read("snapshot"));
    // A refresh never signs a signed-out app back in; only an authentication may.
    vault.replaceSession(null, "late", false);
    assertNull(vault.read("session"));
    vault.replaceSession(null, "signed-in", true);
    assertEquals("signed-in", vault.read("session"));
  }

  @Test public void journalKeepsReceiptsPerOwnerAndReconcilesWithTickets() throws Exception {
    DiagnosticJournal journal = new DiagnosticJournal(new SecureVault(context));
    // Receipts are kept per owner digest, so a different email sees none of them.
    String owner = DiagnosticReceipt.digest("email:viewer@example.com");
    DiagnosticReceipt.Draft draft = DiagnosticReceipt.capture(owner, "engine report line one");
    DiagnosticReceipt sending = draft.receipt().withState(DiagnosticReceipt.State.SENDING);
    journal.save(sending);
    List<DiagnosticReceipt> history = new DiagnosticJournal(new SecureVault(context)).history(owner);
    assertEquals(1, history.size());
    // Read through a new journal, so this is the persisted state.
    assertEquals(DiagnosticReceipt.State.UNCONFIRMED, history.get(0).state()); // the send never reported back
    assertTrue(journal.history(DiagnosticReceipt.digest("email:other@example.com")).isEmpty());

    // T1 points to another diagnostic id; T2's content is exactly the draft payload.
    JSONArray tickets = new JSONArray()
        .put(new JSONObject().put("id", "T1").put("ticketNo", "LG-1").put("content", "diagnosticId=LGD-0\nother"))
        .put(new JSONObject().put("id", "T2").put("ticketNo", "LG-2").put("content", draft.payload()));
    // Reconciling matches T2 and copies its id and ticket number onto the receipt.
    DiagnosticReceipt received = DiagnosticJournal.reconcile(history.get(0), tickets);
    assertEquals(DiagnosticReceipt.State.RECEIVED, received.state());
    assertEquals("T2", received.serverId());
    assertEquals("LG-2", received.ticketNo());
    journal.save(received);
    assertEquals(DiagnosticReceipt.State.RECEIVED, journal.history(owner).get(0).state());

    // With only T1 there is no match: a SENDING receipt comes back UNCONFIRMED with no server id.
    DiagnosticReceipt unmatched = DiagnosticJournal.reconcile(sending, new JSONArray().put(tickets.get(0)));
    assertEquals(DiagnosticReceipt.State.UNCONFIRMED, unmatched.state());
    assertNull(unmatched.serverId());
  }

  /**
   * Two nodes on endpoints e1 and e2; only the first node's name changes between calls, and that
   * changes its id.
   */
  static JSONObject profile(String tokyoName) throws Exception {
    return new JSONObject().put("nodes", new JSONArray()
        .put(new JSONObject().put("link", "vless://8057fe86-35a7-4ecc-97b8-ce16bc3c8983@127.0.0.1:8443?security=reality#" + tokyoName).put("endpointId", "e1"))
        .put(new JSONObject().put("link", "hy2://secret@hy2.example:8444/?sni=hy2.example#Osaka").put("endpointId", "e2")));
  }

  @Test public void planRefreshFollowsTheSelectedNodeAndKeepsTheUsersChoices() throws Exception {
    JSONObject before = profile("Tokyo");
    String tokyo = ControlAPI.parseNodes(before).get(0).id;
    String plan = new JSONObject().put("profile", before).put("catalogueSavedAt", 1).put("selected", tokyo)
        .put("mode", "RULES").put("reconnect", "SAME_GROUP").toString();
    JSONObject after = profile("Tokyo 2"); // renamed: a new id on the same endpoint
    // Refresh follows endpoint e1 to the renamed node and keeps mode and reconnect.
    String refreshed = VpnPlan.refresh(plan, after, ControlAPI.parseNodes(after));
    VpnPlan read = VpnPlan.parse(refreshed);
    assertEquals("Tokyo 2", read.selectedNode().name);
    assertNotEquals(tokyo, read.selected);
    assertEquals("RULES", read.mode.name());
    assertEquals("SAME_GROUP", read.reconnect.name());
    // The saved time of the catalogue is raised above its old value of 1.
    assertTrue(read.catalogueSavedAt > 1);
    // With no plan there is nothing to refresh, so the result is null.
    assertNull(VpnPlan.refresh(null, after, ControlAPI.parseNodes(after)));
  }
}
