package com.wm.ff.parse;

/**
 * Thrown when a parse reports more errors than its maximum; the parse ends with what was read.
 */
public class TooManyErrorsException extends Exception
{
    public TooManyErrorsException( String message )
    {
        super( message );
    }
}
