/*
 * Holds two strings fixed at construction; the pair has no equals or hashCode of its own.
 */
package com.prinolix.cmx.android.network.models;

public class StringPair {

    private final String string1;
    private final String string2;

    public StringPair(final String string1, final String string2) {
        this.string1 = string1;
        this.string2 = string2;
    }

    public String getString1() {
        return string1;
    }

    public String getString2() {
        return string2;
    }
}
