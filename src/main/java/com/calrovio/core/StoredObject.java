/*
 * Gives stored objects identity, saving, deleting, reading and linking over per-class tables. save
 * writes one row per class level, topmost superclass first, on the caller's transaction and then
 * tells the transaction and the registered listeners. list and its get shortcuts read every
 * matching row into memory and fill new instances through load. Links are ObjectLink rows from one
 * object id to another with an int type. While a save runs on a thread, a thread-local holds its
 * transaction so that checkType reads through that transaction's connection.
 */
package com.calrovio.core;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * An object kept in the database. Each version is a row of D_&lt;Table&gt; (y_or the object id,
 * y_ts the id of the transaction that wrote it, y_pts the version before, y_por the row of the
 * superclass part); the view &lt;Table&gt; shows the live version of each live object. A
 * subclass keeps its superclass part in the superclass's table under the same object id.
 */
public abstract class StoredObject {

	public static Logger logger = Logger.getLogger("com.calrovio.core");

	/**
	 * Event codes passed to changed(); any code other than the first three is treated as a
	 * rollback.
	 */
	static final int SAVED = 0, DELETED = 1, COMMITTED = 2, ROLLEDBACK = 3;

	/**
	 * Parallel lists: the class at index i selects the objects that the listener at index i hears
	 * about, and both change only under the lock on listeners.
	 */
	private static final ArrayList<Class<?>> listenerClasses = new ArrayList<Class<?>>();
	private static final ArrayList<ObjectChangeListener> listeners = new ArrayList<ObjectChangeListener>();

	/**
	 * id stays null until the first save; version is the id of the transaction that wrote the
	 * current row, its y_ts.
	 */
	private Id id, version;
	/**
	 * loading is set only while load fills the object, and inserted and updated only while save
	 * runs.
	 */
	private boolean loading = false, inserted = false, updated = false;
	private Transaction transaction;
	// the transaction whose save runs on this thread: checkType reads through it
	private static final ThreadLocal<Transaction> saving = new ThreadLocal<Transaction>();

	public Id getId() {
		return id;
	}

	/**
	 * The same saved object: of the same class, with the same id (however often it was read).
	 */
	@Override
	public boolean equals(Object another) {
		// An object that was never saved has no id and equals only itself; objects of a class and
		// of its subclass are never equal, even with the same id.
		return another == this || (id != null && another != null && another.getClass() == getClass() && id.equals(((StoredObject) another).id));
	}

	@Override
	public int hashCode() {
		// Falls back to identity before the first save, so the hash changes when save assigns an
		// id, and a new object put in a hash set before saving is not found there afterwards.
		return id == null ? super.hashCode() : id.hashCode();
	}

	/**
	 * True while the object is filled from the database and while it was never saved: key
	 * attributes may be set only then.
	 */
	protected boolean loading() {
		return loading || id == null;
	}

	/**
	 * True while save writes a new object.
	 */
	protected boolean inserted() {
		return inserted;
	}

	/**
	 * True while save writes a new version of an existing object.
	 */
	protected boolean updated() {
		return updated;
	}

	/**
	 * Checks the attributes before a save; subclasses add their checks and call this last.
	 */
	public void validateData() throws Exception {
		// Runs after a subclass's own checks, so those may throw first; a class whose saveAllowed
		// is false can never be saved.
		if (!StoredObjectUtility.classAttribute(this).saveAllowed)
			throw new Invalid_State("Saving " + ObjectDump.getName(this) + " is not allowed");
	}

	public void validate() throws Exception {
		validateData();
	}

	/**
	 * Called once the transaction that saved this object has committed, with the ids of the
	 * versions the save replaced.
	 */
	public void saved(Id[] oldVersionIds) throws Exception {
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) throws Exception {
		this.transaction = transaction;
	}

	/**
	 * Has the listener told of every save and delete of objects of that class (subclasses
	 * included), and of the commit or rollback that follows.
	 */
	public static void addObjectChangeListener(Class<? extends StoredObject> objectClass, ObjectChangeListener listener) {
		synchronized (listeners) {
			// Both lists grow under one lock, which keeps their indexes paired; adding the same
			// listener twice makes it hear each event twice.
			listenerClasses.add(objectClass);
			listeners.add(listener);
		}
	}

