/*
 * Parses a flat-file input into a nested IData tree, one record at a time. parseDocument pulls
 * records from the definition's RecordParser, derives each record's key through the
 * RecordIdentifier, and passes each record to handleRecord. handleRecord finds where the key fits
 * on the _docStructure stack of StackElements, folds finished elements into their parents, and
 * pushes a new element whose data extractElements builds by formatting, trimming and validating
 * each field, with errors gathered in an ErrorTracker. close folds what remains on the stack into
 * the result, unless iterate or one-record mode already returned a closed top early and set exit.
 * Delimiters read from the data are carried to the next pushed element through delimInfo.
 */
package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.ff.parse.io.FFDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 *  Parser creates an iData object that will pass through a document
 *  and read the data from the input line (one entry at a time)
 */
public class Parser extends ParserBase
{

	/**
	 * Produces the key for each record in parseDocument; copied from the definition by init. If
	 * both this and _recordWithNoID are null, parseDocument throws before reading any record.
	 */
	interfaces.RecordIdentifier _identifier;

	/**
	 * Usage given to records whose key matches neither the stack nor the definition; handleRecord
	 * attaches such records at the bottom of the stack or near its top, depending on
	 * Config.makeNoID46Compatible.
	 */
	NodeUsage _recordWithNoID;

    /**
     * Set in parseDocument when the delimiter extractor is an EDIExtractor; then records keyed
     * "UNA" are skipped and extractElements may shorten its array of gotten fields.
     */
    boolean isEDI;
    
	// needed for dynamic delimiters
    IData delimInfo;
    
    /**
     * Field errors from the latest extractElements call inside handleRecord; wrapped into one
     * parent error on the pushed element, then cleared before handleRecord returns.
     */
    ParseError[] dataErrors;

    /**
     * Set by handleRecord when it returns a closed result early; it stops the read loop, makes
     * parseDocument skip its final close, and is reset at the end of parseDocument so a later call
     * can continue reading.
     */
    boolean exit;

    /**
     * Message keys passed to Util.getMessage when building the exceptions and errors thrown by
     * this class.
     */
    public static final String MSG_NODE_NOT_NULL
        = "000012.000001";
    
    public static final String EX_PARSER_NULL
        = "000012.000002";

    public static final String EX_NO_ID
		= "000012.000003";

    public static final String EX_NO_VALID_RECORDS
        = "000012.000004";

    public static final String EX_NO_DELIM_SET
        = "000012.000005";

    public static final String EX_NO_FIELD_DELIM_SET
        = "000012.000006";

    public static final boolean DEBUG = false;

    /**
     * Each constructor runs the superclass setup first, then init, so init can read the definition
     * stored by ParserBase.
     */
    public Parser( InputStream in, String encoding, DocumentDefinition docDef,
				   boolean isBinaryData )
        throws UnsupportedEncodingException
    {
        super( in, encoding, docDef, isBinaryData );
        init( );
    }

    public Parser( InputStream in, String encoding,
                   DocumentDefinition docDef )
        throws UnsupportedEncodingException
    {
        // Same as the constructor above, with the binary-data flag fixed to false.
        super( in, encoding, docDef, false );
        init( );
    }

    public Parser( FFDataSource dataSrc,
                   DocumentDefinition docDef )
    {
        // Builds the parser on an existing data source; getTempStatus uses this form to create its
        // secondary parser.
        super( dataSrc, docDef );
        init( );
    }

    /**
     * Caches the identifier and the no-ID record usage from the definition; with a null definition
     * both stay null.
     */
    protected void init( )
    {

        if ( _docDef != null )
		{
            _identifier = _docDef.getRecordIdentifier( );
			_recordWithNoID = _docDef.getRecordWithNoID( );
		}
    }

