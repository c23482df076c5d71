/*
 * The stored "vpn-plan": what the VPN service is to carry, written by GuardStore.prepareConnection
 * as {profile, catalogueSavedAt, selected (node id), mode (RULES|GLOBAL), reconnect} and read by
 * the service on CONNECT, RESTORE, RESUME and UPDATE. refresh() rewrites a plan after a catalogue
 * sync: the new profile replaces the old, the selection follows the node to the new list the way
 * the UI's selection does (CatalogueContinuity: same id, endpoint, then line), and mode and
 * reconnect stay as the user chose them.
 */
package com.evlebex.nativeandroid.data;

import com.evlebex.nativeandroid.domain.CatalogueContinuity;
import com.evlebex.nativeandroid.domain.ConnectionPolicy;
import com.evlebex.nativeandroid.domain.Node;

import java.util.List;

import org.json.JSONObject;

public final class VpnPlan {
  public final JSONObject profile;
  public final List<Node> nodes;
  public final long catalogueSavedAt;
  public final String selected;
  public final ConnectionPolicy.Mode mode;
  public final ConnectionPolicy.Reconnect reconnect;

  private VpnPlan(JSONObject json) throws Exception {
    profile = json.getJSONObject("profile");
    nodes = ControlAPI.parseNodes(profile);
    catalogueSavedAt = json.optLong("catalogueSavedAt", 0);
    selected = json.getString("selected");
    mode = ConnectionPolicy.Mode.valueOf(json.getString("mode"));
    reconnect = ConnectionPolicy.parseStored(json.opt("reconnect"));
  }

  /** Parses a stored plan; a damaged one throws. */
  public static VpnPlan parse(String stored) throws Exception { return new VpnPlan(new JSONObject(stored)); }

  /** The selected node from this plan's own list, or null when the catalogue no longer has it. */
  public Node selectedNode() {
    for (Node node : nodes) if (node.id.equals(selected) && !node.notice()) return node;
    return null;
  }

  /** The plan rewritten for a new catalogue, or null when there is no plan to refresh. */
  public static String refresh(String existing, JSONObject profile, List<Node> nodes) throws Exception {
    if (existing == null) return null;
    JSONObject plan = new JSONObject(existing);
    Node previous = null;
    try { previous = parse(existing).selectedNode(); } catch (Exception unreadable) { /* no continuity */ }
    Node next = CatalogueContinuity.selection(previous, nodes);
    return plan.put("profile", profile)
        .put("catalogueSavedAt", System.currentTimeMillis())
        .put("selected", next != null ? next.id : plan.getString("selected"))
        .toString();
  }
}
