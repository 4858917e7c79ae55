/*
 * Builds a small three-record schema in code and checks how Parser turns delimited text into an
 * IData tree and which errors it reports. field and record make the NodeUsage objects, schema
 * joins them into a DocumentDefinition, and parser wraps the text in a UTF-8 stream with
 * validation on. The delimiters are '~' to end a record, '*' to split fields and ':' to split a
 * composite. Each test sets its options, calls parseDocument and compares the tree's toString form
 * or the codes from getErrors.
 */
package com.wm.ff.parse;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.ff.parse.NodeExtractorImpl.*;
import com.wm.lang.ns.NSName;
import java.io.ByteArrayInputStream;
import java.util.function.Consumer;
import org.junit.Test;

/** Parsing a delimited document into an IData tree, its validation and its options. */
public class ParseDocumentTest
{
    /**
     * A field usage of type 2 whose definition has no child usages, only the optional validator;
     * the extractor picks the value out of the record.
     */
    static NodeUsage field( String name, interfaces.NodeExtractor extractor, interfaces.NodeValidator validator )
    {
        NodeUsage usage = new NodeUsage( (short) 2, name );
        usage.setExtractor( extractor );
        usage.setRelatedNode( new NodeDefinition( null, validator ) );
        return usage;
    }

    /**
     * A record usage of type 0 allowed from min to max occurrences; its fields become the
     * definition's usages, and the output keys follow that order.
     */
    static NodeUsage record( String name, int min, int max, interfaces.NodeValidator validator, NodeUsage... fields )
    {
        NodeUsage usage = new NodeUsage( (short) 0, name );
        usage.setOccurs( min, max );
        usage.setRelatedNode( new NodeDefinition( fields, validator ) );
        return usage;
    }

    /** HDR (mandatory), LIN (max 3, a composite at field 2, child SUB), TRL (document end). */
    static DocumentDefinition schema( )
    {
        // With '*' splitting fields, field 0 holds the record ID, so in "HDR*A1*C7"
        // NthFieldExtractor(1) gives id=A1. code comes out as an IData {code=C7}, and kind is X
        // even when the record has no field 3.
        NodeUsage hdr = record( "HDR", 1, 1, null,
            field( "id", new NthFieldExtractor( 1 ), new NodeValidatorImpl.LengthValidator( (short) 1, (short) 5 ) ),
            field( "code", new IDNodeExtractor( 2 ), null ),
            field( "kind", new FixedValueExtractor( "X", new NthFieldExtractor( 3 ) ), null ) );
        // comp is of type 1 and splits field 2 of a LIN at ':', so "P:Q" gives a=P and b=Q; a LIN
        // with no field 2 gets comp=null.
        NodeUsage comp = new NodeUsage( (short) 1, "comp" );
        comp.setExtractor( new CompositeExtractor( 2 ) );
        comp.setRelatedNode( new NodeDefinition( new NodeUsage[] {
            field( "a", new NthFieldExtractor( 0 ), null ), field( "b", new NthFieldExtractor( 1 ), null ) }, null ) );
        NodeUsage lin = record( "LIN", 0, 3, new NodeValidatorImpl.ConditionalValidator( "C0201" ),
                                field( "n", new NthFieldExtractor( 1 ), null ), comp );
        // SUB is a child of LIN, so it nests inside the LIN entry it follows instead of sitting at
        // the top level.
        lin.setChildren( record( "SUB", 0, 1, null, field( "s", new NthFieldExtractor( 1 ), null ) ) );
        // FixedPosExtractor(0, 3) reads by position, not by delimiter: the first three characters
        // of "TRL*2" give raw=TRL.
        NodeUsage trl = record( "TRL", 0, 1, null, field( "count", new NthFieldExtractor( 1 ), null ),
                                field( "raw", new FixedPosExtractor( 0, 3 ), null ) );
        trl.setDocEnd( true );
        DocumentDefinition doc = new DocumentDefinition( new EDIRecordParser( ), new DefaultRecordIdentifier( ), hdr, lin, trl );
        doc.setNSName( NSName.create( "test:orders" ) );
        return doc;
    }