    /**
     * Places one record into the document tree. Returns the closed top element only when iterate
     * or one-record mode ends a unit early; otherwise returns null and the record stays on the
     * stack for close.
     */
    public IData handleRecord(ParsedElement record, ExistanceCheck check, String key)
        throws IOException, TooManyErrorsException, StorageException
    {
        IData retval = null;

        commitErrors( );

        ParseError error = null;

        // Size is taken before any popping; the pop count and the root checks below compare
        // matchAt against this value.
        int stackSize = _docStructure.size( );
        boolean allowed = false;
        int matchAt = -1;
        StackElement elem = null;
        NodeUsage matchedNode = null;
		NodeUsage skippedNode = null;
        ErrorTracker errorTracker = new ErrorTracker(  );
        boolean isFloatTrap = false;

        // Searches from the top of the stack down, so the innermost element that accepts the key
        // wins. Example: stack [root, A, B] with the key allowed only under A gives matchAt 1, and
        // B is popped later before the new record is pushed.
        for ( int i = stackSize - 1; i >= 0; i-- )
        {
            elem = (StackElement) _docStructure.elementAt( i );
            // Assignment inside the test is deliberate; an allowed element with a null usage does
            // not end the search, which goes on to lower elements.
            if ( allowed = elem.isAllowed( key ) )
            {
                matchedNode = elem.getNodeUsage( );
				if ( !_docStarted  )
				{
					_docStarted = true;
				}
                if ( matchedNode != null )
                {
                    // Before taking this match, every node the element passed over is drained when
                    // validating; each one gives an error once the document has started, and a
                    // skipped document end still calls docEnd.
                    matchAt = i;
	
					// if this element is allowed
					// all the items below this element
					// should be validated to be sure they
					// have been filled (if manditory)
	
					while ( _validate && ( skippedNode = elem.getSkippedNode( ) ) != null )
					{						
						if ( _docStarted )
						{
							// The error is placed at the previous record, since the node was
							// missed before the current one.
							error = new ParseError( _recordCount - 1,
													(short) 1 );
							
							error.setRef( skippedNode.getKey( ),
										  skippedNode.getName( ) );
							
							error.setPath( this, true );							
							setError( _top, error );
							error = null;
						}

						// when skipping over a docEnd then you
						// need to account for the fact that a
						// record was missed
						if ( skippedNode.isDocEnd( ) )
						{
							if ( _docStarted )
							{
								docEnd( );
							}
						}
						
					}
					// end while loop

                    break;
                }
            }
            else if ( elem.isFloatTrap( key ) )
            {
                // A floating record matched through the element's float usage; the element may be
                // swapped for its float element. isFloatTrap later keeps the stack from being
                // popped, so the record is added to elem instead of pushed.
                matchedNode = elem.getFloatUsage( );
                StackElement floatElement = elem.getFloatElement( );
                if ( floatElement != null )
                {
                    elem = floatElement;
                }
                matchAt = i;
                isFloatTrap = true;
                break;
            }
        }

        boolean recognized = true;
		boolean isRecWNoID = false;
        // No stack element accepted the key: try the whole definition, then the record-with-no-ID
        // usage.
        if ( matchedNode == null )
        {
            recognized = false;
            errorTracker.clearRunningErrors( );

            matchedNode = _docDef.lookupNodeUsage( key );
            if ( matchedNode == null && _recordWithNoID != null )
            {
                // A key unknown to the definition becomes a no-ID record, which counts as
                // recognized and starts the document.
                isRecWNoID = true;
				if ( !_docStarted )
				{
					_docStarted = true;
				}
                matchedNode = _recordWithNoID;
                recognized = true;

                // 46 compat
                if (Config.makeNoID46Compatible())
				{
                    // Attached at the bottom of the stack.
                    matchAt = 0;
                    elem = (StackElement) _docStructure.elementAt( matchAt );
                }
                else
                {
                    // Otherwise attached at the top; if the top is itself a no-ID element, one
                    // level lower is used so consecutive no-ID records become siblings. Example:
                    // stack size 3 with top key "recordWithNoID" gives matchAt 1.
                    matchAt = stackSize - 1;
                    elem = (StackElement) _docStructure.elementAt( matchAt );
                    if ( "recordWithNoID".equals(elem.getKey( )) )
                    {
                        elem = (StackElement) _docStructure.elementAt( --matchAt );
                    }
                }
            }
            else if ( _docStarted || isReportErrorsAtStart( ) )
            {
                // An unexpected record is handled only after the document has started or when
                // errors are reported from the start; otherwise it is dropped with no error.
                int errorPos = _recordCount;

                // Kept as undefined data on the top element, counting the record here, when its
                // key is unknown or unexpected segments are not reported; a known key with
                // reporting on instead falls through and is counted at the end of handleRecord.
                if (  matchedNode == null || !reportUnexpectedSegments( ) )
                {
                    addUndefinedData( _docStructure, record );
                    _recordCount++;
                }

                // When undefined data is refused and validation is on, one error code is used for
                // an unknown key and another, with the node reference, for a key defined elsewhere
                // in the document.
                if ( !isUndefinedDataAllowed( ) && _validate )
                {
                    if ( matchedNode == null )
                    {
                        error = new ParseError( errorPos,
                                                (short) 11 );
                        error.setRef( key );
                    }
                    else
                    {
                        error = new ParseError( errorPos,
                                                (short) 12 );
                        error.setRef( matchedNode.getKey( ),
                                      matchedNode.getName( ) );
                    }
                    error.setPath( this, true );
                    setError( _top, error );
                    error = null;
                }

                // Without reporting, the record ends here, kept only as undefined data.
                if ( !reportUnexpectedSegments( ) )
                {
                    matchedNode = null;
                }

            }
        }

        // Added to the loop size when checking the maximum: 2 for a new repetition, 1 when an open
        // loop for this node continues. Example: max 3 and loop size 2 give 4 > 3, an error, with
        // offset 2, but 3 and no error with offset 1.
        int loopValidationOffset = 2;
        if ( matchedNode != null )
        {

			// Set when an open loop already exists for this node, or created below for a new
			// looping node; it is pushed or added just before the record itself.
			StackElement loopElement = null;

			// an already open loop for this node continues that loop
			if ( elem.contains( matchedNode.getAlternateName( ) ) && elem.getOpen( matchedNode.getAlternateName( ) ) != null )
			{
				loopValidationOffset = 1;
				elem = elem.getOpen( matchedNode.getAlternateName( ) );
				loopElement = elem;
			}

			// Undefined data stays allowed only if both the definition and this node allow it.
			setUndefinedDataAllowed( _docDef.isUndefinedDataAllowed( ) && matchedNode.isUndefinedDataAllowed( ) );

            interfaces.NodeUsageIterator parentIterator = elem.getIterator( );
			interfaces.NodeUsageIterator childIterator = null;
			// No-ID records get no child iterator, so their element takes no iterator from the
			// parent.
			if ( parentIterator != null && !isRecWNoID )
			{
            	childIterator = parentIterator.getAllowedChildren( );
			}
            boolean setLoop = false;

            ParseError loopingError = null;

            // A maximum above 1, or -1 which the loop checks treat as unbounded, makes the record
            // repeatable.
            if ( matchedNode.getMaxOccur( ) > 1 ||
				 matchedNode.getMaxOccur( ) == -1 )
            {
                setLoop = true;
                // When elem is not already a loop, a new loop element wraps the repetitions,
                // taking the node's min and max and the child iterator.
                if ( !elem.isLoop( ) )
                {
					loopElement = new StackElement( _keepResults, elem.isOrdered( ), addRecordCount( ), _recordCount, _docDef.getFloatingRecord( ) );
					loopElement.setDisplayName( matchedNode.getAlternateName() );
					loopElement.setKey( matchedNode.getName( ) );
					loopElement.setUsage( matchedNode );
					loopElement.setLooping( matchedNode.getMinOccur( ), matchedNode.getMaxOccur( ) );
					loopElement.setIterator( childIterator );
					// if this is record level iterating, and its the last
					// node in the document, and we haven't seen the
					// record.. then we want to force exit when we get
					// to close()
					if ( _iterate && matchAt == 0 )
					{
						// Marks a loop at the bottom of the stack during iteration so its close
						// can force the exit.
						loopElement.setSpecialClose( );
					}
                }
                else
                {
                    // When handling looping, we have to take into account
                    // that a matching node wasn't found (so the max is only
                    // reached if we can fit one more node).  Or that a
                    // node was found, but the node isn't a direct child of
                    // the loop.  For example, in an EDI message you have a
                    // LOOP segment IN and a DOUBLE looping segment LOOP.
                    // In that case, the LOOP.IN + LOOP portion should only
                    // be treated as a single loop
                    if ( _validate && elem.getMaxOccur( ) != -1 &&
                         ( ( elem.getLoopSize( ) + loopValidationOffset ) > elem.getMaxOccur( ) ) )
                    {
                        // Built now but attached to the record's own element once that element
                        // exists.
                        loopingError = new ParseError( _recordCount,
                                                       (short) 14 );
                        loopingError.setRef( key, elem.getName( ) );
                    }
					if ( parentIterator != null )
					{
						// A further repetition inside an existing loop gets a fresh iterator
						// instead of the allowed-children one.
						childIterator = parentIterator.getNewNodeUsageIterator( );
					}
                }
            }

            // Clears errors left from the lookup so only this record's field errors are collected.
            errorTracker.clearRunningErrors( );

            NodeDefinition relatedNode = matchedNode.getRelatedNode( );
			// Fills the ExistanceCheck as it goes, which the record validator below reads; -1
			// means no parent maximum.
			IData parsedElement = extractElements( record, errorTracker,
												   relatedNode, check, -1 );

			// extract the errors so that they can be tracked
			dataErrors  = errorTracker.getRunningErrors( );
			// Errors are copied out before clearing, so the tracker is empty for the next record.
			errorTracker.clearRunningErrors( );

            interfaces.NodeValidator thisValidator = relatedNode.getValidator( );

            StackElement toPush = null;

			// The element shares the parent's ordering flag and the current record count.
			toPush = new StackElement( parsedElement,
									   _keepResults, elem.isOrdered( ), addRecordCount( ), _recordCount, _docDef.getFloatingRecord( ) );
			toPush.setDisplayName( matchedNode.getAlternateName( ) );

			// dynamic delimiter support
			toPush.setDelims( delimInfo );

            // The loop maximum error is stored on the new element, not on the loop.
            if ( loopingError != null )
            {
                setError( toPush, loopingError );
            }

			// once we set delims, then clear
			delimInfo = null;

			// Record-level errors are only raised after the document has started; field errors are
			// grouped under one error at this record.
			if ( _docStarted )
			{
				if ( dataErrors  != null &&
					 dataErrors.length > 0 &&
					 _validate )
				{
					error = new ParseError( );
					error.setPosition( _recordCount );
					error.setRef( key, elem.getName( ) );
					error.addChildError( dataErrors );
					setError( toPush, error );
					error = null;
				}

				if ( thisValidator != null && _validate )
				{
					// The validator receives the check filled by extractElements, so it can see
					// which fields were present.
					error = thisValidator.validate( check, this );
					if ( error != null )
					{
						error.setPosition( _recordCount );
						error.setRef( key, elem.getName( ) );
						setError( toPush, error );
						error = null;
					}
				}
			}

            // Only a position other than -2 is copied onto the element.
            int position = matchedNode.getPosition( );
            if ( position != -2 )
            {
                toPush.setPosition( position );
            }

            // The area name is used only when the index lies within the definition's area names
            // and is not -3.
            int area = matchedNode.getArea( );
            if ( area != -3 && area >= 0 &&
				 area < _docDef.getAreaNameCount( ) )
            {
                toPush.setName( _docDef.getAreaName( area ) );
            }

            toPush.setKey( matchedNode.getName( ) );

            // if the match was made higher up in the
            // chain of the document then we have
            // to close off the elements that are
            // lower on the chain before we can add
            // this item...
            if ( recognized && !isFloatTrap && stackSize - 1 > matchAt )
            {
                // Elements above the match are finished. Example: stack size 4 and matchAt 1 pop
                // two elements; each popped element is checked for unread mandatory nodes and then
                // nests the one popped before it, and the last popped is added to the new top.
                int toPop = (stackSize - 1) - matchAt;

                StackElement last = null;

                for ( int i = 0; i < toPop; i++ )
                {
                    StackElement e = (StackElement) _docStructure.pop( );

					// when the stack element is closed
					// (via a pop), then any manditory items
					// that have not been read should be checked

					// this is the or nulll the last expected node..
					// ifit is not null, then it didn't match with
					// anything on the stack.. so it should give
					// an error
					skippedNode = null;
					// nextManditory is asked first; without validation the loop stops after that
					// single call.
					while( (skippedNode = e.nextManditory( )) != null && _validate )
					{
						if ( _docStarted )
						{
							error = new ParseError( _recordCount - 1,
													(short) 1 );
							
							error.setRef( skippedNode.getKey( ),
										  skippedNode.getName( ) );
							
							error.setPath( this, true );								
							setError( e, error );
							error = null;
						}
						
						// when skipping over a docEnd then you
						// need to account for the fact that a
						// record was missed
						if ( skippedNode.isDocEnd( ) )
						{
							if ( _docStarted )
							{
								docEnd( );
							}
						}
					}

                    if ( last != null )
                    {
                        e.addElement( last );
                    }
                    last = e;

                }

                // The element under the popped ones becomes the top that receives the finished
                // chain.
                _top = (StackElement) _docStructure.peek( );
                if ( last != null )
                {
                    _top.addElement( last );
                }
            }

			// Set after popping so the new element keeps the iterator chosen for this record.
			if ( childIterator != null )
			{
				toPush.setIterator( childIterator );
			}

            if ( setLoop )
            {
                // Computed while the stack still holds the parent, before the new element is
                // pushed.
                String loopsId = getLoopsId( key, _docStructure );
                toPush.setLoopsId( loopsId );
            }

            if ( recognized )
            {
                if ( !isFloatTrap )
                {
                    // if the record was already found AND
                    // if the document definition is only
                    // processing until it finds an instance
                    // of the given record then we need to
                    // close those items up and return
                    if ( _iterate &&
						 ( matchAt == 0 ||
						   ( matchAt == 1 && elem.isLoop( ) ) ||
						   ( isRecWNoID && Config.makeNoID46Compatible( ) ) ) &&
						 recFound( ) )
                    {
                        // Iteration ends a unit when a record was already found and the match is
                        // at the root, directly under a root loop, or a compatible no-ID record;
                        // the top is closed, returned, and reopened for the next call.
                        exit = true; 

						retval = (IData) _top.close( true );
						_top.reopen( );
                    }

                    // 46 compatibility: a record with no ID is
                    // attached to the first element on the stack
                    if ( isRecWNoID && Config.makeNoID46Compatible( ) )
                    {
                        // In the compatible mode the no-ID record joins the bottom element instead
                        // of being pushed.
                        StackElement e = (StackElement) _docStructure
                            .elementAt( 0 );
                        e.addRecWithNoID( toPush );
                    }
                    else
                    {
                        if ( loopElement != null )
                        {
                            // The loop is pushed beneath the record so later repetitions find it
                            // open.
                            _docStructure.push( loopElement );
                        }
                        _docStructure.push( toPush );
                        _top = toPush;
                    }
                }
                else
                {
					// if this is a looping element, then we need
                    // to add this to the looping element rather
                    // than the parent
                    if ( loopElement != null )
                    {
						// A floating record joins its loop or elem without being pushed, leaving
						// the stack unchanged.
						loopElement.addElement( toPush );

						elem.addElement( loopElement );
                    }
                    else
                    {
                        elem.addElement( toPush );

						// A floating record added outside a loop gives an error when undefined
						// data is refused while validating.
						if ( !elem.isLoop( ) )
						{
							// in the case where we have a record that
							// didn't get added, we should throw an error
							// when we lose it
							if ( _docStarted && !isUndefinedDataAllowed( ) && _validate )
							{
								if ( matchedNode == null )
								{
									error  = new ParseError( _recordCount,
															 (short) 11 );
								}
								else
								{
									error  = new ParseError( _recordCount,
															 (short) 12 );
								}
				
								error.setRef( key, elem.getName( ) );
								error.setPath( this, true );
								setError( _top, error );
								error = null;
							}

							if ( !reportUnexpectedSegments( ) )
							{
								matchedNode = null;
							}
						}

					}
                }
            }
            else
            {
				// A known but unexpected record is attached to the top as a child and never
				// pushed.
				_top.addElement( toPush );
			}

            // Stored after the element is placed, so the error path reflects its final position.
            toPush.setErrorPath( this );

            if ( _docStarted )
            {
                // One-record mode closes and returns after each record, keeping the record itself
                // through setParsedRecord.
                if ( getOneRecord( ) )
                {
                    exit = true;
                    retval = (IData) _top.close( true );
                    setParsedRecord( record );
					_top.reopen( );

                    // don't reset errors here
                }

                // Marks that a record was found; the iterate check above needs this from an
                // earlier record, and parseDocument fails without it.
                setRecFound( );

                if ( matchedNode != null && matchedNode.isDocEnd( ) )
                {
                    docEnd( );
                }

                // Counted only after the document started, so positions refer to records within
                // the document.
                _recordCount++;
            }
        }

        dataErrors  = null;
        error = null;

        return retval;
    }

