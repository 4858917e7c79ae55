/*
 * Tests that each NodeExtractorImpl extractor survives copying its IData form into a
 * default-constructed instance, and that its toString names the values it was built with.
 * FixedValueExtractor's form is checked to hold its base extractor object itself. A negative field
 * index must be rejected with a message naming both the value and MSG_INVALID_INDEX.
 */
package com.wm.ff.parse;

import static org.junit.Assert.*;

import com.wm.data.IData;
import com.wm.ff.parse.NodeExtractorImpl.*;
import org.junit.Test;

/** Each extractor's IData form round trip and its description. */
public class ExtractorFormsTest
{
    /**
     * Returns the target so each caller can read back what setIData restored from the source's
     * form.
     */
    private static interfaces.NodeExtractor roundTrip( interfaces.NodeExtractor from, interfaces.NodeExtractor to )
    {
        to.setIData( from.getIData( ) );
        return to;
    }

    @Test
    public void iDataFormsRoundTrip( )
    {
        FixedPosExtractor pos = (FixedPosExtractor) roundTrip( new FixedPosExtractor( 5, 10 ), new FixedPosExtractor( ) );
        assertEquals( 5, pos.getOffset( ) );
        assertEquals( 10, pos.getLength( ) );
        // Matching descriptions show that every value the description uses survives the round
        // trip.
        assertEquals( new FixedPosExtractor( 5, 10 ).toString( ), pos.toString( ) );
        assertEquals( 3, roundTrip( new NthFieldExtractor( 3 ), new NthFieldExtractor( ) ).getFieldIndex( ) );
        assertEquals( 4, roundTrip( new IDNodeExtractor( 4 ), new IDNodeExtractor( ) ).getFieldIndex( ) );
        assertEquals( 2, roundTrip( new CompositeExtractor( 2 ), new CompositeExtractor( ) ).getFieldIndex( ) );

        NthFieldExtractor base = new NthFieldExtractor( 3 );
        IData data = new FixedValueExtractor( "X", base ).getIData( );
        // The base extractor is stored as the same object, not as a nested form, so assertSame
        // checks identity.
        assertSame( base, com.wm.data.ValuesEmulator.get( data, FixedValueExtractor.IDATA_KEY_BASE ) );
        FixedValueExtractor fixed = new FixedValueExtractor( );
        fixed.setIData( data );
        assertEquals( "X", fixed.getFixedValue( ) );
        assertSame( base, fixed.getBaseExtractor( ) );
    }

    @Test
    public void descriptionsNameTheirValues( )
    {
        String pos = new FixedPosExtractor( 5, 10 ).toString( );
        // Offset 5 with length 10 is described by its start 5 and end 15; a length of -1 is
        // described as running to the end, with no computed end of 4.
        assertTrue( pos, pos.contains( "5" ) && pos.contains( "15" ) );
        String toEnd = new FixedPosExtractor( 5, -1 ).toString( );
        assertTrue( toEnd, toEnd.contains( "5" ) && toEnd.contains( "end" ) && !toEnd.contains( "4" ) );
        assertTrue( new NthFieldExtractor( 3 ).toString( ).contains( "3" ) );
        assertTrue( new IDNodeExtractor( 4 ).toString( ).contains( "4" ) );
        assertTrue( new CompositeExtractor( 2 ).toString( ).contains( "2" ) );
        String fixed = new FixedValueExtractor( "X", new NthFieldExtractor( 3 ) ).toString( );
        assertTrue( fixed, fixed.contains( "X" ) && fixed.contains( new NthFieldExtractor( 3 ).toString( ) ) );
        for ( String s : new String[] { pos, toEnd, fixed } )
        {
            assertFalse( s, s.startsWith( "000008" ) );
        }
    }

    @Test
    public void negativeIndexIsRejectedWithItsValue( )
    {
        try
        {
            new NthFieldExtractor( -1 );
            fail( );
        }
        catch ( RuntimeException e )
        {
            // The message must carry both the rejected index and the MSG_INVALID_INDEX key.
            assertTrue( e.getMessage( ), e.getMessage( ).contains( "-1" ) && e.getMessage( ).contains( NodeExtractorImpl.MSG_INVALID_INDEX ) );
        }
    }
}
