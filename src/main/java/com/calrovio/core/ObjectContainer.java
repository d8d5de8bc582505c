package com.calrovio.core;

import com.calrovio.core.StoredObjectUtility.Link;

/**
 * Utility to aid in traversing loaded objects.
 * 
 * @param <O>
 *            the object being contained.
 */
public class ObjectContainer<O extends StoredObject> {

	private O object;
	private Id id;
	private Link<?>[] links = null;
	private ContainerIterator<?>[] containers;
	private char mark = 0;

	/**
	 * Constructor.
	 */
	public ObjectContainer() {
		this(null);
	}

	/**
	 * Constructor.
	 * 
	 * @param object
	 *            the object being contained.
	 */
	public ObjectContainer(O object) {
		this.setObject(object);
	}

	/**
	 * Sets the object being contained.
	 * 
	 * @param object
	 *            the object being contained.
	 */
	public void setObject(O object) {

		this.object = object;
		this.id = object == null ? null : object.getId();
		if (id == null) {
			id = new Id();
		}

		// Clears the cached links and link collections so that later lookups reload them for the
		// new object. The id is never null afterwards, because an empty or unsaved object gets a
		// fresh Id.
		links = null;
		if (containers != null) {
			for (int i = 0; i < containers.length; i++) {
				containers[i] = null;
			}
		}
	}

	/**
	 * Takes over the Id of the contained object, if it has one.
	 */
	protected void revalidate() {
		// Requires a contained object. Without an Id the current id is kept.
		if (object.getId() == null) {
			/*
			 * Not saved and nothing to revalidate.
			 */
			return;
		}

		id = object.getId();

	}

	/**
	 * Gets the Id of the contained object.
	 * 
	 * @return the Id of the contained object.
	 */
	public Id getId() {
		return id;
	}

	/**
	 * Gets the contained object.
	 * 
	 * @return the contained object.
	 */
	public O getObject() {
		return object;
	}

	/**
	 * Gets the details of the links the contained object may have to other
	 * objects.
	 * 
	 * @return the details of the links the contained object may have to other
	 *         objects.
	 */
	public Link<?>[] links() {
		if (object == null) {
			return null;
		}

		if (links == null) {
			// Computed once, on first use. containers is kept parallel to links, so containers[i]
			// caches the collection for links[i].
			links = StoredObjectUtility.linkDetails(object.getClass());
			containers = new ContainerIterator[links.length];
		}
		return links;
	}

	/**
	 * Gets a container iterator with the collection of all objects linked to
	 * the contained object via the specified link.
	 * 
	 * @param link
	 *            specifies the link of interest.
	 * @return a container iterator with the collection of all objects linked to
	 *         the contained object via the specified link.
	 * @param <T>
	 *            the object type of the link of interest.
	 */
	@SuppressWarnings("unchecked")
	public <T extends StoredObject> ContainerIterator<T> listLinks(Link<?> link) {
		return listLinks((Class<T>) link.getObjectClass(), link.getType());
	}

	/**
	 * Gets a container iterator with the collection of all objects linked to
	 * the contained object via link type 0.
	 * 
	 * @param objectClass
	 *            specifies the linked object type of interest.
	 * @return a container iterator with the collection of all objects linked to
	 *         the contained object via link type 0.
	 * @param <T>
	 *            the object type of the link of interest.
	 */
	public <T extends StoredObject> ContainerIterator<T> listLinks(
			Class<T> objectClass) {
		return listLinks(objectClass, 0);
	}

	/**
	 * Gets a container iterator with the collection of all objects linked to
	 * the contained object via the specified link.
	 * 
	 * @param objectClass
	 *            specifies the linked object type of interest.
	 * @param type
	 *            specifies the link type of interest.
	 * @return a container iterator with the collection of all objects linked to
	 *         the contained object via the specified link.
	 * @param <T>
	 *            the object type of the link of interest.
	 */
	@SuppressWarnings("unchecked")
	public <T extends StoredObject> ContainerIterator<T> listLinks(
			Class<T> objectClass, int type) {
		if (object == null) {
			return null;
		}

		int index = 0;
		for (Link<?> link : links()) {
			// The class must match exactly, so a subclass of the link's class finds no entry and
			// null is returned.
			if (link.getObjectClass() == objectClass && link.getType() == type) {
				// Linked objects are loaded only on first request, and the same iterator is
				// returned afterwards.
				if (containers[index] == null) {
					ContainerIterator<T> c = new ContainerIterator<T>();
					containers[index] = c;
					c.add(object.listLinks(link.getType(), objectClass));
				}
				return (ContainerIterator<T>) containers[index];
			}
			index++;
		}
		return null;
	}

