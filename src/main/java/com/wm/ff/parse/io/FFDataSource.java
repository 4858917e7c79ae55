package com.wm.ff.parse.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * The characters of the data, in the given encoding. An encoding named "WM_JAVA-charset" reads
 * as that charset.
 */
public class FFDataSource
{
    private final Reader _reader;
    private final String _encoding;
    private final StringBuilder _ahead = new StringBuilder( );

    public FFDataSource( InputStream in, String encoding )
        throws UnsupportedEncodingException
    {
        _encoding = encoding;
        String charset = encoding != null && encoding.startsWith( "WM_JAVA-" ) ? encoding.substring( 8 ) : encoding;
        _reader = new BufferedReader( charset == null ? new InputStreamReader( in ) : new InputStreamReader( in, charset ) );
    }

    public String getEncoding( )
    {
        return _encoding;
    }

    /**
     * The next character, or -1 at the end.
     */
    public int read( )
        throws IOException
    {
        if ( _ahead.length( ) > 0 )
        {
            char c = _ahead.charAt( 0 );
            _ahead.deleteCharAt( 0 );
            return c;
        }
        return _reader.read( );
    }

    /**
     * Up to count characters ahead, without consuming them.
     */
    public String peek( int count )
        throws IOException
    {
        for ( int c; _ahead.length( ) < count && ( c = _reader.read( ) ) != -1; )
        {
            _ahead.append( (char) c );
        }
        return _ahead.substring( 0, Math.min( count, _ahead.length( ) ) );
    }
}
