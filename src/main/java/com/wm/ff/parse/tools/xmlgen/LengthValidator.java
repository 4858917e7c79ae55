package com.wm.ff.parse.tools.xmlgen;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ff.parse.NodeValidatorImpl;
import com.wm.ff.parse.interfaces;

/**
 * <p>
 * Marker class.  Used to signify that a field or composite should be
 * validated based on the length of data.
 */
public class LengthValidator
    implements FieldValidator
{
    /** Indicates that there is no max length. */
    public static final int UNLIMITED_LENGTH = -1;
    
    /** The IData key for MinLength */
    public static final String MIN_LENGTH_KEY = "MinLength";
    
    /** The IData key for MaxLength */
    public static final String MAX_LENGTH_KEY = "MaxLength";
    
    /**
     * Both bounds stay at Java's default of 0 when the IData constructor finds no key for them,
     * not at UNLIMITED_LENGTH.
     */
    protected short _minLength;
    protected short _maxLength;
    
    /**
     * Constructs this object with the specified minLength and maxLength.
     * 
     * @param minLength the min length.
     * 
     * @param maxLength the max length.
     */
    public LengthValidator( short minLength, short maxLength )
    {
        _minLength = minLength;
        _maxLength = maxLength;
    }
    
    /**
     * Constructs this object from the corresponding bound class.
     * 
     * @param lengthValidator the bound class.
     */
    protected LengthValidator( NodeValidatorImpl.LengthValidator lengthValidator )
    {
        _minLength = lengthValidator.getMin();
        _maxLength = lengthValidator.getMax();
    }
    
    /**
     * Constructs this object from an IData parameter.
     * 
     * @param data the IData.
     */
    protected LengthValidator( IData data, ErrorCollector errors )
    {
        // Figure out our keys.
        IDataCursor cur = data.getCursor();
        
        // Extract the constraint if specified.
        if( cur.first( MIN_LENGTH_KEY ) )
        {
            // The value must be a String holding an integer from -32768 to 32767. Otherwise the
            // cast or parseShort throws, and the exception reaches the caller rather than the
            // error collector.
            _minLength = Short.parseShort( (String)cur.getValue() );
        }
        if( cur.first( MAX_LENGTH_KEY ) )
        {
            _maxLength = Short.parseShort( (String)cur.getValue() );
        }        
        
        // The cursor is released only after both lookups, because they share it.
        cur.destroy();
    }
    
    /**
     * Return the min length.
     * 
     * @return the min length.
     */
    public short getMinLength()
    {
        return _minLength;
    }
    
    /**
     * Set the min length.
     * 
     * @param minLength the new min length.
     */
    public void setMinLength( short minLength )
    {
        _minLength = minLength;
    }

    /**
     * Return the max length.
     * 
     * @return the max length.
     */
    public short getMaxLength()
    {
        return _maxLength;
    }
    
    /**
     * Set the max length.
     * 
     * @param maxLength the new max length.
     */
    public void setMaxLength( short maxLength )
    {
        _maxLength = maxLength;
    }


    /**
     * Overriding method from FieldValidator.  Returns null on error. 
     * Modifies collector parameter.
     */
    @Override
    public interfaces.NodeValidator getAsBoundClass( ErrorCollector errors )
    {
    	// This stays null when the bound class rejects the bounds, so callers must check for null.
    	NodeValidatorImpl.LengthValidator retval = null;
    	
    	try
    	{
	        // Any RuntimeException thrown while building the bound validator is recorded in the
	        // collector instead of being thrown.
	        retval = new NodeValidatorImpl.LengthValidator( _minLength,
	                                                    _maxLength );
    	}
    	catch( RuntimeException e )
    	{
    		errors.addError( e );
    	}
        
        return retval;
    }

    /**
     * Overriding method from FieldValidator.
     */    
    @Override
    public IData getAsIData( ErrorCollector errors )
    {
        // The error collector is not used here.
        IData       retval = IDataFactory.create();
        IDataCursor cur   = retval.getCursor();
        
        // The values are stored as decimal strings so the IData constructor can parse them back;
        // for example, -1 is written as "-1".
        IDataUtil.put( cur, MIN_LENGTH_KEY, String.valueOf( _minLength ) );
        IDataUtil.put( cur, MAX_LENGTH_KEY, String.valueOf( _maxLength ) );
        cur.destroy();
        
        return retval;
    }
}
