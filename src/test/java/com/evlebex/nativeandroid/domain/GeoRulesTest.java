/*
 * Builds small geo-site and geo-ip protobuf buffers by hand and checks what GeoRules accepts and
 * matches. pb and varint write the wire format, and domain and cidr wrap single rule messages.
 * rules() puts one US entry and one CN entry in each buffer, so every test uses the same fixture.
 * The tests check that GeoRules matches only the CN entry's names and address blocks and refuses
 * input that lacks domestic rules with the message GEO_FORMAT. The last test checks how its static
 * domain method normalises a name or rejects it.
 */
package com.evlebex.nativeandroid.domain;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class GeoRulesTest {
    /** Protobuf field: tag, then a varint value (Integer) or length-delimited bytes (byte[]/String). */
    static byte[] pb(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            int number = (Integer) fields[i];
            Object value = fields[i + 1];
            if (value instanceof Integer v) { varint(out, number << 3); varint(out, v); continue; }
            byte[] bytes = value instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            varint(out, number << 3 | 2);
            varint(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    static void varint(ByteArrayOutputStream out, long value) {
        // Writes seven bits per byte, lowest group first, with the high bit set on every byte but
        // the last; for example 300 becomes 0xac 0x02, because the low seven bits are 0x2c and 300
        // >>> 7 is 2.
        for (; value >= 0x80; value >>>= 7) out.write((int) (value & 0x7f | 0x80));
        out.write((int) value);
    }

    /**
     * Field 1 is the match kind and field 2 the text. The asserts below show how GeoRules reads
     * each kind: 2 matches the name and its subdomains, 3 only the exact name, 1 a regular
     * expression and 0 any name that contains the text.
     */
    static byte[] domain(int type, String value) { return pb(1, type, 2, value); }

    static byte[] cidr(String ip, int prefix) throws IOException {
        // Field 1 holds the raw address bytes (4 for IPv4, 16 for IPv6) and field 2 the prefix
        // length.
        return pb(1, InetAddress.getByName(ip).getAddress(), 2, prefix);
    }

    static GeoRules rules() throws IOException {
        // In the second entry the domain fields come before field 1, and the code is lowercase
        // "cn", so finding the domestic list must not depend on field order or on letter case.
        // That entry also holds an invalid pattern, which construction has to survive, since
        // rules() is expected not to throw.
        byte[] site = pb(
                1, pb(1, "US", 2, domain(2, "google.com")),
                1, pb(2, domain(2, "CN"), 2, domain(3, "full.example"), 2, domain(0, "taobao"),
                        2, domain(1, "^cdn[0-9]+\\.example\\.org$"), 2, domain(1, "(?<broken"), 1, "cn",
                        2, pb(1, 2, 2, "qq.com", 3, pb(1, "ads"))));
        byte[] ip = pb(
                1, pb(1, "US", 2, cidr("8.8.8.0", 24)),
                1, pb(1, "CN", 2, cidr("1.0.1.0", 24), 2, cidr("1.0.0.0", 23), 2, cidr("36.0.0.0", 10),
                        2, cidr("2400:3200::", 32), 2, cidr("2001:db8::7", 128)));
        return new GeoRules(site, ip);
    }

    @Test public void matchesDomesticDomainsOnly() throws IOException {
        GeoRules rules = rules();
        assertTrue(rules.containsDomain("www.example.cn"));
        // The bare label matches its own subdomain rule, which is stored as "CN" in capitals,
        // while "example.cn.com" below fails because "cn" is not its last label.
        assertTrue(rules.containsDomain("cn"));
        assertTrue(rules.containsDomain("im.qq.com"));
        assertTrue(rules.containsDomain("full.example"));
        assertTrue(rules.containsDomain("world.taobao.net"));
        assertTrue(rules.containsDomain("cdn12.example.org"));
        assertFalse(rules.containsDomain("x.full.example"));
        assertFalse(rules.containsDomain("cdn.example.org"));
        assertFalse(rules.containsDomain("example.cn.com"));
        assertFalse(rules.containsDomain("notqq.com"));
        // A name listed only under the US entry is not domestic.
        assertFalse(rules.containsDomain("google.com"));
        assertFalse(rules.containsDomain(""));
    }

    @Test public void matchesDomesticAddressBlocks() throws IOException {
        GeoRules rules = rules();
        for (String inside : new String[] {"1.0.0.0", "1.0.1.255", "36.63.255.255", "2400:3200::1",
                "2400:3200:ffff:ffff:ffff:ffff:ffff:ffff", "2001:db8::7"}) {
            assertTrue(inside, rules.containsAddress(InetAddress.getByName(inside).getAddress()));
        }
        for (String outside : new String[] {"0.255.255.255", "1.0.2.0", "36.64.0.0", "8.8.8.8", "2400:3201::",
                "2001:db8::8", "223.5.5.5"}) {
            assertFalse(outside, rules.containsAddress(InetAddress.getByName(outside).getAddress()));
        }
        byte[] mapped = new byte[16];
        mapped[10] = mapped[11] = -1;
        mapped[12] = 36;
        mapped[13] = 1;
        assertTrue(rules.containsAddress(mapped));
    }

    @Test public void refusesFilesWithoutDomesticRules() {
        // The first pair has only a US site list and a CN address entry with no blocks. The second
        // pair has a site buffer whose field-1 length prefix claims 50 bytes while one follows,
        // and an empty address buffer.
        for (byte[][] files : new byte[][][] {{pb(1, pb(1, "US", 2, domain(2, "a.us"))), pb(1, pb(1, "CN"))},
                {new byte[] {10, 50, 1}, new byte[0]}}) {
            try {
                new GeoRules(files[0], files[1]);
                fail();
            } catch (IOException expected) {
                assertEquals("GEO_FORMAT", expected.getMessage());
            }
        }
    }

    @Test public void normalisesRealWorldNamesAndRejectsOthers() {
        // The name is lowercased and one trailing dot is dropped; underscores, reverse-lookup
        // names and punycode labels pass through.
        assertEquals("_sip._tcp.example.com", GeoRules.domain("_sip._tcp.Example.COM."));
        assertEquals("4.3.2.1.in-addr.arpa", GeoRules.domain("4.3.2.1.in-addr.arpa"));
        assertEquals("xn--fiqs8s.xn--55qx5d", GeoRules.domain("xn--fiqs8s.xn--55qx5d"));
        assertEquals("a".repeat(63) + ".cn", GeoRules.domain("a".repeat(63) + ".cn"));
        // Rejected, each giving null: empty names, empty labels, spaces, wildcards, slashes,
        // non-ASCII text, a 64-character label, and a 254-character name (four 63-character chunks
        // plus "ab").
        for (String bad : new String[] {"", ".", "a..b", ".a", "a b", "a*.cn", "a/b", "中国.cn",
                "a".repeat(64) + ".cn", ("a".repeat(62) + ".").repeat(4) + "ab"}) {
            assertNull(bad, GeoRules.domain(bad));
        }
    }
}
