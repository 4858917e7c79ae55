package com.wm.ff.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the values of one record (or composite) that extractors compose, and gives back its
 * text: delimited fields joined by the delimiter, or text at fixed positions.
 */
public class Composer
{
    private final int _delimiter;
    private final int _repeatDelimiter;
    private final List<String> _fields = new ArrayList<>( );
    private final StringBuilder _fixed = new StringBuilder( );

    /**
     * Fields are joined by the delimiter; the repetitions of a field by the repeat delimiter.
     */
    public Composer( int delimiter, int repeatDelimiter )
    {
        _delimiter = delimiter;
        _repeatDelimiter = repeatDelimiter;
    }

    /**
     * A null value writes an empty field.
     */
    public void put( String value, int fieldIndex )
    {
        while ( _fields.size( ) <= fieldIndex )
        {
            _fields.add( "" );
        }
        _fields.set( fieldIndex, value == null ? "" : value );
    }

    /**
     * Writes the value at the offset, padded with spaces or cut to the length; a negative length
     * writes the whole value.
     */
    public void put( String value, int offset, int length )
    {
        String s = value == null ? "" : value;
        if ( length >= 0 )
        {
            s = s.length( ) > length ? s.substring( 0, length ) : s + " ".repeat( length - s.length( ) );
        }
        while ( _fixed.length( ) < offset + s.length( ) )
        {
            _fixed.append( ' ' );
        }
        _fixed.replace( offset, offset + s.length( ), s );
    }

    /**
     * A nested composite, joined by its own delimiter; null writes an empty composite.
     */
    public void put( Composer composite, int fieldIndex )
    {
        put( composite == null ? null : composite.toString( ), fieldIndex );
    }

    /**
     * A String[] is joined by the repeat delimiter.
     */
    public void putImpl( Object value, int fieldIndex )
    {
        if ( value instanceof String[] )
        {
            put( String.join( String.valueOf( (char) _repeatDelimiter ), (String[]) value ), fieldIndex );
        }
        else
        {
            put( (String) value, fieldIndex );
        }
    }

    public String toString( )
    {
        return _fixed.length( ) > 0 ? _fixed.toString( ) : String.join( String.valueOf( (char) _delimiter ), _fields );
    }
}
