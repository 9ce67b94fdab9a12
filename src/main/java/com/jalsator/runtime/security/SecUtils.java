/*
 * Static helpers for the keychain code: one turns raw bytes into lower-case hex text, and the
 * others read a flag or test a fixed value in the string-keyed maps, looking entries up by the
 * key's name.
 */
package com.jalsator.runtime.security;

import java.util.Map;

public class SecUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lower-case hex digits per byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends a negative byte, so the mask keeps only the high four bits:
            // for -85 (0xAB), -85 >> 4 is -6, and -6 & 0x0f is 10, which gives 'a'.
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * The Boolean value of key in map, or defaultValue when there is none.
     */
    public static boolean getOrDefault(SecKeyConstant key, Map<String, Object> map, boolean defaultValue) {
        Object value = map.get(key.name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return defaultValue;
    }

    /**
     * True if the value of key in map is value.
     */
    public static boolean checkValueForKey(Map<String, Object> map, SecKeyConstant key, SecValueConstant value) {
        // A missing key gives null, and equals on null is false, so an absent entry never matches.
        return value.name.equals(map.get(key.name));
    }
}