	static void changed(StoredObject object, Transaction transaction, int event) {
		synchronized (listeners) {
			// Listeners run in the order they were added, on the calling thread and while the lock
			// is held; isInstance means a listener for a superclass also hears about subclass
			// objects.
			for (int i = 0; i < listeners.size(); i++) {
				if (!listenerClasses.get(i).isInstance(object))
					continue;
				ObjectChangeListener l = listeners.get(i);
				switch (event) {
				case SAVED:
					l.objectSaved(object, transaction);
					break;
				case DELETED:
					l.objectDeleted(object, transaction);
					break;
				case COMMITTED:
					l.objectCommitted(object);
					break;
				default:
					l.objectRolledback(object);
				}
			}
		}
	}

	void restore(Id id, Id version) {
		this.id = id;
		this.version = version;
	}

	/**
	 * Writes a new version of the object, its superclass parts first.
	 */
	public void save(Transaction transaction) throws Exception {
		// Kept so that a failure can restore them; for a new object oldId is null, so the object
		// is unsaved again afterwards.
		Id oldId = id, oldVersion = version;
		inserted = id == null;
		updated = !inserted;
		RawSQL sql = new RawSQL(transaction.getConnection());
		try {
			// Set before validate, so that checkType, when called during validation, reads through
			// this transaction's connection.
			saving.set(transaction);
			validate();
			if (id == null)
				id = Database.get().nextId();
			version = transaction.getId();
			ArrayList<Class<?>> levels = new ArrayList<Class<?>>();
			// Walks up to StoredObject, inserting each class at the front, so the topmost stored
			// superclass comes first: for B extends A, levels is [A, B].
			for (Class<?> c = getClass(); c != StoredObject.class; c = c.getSuperclass())
				levels.add(0, c);
			for (Class<?> level: levels) {
				ColumnDefinitions columns = new ColumnDefinitions();
				StoredObjectUtility.build(level, "columns", columns, false, false);
				StringBuilder names = new StringBuilder("y_or,y_ts,y_pts"), marks = new StringBuilder("?,?,?");
				ArrayList<Object> values = new ArrayList<Object>();
				values.add(id.get());
				values.add(version.get());
				// y_pts holds the replaced version; a first save has none, so it repeats the new
				// version.
				values.add(oldVersion == null ? version.get() : oldVersion.get());
				// Rows below the topmost level point at the superclass row through y_por, which
				// carries the same object id.
				if (level != levels.get(0)) {
					names.append(",y_por");
					marks.append(",?");
					values.add(id.get());
				}
				for (int i = 0; i < columns.size(); i++) {
					names.append(',').append(columns.getName(i));
					marks.append(",?");
					// Each level writes only the columns that its own columns method declares.
					values.add(value(columns.getName(i)));
				}
				sql.query("INSERT INTO D_" + StoredObjectUtility.classAttribute(level.asSubclass(StoredObject.class)).tableName
					+ "(" + names + ") VALUES(" + marks + ")", values.toArray());
			}
		} catch (Exception e) {
			// Only the object's id and version are restored; rows already inserted remain part of
			// the transaction.
			restore(oldId, oldVersion);
			throw e;
		} finally {
			inserted = updated = false;
			saving.remove();
			sql.close();
		}
		// Reached only after every insert has succeeded; the transaction learns the replaced id
		// and version, and then the listeners hear SAVED.
		this.transaction = transaction;
		transaction.changed(this, oldId, oldVersion);
		changed(this, transaction, SAVED);
	}

	// The value of an attribute as it is stored: the id of a referenced object, the storable
	// value of a Storable, the empty value for null
	private Object value(String attribute) throws Exception {
		// A null from the getter is replaced by the empty value for its return type before the Id
		// and Storable cases are tried.
		Method m = StoredObjectUtility.classAttribute(this).getMethod(attribute);
		Object v = m.invoke(this);
		if (v == null)
			v = StoredObjectUtility.emptyValue(m.getReturnType());
		if (v instanceof Id)
			return ((Id) v).get();
		if (v instanceof Storable)
			return ((Storable) v).getStorableValue();
		return v;
	}

