/*
 * Keeps ObjectContainer wrappers in two places: a list, which fixes the walk order, and a
 * Hashtable keyed by Id, which allows direct lookup. add and clear update both. The get methods
 * try the map first. On a miss they scan the list, then re-file the matching entry under the
 * object's current id and call revalidate on it. iterator hands out a two-way cursor over the list
 * that can also delete entries from both collections.
 */
package com.calrovio.core;

import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

public class ContainerIterator<T extends StoredObject> implements Iterable<ObjectContainer<T>> {

  /**
   * Cursor holding only an index into the owner's list; it reads the live list, so adds or removes
   * made elsewhere shift what it returns.
   */
  private static class CIterator<T extends StoredObject> implements EIterator<ObjectContainer<T>> {
    private int index = 0;
    private final ContainerIterator<T> ci;

    private CIterator(ContainerIterator<T> ci) {
      this.ci = ci;
    }
    
    @Override
    public ObjectContainer<T> next() {
      if (index >= ci.containers.size())
        throw new NoSuchElementException();
      return ci.containers.get(index++);
    }

    @Override
    public boolean hasNext() {
      if (index < ci.containers.size())
        return true;
      else
        return false;
    }

    @Override
    public void remove() {
      // Deletes the entry at the cursor index, the one next would return, without moving the
      // index; the list lock is taken before the map lock.
      if (index >= ci.containers.size())
        throw new NoSuchElementException();
      synchronized (ci.containers) {
        synchronized (ci.map) {
          ObjectContainer<T> c = ci.containers.remove(index);
          ci.map.remove(c.getId());
        }
      }
    }
    
    @Override
    public void rewind() {
      index = 0;
    }
    
    @Override
    public boolean hasPrevious() {
      if (index - 1 >= 0 && index <= ci.containers.size())
        return true;
      else
        return false;
    }

    @Override
    public ObjectContainer<T> previous() {
      if (!hasPrevious())
        throw new NoSuchElementException();
      return ci.containers.get(--index);
    }

  }
  
  private final List<ObjectContainer<T>> containers;
  private final Hashtable<Id, ObjectContainer<T>> map;

  protected ContainerIterator() {
    this(new Vector<ObjectContainer<T>>(), new Hashtable<Id, ObjectContainer<T>>());
  }

  protected ContainerIterator(List<ObjectContainer<T>> containers, Hashtable<Id, ObjectContainer<T>> map) {
    this.containers = containers;
    this.map = map;
  }

  @Override
  public EIterator<ObjectContainer<T>> iterator() {
    return new CIterator<T>(this);
  }
  
  public void clear() {
    map.clear();
    containers.clear();
  }

  public ObjectContainer<T> get(Id id) {
    ObjectContainer<T> c = map.get(id);
    if (c == null) {
      // A miss can mean the object's id changed after it was added; the map entry filed under the
      // container's id is moved to the requested id.
      for (ObjectContainer<T> oc : containers) {
        if (id.equals(oc.getObject().getId())) {
          map.remove(oc.getId());
          map.put(id, oc);
          oc.revalidate();
          return oc;
        }
      }
    }
    return c;
  }

  public ObjectContainer<T> get(T object) {
    if (object.getId() != null) {
      ObjectContainer<T> c = map.get(object.getId());
      if (c != null)
        return c;
    }
    for (ObjectContainer<T> oc : containers) {
      if (oc.getObject() == object) {
        if (object.getId() != null) {
          map.remove(oc.getId());
          map.put(object.getId(), oc);
          oc.revalidate();
        }
        return oc;
      }
    }
    return null;
  }

  public ObjectContainer<T> add(T object) {
    ObjectContainer<T> c = new ObjectContainer<T>(object);
    // The new wrapper is only used to compute the key; if that id is already mapped, the existing
    // container is returned and the new one is dropped.
    ObjectContainer<T> cOld;
    if ((cOld = map.get(c.getId())) != null)
      return cOld;
    containers.add(c);
    map.put(c.getId(), c);
    return c;
  }
  
  public ObjectContainer<T> add(ObjectContainer<T> container) {
	if (containers.contains(container))
      return container;
	containers.add(container);
	map.put(container.getId(), container);
    return container;
  }
  
  public void add(ObjectIterator<T> iterator) {
    // No duplicate check here: a repeated id adds a second list entry while the map keeps only the
    // last.
    for (T o : iterator) {
      ObjectContainer<T> c = new ObjectContainer<T>(o);
      containers.add(c);
      map.put(c.getId(), c);
    }
  }
  
}
