package com.wm.ff.parse;

/**
 * Records which of an element's nodes were found, for the conditional validator.
 */
public class ExistanceCheck
{
    private boolean[] _values = new boolean[0];

    public void reset( )
    {
        _values = new boolean[0];
    }

    public void setUsages( NodeUsage[] usages )
    {
        _values = new boolean[usages == null ? 0 : usages.length];
    }

    public void setValue( short index, boolean exists )
    {
        _values[index] = exists;
    }

    /**
     * Whether the node at the index was found; an index outside the element counts as absent.
     */
    public boolean getValue( int index )
    {
        return index >= 0 && index < _values.length && _values[index];
    }
}
