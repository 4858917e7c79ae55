package com.wm.ff.parse;

/**
 * The record ID is the first subfield of field 0, read without marking the record's field 0
 * as read.
 */
public class DefaultRecordIdentifier implements interfaces.RecordIdentifier
{
    public String getID( ParsedElement record )
    {
        return record.get( 0 ).getFieldString( 0, true );
    }
}
