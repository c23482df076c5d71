/*
 * Formats standard package allowances on the account page. The server reports them already as
 * economy-node equivalents (the page's footer says so), and packages are sold in decimal units,
 * so amounts use powers of 1000 ("100 GB"), unlike TrafficFormat.bytes' binary units for metered
 * traffic. Several standard packages may share one title, so the name carries the size.
 */
package com.evlebex.nativeandroid.domain;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public final class PackageAllowance {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    /** "标准套餐" with 100000000000 bytes gives "标准套餐 · 100 GB". */
    public static String name(String itemName, String totalBytes) {
        return itemName + " · " + amount(totalBytes);
    }

    /** Decimal byte text to a size in powers of 1000 with at most two decimals; bad input gives a dash. */
    public static String amount(String decimalBytes) {
        try {
            BigDecimal value = new BigDecimal(new BigInteger(decimalBytes));
            if (value.signum() < 0) return "—";
            int index = 0;
            while (value.compareTo(BigDecimal.valueOf(1000)) >= 0 && index < UNITS.length - 1) {
                value = value.movePointLeft(3);
                index++;
            }
            return value.setScale(index == 0 ? 0 : 2, RoundingMode.HALF_UP).stripTrailingZeros()
                    .toPlainString() + " " + UNITS[index];
        } catch (RuntimeException error) {
            return "—";
        }
    }

    private PackageAllowance() {}
}