    static Parser parser( DocumentDefinition doc, String data, Consumer<Parser> options ) throws Exception
    {
        Parser p = new Parser( new ByteArrayInputStream( data.getBytes( "UTF-8" ) ), "UTF-8", doc );
        p.setDelimiters( new int[] { '~', '*', ':' } );
        p.setValidate( true );
        // options runs after the defaults, so a test can override them; schemaAndDataFaultsThrow
        // relies on this to clear the delimiters.
        options.accept( p );
        return p;
    }

    static String parse( String data, Consumer<Parser> options ) throws Exception
    {
        return parser( schema( ), data, options ).parseDocument( ).toString( );
    }

    /** The code of the first error, or of its first child when it wraps a record's field errors. */
    static short firstCode( DocumentDefinition doc, String data ) throws Exception
    {
        Parser p = parser( doc, data, x -> { } );
        p.parseDocument( );
        ParseError e = p.getErrors( )[0];
        assertNotNull( e.getPath( ) );
        assertTrue( e.getPosition( ) >= -1 );
        // An error with code 0 and no child errors would throw ArrayIndexOutOfBoundsException
        // here.
        return e.getErrorCode( ) != 0 ? e.getErrorCode( ) : e.getChildErrors( )[0].getErrorCode( );
    }

    @Test
    public void parsesDocumentIntoTree( ) throws Exception
    {
        Parser p = parser( schema( ), "HDR*A1*C7~LIN*1*P:Q~SUB*x~LIN*2~TRL*2~", x -> { } );
        IData doc = p.parseDocument( );
        // LIN, which may occur up to 3 times, is an array, and it stays one even with a single LIN
        // (see the iterate test). HDR and TRL, limited to one each, map to single IData values.
        assertEquals( "{HDR={id=A1, code={code=C7}, kind=X}, LIN=[{n=1, comp={@composite=yes, a=P, b=Q}, SUB={s=x}},"
                      + " {n=2, comp=null}], TRL={count=2, raw=TRL}}", doc.toString( ) );
        assertEquals( 0, p.getErrors( ).length );
    }

    @Test
    public void validationReportsEachFault( ) throws Exception
    {
        // Each input breaks one rule of the schema, and the assertion fixes the first code
        // reported: here ZZZ names no record.
        assertEquals( 11, firstCode( schema( ), "HDR*A1~ZZZ~TRL~" ) );
        // A second HDR comes after a LIN, though HDR may occur once.
        assertEquals( 12, firstCode( schema( ), "HDR*A1~LIN*1~HDR*B~TRL~" ) );
        // HDR is missing, though its minimum is 1.
        assertEquals( 1, firstCode( schema( ), "LIN*1~TRL~" ) );
        // Four LIN records against a maximum of 3.
        assertEquals( 14, firstCode( schema( ), "HDR*A1~LIN~LIN~LIN~LIN~TRL~" ) );
        // A12345 has 6 characters, past the LengthValidator maximum of 5.
        assertEquals( 5, firstCode( schema( ), "HDR*A12345~TRL~" ) );
        // An empty field 1 with a filled composite in field 2, under LIN's conditional rule C0201.
        assertEquals( 2, firstCode( schema( ), "HDR*A1~LIN**P:Q~TRL~" ) );
        DocumentDefinition checked = schema( );
        // With field checking on, the extra fifth data field in HDR yields code 3.
        checked.lookupNodeUsage( "HDR" ).getRelatedNode( ).setCheckFields( true );
        assertEquals( 3, firstCode( checked, "HDR*A1*C7*K*extra~TRL~" ) );
        assertEquals( 0, parser( checked, "HDR*A1*C7*K~TRL~", x -> { } ).getErrors( ).length );
    }

    @Test
    public void valueOptions( ) throws Exception
    {
        // Trim option 1 drops only the leading space of " A1 ", option 2 only the trailing one,
        // and option 3 both.
        assertTrue( parse( "HDR* A1 ~", p -> p.setTrimOption( 1 ) ).contains( "id=A1 ," ) );
        assertTrue( parse( "HDR* A1 ~", p -> p.setTrimOption( 2 ) ).contains( "id= A1," ) );
        assertTrue( parse( "HDR* A1 ~", p -> p.setTrimOption( 3 ) ).contains( "id=A1," ) );
        // With nullable set, the absent code field is left out instead of showing as {code=null}.
        assertEquals( "{HDR={id=A1, kind=X}}", parse( "HDR*A1~", p -> p.setNullable( true ) ) );
        // An @record entry is appended to the HDR output, here 1.
        assertEquals( "{HDR={id=A1, code={code=null}, kind=X, @record=1}}", parse( "HDR*A1~", p -> p.setAddRecordCount( true ) ) );
        // With keepResults off, a document that would otherwise give HDR and TRL returns an empty
        // IData.
        assertEquals( "{}", parse( "HDR*A1~TRL~", p -> p.setKeepResults( false ) ) );
    }

