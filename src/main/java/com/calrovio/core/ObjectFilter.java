package com.calrovio.core;

/**
 Provides method for testing various predicates on Objects.
 */

public interface ObjectFilter<T extends StoredObject> {
    /**
     Test if @p so matches the predicate.

     @param so the Object to test
     @return the result of the test
     */
    public boolean accept(T so);
}
