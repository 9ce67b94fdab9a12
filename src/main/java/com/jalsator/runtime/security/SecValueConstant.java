/*
 * Enum that pairs each Security framework value constant with the string it is carried as in
 * keychain maps, so SecUtils.checkValueForKey can compare a map entry against a constant's name.
 */
package com.jalsator.runtime.security;

/**
 * The fixed values some keys accept. name is the string native code puts in the maps, the value of
 * the Security framework constant of the same name.
 */
public enum SecValueConstant {
    kSecMatchLimitOne("m_LimitOne"),
    kSecMatchLimitAll("m_LimitAll"),

    kSecClassGenericPassword("genp"),
    kSecClassInternetPassword("inet"),
    kSecClassCertificate("cert"),
    kSecClassKey("keys"),
    kSecClassIdentity("idnt"),

    kSecAttrAccessibleWhenUnlocked("ak"),
    kSecAttrAccessibleAfterFirstUnlock("ck"),
    kSecAttrAccessibleAlways("dk"),
    kSecAttrAccessibleWhenPasscodeSetThisDeviceOnly("akpu"),
    kSecAttrAccessibleWhenUnlockedThisDeviceOnly("aku"),
    kSecAttrAccessibleAfterFirstUnlockThisDeviceOnly("cku"),
    kSecAttrAccessibleAlwaysThisDeviceOnly("dku");

    /**
     * Matched against map entries with equals, so it must equal, character for character, the
     * string the map holds.
     */
    public final String name;

    SecValueConstant(String name) {
        this.name = name;
    }
}
