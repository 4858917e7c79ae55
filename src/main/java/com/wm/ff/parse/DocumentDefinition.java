/*
 * Holds the schema's parsing parts and its record tree, and converts to and from Values with
 * matching keys, so the constructor taking Values rebuilds what getValues stores. Lookups by name
 * walk the record tree through getAllRecords, which rebuilds the map on each call.
 */
package com.wm.ff.parse;

import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A flat file schema: how records are read and identified, where delimiters come from, and the
 * structure of the records in a document.
 */
public class DocumentDefinition extends NSNode
{
    interfaces.RecordParser _recordParser;
    interfaces.RecordIdentifier _identifier;
    /**
     * Null until setDelimiterExtractorContainer or the Values constructor sets it.
     */
    DelimiterExtractorContainer _delimiters;
    NodeUsage[] _records;
    /**
     * Defaults to true, so a schema built with the plain constructor is ordered until
     * setOrdered(false) is called.
     */
    boolean _ordered = true;
    NodeUsage _recordWithNoID;
    NodeUsage _floatingRecord;
    boolean _undefinedDataAllowed;
    /**
     * Starts empty, so getAreaNameCount is 0 until setAreaNames is called.
     */
    String[] _areaNames = new String[0];

    public DocumentDefinition( interfaces.RecordParser recordParser,
                               interfaces.RecordIdentifier identifier,
                               NodeUsage... records )
    {
        _recordParser = recordParser;
        _identifier = identifier;
        _records = records;
    }

    /**
     * Rebuilds a schema from the Values that getValues gives.
     */
    public DocumentDefinition( Values v )
    {
        this( (interfaces.RecordParser) v.get( "recordParser" ),
              (interfaces.RecordIdentifier) v.get( "recordIdentifier" ),
              (NodeUsage[]) v.get( "records" ) );
        _delimiters = (DelimiterExtractorContainer) v.get( "delimiters" );
        // The Values must hold both Boolean flags, since a missing one unboxes null and throws
        // NullPointerException.
        _ordered = (Boolean) v.get( "ordered" );
        _recordWithNoID = (NodeUsage) v.get( "recordWithNoID" );
        _floatingRecord = (NodeUsage) v.get( "floatingRecord" );
        _undefinedDataAllowed = (Boolean) v.get( "undefinedDataAllowed" );
        _areaNames = (String[]) v.get( "areaNames" );
    }

    public Values getValues( )
    {
        // Starts from the NSNode values, so the base node's own entries travel with the schema's.
        Values v = super.getValues( );
        v.put( "recordParser", _recordParser );
        v.put( "recordIdentifier", _identifier );
        v.put( "records", _records );
        v.put( "delimiters", _delimiters );
        v.put( "ordered", _ordered );
        v.put( "recordWithNoID", _recordWithNoID );
        v.put( "floatingRecord", _floatingRecord );
        v.put( "undefinedDataAllowed", _undefinedDataAllowed );
        v.put( "areaNames", _areaNames );
        return v;
    }

    public interfaces.RecordParser getRecordParser( )
    {
        return _recordParser;
    }

    public interfaces.RecordIdentifier getRecordIdentifier( )
    {
        return _identifier;
    }

    public DelimiterExtractorContainer getDelimiterExtractorContainer( )
    {
        return _delimiters;
    }

    public void setDelimiterExtractorContainer( DelimiterExtractorContainer delimiters )
    {
        _delimiters = delimiters;
    }

    /**
     * The top-level record usages.
     */
    public NodeUsage[] getRecordUsages( )
    {
        return _records;
    }

    public boolean isOrdered( )
    {
        return _ordered;
    }

    public void setOrdered( boolean ordered )
    {
        _ordered = ordered;
    }

    /**
     * The record that data with an unknown ID becomes; its usage is named "recordWithNoID".
     */
    public NodeUsage getRecordWithNoID( )
    {
        return _recordWithNoID;
    }

    public void setRecordWithNoID( NodeUsage recordWithNoID )
    {
        _recordWithNoID = recordWithNoID;
    }

    /**
     * The record that may appear anywhere in the document.
     */
    public NodeUsage getFloatingRecord( )
    {
        return _floatingRecord;
    }

    public void setFloatingRecord( NodeUsage floatingRecord )
    {
        _floatingRecord = floatingRecord;
    }

    public boolean isUndefinedDataAllowed( )
    {
        return _undefinedDataAllowed;
    }

    public void setUndefinedDataAllowed( boolean allowed )
    {
        _undefinedDataAllowed = allowed;
    }

    public int getAreaNameCount( )
    {
        return _areaNames.length;
    }

    public String getAreaName( int area )
    {
        // The index is not checked here; one outside 0 to getAreaNameCount()-1 throws
        // ArrayIndexOutOfBoundsException.
        return _areaNames[area];
    }

    public void setAreaNames( String... areaNames )
    {
        _areaNames = areaNames;
    }

    /**
     * Every record usage at any depth, by name.
     */
    public Map getAllRecords( )
    {
        // A LinkedHashMap keeps depth-first order: for HDR, LIN with child SUB, and TRL, the keys
        // come out HDR, LIN, SUB, TRL.
        Map<String, NodeUsage> all = new LinkedHashMap<>( );
        addRecords( all, _records );
        return all;
    }

    private static void addRecords( Map<String, NodeUsage> all, NodeUsage[] usages )
    {
        // A null array, such as that of a record with no children, adds nothing.
        for ( int i = 0; usages != null && i < usages.length; i++ )
        {
            // The first usage seen with a name wins; a later one with the same name is skipped
            // along with its children, which also stops the walk if a usage recurs among its own
            // descendants.
            if ( !all.containsKey( usages[i].getName( ) ) )
            {
                all.put( usages[i].getName( ), usages[i] );
                addRecords( all, usages[i].getChildren( ) );
            }
        }
    }

    public NodeUsage lookupNodeUsage( String key )
    {
        // Rebuilds the whole map on each call, so every lookup costs a tree walk; an unknown key
        // gives null.
        return (NodeUsage) getAllRecords( ).get( key );
    }
}
