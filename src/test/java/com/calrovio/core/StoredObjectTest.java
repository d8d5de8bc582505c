/*
 * Runs StoredObject's life cycle through Country, a Person subclass, DeviceLayout and Currency:
 * save, read back by id, by condition or as a list, update, delete and roll back. Every change
 * goes through a Transaction from DB.transaction(), and a result is read only after commit or
 * rollback. The last test checks the order in which change events reach a listener, and that the
 * commit appears in the transaction log.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Objects saved, read, versioned and deleted in transactions.
 */
class StoredObjectTest {

	@BeforeAll
	static void start() throws Exception {
		DB.start(Currency.class, Country.class, DeviceLayout.class, Staff.class);
	}

	/**
	 * A subclass kept in its own table, its Person part in Person's.
	 */
	@com.calrovio.core.annotation.Table(name = "Staff")
	public static class Staff extends Person {
		private String role;

		/**
		 * Declares only the column Staff adds; subclassKeepsItsParentRow checks that the inherited
		 * name still reads back through both Staff and Person.
		 */
		public static void columns(Columns columns) {
			columns.add("Role", "char(20)");
		}

		public void setRole(String role) {
			this.role = role;
		}

		public String getRole() {
			return role;
		}
	}

	/**
	 * Every country gets currency 784. The object is returned unsaved so validation tests can
	 * expect save to throw.
	 */
	static Country country(int number, String name, String iso) {
		Country c = new Country();
		c.setCountry(number);
		c.setCurrency(784);
		c.setDescription(name);
		c.setISOCode(iso);
		return c;
	}

	@Test
	void saveReadVersionDelete() throws Exception {
		Transaction t = DB.transaction();
		// The code " ch " is saved as "CH", trimmed and upper-cased, as the read-back at 171
		// shows.
		Country c = country(1, "Switzerland", " ch ");
		c.save(t);
		country(7, "United Kingdom", "GB").save(t);
		t.commit();
		Id id = c.getId();
		assertEquals("CH", StoredObject.get(Country.class, id).getISOCode());
		// Reads by a condition string instead of an id. The list count of 2 assumes no other
		// Country rows were there before this test.
		assertEquals("United Kingdom", StoredObject.get(Country.class, "Country=7").getDescription());
		assertEquals(2, count(StoredObject.list(Country.class)));

		// key attributes are fixed after the first save, others make a new version
		assertThrows(Set_Not_Allowed.class, () -> c.setCountry(2));
		// Unlike the country number, the description may change after the first save. Saving it
		// again keeps the same id and adds a version.
		c.setDescription("Schweiz");
		t = DB.transaction();
		c.save(t);
		t.commit();
		assertEquals("Schweiz", StoredObject.get(Country.class, id).getDescription());
		RawSQL sql = new RawSQL();
		// The count is 2, one row for each saved version under the object's id.
		sql.query("SELECT COUNT(*) FROM D_Country WHERE y_or=?", id.get());
		assertEquals(2, sql.getResult().getInt(1));
		sql.close();

		t = DB.transaction();
		// After the delete, a read by id gives null and the list drops from 2 to 1.
		c.delete(t);
		t.commit();
		assertNull(StoredObject.get(Country.class, id));
		assertEquals(1, count(StoredObject.list(Country.class)));
	}

	@Test
	void subclassKeepsItsParentRow() throws Exception {
		Staff s = new Staff();
		s.setName("Ann");
		s.setRole("Teller");
		Transaction t = DB.transaction();
		s.save(t);
		t.commit();
		Staff read = StoredObject.get(Staff.class, s.getId());
		assertEquals("Ann", read.getName());
		assertEquals("Teller", read.getRole());
		// Reading the same id as a Person still gives the name, so a Staff save also writes a
		// Person row under that id.
		assertEquals("Ann", StoredObject.get(Person.class, s.getId()).getName());
	}

	@Test
	void validationDuplicatesAndRollback() throws Exception {
		Transaction t = DB.transaction();
		// Both saves throw Invalid_Value: the blank description, and the three-letter code ARE
		// where two letters are needed. The transaction can still be used afterwards, as d's save
		// shows.
		assertThrows(Invalid_Value.class, () -> country(3, " ", "AE").save(t));
		assertThrows(Invalid_Value.class, () -> country(3, "Emirates", "ARE").save(t));
		DeviceLayout d = new DeviceLayout();
		d.setName("Desk");
		d.save(t);
		DeviceLayout twin = new DeviceLayout();
		twin.setName("Desk");
		// The second DeviceLayout with the name Desk makes the database reject the row, and twin
		// gets no id.
		assertThrows(Error_Running_SQL.class, () -> twin.save(t));
		assertNull(twin.getId());
		// The rollback also removes d, which saved without error, and clears its id.
		t.rollback();
		assertNull(d.getId());
		assertNull(StoredObject.get(DeviceLayout.class, "Name='Desk'"));
	}

	@Test
	void listenersHooksAndLog() throws Exception {
		ArrayList<String> events = new ArrayList<String>();
		// The listener stays registered for Currency after this test. It records the events in the
		// order they fire.
		StoredObject.addObjectChangeListener(Currency.class, new ObjectChangeMonitor() {
			@Override
			public void objectSaved(StoredObject object, TransactionControl tc) {
				events.add("saved");
			}

			@Override
			public void objectCommitted(StoredObject object) {
				events.add("committed");
			}

			@Override
			public void objectRolledback(StoredObject object) {
				events.add("rolledback");
			}
		});
		// The window runs from a second before to a second after the test, so the commit's log
		// entry falls inside it whatever the clock's resolution.
		Timestamp from = new Timestamp(System.currentTimeMillis() - 1000);
		Transaction t = DB.transaction();
		Currency c = new Currency();
		c.setCurrency(978);
		c.setSymbol("EUR");
		c.save(t);
		t.commit();
		t = DB.transaction();
		// An empty Currency still saves and fires "saved"; its rollback then fires "rolledback"
		// instead of "committed".
		new Currency().save(t);
		t.rollback();
		assertEquals(java.util.List.of("saved", "committed", "saved", "rolledback"), events);

		// The log row's second value is the id of the user who committed, here the master
		// manager's user.
		Query log = StoredObjectUtility.getTransactionLog(DB.master.getUser(), from, new Timestamp(System.currentTimeMillis() + 1000));
		assertTrue(log.hasNext());
		log.next();
		assertEquals(DB.master.getUser().getId(), new Id(log.getValues()[1].toString()));
		log.close();
	}

	/**
	 * Counts by iterating, because list gives only an Iterable.
	 */
	static int count(Iterable<?> objects) {
		int n = 0;
		for (Object o: objects)
			n++;
		return n;
	}
}
