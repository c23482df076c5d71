/*
 * Collects the account's reward, package and dedicated traffic items by paging through the control
 * API, then derives a gift summary and a short recent list from them. load() requests pages from 1
 * upward, merges each kind of item by id so repeats across pages are kept once, and stops when a
 * page reports no more. Byte counts stay as decimal strings and are summed as BigInteger in
 * gifts(), so counts of up to 128 digits never overflow.
 */
package com.evlebex.nativeandroid.data;

import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Usage {
  /**
   * Replaced, not merged, on each page that carries a history; it stays null when no page does,
   * and recent() then falls back to rewards.
   */
  public List<Item> history;
  public final List<Item> rewards = new ArrayList<>();
  public final List<Item> packages = new ArrayList<>();
  public final List<Item> dedicated = new ArrayList<>();

  public record GiftSummary(String total, String used, String remaining, int active) { }
  public record Item(String id, String name, String category, String total, String used,
                     String remaining, String expiresAt, String createdAt,
                     boolean standard) { }

  public static Usage load(ControlAPI api) throws Exception {
    Usage usage = new Usage();
    // At most 512 pages are read; a response that echoes a different page number aborts the load,
    // as does still having more pages after page 512.
    for (int page = 1; page <= 512; page++) {
      JSONObject response = api.usage(page);
      if (response.getInt("page") != page) throw new IllegalArgumentException("USAGE_PAGE");
      merge(usage.rewards, items(response.getJSONArray("rewards")));
      merge(usage.packages, items(response.getJSONArray("packages")));
      merge(usage.dedicated, items(response.getJSONArray("dedicated")));
      if (response.optJSONArray("rewardHistory") != null) {
        usage.history = items(response.getJSONArray("rewardHistory"));
      } else if (response.optJSONObject("rewardOverview") != null) {
        usage.history = items(response.getJSONObject("rewardOverview").getJSONArray("recent"));
      }
      // The limit counts unique items across all three lists after merging.
      if (usage.rewards.size() + usage.packages.size() + usage.dedicated.size() > 100_000) {
        throw new IllegalArgumentException("USAGE_LIMIT");
      }
      if (!response.getBoolean("hasMore")) return usage;
    }
    throw new IllegalArgumentException("USAGE_PAGE_LIMIT");
  }

  /**
   * Sums only rewards bearing one of the two listed names that have no expiry or expire strictly
   * after now, so an item expiring exactly at now is left out.
   */
  public GiftSummary gifts(Instant now) {
    BigInteger total = BigInteger.ZERO;
    BigInteger used = BigInteger.ZERO;
    BigInteger remaining = BigInteger.ZERO;
    int active = 0;
    for (Item item : rewards) {
      if (!List.of("签到赠送", "农场赠送").contains(item.name)) continue;
      if (item.expiresAt != null && !Instant.parse(item.expiresAt).isAfter(now)) continue;
      total = total.add(new BigInteger(item.total));
      used = used.add(new BigInteger(item.used));
      remaining = remaining.add(new BigInteger(item.remaining));
      active++;
    }
    return new GiftSummary(total.toString(), used.toString(), remaining.toString(), active);
  }

  public List<Item> recent() {
    // Items are sorted only when every one has createdAt; otherwise the source order is kept.
    // createdAt is compared as text, newest first, with ties broken by descending id.
    List<Item> source = history == null ? rewards : history;
    List<Item> output = new ArrayList<>(source);
    if (output.stream().allMatch(item -> item.createdAt != null)) output.sort((left, right) -> {
      int result = right.createdAt.compareTo(left.createdAt);
      return result == 0 ? right.id.compareTo(left.id) : result;
    });
    // Copies the sublist so callers get an independent list of at most 10 items.
    return new ArrayList<>(output.subList(0, Math.min(10, output.size())));
  }

  private static List<Item> items(JSONArray source) throws Exception {
    List<Item> output = new ArrayList<>();
    for (int index = 0; index < source.length(); index++) {
      JSONObject item = source.getJSONObject(index);
      output.add(new Item(item.getString("id"), item.getString("name"),
          item.getString("category"), count(item, "totalBytes"), count(item, "usedBytes"),
          count(item, "remainingBytes"), nullable(item, "expiresAt"), nullable(item, "createdAt"),
          item.getBoolean("standard")));
    }
    return output;
  }

  private static String count(JSONObject object, String key) throws Exception {
    String value = object.getString(key);
    // Only 1 to 128 ASCII digits pass, so signs, decimals and empty strings are rejected before
    // BigInteger parses them.
    if (!value.matches("[0-9]{1,128}")) throw new IllegalArgumentException("USAGE_COUNT");
    return value;
  }
  private static String nullable(JSONObject object, String key) {
    // An explicit JSON null maps to null, and a missing key also yields null through the optString
    // fallback.
    return object.isNull(key) ? null : object.optString(key, null);
  }
  private static void merge(List<Item> target, List<Item> source) {
    Set<String> ids = new HashSet<>();
    for (Item item : target) ids.add(item.id);
    // The first occurrence wins: an id already in the target, or repeated later in the same
    // source, is dropped.
    for (Item item : source) if (ids.add(item.id)) target.add(item);
  }
}