	/**
	 * Reads the whole input, or one unit in iterate or one-record mode, and returns the resulting
	 * IData. Throws when no parser or identifier is available, or when no record was ever found.
	 */
	public IData parseDocument( )
		throws Exception
    {

        clearErrors( );

        FFDataSource dataSrc = getFFDataSource( );
        interfaces.RecordParser parse = _docDef.getRecordParser( );

        // When the definition has a "BIN" record, the parser is an EDI parser and the encoding
        // starts with the given prefix, the BIN-aware EDI parser is used instead.
        if ( _docDef.getAllRecords( ).containsKey( "BIN" ) &&
             parse instanceof EDIRecordParser &&
             ( getEncoding( ) != null && getEncoding( ).startsWith( "WM_JAVA-ISO8859" ) ) )
        {
            parse = new BINEDIRecordParser( );
        }

        if ( parse == null )
        {
            throw new ParseException( Util.getMessage( EX_PARSER_NULL,
                                                       _docDef.getNSName( )
                                                       .toString( ) ) );
        }

        ParsedElement record = null;

        // Without an identifier or a no-ID usage there is no way to place a record.
        if ( _recordWithNoID == null && _identifier == null )
        {
            throw new ParseException( Util.getMessage( EX_NO_ID,
                                                       _docDef.getNSName( )
                                                       .toString( ) ) );
        }

        ExistanceCheck check = new ExistanceCheck( );

        IData retval = null;

		DelimiterExtractorContainer dec = _docDef.getDelimiterExtractorContainer( );
		String lastValidKey = null;
		// Delimiters are read from the data only when none are set and dynamic delimiters are on;
		// this first read happens before any record is parsed.
		if ( getDelimiters( ) == null &&
			 getDynamicDelimiters( ) )
		{
			if ( dec != null )
			{
				dec.getDelimiters( dataSrc, this );
				
				int[] delim = getDelimiters( );
				if ( delim != null )
				{
					// Checks the delimiters against the encoding before they are used.
					Util.validateDelimiters( delim, getEncoding( ) );
				}
				
				delimInfo = getDelimInfo( );
				lastValidKey = getLastValidKey( );
			}
			
			// Dropped when no delimiter is set, so no empty delimiter info is attached to the
			// first element.
			delimInfo = cleanDelimInfo( delimInfo );
		}

		// if record IDs contain UNA, then throw these out (UNA only used
		// at beginning of EDI files to set the service character)
		isEDI = ( dec != null && dec instanceof EDIExtractor );
        String key = null;

        try
        {
            // Stops on exit from handleRecord or when the parser returns no further record.
            while ( !exit && (record = parse.getNextElement( dataSrc, this )) != null )
            {
				// Without an identifier the key stays null for every record.
				if ( _identifier != null )
                {
                    key = _identifier.getID( record );
                }

                // "UNA" records are skipped only for EDI input; any other input passes them to
                // handleRecord.
                if ( !isEDI || !"UNA".equals(key) )
                {
                    retval = handleRecord( record, check, key );
						
					// When the record just handled has the key the extractor flagged, delimiters
					// are read again; the new info attaches to the next pushed element.
					if ( lastValidKey != null &&
						 lastValidKey.equals( key ) &&
						 getDynamicDelimiters( ) &&
						 dec != null )
					{
						dec.getDelimiters( dataSrc, this );

						int[] d = getDelimiters( );
						if ( d != null )
						{
							Util.validateDelimiters( d, getEncoding( ) );
						}
						
						delimInfo = getDelimInfo( );
						lastValidKey = getLastValidKey( );
					}
                }
            }
        }
        catch ( TooManyErrorsException e )
        {
			// Do Nothing, just exit
        }

        // On an early exit the result from handleRecord is kept; otherwise the stack is closed and
        // pending errors committed.
        if ( !exit )
        {
            setDone( );
            commitErrors( );
            retval = close( );
        }

        // With a default identifier the message names a missing delimiter extractor or a missing
        // field delimiter; other cases share one message.
        if ( !recFound( ) )
        {
            if ( _identifier instanceof DefaultRecordIdentifier )
            {
                if ( dec == null )
                {
					throw new ParseException( Util.getMessage(
                        Parser.EX_NO_DELIM_SET ) );
                }
                else if ( !dec.hasFieldDelimiter( ) )
                {
					throw new ParseException( Util.getMessage(
                        Parser.EX_NO_FIELD_DELIM_SET) );
                }
            }

            throw new ParseException( Util.getMessage(
                Parser.EX_NO_VALID_RECORDS ) );
        }

		// Cleared so the next call continues with the next unit.
		exit = false;

        return retval;
    }

