/*
 * Parses, checks and rebuilds DNS wire-format messages held in byte arrays, turning any malformed
 * input into an IOException from invalid(). question validates the header and single question and
 * is the first step of sanitize, matches and addresses; name decodes names, following compression
 * pointers, and is reused for record owners and CNAME targets. sanitize rebuilds a client query
 * from its question and an optional OPT flag, and failure turns that rebuilt query into an error
 * reply. addresses checks that a response matches its request, then collects A and AAAA data along
 * the CNAME chain with capped TTLs.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.GeoRules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class DnsMessage {
  private static IOException invalid() {
    return new IOException("DNS_MESSAGE");
  }

  /**
   * Returns the lower-cased dotted name and the offset just past it in its original place: after
   * the first pointer if one was taken, else after the zero byte. The seen set makes pointer loops
   * fail, and the 128-jump cap bounds the walk.
   */
  private static Name name(byte[] message, int offset) throws IOException {
    var name = new StringBuilder();
    var seen = new HashSet<Integer>();
    int end = -1;
    int total = 0;
    for (int jumps = 0; jumps < 128; jumps++) {
      if (offset < 0 || offset >= message.length || !seen.add(offset)) {
        throw invalid();
      }
      int length = message[offset++] & 255;
      if (length == 0) {
        // The root name yields an empty string.
        return new Name(name.toString().toLowerCase(Locale.ROOT), end < 0 ? offset : end);
      }
      // Compression pointer: the name continues at the 14-bit offset.
      if ((length & 192) == 192) {
        if (offset >= message.length) {
          throw invalid();
        }
        // Only the first pointer fixes end, because later pointers land elsewhere in the message.
        if (end < 0) {
          end = offset + 1;
        }
        offset = ((length & 63) << 8) | (message[offset] & 255);
        continue;
      }
      // total counts each label's length byte plus its bytes, so labels of 3 and 7 bytes reach 4
      // and then 12; the 254 check caps the encoded length.
      if (length > 63 || offset + length > message.length || ++total + length > 254) {
        throw invalid();
      }
      if (name.length() != 0) {
        name.append('.');
      }
      for (int i = 0; i < length; i++, offset++) {
        int value = message[offset] & 255;
        // Only printable ASCII other than space and the dot is accepted, so a label cannot add a
        // separator to the joined string.
        if (value <= 32 || value >= 127 || value == 46) {
          throw invalid();
        }
        name.append((char) value);
      }
      total += length;
    }
    throw invalid();
  }

  /**
   * Requires 12 to 4096 bytes, a top bit of byte 2 (QR) equal to response, a zero opcode field
   * (mask 120) and exactly one question whose class is 1 and whose name is empty or accepted by
   * GeoRules.domain. flags holds the whole 16-bit word at offset 2.
   */
  public static Question question(byte[] message, boolean response) throws IOException {
    if (message.length < 12 || message.length > 4096
        || ((message[2] & 128) != 0) != response || (message[2] & 120) != 0
        || IpPacket.u16(message, 4) != 1) {
      throw invalid();
    }
    Name name = name(message, 12);
    if (name.end + 4 > message.length) {
      throw invalid();
    }
    if ((!name.value.isEmpty() && GeoRules.domain(name.value) == null)
        || IpPacket.u16(message, name.end + 2) != 1) {
      throw invalid();
    }
    return new Question(IpPacket.u16(message, 0),
        name.value, IpPacket.u16(message, name.end), IpPacket.u16(message, 2));
  }

  /**
   * Writes each dot-separated label as a length byte and its ASCII bytes, then a zero; an empty
   * domain is just the zero byte. Empty labels such as those in "a..b" and labels over 63 bytes
   * throw.
   */
  private static byte[] encodedName(String domain) throws IOException {
    var output = new ByteArrayOutputStream();
    if (!domain.isEmpty()) {
      for (String label : domain.split("\\.")) {
        var bytes = label.getBytes(StandardCharsets.US_ASCII);
        if (bytes.length == 0 || bytes.length > 63) {
          throw invalid();
        }
        output.write(bytes.length);
        output.write(bytes, 0, bytes.length);
      }
    }
    output.write(0);
    return output.toByteArray();
  }

  /**
   * Accepts only a query with no answer or authority records and at most 16 additional records
   * that exactly fill the message, allowing one OPT record (type 41) with the root owner and a
   * zero version byte. The output keeps the id, only the flag bits in mask 272, and the question.
   */
  public static byte[] sanitize(byte[] message) throws IOException {
    Question question = question(message, false);
    if (IpPacket.u16(message, 6) != 0 || IpPacket.u16(message, 8) != 0
        || IpPacket.u16(message, 10) > 16) {
      throw invalid();
    }
    // Decoding the question name again gives the offset where the records start.
    int offset = name(message, 12).end + 4;
    boolean opt = false;
    boolean dnssecOk = false;
    for (int i = 0; i < IpPacket.u16(message, 10); i++) {
      Name rr = name(message, offset);
      offset = rr.end;
      if (offset + 10 > message.length) {
        throw invalid();
      }
      int type = IpPacket.u16(message, offset);
      int length = IpPacket.u16(message, offset + 8);
      if (offset + 10 + length > message.length) {
        throw invalid();
      }
      if (type == 41) {
        if (opt || !rr.value.isEmpty() || message[offset + 5] != 0) {
          throw invalid();
        }
        opt = true;
        // The high bit of the OPT flags byte is the DO bit, the only part of the client's OPT
        // record carried over.
        dnssecOk = (message[offset + 6] & 128) != 0;
      }
      offset += 10 + length;
    }
    if (offset != message.length) {
      throw invalid();
    }
    var header = new byte[12];
    IpPacket.put16(header, 0, question.id);
    IpPacket.put16(header, 2, question.flags & 272);
    // One question, and an additional count of 1 exactly when the fixed OPT record is appended.
    header[5] = 1;
    header[11] = (byte) (dnssecOk ? 1 : 0);
    var suffix = new byte[4];
    IpPacket.put16(suffix, 0, question.type);
    suffix[3] = 1;
    var edns = dnssecOk
        ? new byte[]{0, 0, 41, 4, -48, 0, 0, -128, 0, 0, 0}
        : new byte[0];
    // The name is re-encoded from the parsed lower-case string, so the client's compression and
    // letter case are not passed on.
    return IpPacket.join(header, encodedName(question.name), suffix, edns);
  }

  /**
   * Builds a query with byte 2 set to 1 (recursion desired), one question of the given type in
   * class 1, and no records.
   */
  public static byte[] query(int id, String domain, int type) throws IOException {
    var header = new byte[12];
    IpPacket.put16(header, 0, id);
    header[2] = 1;
    header[5] = 1;
    var suffix = new byte[4];
    IpPacket.put16(suffix, 0, type);
    suffix[3] = 1;
    return IpPacket.join(header, encodedName(domain), suffix);
  }

  /**
   * Checks the bytes directly, without name, for a plain AAAA (type 28) class-1 query: byte 2 at
   * most 1, byte 3 zero, no answer or authority records, and either nothing after the question or
   * one OPT record. A pointer byte fails the length check, so compressed names are rejected.
   */
  static boolean plainFamilyQuestion(byte[] message) {
    if (message.length < 17 || (message[2] & 255) > 1 || message[3] != 0
        || IpPacket.u16(message, 6) != 0 || IpPacket.u16(message, 8) != 0) {
      return false;
    }
    int offset = 12;
    while (offset < message.length && message[offset] != 0) {
      int length = message[offset++] & 255;
      if (length > 63) {
        return false;
      }
      offset += length;
    }
    // offset is on the name's zero byte, so the type is at offset+1, the class at offset+3, and
    // the question ends at offset+5.
    int suffix = offset + 5;
    if (suffix > message.length || IpPacket.u16(message, offset + 1) != 28
        || IpPacket.u16(message, offset + 3) != 1) {
      return false;
    }
    if (suffix == message.length) {
      return IpPacket.u16(message, 10) == 0;
    }
    // The only accepted extra is 11 bytes: root owner, type 41, then class, TTL and length all
    // zero.
    if (offset + 16 != message.length || IpPacket.u16(message, 10) != 1
        || message[suffix] != 0 || IpPacket.u16(message, offset + 6) != 41) {
      return false;
    }
    for (int i = offset + 10; i < message.length; i++) {
      if (message[i] != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Sets the QR bit and replaces the low four bits of byte 3 with 2 (SERVFAIL) on the sanitized
   * query; requests that sanitize rejects give null.
   */
  public static byte[] failure(byte[] request) {
    try {
      byte[] response = sanitize(request);
      response[2] |= 128;
      response[3] = (byte) ((response[3] & 240) | 2);
      return response;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Parse failures count as no match; names compare after lower-casing.
   */
  public static boolean matches(byte[] request, byte[] response) {
    try {
      Question query = question(request, false);
      Question answer = question(response, true);
      return query.id == answer.id && query.name.equals(answer.name)
          && query.type == answer.type;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Returns an empty list when the truncation bit or any response-code bit in mask 527 is set. All
   * records are walked to check they fill the message exactly, but only answer records are kept.
   */
  public static List<Address> addresses(byte[] request, byte[] response) throws IOException {
    if (!matches(request, response)) {
      throw invalid();
    }
    Question question = question(response, true);
    if ((question.flags & 527) != 0) {
      return Collections.emptyList();
    }
    int records = IpPacket.u16(response, 6) + IpPacket.u16(response, 8)
        + IpPacket.u16(response, 10);
    // Three 16-bit counts cannot overflow an int, and the 256 cap bounds the loop.
    if (records > 256) {
      throw invalid();
    }
    int offset = name(response, 12).end + 4;
    var resources = new ArrayList<Resource>();
    for (int i = 0; i < records; i++) {
      Name rr = name(response, offset);
      offset = rr.end;
      if (offset + 10 > response.length) {
        throw invalid();
      }
      int type = IpPacket.u16(response, offset);
      int clazz = IpPacket.u16(response, offset + 2);
      long ttl = Integer.toUnsignedLong(IpPacket.u32(response, offset + 4));
      int length = IpPacket.u16(response, offset + 8);
      int begin = offset + 10;
      offset = begin + length;
      if (offset > response.length) {
        throw invalid();
      }
      if (i < IpPacket.u16(response, 6)) {
        resources.add(new Resource(rr.value, type, clazz, ttl, begin, offset));
      }
    }
    if (offset != response.length) {
      throw invalid();
    }
    var cnames = new HashMap<String, Resource>();
    // Each class-1 CNAME target must fill exactly its data span and pass GeoRules.domain; a
    // repeated owner is allowed only with the same target.
    for (Resource record : resources) {
      if (record.type == 5 && record.clazz == 1) {
        Name parsed = name(response, record.begin);
        if (parsed.end != record.end || GeoRules.domain(parsed.value) == null) {
          throw invalid();
        }
        var previous = cnames.putIfAbsent(record.owner, record);
        if (previous != null && !name(response, previous.begin).value.equals(parsed.value)) {
          throw invalid();
        }
      }
    }
    // Follow the CNAME chain from the question, keeping the smallest TTL seen.
    var aliases = new HashMap<String, Long>();
    String owner = question.name;
    // aliases maps each chain name to the smallest TTL on the way to it: question→x with TTL 300→y
    // with TTL 60 gives {question: 3600, x: 300, y: 60}. A repeated name throws.
    long effective = 3600;
    for (int i = 0; ; i++) {
      if (i == 33 || aliases.putIfAbsent(owner, effective) != null) {
        throw invalid();
      }
      Resource next = cnames.get(owner);
      if (next == null) {
        break;
      }
      // A chain needing a 33rd hop is rejected.
      if (i == 32) {
        throw invalid();
      }
      Name parsed = name(response, next.begin);
      effective = Math.min(effective, next.ttl);
      owner = parsed.value;
    }
    List<Address> results = new ArrayList<>();
    for (Resource record : resources) {
      // Keeps class-1 A records of 4 bytes and AAAA records of 16 bytes whose owner is on the
      // chain.
      if (record.clazz != 1 || !aliases.containsKey(record.owner) || !((record.type == 1
          && record.end - record.begin == 4)
          || (record.type == 28 && record.end - record.begin == 16))) {
        continue;
      }
      // A record TTL of 7200 under y above gives min(3600, 7200, 60) = 60; records with a TTL of
      // zero are dropped.
      long finalTtl = Math.min(3600,
          Math.min(record.ttl, aliases.get(record.owner)));
      if (finalTtl > 0) {
        results.add(new Address(
            Arrays.copyOfRange(response, record.begin, record.end), finalTtl));
      }
    }
    return results;
  }

  private static record Name(String value, int end) {
  }

  public static record Question(int id, String name, int type, int flags) {
  }

  /**
   * begin and end bound the record's data within the response.
   */
  private static record Resource(String owner, int type, int clazz,
                                 long ttl, int begin, int end) {
  }

  /**
   * value is a copied 4- or 16-byte address; ttl is between 1 and 3600.
   */
  public record Address(byte[] value, long ttl) {
  }
}
