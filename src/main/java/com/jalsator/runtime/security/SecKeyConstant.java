/*
 * Lists the keychain dictionary keys. Each key pairs its short map key with the Java type of its
 * value and with whether it is an attribute, and it may also carry a fixed set of allowed
 * SecValueConstant values. Code that checks a request looks a key up by name in the request map
 * and can test its value against keyValues with checkKeyValue.
 */
package com.jalsator.runtime.security;

import com.jalsator.runtime.security.types.SecDate;

import static com.jalsator.runtime.security.SecValueConstant.*;

/**
 * The keys of the keychain maps. name is the map key native code uses, the value of the Security
 * framework constant of the same name; clazz is the Java type of its value, matching the column
 * that stores it. Only attributes (isAttribute) take part in matching. Keys with keyValues accept
 * only those values.
 */
public enum SecKeyConstant {
    /**
     * Five classes are accepted here, but SecService maps only generic password, internet password
     * and certificate to a column set; the other values end with PARAM.
     */
    kSecClass("class", String.class, true, kSecClassGenericPassword, kSecClassInternetPassword, kSecClassCertificate, kSecClassKey, kSecClassIdentity),
    kSecAttrAccessGroup("agrp", String.class, true),
    /**
     * Only these seven accessibility values are accepted.
     */
    kSecAttrAccessible("pdmn", String.class, true, kSecAttrAccessibleWhenUnlocked, kSecAttrAccessibleAfterFirstUnlock, kSecAttrAccessibleAlways, kSecAttrAccessibleWhenPasscodeSetThisDeviceOnly, kSecAttrAccessibleWhenUnlockedThisDeviceOnly, kSecAttrAccessibleAfterFirstUnlockThisDeviceOnly, kSecAttrAccessibleAlwaysThisDeviceOnly),
    /**
     * Dates are held as SecDate objects, not as strings or numbers.
     */
    kSecAttrCreationDate("cdat", SecDate.class, true),
    kSecAttrModificationDate("mdat", SecDate.class, true),
    kSecAttrDescription("desc", String.class, true),
    kSecAttrComment("icmt", String.class, true),
    kSecAttrCreator("crtr", Long.class, true),
    kSecAttrType("type", Long.class, true),
    kSecAttrLabel("labl", String.class, true),
    kSecAttrIsInvisible("invi", Boolean.class, true),
    kSecAttrIsNegative("nega", Boolean.class, true),
    kSecAttrAccount("acct", String.class, true),
    kSecAttrService("svce", String.class, true),
    /**
     * Raw bytes, unlike the String attributes around it.
     */
    kSecAttrGeneric("gena", byte[].class, true),
    kSecAttrSecurityDomain("sdmn", String.class, true),
    kSecAttrServer("srvr", String.class, true),
    kSecAttrProtocol("ptcl", String.class, true),
    kSecAttrAuthenticationType("atyp", Long.class, true),
    kSecAttrPort("port", Long.class, true),
    kSecAttrPath("path", String.class, true),
    kSecAttrSubject("subj", byte[].class, true),
    kSecAttrIssuer("issr", byte[].class, true),
    kSecAttrSerialNumber("slnr", byte[].class, true),
    kSecAttrSubjectKeyID("skid", byte[].class, true),
    kSecAttrPublicKeyHash("pkhh", byte[].class, true),
    kSecAttrCertificateType("ctyp", Long.class, true),
    kSecAttrCertificateEncoding("cenc", Long.class, true),
    kSecAttrKeyClass("kcls", String.class, true),
    kSecAttrApplicationLabel("klbl", String.class, true),
    kSecAttrIsPermanent("perm", Boolean.class, true),
    kSecAttrApplicationTag("atag", byte[].class, true),
    // The framework uses the same key for kSecAttrKeyType and kSecAttrType.
    kSecAttrKeyType("type", Long.class, true),
    kSecAttrKeySizeInBits("bsiz", Long.class, true),
    kSecAttrEffectiveKeySize("esiz", Long.class, true),
    kSecAttrCanEncrypt("encr", Boolean.class, true),
    kSecAttrCanDecrypt("decr", Boolean.class, true),
    kSecAttrCanDerive("drve", Boolean.class, true),
    kSecAttrCanSign("sign", Boolean.class, true),
    kSecAttrCanVerify("vrfy", Boolean.class, true),
    kSecAttrCanWrap("wrap", Boolean.class, true),
    kSecAttrCanUnwrap("unwp", Boolean.class, true),
    /**
     * Unimplemented has only a private constructor and nothing here creates one, so its use as
     * clazz serves only to mark the key.
     */
    kSecAttrSynchronizable("sync", Unimplemented.class, true),
    kSecAttrSynchronizableAny("syna", Unimplemented.class, true),
    kSecAttrAccessControl("accc", Unimplemented.class, true),

    /**
     * Not an attribute: it holds the item's payload bytes and takes no part in matching.
     */
    kSecValueData("v_Data", byte[].class, false),

    /**
     * These four flags choose what a query returns; SecService also reads them after an insert.
     */
    kSecReturnData("r_Data", Boolean.class, false),
    kSecReturnAttributes("r_Attributes", Boolean.class, false),
    kSecReturnRef("r_Ref", Boolean.class, false),
    kSecReturnPersistentRef("r_PersistentRef", Boolean.class, false),

    /**
     * Only the names of kSecMatchLimitOne or kSecMatchLimitAll are allowed.
     */
    kSecMatchLimit("m_Limit", String.class, false, kSecMatchLimitOne, kSecMatchLimitAll),
    // A long[] of row ids.
    kSecMatchItemList("m_ItemList", long[].class, false);

    /**
     * The type of keys the keychain accepts but does not store.
     */
    public static final class Unimplemented {
        private Unimplemented() {
        }
    }

    public final String name;
    public final Class<?> clazz;
    public final boolean isAttribute;
    /**
     * The allowed values, or null when any value of clazz is allowed.
     */
    public final SecValueConstant[] keyValues;

    /**
     * Leaves keyValues null, which means any value of clazz is allowed.
     */
    SecKeyConstant(String name, Class<?> clazz, boolean isAttribute) {
        this.name = name;
        this.clazz = clazz;
        this.isAttribute = isAttribute;
        this.keyValues = null;
    }

    /**
     * The varargs array is kept as given; only kSecClass, kSecAttrAccessible and kSecMatchLimit
     * are declared through this constructor.
     */
    SecKeyConstant(String name, Class<?> clazz, boolean isAttribute, SecValueConstant... keyValues) {
        this.name = name;
        this.clazz = clazz;
        this.isAttribute = isAttribute;
        this.keyValues = keyValues;
    }

    /**
     * True if value is the name of one of keyValues.
     */
    public boolean checkKeyValue(Object value) {
        // Requires keyValues to be non-null. The value is compared with each constant's name
        // string, so only a String equal to that name passes; passing a SecValueConstant itself,
        // or any other type, gives false.
        for (SecValueConstant keyValue : keyValues) {
            if (keyValue.name.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
