/*
 * Holds two untyped objects fixed at construction, so callers must cast what they read back.
 */
package com.prinolix.cmx.android.network.models;

public class ObjectPair {

    private final Object obj1;
    private final Object obj2;

    public ObjectPair(final Object obj1, final Object obj2) {
        this.obj1 = obj1;
        this.obj2 = obj2;
    }

    public Object getObj1() {
        return obj1;
    }

    public Object getObj2() {
        return obj2;
    }
}
