/*
 * Links StoredObject subclasses to their rows in the ClassInfo and ModuleInfo tables and caches
 * one ClassAttribute per class and per family number. It also writes SQL scripts that create,
 * check, alter, drop and reindex each class's D_, R_ and S_ tables and views, rewrites dotted
 * column paths into joined SELECT statements, builds reflective getter chains and typed setter
 * calls, and opens the database session from a Properties set. classAttribute(Class) is the hub:
 * most public methods call it first, and it uses build() to run the static "columns", "indices",
 * "constraints" and "readOnlyColumns" methods that each class in the hierarchy declares. The two
 * static Hashtables are shared caches that are filled only after a class resolves fully.
 */
package com.calrovio.core;

import com.calrovio.core.annotation.Column;
import com.calrovio.core.annotation.Module;
import com.calrovio.core.annotation.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public final class StoredObjectUtility {

	/**
	 * Class names that buildSQL treats as typed values: a column path ending in "Contact.X" is
	 * rewritten to a "$Contact#X" marker, which is later replaced by a subselect through
	 * ObjectLink.
	 */
	private static String[] typedValues = {"Contact","BusinessContact"};

	/**
	 * Cache keyed by the Java class; entries are added only at the very end of
	 * classAttribute(Class), so a resolution that throws leaves no entry and is retried on the
	 * next call.
	 */
	private static Hashtable<Class<?>,ClassAttribute<?>> classAttributes =
		new Hashtable<Class<?>,ClassAttribute<?>>();
		
	/**
	 * Cache keyed by family number, filled in the same step as classAttributes, so both maps
	 * always share the same ClassAttribute instances.
	 */
	private static Hashtable<Integer,ClassAttribute<?>> familyAttributes =
		new Hashtable<Integer,ClassAttribute<?>>();
		
	/**
	 * Calls the static method functionName declared directly on c (getDeclaredMethod, so inherited
	 * ones are not seen) with parameter as its only argument. With buildRecursively the superclass
	 * call happens first, so the class nearest StoredObject contributes first and each subclass
	 * appends after it; StoredObject itself ends the recursion and is never invoked.
	 */
	protected static void build(Class<?> c, String functionName, Object parameter, boolean canSkip, boolean buildRecursively) {
		if (c.equals(StoredObject.class))
			return;
		if (buildRecursively)
			build(c.getSuperclass(),functionName,parameter,canSkip,buildRecursively);
		try {
			try {
				// A ColumnNames argument is matched by its concrete class; any other argument is
				// matched by the first interface it implements, so the target static method must
				// declare that interface as its parameter type.
				if (parameter instanceof ColumnNames)
					c.getDeclaredMethod(functionName,parameter.getClass()).invoke(null,parameter);
				else
					c.getDeclaredMethod(functionName,parameter.getClass().getInterfaces()[0]).invoke(null,parameter);
			} catch (NoSuchMethodException nsme) {
				// Only a missing method is tolerated; an exception thrown by the invoked method
				// still reaches the outer catch and becomes SOClassError.
				if (canSkip)
					return;
				throw nsme;
			}
		} catch (Exception e) {
			throw new SOClassError(c,"Building '" + functionName + "' methods",e);
		}
	}

	/**
	 * Resolves a family number to its ClassAttribute: cache first, otherwise the class name stored
	 * in ClassInfo is loaded through JavaClassLoader and passed to classAttribute(Class), which
	 * fills both caches.
	 */
	@SuppressWarnings("unchecked")
	public static ClassAttribute<? extends StoredObject> classAttribute(int family) {
		ClassAttribute<? extends StoredObject> ca = familyAttributes.get(family);
		if (ca != null)
			return ca;
		RawSQL sql = new RawSQL("SELECT ClassName FROM ClassInfo WHERE Family=" + family);
		sql.execute();
		String className = null;
		try {
			// No ClassInfo row for this family gives null rather than an exception; the finally
			// block still closes the query.
			if (sql.eoq())
				return null;
			className = sql.getResult().getString(1).trim();
		} catch (SQLException e) {
			sql.logWarnings(e);
		} finally {
			sql.close();
		}
		try {
			// An unknown class name is turned into an unchecked SORuntimeException.
			return classAttribute(JavaClassLoader.getLogic(className));
		} catch (ClassNotFoundException e) {
			throw new SORuntimeException("Class not found: " + className);
		}
	}

	/**
	 * Accepts only a non-empty run of lowercase ASCII letters: "sales" passes, while "Sales",
	 * "sales2" and "" fail.
	 */
	private static boolean isModuleName(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 'a' || c > 'z')
				return false;
		}
		return true;
	}

	/**
	 * Like isModuleName but also allows '-' and the empty string, because a module derived from
	 * the package name gets an empty jar name; null is rejected.
	 */
	private static boolean isJarName(String s) {
		if (s == null)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '-' && (c < 'a' || c > 'z'))
				return false;
		}
		return true;
	}

	private static boolean isTableName(String s) {
		if (s == null || s.length() == 0)
			return false;
		char c = s.charAt(0);
		if (c < 'A' || c > 'Z')
			return false;
		for (int i = 1; i < s.length(); i++) {
			c = s.charAt(i);
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z'))
				return false;
		}
		return true;
	}

	/**
	 * Returns 0 when classAttribute returns null, which happens when the ClassInfo query raises an
	 * SQLException.
	 */
	public static <T extends StoredObject> int family(Class<T> objectClass) {
		ClassAttribute<T> ca = classAttribute(objectClass);
		return ca == null ? 0 : ca.family;
	}

	/**
	 * Uses the runtime class, so an instance of a subclass gets the subclass's attributes, not
	 * those of the declared type.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends StoredObject> ClassAttribute<T> classAttribute(T object) {
		return classAttribute((Class<T>)object.getClass());
	}

	/**
	 * Returns the cached attributes, or reads the ClassInfo row for the class; when there is no
	 * row the class is registered first and the method calls itself again to read the row it just
	 * inserted.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends StoredObject> ClassAttribute<T> classAttribute(Class<T> objectClass) {
		ClassAttribute<T> ca = (ClassAttribute<T>)classAttributes.get(objectClass);
		if (ca != null)
			return ca;
		RawSQL sql = new RawSQL("SELECT ModuleName,TableName,Family,SaveAllowed FROM ClassInfo WHERE ClassName='" + objectClass.getName() + "'");
		try {
			sql.execute();
			// First time this class is seen: derive package, table, module and family, insert a
			// ClassInfo row, then recurse so the normal path below builds the attributes.
			if (sql.eoq()) {
				// Get the package detail for this class
				Package pack = JavaPackage.getPackage(objectClass);
				String packName;
				// Without a Package object the package name is taken from the class name by
				// cutting the last segment, e.g. "a.b.Invoice" gives "a.b".
				if (pack == null) {
					packName = objectClass.getName();
					packName = packName.substring(0,packName.lastIndexOf('.'));
				} else
					packName = pack.getName();
				// Get the table name for this class
				String tableName = null;
				Table table = objectClass.getAnnotation(Table.class);
				// With no @Table or an empty name the simple class name is the table name;
				// explicit names must pass isTableName or SOClassError is thrown.
				if (table == null || table.name().length() == 0) {
					// Get it from the class name
					tableName = objectClass.getName();
					tableName = tableName.substring(tableName.lastIndexOf('.') + 1);
				} else {
					tableName = table.name();
					if (!isTableName(tableName))
						throw new SOClassError(objectClass,"Retrieve table name",null);
				}
				// Assign a family and save information on the new class
				boolean core = packName.startsWith("com.calrovio.core");
				if (core && !packName.equals("com.calrovio.core"))
					throw new Design_Error("Invalid core package");
				// Gets module name and and jar name
				String moduleName = null;
				sql.execute("SELECT ModuleName FROM ModuleInfo WHERE PackageName='" + packName + "'");
				// The first class seen from a package registers its module. A @Module annotation
				// on the package wins; otherwise the last package segment becomes the module with
				// an empty jar name, e.g. package "x.y.sales" gives module "sales". A dotless
				// package without the annotation leaves moduleName null, which isModuleName
				// rejects.
				if (sql.eoq()) {
					String jarName = null;
					Module module = null;
					// Try to get the ModuleName from the Package
					if (pack != null)
						module = pack.getAnnotation(Module.class);
					if (module == null && packName.indexOf('.') > 0) {
						moduleName = packName.substring(packName.lastIndexOf('.') + 1);
						jarName = "";
					}
					// Try to get the ModuleName from the Module attribute
					if (module != null) {
						moduleName  = module.moduleName();
						jarName = module.jarName();
					}
					if (!isModuleName(moduleName) || !isJarName(jarName))
						throw new Design_Error("Package definition error for package '" + packName + "'");
					sql.execute("INSERT INTO ModuleInfo(PackageName,ModuleName,JarName) VALUES('" + packName + "','" + moduleName + "','" + jarName + "')");
				} else
					moduleName = sql.getResult().getString(1).trim();
				// Check for a family number already assigned to this table
				int family = 0;
				// A family number already recorded for this table name in ObjectReferenceType is
				// reused; 0 means none is recorded and a new one is assigned.
				sql.execute("SELECT y_type FROM ObjectReferenceType WHERE y_objectname='" + tableName + "'");
				if (!sql.eoq())
					family = sql.getResult().getInt(1);
				if (family == 0) {
					// Assign a new family number
					if (core) {
						sql.execute("SELECT Family FROM ClassInfo WHERE Family<100 ORDER BY Family");
						if (!sql.eoq()) {
							family++;
							while (!sql.eoq() && sql.getResult().getInt(1) == family) {
								sql.skip();
								family++;
							}
						} else
							family = 1;
					} else {
						// Other classes get 101 when none above 100 exist yet, otherwise the
						// current maximum plus one, so new families only grow.
						sql.execute("SELECT 1 FROM ClassInfo WHERE Family>100");
						if (sql.eoq())
							family = 101;
						else {
							sql.execute("SELECT Max(Family) FROM ClassInfo WHERE Family>100");
							family = sql.getResult().getInt(1) + 1;
						}
					}
				}
				sql.execute("INSERT INTO ClassInfo(ModuleName,TableName,ClassName,Family) VALUES('" +
					moduleName + "','" + tableName + "','" + objectClass.getName() + "'," + family + ")");
				// The query is closed before the recursive call, which opens its own query and
				// finds the row just inserted.
				sql.close();
				return classAttribute(objectClass);
			}
			ca = new ClassAttribute<T>();
			ca.objectClass = objectClass;
			ResultSet rs = sql.getResult();
			ca.moduleName = rs.getString(1).trim();
			ca.tableName = rs.getString(2).trim();
			ca.family = rs.getInt(3);
			ca.saveAllowed = rs.getBoolean(4);
			// Inherited columns are collected first (whole superclass chain), and their count is
			// stored as aIndex; the class's own columns follow, so own attributes occupy indices
			// from aIndex upward.
			Attributes attrs = new Attributes();
			build(objectClass.getSuperclass(),"columns",attrs,false,true);
			ca.aIndex = attrs.size();
			build(objectClass,"columns",attrs,false,false);
			ca.setMethods = new Method[attrs.size()];
			ca.attributes = new String[attrs.size()];
			// Candidate setters are public void set* methods with one parameter that is neither a
			// StoredObject nor a Storable. When an overload taking Object exists, only that
			// overload is kept, e.g. setName(String) is dropped if setName(Object) also exists.
			ArrayList<Method> methods = new ArrayList<Method>();
			for (Method m: objectClass.getMethods()) {
				if (m.getName().startsWith("set") && m.getReturnType() == void.class) {
					Class<?> pc[] = m.getParameterTypes();
					if (pc.length == 1 && !StoredObject.class.isAssignableFrom(pc[0]) && !Storable.class.isAssignableFrom(pc[0])) {
						if (pc[0] != Object.class) {
							try {
								objectClass.getMethod(m.getName(),Object.class);
								// skip if there's another method with Object as parameter with the same name
								continue;
							} catch (NoSuchMethodException e) {}
						}
						methods.add(m);
					}
				}
			}
			// Attributes and setMethods are index-aligned; getMethod removes each match from the
			// list so one setter can never be claimed by two attributes.
			for (int i = 0; i < ca.attributes.length; i++) {
				ca.attributes[i] = attrs.getName(i);
				try {
					ca.setMethods[i] = getMethod(methods,"set" + ca.attributes[i]);
				} catch (Exception e) {
					throw new SOClassError(objectClass,e);
				}
			}
			// The list is reused for getters. Each attribute gets getX, followed by getXId when X
			// or its array component type is a StoredObject, so getMethods can be longer than
			// attributes and is not index-aligned with it: attributes [Name, Customer] give
			// [getName, getCustomer, getCustomerId].
			methods.clear();
			for (int i = 0; i < ca.attributes.length; i++) {
				Method m;
				try {
					// A null argument list here means a getter with no parameters.
					m = objectClass.getMethod("get" + ca.attributes[i],null);
				} catch (NoSuchMethodException nsme) {
					throw new SOClassError(objectClass,"Error = \"Method not found 'get" + ca.attributes[i] + "'");
				}
				methods.add(m);
				Class<?> c = m.getReturnType();
				Class<?> cc = c.getComponentType();
				if (cc != null)
					c = cc;
				if (StoredObject.class.isAssignableFrom(c)) {
					try {
						methods.add(objectClass.getMethod("get" + ca.attributes[i] + "Id",null));
					} catch (NoSuchMethodException nsme) {
						throw new SOClassError(objectClass,"Error = \"Method not found 'get" + ca.attributes[i] + "Id'");
					}
				}
			}
			ca.getMethods = new Method[methods.size()];
			for (int i = 0; i < ca.getMethods.length; i++)
				ca.getMethods[i] = methods.get(i);
			// readOnlyColumns is optional on every class in the hierarchy; when none are declared
			// writeAllowed stays null.
			ColumnNames cn = new ColumnNames();
			build(objectClass,"readOnlyColumns",cn,true,true);
			ArrayList<String> roc = cn.list();
			if (roc.size() > 0) {
				ca.writeAllowed = new boolean[ca.attributes.length];
				int i = 0;
				for (String t: ca.attributes)
					ca.writeAllowed[i++] = !roc.contains(t);
				i = 0;
				for (boolean wa: ca.writeAllowed)
					if (!wa)
						i++;
				// The number of false entries differs from the read-only list size only when a
				// listed name is not an attribute or a name is listed twice; the loop then looks
				// for a name absent from attributes and throws for it, while duplicates alone
				// pass.
				if (i != roc.size()) {
					for (String t: roc) {
						for (i = 0; i < ca.attributes.length; i++)
							if (ca.attributes[i].equals(t))
								break;
						if (i == ca.attributes.length)
							throw new SOClassError(objectClass,"Error = \"Read only attribute not found '" + t + "'");
					}
				}
			}
			// Both caches are updated together and only after every setter and getter was found.
			classAttributes.put(objectClass,ca);
			familyAttributes.put(ca.family,ca);
			return ca;
		} catch (SQLException e) {
			// On an SQL failure the warning is logged and null is returned with nothing cached.
			sql.logWarnings(e);
			return null;
		} finally {
			sql.close();
		}
	}

	private static Method getMethod(ArrayList<Method> methods, String name) throws Exception {
		Method found = null;
		boolean multiple = false;
		for (Method m: methods) {
			if (m.getName().equals(name)) {
				if (found == null)
					found = m;
				else if (found.isAnnotationPresent(Column.class)) {
					if (m.isAnnotationPresent(Column.class))
						throw new Exception("Ambiguous method '" + name + "'");
				} else if (m.isAnnotationPresent(Column.class))
					found = m;
				else
					multiple = true;
			}
		}
		if (found == null)
			throw new Exception("Method '" + name + "' not found");
		// The chosen method leaves the list so a later attribute of the same name cannot take it
		// again.
		methods.remove(found);
		if (multiple == true && !found.isAnnotationPresent(Column.class))
			throw new Exception("Ambiguous method '" + name + "'");
		return found;
	}

	/**
	 * Builds a script for only the S_ lookup tables of a class. The CREATE TABLE is emitted inside
	 * an SQL comment followed by a print, so running the script leaves table creation to the
	 * operator, while the value rows are upserted by code.
	 */
	public static String[] createSDDL(Class<? extends StoredObject> objectClass, String dbname) {
		String vdbname = null;
		// A null dbname, or one equal to the current database ignoring case, means no views are
		// written into a second database.
		if (dbname != null) {
			vdbname = Database.get().database();
			if (dbname.equalsIgnoreCase(vdbname))
				vdbname = null;
		}
		String group = "sogroup";
		ArrayList<String> sv = new ArrayList<String>();
		ValueDef vd = new ValueDef(objectClass);
		ColumnDefinitions colDef = new ColumnDefinitions();
		build(objectClass,"columns",colDef,false,false);
		for (int i = 0; i < vd.getCount(); i++) {
			sv.add("/*\nCREATE TABLE S_" + vd.getTableName(i) + "(\n" +
				"  Code int NOT NULL PRIMARY KEY,\n" +
				"  Value char(30) NOT NULL,\n" +
				")\n*/\nprint 'Uncomment the above if needed'");
			sv.add("GRANT INSERT,UPDATE ON S_" + vd.getTableName(i) + " TO " + group);
			sv.add("GRANT SELECT ON S_" + vd.getTableName(i) + " TO public");
			try {
				// The static values method takes no arguments; any failure skips the value rows
				// silently but the view statements below are still emitted.
				String[] values = (String[]) vd.getMethod(i).invoke(null,(Object[])null);
				int k = 0;
				for (String t: values) {
					// The array index is the Code: values[0] is stored as Code 0, values[1] as
					// Code 1, and so on.
					sv.add("IF EXISTS (SELECT * FROM S_" + vd.getTableName(i) + " WHERE Code=" + k + ")\n" +
						"   UPDATE S_" + vd.getTableName(i) + " SET Value='" + StringUtility.escape(t,'\'') + "' WHERE Code=" + k + "\n" +
						"ELSE\n" +
						"   INSERT INTO S_" + vd.getTableName(i) + "(Code,Value) VALUES(" + k + ",'" + StringUtility.escape(t,'\'') + "')");
					k++;
				}
			} catch (Exception e) {}
			if (vdbname != null) {
				sv.add(Database.get().dbswitchSQL(vdbname));
				sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='S_" + vd.getTableName(i) + "' and type='V')\n" +
					"   DROP VIEW S_" + vd.getTableName(i) + "\n");
				sv.add("CREATE VIEW S_" + vd.getTableName(i) + " AS SELECT * FROM " + dbname + "..S_" + vd.getTableName(i));
				sv.add("GRANT INSERT,UPDATE ON S_" + vd.getTableName(i) + " TO " + group);
				sv.add("GRANT SELECT ON S_" + vd.getTableName(i) + " TO public");
				sv.add(Database.get().dbswitchSQL(dbname));
			}
		}
		return StringUtility.toArray(sv);
	}

	/**
	 * Builds the full creation script: S_ lookup tables, the versioned D_ table, the current-row
	 * R_ table, grants, indexes, the insert trigger and a view that joins the class with all
	 * ancestors. When the physical database differs from the current one, tables go into the
	 * physical database and same-named views in the current database point at them.
	 */
	public static String[] createDDL(Class<? extends StoredObject> objectClass) {
		String dbname = Database.get().pdatabase();
		String vdbname = Database.get().database();
		if (dbname.equalsIgnoreCase(vdbname))
			vdbname = null;
		String group = "sogroup";
		ArrayList<String> sv = new ArrayList<String>();
		ValueDef vd = new ValueDef(objectClass);
		ClassAttribute<?> ca = classAttribute(objectClass);
		ColumnDefinitions colDef = new ColumnDefinitions();
		build(objectClass,"columns",colDef,false,false);
		IndexDefinitions indexDef = new IndexDefinitions();
		build(objectClass,"indices",indexDef,true,false);
		// Every statement that follows runs in the physical database until a view section switches
		// away and back.
		if (vdbname != null) {
			// The detail table is stored in a separate database
			sv.add(Database.get().dbswitchSQL(dbname));
		}
		for (int i = 0; i < vd.getCount(); i++) {
			sv.add("CREATE TABLE S_" + vd.getTableName(i) + "(\n" +
				"  Code int NOT NULL PRIMARY KEY,\n" +
				"  Value char(30) NOT NULL,\n)\n");
			sv.add("GRANT INSERT,UPDATE ON S_" + vd.getTableName(i) + " TO " + group);
			sv.add("GRANT SELECT ON S_" + vd.getTableName(i) + " TO public");
			try {
				String[] values = (String[]) vd.getMethod(i).invoke(null,(Object[])null);
				int k = 0;
				for (String t: values) {
					sv.add("INSERT INTO S_" + vd.getTableName(i) + "(Code,Value) VALUES(" + k + ",'" + StringUtility.escape(t,'\'') + "')");
					k++;
				}
			} catch (Exception e) {}
			if (vdbname != null) {
				sv.add(Database.get().dbswitchSQL(vdbname));
				sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='S_" + vd.getTableName(i) + "' and type='V')\n" +
					"   DROP VIEW S_" + vd.getTableName(i) + "\n");
				sv.add("CREATE VIEW S_" + vd.getTableName(i) + " AS SELECT * FROM " + dbname + "..S_" + vd.getTableName(i));
				sv.add("GRANT INSERT,UPDATE ON S_" + vd.getTableName(i) + " TO " + group);
				sv.add("GRANT SELECT ON S_" + vd.getTableName(i) + " TO public");
				sv.add(Database.get().dbswitchSQL(dbname));
			}
		}
		// D_ keeps every version of an object keyed by (y_or, y_ts); y_pts names the previous
		// version through the self foreign key added below, and y_por links to the parent class's
		// R_ row when the class has a parent ClassAttribute.
		String sn =
			"CREATE TABLE D_" + ca.tableName + " (\n" +
			"  y_or " + Database.get().idType() + " NOT NULL,\n" +
			"  y_ts " + Database.get().idType() + " NOT NULL,\n" +
			"  y_pts " + Database.get().idType() + " NOT NULL,\n";
		ClassAttribute<?> pca = ca.getParent();
		if (pca != null) {
			sn += "  y_por " + Database.get().idType() + " NOT NULL REFERENCES R_" + pca.tableName + "(y_or),\n";
		}

		// Only the class's own columns go into its D_ table; inherited columns live in the
		// ancestors' D_ tables and are reached through y_por.
		for (int i = 0; i < colDef.size(); i++)
			sn += "  " + colDef.getName(i) + " " + colDef.getType(i) + " NOT NULL,\n";
		ArrayList<ReferencePair> references = new ArrayList<ReferencePair>();
		build(references,ca);
		// A foreign key is added for each getter returning a StoredObject, using the getter name
		// without "get" as the column; abstract target classes and @Table(base=true) targets get
		// none.
		for (ReferencePair rp: references) {
			if (Modifier.isAbstract(rp.objectClass.getModifiers()))
				continue;
			Table table = rp.objectClass.getAnnotation(Table.class);
			if (table!= null && table.base())
				continue;
			ClassAttribute<?> rca = classAttribute(rp.objectClass);
			sn += "  FOREIGN KEY(" + rp.column + ") REFERENCES R_" + rca.tableName + "(y_or),\n";
		}
		sn += "  FOREIGN KEY(y_or, y_pts) REFERENCES D_" + ca.tableName + "(y_or, y_ts),\n";
		for (int i = 0; i < vd.getCount(); i++)
			sn += "  FOREIGN KEY(" + vd.getFieldName(i) + ") REFERENCES S_" + vd.getTableName(i) + "(Code),\n";
		Constraints constraints = new Constraints();
		build(objectClass,"constraints",constraints,true,false);
		for (String con: constraints.list())
			sn += "  " + con + ",\n";
		sn += "  PRIMARY KEY(y_or, y_ts)\n)\n";
		sv.add(sn);
		// R_ holds one row per object with its current y_ts, plus any key columns, and refers back
		// to the matching D_ version.
		sn = "CREATE TABLE R_" + ca.tableName + " (\n" +
			"  y_or " + Database.get().idType() + " PRIMARY KEY,\n" +
			"  y_ts " + Database.get().idType() + " NOT NULL,\n";
		// Each unique index column must be one of this class's own columns so its SQL type can be
		// looked up; an unknown name throws SOClassError.
		ArrayList<String[]> uKeys = indexDef.getUniqueColumns();
		ArrayList<String[]> uKeyTypes = null;
		String[] aKey;
		String[] aKeyType;
		if (uKeys.size() > 0) {
			uKeyTypes = new ArrayList<String[]>();
			for (String[] uKey: uKeys) {
				String[] uKeyType = new String[uKey.length];
				for (int j = 0; j < uKey.length; j++) {
					for (int i = 0; i < colDef.size(); i++) {
						if (colDef.getName(i).equals(uKey[j])) {
							uKeyType[j] = colDef.getType(i);
							break;
						}
					}
					if (uKeyType[j] == null)
						throw new SOClassError(objectClass,"DDL - Unique Index Definition");
				}
				uKeyTypes.add(uKeyType);
			}
		}
		// Key columns are both added to R_ and typed for the trigger; they must also be own
		// columns.
		aKey = indexDef.getKeyColumns();
		aKeyType = null;
		if (aKey.length > 0) {
			aKeyType = new String[aKey.length];
			for (int j = 0; j < aKey.length; j++) {
				for (int i = 0; i < colDef.size(); i++) {
					if (colDef.getName(i).equals(aKey[j])) {
						aKeyType[j] = colDef.getType(i);
						sn += "  " + aKey[j] + " " + aKeyType[j] + " NOT NULL,\n";
						break;
					}
				}
				if (aKeyType[j] == null)
					throw new SOClassError(objectClass,"DDL - Reference Index Definition");
			}
		}
		sn += "  FOREIGN KEY(y_or, y_ts) REFERENCES D_" + ca.tableName + "(y_or, y_ts)\n)\n";
		sv.add(sn);
		sv.add("GRANT INSERT, DELETE ON D_" + ca.tableName + " TO " + group + "\n");
		sv.add("GRANT DELETE ON R_" + ca.tableName + " TO " + group + "\n");
		sv.add("GRANT SELECT ON D_" + ca.tableName + " TO public\n");
		sv.add("GRANT SELECT ON R_" + ca.tableName + " TO public\n");
		// D_ indexes are numbered 0 to size()-1 and R_ indexes 0 to keySize()-1; the same
		// numbering is used by reindex and dropIndices.
		for (int i = 0; i < indexDef.size(); i++)
			sv.add(indexDef.getDCreate(i,ca.tableName) + "\n");
		for (int i = 0; i < indexDef.keySize(); i++)
			sv.add(indexDef.getRCreate(i,ca.tableName) + "\n");
		// The trigger text comes from the database layer; aKeyType and uKeyTypes stay null when no
		// key or unique columns exist.
		sv.add(Database.get().getObjectTrigger(ca.tableName, aKey, aKeyType, uKeys, uKeyTypes));
		if (vdbname != null) {
			sv.add(Database.get().dbswitchSQL(vdbname));
			sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='D_" + ca.tableName + "' and type='V')\n" +
				"   DROP VIEW D_" + ca.tableName + "\n");
			sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='R_" + ca.tableName + "' and type='V')\n" +
				"   DROP VIEW R_" + ca.tableName + "\n");
			sv.add("CREATE VIEW R_" + ca.tableName + " AS SELECT * FROM " + dbname + "..R_" + ca.tableName);
			sv.add("CREATE VIEW D_" + ca.tableName + " AS SELECT * FROM " + dbname + "..D_" + ca.tableName);
			sv.add("GRANT INSERT, DELETE ON D_" + ca.tableName + " TO " + group + "\n");
			sv.add("GRANT DELETE ON R_" + ca.tableName + " TO " + group + "\n");
			sv.add("GRANT SELECT ON D_" + ca.tableName + " TO public\n");
			sv.add("GRANT SELECT ON R_" + ca.tableName + " TO public\n");
			sv.add(Database.get().dbswitchSQL(dbname));
		}
		sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='" + ca.tableName + "' and type='V')\n" +
			"   DROP VIEW " + ca.tableName + "\n");
		// The view is named like the table and joins D_ and ObjectReference for the class and each
		// ancestor. With one parent P it reads FROM D_C D0, ObjectReference R0, D_P D1,
		// ObjectReference R1, with D1.y_or = D0.y_por linking the levels.
		sn = "CREATE VIEW " + ca.tableName + " AS\n  SELECT D0.y_or, D0.y_ts, D0.y_pts";
		if (ca.getParent() != null)
			sn += ", D0.y_por";
		colDef = new ColumnDefinitions();
		// grabAllColumns lists inherited columns root first, so the view exposes every attribute
		// of the class, not only the own columns used for D_.
		grabAllColumns(objectClass,colDef);
		for (int k = 0; k < colDef.size(); k++)
			sn +=  ", " + colDef.getName(k);
		sn += "\n  FROM D_" + ca.tableName + " D0, ObjectReference R0";
		int k = 0;
		for (pca = ca.getParent(); pca != null; pca = pca.getParent()) {
			k++;
			sn += ", D_" + pca.tableName + " D" + k + ", ObjectReference R" + k;
		}
		// Joining each D_ row with ObjectReference on both y_or and y_ts keeps only the version
		// that ObjectReference currently points at.
		sn += "\n  WHERE D0.y_or = R0.y_or AND D0.y_ts = R0.y_ts";
		k = 0;
		for (pca = ca.getParent(); pca != null; pca = pca.getParent()) {
			k++;
			sn += " AND D" + k + ".y_or = R" + k + ".y_or AND D" + k + ".y_ts = R" + k + ".y_ts";
			sn += " AND D" + k + ".y_or = D" + (k - 1) + ".y_por";
		}
		sv.add(sn);
		sv.add("GRANT SELECT ON " + ca.tableName + " TO public");
		if (vdbname != null) {
			sv.add(Database.get().dbswitchSQL(vdbname));
			sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='" + ca.tableName + "' and type='V')\n" +
				"   DROP VIEW " + ca.tableName + "\n");
			sv.add("CREATE VIEW " + ca.tableName + " AS SELECT * FROM " + dbname + ".." + ca.tableName);
			sv.add("GRANT SELECT ON " + ca.tableName + " TO public");
			sv.add(Database.get().dbswitchSQL(dbname));
		}
		return StringUtility.toArray(sv);
	}

	/**
	 * Lists human-readable messages for every expected table, trigger or view that does not exist;
	 * returns null, not an empty array, when everything is present.
	 */
	public static String[] existsDDL(Class<? extends StoredObject> objectClass) {
		String dbname = Database.get().pdatabase();
		String vdbname = Database.get().database();
		if (dbname.equalsIgnoreCase(vdbname))
			vdbname = null;
		ArrayList<String> sv = new ArrayList<String>();
		ValueDef vd = new ValueDef(objectClass);
		ClassAttribute<?> ca = classAttribute(objectClass);
		ColumnDefinitions colDef = new ColumnDefinitions();
		build(objectClass,"columns",colDef,false,false);
		IndexDefinitions indexDef = new IndexDefinitions();
		build(objectClass,"indices",indexDef,true,false);
		for (int i = 0; i < vd.getCount(); i++) {
			if (!Database.get().tableExists("S_" + vd.getTableName(i)))
				sv.add("Table S_" + vd.getTableName(i) + " doesn't exist");
		}
		if (!Database.get().tableExists("D_" + ca.tableName))
			sv.add("Table D_" + ca.tableName + " doesn't exist");
		if (!Database.get().tableExists("R_" + ca.tableName))
			sv.add("Table R_" + ca.tableName + " doesn't exist");
		// The trigger is looked for in the physical database, where createDDL creates it.
		if (!Database.get().triggerExists("IT_D_" + ca.tableName, dbname))
			sv.add("Trigger IT_D_" + ca.tableName + " doesn't exist");
		if (!Database.get().viewExists(ca.tableName))
			sv.add("View " + ca.tableName + " doesn't exist");
		if (vdbname != null) {
			if (!Database.get().viewExists("D_" + ca.tableName,vdbname))
				sv.add("View D_" + ca.tableName + " doesn't exist in " + vdbname);
			if (!Database.get().viewExists("R_" + ca.tableName,vdbname))
				sv.add("View R_" + ca.tableName + " doesn't exist in " + vdbname);
			if (!Database.get().viewExists(ca.tableName,vdbname))
				sv.add("View " + ca.tableName + " doesn't exist in " + vdbname);
		}
		return sv.size() == 0 ? null : StringUtility.toArray(sv);
	}

	/**
	 * Root-first recursion: each class from the top of the hierarchy down adds only its own
	 * declared columns, so the list ends with the given class's columns.
	 */
	private static void grabAllColumns(Class<? extends StoredObject> objectClass, ColumnDefinitions colDef) {
		if (objectClass == StoredObject.class)
			return;
		grabAllColumns((Class<? extends StoredObject>)objectClass.getSuperclass(),colDef);
		build(objectClass,"columns",colDef,false,false);
	}

	/**
	 * One foreign key candidate: column is the getter name without "get" and objectClass is the
	 * class it returns.
	 */
	private static class ReferencePair {
		public String column;
		public Class<? extends StoredObject> objectClass;
	}

	/**
	 * Array-valued getters are skipped because an array type is never assignable to StoredObject;
	 * getXId getters are skipped because they do not return a StoredObject.
	 */
	private static void build(ArrayList<ReferencePair> references, ClassAttribute<?> ca) {
		for (Method m: ca.getMethods) {
			if (StoredObject.class.isAssignableFrom(m.getReturnType())) {
				ReferencePair rp = new ReferencePair();
				rp.column = m.getName().substring(3);
				rp.objectClass = (Class<? extends StoredObject>)m.getReturnType();
				references.add(rp);
			}
		}
	}

	/**
	 * Emits drop statements for D_ index slots 0 to 31 whatever the class defines, so stale
	 * indexes from an earlier definition are covered as well.
	 */
	private static void dropIndices(ClassAttribute<?> ca, ArrayList<String> v) {
		IndexDefinitions indexDef = new IndexDefinitions();
		build(ca.objectClass,"indices",indexDef,true,false);
		for (int i = 0; i < 32; i++)
			v.add(indexDef.getDDrop(i,ca.tableName));
	}

	/**
	 * Builds a migration script by comparing the live D_ columns with the current column
	 * definitions: dropped, retyped and new columns, new foreign keys, constraints, and a rebuild
	 * of the trigger and views when columns changed or those objects are missing.
	 */
	public static String[] alterDDL(Class<? extends StoredObject> objectClass) throws Exception {
		String dbname = Database.get().pdatabase();
		String vdbname = null;
		if (dbname != null) {
			vdbname = Database.get().database();
			if (dbname.equalsIgnoreCase(vdbname))
				vdbname = null;
		}
		String group = "sogroup";
		ArrayList<String> sv = new ArrayList<String>();
		boolean colChanged = false;
		ValueDef vd = new ValueDef(objectClass);
		ClassAttribute<?> ca = classAttribute(objectClass);
		ColumnDefinitions colDef = new ColumnDefinitions();
		build(objectClass,"columns",colDef,false,false);
		IndexDefinitions indexDef = new IndexDefinitions();
		build(objectClass,"indices",indexDef,true,false);
		if (vdbname != null) {
			// The detail table is stored in a separate database
			sv.add(Database.get().dbswitchSQL(dbname));
		}
		for (int i = 0; i < vd.getCount(); i++) {
			// S_ tables are created only if absent in the physical database, but their values are
			// always upserted.
			if (!Database.get().tableExists("S_" + vd.getTableName(i),dbname)) {
				sv.add("CREATE TABLE S_" + vd.getTableName(i) + "(\n" +
					"  Code int NOT NULL PRIMARY KEY,\n" +
					"  Value char(30) NOT NULL,\n)\n");
				sv.add("GRANT INSERT,UPDATE ON S_" + vd.getTableName(i) + " TO " + group);
				sv.add("GRANT SELECT ON S_" + vd.getTableName(i) + " TO public");
			}
			try {
				String[] values = (String[]) vd.getMethod(i).invoke(null,(Object[])null);
				int k = 0;
				for (String t: values) {
					sv.add("IF EXISTS(SELECT * FROM S_" + vd.getTableName(i) + " WHERE Code=" + k + ")\n" +
						"    UPDATE S_" + vd.getTableName(i) + " SET Value='" + StringUtility.escape(t,'\'') + "' WHERE Code=" + k + "\n" +
						"ELSE\n" +
						"    INSERT INTO S_" + vd.getTableName(i) + "(Code,Value) VALUES(" + k + ",'" + StringUtility.escape(t,'\'') + "')");
					k++;
				}
				// Codes beyond the current value list are removed: with three values, codes 0 to 2
				// are upserted and rows with Code>=3 are deleted.
				sv.add("DELETE FROM S_" + vd.getTableName(i) + " WHERE Code>=" + k);
			} catch (Exception e) {}
			if (vdbname != null) {
				sv.add(Database.get().dbswitchSQL(vdbname));
				sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='S_" + vd.getTableName(i) + "' and type='V')\n" +
					"   DROP VIEW S_" + vd.getTableName(i) + "\n");
				sv.add("CREATE VIEW S_" + vd.getTableName(i) + " AS SELECT * FROM " + dbname + "..S_" + vd.getTableName(i));
				sv.add("GRANT INSERT,UPDATE ON S_" + vd.getTableName(i) + " TO " + group);
				sv.add("GRANT SELECT ON S_" + vd.getTableName(i) + " TO public");
				sv.add(Database.get().dbswitchSQL(dbname));
			}
		}

		// Each entry's first element is compared with column names and its second with column
		// types.
		List<String[]> cols = Database.get().columnDetails("D_" + ca.tableName);
		// Check if columns were deleted
		String sn = "";
		for (String[] colsd: cols) {
			boolean colStatus = false;
			for (int i = 0; i < colDef.size(); i++) {
				if (colsd[0].equalsIgnoreCase(colDef.getName(i))) {
					colStatus = true;
					break;
				}
			}
			if (!colStatus) {
				// Indexes are dropped once, before the first column change, since dropIndices
				// already covers every slot.
				if (colChanged == false)
					dropIndices(ca,sv);
				colChanged = true;
				sv.add("-- Column dropped\nALTER TABLE D_" + ca.tableName + " DROP " + colsd[0]);
			}
		}
		ArrayList<String> added = new ArrayList<String>();
		// Check if columns were added or modified
		for (int i = 0; i < colDef.size(); i++) {
			boolean colStatus = true;
			for (String[] colsd: cols) {
				if (!colsd[0].equalsIgnoreCase(colDef.getName(i)))
					continue;
				colStatus = false;
				// A type mismatch, or a name that matches only when case is ignored, counts as a
				// change: the column is dropped and re-added with DEFAULT 0, so its stored values
				// are replaced by the default.
				if (!colsd[1].equalsIgnoreCase(colDef.getType(i)) || !colsd[0].equals(colDef.getName(i))) {
					// column modified
					if (colChanged == false)
						dropIndices(ca,sv);
					sv.add("-- Column type changed (Please check the DEFAULT)\nALTER TABLE D_" + ca.tableName + " DROP " + colDef.getName(i));
					sv.add("ALTER TABLE D_" + ca.tableName + " ADD " + colDef.getName(i) + " " + colDef.getType(i) + " DEFAULT 0");
					added.add(colDef.getName(i));
					colChanged = true;
				}
				break;
			}
			// A defined column with no live counterpart is added with DEFAULT 0 and remembered so
			// its foreign key can be emitted.
			if (colStatus == true) {
				// new column added
				sv.add("-- New column added (Please check the DEFAULT)\nALTER TABLE D_" + ca.tableName + " ADD " + colDef.getName(i) + " " + colDef.getType(i) + " DEFAULT 0");
				added.add(colDef.getName(i));
				colChanged = true;
			}
		}
		ArrayList<ReferencePair> references = new ArrayList<ReferencePair>();
		build(references,ca);
		// Foreign keys are emitted only for reference columns added or re-added in this run; S_
		// foreign keys below are emitted every time with a note to check them.
		for (ReferencePair rp: references) {
			if (Modifier.isAbstract(rp.objectClass.getModifiers()))
				continue;
			Table table = rp.objectClass.getAnnotation(Table.class);
			if (table!= null && table.base())
				continue;
			ClassAttribute<?> rca = classAttribute(rp.objectClass);
			if (added.contains(rp.column))
				sv.add("-- Check if this Foreign Key is defined\nALTER TABLE D_" + ca.tableName + " ADD FOREIGN KEY(" + rp.column + ") REFERENCES R_" + rca.tableName + "(y_or)\n");
		}
		for (int i = 0; i < vd.getCount(); i++)
			sv.add("-- Check if this Foreign Key is defined\nALTER TABLE D_" + ca.tableName + " ADD FOREIGN KEY(" + vd.getFieldName(i) + ") REFERENCES S_" + vd.getTableName(i) + "(Code)\n");

		Constraints constraints = new Constraints();
		build(objectClass,"constraints",constraints,true,false);
		// All constraints are concatenated into one batch entry, added only when at least one
		// exists.
		for (String con: constraints.list())
			sn += "ALTER TABLE D_" + ca.tableName + " ADD " + con + "\n";
		if (sn.length() > 0)
			sv.add(sn);

		ArrayList<String[]> uKeys = indexDef.getUniqueColumns();
		ArrayList<String[]> uKeyTypes = null;
		String[] aKey;
		String[] aKeyType;
		if (uKeys.size() > 0) {
			uKeyTypes = new ArrayList<String[]>();
			for (String[] uKey: uKeys) {
				String[] uKeyType = new String[uKey.length];
				for (int j = 0; j < uKey.length; j++) {
					for (int i = 0; i < colDef.size(); i++) {
						if (colDef.getName(i).equals(uKey[j])) {
							uKeyType[j] = colDef.getType(i);
							break;
						}
					}
					if (uKeyType[j] == null)
						throw new SOClassError(objectClass,"DDL - Unique Index Definition");
				}
				uKeyTypes.add(uKeyType);
			}
		}
		// Key column types are resolved from this class's own columns for the trigger; an unknown
		// key column throws SOClassError.
		aKey = indexDef.getKeyColumns();
		aKeyType = null;
		if (aKey.length > 0) {
			cols = Database.get().columnDetails("R_" + ca.tableName);
			aKeyType = new String[aKey.length];
			for (int j = 0; j < aKey.length; j++) {
				for (int i = 0; i < colDef.size(); i++) {
					if (colDef.getName(i).equals(aKey[j])) {
						aKeyType[j] = colDef.getType(i);
						break;
					}
				}
				if (aKeyType[j] == null)
					throw new SOClassError(objectClass,"DDL - Unique Index Definition");
			}
		}
		// The trigger is rebuilt whenever a column changed, because it is generated from the
		// column set, or when it is missing.
		if (colChanged || !Database.get().triggerExists("IT_D_" + ca.tableName, dbname)) {
			sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='IT_D_" + ca.tableName + "' and type='TR')\n" +
				"   DROP TRIGGER IT_D_" + ca.tableName + "\n");
			sv.add(Database.get().getObjectTrigger(ca.tableName, aKey, aKeyType, uKeys, uKeyTypes));
		}

		if (vdbname != null) {
			if (colChanged || !Database.get().viewExists("D_" + ca.tableName)) {
				sv.add(Database.get().dbswitchSQL(vdbname));
				sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='D_" + ca.tableName + "' and type='V')\n" +
					"   DROP VIEW D_" + ca.tableName + "\n");
				sv.add("CREATE VIEW D_" + ca.tableName + " AS SELECT * FROM " + dbname + "..D_" + ca.tableName);
				sv.add("GRANT SELECT ON D_" + ca.tableName + " TO public\n");
				sv.add("GRANT INSERT, DELETE ON D_" + ca.tableName + " TO " + group + "\n");
				sv.add(Database.get().dbswitchSQL(dbname));
			}
			if (colChanged || !Database.get().viewExists("R_" + ca.tableName)) {
				sv.add(Database.get().dbswitchSQL(vdbname));
				sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='R_" + ca.tableName + "' and type='V')\n" +
					"   DROP VIEW R_" + ca.tableName + "\n");
				sv.add("CREATE VIEW R_" + ca.tableName + " AS SELECT * FROM " + dbname + "..R_" + ca.tableName);
				sv.add("GRANT DELETE ON R_" + ca.tableName + " TO " + group + "\n");
				sv.add("GRANT SELECT ON R_" + ca.tableName + " TO public\n");
				sv.add(Database.get().dbswitchSQL(dbname));
			}
		}

		// The joined view is rebuilt the same way createDDL builds it, when columns changed or it
		// is missing in the physical database.
		if (colChanged || !Database.get().viewExists(ca.tableName,dbname)) {
			sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='" + ca.tableName + "' and type='V')\n" +
				"   DROP VIEW " + ca.tableName + "\n");
			sn = "CREATE VIEW " + ca.tableName + " AS\n  SELECT D0.y_or, D0.y_ts, D0.y_pts";
			if (ca.getParent() != null)
				sn += ", D0.y_por";
			colDef = new ColumnDefinitions();
			grabAllColumns(objectClass,colDef);
			for (int k = 0; k < colDef.size(); k++)
				sn +=  ", " + colDef.getName(k);
			sn += "\n  FROM D_" + ca.tableName + " D0, ObjectReference R0";
			int k = 0;
			ClassAttribute<?> pca;
			for (pca = ca.getParent(); pca != null; pca = pca.getParent()) {
				k++;
				sn += ", D_" + pca.tableName + " D" + k + ", ObjectReference R" + k;
			}
			sn += "\n  WHERE D0.y_or = R0.y_or AND D0.y_ts = R0.y_ts";
			k = 0;
			for (pca = ca.getParent(); pca != null; pca = pca.getParent()) {
				k++;
				sn += " AND D" + k + ".y_or = R" + k + ".y_or AND D" + k + ".y_ts = R" + k + ".y_ts";
				sn += " AND D" + k + ".y_or = D" + (k - 1) + ".y_por";
			}
			sv.add(sn);
			sv.add("GRANT SELECT ON " + ca.tableName + " TO public");
		}

		// This check looks for the view without naming a database, unlike the physical-database
		// check above.
		if (vdbname != null && !Database.get().viewExists(ca.tableName)) {
			sv.add(Database.get().dbswitchSQL(vdbname));
			sv.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='" + ca.tableName + "' and type='V')\n" +
				"   DROP VIEW " + ca.tableName + "\n");
			sv.add("CREATE VIEW " + ca.tableName + " AS SELECT * FROM " + dbname + ".." + ca.tableName);
			sv.add("GRANT SELECT ON " + ca.tableName + " TO public");
			sv.add(Database.get().dbswitchSQL(dbname));
		}
		return StringUtility.toArray(sv);
	}


	static class ValueDef {

		private final ArrayList<String> tables = new ArrayList<String>();
		private final ArrayList<String> fields = new ArrayList<String>();
		private final ArrayList<Method> methods = new ArrayList<Method>();

		protected ValueDef(Class<? extends StoredObject> objectClass) {
			ClassAttribute<?> ca = classAttribute(objectClass);
			for (Method m: ca.getMethods) {
				if (m.getReturnType() == int.class) {
					// search for the 'getXXXValues' function
					try {
						// Built from the getter's name with "Values" appended, e.g. getStatus
						// looks for getStatusValues.
						Method vm = objectClass.getMethod(m.getName() + "Values");
						if (!Modifier.isStatic(vm.getModifiers()) || vm.getReturnType() != String[].class)
							continue;
						String fname = StringUtility.firstCaps(m.getName().substring(3));
						com.calrovio.core.annotation.StaticTable table = m.getAnnotation(com.calrovio.core.annotation.StaticTable.class);
						if (table != null) {
							methods.add(vm);
							if (table.name().isEmpty())
								tables.add(fname);
							else
								tables.add(table.name());
							fields.add(fname);
						}
					} catch (Exception e) {
						// function not found
					}
				}
			}
		}
		public int getCount() {
			return tables.size();
		}
		public String getTableName(int n) {
			return tables.get(n);
		}
		public String getFieldName(int n) {
			return fields.get(n);
		}
		public Method getMethod(int n) {
			return methods.get(n);
		}
	}

	/**
	 * Returns null for a null class or one with no ClassInfo row, so generating a drop script
	 * never registers a class. Views in the current database go first, then the physical view,
	 * then R_ before D_ because R_ refers to D_; S_ tables are dropped without an existence check.
	 */
	public static String[] dropDDL(Class<? extends StoredObject> objectClass) {
		if (objectClass == null)
			return null;
		ClassAttribute<?> ca = classAttributes.get(objectClass);
		if (ca == null) {
			RawSQL sql = new RawSQL("SELECT 1 FROM ClassInfo WHERE ClassName='" + objectClass.getName() + "'");
			try {
				sql.execute();
				if (sql.eoq())
					return null;
			} finally {
				sql.close();
			}
			ca = classAttribute(objectClass);
		}
		String dbname = Database.get().pdatabase();
		String vdbname = null;
		if (dbname != null) {
			vdbname = Database.get().database();
			if (dbname.equalsIgnoreCase(vdbname))
				vdbname = null;
		}
		ValueDef vd = new ValueDef(objectClass);
		ArrayList<String> s = new ArrayList<String>();
		if (vdbname != null) {
			s.add(Database.get().dbswitchSQL(vdbname));
			s.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='" + ca.tableName + "' and type='V')\n" +
				"   DROP VIEW " + ca.tableName + "\n");
			s.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='D_" + ca.tableName + "' and type='V')\n" +
				"   DROP VIEW D_" + ca.tableName + "\n");
			s.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='R_" + ca.tableName + "' and type='V')\n" +
				"   DROP VIEW R_" + ca.tableName + "\n");
			for (int i = 0; i < vd.getCount(); i++)
				s.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='S_" + vd.getTableName(i) + "' and type='V')\n" +
					"   DROP VIEW S_" + vd.getTableName(i) + "\n");
			s.add(Database.get().dbswitchSQL(dbname));
		}
		s.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='" + ca.tableName + "' and type='V')\n" +
			"   DROP VIEW " + ca.tableName + "\n");

		s.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='R_" + ca.tableName + "' and type='U')\n" +
			"   DROP TABLE R_" + ca.tableName + "\n");
		s.add("IF EXISTS(SELECT * FROM sysobjects WHERE name='D_" + ca.tableName + "' and type='U')\n" +
			"   DROP TABLE D_" + ca.tableName + "\n");
		for (int i = 0; i < vd.getCount(); i++)
			s.add("DROP TABLE S_" + vd.getTableName(i));
		return StringUtility.toArray(s);
	}

	/**
	 * Rebuilds indexes: each defined D_ index is dropped and recreated, then slots up to 31 are
	 * dropped to clear leftovers; the same is done for R_. Every statement gets a trailing
	 * newline. StoredObject itself yields an empty array.
	 */
	public static String[] reindex(Class<? extends StoredObject> objectClass) {
		if (objectClass.equals(StoredObject.class))
			return new String[]{};
		String dbname = Database.get().pdatabase();
		String vdbname = null;
		if (dbname != null) {
			vdbname = Database.get().database();
			if (dbname.equalsIgnoreCase(vdbname))
				vdbname = null;
		}
		ClassAttribute<?> ca = classAttribute(objectClass);
		IndexDefinitions indexDef = new IndexDefinitions();
		build(objectClass,"indices",indexDef,true,false);
		ArrayList<String> v = new ArrayList<String>();
		if (vdbname != null)
			v.add(Database.get().dbswitchSQL(dbname));
		int i = 0;
		for ( ; i < indexDef.size(); i++) {
			v.add(indexDef.getDDrop(i,ca.tableName));
			v.add(indexDef.getDCreate(i,ca.tableName));
		}
		// The counter continues from the number of defined indexes, so only the unused slots are
		// dropped here.
		for (; i < 32; i++)
			v.add(indexDef.getDDrop(i,ca.tableName));
		for (i = 0; i < indexDef.keySize(); i++) {
			v.add(indexDef.getRDrop(i,ca.tableName));
			v.add(indexDef.getRCreate(i,ca.tableName));
		}
		for (; i < 32; i++)
			v.add(indexDef.getRDrop(i,ca.tableName));
		String[] s = new String[v.size()];
		i = 0;
		for (String t: v)
			s[i++] = t + "\n";
		return s;
	}

	/**
	 * Resolves a dotted object path against ca, prefixes first. With checkForObject false the last
	 * segment is treated as a plain column and not recorded; with true it must name a getter
	 * returning a StoredObject. resolved, colNames and classes stay index-aligned, and index i
	 * becomes alias Ti in buildSQL. Example "Customer.Name": "Customer" is recorded with its
	 * class, "Name" is not.
	 */
	@SuppressWarnings("unchecked")
	private static void resolve(String s, ClassAttribute<? extends StoredObject> ca, ArrayList<String> resolved,
		ArrayList<String> colNames, ArrayList<ClassAttribute<? extends StoredObject>> classes, boolean checkForObject) throws Exception {
		if (resolved.contains(s))
			return;
		String prefix;
		if (s.indexOf('.') > 0) {
			prefix = s.substring(0,s.lastIndexOf('.'));
			// A prefix already resolved needs no more work when only a column is being added under
			// it.
			if (!checkForObject && resolved.contains(prefix))
				return;
			resolve(prefix,ca,resolved, colNames,classes,true);
			// The parent's class becomes the context for looking up the last segment.
			ca = classes.get(resolved.indexOf(prefix));
			prefix = s.substring(s.lastIndexOf('.') + 1);
		} else
			prefix = s;
		if (!checkForObject)
			return;
		Method m = ca.objectClass.getMethod("get" + prefix);
		Class<?> c = m.getReturnType();
		// A getter that does not return a StoredObject cannot be joined; the path itself is the
		// exception message.
		if (!StoredObject.class.isAssignableFrom(c))
			throw new Exception(s);
		colNames.add(prefix);
		resolved.add(s);
		classes.add(classAttribute((Class<? extends StoredObject>)c));
	}

	/**
	 * Turns a column list, condition and order that use dotted object paths into one SELECT. Paths
	 * are resolved to classes, each gets alias Ti joined on y_or, the paths are rewritten to those
	 * aliases, bare columns get the main alias T, and readable headers are made where none were
	 * given.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	public static String buildSQL(ClassAttribute<? extends StoredObject> ca, String columns, String condition, String order,
			boolean header, boolean direct, boolean useView) {
		// Each entry may carry an alias: 'Name AS "Full Name"' keeps "Name" as the column and
		// "Full Name" as its header with the quotes removed.
		String[] cols = columns.split(",");
		StringUtility.trim(cols);
		String[] colHeaders = new String[cols.length];
		for (int i = 0; i < cols.length; i++) {
			int dot;
			if ((dot = cols[i].toLowerCase().indexOf(" as ")) > 0) {
				colHeaders[i] = cols[i].substring(dot + 4).trim();
				if (colHeaders[i].startsWith("\""))
					colHeaders[i] = colHeaders[i].substring(1);
				if (colHeaders[i].endsWith("\""))
					colHeaders[i] = colHeaders[i].substring(0,colHeaders[i].length() - 1);
				cols[i] = cols[i].substring(0,dot).trim();
			}
			// A path ending in a typed-value class, e.g. "Customer.Contact.Phone", becomes
			// "Customer.$Contact#Phone"; the marker is expanded into a subselect near the end.
			for (String tv: typedValues) {
				if ((dot = cols[i].lastIndexOf(tv + ".")) >= 0) {
					String s = cols[i].substring(dot);
					if (cols[i].endsWith(s)) {
						cols[i] = cols[i].substring(0,dot) + "$" + tv + "#" + s.substring(tv.length() + 1);
						break;
					}
				}
			}
		}
		ArrayList<ClassAttribute<?>> classes = new ArrayList<ClassAttribute<?>>();
		ArrayList<String> resolved = new ArrayList<String>();
		ArrayList<String> colNames = new ArrayList<String>();
		try {
			String s = "";
			for (String c: cols)
				s += c + " ";
			// All text is scanned together so paths in the condition and order are joined too; the
			// trailing word is a sentinel token.
			s += condition + " " + order + " X";
			// Because '.' belongs to the tokenizer's digit class, a word token continues across
			// dots, so "Customer.Name" arrives as one word; quoted literals are read as strings
			// and skipped.
			StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(s));
			tokenizer.quoteChar('\'');
			tokenizer.eolIsSignificant(false);
			tokenizer.wordChars('_','_');
			String t;
			int i;
			while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
				if (tokenizer.ttype != StreamTokenizer.TT_WORD)
					continue;
				t = tokenizer.sval;
				if (t.startsWith("T.") || t.startsWith("t."))
					t = t.substring(2);
				i = t.indexOf('.');
				if (i < 0)
					continue;
				// A one-dot token whose prefix is all lower case, such as core.TranLog, is not
				// treated as an object path.
				if (i == t.lastIndexOf('.')) {
					String p = t.substring(0,i);
					if (p.equals(p.toLowerCase()))
						continue;
				}
				resolve(t,ca,resolved,colNames,(ArrayList)classes,false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SORuntimeException("SQL Parser",e);
		}
		// With direct, or without the view, the D_ table is read; otherwise the view named like
		// the table. ObjectReference is joined only when D_ is read without direct, to keep just
		// the current version.
		StringBuilder tables = new StringBuilder(" FROM ");
		if (direct || !useView)
			tables.append("D_");
		tables.append(ca.tableName).append(" T");
		if (!direct && !useView)
			tables.append(",ObjectReference R");
		for (int i = 0; i < classes.size(); i++) {
			ca = classes.get(i);
			tables.append(',').append(ca.tableName).append(" T").append(i);
		}
		// Paths are processed from the most dots down so longer paths are rewritten before their
		// prefixes. With resolved [Customer, Customer.Address], "Customer.Address." becomes "T1."
		// with T1.y_or=T0.Address, then "Customer." becomes "T0." with T0.y_or=T.Customer;
		// "Customer.Address.City" ends as "T1.City".
		int i, count;
		count = 0;
		for (String r: resolved) {
			if ((i = StringUtility.getCharCount(r,'.')) > count)
				count = i;
		}
		String s;
		StringBuilder where = new StringBuilder();
		if (!direct && !useView)
			where.append("T.y_or = R.y_or AND T.y_ts = R.y_ts");
		for ( ; count >= 0; count--) {
			for (i = 0; i < resolved.size(); i++) {
				s = resolved.get(i);
				if (StringUtility.getCharCount(s,'.') != count)
					continue;
				String p = "T" + i;
				if (where.length() > 0)
					where.append(" AND ");
				where.append(p).append(".y_or=T");
				if (count != 0)
					where.append(resolved.indexOf(s.substring(0,s.lastIndexOf('.'))));
				where.append(".").append(colNames.get(i));
				s += ".";
				p += ".";
				for (int k = 0; k < cols.length; k++)
					cols[k] = cols[k].replace(s,p);
				condition = condition.replace(s,p);
				order = order.replace(s,p);
			}
		}
		// Join conditions come first and the caller's condition is wrapped after them.
		if (where.length() > 0) {
			if (condition.length() > 0)
				condition = "(" + where + ") AND " + condition;
			else
				condition += where;
		}
		// Unqualified columns get "T."; inside a function call it goes after the first
		// parenthesis, e.g. "Max(Amount)" becomes "Max(T.Amount)" and "Amount" is kept for the
		// header.
		for (int k, dot, j = 0; j < cols.length; j++) {
			s = cols[j];
			dot = s.indexOf('.');
			if (dot < 0) {
				if ((k = s.indexOf('(')) > 0) {
					k++;
					if (colHeaders[j] == null)
						s = cols[j].substring(k);
					cols[j] = cols[j].substring(0,k) + "T." + cols[j].substring(k);
					if (colHeaders[j] == null) {
						k = s.lastIndexOf(')');
						if (k >= 0)
							s = s.substring(0,k);
					}
				} else
					cols[j] = "T." + cols[j];
			}
			// Headers are made only for simple names. For "T1.City" the alias number picks
			// resolved[1], giving "Customer's Address City" before makeLabel; "T.Name" gives just
			// "Name".
			if (header && colHeaders[j] == null && s.indexOf(' ') <= 0
					&& s.indexOf("*") < 0 && s.indexOf('(') < 0
					&& s.indexOf('[') < 0 && s.indexOf('$') < 0) {
				String p;
				if (dot > 0) {
					p = s.substring(1,dot);
					if (p.length() > 0) {
						try {
							p = resolved.get(Integer.parseInt(p)).replace(".","'s ") + " ";
						} catch (Exception e) {}
					}
					s = s.substring(dot + 1);
				} else {
					p = "";
				}
				colHeaders[j] = StringUtility.makeLabel(p + s);
			}
		}
		columns = "";
		for (i = 0; i < cols.length; i++) {
			int dot;
			// Expands the typed-value marker into a subselect on that class's table through
			// ObjectLink, filtered by the type id looked up from the label; the alias before the
			// first dot supplies FromId, e.g. "T0.$Contact#Phone" uses T0.Id.
			if ((dot = cols[i].indexOf('$')) > 0) {
				String tv = cols[i].substring(dot + 1,cols[i].indexOf('#'));
				s = StringUtility.makeLabel(cols[i].substring(dot + tv.length() + 2));
				cols[i] = "(SELECT TV.Value FROM " + tv + " TV,ObjectLink L WHERE TV.Type=" +
					ContactType.getIdValue(s,tv) + " AND L.ToId=TV.Id AND L.FromId=" + cols[i].substring(0,cols[i].indexOf('.')) + ".Id)";
				if (colHeaders[i] == null)
					colHeaders[i] = s;
			}
		}
		StringUtility.tagDuplicates(colHeaders);
		for (i = 0; i < cols.length; i++) {
			// Numeric literals were prefixed with an alias too; that is undone: "T.5" becomes "5",
			// "T.-12" becomes "-12", and "T.-Amount" becomes "-T.Amount".
			int dot = cols[i].indexOf('.') + 1;
			if (cols[i].charAt(dot) == '-') {
				if (Character.isDigit(cols[i].charAt(dot + 1))) {
					// Negative numeric literal, as in T.-12343
					cols[i] = cols[i].substring(dot);
				} else
					cols[i] = "-" + cols[i].substring(0,dot) + cols[i].substring(dot + 1);
			} else if (Character.isDigit(cols[i].charAt(dot)))
				cols[i] = cols[i].substring(dot);
			if (i > 0)
				columns += ",";
			columns += cols[i];
			if (colHeaders[i] != null) {
				columns += " AS \"" + colHeaders[i] + "\"";
			}
		}

		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(columns).append(tables);
		if (condition.length() > 0)
			sql.append(" WHERE ").append(condition);
		if (order.length() > 0)
			sql.append(" ORDER BY ").append(order);

		return sql.toString();

	}

	/**
	 * Variant that also performs the application login.
	 */
	public static Properties initialize(Properties properties) {
		return initialize(properties,true);
	}

	/**
	 * Logs in to the database from the db.* properties and sets the physical database name; with
	 * login it also creates a transaction manager for the user and runs the login procedure with a
	 * client description (local IP and OS name, version, arch). Any failure is logged and null is
	 * returned with the properties unchanged.
	 */
	protected static Properties initialize(Properties properties, boolean login) {
		RawSQL q = null;
		try {
			String user = properties.getProperty("db.user","");
			// db.port is required; a missing or non-numeric value fails here and the method
			// returns null.
			int port = Integer.parseInt(properties.getProperty("db.port"));
			Database.login(properties.getProperty("db.driver"),
				properties.getProperty("db.host"),port,
				properties.getProperty("db.name"),
				user,
				properties.getProperty("db.password"));
			SQLConnector.pdatabase = properties.getProperty("db.pname");
			Database.get().adminLogin(properties.getProperty("db.admin",""));
			if (login) {
				TransactionManager tm = TransactionManager.create(user);
				if (tm == null)
					return null;
				String ip = SQLConnector.getLocalIPAddress();
				ip = "hPLUS 6.0/" + ip + "/" +
					System.getProperty("os.name") + " " +
					System.getProperty("os.version") + " " +
					System.getProperty("os.arch");
				q = new RawSQL("EXEC hPLUSLogin '" + ip + "'");
				q.setAutoNext(true);
				q.execute();
				// A login procedure returning no rows counts as failure; otherwise all rows are
				// consumed before the transaction manager is verified.
				if (q.eoq())
					return null;
				while (!q.eoq())
					q.skip();
				tm.verify(null);
				tm.validate();
				ApplicationServer.log("Successfully logged in to hPLUS... System User: " + user);
			}
			ApplicationServer.log("DB admin is '" + Database.get().adminLogin() + "'");
		} catch (Exception e) {
			ApplicationServer.log(e);
			return null;
		} finally {
			if (q != null)
				q.close();
		}
		// After a successful start the connection settings, including the password, are removed,
		// so the returned Properties no longer carries them.
		properties.remove("db.driver");
		properties.remove("db.host");
		properties.remove("db.port");
		properties.remove("db.name");
		properties.remove("db.pname");
		properties.remove("db.user");
		properties.remove("db.password");
		String p = properties.getProperty("application.jar.paths");
		if (p != null)
			JavaPackage.setJarPath(p);
		JavaClass.setClassDirectory(properties.getProperty("application.java.source.dir"),
			properties.getProperty("application.java.class.dir"),
			properties.getProperty("application.java.jars.dir"));
		JavaClass.setJavaCompiler(properties.getProperty("application.java.compiler"));
		return properties;
	}

	/**
	 * The stream is always closed, whether loading or initialization succeeds or fails.
	 */
	public static Properties initialize(InputStream in) {
		try {
			Properties p = new Properties();
			p.load(in);
			return initialize(p);
		} catch (Exception e) {
			ApplicationServer.log(e);
			return null;
		} finally {
			try { in.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Opening failures are logged and give null; the opened stream is closed by
	 * initialize(InputStream).
	 */
	public static Properties initialize(File properties) {
		try {
			return initialize(new FileInputStream(properties));
		} catch (Exception e) {
			ApplicationServer.log(e);
			return null;
		}
	}

	public static Properties initialize(String propertiesFileName) {
		return initialize(new File(propertiesFileName));
	}

	public static int statusUI(Class<? extends StoredObject> objectClass) {
		return setUpMetaData(objectClass).statusUI;
	}

	/**
	 * hints of -1 means metadata was not loaded yet; it is loaded once into the cached
	 * ClassAttribute.
	 */
	public static int hints(Class<? extends StoredObject> objectClass) {
		ClassAttribute<?> ca = classAttribute(objectClass);
		if (ca.hints == -1)
			ca.loadMetaData();
		return ca.hints;
	}

	public static int howBig(Class<? extends StoredObject> objectClass) {
		return setUpMetaData(objectClass).howBig();
	}

	/**
	 * Shared lazy loader behind the metadata accessors below; loading happens at most once per
	 * cached ClassAttribute unless hints stays -1.
	 */
	private static ClassAttribute<?> setUpMetaData(Class<? extends StoredObject> objectClass) {
		ClassAttribute<?> ca = classAttribute(objectClass);
		if (ca.hints == -1)
			ca.loadMetaData();
		return ca;
	}

	public static StringList displayColumns(Class<? extends StoredObject> objectClass) {
		ClassAttribute<?> ca = setUpMetaData(objectClass);
		return ca.displayColumns;
	}

	/**
	 * Search columns fall back to the display columns when none are defined; browseColumns does
	 * the same.
	 */
	public static StringList searchColumns(Class<? extends StoredObject> objectClass) {
		ClassAttribute<?> ca = setUpMetaData(objectClass);
		return ca.searchColumns == null ? ca.displayColumns : ca.searchColumns;
	}

	public static StringList protectedColumns(Class<? extends StoredObject> objectClass) {
		ClassAttribute<?> ca = setUpMetaData(objectClass);
		return nonNullList(ca.protectedColumns);
	}

	public static StringList browseColumns(Class<? extends StoredObject> objectClass) {
		ClassAttribute<?> ca = setUpMetaData(objectClass);
		return ca.browseColumns == null ? ca.displayColumns : ca.browseColumns;
	}

	public static StringList links(Class<? extends StoredObject> objectClass) {
		ClassAttribute<?> ca = setUpMetaData(objectClass);
		return nonNullList(ca.links);
	}

	/**
	 * Gives StringList.EMPTY for null so callers can iterate without a check.
	 */
	private static StringList nonNullList(StringList list) {
		return list == null ? StringList.EMPTY : list;
	}

	public static String browseOrder(Class<? extends StoredObject> objectClass) {
		ClassAttribute<?> ca = setUpMetaData(objectClass);
		return ca.browseOrder;
	}

	/**
	 * Follows a dotted path through getter return types and returns only the last getter:
	 * "Customer.Name" finds getCustomer on the class, then getName on its return type. An " as "
	 * alias is ignored, and any failure becomes SOClassError naming the remaining part of the
	 * path.
	 */
	public static Method createMethod(Class<?> objectClass,String attributeName) {
		int p = attributeName.toLowerCase().indexOf(" as ");
		if (p > 0)
			attributeName = attributeName.substring(0,p).trim();
		try {
			p = attributeName.indexOf('.');
			if (p < 0)
				return objectClass.getMethod("get" + attributeName);
			String objName = attributeName.substring(0,p);
			attributeName = attributeName.substring(p + 1);
			Method m = objectClass.getMethod("get" + objName);
			return createMethod(m.getReturnType(),attributeName);
		} catch (Exception e) {
			throw new SOClassError(objectClass,"No such method - get" + attributeName);
		}
	}

	public static Method[] createMethods(Class<?> objectClass,String[] attributeNames) {
		Method[] m = new Method[attributeNames.length];
		int i = 0;
		for (String name: attributeNames)
			m[i++] = createMethod(objectClass,name);
		return m;
	}

	/**
	 * Like createMethod but keeps every getter in a chain. A segment starting with "_" names the
	 * method as written instead of adding "get", e.g. "_toString" calls toString(); one leading
	 * and one trailing dot are dropped.
	 */
	public static MethodList createMethodList(Class<?> objectClass,String attributeName) {
		int p = attributeName.toLowerCase().indexOf(" as ");
		if (p > 0)
			attributeName = attributeName.substring(0,p).trim();
		if (attributeName.startsWith(".")) // skip leading dots
			attributeName = attributeName.substring(1);
		if (attributeName.endsWith("."))
			attributeName = attributeName.substring(0,attributeName.length() - 1);
		try {
			p = attributeName.indexOf('.');
			if (p < 0)
				return new MethodList(objectClass.getMethod(attributeName.startsWith("_") ? attributeName.substring(1) : "get" + attributeName));
			String objName = attributeName.substring(0,p);
			if (objName.startsWith("_"))
				objName = objName.substring(1);
			else
				objName = "get" + objName;
			attributeName = attributeName.substring(p + 1);
			Method m = objectClass.getMethod(objName);
			MethodList ml = new MethodList(m);
			ml.add(createMethodList(m.getReturnType(),attributeName));
			return ml;
		} catch (NoSuchMethodException nsme) {
			throw new SOClassError(objectClass,"No such method - " + nsme.getMessage());
		} catch (Throwable e) {
			throw new SOClassError(objectClass,"No such method - get" + attributeName);
		}
	}

	public static MethodList[] createMethodLists(Class<?> objectClass,StringList attributeNames) {
		MethodList[] m = new MethodList[attributeNames.size()];
		int i = 0;
		for (String name: attributeNames)
			m[i++] = StoredObjectUtility.createMethodList(objectClass,name);
		return m;
	}

	/*
	 * Represent a list of methods corresponding to columns defined with dot (.) notation
	 */

	public static class MethodList implements MethodInvoker {

		/**
		 * Head of a singly linked chain of getters: invoke passes each result into the next
		 * method, so "Customer.Name" reads getName on the object that getCustomer returns.
		 */
		private Method method;
		private MethodList next = null;
		private boolean logErrors;

		public MethodList(Method method) {
			this(method,true);
		}

		public MethodList(Method method, boolean logErrors) {
			this.method = method;
			this.logErrors = logErrors;
		}

		public void logErrors(boolean log) {
			logErrors = log;
		}

		public void add(Method method) {
			add(new MethodList(method));
		}

		/**
		 * Appends at the end of the chain by walking to the last node.
		 */
		public void add(MethodList list) {
			if (next == null)
				next = list;
			else
				next.add(list);
		}

		public String getName() {
			String s = method.getName();
			if (next == null)
				return s;
			return s + "." + next.getName();
		}

		public Method getHead() {
			return method;
		}

		public MethodList getNext() {
			return next;
		}

		@Override
		public Method getTail() {
			return next == null ? method : next.getTail();
		}

		@Override
		public Class<?> getReturnType() {
			return next == null ? method.getReturnType() : next.getReturnType();
		}

		@Override
		public Object invoke(Object object) {
			return invoke(object,logErrors);
		}

		@Override
		public Object invoke(Object object,boolean logErrors) {
			Object result = null;
			try {
				// A null intermediate result makes the next instance call fail; with logging on
				// this is logged as a null object and null is returned, and with logging off null
				// is returned silently. A failure on a non-null object throws SOClassError.
				result = method.invoke(object);
			} catch (Exception e) {
				if (!logErrors)
					return null;
				String m = "Can not execute - " + method;
				if (next != null)
					m += " of " + getName();
				if (object == null) {
					StoredObject.logger.info("Null object, " + m);
					return null;
				}
				throw new SOClassError(object.getClass(),m);
			}
			return next == null ? result : next.invoke(result,logErrors);
		}

		/**
		 * When the last getter returns int and its class has a static getXValues() returning
		 * String[] (or getXBitValues()), the last node is rewired to the public instance
		 * getXValue() returning String, so invoke yields the label instead of the number. Returns
		 * whether it was rewired.
		 */
		public boolean stringifyTail() {
			Method m = getTail();
			Class<?> valueType = m.getReturnType();
			if (valueType == int.class) {
				Method vm;
				try {
					// search for the 'getXXXValues' function
					vm = m.getDeclaringClass().getMethod(m.getName() + "Values",null);
					if (vm != null && Modifier.isStatic(vm.getModifiers())) {
						if (vm.getReturnType().getComponentType() == String.class) {
							// A values method whose return type is not a String array stays
							// selected here, and being static it then fails the check below.
							vm = m.getDeclaringClass().getMethod(m.getName() + "Value",null);
						}
						if (vm != null && !Modifier.isStatic(vm.getModifiers()) &&
							Modifier.isPublic(vm.getModifiers()) && vm.getReturnType() == String.class) {
							// if so, we rewire to it
							MethodList ml = this;
							// Only the last node changes; the earlier getters in the chain stay as
							// they were.
							while (ml.next != null)
								ml = ml.next;
							ml.method = vm;
							return true;
						}
					}
				} catch (Exception e) {}
				try {
					// search for the 'getXXXBitValues' function
					vm = m.getDeclaringClass().getMethod(m.getName() + "BitValues",null);
					if (vm != null && Modifier.isStatic(vm.getModifiers())) {
						if (vm.getReturnType().getComponentType() == String.class) {
							vm = m.getDeclaringClass().getMethod(m.getName() + "Value",null);
						}
						if (vm != null && !Modifier.isStatic(vm.getModifiers()) &&
							Modifier.isPublic(vm.getModifiers()) && vm.getReturnType() == String.class) {
							// if so, we rewire to it
							MethodList ml = this;
							while (ml.next != null)
								ml = ml.next;
							ml.method = vm;
							return true;
						}
					}
				} catch (Exception e) {}
			}
			return false;
		}

		@Override
		public String getAttributeName() {
			// Drops the first three characters of each method name, e.g. getCustomer then getName
			// gives "Customer.Name".
			String s = method.getName().substring(3);
			if (next == null)
				return s;
			return s + "." + next.getAttributeName();
		}

	}

	/**
	 * Template text whose placeholders sit between single colons, e.g. "Hello :Name:!" prints
	 * "Hello " then the Name value then "!"; "::" stands for a literal colon.
	 */
	public static class MethodString {

		private final ArrayList<String> strings = new ArrayList<String>();
		private ArrayList<MethodList> methods;

		/**
		 * Parsing is deferred: the text is stored alone and parsed against the class of the first
		 * object passed to execute.
		 */
		public MethodString(String string) {
			strings.add(string);
		}

		public MethodString(Class<?> objectClass, String string) {
			parse(objectClass,string);
		}

		private void parse(Class<?> objectClass, String string) {
			methods = new ArrayList<MethodList>();
			StringBuilder s = new StringBuilder();
			int p;
			String m;
			while (string.length() > 0) {
				// Equal positions mean either no colon at all (both -1) or that the first colon
				// starts "::"; the pair is kept as one ":", e.g. "a::b" gives "a:b".
				if ((p = string.indexOf(':')) == string.indexOf("::")) {
					// either no ':' at all or an escaped "::"
					if (p >= 0) {
						s.append(string.substring(0,p + 1));
						string = string.substring(p + 2);
						continue;
					} else
						s.append(string);
					break;
				}
				s.append(string.substring(0,p));
				string = string.substring(p + 1);
				p = string.indexOf(':');
				if (p >= 0) {
					m = string.substring(0,p);
					try {
						methods.add(StoredObjectUtility.createMethodList(objectClass, m));
						strings.add(s.toString());
						s = new StringBuilder();
					} catch (Throwable t) {
						// A placeholder that is not a valid path is kept as literal text, without
						// its colons.
						s.append(m); // if we can't create it as a method, we consider it as part of the string
					}
					string = string.substring(p + 1);
				} else {
					s.append(string);
					break;
				}
			}
			// strings always holds the text before each method, so it has one more entry than
			// methods only when text follows the last placeholder.
			if (s.length() > 0)
				strings.add(s.toString());
			// Stringify all the tails
			for (MethodList ml: methods)
				ml.stringifyTail();
		}

		/**
		 * A null object prints as an empty string; a null method result prints as "<Nil>".
		 */
		public String execute(Object object) {
			if (object == null)
				return "";
			if (methods == null)
				parse(object.getClass(),strings.remove(0));
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < strings.size(); i++) {
				s.append(strings.get(i));
				if (methods.size() <= i)
					break;
				Object obj = methods.get(i).invoke(object);
				s.append(obj == null ? "<Nil>" : obj.toString());
			}
			return s.toString();
		}
	}

	/**
	 * Reports success as a boolean; the failure's stack trace is printed and false is returned.
	 */
	public static boolean execute(Method method, Object object, String value) {
		try {
			executeRaw(method,object,value);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Calls a one-argument setter, first with the value as is (after turning a java.util.Date into
	 * the SQL date type the setter takes), then, if that fails and the parameter is not Object, by
	 * converting the value's text to the parameter type. Unsupported types raise
	 * IllegalArgumentException.
	 */
	public static void executeRaw(Method method, Object object, Object objectValue) throws Exception {
		Class<?> p;
		Class<?>[] params = method.getParameterTypes();
		if (params.length != 1)
			throw new IllegalArgumentException();
		p = params[0];
		if (objectValue instanceof Date) {
			if (p == java.sql.Date.class)
				objectValue = new java.sql.Date(((Date)objectValue).getTime());
			else if (p == Time.class)
				objectValue = new Time(((Date)objectValue).getTime());
			else if (p == Timestamp.class)
				objectValue = new Timestamp(((Date)objectValue).getTime());
		}
		try {
			method.invoke(object, objectValue);
			return;
		} catch (Exception e) {
			if (p == Object.class)
				throw e;
		}
		String value = objectValue == null ? null : objectValue.toString();
		if (p == String.class) {
			method.invoke(object, value);
		} else if (p ==  boolean.class) {
			method.invoke(object, Boolean.parseBoolean(value));
		} else if (p ==  Boolean.class) {
			method.invoke(object, Boolean.valueOf(value));
		} else if (p ==  char.class) {
			method.invoke(object, value.charAt(0));
		} else if (p ==  Character.class) {
			method.invoke(object, new Character(value.charAt(0)));
		} else if (p == java.sql.Date.class) {
			method.invoke(object, new java.sql.Date(Database.dateFormat().parse(value).getTime()));
		} else if (p == Time.class) {
			method.invoke(object, new Time(Database.dateFormat().parse(value).getTime()));
		} else if (p == Timestamp.class) {
			method.invoke(object, new Timestamp(Database.dateFormat().parse(value).getTime()));
		} else if (p == Money.class) {
			method.invoke(object, Money.create(value));
		} else {
			// Numeric text loses thousands separators and null counts as zero: "1,250" becomes
			// 1250 for an int setter, and null becomes 0.
			value = value == null ? "0" : value.replace(",","").trim();
			if (p ==  int.class) {
				method.invoke(object, Integer.parseInt(value));
			} else if (p ==  Integer.class) {
				method.invoke(object, Integer.valueOf(value));
			} else if (p ==  double.class) {
				method.invoke(object, Double.parseDouble(value));
			} else if (p ==  Double.class) {
				method.invoke(object, Double.valueOf(value));
			} else if (p ==  float.class) {
				method.invoke(object, Float.parseFloat(value));
			} else if (p ==  Float.class) {
				method.invoke(object, Float.valueOf(value));
			} else if (p ==  long.class) {
				method.invoke(object, Long.parseLong(value));
			} else if (p ==  Long.class) {
				method.invoke(object, Long.valueOf(value));
			} else if (p ==  short.class) {
				method.invoke(object, Short.parseShort(value));
			} else if (p ==  Short.class) {
				method.invoke(object, Short.valueOf(value));
			} else if (p ==  byte.class) {
				method.invoke(object, Byte.parseByte(value));
			} else if (p ==  Byte.class) {
				method.invoke(object, Byte.valueOf(value));
			} else if (p ==  Id.class) {
				method.invoke(object, new Id(value));
			} else if (p ==  BigInteger.class) {
				method.invoke(object, new BigInteger(value));
			} else if (p ==  BigDecimal.class) {
				method.invoke(object, new BigDecimal(value));
			} else
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Zero or empty value for the type; the SQL date types give the current date, time or
	 * timestamp; any other class gets a no-argument instance or null if that fails.
	 */
	public static Object emptyValue(Class<?> p) {
		if (p == String.class)
			return "";
		if (p == Id.class)
			return new Id(BigInteger.ZERO);
		if (p == int.class || p == Integer.class)
			return new Integer(0);
		if (p == double.class || p == Double.class)
			return new Double(0);
		if (p == float.class || p == Float.class)
			return new Float(0);
		if (p == long.class || p == Long.class)
			return new Long(0);
		if (p == short.class || p == Short.class)
			return new Short((short)0);
		if (p == byte.class || p == Byte.class)
			return new Byte((byte)0);
		if (p == boolean.class || p == Boolean.class)
			return Boolean.FALSE;
		if (p == char.class || p == Character.class)
			return new Character(' ');
		if (p == java.sql.Date.class)
			return DateUtility.today();
		if (p == Time.class)
			return DateUtility.time();
		if (p == Timestamp.class)
			return DateUtility.now();
		if (p == BigInteger.class)
			return BigInteger.ZERO;
		if (p == BigDecimal.class)
			return BigDecimal.ZERO;
		try {
			return p.newInstance();
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Joins the values of the display columns with ", ", showing labels instead of codes wherever
	 * stringifyTail can rewire a getter.
	 */
	public static String toString(StoredObject object) {
		StringBuilder sb = new StringBuilder();
		@SuppressWarnings("unchecked")
		Class<? extends StoredObject> objectClass = (Class<? extends StoredObject>)object.getClass();
		for (MethodList m: StoredObjectUtility.createMethodLists(objectClass, StoredObjectUtility.displayColumns(objectClass))) {
			m.stringifyTail();
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(m.invoke(object));
		}
		return sb.toString();
	}

	/**
	 * One link definition of a class. Browse columns and order are read lazily from the linked
	 * class's metadata when the definition did not set them.
	 */
	public static class Link<L extends StoredObject> {
		private Class<L> objectClass = null;
		private int type;
		private int style;
		private String name;
		private String orderBy;
		private StringList browseColumns;
		public Class<L> getObjectClass() {
			return objectClass;
		}
		@SuppressWarnings("unchecked")
		public void setClassName(String className) {
			className = ApplicationServer.guessClass(className);
			try {
				objectClass = (Class<L>)JavaClassLoader.getLogic(className,false);
			} catch (ClassNotFoundException e) {
				throw new SORuntimeException(e);
			}
		}
		public String getName() {
			return name;
		}
		public void setBrowserColumns(String columns) {
			if (StringUtility.isWhite(columns))
				browseColumns = null;
			else
				setBrowserColumns(new StringList(columns));
		}
		public void setBrowserColumns(StringList columns) {
			browseColumns = columns;
		}
		public StringList getBrowseColumns() {
			if (browseColumns == null && objectClass != null)
				browseColumns = StoredObjectUtility.browseColumns(objectClass);
			return browseColumns;
		}
		public void setType(int type) {
			this.type = type;
		}
		public int getType() {
			return type;
		}
		public int getStyle() {
			return style;
		}
		public String getOrderBy() {
			if (orderBy == null && objectClass != null)
				orderBy = StoredObjectUtility.browseOrder(objectClass);
			return orderBy;
		}
		@SuppressWarnings("rawtypes")
		public boolean isDetailOf(Class<? extends StoredObject> parentClass) {
			if(!Detail.class.isAssignableFrom(getObjectClass()))
	            return false;
			try {
				return ((Detail)getObjectClass().newInstance()).isDetailOf(parentClass);
			} catch (Exception e) {
				return false;
			}
		}
		/**
		 * A null parent gives an empty iterator; an inactive transaction is treated as none.
		 */
		public ObjectIterator<L> list(StoredObject parent) {
			if (parent == null)
				return ObjectIterator.create();
			Transaction t = parent.getTransaction();
			if (t != null && !t.isActive())
				t = null;
			return parent.listLinks(t,type,objectClass,null,getOrderBy());
		}
		/**
		 * Unlike list, the parent is dereferenced at once and must not be null.
		 */
		public Query query(StoredObject parent) {
			Transaction t = parent.getTransaction();
			if (t != null && !t.isActive())
				t = null;
			return parent.queryLinks(t,type,objectClass,getBrowseColumns().toString(),null,getOrderBy());
		}
		/**
		 * Links are equal when they have the same class and type; name, style and columns are
		 * ignored.
		 */
		@Override
		public boolean equals(Object another) {
			if (another == null || !(another instanceof Link<?>))
				return false;
			Link<?> other = (Link<?>)another;
			if (objectClass != other.objectClass || type != other.type)
				return false;
			return true;
		}

	}

	/**
	 * Parses "Name | Class/type | order | browse columns | style"; only the name and class parts
	 * are required. "Items | Item/2 | Code" gives name Items, class guessed from Item, type 2 and
	 * order Code. "Children" alone, or an empty class part, links the class to itself with type 0.
	 */
	public static Link<?> createLink(Class<? extends StoredObject> objectClass, String linkDetails) {
		Link<?> link = new Link<>();
		link.type = 0;
		String cols[] = null;
		if (linkDetails.equals("Children")) {
			link.name = linkDetails;
			link.setClassName(objectClass.getName());
		} else {
			cols = StringUtility.trim(linkDetails.split("\\|"));
			link.name = cols[0];
			try {
				int slash = cols[1].indexOf('/');
				if (slash >= 0) {
					String tail = cols[1].substring(slash).toLowerCase();
					cols[1] = cols[1].substring(0,slash).trim();
					if (tail.contains("/"))
						tail.replace("/", "");
					// The type is the text after the slash: "/2" gives 2.
					if (tail.length() > 0)
						link.type = Integer.parseInt(tail.substring(1));
				}
				if (cols[1].isEmpty())
					link.setClassName(objectClass.getName());
				else
					link.setClassName(cols[1]);
			} catch (Throwable t) {
				// A missing class part or bad type becomes SOClassError quoting the whole
				// definition.
				t.printStackTrace();
				throw new SOClassError(objectClass,"Invalid link definition '" + linkDetails + "'");
			}
		}
		link.browseColumns = null;
		if (cols != null && cols.length > 4 && !cols[4].isEmpty())
			link.style = Integer.parseInt(cols[4]);
		if (cols != null && cols.length > 3 && !cols[3].isEmpty())
			link.browseColumns = new StringList(cols[3]);
		if (cols != null && cols.length > 2 && !cols[2].isEmpty())
			link.orderBy = cols[2];
		return link;
	}

	public static Link<?> [] linkDetails(Class<? extends StoredObject> objectClass) {
		return linkDetails(objectClass,null);
	}

	/**
	 * Declared links followed by the extra ones, each parsed by createLink in that order.
	 */
	public static Link<?> [] linkDetails(Class<? extends StoredObject> objectClass, StringList extraLinks) {
		StringList links = links(objectClass).concat(extraLinks);
		Link<?>[] list = new Link<?>[links.size()];
		int i = 0;
		for (String linkDetails: links)
			list[i++] = createLink(objectClass,linkDetails);
		return list;
	}

	/**
	 * Holds a placeholder id that the first non-null setId replaces; later calls are ignored.
	 * Equality and hash use the current id.
	 */
	protected static class IdBox {
		private Id id;
		private boolean fake;
		public IdBox(Id id) {
			this.id = id;
			fake = true;
		}
		public void setId(Id id) {
			if (!fake || id == null)
				return;
			fake = false;
			this.id = id;
		}
		public Id getId() {
			return id;
		}
		@Override
		public boolean equals(Object another) {
			if (!(another instanceof IdBox))
				return false;
			IdBox other = (IdBox)another;
			if (this == other)
				return true;
			if (!id.equals(other.id))
				return false;
			return true;
		}
		@Override
		public int hashCode() {
			return id.hashCode();
		}
		@Override
		public String toString() {
			return id.toString();
		}
	}

	/**
	 * A typed link between two boxed ids; original keeps the text of the ids at construction,
	 * while toString shows the current ones.
	 */
	protected static class IdLink {
		private final IdBox from;
		private final IdBox to;
		private final int type;
		private final String original;
		public IdLink(Id from, Id to, int type) {
			this(new IdBox(from), new IdBox(to), type);
		}
		public IdLink(IdBox from, IdBox to, int type) {
			this.from = from;
			this.to = to;
			this.type = type;
			original = "(" + from + ", " + to + ", " + type + ")";
		}
		public void setFromId(Id id) {
			from.setId(id);
		}
		public void setToId(Id id) {
			to.setId(id);
		}
		public IdBox getFrom() {
			return from;
		}
		public IdBox getTo() {
			return to;
		}
		public Id getFromId() {
			return from.getId();
		}
		public Id getToId() {
			return to.getId();
		}
		public int getType() {
			return type;
		}
		public String getOriginal() {
			return original;
		}
		@Override
		public String toString() {
			return from.getId() + ", " + to.getId() + ", " + type;
		}
	}

	public static <T extends StoredObject> T get(Class<T> objectClass, String nameField, String nameValue) {
		return get(objectClass,nameField,nameValue,null);
	}

	/**
	 * Tries an exact case-insensitive match first, e.g. lower(Name)='ann' for "Ann", then falls
	 * back to a prefix match lower(Name) LIKE 'ann%' through single(false); extraCondition is
	 * prepended to both. The value is lowercased and escaped for the quote character.
	 */
	public static <T extends StoredObject> T get(Class<T> objectClass, String nameField, String nameValue, String extraCondition) {
		nameValue = nameValue.toLowerCase();
		nameValue = StringUtility.escape(nameValue,'\'');
		String c = "lower(" + nameField + ")='" + nameValue + "'";
		if (extraCondition != null)
			c = extraCondition + " AND " + c;
		T object = StoredObject.get(objectClass,c);
		if (object == null) {
			c = "lower(" + nameField + ") LIKE '" + nameValue + "%'";
			if (extraCondition != null)
				c = extraCondition + " AND " + c;
			return StoredObject.list(objectClass,c).single(false);
		}
		return object;
	}

	public static <T extends StoredObject> ObjectIterator<T> list(Class<T> objectClass, String nameField, String nameValue) {
		return list(objectClass,nameField,nameValue,null);
	}

	/**
	 * Prefix match only, case-insensitive, with the same escaping and optional extra condition.
	 */
	public static <T extends StoredObject> ObjectIterator<T> list(Class<T> objectClass, String nameField, String nameValue, String extraCondition) {
		nameValue = nameValue.toLowerCase();
		nameValue = StringUtility.escape(nameValue,'\'');
		String c = "lower(" + nameField + ") LIKE '" + nameValue + "%'";
		if (extraCondition != null)
			c = extraCondition + " AND " + c;
		return StoredObject.list(objectClass,c);
	}

	public static String stackTrace() {
		return stackTrace(3,false);
	}

	public static String stackTrace(int count) {
		return stackTrace(count,false);
	}

	/**
	 * Starts at index 3 to skip getStackTrace, this method and one more frame, which is the
	 * wrapper for the short forms or the direct caller otherwise. count limits the printed frames,
	 * and core-package frames are skipped unless includeCore.
	 */
	public static String stackTrace(int count, boolean includeCore) {
		StackTraceElement st[] = Thread.currentThread().getStackTrace();
		StringBuilder s = new StringBuilder();
		for (int i = 3; count > 0 && i < st.length; i++) {
			if (includeCore || !st[i].getClassName().startsWith("com.calrovio.core.")) {
				if (s.length() > 0)
					s.append('\n');
				s.append(st[i]);
				count--;
			}
		}
		return s.toString();
	}

	/**
	 * Reads transaction log rows in a time range, for one user when su is given, else for all
	 * users sorted by user first. The returned Query holds the still-open RawSQL.
	 */
	public static Query getTransactionLog(SystemUser su, Timestamp from, Timestamp to) {
		StringBuilder s = new StringBuilder("SELECT Id,SystemUser,TranTime,Status FROM core.TranLog WHERE ");
		if (su != null)
			s.append("SystemUser=").append(su.getId()).append(" AND ");
		s.append("TranTime BETWEEN '").append(DateUtility.formatDB(from)).append("' AND '").append(DateUtility.formatDB(to));
		s.append("' ORDER BY ");
		if (su == null)
			s.append("SystemUser,");
		s.append("TranTime");
		RawSQL sql = new RawSQL(s.toString());
		sql.execute();
		return new Query(sql);
	}

}
