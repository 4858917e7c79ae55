package com.wm.ff.parse;

/**
 * Thrown when a schema, dictionary or definition cannot be read from or written to the namespace.
 */
public class StorageException extends Exception
{
    public StorageException( String message )
    {
        super( message );
    }

    public StorageException( Throwable cause )
    {
        super( cause.getMessage( ), cause );
    }
}
