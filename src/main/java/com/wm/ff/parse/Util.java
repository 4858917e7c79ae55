/*
 * Formats messages from a resource bundle with MessageFormat, trims white space from either end of
 * a string, and rejects delimiter sets that repeat a character. The bundle is loaded once, when
 * the class is initialized.
 */
package com.wm.ff.parse;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages from the bundle com/wm/ff/parse/messages.properties, and small string helpers.
 */
public class Util
{
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle( "com.wm.ff.parse.messages" );

    /**
     * The text for the key, prefixed with the key in brackets.
     */
    public static String getMessage( String key, Object... args )
    {
        // Example: a key whose text is "bad value {0}", called with the argument 7, gives "[key]
        // bad value 7".
        return "[" + key + "] " + getBasicMessage( key, args );
    }

    public static String getBasicMessage( String key, Object... args )
    {
        try
        {
            return MessageFormat.format( MESSAGES.getString( key ), args );
        }
        catch ( MissingResourceException e )
        {
            // A missing key gives back the key itself, so getMessage then returns "[key] key".
            return key;
        }
    }

    public static String getCharString( int c )
    {
        return String.valueOf( (char) c );
    }

    public static String trimLeft( String s )
    {
        int i = 0;
        // Every character up to and including the space, such as tab, CR and LF, counts as white
        // space.
        while ( i < s.length( ) && s.charAt( i ) <= ' ' )
        {
            i++;
        }
        return s.substring( i );
    }

    public static String trimRight( String s )
    {
        int i = s.length( );
        while ( i > 0 && s.charAt( i - 1 ) <= ' ' )
        {
            i--;
        }
        return s.substring( 0, i );
    }

    /**
     * Rejects two delimiters that are the same character; -1 marks an unset delimiter.
     */
    public static void validateDelimiters( int[] delims, String encoding )
        throws ParseException
    {
        for ( int i = 0; i < delims.length; i++ )
        {
            for ( int j = i + 1; j < delims.length; j++ )
            {
                // Every pair is compared; pairs where the first is -1 are skipped, so any number
                // of unset delimiters may repeat; for example, {',', '*', ','} throws at i=0, j=2.
                if ( delims[i] != -1 && delims[i] == delims[j] )
                {
                    throw new ParseException( "Two delimiters are the same character: '"
                                              + getCharString( delims[i] ) + "'" );
                }
            }
        }
    }
}
