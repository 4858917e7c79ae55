/*
 * Assembles a schema bottom-up: field and record wrap NodeUsage objects with their extractors and
 * NodeDefinitions, and main nests them into HDR, LIN (with SUB as its child) and TRL. It then
 * hands a DocumentDefinition that reads records with EDIRecordParser and IDs with
 * DefaultRecordIdentifier to a Parser over the file in args[0].
 */
import com.wm.data.IData;
import com.wm.ff.parse.*;
import com.wm.ff.parse.NodeExtractorImpl.*;
import com.wm.lang.ns.NSName;

import java.io.FileInputStream;

/**
 * Builds a small schema in code (an order: HDR, up to 3 LIN with an optional SUB, then TRL),
 * parses the file named on the command line with '~' records, '*' fields and ':' subfields, and
 * prints the document and the errors.
 *
 *     java -cp target/classes examples/ParseExample.java examples/order.txt
 */
public class ParseExample
{
    static NodeUsage field( String name, interfaces.NodeExtractor extractor, interfaces.NodeValidator validator )
    {
        // Type 2 makes this a field; the validator sits on its NodeDefinition, not on the usage.
        NodeUsage usage = new NodeUsage( (short) 2, name );
        usage.setExtractor( extractor );
        usage.setRelatedNode( new NodeDefinition( null, validator ) );
        return usage;
    }

    static NodeUsage record( String name, int min, int max, NodeUsage... fields )
    {
        // Type 0 makes this a record whose name is the ID the data must carry.
        NodeUsage usage = new NodeUsage( (short) 0, name );
        usage.setOccurs( min, max );
        usage.setRelatedNode( new NodeDefinition( fields, null ) );
        return usage;
    }

    public static void main( String[] args ) throws Exception
    {
        // Field 0 of each record is the ID that DefaultRecordIdentifier reads, so data fields here
        // start at index 1.
        NodeUsage hdr = record( "HDR", 1, 1,
            field( "id", new NthFieldExtractor( 1 ), new NodeValidatorImpl.LengthValidator( (short) 1, (short) 5 ) ),
            field( "code", new IDNodeExtractor( 2 ), null ) );
        // Type 1 makes part a composite with its own kind and number fields.
        NodeUsage part = new NodeUsage( (short) 1, "part" );
        part.setExtractor( new CompositeExtractor( 2 ) );
        part.setRelatedNode( new NodeDefinition( new NodeUsage[] {
            field( "kind", new NthFieldExtractor( 0 ), null ), field( "number", new NthFieldExtractor( 1 ), null ) }, null ) );
        NodeUsage lin = record( "LIN", 0, 3, field( "line", new NthFieldExtractor( 1 ), null ), part );
        // SUB is set as a child of LIN, one of the records that may follow a LIN inside it.
        lin.setChildren( record( "SUB", 0, 1, field( "note", new NthFieldExtractor( 1 ), null ) ) );
        NodeUsage trl = record( "TRL", 1, 1, field( "count", new NthFieldExtractor( 1 ), null ) );
        trl.setDocEnd( true );

        DocumentDefinition schema = new DocumentDefinition( new EDIRecordParser( ), new DefaultRecordIdentifier( ), hdr, lin, trl );
        schema.setNSName( NSName.create( "examples:order" ) );

        Parser parser = new Parser( new FileInputStream( args[0] ), "UTF-8", schema );
        // The order is record, field, subfield: the same three-slot order that
        // DelimiterExtractorContainer writes and EDIRecordParser reads.
        parser.setDelimiters( new int[] { '~', '*', ':' } );
        parser.setValidate( true );
        IData document = parser.parseDocument( );
        System.out.println( document );
        for ( ParseError error : parser.getErrors( ) )
        {
            System.out.println( "error: " + error );
        }
    }
}
