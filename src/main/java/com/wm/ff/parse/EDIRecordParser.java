package com.wm.ff.parse;

import com.wm.ff.parse.io.FFDataSource;

import java.io.IOException;

/**
 * Reads a record up to the record delimiter, the release character escaping the next character,
 * and splits it into fields and subfields. White space between records is skipped. Without a
 * record delimiter, the rest of the data is one record.
 */
public class EDIRecordParser implements interfaces.RecordParser
{
    public ParsedElement getNextElement( FFDataSource dataSrc, ParseStatus parseStatus )
        throws IOException
    {
        int[] d = parseStatus.getDelimiters( );
        int record = d == null ? -1 : d[0];
        int codeSeparator = d != null && d.length == 4 ? d[1] : -1;
        int field = d == null || d.length < 2 ? -1 : d[d.length == 4 ? 2 : 1];
        int subfield = d == null || d.length < 3 ? -1 : d[d.length == 4 ? 3 : 2];
        int release = parseStatus.getReleaseChar( );

        int c = dataSrc.read( );
        while ( c != -1 && Character.isWhitespace( c ) )
        {
            c = dataSrc.read( );
        }
        if ( c == -1 )
        {
            return null;
        }
        StringBuilder sb = new StringBuilder( );
        int binStart = -1;
        int binEnd = -1;
        for ( ; c != -1 && c != record; c = dataSrc.read( ) )
        {
            sb.append( (char) c );
            int length = c == field && binStart == -1 ? getBinaryLength( sb, field ) : -1;
            binStart = length >= 0 ? sb.length( ) : binStart;
            for ( int b; length > 0 && ( b = dataSrc.read( ) ) != -1; length-- )
            {
                sb.append( (char) b );
                binEnd = sb.length( );
            }
            if ( c == release && ( c = dataSrc.read( ) ) != -1 )
            {
                sb.append( (char) c );
            }
        }
        return new DelimitedParsedElement( sb.toString( ), field, subfield, release, codeSeparator,
                                           binStart, binEnd );
    }

    /**
     * The length of binary data that follows the record read so far, or -1 when none does.
     */
    protected int getBinaryLength( StringBuilder record, int field )
    {
        return -1;
    }
}
