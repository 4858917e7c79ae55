/*
 * Checks RecordElement, which converts field and composite usages between an IData form and bound
 * NodeUsage objects and reports faults in a form to an ErrorCollector. of and field build forms as
 * ordered IData pairs. roundTrip converts a form to a NodeUsage, parses a record through it and
 * converts both the form and the usage back to IData. errorsOf collects the messages that a faulty
 * form produces, and these are compared with Resources texts.
 */
package com.wm.ff.parse.tools.xmlgen;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.ff.parse.*;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.Test;

/** Schema elements between their IData form and the bound classes. */
public class RecordElementTest
{
    /**
     * Turns alternating key and value arguments into IData pairs in order; the integer division
     * drops an odd last argument.
     */
    static IData of( Object... pairs )
    {
        Object[][] rows = new Object[pairs.length / 2][];
        for ( int i = 0; i < rows.length; i++ )
        {
            rows[i] = new Object[] { pairs[2 * i], pairs[2 * i + 1] };
        }
        return IDataFactory.create( rows );
    }

    static IData field( String name, int index, Object... extra )
    {
        // By default the field reads field number index of the record and is mandatory.
        IData field = of( "name", name, "mandatory", "true", "Extractor", of( "NthFieldExtractor", of( "FieldNum", "" + index ) ) );
        for ( int i = 0; i < extra.length; i += 2 )
        {
            // IDataUtil.put replaces an existing key, so passing "Extractor" in extra swaps out
            // the default extractor instead of adding a second one.
            com.wm.data.IDataUtil.put( field.getCursor( ), (String) extra[i], extra[i + 1] );
        }
        return field;
    }

    static final IData LENGTH = of( "LengthValidator", of( "MinLength", "1", "MaxLength", "5" ) );

    /** Parses one record "R" whose definition holds the usage; gives the output and the errors. */
    static String parse( NodeUsage usage, String data ) throws Exception
    {
        // Type 0 is the record type that RecordElement refuses in faultsGoToTheCollector; here it
        // only wraps the usage under test.
        NodeUsage record = new NodeUsage( (short) 0, "R" );
        record.setRelatedNode( new NodeDefinition( new NodeUsage[] { usage }, null ) );
        Parser p = new Parser( new ByteArrayInputStream( data.getBytes( ) ), null,
                               new DocumentDefinition( new EDIRecordParser( ), new DefaultRecordIdentifier( ), record ) );
        p.setDelimiters( new int[] { '~', '*', ':' } );
        p.setValidate( true );
        // The output tree and the error list are joined in one string for the regular expression
        // in roundTrip.
        return p.parseDocument( ) + " " + Arrays.toString( p.getErrors( ) );
    }

    static void roundTrip( IData form, short type, String data, String expected ) throws Exception
    {
        ErrorCollector errors = new ErrorCollector( );
        // One collector serves every conversion below, so the final check covers them all.
        NodeUsage usage = new RecordElement( form, errors ).getAsBoundClass( errors );
        assertEquals( type, usage.getType( ) );
        // expected is a regular expression, hence the escaped braces; parse also runs a second
        // time to build the failure message.
        assertTrue( parse( usage, data ), parse( usage, data ).matches( expected ) );
        // The form must come back unchanged both straight from the element and after passing
        // through the bound NodeUsage.
        assertEquals( form.toString( ), new RecordElement( form, errors ).getAsIData( errors ).toString( ) );
        assertEquals( form.toString( ), new RecordElement( usage ).getAsIData( errors ).toString( ) );
        assertEquals( 0, errors.getErrors( ).length );
    }

    @Test
    public void fieldAndCompositeConvertBothWays( ) throws Exception
    {
        // Field 2 of R*x*ABCDEF is ABCDEF, which has six characters, so the value is still output
        // but one error with code=5 is listed.
        roundTrip( of( "FieldUsage", field( "f", 2, "Validator", LENGTH ) ), (short) 2, "R*x*ABCDEF~",
                   "\\{R=\\{f=ABCDEF}} \\[.*code=5 .*]" );
        IData composite = of( "name", "c", "mandatory", "false", "Extractor", of( "CompositeExtractor", of( "FieldNum", "1" ) ),
                              "FieldUsage", new IData[] { field( "a", 0 ), field( "b", 1 ) } );
        // The composite splits field 1, P:Q, at ':' into a and b, with no errors.
        roundTrip( of( "CompositeUsage", composite ), (short) 1, "R*P:Q~", "\\{R=\\{c=\\{@composite=yes, a=P, b=Q}}} \\[]" );
    }

