package com.wm.ff.parse;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.tools.xmlgen.Resources;
import com.wm.lang.ns.NSName;

/**
 * One use of a definition in its parent: a record in the document structure (type 0), a
 * composite (type 1) or a field (type 2) in a record.
 */
public class NodeUsage
{
    short _type;
    String _name;
    String _key;
    String _alternateName;
    int _minOccur = 0;
    int _maxOccur = 1;
    int _position = -2;
    int _area = -3;
    boolean _docEnd;
    boolean _undefinedDataAllowed = true;
    interfaces.NodeExtractor _extractor;
    NodeUsage[] _children;
    NodeDefinition _definition;
    String _dictionary;
    String _formatService;

    /**
     * For a record, the name is the record ID that the data carries.
     */
    public NodeUsage( short type, String name )
    {
        _type = type;
        _name = name;
    }

    public short getType( )
    {
        return _type;
    }

    public String getName( )
    {
        return _name;
    }

    /**
     * The reference key, which names the entry in a dictionary; defaults to the name.
     */
    public String getKey( )
    {
        return _key != null ? _key : _name;
    }

    public void setKey( String key )
    {
        _key = key;
    }

    /**
     * The key of this node in the output; defaults to the name.
     */
    public String getAlternateName( )
    {
        return _alternateName != null ? _alternateName : _name;
    }

    public void setAlternateName( String alternateName )
    {
        _alternateName = alternateName;
    }

    public int getMinOccur( )
    {
        return _minOccur;
    }

    /**
     * -1 means unlimited.
     */
    public int getMaxOccur( )
    {
        return _maxOccur;
    }

    public void setOccurs( int min, int max )
    {
        _minOccur = min;
        _maxOccur = max;
    }

    public boolean isManditory( )
    {
        return _minOccur > 0;
    }

    public int getPosition( )
    {
        return _position;
    }

    public void setPosition( int position )
    {
        _position = position;
    }

    public int getArea( )
    {
        return _area;
    }

    public void setArea( int area )
    {
        _area = area;
    }

    public boolean isDocEnd( )
    {
        return _docEnd;
    }

    public void setDocEnd( boolean docEnd )
    {
        _docEnd = docEnd;
    }

    public boolean isUndefinedDataAllowed( )
    {
        return _undefinedDataAllowed;
    }

    public void setUndefinedDataAllowed( boolean allowed )
    {
        _undefinedDataAllowed = allowed;
    }

    public interfaces.NodeExtractor getExtractor( )
    {
        return _extractor;
    }

    public void setExtractor( interfaces.NodeExtractor extractor )
    {
        _extractor = extractor;
        if ( extractor != null )
        {
            extractor.setNodeUsage( this );
        }
    }

    /**
     * The record usages that may follow this record inside it.
     */
    public NodeUsage[] getChildren( )
    {
        return _children;
    }

    public void setChildren( NodeUsage... children )
    {
        _children = children;
    }

    public void setRelatedNode( NodeDefinition definition )
    {
        _definition = definition;
    }

    /**
     * Refers to the entry named by the key in the dictionary (a DocumentPartHolder) of this name,
     * instead of a definition of its own.
     */
    public void setDictionary( String dictionary )
    {
        _dictionary = dictionary;
    }

    public NodeDefinition getRelatedNode( )
        throws StorageException
    {
        if ( _definition != null || _dictionary == null )
        {
            return _definition;
        }
        DocumentPartHolder holder = NodeUtil.getDocumentPartHolder( _dictionary );
        if ( holder == null )
        {
            throw new StorageException( Resources.getLocalizedMessage( Resources.COULD_NOT_FIND_DICTIONARY, _dictionary ) );
        }
        NodeDefinition def = holder.get( getKey( ) );
        if ( def == null )
        {
            throw new StorageException( Resources.getLocalizedMessage( Resources.REFERENCE_NOT_FOUND, new Object[] {
                new String[] { "record", "composite", "field" }[_type], getKey( ), _dictionary, holder.getPackage( ) == null ? null : holder.getPackage( ).getName( ) } ) );
        }
        return def;
    }

    /**
     * The name of a service that formats this node's values.
     */
    public void setFormatService( String formatService )
    {
        _formatService = formatService;
    }

    /**
     * Without a format service the value passes unchanged. With one, the service is invoked with
     * the value, the direction, the validate flag and the format info; it gives back the
     * formatted value, the value to validate, and an error message.
     */
    public FormatResults formatValue( Object value, String direction, boolean validate, IData formatInfo )
    {
        if ( _formatService == null )
        {
            return new FormatResults( value, value, null );
        }
        try
        {
            IData out = Service.doInvoke( NSName.create( _formatService ), IDataFactory.create( new Object[][] {
                { "value", value }, { "direction", direction },
                { "validate", String.valueOf( validate ) }, { "FormatInfo", formatInfo } } ) );
            Object formatted = ValuesEmulator.get( out, "formattedValue" );
            Object toValidate = ValuesEmulator.get( out, "valueToValidate" );
            String message = (String) ValuesEmulator.get( out, "errorMessage" );
            return new FormatResults( formatted, toValidate != null ? toValidate : formatted,
                                      message == null ? null : new ParseError( (short) 20, message ) );
        }
        catch ( Exception e )
        {
            return new FormatResults( value, value, new ParseError( (short) 20, String.valueOf( e.getMessage( ) ) ) );
        }
    }
}
