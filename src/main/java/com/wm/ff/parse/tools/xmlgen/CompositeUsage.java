package com.wm.ff.parse.tools.xmlgen;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.interfaces;

/**
 * One composite of a record: name, mandatory flag, extractor and its subfields.
 * Reuses FieldUsage's helpers for the parts the two share.
 */
public class CompositeUsage
{
    /** The IData key for the subfields, an IData[] of FieldUsage forms. */
    public static final String FIELD_USAGE_KEY = "FieldUsage";

    private String                   _name;
    private boolean                  _mandatory;
    private interfaces.NodeExtractor _extractor;
    private FieldUsage[]             _subfields = new FieldUsage[ 0 ];

    /** Constructs this object from the bound class. */
    protected CompositeUsage( NodeUsage usage )
    {
        _name      = usage.getName();
        _mandatory = usage.isManditory();
        _extractor = usage.getExtractor();
        NodeDefinition def    = FieldUsage.relatedNode( usage );
        NodeUsage[]    usages = def == null ? null : def.getNodeUsages();
        if( usages != null )
        {
            _subfields = new FieldUsage[ usages.length ];
            for( int i = 0; i < usages.length; i++ )
            {
                _subfields[ i ] = new FieldUsage( usages[ i ] );
            }
        }
    }

    /** Constructs this object from its IData form. */
    protected CompositeUsage( IData data, ErrorCollector errors )
    {
        _name      = FieldUsage.readName( data );
        _mandatory = FieldUsage.readMandatory( data );
        _extractor = FieldUsage.readExtractor( data, errors );
        Object value = ValuesEmulator.get( data, FIELD_USAGE_KEY );
        IData[] fields = value instanceof IData[] ? (IData[])value : new IData[ 0 ];
        errors.enteringLayer( FIELD_USAGE_KEY );
        _subfields = new FieldUsage[ fields.length ];
        for( int i = 0; i < fields.length; i++ )
        {
            _subfields[ i ] = new FieldUsage( fields[ i ], errors );
        }
        errors.exitingLayer();  // Currently in FIELD_USAGE_KEY.
        checkSubfields( errors );
    }

    /** Return the corresponding NodeUsage (type 1). */
    public NodeUsage getAsBoundClass( ErrorCollector errors )
    {
        NodeUsage[] usages = new NodeUsage[ _subfields.length ];
        errors.enteringLayer( FIELD_USAGE_KEY );
        for( int i = 0; i < usages.length; i++ )
        {
            usages[ i ] = _subfields[ i ].getAsBoundClass( errors );
        }
        errors.exitingLayer();  // Currently in FIELD_USAGE_KEY.
        checkSubfields( errors );
        return FieldUsage.newUsage( (short)1, _name, _mandatory, _extractor, new NodeDefinition( usages, null ) );
    }

    /** Return the equivalent of this object as an IData. */
    public IData getAsIData( ErrorCollector errors )
    {
        IData       retval = IDataFactory.create();
        IDataCursor cur    = retval.getCursor();
        FieldUsage.putCommon( cur, _name, _mandatory, _extractor );
        IData[] fields = new IData[ _subfields.length ];
        errors.enteringLayer( FIELD_USAGE_KEY );
        for( int i = 0; i < fields.length; i++ )
        {
            fields[ i ] = _subfields[ i ].getAsIData( errors );
        }
        errors.exitingLayer();  // Currently in FIELD_USAGE_KEY.
        IDataUtil.put( cur, FIELD_USAGE_KEY, fields );
        checkSubfields( errors );
        cur.destroy();
        return retval;
    }

    /** Reports a composite without subfields. */
    private void checkSubfields( ErrorCollector errors )
    {
        if( _subfields.length == 0 )
        {
            errors.addError( Resources.getLocalizedMessage( Resources.NO_COMPOSITE_ELEMENTS ) );
        }
    }
}
