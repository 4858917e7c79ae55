package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.ff.parse.io.FFDataSource;

import java.io.IOException;

/**
 * The parts a schema is built from.
 */
public interface interfaces
{
    /**
     * Reads one value out of a parsed element, and writes it back when composing.
     */
    public interface NodeExtractor
    {
        Object getRawElement( ParsedElement element, ParseStatus parseStatus, ErrorTracker errorTracker );

        Object getWrappedElement( Object element );

        void compose( Object obj, Composer composer );

        void setNodeUsage( NodeUsage nodeUsage );

        IData getIData( );

        void setIData( IData data );

        int getFieldIndex( );
    }

    /**
     * Returns an error, or null when the value is valid.
     */
    public interface NodeValidator
    {
        ParseError validate( Object value, ParseStatus parseStatus );
    }

    public interface RecordIdentifier
    {
        String getID( ParsedElement record );
    }

    /**
     * Returns the next record, or null at the end of the data.
     */
    public interface RecordParser
    {
        ParsedElement getNextElement( FFDataSource dataSrc, ParseStatus parseStatus )
            throws IOException;
    }

    /**
     * Walks the child record usages of one element, deciding which records may come next.
     */
    public interface NodeUsageIterator
    {
        /** Whether the key may come now; a match is remembered for getNodeUsage. */
        boolean isAllowed( String key );

        NodeUsage getNodeUsage( );

        /** The mandatory usages passed over by the last match, one per call, then null. */
        NodeUsage getSkippedNode( );

        /** The mandatory usages never matched, one per call, then null. */
        NodeUsage nextManditory( );

        /** An iterator over the children of the usage last matched. */
        NodeUsageIterator getAllowedChildren( );

        /** A fresh iterator over the same usages. */
        NodeUsageIterator getNewNodeUsageIterator( );
    }
}
