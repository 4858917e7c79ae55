/*
 * Tests EDI parsing where the parser takes its delimiters from each interchange envelope instead
 * of from fixed settings. The schema has two unordered top-level records, ISA and UNB, sharing an
 * N child, and can take a DelimiterExtractorContainer or none. parse requires that no errors were
 * collected, and every result records the delimiters it found under @delimiters. The last test
 * covers data whose envelope is missing or gives a subfield delimiter equal to the field
 * delimiter.
 */
package com.wm.ff.parse;

import static com.wm.ff.parse.ParseDocumentTest.field;
import static com.wm.ff.parse.ParseDocumentTest.record;
import static org.junit.Assert.*;

import com.wm.ff.parse.NodeExtractorImpl.*;
import com.wm.lang.ns.NSName;
import java.io.ByteArrayInputStream;
import org.junit.Test;

/** EDI data, with the delimiters read from the envelopes. */
public class EdiParseTest
{
    /**
     * According to the expected outputs, this header gives record '~', field '*' and subfield ':';
     * other tests derive headers from it by replacing or cutting characters.
     */
    static final String ISA = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       "
                              + "*230101*1200*^*00501*000000001*0*P*:~";

    static DocumentDefinition schema( DelimiterExtractorContainer container )
    {
        // An ID field that may repeat up to three times; the repeats appear as a list under code.
        NodeUsage code = field( "code", new IDNodeExtractor( 1 ), null );
        code.setOccurs( 0, 3 );
        // A type-1 usage is a composite: field 1 of the HI segment is split into kind and value,
        // up to five times, and each repeat is marked @composite=yes.
        NodeUsage hi = new NodeUsage( (short) 1, "hi" );
        hi.setExtractor( new CompositeExtractor( 1 ) );
        hi.setOccurs( 0, 5 );
        hi.setRelatedNode( new NodeDefinition( new NodeUsage[] {
            field( "kind", new NthFieldExtractor( 0 ), null ), field( "value", new NthFieldExtractor( 1 ), null ) }, null ) );
        NodeUsage n = record( "N", 0, -1, null, field( "v", new NthFieldExtractor( 1 ), null ) );
        NodeUsage isa = record( "ISA", 0, -1, null, field( "sender", new NthFieldExtractor( 6 ), null ) );
        isa.setChildren( record( "REP", 0, 1, null, code ), record( "HI", 0, 1, null, hi ),
                         record( "BIN", 0, 1, null, field( "length", new NthFieldExtractor( 1 ), null ),
                                 field( "data", new NthFieldExtractor( 2 ), null ) ),
                         n, record( "IEA", 0, 1, null ) );
        NodeUsage unb = record( "UNB", 0, -1, null, field( "v", new NthFieldExtractor( 1 ), null ) );
        unb.setChildren( n, record( "UNZ", 0, 1, null ) );
        DocumentDefinition doc = new DocumentDefinition( new EDIRecordParser( ), new DefaultRecordIdentifier( ), isa, unb );
        doc.setOrdered( false );
        doc.setDelimiterExtractorContainer( container );
        doc.setNSName( NSName.create( "test:edi" ) );
        return doc;
    }

    static Parser parser( DocumentDefinition doc, String data, String encoding ) throws Exception
    {
        // ISO-8859-1 maps each test character to one byte, which is then decoded with the encoding
        // under test.
        Parser p = new Parser( new ByteArrayInputStream( data.getBytes( "ISO-8859-1" ) ), encoding, doc );
        p.setDynamicDelimiters( true );
        p.setValidate( true );
        return p;
    }

    static String parse( String data, String encoding ) throws Exception
    {
        Parser p = parser( schema( new EDIExtractor( ) ), data, encoding );
        String out = p.parseDocument( ).toString( );
        assertEquals( 0, p.getErrors( ).length );
        return out;
    }

    @Test
    public void parsesX12WithDelimitersFromTheEnvelope( ) throws Exception
    {
        // Two interchanges in one stream; the second header swaps '*' for '|' and '~' for a
        // newline, and each ISA result reports its own delimiters.
        String out = parse( ISA + "REP*A^B^C~HI*BK:8901^BF:87200^BF:5559~IEA*1~\n"
                            + ISA.replace( '*', '|' ).replace( '~', '\n' ) + "N|x\nIEA|1\n", "UTF-8" );
        assertEquals( "{ISA=[{sender=SENDER         , REP={code={code=[A, B, C]}},"
                      + " HI={hi=[{@composite=yes, kind=BK, value=8901}, {@composite=yes, kind=BF, value=87200},"
                      + " {@composite=yes, kind=BF, value=5559}]}, IEA={}, @delimiters={record=~, field=*, subfield=:}},"
                      + " {sender=SENDER         , N=[{v=x}], IEA={}, @delimiters={record=\n, field=|, subfield=:}}]}", out );
    }

    @Test
    public void binSegmentKeepsDelimitersInItsData( ) throws Exception
    {
        // The length 11 covers exactly "ab~cd*ef:gh", so the data keeps the record, field and
        // subfield delimiters as text. The encoding uses the WM_JAVA- prefix form.
        assertEquals( "{ISA=[{sender=SENDER         , BIN={length=11, data=ab~cd*ef:gh}, N=[{v=y}], IEA={},"
                      + " @delimiters={record=~, field=*, subfield=:}}]}",
                      parse( ISA + "BIN*11*ab~cd*ef:gh~N*y~IEA*1~", "WM_JAVA-ISO8859-1" ) );
    }

    @Test
    public void edifactWithAndWithoutUna( ) throws Exception
    {
        // The UNA string declares the delimiters, and '?' releases the following '+' so N's value
        // is "q+r"; the same data without UNA must parse to the identical result.
        String una = parse( "UNA:+.? 'UNB+UNOC:3'N+q?+r'UNZ+1'", "UTF-8" );
        assertEquals( "{UNB=[{v=UNOC:3, N=[{v=q+r}], UNZ={}, @delimiters={record=', field=+, subfield=:, release=?}}]}", una );
        assertEquals( una, parse( "UNB+UNOC:3'N+q?+r'UNZ+1'", "UTF-8" ) );
    }

    @Test
    public void dataWithoutEnvelopeNamesTheMissingDelimiters( ) throws Exception
    {
        try
        {
            // The header is cut at index 104 and ends in '*'; as the failure text says, that makes
            // the subfield delimiter equal to the field delimiter.
            parser( schema( new EDIExtractor( ) ), ISA.substring( 0, 104 ) + "*~IEA*1~", "UTF-8" ).parseDocument( );
            fail( "a subfield delimiter equal to the field delimiter" );
        }
        catch ( ParseException e )
        {
        }
        // Without a container and without preset delimiters the parser reports EX_NO_DELIM_SET;
        // with an EDIExtractor but no envelope in the data it reports EX_NO_FIELD_DELIM_SET.
        ParseDocumentTest.assertThrows( schema( null ), "no envelope", Parser.EX_NO_DELIM_SET,
                                        p -> { p.setDelimiters( null ); p.setDynamicDelimiters( true ); } );
        ParseDocumentTest.assertThrows( schema( new EDIExtractor( ) ), "no envelope", Parser.EX_NO_FIELD_DELIM_SET,
                                        p -> { p.setDelimiters( null ); p.setDynamicDelimiters( true ); } );
    }
}
