/*
 * Tests that NodeExtractorImpl's extractors write values into a Composer at their field positions,
 * joined by the delimiters given to the Composer. Each test builds a record whose identifier sits
 * at position 0 and checks the composed text. One test also checks how each extractor treats
 * values of the wrong kind, with and without the like46Extractors system property.
 */
package com.wm.ff.parse;

import static org.junit.Assert.*;

import com.wm.data.IDataFactory;
import com.wm.ff.parse.NodeExtractorImpl.*;
import org.junit.Test;

/** Composing a record's text through the extractors. */
public class ComposeTest
{
    static Composer record( String id )
    {
        // Going by the expected texts, '*' separates fields and '^' separates repeated values, as
        // in "A^B".
        Composer composer = new Composer( '*', '^' );
        composer.put( id, 0 );
        return composer;
    }

    static Object code( Object value )
    {
        return IDataFactory.create( new Object[][] { { "code", value } } );
    }

    @Test
    public void composesRecordThroughEachExtractor( )
    {
        // The composite uses ':' between its own fields, so placing it at field 4 yields "P:Q".
        Composer composite = new Composer( ':', '^' );
        new NthFieldExtractor( 0 ).compose( "P", composite );
        new NthFieldExtractor( 1 ).compose( "Q", composite );
        Composer composer = record( "HDR" );
        new NthFieldExtractor( 1 ).compose( "A1", composer );
        new IDNodeExtractor( 2 ).compose( code( "C7" ), composer );
        // The fixed value "X" is written at the base extractor's index 3, whatever value is passed
        // in.
        new FixedValueExtractor( "X", new NthFieldExtractor( 3 ) ).compose( "", composer );
        new CompositeExtractor( 4 ).compose( composite, composer );
        assertEquals( "HDR*A1*C7*X*P:Q", composer.toString( ) );
    }

    @Test
    public void valueKindsAndThe46Setting( )
    {
        Composer composer = record( "R" );
        new IDNodeExtractor( 1 ).compose( code( new String[] { "A", "B" } ), composer );
        new IDNodeExtractor( 2 ).compose( "plain", composer );
        new NthFieldExtractor( 3 ).compose( code( "C" ), composer );
        new CompositeExtractor( 4 ).compose( "not a composer", composer );
        // A String[] under "code" is joined with '^'; a plain string for the ID extractor, an
        // IData for the nth-field extractor and a non-Composer for the composite extractor each
        // leave their field empty.
        assertEquals( "R*A^B***", composer.toString( ) );

        System.setProperty( "like46Extractors", "true" );
        try
        {
            composer = record( "R" );
            new IDNodeExtractor( 1 ).compose( "plain", composer );
            new NthFieldExtractor( 2 ).compose( code( "C" ), composer );
            assertEquals( "R*plain*C", composer.toString( ) );
        }
        finally
        {
            // Cleared in finally so later tests run without the setting even when an assertion
            // fails.
            System.clearProperty( "like46Extractors" );
        }
    }

    @Test
    public void fixedPositionPadsCutsOrKeepsTheValue( )
    {
        // With offset 5 the value follows five spaces; a length of 4 pads "AB" to "AB  " or cuts
        // "ABCDEFG" to "ABCD", while -1 keeps the whole value.
        String[][] cases = { { "4", "AB", "     AB  " }, { "4", "ABCDEFG", "     ABCD" }, { "-1", "ABCDEFG", "     ABCDEFG" } };
        for ( String[] c : cases )
        {
            Composer composer = new Composer( '*', '^' );
            new FixedPosExtractor( 5, Integer.parseInt( c[0] ) ).compose( c[1], composer );
            assertEquals( c[2], composer.toString( ) );
        }
    }
}
