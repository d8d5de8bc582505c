package com.calrovio.core;

/**
 * Marks the transaction that object changes are reported under.
 */
public interface TransactionControl {}
