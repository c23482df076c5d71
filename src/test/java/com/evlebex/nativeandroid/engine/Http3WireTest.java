/*
 * Tests Http3Wire: Huffman string decoding, encoding and decoding of header sections that use only
 * the static table, the SETTINGS payload, and a Decoder that rebuilds frames from chunks. Encoding
 * is checked against fixed bytes and then decoded back. Each malformed input must raise
 * IOException rather than return partial data.
 */
package com.evlebex.nativeandroid.engine;

import static com.evlebex.nativeandroid.engine.QuicWire.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** HTTP/3 framing, static-table QPACK and Huffman decoding. */
public class Http3WireTest {
    @Test public void huffmanDecodesRfc7541ExamplesAndRefusesBadPadding() throws Exception {
        // Each pair holds the hex input and the text it must decode to.
        String[][] samples = {{"f1e3c2e5f23a6ba0ab90f4ff", "www.example.com"}, {"a8eb10649cbf", "no-cache"},
                {"25a849e95ba97d7f", "custom-key"}, {"25a849e95bb8e8b4bf", "custom-value"}};
        for (String[] s : samples) assertEquals(s[1], new String(Http3Wire.huffman(hex(s[0])), StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> Http3Wire.huffman(hex("ff")));        // 8 bits of padding
        assertThrows(IOException.class, () -> Http3Wire.huffman(hex("ffffffff")));  // EOS inside the string
        assertThrows(IOException.class, () -> Http3Wire.huffman(hex("f1e3c2e5f23a6ba0ab90f4fe"))); // padding not all ones
    }

    @Test public void fieldSectionsUseTheStaticTableOnly() throws Exception {
        // The non-ASCII value must survive encoding as a literal and decoding back.
        List<Http3Wire.Field> fields = List.of(new Http3Wire.Field(":method", "POST"), new Http3Wire.Field(":scheme", "https"),
                new Http3Wire.Field(":path", "/auth"), new Http3Wire.Field("hysteria-auth", "pässword"));
        byte[] section = Http3Wire.headers(fields);
        // Prefix 00 00, then indexed lines 20 and 23, then a name reference to 1 (:path).
        assertArrayEquals(hex("0000d4d751052f61757468"), java.util.Arrays.copyOf(section, 11));
        // Decoding the section just built returns the same fields in the same order.
        assertEquals(fields, Http3Wire.headers(section));
        // A Huffman-coded literal name and value (RFC 7541 C.4.3 strings).
        assertEquals(List.of(new Http3Wire.Field("custom-key", "custom-value")),
                Http3Wire.headers(hex("0000" + "2f01" + "25a849e95ba97d7f" + "89" + "25a849e95bb8e8b4bf")));
        for (String refused : new String[]{"0100d4", "000080", "000010", "0000d4ff"}) // insert count, dynamic, post-base, truncated
            assertThrows(IOException.class, () -> Http3Wire.headers(hex(refused)));
    }

    @Test public void framesSpanChunksAndSettingsRefuseHttp2Identifiers() throws Exception {
        // The first byte is the control stream type; a SETTINGS frame follows.
        byte[] settings = Http3Wire.settings();
        assertEquals(0, settings[0]); // control stream type
        Http3Wire.Decoder decoder = new Http3Wire.Decoder();
        // One byte is not a whole frame, so nothing is returned and the byte is kept for the next
        // append.
        assertTrue(decoder.append(new byte[]{settings[1]}).isEmpty());
        List<Http3Wire.Frame> frames = decoder.append(java.util.Arrays.copyOfRange(settings, 2, settings.length));
        assertEquals(4, frames.get(0).type());
        // Type 4 is SETTINGS, and the payload sets identifiers 1 and 7 to zero.
        assertEquals(Map.of(1L, 0L, 7L, 0L), Http3Wire.parseSettings(frames.get(0).payload()));
        // Identifier 2 is refused, and so is a payload that names identifier 1 twice.
        assertThrows(IOException.class, () -> Http3Wire.parseSettings(hex("0200")));
        assertThrows(IOException.class, () -> Http3Wire.parseSettings(hex("01000100")));
        assertThrows(IOException.class, () -> new Http3Wire.Decoder().append(hex("0080010001")));
    }
}
