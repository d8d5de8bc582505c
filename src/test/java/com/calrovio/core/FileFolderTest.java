/*
 * Tests that folders resolve by path, that bad names are refused, and how a user's folder and file
 * permission bits are combined. Shared folders are created once before all tests. The permission
 * test links groups and permissions to those same folders, then reads them back per user.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * File folders resolved by path, and a user's permissions on them.
 */
class FileFolderTest {

	/**
	 * Shared by both tests: Docs holds Reports, which holds Q1.
	 */
	static FileFolder docs, reports, q1;

	@BeforeAll
	static void start() throws Exception {
		DB.start(SystemUserGroup.class, FileFolderPermission.class, FileFolder.class);
		Transaction t = DB.transaction();
		docs = folder(t, null, "Docs");
		reports = folder(t, docs, "Reports");
		q1 = folder(t, reports, "Q1");
		// A second Q1 directly under Docs, so a path must match every step of the chain and not
		// just the last name.
		folder(t, docs, "Q1");
		t.commit();
	}

	/**
	 * Saves the folder and, when a parent is given, links it under that parent; with a null parent
	 * it stays at the top, where a path such as "/DOCS" finds it.
	 */
	static FileFolder folder(Transaction t, FileFolder parent, String name) throws Exception {
		FileFolder f = new FileFolder();
		f.setName(name);
		f.save(t);
		if (parent != null)
			parent.addLink(t, f);
		return f;
	}

	@Test
	void resolvePaths() throws Exception {
		// Names match without regard to case. Leading, trailing and repeated slashes are ignored,
		// so "//Docs///reports/Q1/" reaches the same folder.
		assertEquals(q1.getId(), FileFolder.get("docs/REPORTS/q1").getId());
		assertEquals(q1.getId(), FileFolder.get("//Docs///reports/Q1/").getId());
		// With a start folder the path is taken relative to it; a null start folder means the top
		// level.
		assertEquals(q1.getId(), FileFolder.get(docs, "/Reports/q1").getId());
		assertEquals(reports.getId(), FileFolder.get((FileFolder) null, "docs/reports").getId());
		assertEquals(docs.getId(), FileFolder.get("/DOCS").getId());
		// Any missing step gives null rather than an exception, and Reports has no child named
		// Reports.
		assertNull(FileFolder.get("docs/missing/q1"));
		assertNull(FileFolder.get(reports, "reports"));

		Transaction t = DB.transaction();
		// A null name, a blank name and a name with a slash are each refused with Invalid_Value,
		// and the rollback leaves nothing behind.
		for (String name: new String[] { null, " ", "a/b" })
			assertThrows(Invalid_Value.class, () -> folder(t, null, name));
		t.rollback();
	}

	@Test
	void permissionsOfUsers() throws Exception {
		Transaction t = DB.transaction();
		// The clerk joins only Staff, yet the Default group's rows count for it too, while Other's
		// rows never do.
		SystemUserGroup staff = group(t, "Staff"), other = group(t, "Other"), all = group(t, "Default");
		// The status value 2 is what gives admin the full bit set checked below.
		SystemUser clerk = user(t, "clerk", 0), admin = user(t, "admin", 2);
		clerk.addLink(t, staff);
		permission(t, docs, staff, 3, 1);
		permission(t, docs, all, 4, 8);
		permission(t, docs, other, 16, 16);
		permission(t, reports, other, 1, 1);
		t.commit();

		FileFolderPermission p = docs.getPermission(clerk);
		// Folder bits are ORed over the clerk's groups: 3 from Staff and 4 from Default give 7,
		// named Read, Write, Create. File bits 1 and 8 give 9, named Read, Delete.
		assertEquals(7, p.getFolderPermission());
		assertEquals(9, p.getFilePermission());
		assertEquals("Folders: Read, Write, Create, Files: Read, Delete", p.toString());
		// Reports has only Other's row and does not take Docs' permissions, so the clerk gets
		// nothing.
		p = reports.getPermission(clerk);
		assertEquals(0, p.getFolderPermission() | p.getFilePermission());
		assertEquals("No permission", p.toString());
		p = reports.getPermission(admin);
		assertEquals(65535, p.getFolderPermission() & p.getFilePermission());
		p.setFolderPermission(0);
		// 17 is 16 plus 1, so bit 16 is shown as Rename.
		p.setFilePermission(17);
		assertEquals("Files: Read, Rename", p.toString());
	}

	static SystemUserGroup group(Transaction t, String name) throws Exception {
		SystemUserGroup g = new SystemUserGroup();
		g.setName(name);
		g.save(t);
		return g;
	}

	static SystemUser user(Transaction t, String login, int status) throws Exception {
		Person person = new Person(login);
		person.save(t);
		SystemUser u = new SystemUser(login, person.getId());
		u.setStatus(status);
		u.save(t);
		return u;
	}

	/**
	 * The permission is saved, linked to its group, and then linked from the folder.
	 */
	static void permission(Transaction t, FileFolder folder, SystemUserGroup group, int folders, int files) throws Exception {
		FileFolderPermission p = new FileFolderPermission();
		p.setFolderPermission(folders);
		p.setFilePermission(files);
		p.save(t);
		p.addLink(t, group);
		folder.addLink(t, p);
	}
}
