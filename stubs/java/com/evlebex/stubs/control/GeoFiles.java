/*
 * Part of the control API stand-in: writes the geo rule files it serves under /sub/geo/ in the
 * v2ray protobuf layout the real service publishes (GeoSiteList{entry=1: GeoSite{country_code=1,
 * domain=2: Domain{type=2 (Plain 0, Regex 1, Domain 2, Full 3), value=2}}}; GeoIPList{entry=1:
 * GeoIP{country_code=1, cidr=2: CIDR{ip=1 (4 or 16 bytes), prefix=2}}}), from the config's
 * "site"/"ip" lists keyed by country code ("domain:", "full:", "keyword:", "regexp:" prefixes;
 * "a.b.c.d/n" and IPv6 CIDRs).
 */
package com.evlebex.stubs.control;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class GeoFiles {
  static byte[] geosite(JSONObject lists) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String country : keys(lists)) {
      ByteArrayOutputStream site = new ByteArrayOutputStream();
      field(site, 1, country.getBytes(StandardCharsets.UTF_8));
      JSONArray values = lists.getJSONArray(country);
      for (int i = 0; i < values.length(); i++) {
        String value = values.getString(i);
        int colon = value.indexOf(':');
        String kind = colon < 0 ? "domain" : value.substring(0, colon);
        int type = switch (kind) {
          case "keyword" -> 0; case "regexp" -> 1; case "domain" -> 2; case "full" -> 3;
          default -> throw new IllegalArgumentException("geo site rule: " + value);
        };
        ByteArrayOutputStream domain = new ByteArrayOutputStream();
        if (type != 0) { varint(domain, 1 << 3); varint(domain, type); }
        field(domain, 2, value.substring(colon + 1).getBytes(StandardCharsets.UTF_8));
        field(site, 2, domain.toByteArray());
      }
      field(out, 1, site.toByteArray());
    }
    return out.toByteArray();
  }

  static byte[] geoip(JSONObject lists) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String country : keys(lists)) {
      ByteArrayOutputStream geo = new ByteArrayOutputStream();
      field(geo, 1, country.getBytes(StandardCharsets.UTF_8));
      JSONArray values = lists.getJSONArray(country);
      for (int i = 0; i < values.length(); i++) {
        String[] cidr = values.getString(i).split("/", 2);
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        try { field(entry, 1, InetAddress.getByName(cidr[0]).getAddress()); }
        catch (java.net.UnknownHostException bad) { throw new IllegalArgumentException("geo ip rule: " + values.getString(i)); }
        varint(entry, 2 << 3); varint(entry, Integer.parseInt(cidr[1]));
        field(geo, 2, entry.toByteArray());
      }
      field(out, 1, geo.toByteArray());
    }
    return out.toByteArray();
  }

  private static Iterable<String> keys(JSONObject object) { return object::keys; }

  private static void field(ByteArrayOutputStream out, int number, byte[] bytes) {
    varint(out, number << 3 | 2); varint(out, bytes.length); out.writeBytes(bytes);
  }

  private static void varint(ByteArrayOutputStream out, long value) {
    while ((value & ~0x7fL) != 0) { out.write((int) (value & 0x7f) | 0x80); value >>>= 7; }
    out.write((int) value);
  }

  private GeoFiles() {}
}
