/*
 * Keeps random HmacSHA1 secret keys by alias in a password-protected KeyStore file in the app's
 * files directory. initialize must succeed before any getKey call, because it builds the in-memory
 * store that getKey reads and writes. A missing alias gets a new key, which is added and written
 * back to the file. I/O failures come back as SecurityResult.IO and crypto failures as
 * INTERNAL_COMPONENT.
 */
package com.jalsator.runtime.security;

import android.content.Context;
import android.util.Log;

import com.jalsator.runtime.security.types.SecException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Secret keys by alias, kept in a key-store file under the app's files. A key is made at random the
 * first time its alias is asked for and stays the same afterwards, across restarts.
 */
public class SecKeyStore {

    private static final String TAG = "jalsator";

    /**
     * KeyGenerator uses this algorithm for every new key.
     */
    private static final String KEY_ALGORITHM = "HmacSHA1";

    /**
     * The file lives in the app's private files; the password only satisfies the key-store format.
     */
    private static final char[] PASSWORD = "jalsator".toCharArray();

    /**
     * Only the path is built here; the file itself is first written by getKey.
     */
    private final File mFile;
    /**
     * Stays null until initialize succeeds; getKey refuses to run while it is null.
     */
    private KeyStore mKeyStore;

    public SecKeyStore(Context context, String fileName) {
        mFile = new File(context.getFilesDir(), fileName);
    }

    /**
     * Loads the key-store file, or starts an empty store when there is none yet.
     */
    public void initialize() throws SecException {
        try {
            // The platform's default type is used both to read and to write the file, so both
            // sides always agree on the format.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            if (mFile.exists()) {
                InputStream in = new FileInputStream(mFile);
                try {
                    keyStore.load(in, PASSWORD);
                } finally {
                    in.close();
                }
            } else {
                // Loading null makes an empty store in memory, and no file exists until the first
                // key is made.
                keyStore.load(null, PASSWORD);
            }
            // Set only after a successful load, so a failed initialize leaves the earlier value in
            // place.
            mKeyStore = keyStore;
        } catch (IOException e) {
            Log.e(TAG, "Failed to load key store " + mFile, e);
            throw new SecException("Failed to load key store", SecurityResult.IO);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Failed to load key store " + mFile, e);
            throw new SecException("Failed to load key store", SecurityResult.INTERNAL_COMPONENT);
        }
    }

    /**
     * The key for alias. A new key is saved to the file before it is returned.
     */
    public SecretKey getKey(String alias) throws SecException {
        if (mKeyStore == null) {
            throw new SecException("Key store not initialized", SecurityResult.INTERNAL_COMPONENT);
        }
        KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(PASSWORD);
        try {
            // An alias that is absent gives null, which fails the instanceof test and leads to a
            // new key, as does an entry of another kind, which setEntry then replaces.
            KeyStore.Entry entry = mKeyStore.getEntry(alias, protection);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }

            SecretKey key = KeyGenerator.getInstance(KEY_ALGORITHM).generateKey();
            mKeyStore.setEntry(alias, new KeyStore.SecretKeyEntry(key), protection);
            // FileOutputStream truncates the file, and the whole store is rewritten each time a
            // key is added.
            OutputStream out = new FileOutputStream(mFile);
            try {
                mKeyStore.store(out, PASSWORD);
            } finally {
                out.close();
            }
            return key;
        } catch (IOException e) {
            Log.e(TAG, "Failed to save key store " + mFile, e);
            throw new SecException("Failed to save key store", SecurityResult.IO);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Failed to get key " + alias, e);
            throw new SecException("Failed to get key", SecurityResult.INTERNAL_COMPONENT);
        }
    }
}
