/*
 * Reads a class's hint bits from StoredObjectUtility.hints and tests them as independent flags:
 * SMALL is bit value 1 and SMALL_LIST is bit value 2.
 */
package com.calrovio.core;

public final class ObjectHint {

    public static final int SMALL = 1;
    public static final int SMALL_LIST = 2;

    public static boolean isSmall(Class<? extends StoredObject> objectClass) {
        return (StoredObjectUtility.hints(objectClass) & SMALL) == SMALL;
    }


    public static boolean isSmallList(Class<? extends StoredObject> objectClass) {
        return (StoredObjectUtility.hints(objectClass) & SMALL_LIST) == SMALL_LIST;
    }

}
