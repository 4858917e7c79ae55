/*
 * Tests storing schemas and dictionaries in the namespace through NodeUtil, all inside an "Orders"
 * package registered once before the tests. Each failure is checked by its exact StorageException
 * message: a duplicate name, an unknown package, a malformed name, a dictionary read as a schema
 * and a save blocked by another thread's lock. Records and composites may take their definitions
 * from a stored dictionary, looked up at parse time, so saving a changed dictionary changes later
 * parses.
 */
package com.wm.ff.parse;

import static com.wm.ff.parse.ParseDocumentTest.field;
import static com.wm.ff.parse.ParseDocumentTest.record;
import static org.junit.Assert.*;

import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.ff.parse.NodeExtractorImpl.*;
import java.util.concurrent.CountDownLatch;
import org.junit.BeforeClass;
import org.junit.Test;

/** Schemas and dictionaries stored in the namespace through NodeUtil. */
public class NodeStorageTest
{
    static final String DATA = "HDR*A1*C7~LIN*1*P:Q~SUB*x~LIN*2~TRL*2~";

    @BeforeClass
    public static void addPackage( )
    {
        // Only "Orders" is registered; "Nowhere" never is, which the failure cases rely on.
        Namespace.current( ).addPackage( "Orders" );
    }

    static String parse( DocumentDefinition doc, String data ) throws Exception
    {
        // Appends the collected errors to the parsed document so one string comparison covers
        // both.
        Parser p = ParseDocumentTest.parser( doc, data, x -> { } );
        return p.parseDocument( ) + " " + java.util.Arrays.toString( p.getErrors( ) );
    }

    /**
     * Needs a StorageException whose message equals Util.getMessage for the key and arguments
     * exactly; any other exception propagates and fails the test.
     */
    static void assertFails( String key, Object[] args, ThrowingRunnable action )
    {
        try
        {
            action.run( );
            fail( key );
        }
        catch ( StorageException e )
        {
            assertEquals( Util.getMessage( key, args ), e.getMessage( ) );
        }
    }

    /**
     * Runnable cannot throw the checked StorageException, so the storage calls need this
     * interface.
     */
    interface ThrowingRunnable
    {
        void run( ) throws StorageException;
    }

    @Test
    public void storesAndReadsBackSchema( ) throws Exception
    {
        DocumentDefinition doc = ParseDocumentTest.schema( );
        NodeUtil.addDocument( "orders.schemas:po", "Orders", doc );
        // A parse through the stored and reloaded schema must match a parse through a freshly
        // built one.
        assertEquals( parse( ParseDocumentTest.schema( ), DATA ), parse( NodeUtil.getDocument( "orders.schemas:po" ), DATA ) );

        assertFails( NodeUtil.MSG_ALREADY_EXISTS, new Object[] { "orders.schemas:po", "Orders" },
                     ( ) -> NodeUtil.addDocument( "orders.schemas:po", "Orders", doc ) );
        assertFails( NodeUtil.MSG_DOC_NO_PKG, new Object[] { "orders.schemas:other", "Nowhere" },
                     ( ) -> NodeUtil.addDocument( "orders.schemas:other", "Nowhere", doc ) );
        // A name without a colon, or with two, is rejected with a message that starts with the
        // bracketed key and the name.
        for ( String bad : new String[] { "no colon", "a:b:c" } )
        {
            try
            {
                NodeUtil.addDocument( bad, "Orders", doc );
                fail( bad );
            }
            catch ( StorageException e )
            {
                assertTrue( e.getMessage( ), e.getMessage( ).startsWith( "[" + NodeUtil.MSG_INVALID_NAME_WITH_REASON + "] " + bad + " is not a valid name: " ) );
            }
        }

        DocumentDefinition changed = ParseDocumentTest.schema( );
        changed.setUndefinedDataAllowed( true );
        // Saving replaces the stored schema, and the next getDocument returns the changed flag.
        NodeUtil.saveDocument( "orders.schemas:po", changed );
        assertTrue( NodeUtil.getDocument( "orders.schemas:po" ).isUndefinedDataAllowed( ) );

        NodeUtil.addDocumentPartHolder( "orders.schemas:dict", "Orders", new DocumentPartHolder( ) );
        // A name holding a dictionary is refused by getDocument with MSG_NOT_SCHEMA.
        assertFails( NodeUtil.MSG_NOT_SCHEMA, new Object[] { "orders.schemas:dict" },
                     ( ) -> NodeUtil.getDocument( "orders.schemas:dict" ) );
    }

