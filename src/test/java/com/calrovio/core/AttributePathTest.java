/*
 * Checks StoredObjectUtility's SQL building, attribute paths, text-to-value setters and lookups by
 * name, along with ObjectDump's labels, values, ordering and class and logic name guesses. start()
 * saves persons, a user, a device layout and a file in one transaction, then saves the user again
 * in a second one, so the user has two versions. The tests share those static objects, and the
 * last test also compiles a class into a temporary class directory.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import com.calrovio.core.StoredObjectUtility.MethodList;
import com.calrovio.core.StoredObjectUtility.MethodString;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Queries and attributes by name and path; object dumps and class and logic names.
 */
class AttributePathTest {

	static SystemUser user;
	static DeviceLayout layout;
	static FileData file;
	static FileFolderPermission permission;

	@BeforeAll
	static void start() throws Exception {
		DB.start(DeviceLayout.class, StreamData.class, FileData.class, SystemUserGroup.class, FileFolderPermission.class);
		Transaction t = DB.transaction();
		Person person = new Person("Second");
		person.save(t);
		// With "Master" also present, "Masters" makes the prefix "mas" match two people, which the
		// name lookups below depend on.
		new Person("Masters").save(t);
		new Person("O'Neil").save(t);
		user = new SystemUser("second", person.getId());
		user.save(t);
		layout = new DeviceLayout();
		layout.setName("Desk");
		layout.setActive(true);
		layout.save(t);
		StreamData data = new StreamData();
		data.save(t);
		file = new FileData();
		file.setName("a.txt");
		file.setFile(data.getId());
		file.save(t);
		permission = new FileFolderPermission();
		// Value 5 sets bits 1 and 4. The permission is never saved and is only dumped and
		// formatted.
		permission.setFolderPermission(5);
		t.commit();
		t = DB.transaction();
		// The second save gives the user another version, which buildSQL over versions returns as
		// a second row.
		user.save(t);
		t.commit();
	}

	// the headers, then the rows
	static List<List<String>> rows(String sql) {
		RawSQL raw = new RawSQL(sql);
		raw.execute();
		Query q = new Query(raw);
		List<List<String>> rows = new ArrayList<List<String>>(List.of(List.of(q.getHeaders())));
		while (q.hasNext()) {
			q.next();
			List<String> row = new ArrayList<String>();
			for (Object v: q.getValues())
				row.add(v.toString().trim());
			rows.add(row);
		}
		q.close();
		return rows;
	}

	@Test
	void queryByAttributePaths() {
		ClassAttribute<?> ca = StoredObjectUtility.classAttribute(SystemUser.class);
		for (boolean view: new boolean[] { true, false }) {
			String sql = StoredObjectUtility.buildSQL(ca, "Login, Person.Name, Person.Name AS Who", "Person.Name<>'Nobody'", "Person.Name DESC", true, false, view);
			// Sorting by Person.Name DESC puts "Second" before "Master". Both the view form and
			// the plain form must give the same rows.
			assertEquals(List.of(List.of("Login", "Person Name", "Who"), List.of("second", "Second", "Second"), List.of("bankadmin", "Master", "Master")), rows(sql));
		}
		// directly from the versions: both of the user's
		String sql = StoredObjectUtility.buildSQL(ca, "Login", "Person.Name='Second'", "", true, true, false);
		assertEquals(List.of(List.of("Login"), List.of("second"), List.of("second")), rows(sql));
	}

	@Test
	void methodListsAndTemplates() {
		// The leading dot and the "as Who" alias are stripped, leaving the path Person.Name.
		MethodList path = StoredObjectUtility.createMethodList(SystemUser.class, ".Person.Name as Who");
		assertEquals("Person.Name", path.getAttributeName());
		assertEquals("Second", path.invoke(user));
		// A user with no person gives null rather than throwing.
		assertNull(path.invoke(new SystemUser()));
		assertEquals("second", StoredObjectUtility.createMethodList(SystemUser.class, "_getLogin").invoke(user));
		assertThrows(SOClassError.class, () -> StoredObjectUtility.createMethodList(SystemUser.class, "Person.Nope"));
		// "::" yields a single ':', and the unknown attribute :Nope: is left in as its name.
		assertEquals("User second of Second a:b Nope.", new MethodString(SystemUser.class, "User :Login: of :Person.Name: a::b :Nope:.").execute(user));

		// an int with getXValues / getXBitValues shows its getXValue
		DeviceLayout d = new DeviceLayout();
		d.setDevice(17);
		// 17 sets bits 1 and 16, which shows as two labels.
		assertEquals("Device Browser, Mobile", new MethodString("Device :Device:").execute(d));
		assertEquals("Read, Create, Read", StoredObjectUtility.toString(permission));
	}

	public static class Event {
		Timestamp at;
		java.sql.Date day;

		public void setAt(Timestamp at) {
			this.at = at;
		}

		public void setDay(java.sql.Date day) {
			this.day = day;
		}
	}