	/**
	 * Delegates with a null check, which leaves field existence unrecorded.
	 */
	public IData extractElements( ParsedElement element,
								  ErrorTracker errorTracker,
								  NodeDefinition nodeDef )
		throws StorageException
	{

		return extractElements( element, errorTracker, nodeDef, 
								null );
	}

    @Override
    public IData extractElements( ParsedElement element,
                                  ErrorTracker errorTracker,
                                  NodeDefinition nodeDef,
                                  ExistanceCheck check )
        throws StorageException
    {
        // Delegates with -1, meaning no parent maximum.
        return extractElements( element, errorTracker, nodeDef, check, -1 );
    }

    @Override
    public IData extractElements( ParsedElement element,
                                  ErrorTracker errorTracker,
                                  NodeDefinition nodeDef,
                                  ExistanceCheck check,
                                  int parentMaxOccur )
        throws StorageException
	{
        // Builds one IData from the record's fields, one entry per node usage, adding field errors
        // to errorTracker. Returns null when nothing was added and the parser is nullable.
        IData retval = IDataFactory.create( );
        IDataCursor cur = retval.getCursor( );
        Object value;

        if ( nodeDef == null )
        {
            throw new StorageException( Util.getMessage( MSG_NODE_NOT_NULL ) );
        }

        NodeUsage [] nodeUsages = nodeDef.getNodeUsages( );

        ParseError error = null;

		boolean elemAdded = false;
		boolean validate = validate( );

        // Clears earlier results and gives the check the usages, so slot i matches usage i.
        if ( check != null )
        {
            // ensure the check object has no previous data and
            // knows the node usages
            check.reset( );
            check.setUsages( nodeUsages );
        }

        _checkFields = nodeDef.checkFields( );

        if ( nodeUsages != null )
        {
            value = null;
			String nodeName;
			String relatedKey;
			interfaces.NodeExtractor extractor;
            FormatResults formatResult;

            // Positions in errors are 1-based: usage i is reported at i + 1.
            for ( int i = 0; i < nodeUsages.length; i++ )
            {
                extractor = nodeUsages[i].getExtractor( );
				relatedKey = nodeUsages[i].getKey( );
				nodeName = nodeUsages[i].getName( );
				int maxOccur = nodeUsages[i].getMaxOccur( );
                if ( extractor != null )
                {
					ErrorTracker childError = new ErrorTracker( );
                    // Each extractor gets its own tracker so its errors can be wrapped under one
                    // error for this field.
                    value = extractor.getRawElement( element, this,
													 childError);

					ParseError[] errors  = childError.getRunningErrors( );
					childError.clearRunningErrors( );
					if ( validate && errors != null )
					{
						error = new ParseError( );
						error.setPosition( i + 1 );
						error.addChildError( errors );
						error.setRef( relatedKey, nodeName );
						errorTracker.addRunningError( error );
						error = null;
					}
                }

                // A definition that cannot be loaded counts as missing, as CompositeExtractor counts it.
                NodeDefinition nDef = null;
                try
                {
                    nDef = nodeUsages[i].getRelatedNode( );
                }
                catch ( StorageException e )
                {
                }
                interfaces.NodeValidator validator = null;

                // A missing definition is reported whether or not validation is on.
                if ( nDef == null )
                {
                    error = new ParseError( i + 1, 
                                            (short) 11 );
                    errorTracker.addRunningError( error );
                    error = null;
                }
                else
                {
                    validator = nDef.getValidator( );
                }

				boolean exists = false;
                // A missing value is an error only for a mandatory usage while validating.
                if ( value == null )
                {
                    if ( validate && nodeUsages[i].isManditory(  ) )
                    {
                        error = new ParseError( i + 1,
                                                (short) 1 );
                        error.setRef( relatedKey, nodeName );
                        errorTracker.addRunningError( error );
                        error = null;
						
                    }
                }
                else
                {
					exists = true;

					Object toValidate  = value;

                    // Formatting yields separate values: one to return and one to validate
                    // against.
                    formatResult = nodeUsages[i].formatValue( value,
                                                              "convertToValues",
                                                              validate,
                                                              getFormatInfo( ) );

                    if ( formatResult.getParseError( ) != null && validate)
                    {
                        error = formatResult.getParseError( );
                        error.setPosition( i + 1 );
                        error.setRef( relatedKey, nodeName );
                        error.setBadData( ( value == null ) ? null : value
                                          .toString( ) );

                        errorTracker.addRunningError( error );
                        error = null;
                    }

                    value = formatResult.getValueToReturn( );
                    toValidate = formatResult.getValueToValidateAgainst( );

                    if ( validate && validator != null )
                    {
                        error = validator.validate( toValidate, this );
                        if ( error != null )
                        {
							error.setPosition( i + 1 );
							error.setRef( relatedKey, nodeName );
							error.setBadData( toValidate.toString( ) );
							errorTracker.addRunningError( error );
							error = null;
                        }
                    }
                }

                // now add the element we got
                if ( value != null || !isNullable( ) )
                {

                    // Options 1, 2 and 3 trim left, right and both ends of String values; any
                    // other option leaves them as they are.
                    if ( value != null &&
						 getTrimOption( ) != 0 &&
						 value instanceof String )
                    {
                        switch ( getTrimOption( ) )
                        {
                            case 1:
                                value = Util.trimLeft((String) value);
                                break;
                            case 2:
                                value = Util.trimRight((String) value);
                                break;
                            case 3:
                                value = ((String) value).trim( );
                                break;
                            default:
                                break;
                        }
                    }

                    // Without an extractor nothing is inserted for this usage.
                    if ( extractor != null )
                    {
                        // Repeatable fields with a repeat delimiter are split into their
                        // repetitions.
                        if ( maxOccur > 1 && getRepeatFieldDelim( ) != -1 )
                        {
                            if ( value instanceof String )
                            {
                                // The delimiter is quoted so it is matched literally. Example:
                                // "a^b" with '^' gives {"a","b"} under key "code".
                                String[] repeatFields = ((String) value)
                                    .split( Pattern.quote( String.valueOf( (char) getRepeatFieldDelim( ) ) ) );
                                value = IDataFactory.create( new Object[][]{ { "code", repeatFields } } );
                                cur.insertAfter( nodeUsages[i].getAlternateName( ), value );
                                elemAdded = true;
                            }
                            else if ( value instanceof IData )
                            {
                                // For a composite, each repetition is extracted in turn by
                                // shifting the element's boundaries; at most maxOccur results are
                                // kept.
                                IData[] values = new IData[maxOccur];
                                DelimitedParsedElement parsedElement = (DelimitedParsedElement) element;

                                // keep copies of the boundaries so they can be
                                // restored once the repetitions are extracted
                                DelimitedParsedElement.FieldInfo componentSeparators = parsedElement._finfo[2];
                                // Copies of the boundaries and offsets are restored after the
                                // loop, since the shifting changes the arrays in place.
                                int[] originalComponentBoundaries = new int[parsedElement._finfo[2]._fieldBoundaries.length];
                                for ( int z = 0; z < parsedElement._finfo[2]._fieldBoundaries.length; z++ )
                                {
                                    originalComponentBoundaries[z] = parsedElement._finfo[2]._fieldBoundaries[z];
                                }

                                DelimitedParsedElement.FieldInfo fieldSeparators = parsedElement._finfo[1];
                                int[] originalFieldOffsets = new int[parsedElement._finfo[1]._offsets.length];
                                for ( int z = 0; z < parsedElement._finfo[1]._offsets.length; z++ )
                                {
                                    originalFieldOffsets[z] = parsedElement._finfo[1]._offsets[z];
                                }

                                // Number of components in the composite definition, used to locate
                                // the boundaries to shift.
                                int compCount = nDef._usages.length;
                                int occurrence = 0;
                                while ( occurrence < maxOccur )
                                {
                                    // The last component, either directly or inside a nested
                                    // IData, holds the text of the next repetition after the
                                    // repeat delimiter.
                                    IDataCursor valueCursor = ((IData) value).getCursor( );
                                    valueCursor.last( );
                                    String lastComponent = null;
                                    boolean isLastComponentString = true;
                                    IDataCursor lastItemCursor = null;
                                    Object lastItem = valueCursor.getValue( );
                                    if ( lastItem instanceof String )
                                    {
                                        lastComponent = (String) lastItem;
                                    }
                                    else if ( lastItem instanceof IData )
                                    {
                                        lastItemCursor = ((IData) lastItem).getCursor( );
                                        lastItemCursor.last( );
                                        lastComponent = (String) lastItemCursor.getValue( );
                                        isLastComponentString = false;
                                    }

                                    // the last component still holds the next repetition
                                    if ( lastComponent.indexOf( getRepeatFieldDelim( ) ) != -1 && occurrence != maxOccur - 1 )
                                    {
                                        // Keeps the part before the first repeat delimiter.
                                        // Example: "x^y" becomes "x" and this repetition is
                                        // stored.
                                        String actualLastComponent = lastComponent.substring( 0,
                                            lastComponent.indexOf( getRepeatFieldDelim( ) ) );
                                        if ( !isLastComponentString )
                                        {
                                            lastItemCursor.setValue( actualLastComponent );
                                            lastItemCursor.destroy( );
                                            valueCursor.setValue( lastItem );
                                        }
                                        else
                                        {
                                            valueCursor.setValue( actualLastComponent );
                                        }
                                        valueCursor.destroy( );
                                        values[occurrence] = (IData) value;

                                        // shift the boundaries so the next
                                        // repetition can be extracted
                                        int charCountPostRepeatSep = getCharCountPostRepeatSep( lastComponent );
                                        // Builds new component boundaries. Example: fieldIndex 2
                                        // and compCount 3: k 2 and 3 each lower the field offset
                                        // at index 3 by one, k 4 takes boundary 5 less one plus
                                        // the characters after the separator, and the other
                                        // boundaries are copied.
                                        int size = componentSeparators._fieldBoundaries.length;
                                        int[] componentBoundary = new int[size];
                                        int j = 0;
                                        int fieldIndex = extractor.getFieldIndex( );
                                        for ( int k = 0; k < size; k++ )
                                        {
                                            if ( k >= fieldIndex && k <= fieldIndex + ( compCount - 2 ) )
                                            {
                                                fieldSeparators._offsets[fieldIndex + 1] = fieldSeparators._offsets[fieldIndex + 1] - 1;
                                            }
                                            else if ( k == fieldIndex + ( compCount - 1 ) )
                                            {
                                                componentBoundary[j] = componentSeparators._fieldBoundaries[k + 1]
                                                    - ( 1 + charCountPostRepeatSep );
                                                j++;
                                            }
                                            else
                                            {
                                                componentBoundary[j] = componentSeparators._fieldBoundaries[k];
                                                j++;
                                            }
                                        }
                                        // The shifted boundaries are written back so the next
                                        // extraction reads the following repetition.
                                        componentSeparators._fieldBoundaries = componentBoundary;
                                        parsedElement._finfo[2] = componentSeparators;
                                        parsedElement._finfo[1] = fieldSeparators;

                                        ErrorTracker childError = new ErrorTracker( );
                                        // Extracts the next repetition from the shifted element,
                                        // wrapping its errors like the first extraction.
                                        value = extractor.getRawElement( parsedElement, this, childError );
                                        ParseError[] errors = childError.getRunningErrors( );
                                        childError.clearRunningErrors( );
                                        if ( validate && errors != null )
                                        {
                                            error = new ParseError( );
                                            error.setPosition( i + 1 );
                                            error.addChildError( errors );
                                            error.setRef( relatedKey, nodeName );
                                            errorTracker.addRunningError( error );
                                            error = null;
                                        }
                                        occurrence++;
                                        continue;
                                    }

                                    // No further repetition or maximum reached: cursors are
                                    // released and only the filled repetitions are inserted.
                                    valueCursor.destroy( );
                                    if ( !isLastComponentString )
                                    {
                                        lastItemCursor.destroy( );
                                    }
                                    values[occurrence] = (IData) value;
                                    List<IData> list = new ArrayList<>( );
                                    for ( IData iData : values )
                                    {
                                        if ( iData != null )
                                        {
                                            list.add( iData );
                                        }
                                    }
                                    values = list.toArray( new IData[list.size( )] );
                                    cur.insertAfter( nodeUsages[i].getAlternateName( ), values );
                                    elemAdded = true;
                                    break;
                                }

                                // Restores the original boundaries so later usages see the element
                                // unchanged.
                                parsedElement._finfo[2]._fieldBoundaries = originalComponentBoundaries;
                                parsedElement._finfo[1]._offsets = originalFieldOffsets;
                            }
                        }
                        else
                        {
                            // Non-repeating fields are wrapped by the extractor before insertion.
                            value = extractor.getWrappedElement( value );
                            cur.insertAfter( nodeUsages[i].getAlternateName( ),
                                             value );
                            elemAdded = true;
                        }
                    }
                }

                // Records whether usage i produced a value, for the record validator.
                if ( check != null )
                {
                    // when we get here, declare if the node was found or not
                    check.setValue( (short)i, exists );
                }
            }

            // Reports fields after the last one read. Example: gotten [T,F,T,F,F] gives foundAt 2,
            // cnt 2 and errs [4,3]; positions are cnt + (j - foundAt), so 3 and 4.
            if ( validate && nodeDef.checkFields( ) )
            {
                List errs = null;
                boolean searching = true;
                int cnt = 0;
                int foundAt = 0;

				boolean[] gotten = element.getElementsGotten(  );
				if ( gotten != null )
				{
				    // For EDI, when the last value still holds a repeat delimiter and there are
				    // more gotten slots than usages, a parent maximum above 1 cuts the array down
				    // to the usage count.
				    if ( isEDI && nodeUsages.length < gotten.length && value instanceof String && ((String)value).indexOf( getRepeatFieldDelim( ) ) != -1 )
				    {
        				boolean[]gottenUpdated = new boolean[nodeUsages.length];
        				if ( parentMaxOccur > 1 )
        				{
        				    for ( int n = 0; n < nodeUsages.length; n += 1 )
        				    {
        				        gottenUpdated[n] = gotten[n];
        				    }
        				    
        				    gotten = gottenUpdated;
        				}

				    }
                    for ( int i = gotten.length - 1; i >= 0; i-- )
                    {
					    if ( searching )
                        {
                            if ( gotten[i]  )
                            {
                                // in the case that fields were skipped
                                // we need to know the first character
                                // that was found so that we can properly
                                // adjust the position
                                searching = false;
                                foundAt = i;
                                cnt++;
                            }
                            else
                            {
                                if ( errs == null )
                                {
                                    errs = new ArrayList( );
                                }
                                errs.add( new Integer( i ) );
                            }
                        }
                        else if ( gotten[i] )
                        {
                            cnt++;
                        }
                    }
                }

                if ( errs != null )
                {
                    int j;
                    int size = errs.size( );

                    for ( int i = size - 1; i >= 0; i-- )
                    {
                        int thisErrPos;
                        j = ( ( Integer ) errs.get( i ) ).intValue( );
                        thisErrPos = cnt + ( j - foundAt );

                        // log any missing fields
                        error = new ParseError( thisErrPos,
                                                (short) 3 );
                        // The unread field's text is kept as bad data with the error.
                        error.setBadData( element.getFieldString( j, false ) );

                        errorTracker.addRunningError( error );
                        error = null;
                    }
                }
            }
        }

        cur.destroy( );

		// A nullable parser returns null for a record that added no entry.
		return ( ( !elemAdded && isNullable( ) ) ? null : retval );
    }

