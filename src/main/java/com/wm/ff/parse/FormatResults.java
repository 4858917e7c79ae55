/*
 * Immutable result of NodeUsage.formatValue. Without a format service, both values are the input;
 * with one, the value to validate falls back to the formatted value, and any error has code 20.
 */
package com.wm.ff.parse;

/**
 * What a format service gives back for one value.
 */
public class FormatResults
{
    private final Object _valueToReturn;
    private final Object _valueToValidate;
    private final ParseError _error;

    public FormatResults( Object valueToReturn, Object valueToValidate, ParseError error )
    {
        _valueToReturn = valueToReturn;
        _valueToValidate = valueToValidate;
        _error = error;
    }

    public Object getValueToReturn( )
    {
        return _valueToReturn;
    }

    public Object getValueToValidateAgainst( )
    {
        return _valueToValidate;
    }

    public ParseError getParseError( )
    {
        return _error;
    }
}
