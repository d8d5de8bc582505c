/*
 * Implements every ObjectChangeListener callback with an empty body, so a subclass can override
 * only the ones it needs.
 */
package com.calrovio.core;

public class ObjectChangeMonitor implements ObjectChangeListener {
	@Override
	public void objectSaved(StoredObject object, TransactionControl transactionControl) {
	}

	@Override
	public void objectDeleted(StoredObject object, TransactionControl transactionControl) {
	}

	@Override
	public void objectCommitted(StoredObject object) {
	}

	@Override
	public void objectRolledback(StoredObject object) {
	}
}