    @Test
    public void formatServiceChangesAndChecksValues( ) throws Exception
    {
        // The service gets the field value under "value". Its "formattedValue" replaces the value,
        // and a non-null "errorMessage" is reported as a field error.
        com.wm.app.b2b.server.Service.register( "test:upper", in -> {
            String value = (String) com.wm.data.ValuesEmulator.get( in, "value" );
            return com.wm.data.IDataFactory.create( new Object[][] { { "formattedValue", value.toUpperCase( ) },
                { "errorMessage", value.startsWith( "x" ) ? "starts with x" : null } } );
        } );
        DocumentDefinition doc = schema( );
        // Usage 0 of HDR's definition is id, the first field given to record in schema.
        doc.lookupNodeUsage( "HDR" ).getRelatedNode( ).getNodeUsages( )[0].setFormatService( "test:upper" );
        assertTrue( parser( doc, "HDR*a1~", x -> { } ).parseDocument( ).toString( ).startsWith( "{HDR={id=A1," ) );
        // For x2 the field fault is the first child of the first error, and it carries code 20,
        // the service's message and the unformatted data.
        Parser p = parser( doc, "HDR*x2~", x -> { } );
        p.parseDocument( );
        ParseError e = p.getErrors( )[0].getChildErrors( )[0];
        assertEquals( 20, e.getErrorCode( ) );
        assertTrue( e.toString( ), e.toString( ).contains( "starts with x" ) && e.toString( ).contains( "data=\"x2\"" ) );
    }

    @Test
    public void iterateAndOneRecordReturnPartsInTurn( ) throws Exception
    {
        // In iterate mode each parseDocument call returns the next top-level record with its
        // children, so SUB arrives inside the first LIN. isDone turns true once TRL has been
        // returned.
        Parser p = parser( schema( ), "HDR*A1~LIN*1~SUB*x~LIN*2~TRL*2~", x -> x.setIterate( true ) );
        StringBuilder parts = new StringBuilder( );
        while ( !p.isDone( ) )
        {
            parts.append( p.parseDocument( ) ).append( ';' );
        }
        assertEquals( "{HDR={id=A1, code={code=null}, kind=X}};{LIN=[{n=1, comp=null, SUB={s=x}}]};"
                      + "{LIN=[{n=2, comp=null}]};{TRL={count=2, raw=TRL}};", parts.toString( ) );

        // With oneRecord each call returns only the next record's field values, without the record
        // name around them.
        p = parser( schema( ), "HDR*A1~LIN*1~", x -> x.setOneRecord( true ) );
        assertEquals( "{id=A1, code={code=null}, kind=X}", p.parseDocument( ).toString( ) );
        assertEquals( "{n=1, comp=null}", p.parseDocument( ).toString( ) );
        // getParsedRecord holds the record just returned, and getFieldString(0, 5) on it gives its
        // text LIN*1.
        assertEquals( "LIN*1", p.getParsedRecord( ).getFieldString( 0, 5 ) );
    }

