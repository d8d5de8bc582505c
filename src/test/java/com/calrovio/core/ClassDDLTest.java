/*
 * Tests the life of a stored class's schema against the database that DB.start opens once. Loan is
 * installed and checked object by object, then filled through save. Direct SQL then damages it,
 * alterDDL and reindexClass repair it, and it is dropped. A second test compiles three classes at
 * run time to see how the class registry gives out family numbers and module names, then reads
 * metadata defaults from static methods. save, classInfo and indices are helpers: save commits one
 * Loan in its own transaction, and the other two read ClassInfo rows and JDBC index metadata.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import com.calrovio.core.annotation.StaticTable;
import com.calrovio.core.annotation.Table;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.TreeSet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import javax.tools.ToolProvider;

/**
 * Installing, altering, reindexing and dropping a stored class; the class registry.
 */
class ClassDDLTest {

	/**
	 * Installing this class yields D_TestLoan, R_TestLoan, the view TestLoan and trigger
	 * IT_D_TestLoan, named from the table name given here.
	 */
	@Table(name = "TestLoan")
	public static class Loan extends StoredObject {

		/**
		 * Columns are declared Name, Kind, Stage, Amount. After the alter the table reads Name,
		 * Stage, Kind, Amount, because the dropped Amount and the retyped Kind are made again at
		 * the end.
		 */
		public static void columns(Columns columns) {
			columns.add("Name", "char(20)");
			columns.add("Kind", "int");
			columns.add("Stage", "int");
			columns.add("Amount", "int");
		}

		public static void indices(Indices indices) {
			// The first index is ID0_TestLoan and rejects a second "Car". Amount's index is
			// ID1_TestLoan; it is lost when Amount is dropped and only reindexClass builds it
			// again.
			indices.add("Name", true, true);
			indices.add("Amount");
		}

		public static void constraints(java.util.function.Consumer<String> constraints) {
			// save never sets Kind, so it stays 0 and passes this check.
			constraints.accept("CHECK (Kind>=0)");
		}

		// labels without a table of their own, before the attribute that has one
		public static String[] getKindValues() {
			return new String[] { "Cash", "Property" };
		}

		public static String[] getStageValues() {
			// A label's position is its Code in S_LoanStage: position 1 is "Approved", as the
			// Code=1 lookup shows. There is no position 7, so stage 7 is refused.
			return new String[] { "Applied", "Approved", "Paid" };
		}

		private String name;
		private int kind, stage, amount;

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setKind(int kind) {
			this.kind = kind;
		}

		public int getKind() {
			return kind;
		}

		public void setStage(int stage) {
			this.stage = stage;
		}

		/**
		 * This annotation names the lookup table S_LoanStage, which installClass creates and
		 * dropClass removes together with the class.
		 */
		@StaticTable(name = "LoanStage")
		public int getStage() {
			return stage;
		}

		public void setAmount(int amount) {
			this.amount = amount;
		}

		public int getAmount() {
			return amount;
		}
	}

	/**
	 * Abstract, with an empty columns method; installClass must throw for it and leave no D_Base
	 * table.
	 */
	public static abstract class Base extends StoredObject {
		public static void columns(Columns columns) {
		}
	}

	@Table(name = "TestMemo")
	public static class Memo extends StoredObject {

		public static void columns(Columns columns) {
			columns.add("Text", "char(20)");
			columns.add("Note", "char(20)");
		}

		/**
		 * Only Text is listed, and the registry test expects searchColumns and browseColumns to
		 * follow this list.
		 */
		public static String[] displayColumns() {
			return new String[] { "Text" };
		}

		private String text, note;

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setNote(String note) {
			this.note = note;
		}

		public String getNote() {
			return note;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Only the framework classes are installed here, so installStoreReindexAlterDrop installs
		// Loan itself.
		DB.start();
	}

	/**
	 * The setters accept any stage; a bad one only fails inside loan.save. The catch rolls back
	 * before rethrowing, so the failed transaction is not left open and assertThrows sees the
	 * original exception.
	 */
	static Loan save(String name, int stage, int amount) throws Exception {
		Loan loan = new Loan();
		loan.setName(name);
		loan.setStage(stage);
		loan.setAmount(amount);
		Transaction t = DB.transaction();
		try {
			loan.save(t);
			t.commit();
		} catch (Exception e) {
			t.rollback();
			throw e;
		}
		return loan;
	}

