package com.wm.ff.parse.tools.xmlgen;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Collects the errors found while converting a schema between its IData form and its
 * bound classes. Each message is prefixed with the path of layers it was found in, for
 * example "FieldUsage/Validator: A field can only have one validator".
 */
public class ErrorCollector
{
    /** The layers entered and not yet exited, outermost first. */
    private final List<String> _layers = new ArrayList<String>();

    /** The collected messages, in the order they were added. */
    private final List<String> _errors = new ArrayList<String>();

    /**
     * Enters a layer; errors added until the matching exitingLayer are reported in it.
     * @param name the layer name
     */
    public void enteringLayer( String name )
    {
        _layers.add( name );
    }

    /**
     * Leaves the layer entered last. Does nothing when no layer is entered.
     */
    public void exitingLayer()
    {
        if( !_layers.isEmpty() )
        {
            _layers.remove( _layers.size() - 1 );
        }
    }

    /**
     * Records a message against the current layer path.
     * @param message the message
     */
    public void addError( String message )
    {
        if( _layers.isEmpty() )
        {
            _errors.add( message );
        }
        else
        {
            _errors.add( String.join( "/", _layers ) + ": " + message );
        }
    }

    /**
     * Records a throwable's message, or the throwable itself when it has none.
     * @param t the throwable
     */
    public void addError( Throwable t )
    {
        String message = t.getMessage();
        addError( message != null ? message : t.toString() );
    }

    /**
     * Return the collected messages.
     * @return the messages, an empty array when there are none
     */
    public String[] getErrors()
    {
        return _errors.toArray( new String[ 0 ] );
    }
}
