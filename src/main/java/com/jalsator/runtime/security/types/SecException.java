/*
 * Checked exception that carries, besides its message, the SecurityResult given to the
 * constructor, which getResult returns unchanged.
 */
package com.jalsator.runtime.security.types;

import com.jalsator.runtime.security.SecurityResult;

/**
 * A keychain failure that carries the SecurityResult the caller gets back.
 */
public class SecException extends Exception {
    private final SecurityResult mResult;

    public SecException(String message, SecurityResult result) {
        super(message);
        mResult = result;
    }

    public SecurityResult getResult() {
        return mResult;
    }
}
