/*
 * Converts one field of a flat-file schema between its bound NodeUsage form and an IData form
 * keyed by name, mandatory, Extractor and Validator, reporting problems to an ErrorCollector
 * instead of throwing. Either constructor reads one form; getAsBoundClass builds a type-2
 * NodeUsage and getAsIData builds the IData. The package-level static helpers read and write the
 * name, mandatory flag and extractor, and CompositeUsage calls them too, so fields and composites
 * share one IData layout. enter and exit must be paired: enter pushes an error layer only when it
 * returns a cursor, and exit pops it only for a non-null cursor.
 */
package com.wm.ff.parse.tools.xmlgen;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeExtractorImpl;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.NodeValidatorImpl;
import com.wm.ff.parse.StorageException;
import com.wm.ff.parse.interfaces;

/**
 * One field of a record or composite: name, mandatory flag, extractor and optional validator.
 * The static helpers are shared with CompositeUsage.
 */
public class FieldUsage
{
    /** The IData keys. */
    public static final String NAME_KEY = "name", MANDATORY_KEY = "mandatory", EXTRACTOR_KEY = "Extractor",
        VALIDATOR_KEY = "Validator", LENGTH_VALIDATOR_KEY = "LengthValidator";

    private String                   _name;
    private boolean                  _mandatory;
    private interfaces.NodeExtractor _extractor;
    /**
     * Stays null when the field has no validator; both constructors only ever assign a
     * LengthValidator here.
     */
    private FieldValidator           _validator;

    /** Constructs this object from the bound class; only a length validator is kept. */
    protected FieldUsage( NodeUsage usage )
    {
        _name      = usage.getName();
        _mandatory = usage.isManditory();
        _extractor = usage.getExtractor();
        NodeDefinition def = relatedNode( usage );
        // Any other kind of validator on the definition is dropped, so converting back yields a
        // field without one.
        if( def != null && def.getValidator() instanceof NodeValidatorImpl.LengthValidator )
        {
            _validator = new LengthValidator( (NodeValidatorImpl.LengthValidator)def.getValidator() );
        }
    }

    /** Constructs this object from its IData form. */
    protected FieldUsage( IData data, ErrorCollector errors )
    {
        _name      = readName( data );
        _mandatory = readMandatory( data );
        _extractor = readExtractor( data, errors );
        // enter returns null when the Validator key is absent or holds no IData; then no layer is
        // pushed and the validator stays null.
        IDataCursor cur = enter( data, VALIDATOR_KEY, Resources.FIELD_ONLY_ONE_VALIDATOR, errors );
        // Only the LengthValidator entry is read; any other entry is ignored apart from the
        // too-many report that enter has already made.
        if( cur != null && cur.first( LENGTH_VALIDATOR_KEY ) && cur.getValue() instanceof IData )
        {
            _validator = new LengthValidator( (IData)cur.getValue(), errors );
        }
        // Pops the Validator layer and destroys the cursor; it does nothing when cur is null,
        // matching enter pushing nothing.
        exit( cur, errors );
    }

    /** Return the corresponding NodeUsage (type 2). */
    public NodeUsage getAsBoundClass( ErrorCollector errors )
    {
        interfaces.NodeValidator validator = null;
        // Validator errors are reported under a Validator layer; a null result from the validator
        // leaves the definition without one.
        if( _validator != null )
        {
            errors.enteringLayer( VALIDATOR_KEY );
            validator = _validator.getAsBoundClass( errors );
            errors.exitingLayer();
        }
        return newUsage( (short)2, _name, _mandatory, _extractor, new NodeDefinition( null, validator ) );
    }

    /** Return the equivalent of this object as an IData. */
    public IData getAsIData( ErrorCollector errors )
    {
        IData       retval = IDataFactory.create();
        IDataCursor cur    = retval.getCursor();
        putCommon( cur, _name, _mandatory, _extractor );
        if( _validator != null )
        {
            errors.enteringLayer( VALIDATOR_KEY );
            // Writes { LengthValidator : IData } under the Validator key, the same shape the IData
            // constructor reads back.
            IDataUtil.put( cur, VALIDATOR_KEY, single( LENGTH_VALIDATOR_KEY, _validator.getAsIData( errors ) ) );
            errors.exitingLayer();
        }
        cur.destroy();
        return retval;
    }

    static String readName( IData data )
    {
        Object value = ValuesEmulator.get( data, NAME_KEY );
        // An absent name reads as null, which putCommon then leaves out; a value of another type
        // is turned into text.
        return value == null ? null : value.toString();
    }

