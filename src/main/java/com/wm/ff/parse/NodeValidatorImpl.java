package com.wm.ff.parse;

/**
 * The validators a schema uses:
 *
 *      LengthValidator checks the length of a field's value.
 *
 *      ConditionalValidator checks which fields of a record or composite exist together, by rules
 *              such as "P0203" (paired: if one exists, all do), "R0203" (at least one exists),
 *              "E0203" (only one exists), "C0203" (if the first exists, all the others do) and
 *              "L020304" (if the first exists, at least one of the others does). Positions are
 *              1-based and two digits each; several rules are separated by white space.
 */
public interface NodeValidatorImpl
{

public static class LengthValidator implements interfaces.NodeValidator
{
    short _min;
    short _max;

    /**
     * A max of -1 means unlimited.
     */
    public LengthValidator( short min, short max )
    {
        if ( min < 0 || ( max != -1 && max < min ) )
        {
            throw new RuntimeException( "Invalid length bounds: minimum " + min + ", maximum " + max );
        }
        _min = min;
        _max = max;
    }

    public short getMin( )
    {
        return _min;
    }

    public short getMax( )
    {
        return _max;
    }

    public ParseError validate( Object value, ParseStatus parseStatus )
    {
        if ( value instanceof String )
        {
            int length = ( (String) value ).length( );
            if ( length < _min )
            {
                return new ParseError( -1, (short) 4 );
            }
            if ( _max != -1 && length > _max )
            {
                return new ParseError( -1, (short) 5 );
            }
        }
        return null;
    }
}

public static class ConditionalValidator implements interfaces.NodeValidator
{
    String _condition;

    public ConditionalValidator( String condition )
    {
        _condition = condition;
    }

    /**
     * Validates an ExistanceCheck; the error names the first rule that fails.
     */
    public ParseError validate( Object value, ParseStatus parseStatus )
    {
        ExistanceCheck check = (ExistanceCheck) value;
        for ( String rule : _condition.trim( ).split( "\\s+" ) )
        {
            int count = ( rule.length( ) - 1 ) / 2;
            int found = 0;
            for ( int i = 0; i < count; i++ )
            {
                int pos = Integer.parseInt( rule.substring( 1 + 2 * i, 3 + 2 * i ) );
                if ( check.getValue( pos - 1 ) )
                {
                    found++;
                }
            }
            boolean first = check.getValue( Integer.parseInt( rule.substring( 1, 3 ) ) - 1 );
            boolean ok;
            switch ( rule.charAt( 0 ) )
            {
                case 'P': ok = found == 0 || found == count; break;
                case 'R': ok = found > 0; break;
                case 'E': ok = found <= 1; break;
                case 'C': ok = !first || found == count; break;
                case 'L': ok = !first || found > 1; break;
                default: throw new RuntimeException( "Unknown condition: " + rule );
            }
            if ( !ok )
            {
                return new ParseError( (short) 2, ParseError.getDescription( (short) 2 ) + ": " + rule );
            }
        }
        return null;
    }
}
}
