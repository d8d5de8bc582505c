/*
 * Specializes Range for Integer endpoints by defining how to copy, compare and convert them; the
 * no-argument constructor makes a range from zero to zero.
 */
package com.calrovio.core;

/**
 *  Ranges of integers.
 *
 */
public class IntegerRange extends Range<Integer>
{
    public IntegerRange()
    {
        this(0, 0);
    }

    public IntegerRange(Integer from, Integer to)
    {
        super(from, to);
    }

    @Override
    protected Integer clone(Integer data)
    {
        // A null endpoint becomes zero, and other Integers are returned as they are, since Integer
        // is immutable.
        return (data==null) ? new Integer(0) : data;
    }

    @Override
    protected boolean same(Integer one, Integer two)
    {
        if (one.intValue()==two.intValue())
            return true;
        else
            return false;
    }

    @Override
    protected long value(Integer data)
    {
        return data;
    }
}