	/**
	 * Sets the mark of the container.
	 * 
	 * @param mark
	 *            the mark of the container.
	 */
	public void setMark(char mark) {
		this.mark = mark;
	}

	/**
	 * Gets the mark of the container.
	 * 
	 * @return the mark of the container.
	 */
	public char getMark() {
		// An unset mark (0) reads as ' ', which the marked save neither saves nor deletes.
		return mark == 0 ? ' ' : mark;
	}

	/**
	 * Adds the specified linkable object to this root container.
	 * 
	 * @param link
	 *            the linkable object being added to this root container.
	 * @param <T>
	 *            the object type of the link to add.
	 */
	public <T extends StoredObject> void add(T link) {
		add(link, 0);
	}

	/**
	 * Adds the specified linkable object to this root container at the
	 * specified link type.
	 * 
	 * @param link
	 *            the linkable object being added to this root container.
	 * @param type
	 *            specifies the link type.
	 * @param <T>
	 *            the object type of the link to add.
	 */
	@SuppressWarnings("unchecked")
	public <T extends StoredObject> void add(T link, int type) {
		// Uses the runtime class of the argument. This throws if nothing is contained, or if no
		// link has exactly that class and type.
		ContainerIterator<T> c = listLinks(
				(Class<T>) link.getClass(), type);
		if (c == null) {
			throw new SORuntimeException("Invalid link type");
		}
		c.add(link);
	}

	/**
	 * Saves all changes of all objects in the container.
	 * 
	 * @param transaction
	 *            the user's transaction context.
	 * @throws Exception
	 *             on transactional errors.
	 */
	public void saveAll(Transaction transaction) throws Exception {
		save(transaction, null, false);
	}

	/**
	 * Saves all marked objects in the container.
	 * 
	 * @param transaction
	 *            the user's transaction context.
	 * @throws Exception
	 *             on transactional errors.
	 */
	public void saveMarked(Transaction transaction) throws Exception {
		save(transaction, null, true);
	}

	/**
	 * Saves the contained object and recursively its processable links.
	 * 
	 * @param transaction
	 *            the user's transaction context.
	 * @param parent
	 *            the parent of the current node.
	 * @param marked
	 *            specifies if the user's marks should be used to determine if
	 *            the current node or its children are processed.
	 * @throws Exception
	 *             on transactional errors.
	 */
	private void save(Transaction transaction, StoredObject parent,
			boolean marked) throws Exception {

		char m = marked ? this.getMark() : '+';

		// Unmarked saving treats every node as '+'. '+' and '*' save the node, '-' deletes it and
		// skips its children, and any other mark (including the default ' ') leaves the node
		// untouched but still walks its children.
		switch (m) {
		case '+':
		case '*':
			object.save(transaction);
			// The parent is null only for the root. A child is saved before it is linked to its
			// parent.
			if (parent != null) {
				parent.addLink(transaction, object);
			}
			break;

		case '-':
			object.delete(transaction);
			// A deleted node's links are not visited, so its children are neither saved nor
			// deleted.
			return;

		default:
			break;
		}

		for (Link<?> link : links()) {
			// This may load link collections that were never opened, so saving walks the whole
			// reachable tree.
			ContainerIterator<?> ci = listLinks(link);
			for (ObjectContainer<?> oc : ci) {
				oc.save(transaction, object, marked);
			}
		}
	}

	/**
	 * Dumps the container to STDERR.
	 */
	public void dump() {
		if (object == null) {
			return;
		}
		dumpName(object.getClass(), 0);
		dump(this, 1);
	}

	private static void dump(ObjectContainer<?> container, int depth) {
		dumpTab(depth++);
		System.err.println(container.object);
		for (Link<?> link : container.links()) {
			ContainerIterator<?> ci = container.listLinks(link);
			// Link names print one level deeper than the object, and their entries one level
			// deeper still. The decrement below restores the depth for the next link.
			dumpName(link.getObjectClass(), depth++);
			for (ObjectContainer<?> oc : ci) {
				dump(oc, depth);
			}
			depth--;
		}
	}

	private static void dumpName(Class<?> objectClass, int depth) {
		dumpTab(depth);
		System.err.println(StringUtility.makeLabel(objectClass) + ":");
	}

	private static void dumpTab(int depth) {
		while (depth-- > 0) {
			// Four dots per level, so depth 2 prints "........".
			System.err.print("....");
		}
	}
}
