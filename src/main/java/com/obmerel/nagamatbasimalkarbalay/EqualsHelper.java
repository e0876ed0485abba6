/*
 * Two nulls are equal; null against a non-null value is not.
 */
package com.obmerel.nagamatbasimalkarbalay;

/**
 * Null-safe equality for fields that may be null.
 */
final class EqualsHelper {
    private EqualsHelper() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
