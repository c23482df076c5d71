/*
 * Static helpers that combine field hash codes by repeated multiply-by-31-and-add, with overloads
 * for each mix of int, long, boolean and object fields, and build "Name[a=1, b=2]" strings from a
 * list of field names and values. Long and boolean fields go through Long.hashCode and
 * Boolean.hashCode, objects through Objects.hashCode, so null contributes 0.
 */
package com.evlebex.nativeandroid;

import java.util.Objects;

/** Hash and string helpers following the record contract. */
public final class RecordSupport {
    /**
     * Each step multiplies the running value by 31 and adds the next field's hash, so field order
     * matters; int overflow simply wraps.
     */
    public static int hash(int a, int b, int c, int d, long e, long f) {
        return ((((a * 31 + b) * 31 + c) * 31 + d) * 31 + Long.hashCode(e)) * 31 + Long.hashCode(f);
    }

    public static int hash(int a, int b, int c, int d, long e, Object f) {
        return ((((a * 31 + b) * 31 + c) * 31 + d) * 31 + Long.hashCode(e)) * 31 + Objects.hashCode(f);
    }

    public static int hash(int a, int b, int c, int d, Object e, Object f) {
        return ((((a * 31 + b) * 31 + c) * 31 + d) * 31 + Objects.hashCode(e)) * 31 + Objects.hashCode(f);
    }

    public static int hash(int a, int b, int c, Object d) {
        return ((a * 31 + b) * 31 + c) * 31 + Objects.hashCode(d);
    }

    public static int hash(int a, int b, Object c, Object d) {
        return ((a * 31 + b) * 31 + Objects.hashCode(c)) * 31 + Objects.hashCode(d);
    }

    public static int hash(int a, long b, long c, long d, long e) {
        return (((a * 31 + Long.hashCode(b)) * 31 + Long.hashCode(c)) * 31 + Long.hashCode(d)) * 31
                + Long.hashCode(e);
    }

    public static int hash(int a, long b, Object c) {
        return (a * 31 + Long.hashCode(b)) * 31 + Objects.hashCode(c);
    }

    public static int hash(int a, long b, Object c, Object d) {
        return ((a * 31 + Long.hashCode(b)) * 31 + Objects.hashCode(c)) * 31 + Objects.hashCode(d);
    }

    /**
     * hash(1, "x") is 1 * 31 + 120 = 151.
     */
    public static int hash(int a, Object b) {
        return a * 31 + Objects.hashCode(b);
    }

    public static int hash(int a, Object b, Object c, Object d) {
        return ((a * 31 + Objects.hashCode(b)) * 31 + Objects.hashCode(c)) * 31 + Objects.hashCode(d);
    }

    public static int hash(long a, long b, Object c, Object d) {
        return ((Long.hashCode(a) * 31 + Long.hashCode(b)) * 31 + Objects.hashCode(c)) * 31 + Objects.hashCode(d);
    }

    public static int hash(long a, Object b) {
        return Long.hashCode(a) * 31 + Objects.hashCode(b);
    }

    public static int hash(long a, Object b, Object c) {
        return (Long.hashCode(a) * 31 + Objects.hashCode(b)) * 31 + Objects.hashCode(c);
    }

    public static int hash(long a, Object b, Object c, Object d, Object e) {
        return (((Long.hashCode(a) * 31 + Objects.hashCode(b)) * 31 + Objects.hashCode(c)) * 31
                + Objects.hashCode(d)) * 31 + Objects.hashCode(e);
    }

    /**
     * Two nulls give 0.
     */
    public static int hash(Object first, Object second) {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static int hash(Object a, Object b, Object c) {
        return (Objects.hashCode(a) * 31 + Objects.hashCode(b)) * 31 + Objects.hashCode(c);
    }

    /**
     * Boolean.hashCode is 1231 for true and 1237 for false, so hash(true, 0L) is 1231 * 31 + 0 =
     * 38161.
     */
    public static int hash(boolean a, long b) {
        return Boolean.hashCode(a) * 31 + Long.hashCode(b);
    }

    public static int hash(boolean a, long b, long c, Object d) {
        return ((Boolean.hashCode(a) * 31 + Long.hashCode(b)) * 31 + Long.hashCode(c)) * 31 + Objects.hashCode(d);
    }

    public static int hash(boolean a, Object b) {
        return Boolean.hashCode(a) * 31 + Objects.hashCode(b);
    }

    public static int hash(boolean a, Object b, Object c, Object d, Object e, Object f, Object g, Object h,
            Object i) {
        return (((((((Boolean.hashCode(a) * 31 + Objects.hashCode(b)) * 31 + Objects.hashCode(c)) * 31
                + Objects.hashCode(d)) * 31 + Objects.hashCode(e)) * 31 + Objects.hashCode(f)) * 31
                + Objects.hashCode(g)) * 31 + Objects.hashCode(h)) * 31 + Objects.hashCode(i);
    }

    public static int hash(boolean a, boolean b, int c, int d, int e, int f, Object g, Object h, Object i) {
        return (((((((Boolean.hashCode(a) * 31 + Boolean.hashCode(b)) * 31 + c) * 31 + d) * 31 + e) * 31 + f) * 31
                + Objects.hashCode(g)) * 31 + Objects.hashCode(h)) * 31 + Objects.hashCode(i);
    }

    public static int hash(boolean a, boolean b, int c, int d, Object e) {
        return (((Boolean.hashCode(a) * 31 + Boolean.hashCode(b)) * 31 + c) * 31 + d) * 31 + Objects.hashCode(e);
    }

    /**
     * Field names come from a semicolon list paired by index with values, so values needs at least
     * as many entries: names "id;name" with values {5, "a"} for a class named Sample give
     * "Sample[id=5, name=a]".
     */
    public static String recordString(Object[] values, Class<?> recordClass, String fields) {
        // Splitting "" would yield one empty name, so an empty list is handled here and prints
        // "Sample[]".
        String[] names = fields.length() == 0 ? new String[0] : fields.split(";");
        StringBuilder result = new StringBuilder();
        result.append(recordClass.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            result.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) result.append(", ");
        }
        return result.append("]").toString();
    }
}
