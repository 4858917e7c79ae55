/*
 * Holds fixed delimiters and writes them into the ParseStatus. Subclasses that read delimiters
 * from the data call setDelimiters with their own values, which also records the field delimiter
 * for hasFieldDelimiter.
 */
package com.wm.ff.parse;

import com.wm.ff.parse.io.FFDataSource;

import java.io.IOException;

/**
 * The schema's fixed delimiters (-1 when unset), set on the parser when it reads delimiters.
 */
public class DelimiterExtractorContainer
{
    int _record = -1;
    int _field = -1;
    int _subfield = -1;
    int _release = -1;
    int _repeat = -1;
    /**
     * Set only by setDelimiters, so it stays -1 until delimiters have been written, whatever the
     * constructor received.
     */
    int _lastField = -1;

    public DelimiterExtractorContainer( )
    {
    }

    public DelimiterExtractorContainer( int record, int field, int subfield, int release, int repeat )
    {
        _record = record;
        _field = field;
        _subfield = subfield;
        _release = release;
        _repeat = repeat;
    }

    public void getDelimiters( FFDataSource dataSrc, ParseStatus status )
        throws IOException
    {
        setDelimiters( status, _record, _field, _subfield, _release, _repeat, null );
    }

    protected void setDelimiters( ParseStatus status, int record, int field, int subfield, int release,
                                  int repeat, String lastValidKey )
    {
        _lastField = field;
        // Three slots in record, field, subfield order, which EDIRecordParser reads back by index.
        status.setDelimiters( new int[] { record, field, subfield } );
        status.setReleaseChar( release );
        status.setRepeatFieldDelim( repeat );
        status.setLastValidKey( lastValidKey );
    }

    /**
     * Whether the delimiters last set hold a field delimiter.
     */
    public boolean hasFieldDelimiter( )
    {
        return _lastField != -1;
    }
}
