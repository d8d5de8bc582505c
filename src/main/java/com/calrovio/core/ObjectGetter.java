package com.calrovio.core;

/**
 * Interface for classes which can give their Object and its id.
 */

public interface ObjectGetter
{
    public StoredObject getObject();
    public Id getObjectId();
}
