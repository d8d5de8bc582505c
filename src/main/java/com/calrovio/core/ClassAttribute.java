/*
 * Holds what the core knows of one stored class: its names, the reflected setters and getters of
 * its attributes, and the metadata read from its static methods. The attributes array lists the
 * inherited attributes before the class's own, which start at aIndex. getParent walks up the chain
 * of stored superclasses. loadMetaData fills the metadata fields, each from the class's static
 * no-argument method of the same name, with a default when the class has none. howBig counts the
 * class's live objects in its R_ table.
 */
package com.calrovio.core;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * What the core knows of a stored class: its row in ClassInfo, its attributes with their
 * setters and getters, and the metadata its static methods give (hints(), links(),
 * protectedColumns(), displayColumns(), searchColumns(), browseColumns(), browseOrder(),
 * statusUI()).
 */
public class ClassAttribute<T extends StoredObject> {

	Class<T> objectClass;
	String moduleName;
	String tableName;
	int family;
	boolean saveAllowed;
	/**
	 * Position in attributes where this class's own attributes start; those before it are
	 * inherited.
	 */
	int aIndex;
	Method[] setMethods;
	Method[] getMethods;
	String[] attributes;
	boolean[] writeAllowed;
	/**
	 * -1 until loadMetaData runs, which sets it to the class's hints() or 0.
	 */
	int hints = -1;
	int statusUI;
	StringList displayColumns, searchColumns, protectedColumns, browseColumns, links;
	String browseOrder;

	/**
	 * The superclass's, or null for a direct subclass of StoredObject.
	 */
	public ClassAttribute<?> getParent() {
		Class<?> superclass = objectClass.getSuperclass();
		// Recurses through StoredObjectUtility, so each superclass's ClassAttribute comes from the
		// same lookup.
		return superclass == StoredObject.class ? null : StoredObjectUtility.classAttribute(superclass.asSubclass(StoredObject.class));
	}

	/**
	 * The class's own attributes, without the inherited ones.
	 */
	public String[] getAttributes() {
		return Arrays.copyOfRange(attributes, aIndex, attributes.length);
	}

	/**
	 * The getter of the stored value: getXId for a reference attribute X, getX otherwise.
	 */
	public Method getMethod(String attributeName) throws NoSuchMethodException {
		Method m = objectClass.getMethod("get" + attributeName);
		// A getter returning a stored object is a reference only when its name is among the
		// attributes. Otherwise the plain getter is kept, so for an attribute X this gives getXId,
		// but a non-attribute getY stays getY.
		if (StoredObject.class.isAssignableFrom(m.getReturnType()) && Arrays.asList(attributes).contains(attributeName))
			return objectClass.getMethod("get" + attributeName + "Id");
		return m;
	}

	public void loadMetaData() {
		Object v = meta("statusUI");
		// A class without statusUI() gets 0.
		statusUI = v == null ? 0 : (Integer) v;
		protectedColumns = list("protectedColumns");
		links = list("links");
		displayColumns = list("displayColumns");
		// Without displayColumns(), every attribute is displayed, inherited ones included.
		if (displayColumns == null)
			displayColumns = new StringList(attributes);
		searchColumns = list("searchColumns");
		browseColumns = list("browseColumns");
		// Null when the class has no browseOrder().
		browseOrder = (String) meta("browseOrder");
		v = meta("hints");
		hints = v == null ? 0 : (Integer) v;
	}

	private StringList list(String name) {
		// The static method must return a String array; any other type fails the cast here,
		// outside meta's wrapping.
		String[] list = (String[]) meta(name);
		return list == null ? null : new StringList(list);
	}

	// The value of the class's static method of that name, null when it has none
	private Object meta(String name) {
		try {
			// Only a public no-argument method is found, and invoke(null) requires it to be
			// static.
			return objectClass.getMethod(name).invoke(null);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			// Any other failure, including one thrown by the method itself, is wrapped with the
			// class and the method called.
			throw new SOClassError(objectClass, name + "()", e);
		}
	}

	/**
	 * The number of live objects of the class.
	 */
	public int howBig() {
		// R_ tables hold one row per live object, so the count is the number of live objects.
		RawSQL sql = new RawSQL("SELECT COUNT(*) FROM R_" + tableName);
		try {
			sql.execute();
			return sql.getResult().getInt(1);
		} catch (java.sql.SQLException e) {
			throw new Error_Running_SQL(sql.getSQL(), e);
		} finally {
			// The statement is closed even when the query fails.
			sql.close();
		}
	}
}
