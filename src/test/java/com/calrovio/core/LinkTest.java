/*
 * Tests links between stored objects: trees built in ObjectContainer and saved in one call, links
 * filtered by class, condition, type and transaction, and link definitions read from classes. It
 * also covers the container's dump and cursor, and saving only entries whose mark says so. Folders
 * are the linked objects throughout.
 */
package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import com.calrovio.core.StoredObjectUtility.Link;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Links between objects, link definitions, object trees saved through ObjectContainer.
 */
class LinkTest {

	@BeforeAll
	static void start() throws Exception {
		DB.start(SystemUserGroup.class, StreamData.class, FileData.class, FileFolderPermission.class, FileFolder.class);
	}

	static FileFolder folder(String name) {
		FileFolder f = new FileFolder();
		f.setName(name);
		return f;
	}

	/**
	 * Unwraps containers to their objects before taking their text.
	 */
	static List<String> names(Iterable<?> objects) {
		List<String> names = new ArrayList<String>();
		for (Object o: objects)
			names.add(String.valueOf(o instanceof ObjectContainer ? ((ObjectContainer<?>) o).getObject() : o));
		return names;
	}

	@Test
	void saveWalkAndDumpTree() throws Exception {
		// The tree exists only in memory until saveAll saves every object and link in it.
		FileFolder top = folder("Top"), a = folder("A"), b = folder("B");
		ObjectContainer<FileFolder> tree = new ObjectContainer<FileFolder>(top);
		tree.add(a);
		tree.add(b);
		tree.listLinks(FileFolder.class).get(a).add(folder("A1"));
		Transaction t = DB.transaction();
		tree.saveAll(t);
		t.commit();
		assertEquals(List.of("A", "B"), names(top.listLinks(FileFolder.class)));
		assertEquals(List.of("A1"), names(a.listLinks(FileFolder.class)));

		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// dump writes to System.err, so it is captured here and restored in finally.
		System.setErr(new PrintStream(out, true));
		try {
			new ObjectContainer<FileFolder>(StoredObject.get(FileFolder.class, top.getId())).dump();
		} finally {
			System.setErr(err);
		}
		String[] lines = out.toString().split("\n");
		// Each level adds four dots. A class heading precedes its objects, and the File Data
		// heading appears even with no files.
		assertEquals(13, lines.length);
		assertEquals(List.of("File Folder:", "....Top", "........File Folder:", "............A", "....................A1", "............B", "........File Data:"),
			List.of(lines[0], lines[1], lines[2], lines[3], lines[5], lines[9], lines[12]));

		// found by the id its object got on saving; remove takes the one at the cursor, then walk back
		ContainerIterator<FileFolder> children = tree.listLinks(FileFolder.class);
		assertSame(b, children.get(b.getId()).getObject());
		EIterator<ObjectContainer<FileFolder>> i = children.iterator();
		assertSame(a, i.next().getObject());
		i.remove();
		assertNull(children.get(b.getId()));
		assertTrue(i.hasPrevious());
		// previous walks back to A, which is then the first entry.
		assertSame(a, i.previous().getObject());
		assertFalse(i.hasPrevious());
		assertEquals(List.of("A"), names(children));
	}

	@Test
	void linksByClassConditionTypeAndTransaction() throws Exception {
		Transaction t = DB.transaction();
		FileFolder root = folder("Root"), x = folder("X"), y = folder("Y");
		root.save(t);
		x.save(t);
		y.save(t);
		root.addLink(t, x);
		root.addLink(t, y);
		// The repeated link to Y is listed once, and the type 3 link to X is not among type 0
		// links.
		root.addLink(t, y);
		root.addLink(t, x, 3);
		// A listing through the open transaction already sees its uncommitted links.
		assertEquals(List.of("X", "Y"), names(root.listLinks(t, 0, FileFolder.class, null, "Name")));
		t.commit();
		assertEquals("Y", root.listLinks(FileFolder.class, "Name='Y'").single(true).getName());
		assertEquals(List.of("X"), names(root.listLinks(3, FileFolder.class)));
		// A link goes one way: root links to Y, but Y not to root.
		assertTrue(root.existsLink(y.getId()));
		assertFalse(y.existsLink(root.getId()));

		// links() definitions resolve their classes, also from a short name
		Link<?>[] links = StoredObjectUtility.linkDetails(FileFolder.class);
		assertEquals(FileFolder.class, links[0].getObjectClass());
		assertEquals(FileData.class, links[1].getObjectClass());
		Link<?> group = StoredObjectUtility.linkDetails(FileFolderPermission.class)[0];
		assertEquals(SystemUserGroup.class, group.getObjectClass());
		assertEquals(List.of("X", "Y"), names(links[0].list(root)));
		// The query's only header is Name, and the first row is X.
		Query q = links[0].query(root);
		assertArrayEquals(new String[] { "Name" }, q.getHeaders());
		q.next();
		assertEquals("X", q.getValues()[0].toString().trim());
		q.close();
		// Reads a definition from its "|" fields: "/3" gives type 3 and the last field gives style
		// 2.
		Link<?> typed = StoredObjectUtility.createLink(FileFolder.class, "Sub|/3|Name DESC|Name|2");
		assertEquals(3, typed.getType());
		assertEquals(2, typed.getStyle());
		assertEquals(List.of("X"), names(typed.list(root)));

		// The container refuses an object of a class the folder has no link for.
		assertThrows(SORuntimeException.class, () -> new ObjectContainer<FileFolder>(root).add(new Person("P")));
	}

	@Test
	void saveMarked() throws Exception {
		Transaction t = DB.transaction();
		FileFolder top = folder("Marked");
		ObjectContainer<FileFolder> tree = new ObjectContainer<FileFolder>(top);
		for (String name: new String[] { "Keep", "Drop", "Rename" })
			tree.add(folder(name));
		tree.saveAll(t);
		t.commit();
		tree = new ObjectContainer<FileFolder>(StoredObject.get(FileFolder.class, top.getId()));
		tree.add(folder("New"));
		tree.add(folder("Unmarked"));
		// A new container's mark is a space.
		assertEquals(' ', tree.getMark());
		// Every child is renamed, but only marked children are acted on: '-' deletes, '*' saves
		// the change and '+' saves the new child. The unmarked Keep stays Keep and the unmarked
		// new child is never saved.
		Map<String, Character> marks = Map.of("Drop", '-', "Rename", '*', "New", '+');
		for (ObjectContainer<FileFolder> c: tree.listLinks(FileFolder.class)) {
			String name = c.getObject().getName();
			if (marks.containsKey(name))
				c.setMark(marks.get(name));
			c.getObject().setName(name + "d");
		}
		t = DB.transaction();
		tree.saveMarked(t);
		t.commit();
		assertEquals(List.of("Keep", "Newd", "Renamed"), names(top.listLinks(null, 0, FileFolder.class, null, "Name")));
		assertNull(StoredObject.get(FileFolder.class, "Name='Drop'"));
		assertNull(StoredObject.get(FileFolder.class, "Name='Unmarkedd'"));
	}
}