    // number of characters after the first repeat separator
    private int getCharCountPostRepeatSep( String lastComponent )
    {
        // Splits at the first repeat delimiter only. Example: "ab^cd^e" gives ["ab","cd^e"] and 4;
        // with no delimiter the whole length is returned.
        String[] subParts = lastComponent.split( "\\" + (char) getRepeatFieldDelim( ), 2 );
        return subParts[subParts.length - 1].length( );
    }

    /**
     * Attaches the unplaced record to the element on top of the stack.
     */
    public static void addUndefinedData( Stack docStructure,
										 ParsedElement undefData )
		throws IOException, StorageException
    {
        StackElement top = (StackElement) docStructure.peek( );
        top.addUndefinedData( undefData );
    }

    /**
     * Empties the stack: each popped element is checked for unread mandatory nodes and nests the
     * element popped before it; the bottom element is closed and returned, so the stack must hold
     * at least one element.
     */
    public IData close( )
        throws IOException
    {
        StackElement elem = null;

        StackElement last = null;
        while ( !_docStructure.empty( ) )
        {
            elem = (StackElement) _docStructure.pop( );

			// when the stack element is closed
			// (via a pop), then any manditory items
			// that have not been read should be checked

			// this is the or nulll the last expected node..
			// ifit is not null, then it didn't match with
			// anything on the stack.. so it should give
			// an error
			NodeUsage skippedNode = null;
			while( ( skippedNode =
					 elem.nextManditory( ) ) != null )
			{

				// Errors are raised only after the document started and when validating, and
				// too-many-errors is caught so the stack is still fully closed.
				if ( _docStarted && validate( ) )
				{
					ParseError error = new ParseError( _recordCount,
													   (short) 1 );

					error.setRef( skippedNode.getKey( ),
								  skippedNode.getName( ) );

					try
					{
						error.setPath( this, elem, true );						
						setError( elem, error );
					}
					catch ( TooManyErrorsException e )
					{
						// trying to be safe
					}
					error = null;
				}

				// when skipping over a docEnd then you
				// need to account for the fact that a
				// record was missed
				if ( skippedNode.isDocEnd( ) )
				{
					if ( _docStarted )
					{
						docEnd( );
					}
				}
			}

            if ( last != null )
            {
                elem.addElement( last );
            }
            last = elem;
        }

        return ( (IData) last.close(  ) );
    }