	/**
	 * Takes the object out of the live ones (its versions stay) and removes its links.
	 */
	public void delete(Transaction transaction) throws Exception {
		RawSQL sql = new RawSQL(transaction.getConnection());
		try {
			// Needs a saved object, since id.get() is called; links are removed in both
			// directions, from this object and to it.
			sql.query("DELETE FROM R_" + StoredObjectUtility.classAttribute(this).tableName + " WHERE y_or=?", id.get());
			sql.query("DELETE FROM ObjectReference WHERE y_or=?", id.get());
			sql.query("DELETE FROM ObjectLink WHERE FromId=? OR ToId=?", id.get(), id.get());
		} finally {
			sql.close();
		}
		this.transaction = transaction;
		transaction.changed(this, id, version);
		changed(this, transaction, DELETED);
	}

	public void addLink(Transaction transaction, StoredObject link) throws Exception {
		addLink(transaction, link, 0);
	}

	/**
	 * Links the object to this one with a link of that type; an existing link stays as it is.
	 */
	public void addLink(Transaction transaction, StoredObject link, int type) throws Exception {
		RawSQL sql = new RawSQL(transaction.getConnection());
		try {
			// query returns true when a result set came back, and eoq is then true when that set
			// held no row, so the insert runs only for a new link: adding the same link and type
			// twice keeps one row.
			if (sql.query("SELECT 1 FROM ObjectLink WHERE FromId=? AND ToId=? AND Type=?", id.get(), link.id.get(), type) && sql.eoq())
				sql.query("INSERT INTO ObjectLink(FromId,ToId,Type) VALUES(?,?,?)", id.get(), link.id.get(), type);
		} finally {
			sql.close();
		}
	}

	/**
	 * True when the object with that id is linked to this one.
	 */
	public boolean existsLink(Id id) {
		RawSQL sql = new RawSQL();
		try {
			// A never-saved object returns false without running the query; the link type is not
			// checked, so a link of any type counts.
			return this.id != null && sql.query("SELECT 1 FROM ObjectLink WHERE FromId=? AND ToId=?", this.id.get(), id.get()) && !sql.eoq();
		} finally {
			sql.close();
		}
	}

	/**
	 * Refuses an id that does not refer to an object of the class (or a missing one, unless
	 * allowed), as the transaction being saved sees it.
	 */
	protected static void checkType(Id id, Class<? extends StoredObject> objectClass, boolean allowNull) throws Exception {
		// A null id passes only with allowNull, and any other id must match a live object of the
		// class, even with allowNull. Outside a save, saving holds null and the lookup uses a
		// pooled connection.
		if (Id.isNull(id) ? !allowNull : first(list(saving.get(), objectClass, "y_or=?", null, id.get())) == null)
			throw new Invalid_Value(StringUtility.makeLabel(objectClass));
	}

	/**
	 * The first object of the class, or null.
	 */
	public static <T extends StoredObject> T get(Class<T> objectClass) {
		// Ordered by y_or, so the object with the lowest id comes first.
		return first(list(null, objectClass, null, "y_or"));
	}

	public static <T extends StoredObject> T get(Class<T> objectClass, String condition) {
		// No order is given, so the database decides which matching object comes first.
		return first(list(null, objectClass, condition, null));
	}

	public static <T extends StoredObject> T get(Class<T> objectClass, Id id) {
		return id == null ? null : first(list(null, objectClass, "y_or=?", null, id.get()));
	}

	static <T> T first(ObjectIterator<T> objects) {
		return objects.hasNext() ? objects.next() : null;
	}

	public static <T extends StoredObject> ObjectIterator<T> list(Class<T> objectClass) {
		return list(null, objectClass, null, null);
	}

	public static <T extends StoredObject> ObjectIterator<T> list(Class<T> objectClass, String condition) {
		return list(null, objectClass, condition, null);
	}

