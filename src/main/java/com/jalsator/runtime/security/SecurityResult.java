/*
 * Enum of the OSStatus codes a keychain call can end with, with a lookup from a raw code back to
 * its constant.
 */
package com.jalsator.runtime.security;

/**
 * The status of a keychain call. Each code is the Security framework's OSStatus number, which is
 * what crosses the binder and reaches native code.
 */
public enum SecurityResult {
    SUCCESS(0),
    PARAM(-50),
    AUTH_FAILED(-25293),
    DUPLICATE_ITEM(-25299),
    ITEM_NOT_FOUND(-25300),
    INTERNAL_COMPONENT(-2070),
    IO(-36);

    public final int code;

    SecurityResult(int code) {
        this.code = code;
    }

    /**
     * Maps a code back to its value. An unknown code becomes INTERNAL_COMPONENT, never null.
     */
    public static SecurityResult fromCode(int code) {
        // Linear scan of values(); every code in the list is distinct, so at most one constant can
        // match, for example -25300 gives ITEM_NOT_FOUND.
        for (SecurityResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return INTERNAL_COMPONENT;
    }
}