    /**
     * Names a loop by its key and its parent key. Example: key "N1" under parent "HL" gives
     * "N1__HL", under "_ROOT" gives "N1"; a loop on top is skipped to reach the real parent.
     */
    public static String getLoopsId( String key, Stack docStructure )
    {
        int stackSize = docStructure.size( );

        String retval = null;

        StackElement top = (StackElement)docStructure.peek( );
        if ( top.isLoop( ) )
        {
            top = (StackElement)docStructure.elementAt( stackSize - 2 );
        }

        if ( top.getKey( ).equals( "_ROOT" ) )
        {
            // if parent is the record.. then
            // the alternate name of the loop
            // element should be used.. so
            // retval should be key
            retval = key;
        }
        else
        {
            retval = key + "__" + top.getKey( );
        }

        return retval;
    }

	/**
	 * Builds the delimiter map attached to pushed elements. With three delimiters, indexes 0, 1
	 * and 2 are record, field and subfield; with four, index 1 becomes the segment code separator
	 * and indexes 2 and 3 the field and subfield. Missing entries stay empty strings.
	 */
	public IData getDelimInfo( )
	{
		IData retval = IDataFactory.create( );
		IDataCursor cur = retval.getCursor( );

		int[] delims = getDelimiters( );
		String rec = "";
		String fld = "";
		String sub = "";
		String rel = "";
        String codeSep = null;
		IData formatInfo = getFormatInfo( );

		if ( delims != null )
		{
            if ( delims.length >= 3 )
            {
                sub = Util.getCharString( delims[2] );
            }
            if ( delims.length >= 2 )
            {
                fld = Util.getCharString( delims[1] );
            }
            if ( delims.length >= 1 )
            {
                rec = Util.getCharString( delims[0] );
            }
            if ( delims.length == 4 )
            {
                codeSep = fld;
                fld = sub;
                sub = Util.getCharString( delims[3] );
            }
		}

		// The display form of CRLF replaces the record delimiter when it is set.
		if ( trueCRLF( ) )
		{
			rec = Config.getCRLFforDisplay( );
		}

		int release = getReleaseChar( );
		// A release character of -1 leaves the entry out.
		if ( release != -1 )
		{
			rel = Util.getCharString( release );
		}

		cur.insertAfter( "record", rec );
        if ( codeSep != null )
        {
            cur.insertAfter( "segmentCodeSeparator", codeSep );
        }
		cur.insertAfter( "field", fld );
		cur.insertAfter( "subfield", sub );
		if ( rel != null &&
			 rel.length( ) > 0 )
		{
			cur.insertAfter( "release", rel );
		}

		// A quoted release of -1 leaves the entry out.
		int qrc = getQuoteEscape( );
		if ( qrc != -1 )
		{
			cur.insertAfter( "quotedRelease", Util.getCharString( qrc ) );
		}

		if ( formatInfo != null )
		{
			cur.insertAfter( "FormatInfo", formatInfo );
		}

		cur.destroy( );

		return retval;
	}