    static String[] errorsOf( IData form )
    {
        ErrorCollector errors = new ErrorCollector( );
        // Entering the Record layer makes each message start with "Record: ".
        errors.enteringLayer( "Record" );
        new RecordElement( form, errors ).getAsBoundClass( errors );
        return errors.getErrors( );
    }

    @Test
    public void faultsGoToTheCollector( )
    {
        IData both = of( "FieldUsage", field( "f", 1 ), "CompositeUsage", of( "name", "c", "Extractor",
                         of( "CompositeExtractor", of( "FieldNum", "1" ) ), "FieldUsage", new IData[] { field( "a", 0 ) } ) );
        ErrorCollector errors = new ErrorCollector( );
        errors.enteringLayer( "Record" );
        // With both usages in one form, the composite is kept, the field is dropped and one error
        // is collected.
        RecordElement element = new RecordElement( both, errors );
        assertNotNull( element.getCompositeUsage( ) );
        assertNull( element.getFieldUsage( ) );
        assertEquals( "Record: " + Resources.getLocalizedMessage( Resources.REC_ELEM_CANNOT_HAVE_BOTH_COMP_AND_FIELD ),
                      errors.getErrors( )[0] );

        // Two extractor entries in one Extractor form.
        IData two = of( "NthFieldExtractor", of( "FieldNum", "1" ), "IDNodeExtractor", of( "FieldNum", "2" ) );
        assertTrue( errorsOf( of( "FieldUsage", field( "f", 1, "Extractor", two ) ) )[0]
                    .endsWith( Resources.getLocalizedMessage( Resources.FIELD_ONLY_ONE_EXTRACTOR ) ) );
        // A field form with a name but no Extractor.
        assertTrue( errorsOf( of( "FieldUsage", of( "name", "f" ) ) )[0]
                    .endsWith( Resources.getLocalizedMessage( Resources.NO_EXTRACTOR_DEFINED ) ) );
        // Two entries under Validator.
        IData twoValidators = of( "LengthValidator", of( "MinLength", "1" ), "Other", of( ) );
        assertTrue( errorsOf( of( "FieldUsage", field( "f", 1, "Validator", twoValidators ) ) )[0]
                    .endsWith( Resources.getLocalizedMessage( Resources.FIELD_ONLY_ONE_VALIDATOR ) ) );
        // A composite form with no FieldUsage elements.
        IData empty = of( "name", "c", "Extractor", of( "CompositeExtractor", of( "FieldNum", "1" ) ) );
        assertTrue( errorsOf( of( "CompositeUsage", empty ) )[0]
                    .endsWith( Resources.getLocalizedMessage( Resources.NO_COMPOSITE_ELEMENTS ) ) );
        try
        {
            // A record usage, type 0, makes the constructor throw instead of reporting to a
            // collector.
            new RecordElement( new NodeUsage( (short) 0, "R" ) );
            fail( );
        }
        catch ( RuntimeException e )
        {
            assertEquals( "Internal Error: Unable to handle type: 0.", e.getMessage( ) );
        }
    }

    @Test
    public void lengthBoundsAreChecked( )
    {
        ErrorCollector errors = new ErrorCollector( );
        // A minimum of 5 above a maximum of 3 gives no bound validator and one collected error.
        assertNull( new LengthValidator( (short) 5, (short) 3 ).getAsBoundClass( errors ) );
        assertEquals( 1, errors.getErrors( ).length );
        assertEquals( "The end position (3) must be greater than the start position (5).",
                      Resources.getLocalizedMessage( Resources.END_LT_START, 5, 3 ) );
    }
}