    @Test
    public void recordWithNoIDUndefinedDataAndFloatingRecord( ) throws Exception
    {
        DocumentDefinition doc = schema( );
        // foo matches no record ID, so with a recordWithNoID usage set it is read as that record,
        // nested by default in the preceding HDR.
        doc.setRecordWithNoID( record( "recordWithNoID", 0, 1, null, field( "v", new NthFieldExtractor( 0 ), null ) ) );
        assertEquals( "{HDR={id=A1, code={code=null}, kind=X, recordWithNoID={v=foo}}, TRL={count=null, raw=TRL}}",
                      parser( doc, "HDR*A1~foo~TRL~", x -> { } ).parseDocument( ).toString( ) );
        // With this property set, the same record moves to the top level, between HDR and TRL.
        System.setProperty( "makeNoID46Compatible", "true" );
        try
        {
            assertEquals( "{HDR={id=A1, code={code=null}, kind=X}, recordWithNoID={v=foo}, TRL={count=null, raw=TRL}}",
                          parser( doc, "HDR*A1~foo~TRL~", x -> { } ).parseDocument( ).toString( ) );
        }
        finally
        {
            // It is cleared in finally so that, even after a failed assertion, the property cannot
            // change later tests in the same JVM.
            System.clearProperty( "makeNoID46Compatible" );
        }

        doc = schema( );
        // With undefined data allowed, ZZZ*1 is kept as raw text under unDefData and adds no
        // error.
        doc.setUndefinedDataAllowed( true );
        Parser p = parser( doc, "HDR*A1~ZZZ*1~TRL~", x -> { } );
        assertTrue( p.parseDocument( ).toString( ).contains( "unDefData=ZZZ*1" ) );
        assertEquals( 0, p.getErrors( ).length );

        doc = schema( );
        // NTE is accepted after both HDR and LIN and nests under the record before it: NTE*a goes
        // in HDR, and NTE*b and NTE*c form an array in the LIN entry.
        doc.setFloatingRecord( record( "NTE", 0, -1, null, field( "t", new NthFieldExtractor( 1 ), null ) ) );
        String out = parser( doc, "HDR*A1~NTE*a~LIN*1~NTE*b~NTE*c~TRL~", x -> { } ).parseDocument( ).toString( );
        assertTrue( out, out.contains( "kind=X, NTE=[{t=a}]}" ) && out.contains( "NTE=[{t=b}, {t=c}]}]" ) );
    }

    @Test
    public void tooManyErrorsEndsTheParseWithWhatWasRead( ) throws Exception
    {
        // With a limit of one error, ZZZ and YYY still appear as unDefData under HDR, but LIN and
        // TRL are missing from the result and only one error is stored.
        Parser p = parser( schema( ), "HDR*A1~ZZZ~YYY~LIN*1~TRL~", x -> x.setMaxErrors( 1 ) );
        assertEquals( "{HDR={id=A1, code={code=null}, kind=X, unDefData=ZZZ, unDefData=YYY}}", p.parseDocument( ).toString( ) );
        assertEquals( 1, p.getErrors( ).length );
    }

    @Test
    public void schemaAndDataFaultsThrow( ) throws Exception
    {
        // A definition with a null record identifier must throw a ParseException keyed EX_NO_ID.
        DocumentDefinition noId = new DocumentDefinition( new EDIRecordParser( ), null, schema( ).getRecordUsages( ) );
        noId.setNSName( NSName.create( "test:noId" ) );
        assertThrows( noId, "HDR~", Parser.EX_NO_ID, x -> { } );
        // A definition without a record parser throws with EX_PARSER_NULL.
        DocumentDefinition noParser = new DocumentDefinition( null, new DefaultRecordIdentifier( ) );
        noParser.setNSName( NSName.create( "test:noParser" ) );
        assertThrows( noParser, "HDR~", Parser.EX_PARSER_NULL, x -> { } );
        DocumentDefinition fixed = schema( );
        // With the Parser's delimiters cleared and dynamic delimiters on, neither XXX nor YYY is a
        // record of the schema, and the parse must throw EX_NO_VALID_RECORDS.
        fixed.setDelimiterExtractorContainer( new DelimiterExtractorContainer( '~', '*', ':', -1, -1 ) );
        assertThrows( fixed, "XXX*1~YYY~", Parser.EX_NO_VALID_RECORDS, x -> {
            x.setDelimiters( null );
            x.setDynamicDelimiters( true );
        } );
    }

    static void assertThrows( DocumentDefinition doc, String data, String key, Consumer<Parser> options ) throws Exception
    {
        try
        {
            parser( doc, data, options ).parseDocument( );
            // fail throws an AssertionError, which the catch below does not take, so a parse that
            // returns normally fails the test.
            fail( key );
        }
        catch ( ParseException e )
        {
            // The message must start with the bracketed key and a space and run past 20
            // characters, so some text follows the key.
            assertTrue( e.getMessage( ), e.getMessage( ).startsWith( "[" + key + "] " ) && e.getMessage( ).length( ) > 20 );
        }
    }
}
