/*
 * Names of the keychain item table and a two-way lookup between item attribute keys and the
 * columns that store them. ALL_COLUMNS lists the table's columns in order, while a static block
 * fills a key-to-column map and a column-to-key map through one put helper. This keeps the two
 * maps exact inverses. Both maps are written only during class initialization, so lookups
 * afterwards only read them. A key or column without a pair yields null from the lookups rather
 * than an exception.
 */
package com.jalsator.runtime.security;

import java.util.HashMap;
import java.util.Map;

import static com.jalsator.runtime.security.SecKeyConstant.*;

/**
 * The columns of the keychain database, as SecDatabase.MySqliteDBHelper creates them.
 */
public final class SecurityTables {

    /**
     * Private constructor: the class only groups nested names and is never instantiated.
     */
    private SecurityTables() {
    }

    /**
     * Groups the names that belong to the items table; Columns holds its column list and lookups.
     */
    public static final class Items {

        private Items() {
        }

        /**
         * Loaded on first use, so the static block below has filled both maps before any lookup
         * runs.
         */
        public static final class Columns {

            private Columns() {
            }

            /**
             * Every column of SecItems, in CREATE TABLE order.
             */
            public static final String[] ALL_COLUMNS = {
                    "_ID", "attr_class", "attr_owner", "attr_accessgroup", "attr_accessible",
                    "attr_creationdate", "attr_modificationdate", "attr_description", "attr_comment",
                    "attr_creator", "attr_type", "attr_label", "attr_isinvisible", "attr_isnegative",
                    "attr_account", "attr_service", "attr_generic", "attr_securitydomain", "attr_server",
                    "attr_protocol", "attr_authenticationtype", "attr_port", "attr_path", "attr_subject",
                    "attr_issuer", "attr_serialnumber", "attr_subjectkeyid", "attr_publickeyhash",
                    "attr_certificatetype", "attr_certificateencoding", "attr_keyclass",
                    "attr_applicationlabel", "attr_ispermanent", "attr_applicationtag", "attr_keytype",
                    "attr_keysizeinbits", "attr_effectivekeysize", "attr_canencrypt", "attr_candecrypt",
                    "attr_canderive", "attr_cansign", "attr_canverify", "attr_canwrap", "attr_canunwrap",
                    "attr_synchronizable", "attr_synchronizableany", "attr_accesscontrol", "data"
            };

            /**
             * The column of each key that has one. _ID and attr_owner hold no key.
             */
            private static final Map<SecKeyConstant, String> COLUMN_FOR_CONSTANT = new HashMap<>();
            /**
             * Inverse of COLUMN_FOR_CONSTANT; put is the only writer, which keeps the two in step.
             */
            private static final Map<String, SecKeyConstant> CONSTANT_FOR_COLUMN = new HashMap<>();

            /**
             * Writes both directions at once. A column or constant passed twice would overwrite
             * one entry and leave the other map pointing at the old pair, so every pair below must
             * be unique.
             */
            private static void put(SecKeyConstant constant, String column) {
                COLUMN_FOR_CONSTANT.put(constant, column);
                CONSTANT_FOR_COLUMN.put(column, constant);
            }

            static {
                // One pair per attribute column of ALL_COLUMNS except _ID and attr_owner. A new
                // column needs an entry in both that array and this block, or lookups for it
                // return null.
                put(kSecClass, "attr_class");
                put(kSecAttrAccessGroup, "attr_accessgroup");
                put(kSecAttrAccessible, "attr_accessible");
                put(kSecAttrCreationDate, "attr_creationdate");
                put(kSecAttrModificationDate, "attr_modificationdate");
                put(kSecAttrDescription, "attr_description");
                put(kSecAttrComment, "attr_comment");
                put(kSecAttrCreator, "attr_creator");
                put(kSecAttrType, "attr_type");
                put(kSecAttrLabel, "attr_label");
                put(kSecAttrIsInvisible, "attr_isinvisible");
                put(kSecAttrIsNegative, "attr_isnegative");
                put(kSecAttrAccount, "attr_account");
                put(kSecAttrService, "attr_service");
                put(kSecAttrGeneric, "attr_generic");
                put(kSecAttrSecurityDomain, "attr_securitydomain");
                put(kSecAttrServer, "attr_server");
                put(kSecAttrProtocol, "attr_protocol");
                put(kSecAttrAuthenticationType, "attr_authenticationtype");
                put(kSecAttrPort, "attr_port");
                put(kSecAttrPath, "attr_path");
                put(kSecAttrSubject, "attr_subject");
                put(kSecAttrIssuer, "attr_issuer");
                put(kSecAttrSerialNumber, "attr_serialnumber");
                put(kSecAttrSubjectKeyID, "attr_subjectkeyid");
                put(kSecAttrPublicKeyHash, "attr_publickeyhash");
                put(kSecAttrCertificateType, "attr_certificatetype");
                put(kSecAttrCertificateEncoding, "attr_certificateencoding");
                put(kSecAttrKeyClass, "attr_keyclass");
                put(kSecAttrApplicationLabel, "attr_applicationlabel");
                put(kSecAttrIsPermanent, "attr_ispermanent");
                put(kSecAttrApplicationTag, "attr_applicationtag");
                put(kSecAttrKeyType, "attr_keytype");
                put(kSecAttrKeySizeInBits, "attr_keysizeinbits");
                put(kSecAttrEffectiveKeySize, "attr_effectivekeysize");
                put(kSecAttrCanEncrypt, "attr_canencrypt");
                put(kSecAttrCanDecrypt, "attr_candecrypt");
                put(kSecAttrCanDerive, "attr_canderive");
                put(kSecAttrCanSign, "attr_cansign");
                put(kSecAttrCanVerify, "attr_canverify");
                put(kSecAttrCanWrap, "attr_canwrap");
                put(kSecAttrCanUnwrap, "attr_canunwrap");
                put(kSecAttrSynchronizable, "attr_synchronizable");
                put(kSecAttrSynchronizableAny, "attr_synchronizableany");
                put(kSecAttrAccessControl, "attr_accesscontrol");
                // The item's data is stored in the last column, "data", which alone has no attr_
                // prefix.
                put(kSecValueData, "data");
            }

            /**
             * The key stored in columnName, or null if the column holds none.
             */
            public static SecKeyConstant getConstantForColumnName(String columnName) {
                // For example, "attr_account" gives kSecAttrAccount, while "_ID" or an unknown
                // name gives null.
                return CONSTANT_FOR_COLUMN.get(columnName);
            }

            /**
             * The column that stores constant, or null if it has none.
             */
            public static String getColumnNameForConstant(SecKeyConstant constant) {
                // For example, kSecAttrPort gives "attr_port"; a key never passed to put gives
                // null.
                return COLUMN_FOR_CONSTANT.get(constant);
            }
        }
    }
}
