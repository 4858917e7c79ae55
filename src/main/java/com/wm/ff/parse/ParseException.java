package com.wm.ff.parse;

/**
 * Thrown when a document cannot be parsed at all, such as a schema without a record parser.
 */
public class ParseException extends Exception
{
    public ParseException( String message )
    {
        super( message );
    }
}
