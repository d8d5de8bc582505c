package com.calrovio.core;

import static org.junit.jupiter.api.Assertions.*;

import com.calrovio.core.StoredObjectUtility.Link;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J9: links between objects, link definitions, object trees saved through ObjectContainer.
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

	static List<String> names(Iterable<?> objects) {
		List<String> names = new ArrayList<String>();
		for (Object o: objects)
			names.add(String.valueOf(o instanceof ObjectContainer ? ((ObjectContainer<?>) o).getObject() : o));
		return names;
	}

	@Test
	void saveWalkAndDumpTree() throws Exception {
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
		System.setErr(new PrintStream(out, true));
		try {
			new ObjectContainer<FileFolder>(StoredObject.get(FileFolder.class, top.getId())).dump();
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString().startsWith("File Folder:\n....Top\n........File Folder:\n............A\n"
			+ "................File Folder:\n....................A1\n"), out.toString());
		assertTrue(out.toString().endsWith("............B\n................File Folder:\n................File Data:\n........File Data:\n"));

		// found by the id its object got on saving; removing walks back to the one before
		ContainerIterator<FileFolder> children = tree.listLinks(FileFolder.class);
		assertSame(b, children.get(b.getId()).getObject());
		EIterator<ObjectContainer<FileFolder>> i = children.iterator();
		i.next();
		assertSame(b, i.next().getObject());
		assertFalse(i.hasNext());
		i.remove();
		assertNull(children.get(b.getId()));
		assertTrue(i.hasPrevious());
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
		root.addLink(t, y);
		root.addLink(t, x, 3);
		assertEquals(List.of("X", "Y"), names(root.listLinks(t, 0, FileFolder.class, null, "Name")));
		assertEquals(List.of(), names(root.listLinks(FileFolder.class)));
		t.commit();
		assertEquals(List.of("Y", "X"), names(root.listLinks(null, 0, FileFolder.class, null, "Name DESC")));
		assertEquals("Y", root.listLinks(FileFolder.class, "Name='Y'").single(true).getName());
		assertEquals(List.of("X"), names(root.listLinks(3, FileFolder.class)));
		assertTrue(root.existsLink(y.getId()));
		assertFalse(y.existsLink(root.getId()));

		// links() definitions resolve their classes, also from a short name
		Link<?>[] links = StoredObjectUtility.linkDetails(FileFolder.class);
		assertEquals(FileFolder.class, links[0].getObjectClass());
		assertEquals(FileData.class, links[1].getObjectClass());
		assertEquals("Files", links[1].getName());
		Link<?> group = StoredObjectUtility.linkDetails(FileFolderPermission.class)[0];
		assertEquals(SystemUserGroup.class, group.getObjectClass());
		assertEquals("Name", group.getBrowseColumns().toString());
		assertEquals(List.of("X", "Y"), names(links[0].list(root)));
		Query q = links[0].query(root);
		assertArrayEquals(new String[] { "Name" }, q.getHeaders());
		q.next();
		assertEquals("X", q.getValues()[0].toString().trim());
		q.close();
		Link<?> typed = StoredObjectUtility.createLink(FileFolder.class, "Sub|/3|Name DESC|Name|2");
		assertEquals(3, typed.getType());
		assertEquals(2, typed.getStyle());
		assertEquals(List.of("X"), names(typed.list(root)));

		assertThrows(SORuntimeException.class, () -> new ObjectContainer<FileFolder>(root).add(new Person("P")));
	}

	@Test
	void saveMarked() throws Exception {
		Transaction t = DB.transaction();
		FileFolder top = folder("Marked");
		ObjectContainer<FileFolder> tree = new ObjectContainer<FileFolder>(top);
		for (String name: new String[] { "Keep", "Drop", "Rename", "Skip" })
			tree.add(folder(name));
		tree.saveAll(t);
		t.commit();
		tree = new ObjectContainer<FileFolder>(StoredObject.get(FileFolder.class, top.getId()));
		tree.add(folder("New"));
		tree.add(folder("Unmarked"));
		assertEquals(' ', tree.getMark());
		for (ObjectContainer<FileFolder> c: tree.listLinks(FileFolder.class)) {
			String name = c.getObject().getName();
			if (name.equals("Drop"))
				c.setMark('-');
			else if (name.equals("Rename")) {
				c.getObject().setName("Renamed");
				c.setMark('*');
			} else if (name.equals("New"))
				c.setMark('+');
			else if (name.equals("Skip"))
				c.getObject().setName("Skipped");
		}
		t = DB.transaction();
		tree.saveMarked(t);
		t.commit();
		assertEquals(List.of("Keep", "New", "Renamed", "Skip"), names(top.listLinks(null, 0, FileFolder.class, null, "Name")));
		assertNull(StoredObject.get(FileFolder.class, "Name='Drop'"));
		assertNull(StoredObject.get(FileFolder.class, "Name='Unmarked'"));
	}
}
