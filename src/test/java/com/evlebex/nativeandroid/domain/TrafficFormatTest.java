/*
 * Checks how TrafficFormat and PackageAllowance turn decimal byte-count text into display strings,
 * and how the charge and percentage helpers round. The asserts show bytes() using 1024-based units
 * and amount() using 1000-based units, with an em dash for any unreadable input.
 */
package com.evlebex.nativeandroid.domain;

import static org.junit.Assert.*;

import java.math.BigInteger;
import org.junit.Test;

public class TrafficFormatTest {
    @Test public void formatsBinarySizesAndRefusesBadText() {
        assertEquals("0 B", TrafficFormat.bytes("0"));
        assertEquals("1023 B", TrafficFormat.bytes("1023"));
        // Fractions keep one decimal place and whole values drop it: 1536 is 1.5 KiB and 2^30 is
        // exactly 1 GiB.
        assertEquals("1.5 KiB", TrafficFormat.bytes("1536"));
        assertEquals("1 GiB", TrafficFormat.bytes("1073741824"));
        // EiB is the largest unit, so 2^70 bytes shows as 1024 EiB rather than moving up a unit.
        assertEquals("1024 EiB", TrafficFormat.bytes(BigInteger.TWO.pow(70).toString()));
        // Negative, fractional, empty, null and non-numeric text all give the em dash.
        for (String bad : new String[] {"-1", "1.5", "", null, "x"}) assertEquals("—", TrafficFormat.bytes(bad));
    }

    @Test public void chargesAndPercentagesRoundDown() {
        TrafficFormat.ChargedDirections charged = TrafficFormat.processCharge(3, 7);
        assertEquals(BigInteger.valueOf(6), charged.upload());
        assertEquals(BigInteger.valueOf(16), charged.download());
        // A negative input is charged as zero.
        assertEquals(BigInteger.ZERO, TrafficFormat.processCharge(-5, 0).download());
        // 1 of 3 rounds down to 33; a used amount above the total is capped at 100; a zero total
        // or unreadable text gives 0.
        assertEquals(33, TrafficFormat.percent("1", "3"));
        assertEquals(100, TrafficFormat.percent("5", "3"));
        assertEquals(0, TrafficFormat.percent("1", "0"));
        assertEquals(0, TrafficFormat.percent("x", "3"));
    }

    @Test public void packageAllowancesUseDecimalUnitsAndNameTheSize() {
        assertEquals("100 GB", PackageAllowance.amount("100000000000"));
        assertEquals("1.5 MB", PackageAllowance.amount("1500000"));
        assertEquals("999 B", PackageAllowance.amount("999"));
        assertEquals("—", PackageAllowance.amount("abc"));
        // The name and the 1 TB decimal size are joined by " · ".
        assertEquals("标准套餐 · 1 TB", PackageAllowance.name("标准套餐", "1000000000000"));
    }
}
