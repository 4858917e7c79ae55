package com.wm.ff.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * A record split by delimiters, or one of its fields or subfields.
 *
 * For a record, _finfo is indexed like the delimiters: _finfo[1]._fieldBoundaries holds the start
 * of each field, _finfo[2]._fieldBoundaries the start of every subfield of the record in order, and
 * _finfo[1]._offsets the index in that array of each field's first subfield; each array ends with
 * a sentinel, as if a delimiter followed the record. A child ends where the next one starts, less
 * one. get( field ) builds the field from these arrays each time it is called.
 */
public class DelimitedParsedElement extends ParsedElement
{
    public static class FieldInfo
    {
        public int[] _fieldBoundaries;
        public int[] _offsets;
    }

    public FieldInfo[] _finfo;
    final String _data;
    final int _release;
    final int _start;
    final int _end;
    int[] _starts;
    int[] _ends;
    boolean[] _gotten;

    /**
     * A record. Delimiters of -1 are unset. The code separator, when set, ends the first field.
     * Characters from binStart to binEnd are data, not delimiters.
     */
    public DelimitedParsedElement( String data, int field, int subfield, int release, int codeSeparator,
                                   int binStart, int binEnd )
    {
        this( data, release, 0, data.length( ), null, null );
        List<Integer> fields = new ArrayList<>( List.of( 0 ) );
        List<Integer> offsets = new ArrayList<>( List.of( 0 ) );
        List<Integer> subfields = new ArrayList<>( List.of( 0 ) );
        for ( int i = 0; i < data.length( ); i++ )
        {
            char c = data.charAt( i );
            if ( i >= binStart && i < binEnd )
            {
                continue;
            }
            if ( c == release )
            {
                i++;
            }
            else if ( c == field || c == codeSeparator && fields.size( ) == 1 )
            {
                fields.add( i + 1 );
                offsets.add( subfields.size( ) );
                subfields.add( i + 1 );
            }
            else if ( c == subfield )
            {
                subfields.add( i + 1 );
            }
        }
        fields.add( data.length( ) + 1 );
        offsets.add( subfields.size( ) );
        subfields.add( data.length( ) + 1 );
        _finfo = new FieldInfo[3];
        _finfo[1] = new FieldInfo( );
        _finfo[1]._fieldBoundaries = toArray( fields );
        _finfo[1]._offsets = toArray( offsets );
        _finfo[2] = new FieldInfo( );
        _finfo[2]._fieldBoundaries = toArray( subfields );
    }

    /**
     * A field or subfield from start to end, with its children.
     */
    DelimitedParsedElement( String data, int release, int start, int end, int[] starts, int[] ends )
    {
        _data = data;
        _release = release;
        _start = start;
        _end = end;
        _starts = starts;
        _ends = ends;
    }

    private static int[] toArray( List<Integer> list )
    {
        return list.stream( ).mapToInt( Integer::intValue ).toArray( );
    }

    private int childStart( int i )
    {
        return _finfo != null ? _finfo[1]._fieldBoundaries[i] : _starts[i];
    }

    private int childEnd( int i )
    {
        return _finfo != null ? _finfo[1]._fieldBoundaries[i + 1] - 1 : _ends[i];
    }

    public int getChildCount( )
    {
        return _finfo != null ? _finfo[1]._fieldBoundaries.length - 1 : _starts.length;
    }

    public ParsedElement get( int index )
    {
        if ( _finfo == null )
        {
            return new DelimitedParsedElement( _data, _release, _starts[index], _ends[index],
                                               new int[] { _starts[index] }, new int[] { _ends[index] } );
        }
        int first = _finfo[1]._offsets[index];
        int count = _finfo[1]._offsets[index + 1] - first;
        int[] sub = _finfo[2]._fieldBoundaries;
        int[] starts = new int[count];
        int[] ends = new int[count];
        for ( int k = 0; k < count; k++ )
        {
            starts[k] = sub[first + k];
            ends[k] = k == count - 1 ? childEnd( index ) : sub[first + k + 1] - 1;
        }
        return new DelimitedParsedElement( _data, _release, childStart( index ), childEnd( index ), starts, ends );
    }

    public String getFieldString( int index, boolean unescape )
    {
        getElementsGotten( )[index] = true;
        String s = _data.substring( childStart( index ), childEnd( index ) );
        if ( !unescape || _release == -1 )
        {
            return s;
        }
        StringBuilder sb = new StringBuilder( );
        for ( int i = 0; i < s.length( ); i++ )
        {
            if ( s.charAt( i ) == _release && i + 1 < s.length( ) )
            {
                i++;
            }
            sb.append( s.charAt( i ) );
        }
        return sb.toString( );
    }

    public String getFieldString( int start, int end )
    {
        return _data.substring( _start + start, _start + end );
    }

    public int getRawSize( )
    {
        return _end - _start;
    }

    public boolean[] getElementsGotten( )
    {
        if ( _gotten == null )
        {
            _gotten = new boolean[getChildCount( )];
        }
        return _gotten;
    }
}
