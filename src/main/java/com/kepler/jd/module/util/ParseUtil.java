/*
 * Lenient number parsing: blanks around the number are trimmed, and null, empty, malformed or
 * out-of-range text gives 0, e.g. " 12 " gives 12 and "1.5" gives 0.
 */
package com.kepler.jd.module.util;

public class ParseUtil {

    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
