package com.wm.ff.parse;

import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary: named record, composite and field definitions that usages refer to.
 */
public class DocumentPartHolder extends NSNode
{
    Map<String, NodeDefinition> _entries = new LinkedHashMap<>( );

    public DocumentPartHolder( )
    {
    }

    /**
     * Rebuilds a dictionary from the Values that getValues gives.
     */
    public DocumentPartHolder( Values v )
    {
        _entries.putAll( (Map<String, NodeDefinition>) v.get( "entries" ) );
    }

    public Values getValues( )
    {
        Values v = super.getValues( );
        v.put( "entries", new LinkedHashMap<>( _entries ) );
        return v;
    }

    public void add( String name, NodeDefinition definition )
    {
        _entries.put( name, definition );
    }

    public NodeDefinition get( String name )
    {
        return _entries.get( name );
    }
}