	@Test
	void installStoreReindexAlterDrop() throws Exception {
		Install install = DB.install;
		// Dropping first lets the test run again even if an earlier run left the objects behind.
		install.dropClass(Loan.class);
		install.installClass(Loan.class);
		Database db = Database.get();
		// existsDDL gives null when every expected object is there. Otherwise it gives one message
		// per missing object, as in the check after the trigger is dropped.
		assertNull(StoredObjectUtility.existsDDL(Loan.class));
		assertTrue(db.tableExists("D_TestLoan") && db.tableExists("R_TestLoan") && db.viewExists("TestLoan")
			&& db.tableExists("S_LoanStage") && db.triggerExists("IT_D_TestLoan", db.database()));
		assertTrue(indices("D_TestLoan").containsAll(java.util.List.of("ID0_TestLoan", "ID1_TestLoan")));
		assertTrue(indices("R_TestLoan").contains("IR0_TestLoan"));
		RawSQL sql = new RawSQL("SELECT Value FROM S_LoanStage WHERE Code=1");
		sql.execute();
		assertEquals("Approved", sql.getResult().getString(1).trim());
		sql.close();

		// With the Code=2 row deleted, running createSDDL again must put it back, or the later
		// save of Bike at stage 2 would fail.
		DB.sql("DELETE FROM S_LoanStage WHERE Code=2");
		install.executeSQL(StoredObjectUtility.createSDDL(Loan.class, db.pdatabase()));
		Loan car = save("Car", 1, 500);
		save("Bike", 2, 100);
		assertEquals(500, StoredObject.get(Loan.class, "Name='Car'").getAmount());
		assertEquals(2, StoredObjectUtility.howBig(Loan.class));
		// Stage 7 has no row in S_LoanStage, so the insert is refused inside save and surfaces as
		// Error_Running_SQL.
		assertThrows(Error_Running_SQL.class, () -> save("Boat", 7, 0)); // no such stage
		assertThrows(Error_Running_SQL.class, () -> save("Car", 0, 0)); // unique name

		// a column the table lacks is added and one of another type made again, with the trigger, view
		// and constraints; reindex makes the index
		DB.sql("DROP TRIGGER IT_D_TestLoan", "ALTER TABLE D_TestLoan DROP Amount", "ALTER TABLE D_TestLoan MODIFY Kind char(5)");
		// Only the missing trigger is reported, not the dropped or retyped columns.
		assertArrayEquals(new String[] { "Trigger IT_D_TestLoan doesn't exist" }, StoredObjectUtility.existsDDL(Loan.class));
		install.executeSQL(StoredObjectUtility.alterDDL(Loan.class));
		assertNull(StoredObjectUtility.existsDDL(Loan.class));
		assertEquals("[Name char(20), Stage int, Kind int, Amount int]",
			db.columnDetails("D_TestLoan").stream().map(c -> c[0] + " " + c[1]).toList().toString());
		// The alter restores the Amount column but not its index.
		assertFalse(indices("D_TestLoan").contains("ID1_TestLoan"));
		install.reindexClass(Loan.class);
		assertTrue(indices("D_TestLoan").containsAll(java.util.List.of("ID0_TestLoan", "ID1_TestLoan")));
		save("Van", 2, 900);
		assertEquals(900, StoredObject.get(Loan.class, "Name='Van'").getAmount());
		// The unchanged Id shows that the alter kept the existing rows rather than recreating the
		// table.
		assertEquals(car.getId(), StoredObject.get(Loan.class, "Name='Car'").getId());

		install.dropClass(Loan.class);
		assertFalse(db.tableExists("D_TestLoan") || db.tableExists("R_TestLoan") || db.viewExists("TestLoan")
			|| db.tableExists("S_LoanStage") || db.triggerExists("IT_D_TestLoan", db.database()));

		// A class that is not a StoredObject and an abstract one are both refused.
		assertThrows(Exception.class, () -> install.installClass(String.class));
		assertThrows(Exception.class, () -> install.installClass(Base.class));
		assertFalse(db.tableExists("D_Base"));
	}

	@Test
	void classRegistry(@TempDir File dir) throws Exception {
		// an application class outside the core package, and one in a sub-package of core
		String source = "package %s; public class %s extends com.calrovio.core.StoredObject {"
			+ " public static void columns(com.calrovio.core.Columns c) {} }";
		// (compiled here, so that no earlier run registered them in this JVM)
		File deposit = new File(dir, "Deposit.java"), fee = new File(dir, "Fee.java"), fine = new File(dir, "Fine.java");
		// The three sources differ only in package: one outside core, one in a sub-package of
		// core, one in core itself.
		Files.writeString(deposit.toPath(), String.format(source, "com.calrovio.loans", "Deposit"));
		Files.writeString(fee.toPath(), String.format(source, "com.calrovio.core.loans", "Fee"));
		Files.writeString(fine.toPath(), String.format(source, "com.calrovio.core", "Fine"));
		// A result of 0 means compilation succeeded. This JVM's class path is passed so the
		// sources can extend StoredObject.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(),
			"-cp", System.getProperty("java.class.path"), deposit.getPath(), fee.getPath(), fine.getPath()));
		// Points JavaClassLoader at the compiled output so getLogic can load these names.
		JavaPackage.setJarPath(dir.getPath());
		Class<? extends StoredObject> depositClass = JavaClassLoader.getLogic("com.calrovio.loans.Deposit");
		// Removing any earlier rows makes family() register these classes anew instead of finding
		// an old entry.
		DB.sql("DELETE FROM ClassInfo WHERE ClassName IN ('com.calrovio.core.Fine','com.calrovio.loans.Deposit')",
			"DELETE FROM ModuleInfo WHERE PackageName='com.calrovio.loans'");