	@Test
	void setValuesFromTextDatesAndNumbers() throws Exception {
		DeviceLayout d = new DeviceLayout();
		// "1,280" is accepted with its grouping comma and sets 1280. "wide" cannot be read, so the
		// call returns false.
		assertTrue(StoredObjectUtility.execute(DeviceLayout.class.getMethod("setMinimumDeviceWidth", int.class), d, "1,280"));
		assertFalse(StoredObjectUtility.execute(DeviceLayout.class.getMethod("setMaximumDeviceWidth", int.class), d, "wide"));
		StoredObjectUtility.executeRaw(DeviceLayout.class.getMethod("setMaximumDeviceWidth", int.class), d, new BigDecimal("1920"));
		// Passing null sets the int to 0, as the list check after it shows.
		StoredObjectUtility.executeRaw(DeviceLayout.class.getMethod("setMinimumDeviceHeight", int.class), d, null);
		assertEquals(List.of(1280, 1920, 0), List.of(d.getMinimumDeviceWidth(), d.getMaximumDeviceWidth(), d.getMinimumDeviceHeight()));
		Event e = new Event();
		java.util.Date now = new java.util.Date();
		// A java.util.Date given for a Timestamp parameter keeps the same millisecond value.
		StoredObjectUtility.executeRaw(Event.class.getMethod("setAt", Timestamp.class), e, now);
		assertEquals(now.getTime(), e.at.getTime());
		assertTrue(StoredObjectUtility.execute(Event.class.getMethod("setDay", java.sql.Date.class), e, "2024-03-05"));
		assertEquals(java.sql.Date.valueOf("2024-03-05"), e.day);

		assertEquals("", StoredObjectUtility.emptyValue(String.class));
		assertTrue(Id.isNull((Id) StoredObjectUtility.emptyValue(Id.class)));
		// The empty value of a date is today's date, not null.
		assertEquals(DateUtility.today(), StoredObjectUtility.emptyValue(java.sql.Date.class));
		assertNull(StoredObjectUtility.emptyValue(Runnable.class));

		// by name: exact first, then a prefix only one object has
		assertEquals("Master", StoredObjectUtility.get(Person.class, "Name", "master").getName());
		assertEquals("Second", StoredObjectUtility.get(Person.class, "Name", "sec").getName());
		assertEquals("O'Neil", StoredObjectUtility.get(Person.class, "Name", "o'n").getName());
		// "mas" is a prefix of both "Master" and "Masters", so no single object matches and the
		// result is null.
		assertNull(StoredObjectUtility.get(Person.class, "Name", "mas"));
		// Ignoring case, "MA" is a prefix of "Master" and "Masters", the two names counted here.
		assertEquals(2, StoredObjectTest.count(StoredObjectUtility.list(Person.class, "Name", "MA")));
	}

	@Test
	void dumpObject() {
		ObjectDump dump = new ObjectDump(layout);
		assertEquals(List.of("Name", "Minimum Device Width", "Maximum Device Width", "Minimum Device Height", "Maximum Device Height",
			"Product Logo Name", "Customer Logo Name", "Active"), dump.getLabels());
		assertEquals(List.of("Desk", "720", "0", "600", "0", "", "", "Yes"), dump.getValues());
		// The password prints as empty because this user never had one set.
		assertEquals("Login: second\nPerson: Second\nPassword: \nStatus: 0\n", new ObjectDump(user).toString());
		assertEquals("Name: a.txt\nFile: Binary\n", new ObjectDump(file).toString());
		assertEquals("Folder Permission: Read, Create\nFile Permission: Read\n", new ObjectDump(permission).toString());
		// An unset name prints as <NULL>.
		assertEquals("Name: <NULL>\n", new ObjectDump(new Person()).toString());
	}

	@Test
	void orderAndNames() throws Exception {
		ObjectDump ordered = new ObjectDump(layout) {
			@Override
			public int getOrder(String name) {
				// Names given 4 tie with each other and come after the three ordered ones.
				return name.equals("Name") ? 3 : name.equals("MinimumDeviceWidth") ? 1 : name.equals("MaximumDeviceWidth") ? 2 : 4;
			}
		};
		assertEquals(List.of("Minimum Device Width", "Maximum Device Width", "Name"), ordered.getLabels().subList(0, 3));
		assertEquals("File Folder Permission", new ObjectDump(permission).getName());

		// The underscore form "file_folder" is matched to the class FileFolder in
		// com.calrovio.core.
		assertEquals("com.calrovio.core.FileFolder", ObjectDump.guessClass("file_folder"));
		assertEquals("com.calrovio.core.Person", ObjectDump.guessClass("core.Person"));
		assertNull(ObjectDump.guessClass("com.calrovio.core.Nope"));
		assertNull(ObjectDump.guessClass("Nope"));

		// a logic class of the application, compiled into its class directory
		Path dir = Files.createTempDirectory("classes");
		Path source = Files.createDirectories(dir.resolve("com/calrovio/gui")).resolve("PersonEditor.java");
		Files.writeString(source, "package com.calrovio.gui; public class PersonEditor {}");
		// A return of 0 means the compiler succeeded, putting PersonEditor.class under dir for the
		// class directory set next.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
		JavaClass.setClassDirectory(null, dir.toString(), null);
		assertEquals("com.calrovio.gui.PersonEditor", ObjectDump.createLogicName(Person.class, "Editor"));
		// Without a PersonViewer class, the generic com.calrovio.gui.ObjectViewer is returned.
		assertEquals("com.calrovio.gui.ObjectViewer", ObjectDump.createLogicName(Person.class, "Viewer"));
		assertEquals("com.calrovio.gui.Other", ObjectDump.createLogicName("com.calrovio.gui.Other", "Editor"));
		assertEquals("com.calrovio.gui.PersonEditor", ObjectDump.guessClass("gui.PersonEditor"));
		assertEquals("com.calrovio.gui.PersonEditor", ObjectDump.getLogic("com.calrovio.gui.PersonEditor").getName());
		assertThrows(ClassNotFoundException.class, () -> ObjectDump.getLogic("com.calrovio.gui.Nope"));
	}
}
