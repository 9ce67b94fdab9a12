/*
 * One public long, 0 until the callee sets it.
 */
package com.jalsator.runtime.security.types;

/**
 * Out parameter of SecDatabase.insert: receives the row id of the new item.
 */
public class SecRefHolder {
    public long reference;
}
