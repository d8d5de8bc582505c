/*
 * A unit of work over one connection from its TransactionHandler. Stored objects report their
 * changes through changed(), which keeps the first id and version of each object. commit() writes
 * a core.TranLog row, commits, closes the connection and marks the objects saved. rollback()
 * undoes the database work and restores each object. Either call ends the transaction, after which
 * getConnection() refuses further use.
 */
package com.calrovio.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A database transaction: saves, deletes and links go through its connection at once, commit()
 * makes them permanent and logs the transaction in core.TranLog.
 */
public class Transaction implements TransactionControl {

	private final TransactionManager tm;
	private final TransactionHandler handler;
	private final Id id;
	private boolean active = true;
	// each object saved or deleted, with its id and version before
	private final ArrayList<StoredObject> objects = new ArrayList<StoredObject>();
	/**
	 * Runs parallel to objects: entry i holds {id, version} for objects.get(i).
	 */
	private final ArrayList<Id[]> before = new ArrayList<Id[]>();

	/**
	 * A transaction without a transaction manager.
	 */
	public Transaction() throws Exception {
		this(null, new TransactionHandler(), 0);
	}

	public Transaction(TransactionManager tm, TransactionHandler handler, int optionNumber) throws Exception {
		this.tm = tm;
		this.handler = handler;
		// Takes a new id from the database at construction, and that id becomes the TranLog row
		// id.
		id = Database.get().nextId();
	}

	public Id getId() {
		return id;
	}

	public boolean isActive() {
		return active;
	}

	Connection getConnection() throws SQLException {
		// Once commit or rollback has run, any further database access through this transaction
		// fails.
		if (!active)
			throw new SQLException("Transaction " + id + " is over");
		return handler.getConnection();
	}

	void changed(StoredObject object, Id objectId, Id version) {
		// Compares by identity and keeps only the first report, so the stored id and version are
		// those from before the transaction touched the object.
		for (StoredObject o: objects)
			if (o == object)
				return;
		objects.add(object);
		before.add(new Id[] { objectId, version });
	}

	public void commit() throws Exception {
		Connection c = getConnection();
		// The log row is written in the same connection as the changes, so it commits or rolls
		// back with them. Its status starts at 0, and TransactionHandler.authorize sets it to 1.
		PreparedStatement p = c.prepareStatement("INSERT INTO core.TranLog(Id,SystemUser,TranTime,Status) VALUES(?,?,?,0)");
		p.setBigDecimal(1, id.get());
		// Without a transaction manager, the log records user 0.
		p.setBigDecimal(2, tm == null ? java.math.BigDecimal.ZERO : tm.getUser().getId().get());
		p.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		p.executeUpdate();
		// The database commit comes before end() and the notifications, so an exception here
		// leaves the transaction active and no object marked saved.
		c.commit();
		end();
		for (int i = 0; i < objects.size(); i++) {
			StoredObject o = objects.get(i);
			Id version = before.get(i)[1];
			// Each object is told its version from before this transaction, or an empty array when
			// it had none.
			o.saved(version == null ? new Id[0] : new Id[] { version });
			StoredObject.changed(o, null, StoredObject.COMMITTED);
		}
	}

	public void rollback() {
		try {
			// The rollback is skipped when the transaction has already ended. A failure is only
			// logged, and the objects below are restored anyway.
			if (active)
				handler.getConnection().rollback();
		} catch (SQLException e) {
			StoredObject.logger.warning(e.getMessage());
		}
		end();
		// Restores in reverse order of first change, using the id and version recorded before the
		// transaction.
		for (int i = objects.size() - 1; i >= 0; i--) {
			StoredObject o = objects.get(i);
			o.restore(before.get(i)[0], before.get(i)[1]);
			StoredObject.changed(o, null, StoredObject.ROLLEDBACK);
		}
	}

	private void end() {
		active = false;
		// Closing through the handler also drops its connection, so the next getConnection() on
		// that handler opens a new one.
		handler.close();
	}
}
