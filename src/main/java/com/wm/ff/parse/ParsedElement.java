package com.wm.ff.parse;

/**
 * A record, field or subfield read from the data.
 */
public abstract class ParsedElement
{
    public abstract int getChildCount( );

    public abstract ParsedElement get( int index );

    /**
     * The text of a child, with release characters removed when unescape is set; the child
     * counts as read.
     */
    public abstract String getFieldString( int index, boolean unescape );

    /**
     * The raw text from start to end.
     */
    public abstract String getFieldString( int start, int end );

    public abstract int getRawSize( );

    /**
     * Which children were read through getFieldString( index, unescape ).
     */
    public abstract boolean[] getElementsGotten( );
}