	/**
	 * The live objects of the class that meet the condition, as the transaction (if any) sees them.
	 */
	static <T extends StoredObject> ObjectIterator<T> list(Transaction transaction, Class<T> objectClass, String condition, String orderBy, Object... values) {
		// Example: Person.class with condition "y_or=?" and one value builds SELECT * FROM its
		// table WHERE y_or=? and binds that value; the condition is pasted into the SQL, so only
		// values go through parameters.
		ClassAttribute<T> ca = StoredObjectUtility.classAttribute(objectClass);
		String s = "SELECT * FROM " + ca.tableName;
		if (condition != null)
			s += " WHERE " + condition;
		if (orderBy != null && orderBy.length() > 0)
			s += " ORDER BY " + orderBy;
		ArrayList<T> objects = new ArrayList<T>();
		RawSQL sql = null;
		try {
			sql = transaction == null ? new RawSQL() : new RawSQL(transaction.getConnection());
			sql.query(s, values);
			// Every row is read and turned into an object before the connection is closed, so the
			// returned iterator holds no database resources.
			for (; !sql.eoq(); sql.skip())
				objects.add(load(ca, sql.getResult()));
		} catch (Error_Running_SQL e) {
			throw e;
		} catch (Exception e) {
			throw new SORuntimeException(s, e);
		} finally {
			if (sql != null)
				sql.close();
		}
		return ObjectIterator.create(objects);
	}

	private static <T extends StoredObject> T load(ClassAttribute<T> ca, ResultSet rs) throws Exception {
		T object = ca.objectClass.getDeclaredConstructor().newInstance();
		StoredObject o = object;
		// Set first so that setters of key attributes accept values while filling, and cleared in
		// finally even when a setter throws.
		o.loading = true;
		try {
			o.id = new Id(rs.getBigDecimal("y_or"));
			o.version = new Id(rs.getBigDecimal("y_ts"));
			// attributes and setMethods are parallel arrays: the column named attributes[i] goes
			// to setMethods[i].
			for (int i = 0; i < ca.attributes.length; i++)
				StoredObjectUtility.executeRaw(ca.setMethods[i], object, rs.getObject(ca.attributes[i]));
		} finally {
			o.loading = false;
		}
		return object;
	}

	public <T extends StoredObject> ObjectIterator<T> listLinks(Class<T> objectClass) {
		return listLinks(null, 0, objectClass, null, null);
	}

	public <T extends StoredObject> ObjectIterator<T> listLinks(Class<T> objectClass, String condition) {
		return listLinks(null, 0, objectClass, condition, null);
	}

	public <T extends StoredObject> ObjectIterator<T> listLinks(int type, Class<T> objectClass) {
		return listLinks(null, type, objectClass, null, null);
	}

	/**
	 * Selects the objects whose id is the target of a link from a given id with a given type; its
	 * two marks are bound to this object's id and the type, in that order.
	 */
	private static final String LINKED = "y_or IN (SELECT ToId FROM ObjectLink WHERE FromId=? AND Type=?)";

	/**
	 * The objects of the class linked to this one with links of that type.
	 */
	public <T extends StoredObject> ObjectIterator<T> listLinks(Transaction transaction, int type, Class<T> objectClass, String condition, String orderBy) {
		// A never-saved object has no links, so an empty result is returned without a query.
		if (id == null)
			return ObjectIterator.create();
		// The condition goes in parentheses so that an OR inside it cannot escape the link test.
		return list(transaction, objectClass, condition == null ? LINKED : LINKED + " AND (" + condition + ")", orderBy, id.get(), type);
	}

	/**
	 * The columns (attribute paths, as buildSQL takes them) of the linked objects, with headers.
	 */
	public <T extends StoredObject> Query queryLinks(Transaction transaction, int type, Class<T> objectClass, String columns, String condition, String orderBy) {
		String c = "T." + LINKED + (condition == null ? "" : " AND (" + condition + ")");
		String s = StoredObjectUtility.buildSQL(StoredObjectUtility.classAttribute(objectClass), columns, c, orderBy == null ? "" : orderBy, true, false, true);
		try {
			RawSQL sql = transaction == null ? new RawSQL() : new RawSQL(transaction.getConnection());
			sql.query(s, id == null ? null : id.get(), type);
			// The RawSQL stays open on its connection until the caller closes the returned Query.
			return new Query(sql);
		} catch (java.sql.SQLException e) {
			throw new Error_Running_SQL(s, e);
		}
	}
}