    static boolean readMandatory( IData data )
    {
        // An absent value becomes the text "null" and so reads as false; only "true", in any
        // letter case, reads as true.
        return Boolean.parseBoolean( String.valueOf( ValuesEmulator.get( data, MANDATORY_KEY ) ) );
    }

    /** Reads the { simpleName : IData } extractor; null, with an error, when there is none. */
    static interfaces.NodeExtractor readExtractor( IData data, ErrorCollector errors )
    {
        IDataCursor cur = enter( data, EXTRACTOR_KEY, Resources.FIELD_ONLY_ONE_EXTRACTOR, errors );
        interfaces.NodeExtractor retval = null;
        if( cur != null && cur.first() )
        {
            try
            {
                // The entry's key is taken as the simple name of a class nested in
                // NodeExtractorImpl, for example "NthFieldExtractor" loads
                // NodeExtractorImpl$NthFieldExtractor and calls its no-argument constructor. Only
                // the first entry is used. A key that names no such class, or a class that is not
                // a NodeExtractor, leaves retval null.
                retval = Class.forName( NodeExtractorImpl.class.getName() + "$" + cur.getKey() )
                    .asSubclass( interfaces.NodeExtractor.class ).getDeclaredConstructor().newInstance();
            }
            catch( ReflectiveOperationException | LinkageError | ClassCastException e )
            {
                // Not an extractor class: reported below.
            }
            // The extractor's settings come from the entry's value only when it is an IData;
            // otherwise the default-constructed extractor is kept.
            if( retval != null && cur.getValue() instanceof IData )
            {
                retval.setIData( (IData)cur.getValue() );
            }
        }
        // Reported both when the Extractor key is absent and when its key names no usable class;
        // inside the Extractor layer only when enter returned a cursor.
        if( retval == null )
        {
            errors.addError( Resources.getLocalizedMessage( Resources.NO_EXTRACTOR_DEFINED ) );
        }
        exit( cur, errors );
        return retval;
    }

    /** When key holds an IData: enters its layer, reports tooMany if it has several keys, returns a cursor. */
    private static IDataCursor enter( IData data, String key, String tooMany, ErrorCollector errors )
    {
        Object value = ValuesEmulator.get( data, key );
        if( !( value instanceof IData ) )
        {
            return null;
        }
        errors.enteringLayer( key );
        IDataCursor cur = ( (IData)value ).getCursor();
        // Both calls succeed only with two or more entries; an empty IData passes here and
        // readExtractor's cur.first() then finds nothing.
        if( cur.first() && cur.next() )
        {
            errors.addError( Resources.getLocalizedMessage( tooMany ) );
        }
        return cur;
    }

    /** Undoes enter. */
    private static void exit( IDataCursor cur, ErrorCollector errors )
    {
        if( cur != null )
        {
            cur.destroy();
            errors.exitingLayer();
        }
    }

    /**
     * Writes the form the read helpers expect: mandatory as the text "true" or "false", and the
     * extractor as { simple class name : its IData }; a null name or extractor is left out.
     */
    static void putCommon( IDataCursor cur, String name, boolean mandatory, interfaces.NodeExtractor extractor )
    {
        if( name != null )
        {
            IDataUtil.put( cur, NAME_KEY, name );
        }
        IDataUtil.put( cur, MANDATORY_KEY, String.valueOf( mandatory ) );
        if( extractor != null )
        {
            // A class nested directly in NodeExtractorImpl has a simple name that readExtractor's
            // "$" lookup resolves back to the same class.
            IDataUtil.put( cur, EXTRACTOR_KEY, single( extractor.getClass().getSimpleName(), extractor.getIData() ) );
        }
    }

    private static IData single( String key, Object value )
    {
        return IDataFactory.create( new Object[][] { { key, value } } );
    }

    static NodeUsage newUsage( short type, String name, boolean mandatory,
                               interfaces.NodeExtractor extractor, NodeDefinition def )
    {
        NodeUsage retval = new NodeUsage( type, name );
        // Mandatory maps to a minimum of 1 occurrence and optional to 0; the maximum is 1 in both
        // cases.
        retval.setOccurs( mandatory ? 1 : 0, 1 );
        retval.setExtractor( extractor );
        retval.setRelatedNode( def );
        return retval;
    }

    /** The usage's definition; a StorageException is wrapped in a RuntimeException. */
    static NodeDefinition relatedNode( NodeUsage usage )
    {
        try
        {
            // getRelatedNode throws the checked StorageException; wrapping it keeps the message
            // and cause while letting the constructors avoid declaring it.
            return usage.getRelatedNode();
        }
        catch( StorageException e )
        {
            throw new RuntimeException( e.getMessage(), e );
        }
    }
}
