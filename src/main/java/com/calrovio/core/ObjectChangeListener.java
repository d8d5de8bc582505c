/*
 * Callbacks for saves and deletes made under a TransactionControl, and for commits and rollbacks
 * of an object.
 */
package com.calrovio.core;

public interface ObjectChangeListener {
	public void objectSaved(StoredObject object, TransactionControl transactionControl);

	public void objectDeleted(StoredObject object, TransactionControl transactionControl);

	public void objectCommitted(StoredObject object);

	public void objectRolledback(StoredObject object);
}
