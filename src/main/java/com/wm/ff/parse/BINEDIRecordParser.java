package com.wm.ff.parse;

/**
 * Reads a BIN segment's data by its length field, delimiters inside the data included.
 */
public class BINEDIRecordParser extends EDIRecordParser
{
    protected int getBinaryLength( StringBuilder record, int field )
    {
        String f = String.valueOf( (char) field );
        String s = record.toString( );
        if ( s.startsWith( "BIN" + f ) && s.endsWith( f ) && s.length( ) > 5
             && s.substring( 4, s.length( ) - 1 ).matches( "[0-9]+" ) )
        {
            return Integer.parseInt( s.substring( 4, s.length( ) - 1 ) );
        }
        return -1;
    }
}