	/**
	 * Returns null when no delimiter is set or every one is -1. Example: {-1,-1,-1} gives null,
	 * while {-1, 44, -1} keeps the map.
	 */
	public IData cleanDelimInfo( IData delimInfo )
	{
		IData retval = delimInfo;
		
		// we need to also verify that
		// there is at least one delimiter
		// in this map...
		
		boolean hasDelim = false;
		int[] delimiters = getDelimiters( );
		
		if ( delimiters != null )
		{
			for ( int i = 0; i < delimiters.length; i++ )
			{
				if ( delimiters[i] != -1 )
				{
					hasDelim = true;
					break;
				}
			}
		}
		
		if ( !hasDelim )
		{
			retval = null;
		}
		
		return retval;
	}

    /**
     * Creates the secondary parser once, copying delimiter, whitespace, result, format, escape and
     * record count settings; later calls reuse it and only replace its data source.
     */
    @Override
    public ParseStatus getTempStatus( FFDataSource src )
    {
        if ( _tmpStatus == null )
        {
            _tmpStatus = new Parser( src, _docDef );
            _tmpStatus._delimiters = _delimiters;
            _tmpStatus._skipWhiteSpace = _skipWhiteSpace;
            _tmpStatus._keepResults = _keepResults;
            _tmpStatus._formatInfo = _formatInfo;
            _tmpStatus._escape = _escape;
            _tmpStatus._quoteEscape = _quoteEscape;
            _tmpStatus._addRecordCount = _addRecordCount;
        }

        _tmpStatus._dataSrc = src;

        return _tmpStatus;
    }


}

// class Parser
