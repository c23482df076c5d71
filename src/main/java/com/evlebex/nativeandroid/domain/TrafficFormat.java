/*
 * Converts byte counts into charged traffic, readable sizes and usage percentages, using
 * BigInteger and BigDecimal so large values cannot overflow. Bad text input yields a dash or zero
 * instead of an exception.
 */
package com.evlebex.nativeandroid.domain;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public final class TrafficFormat {
    public record ChargedDirections(BigInteger upload, BigInteger download) {}

    // Charges 2.2 times the raw traffic, split between directions in proportion to the raw upload.
    public static ChargedDirections processCharge(long uploadBytes, long downloadBytes) {
        var upload = BigInteger.valueOf(Math.max(0, uploadBytes));
        var raw = upload.add(BigInteger.valueOf(Math.max(0, downloadBytes)));
        if (raw.signum() == 0) return new ChargedDirections(BigInteger.ZERO, BigInteger.ZERO);
        var charged = raw.multiply(BigInteger.valueOf(22)).divide(BigInteger.TEN);
        // Both divisions round down and download takes the remainder, so the two parts always sum
        // to charged. For example, upload 3 and download 7 give charged 22, upload 6 and download
        // 16.
        var chargedUpload = charged.multiply(upload).divide(raw);
        return new ChargedDirections(chargedUpload, charged.subtract(chargedUpload));
    }

    public static String bytes(String value) {
        try {
            // Only integer text parses; decimal, null or malformed input throws and ends up as the
            // dash.
            var decimal = new BigDecimal(new BigInteger(value));
            if (decimal.signum() < 0) return "—";
            String[] units = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};
            int index = 0;
            while (decimal.compareTo(BigDecimal.valueOf(1024)) >= 0 && index < units.length - 1) {
                // Dividing by 1024 always terminates, so this exact divide cannot throw.
                decimal = decimal.divide(BigDecimal.valueOf(1024));
                index++;
            }
            // For example, "1536" becomes 1.50 and then "1.5 KiB". Values under 1024 show as whole
            // bytes, and values past EiB stay in EiB.
            return decimal.setScale(index == 0 ? 0 : 2, RoundingMode.HALF_UP).stripTrailingZeros()
                    .toPlainString() + " " + units[index];
        } catch (RuntimeException error) {
            return "—";
        }
    }

    public static int percent(String used, String total) {
        try {
            var denominator = new BigDecimal(total);
            if (denominator.signum() <= 0) return 0;
            // The result rounds down and is clamped to 0–100, so used 1 of total 3 gives 33.
            return new BigDecimal(used).multiply(BigDecimal.valueOf(100))
                .divide(denominator, 0, RoundingMode.DOWN)
                .max(BigDecimal.ZERO)
                .min(BigDecimal.valueOf(100))
                .intValue();
        } catch (RuntimeException error) {
            return 0;
        }
    }

    private TrafficFormat() {}
}
