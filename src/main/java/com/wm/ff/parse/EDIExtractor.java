package com.wm.ff.parse;

import com.wm.ff.parse.io.FFDataSource;

import java.io.IOException;

/**
 * Reads the delimiters from the envelope header at the start of the data, without consuming it:
 * an X12 ISA, an EDIFACT UNA, or the EDIFACT defaults before a UNB. Without an envelope, the
 * schema's fixed delimiters are used.
 */
public class EDIExtractor extends DelimiterExtractorContainer
{
    public EDIExtractor( )
    {
    }

    public EDIExtractor( int record, int field, int subfield, int release, int repeat )
    {
        super( record, field, subfield, release, repeat );
    }

    public void getDelimiters( FFDataSource dataSrc, ParseStatus status )
        throws IOException
    {
        String head = dataSrc.peek( 512 ).stripLeading( );
        if ( head.startsWith( "ISA" ) && head.length( ) > 105 )
        {
            char repeat = head.charAt( 82 );
            setDelimiters( status, head.charAt( 105 ), head.charAt( 3 ), head.charAt( 104 ), -1,
                           Character.isLetterOrDigit( repeat ) ? -1 : repeat, "IEA" );
        }
        else if ( head.startsWith( "UNA" ) && head.length( ) > 8 )
        {
            setDelimiters( status, head.charAt( 8 ), head.charAt( 4 ), head.charAt( 3 ), head.charAt( 6 ),
                           head.charAt( 7 ) == ' ' ? -1 : head.charAt( 7 ), "UNZ" );
        }
        else if ( head.startsWith( "UNB" ) )
        {
            setDelimiters( status, '\'', '+', ':', '?', -1, "UNZ" );
        }
        else
        {
            super.getDelimiters( dataSrc, status );
        }
    }
}
