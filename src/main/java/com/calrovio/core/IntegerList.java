package com.calrovio.core;

import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 *  Wrapper to int[].
 *
 */
public class IntegerList implements Iterable<Integer>
{
    /**
     * Shared empty instance, returned by concat when both inputs are null or empty.
     */
    public static final IntegerList EMPTY=new IntegerList(new int[0]);


    private final int[] array;

    /**
     *  Create list from a given collection of integers.
     *
     *  @param  collection
     */
    public IntegerList(Collection<Integer> collection)
    {
        // The collection must not hold null, since unboxing it throws NullPointerException.
        array=new int[collection.size()];
        int i=0;
        for (int j: collection)
            array[i++]=j;
    }

    /**
     *  Create list from a given array of integers.
     *
     *  @param  array
     */
    public IntegerList(int[] array)
    {
        // The given array is kept, not copied, so later changes to it show through this list;
        // array() hands out a copy.
        this.array=array;
    }

    /**
     *  Gets specified element from the set.
     *
     *  @param  index  element number
     *
     *  @return  element
     *
     *  @throws  IndexOutOfBoundsException
     */
    public int get(int index)
    {
        return array[index];
    }

    /**
     *  Gets set's cardinality.
     *
     *  @return  number of elements
     */
    public int size()
    {
        return array==null ? 0 : array.length;
    }

    /**
     *  Convert set to integer array.
     *
     *  @return  set's elements
     */
    public int[] array()
    {
        return array.clone();
    }

    /**
     *  Convert set to vector.
     *
     *  @return  set's elements
     */
    public Vector<Integer> vector()
    {
        Vector<Integer> v=new Vector<Integer>();
        for (Integer element: array)
            v.add(element);
        return v;
    }

    /**
     *  Find the index of a given element in the list.
     *
     *  @param  element  element to find
     *
     *  @return  index of the element or negative number if the element is not contained in the list
     */
    public int indexOf(int element)
    {
        for (int i=0; i<array.length; i++)
            if (array[i]==element) return i;
        return -1;
    }

    /**
     *  Verify if the list contains a given element.
     *
     *  @param  element  element to search for
     *
     *  @return  true if the list contains this element, otherwise false
     */
    public boolean contains(int element)
    {
        if (indexOf(element)>=0) return true;
        return false;
    }


    @Override
    public String toString()
    {
        return toString(",");
    }

    /**
     *  Return string representing the set.
     *
     *  @param  delimiter  delimiter between elements
     *
     *  @return  string representing the set
     */
    public String toString(String delimiter)
    {
        StringBuilder sb=new StringBuilder();
        for (int i: this)
            sb.append(delimiter).append(i);
        // Every element gets a leading delimiter and the first one is cut off. Example: [1,2] with
        // "," builds ",1,2" and returns "1,2"; an empty list gives "".
        return sb.length()==0 ? "" : sb.substring(delimiter.length());
    }

    class Iterator implements java.util.Iterator<Integer>
    {
        private int i=0;

        private Iterator()
        {
            i=0;
        }

        @Override
        public boolean hasNext()
        {
            if ((array!=null)&&(i<array.length))
                return true;
            else
                return false;
        }

        @Override
        public Integer next()
        {
            try
            {
                // Reading past the end becomes NoSuchElementException, as the Iterator contract
                // requires.
                return array[i++];
            }
            catch (Throwable t)
            {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove()
        {
            // The list has a fixed size, so removal is refused.
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public java.util.Iterator<Integer> iterator()
    {
        return new Iterator();
    }


    /**
     *  Concatenate two integer lists.
     *
     *  @param  another  list to append to the end of this one
     *
     *  @return  concatenated list
     */
    public IntegerList concat(IntegerList another)
    {
        return concat(this, another);
    }

    /**
     *  Concatenate two given integer lists.
     *
     *  @param  first   first list to concatenate
     *  @param  second  second list to concatenate
     *
     *  @return  concatenated list
     */
    public static IntegerList concat(IntegerList first, IntegerList second)
    {
        // If one side is null or empty, the other list itself or EMPTY is returned, not a new
        // list. Example: [1,2] and [3] give a new [1,2,3].
        if (first==null && second==null)
            return EMPTY;
        else if (first==null || first.size()==0)
            return second==null ? EMPTY : second;
        else if (second==null || second.size()==0)
            return first;

        int[] merged=new int[first.size()+second.size()];
        int i=0;
        for (int j: first)
            merged[i++]=j;
        for (int j: second)
            merged[i++]=j;
        return new IntegerList(merged);
    }
}