    @Test
    public void dictionaryEntriesServeRecordsAndComposites( ) throws Exception
    {
        DocumentPartHolder dict = new DocumentPartHolder( );
        dict.add( "HDR", new NodeDefinition( new NodeUsage[] { field( "id", new NthFieldExtractor( 1 ), null ) }, null ) );
        assertFails( NodeUtil.MSG_HOLDER_NO_PKG, new Object[] { "orders.dict:parts", "Nowhere" },
                     ( ) -> NodeUtil.addDocumentPartHolder( "orders.dict:parts", "Nowhere", dict ) );
        NodeUtil.addDocumentPartHolder( "orders.dict:parts", "Orders", dict );

        // HDR has no definition of its own and takes the dictionary entry of its name; comp
        // instead names entry "PART" through setKey.
        NodeUsage hdr = new NodeUsage( (short) 0, "HDR" );
        hdr.setDictionary( "orders.dict:parts" );
        NodeUsage comp = new NodeUsage( (short) 1, "comp" );
        comp.setExtractor( new CompositeExtractor( 1 ) );
        comp.setDictionary( "orders.dict:parts" );
        comp.setKey( "PART" );
        DocumentDefinition doc = new DocumentDefinition( new EDIRecordParser( ), new DefaultRecordIdentifier( ), hdr,
                                                         record( "LIN", 0, 1, null, comp ) );
        assertEquals( "{HDR={id=A1}} []", parse( doc, "HDR*A1~" ) );
        // Before "PART" exists, parsing the composite yields an error with code 11 in the output.
        assertTrue( parse( doc, "LIN*P:Q~" ).contains( "code=11" ) );

        dict.add( "PART", new NodeDefinition( new NodeUsage[] { field( "p", new NthFieldExtractor( 0 ), null ) }, null ) );
        NodeUtil.saveDocumentPartHolder( "orders.dict:parts", dict );
        // A save that did not find the dictionary locked leaves it unlocked afterwards.
        assertFalse( NSLockManager.isLocked( "orders.dict:parts" ) );
        assertEquals( "{LIN={comp={@composite=yes, p=P}}} []", parse( doc, "LIN*P~" ) );

        // A missing dictionary only surfaces at parse time, as a StorageException naming it.
        hdr.setDictionary( "orders.dict:missing" );
        try
        {
            parse( doc, "HDR*A1~" );
            fail( );
        }
        catch ( StorageException e )
        {
            assertTrue( e.getMessage( ), e.getMessage( ).contains( "orders.dict:missing" ) );
        }
    }

    @Test
    public void savingDictionaryHonoursLocks( ) throws Exception
    {
        DocumentPartHolder dict = new DocumentPartHolder( );
        NodeUtil.addDocumentPartHolder( "orders.dict:locked", "Orders", dict );
        assertTrue( NSLockManager.lock( "orders.dict:locked" ) );
        NodeUtil.saveDocumentPartHolder( "orders.dict:locked", dict );
        // A lock the caller took before saving is still held after the save.
        assertTrue( "a lock it did not take stays", NSLockManager.isLocked( "orders.dict:locked" ) );
        NSLockManager.unLock( "orders.dict:locked" );

        // The latches make the other thread hold the lock throughout the save attempt, which must
        // fail with MSG_DICTIONARY_NOT_LOCKED.
        CountDownLatch locked = new CountDownLatch( 1 );
        CountDownLatch done = new CountDownLatch( 1 );
        Thread other = new Thread( ( ) -> {
            NSLockManager.lock( "orders.dict:locked" );
            locked.countDown( );
            try
            {
                done.await( );
            }
            catch ( InterruptedException e )
            {
            }
            NSLockManager.unLock( "orders.dict:locked" );
        } );
        other.start( );
        locked.await( );
        assertFails( NodeUtil.MSG_DICTIONARY_NOT_LOCKED, new Object[] { "orders.dict:locked" },
                     ( ) -> NodeUtil.saveDocumentPartHolder( "orders.dict:locked", dict ) );
        // Releases the other thread and waits for it, so its lock is gone before the test ends.
        done.countDown( );
        other.join( );
    }
}
