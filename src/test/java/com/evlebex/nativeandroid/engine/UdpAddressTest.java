package com.evlebex.nativeandroid.engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import org.junit.Test;

public class UdpAddressTest {
    @Test public void parsesLiteralsAndNamesWithoutResolving() throws IOException {
        UdpAddress v4 = UdpAddress.parse("1.2.3.4:53");
        assertEquals(1, v4.type); assertEquals(53, v4.port); assertArrayEquals(new byte[]{1, 2, 3, 4}, v4.bytes());
        UdpAddress v6 = UdpAddress.parse("[2001:db8::1]:443");
        assertEquals(3, v6.type); assertEquals(443, v6.port); assertEquals(16, v6.bytes().length);
        assertArrayEquals(v6.bytes(), UdpAddress.parse(v6.wire()).bytes());
        assertEquals(3, UdpAddress.parse(UdpAddress.parse("[::ffff:1.2.3.4]:1").wire()).type);
        UdpAddress name = UdpAddress.parse("no-such-host.invalid:80");
        assertEquals(2, name.type); assertArrayEquals("no-such-host.invalid".getBytes(UTF_8), name.bytes());
        assertEquals("no-such-host.invalid:80", name.wire());
        for (String bad : new String[]{"1.2.3:5", "256.1.1.1:1", "host:", "host:70000", "::1:53", "[nothost]:1", ":53", "h:5x"})
            assertThrows(bad, IOException.class, () -> UdpAddress.parse(bad));
    }
}
