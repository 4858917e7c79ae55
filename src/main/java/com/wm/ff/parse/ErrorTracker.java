package com.wm.ff.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors found while one element is extracted.
 */
public class ErrorTracker
{
    private final List<ParseError> _running = new ArrayList<>( );

    public void addRunningError( ParseError error )
    {
        _running.add( error );
    }

    public void clearRunningErrors( )
    {
        _running.clear( );
    }

    /**
     * Returns null when there are none.
     */
    public ParseError[] getRunningErrors( )
    {
        return _running.isEmpty( ) ? null : _running.toArray( new ParseError[0] );
    }
}
