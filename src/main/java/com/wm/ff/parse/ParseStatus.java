package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.ff.parse.io.FFDataSource;

/**
 * What extractors, validators, record parsers and delimiter containers see of the parser.
 */
public interface ParseStatus
{
    boolean validate( );

    boolean checkFields( );

    /**
     * Record, field and subfield delimiters (-1 when unset); with four, the second separates the
     * segment code, and field and subfield follow.
     */
    int[] getDelimiters( );

    void setDelimiters( int[] delimiters );

    int getReleaseChar( );

    void setReleaseChar( int release );

    int getRepeatFieldDelim( );

    void setRepeatFieldDelim( int repeat );

    /**
     * The record after which delimiters are read again from the data.
     */
    void setLastValidKey( String key );

    IData extractElements( ParsedElement element, ErrorTracker errorTracker, NodeDefinition nodeDef,
                           ExistanceCheck check )
        throws StorageException;

    IData extractElements( ParsedElement element, ErrorTracker errorTracker, NodeDefinition nodeDef,
                           ExistanceCheck check, int parentMaxOccur )
        throws StorageException;

    ParseStatus getTempStatus( FFDataSource src );
}
