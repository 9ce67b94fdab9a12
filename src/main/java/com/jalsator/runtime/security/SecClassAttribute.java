/*
 * Describes which key constants each item class accepts and how they are checked when items are
 * stored. Each entry pairs a constant with a required flag and an optional fallback value. The
 * three static tables cover generic passwords, internet passwords and certificates. The database
 * layer takes one of them as its attribute list to validate input, bind columns and build match
 * clauses. At insertion, the required entries also form the key used to detect duplicate items.
 */
package com.jalsator.runtime.security;

import static com.jalsator.runtime.security.SecKeyConstant.*;

public class SecClassAttribute {
    /**
     * Named flags, so each table row reads as required or optional instead of a bare boolean.
     */
    private static final boolean REQUIRED = true, OPTIONAL = false;
    public final SecKeyConstant constant;
    public final boolean required;
    /**
     * Fallback used only when a required key is missing at insertion. Null means there is none, so
     * the item is rejected instead of filled in.
     */
    public final Object defaultValue;
    /**
     * Builds an entry with no fallback, so a required entry made this way must be supplied at
     * insertion.
     */
    public SecClassAttribute(SecKeyConstant constant, boolean required) {
        this(constant, required, null);
    }
    public SecClassAttribute(SecKeyConstant constant, boolean required, Object defaultValue) {
        this.constant = constant;
        this.required = required;
        this.defaultValue = defaultValue;
    }

    public final static SecClassAttribute[] GENERIC_PASSWORD_ATTRIBUTES;
    public final static SecClassAttribute[] INTERNET_PASSWORD_ATTRIBUTES;
    public final static SecClassAttribute[] CERT_ATTRIBUTES;

    static {
        // Account and service are required but default to an empty string, so a generic password
        // inserted without them is stored with empty strings instead of being rejected.
        GENERIC_PASSWORD_ATTRIBUTES = new SecClassAttribute[]{
                new SecClassAttribute(kSecAttrAccount, REQUIRED, ""),
                new SecClassAttribute(kSecAttrService, REQUIRED, ""),
                new SecClassAttribute(kSecAttrCreationDate, OPTIONAL),
                new SecClassAttribute(kSecAttrModificationDate, OPTIONAL),
                new SecClassAttribute(kSecAttrAccessGroup, OPTIONAL),
                new SecClassAttribute(kSecAttrAccessible, OPTIONAL),
                new SecClassAttribute(kSecAttrComment, OPTIONAL),
                new SecClassAttribute(kSecAttrCreator, OPTIONAL),
                new SecClassAttribute(kSecAttrDescription, OPTIONAL),
                new SecClassAttribute(kSecAttrGeneric, OPTIONAL),
                new SecClassAttribute(kSecAttrIsInvisible, OPTIONAL),
                new SecClassAttribute(kSecAttrIsNegative, OPTIONAL),
                new SecClassAttribute(kSecAttrLabel, OPTIONAL),
                new SecClassAttribute(kSecAttrType, OPTIONAL),
                new SecClassAttribute(kSecValueData, OPTIONAL)
        };
        // Same shape as the generic table, but keyed by account and server, again with
        // empty-string fallbacks. It adds network fields such as path, port and protocol.
        INTERNET_PASSWORD_ATTRIBUTES = new SecClassAttribute[]{
                new SecClassAttribute(kSecAttrAccount, REQUIRED, ""),
                new SecClassAttribute(kSecAttrServer, REQUIRED, ""),
                new SecClassAttribute(kSecAttrCreationDate, OPTIONAL),
                new SecClassAttribute(kSecAttrModificationDate, OPTIONAL),
                new SecClassAttribute(kSecAttrAccessGroup, OPTIONAL),
                new SecClassAttribute(kSecAttrAccessible, OPTIONAL),
                new SecClassAttribute(kSecAttrAuthenticationType, OPTIONAL),
                new SecClassAttribute(kSecAttrComment, OPTIONAL),
                new SecClassAttribute(kSecAttrCreator, OPTIONAL),
                new SecClassAttribute(kSecAttrDescription, OPTIONAL),
                new SecClassAttribute(kSecAttrIsInvisible, OPTIONAL),
                new SecClassAttribute(kSecAttrIsNegative, OPTIONAL),
                new SecClassAttribute(kSecAttrLabel, OPTIONAL),
                new SecClassAttribute(kSecAttrPath, OPTIONAL),
                new SecClassAttribute(kSecAttrPort, OPTIONAL),
                new SecClassAttribute(kSecAttrProtocol, OPTIONAL),
                new SecClassAttribute(kSecAttrSecurityDomain, OPTIONAL),
                new SecClassAttribute(kSecAttrType, OPTIONAL),
                new SecClassAttribute(kSecValueData, OPTIONAL)
        };
        // Certificate type, issuer, serial number and access group are required with no fallback,
        // so inserting a certificate that lacks any of them returns a parameter error.
        CERT_ATTRIBUTES = new SecClassAttribute[]{
                new SecClassAttribute(kSecAttrCertificateType, REQUIRED),
                new SecClassAttribute(kSecAttrIssuer, REQUIRED),
                new SecClassAttribute(kSecAttrSerialNumber, REQUIRED),
                new SecClassAttribute(kSecAttrCreationDate, OPTIONAL),
                new SecClassAttribute(kSecAttrModificationDate, OPTIONAL),
                new SecClassAttribute(kSecAttrCertificateEncoding, OPTIONAL),
                new SecClassAttribute(kSecAttrSubject, OPTIONAL),
                new SecClassAttribute(kSecAttrSubjectKeyID, OPTIONAL),
                new SecClassAttribute(kSecAttrPublicKeyHash, OPTIONAL),
                new SecClassAttribute(kSecAttrAccessGroup, REQUIRED),
                new SecClassAttribute(kSecAttrAccessible, OPTIONAL),
                new SecClassAttribute(kSecAttrLabel, OPTIONAL),
        };
    }
}