		// A class in core gets a family between 1 and 99, and one elsewhere gets more than 100.
		// The module is the last package segment and the table is the simple class name.
		int family = StoredObjectUtility.family(JavaClassLoader.getLogic("com.calrovio.core.Fine"));
		assertTrue(family > 0 && family < 100, "core family " + family);
		assertEquals("[core, Fine, " + family + "]", classInfo("com.calrovio.core.Fine"));
		int other = StoredObjectUtility.family(depositClass);
		assertTrue(other > 100, "family " + other);
		assertEquals("[loans, Deposit, " + other + "]", classInfo("com.calrovio.loans.Deposit"));
		RawSQL sql = new RawSQL("SELECT ModuleName FROM ModuleInfo WHERE PackageName='com.calrovio.loans'");
		sql.execute();
		assertEquals("loans", sql.getResult().getString(1).trim());
		sql.close();
		// classAttribute also works backwards, from a family number to the loaded class.
		assertSame(depositClass, StoredObjectUtility.classAttribute(other).objectClass);
		// A class in a sub-package of core is refused with Design_Error.
		assertThrows(Design_Error.class, () -> StoredObjectUtility.classAttribute(
			JavaClassLoader.getLogic("com.calrovio.core.loans.Fee").asSubclass(StoredObject.class)));

		// metadata from the class's static methods, and the defaults
		assertTrue(ObjectHint.isSmall(DeviceLayout.class) && ObjectHint.isSmallList(DeviceLayout.class));
		assertFalse(ObjectHint.isSmall(Memo.class) || ObjectHint.isSmallList(Memo.class));
		assertEquals("Device", StoredObjectUtility.protectedColumns(DeviceLayout.class).toString());
		assertEquals(0, StoredObjectUtility.protectedColumns(Memo.class).size());
		// FileFolder's links must match its own static links() list; a class without one gives an
		// empty list.
		assertEquals(new StringList(FileFolder.links()).toString(), StoredObjectUtility.links(FileFolder.class).toString());
		assertEquals(0, StoredObjectUtility.links(Memo.class).size());
		String all = "Device, Name, MinimumDeviceWidth, MaximumDeviceWidth, MinimumDeviceHeight, MaximumDeviceHeight, "
			+ "ProductLogoName, CustomerLogoName, Active";
		assertEquals(all, StoredObjectUtility.displayColumns(DeviceLayout.class).toString());
		assertEquals(all, StoredObjectUtility.searchColumns(DeviceLayout.class).toString());
		assertEquals(all, StoredObjectUtility.browseColumns(DeviceLayout.class).toString());
		assertEquals("Text", StoredObjectUtility.searchColumns(Memo.class).toString());
		assertEquals("Text", StoredObjectUtility.browseColumns(Memo.class).toString());
		// Memo defines no browse order or status UI, so these show the defaults null and 0.
		assertNull(StoredObjectUtility.browseOrder(Memo.class));
		assertEquals(0, StoredObjectUtility.statusUI(Memo.class));
	}

	static String classInfo(String className) throws Exception {
		RawSQL sql = new RawSQL("SELECT ModuleName, TableName, Family FROM ClassInfo WHERE ClassName='" + className + "'");
		sql.execute();
		ResultSet rs = sql.getResult();
		// Columns are char, so each is trimmed. For example, a family of 101 gives "[loans,
		// Deposit, 101]", the form the assertions compare.
		String row = "[" + rs.getString(1).trim() + ", " + rs.getString(2).trim() + ", " + rs.getInt(3) + "]";
		sql.close();
		return row;
	}

	static TreeSet<String> indices(String table) throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		Connection c = Database.get().getConnection();
		try {
			// unique=false lists non-unique indices such as ID1_TestLoan too; approximate=false
			// asks for exact figures.
			ResultSet rs = c.getMetaData().getIndexInfo(null, null, table, false, false);
			while (rs.next())
				names.add(rs.getString("INDEX_NAME"));
		} finally {
			// The connection goes back through release even when the metadata lookup throws.
			Database.get().release(c);
		}
		return names;
	}
}
