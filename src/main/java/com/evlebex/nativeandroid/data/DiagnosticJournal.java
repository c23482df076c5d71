/*
 * Durable custody log of diagnostic reports, kept in the vault so receipts outlive the process and
 * a sign-out (each is bound to its owner hash, and history() shows only the caller's). save()
 * upserts a validated receipt by id and keeps the newest 50. history() turns a SENDING record,
 * whose send never reported back, into UNCONFIRMED and lists newest first. reconcile() looks a
 * receipt up in the server's ticket list: by the server id it was acknowledged with, or by the
 * "diagnosticId=" line every sent payload starts with.
 */
package com.evlebex.nativeandroid.data;

import com.evlebex.nativeandroid.domain.DiagnosticReceipt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticJournal {
  private static final String ENTRY = "diagnostic-journal";
  private static final int KEEP = 50;
  private final SecureVault vault;

  public DiagnosticJournal(SecureVault vault) { this.vault = vault; }

  public void save(DiagnosticReceipt receipt) throws Exception {
    receipt.validate();
    vault.update(ENTRY, stored -> {
      List<DiagnosticReceipt> receipts = parse(stored);
      receipts.removeIf(old -> old.id().equals(receipt.id()));
      receipts.add(receipt);
      receipts.sort(Comparator.comparingLong(DiagnosticReceipt::created).reversed());
      JSONArray out = new JSONArray();
      for (DiagnosticReceipt item : receipts.subList(0, Math.min(KEEP, receipts.size()))) {
        out.put(new JSONObject().put("id", item.id()).put("owner", item.owner()).put("hash", item.hash())
            .put("created", item.created()).put("state", item.state().name())
            .put("serverId", item.serverId() == null ? JSONObject.NULL : item.serverId())
            .put("ticketNo", item.ticketNo() == null ? JSONObject.NULL : item.ticketNo()));
      }
      return out.toString();
    });
  }

  public List<DiagnosticReceipt> history(String owner) throws Exception {
    List<DiagnosticReceipt> mine = new ArrayList<>();
    for (DiagnosticReceipt receipt : parse(vault.read(ENTRY))) {
      if (receipt.owner().equals(owner)) mine.add(receipt.restore());
    }
    mine.sort(Comparator.comparingLong(DiagnosticReceipt::created).reversed());
    return mine;
  }

  /**
   * A matching ticket acknowledges the receipt with the ticket's id and number. Without one, a
   * receipt that was never sent stays LOCAL and any other becomes UNCONFIRMED: the report may or
   * may not have arrived, and it is never sent again by itself.
   */
  public static DiagnosticReceipt reconcile(DiagnosticReceipt old, JSONArray tickets) {
    String marker = "diagnosticId=" + old.id();
    for (int i = 0; i < tickets.length(); i++) {
      JSONObject ticket = tickets.optJSONObject(i);
      if (ticket == null) continue;
      String id = ticket.isNull("id") ? null : ticket.optString("id", null);
      String content = ticket.optString("content", "");
      boolean same = id != null && id.equals(old.serverId())
          || content.equals(marker) || content.startsWith(marker + "\n");
      if (same) {
        return old.acknowledged(id, ticket.isNull("ticketNo") ? null : ticket.optString("ticketNo", null));
      }
    }
    return old.state() == DiagnosticReceipt.State.LOCAL ? old : old.withState(DiagnosticReceipt.State.UNCONFIRMED);
  }

  private static List<DiagnosticReceipt> parse(String stored) throws Exception {
    List<DiagnosticReceipt> receipts = new ArrayList<>();
    if (stored == null) return receipts;
    JSONArray array = new JSONArray(stored);
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.getJSONObject(i);
      DiagnosticReceipt receipt = new DiagnosticReceipt(item.getString("id"), item.getString("owner"),
          item.getString("hash"), item.getLong("created"),
          DiagnosticReceipt.State.valueOf(item.getString("state")),
          item.isNull("serverId") ? null : item.getString("serverId"),
          item.isNull("ticketNo") ? null : item.getString("ticketNo"));
      receipt.validate();
      receipts.add(receipt);
    }
    return receipts;
  }
}
