package com.wm.ff.parse.tools.xmlgen;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ff.parse.NodeUsage;

/**
 * <p>
 * Marker class which stores either a CompositeUsage or a Field usage.
 * This represents one element in a Record.
 * 
 * <p>
 * NOTE: This class assumes that one or the other is set, but not both,
 * and enforces that by only allowing access to one element at a time.
 * Just setting one will automatticaly clear the other.
 */
public class RecordElement
{
    /** The IData key for FieldUsage */
    public static final String FIELD_USAGE_KEY = "FieldUsage";
    
    /** The IData key for CompositeUsage */
    public static final String COMPOSITE_USAGE_KEY = "CompositeUsage";

    /**
     * The setters keep at most one of these non-null. Both are null after the no-argument
     * constructor.
     */
    private FieldUsage     _fieldUsage;
    private CompositeUsage _compositeUsage;
    
    /**
     * Constructs this object with no fields assigned.
     */
    public RecordElement()
    {
    }
    
    /**
     * Constructs this object with the given node usage.
     * @param recordElement the NodeUsage
     */
    protected RecordElement( NodeUsage recordElement )
    {
        short type = recordElement.getType();
        // Type 2 is a field, type 1 is a composite.
        if( type == 2 )
        {
            this.setFieldUsage( new FieldUsage( recordElement ) );
        }
        else if( type == 1 )
        {
            this.setCompositeUsage( new CompositeUsage( recordElement ) );
        }
        else
        {
            // Type is boxed so it fills the {0} placeholder of BAD_TYPE.
            throw new RuntimeException(Resources.getLocalizedMessage(Resources.BAD_TYPE, new Integer(type)));
        }
    }
    
    /**
     * Constructs this object with an IData parameter.
     * @param data the IData
     * @param errors error collector.
     */
    protected RecordElement( IData data, ErrorCollector errors )
    {
        // Figure out our keys.
        IDataCursor cur = data.getCursor();

        // Create the FieldUsage if necessary.
        boolean hasFieldUsage = false;
        // When both keys are present, the composite is read second and its setter clears the field
        // usage. The composite wins, and the conflict is reported below.
        if( cur.first( FIELD_USAGE_KEY ) )
        {
            // Entering and exiting must be paired so that later errors are reported against the
            // right layer.
            errors.enteringLayer(FIELD_USAGE_KEY);
            this.setFieldUsage( new FieldUsage( (IData)cur.getValue(), errors ) );
            errors.exitingLayer();  // Currently in FIELD_USAGE_KEY.
            
            hasFieldUsage = true;
        }
        
        // Create the CompositeUsage if necessary.
        if( cur.first( COMPOSITE_USAGE_KEY ) )            
        {
            errors.enteringLayer(COMPOSITE_USAGE_KEY);
            this.setCompositeUsage( new CompositeUsage( (IData)cur.getValue(), errors ) );
            errors.exitingLayer();  // Currently in COMPOSITE_USAGE_KEY.
            
            // The error is collected rather than thrown, so parsing goes on with only the
            // composite kept.
            if (hasFieldUsage)
        		errors.addError(Resources.getLocalizedMessage(Resources.REC_ELEM_CANNOT_HAVE_BOTH_COMP_AND_FIELD));
        }
        
        cur.destroy();
    }
    
    /**
     * Return the corresponding NodeUsage from the internal class.
     * @param errors the error collector.
     * @return the corresponding NodeUsage
     */
    public NodeUsage getAsBoundClass( ErrorCollector errors )
    {
    	// This stays null, with no error added, when neither usage is set.
    	NodeUsage retval = null;
        
        // Check for CompositeUsage.
        boolean hasComp = false;
        boolean hasFld = false;
        // The composite is checked first, so if both were set the field usage would overwrite
        // retval.
        if( _compositeUsage != null )
        {
        	hasComp = true;
        	errors.enteringLayer(COMPOSITE_USAGE_KEY);
        	retval = _compositeUsage.getAsBoundClass( errors );
        	errors.exitingLayer();  // Currently in COMPOSITE_USAGE_KEY.
        }
            
        if( _fieldUsage != null )
        {
        	hasFld = true;
            errors.enteringLayer(FIELD_USAGE_KEY);
            retval = _fieldUsage.getAsBoundClass( errors );
            errors.exitingLayer();  // Currently in FIELD_USAGE_KEY.
            
        }
        
        if (hasComp && hasFld)
        	errors.addError(Resources.getLocalizedMessage(Resources.REC_ELEM_CANNOT_HAVE_BOTH_COMP_AND_FIELD));
        return retval;
    }
        
    /**
     * Return the equivalent of this object as an IData.
     * @param errors error collector
     * @return the equivalent of this object as an IData
     */
    public IData getAsIData( ErrorCollector errors )
    {
        // With neither usage set, an empty IData is returned.
        IData        retval = IDataFactory.create();
        IDataCursor cur    = retval.getCursor();
        
        // Check for CompositeUsage.
        boolean hasComp = false;
        boolean hasFld = false;
        if( _compositeUsage != null )
        {
        	hasComp = true;
        	errors.enteringLayer(COMPOSITE_USAGE_KEY);
        	IDataUtil.put( cur, COMPOSITE_USAGE_KEY, _compositeUsage.getAsIData( errors ) );
        	errors.exitingLayer();  // Currently in COMPOSITE_USAGE_KEY.
        }
            
        if( _fieldUsage != null )
        {
            errors.enteringLayer(FIELD_USAGE_KEY);
            IDataUtil.put( cur, FIELD_USAGE_KEY, _fieldUsage.getAsIData( errors ) );
            errors.exitingLayer();  // Currently in FIELD_USAGE_KEY.
        }

        if (hasComp && hasFld)
        	errors.addError(Resources.getLocalizedMessage(Resources.REC_ELEM_CANNOT_HAVE_BOTH_COMP_AND_FIELD));
        
        cur.destroy();
        return retval;
    }

    /**
     * Sets the field usage.
     * @param fieldUsage the field usage
     */
    public void setFieldUsage( FieldUsage fieldUsage )
    {
    	// A null argument is ignored and leaves the current usage in place, so this setter cannot
    	// clear a usage.
    	if( fieldUsage != null )
    	{
    		_fieldUsage     = fieldUsage;
    		_compositeUsage = null;
    	}
    }
    
    /**
     * Sets the composite usage.
     * @param compositeUsage the composite usage
     */
    public void setCompositeUsage( CompositeUsage compositeUsage )
    {
    	// As with setFieldUsage, null is ignored, and a non-null value clears the field usage.
    	if( compositeUsage != null )
    	{
    		_compositeUsage = compositeUsage;
    		_fieldUsage     = null;
    	}
    }
    
    /**
     * Return the FieldUsage.
     * @return the FieldUsage
     */
    public FieldUsage getFieldUsage()
    {
        return _fieldUsage;
    }
    
    /**
     * Return the CompositeUsage.
     * @return the CompositeUsage
     */
    public CompositeUsage getCompositeUsage()
    {
        return _compositeUsage;
    }    
}
