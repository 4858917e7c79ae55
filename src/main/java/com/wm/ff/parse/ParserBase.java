package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.ff.parse.io.FFDataSource;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The state of a parse and the options a caller sets on it.
 */
public abstract class ParserBase implements ParseStatus
{
    DocumentDefinition _docDef;
    FFDataSource _dataSrc;
    Stack _docStructure = new Stack( );
    StackElement _top;
    boolean _docStarted;
    int _recordCount;
    boolean _validate;
    boolean _iterate;
    boolean _oneRecord;
    boolean _keepResults = true;
    boolean _addRecordCount;
    boolean _checkFields;
    int[] _delimiters;
    boolean _dynamicDelimiters;
    boolean _skipWhiteSpace = true;
    IData _formatInfo;
    int _escape = -1;
    int _quoteEscape = -1;
    int _repeat = -1;
    int _trimOption;
    boolean _nullable;
    int _maxErrors = -1;
    boolean _reportErrorsAtStart;
    boolean _reportUnexpectedSegments;
    boolean _undefinedDataAllowed;
    boolean _trueCRLF;
    boolean _done;
    boolean _recFound;
    String _lastValidKey;
    ParsedElement _parsedRecord;
    ParserBase _tmpStatus;
    int _errorCount;
    List<ParseError> _pendingErrors = new ArrayList<>( );
    List<ParseError> _errors = new ArrayList<>( );

    public ParserBase( InputStream in, String encoding, DocumentDefinition docDef, boolean isBinaryData )
        throws UnsupportedEncodingException
    {
        this( new FFDataSource( in, encoding ), docDef );
    }

    /**
     * The stack starts with a root element keyed "_ROOT" that iterates the top-level records.
     */
    public ParserBase( FFDataSource dataSrc, DocumentDefinition docDef )
    {
        _dataSrc = dataSrc;
        _docDef = docDef;
        boolean ordered = docDef == null || docDef.isOrdered( );
        _top = new StackElement( null, _keepResults, ordered, false, 0,
                                 docDef == null ? null : docDef.getFloatingRecord( ) );
        _top.setKey( "_ROOT" );
        _top.setIterator( new NodeUsageIteratorImpl( docDef == null ? null : docDef.getRecordUsages( ), ordered ) );
        _docStructure.push( _top );
        _undefinedDataAllowed = docDef != null && docDef.isUndefinedDataAllowed( );
    }

    public DocumentDefinition getDocumentDefinition( )
    {
        return _docDef;
    }

    public FFDataSource getFFDataSource( )
    {
        return _dataSrc;
    }

    public String getEncoding( )
    {
        return _dataSrc.getEncoding( );
    }

    public boolean validate( )
    {
        return _validate;
    }

    public void setValidate( boolean validate )
    {
        _validate = validate;
    }

    public boolean checkFields( )
    {
        return _checkFields;
    }

    /**
     * Each call to parseDocument returns the next top-level record tree.
     */
    public void setIterate( boolean iterate )
    {
        _iterate = iterate;
    }

    /**
     * Each call to parseDocument returns after one record.
     */
    public void setOneRecord( boolean oneRecord )
    {
        _oneRecord = oneRecord;
    }

    public boolean getOneRecord( )
    {
        return _oneRecord;
    }

    /**
     * With false, parsed records are not kept in the output tree.
     */
    public void setKeepResults( boolean keepResults )
    {
        _keepResults = keepResults;
        _top._keepResults = keepResults;
    }

    /**
     * Adds "@record", the record's number, to each record's output.
     */
    public void setAddRecordCount( boolean addRecordCount )
    {
        _addRecordCount = addRecordCount;
    }

    public boolean addRecordCount( )
    {
        return _addRecordCount;
    }

    public int[] getDelimiters( )
    {
        return _delimiters;
    }

    public void setDelimiters( int[] delimiters )
    {
        _delimiters = delimiters;
    }

    /**
     * With no delimiters set, they are read from the data through the schema's container.
     */
    public void setDynamicDelimiters( boolean dynamicDelimiters )
    {
        _dynamicDelimiters = dynamicDelimiters;
    }

    public boolean getDynamicDelimiters( )
    {
        return _dynamicDelimiters;
    }

    public int getReleaseChar( )
    {
        return _escape;
    }

    public void setReleaseChar( int release )
    {
        _escape = release;
    }

    public int getQuoteEscape( )
    {
        return _quoteEscape;
    }

    public int getRepeatFieldDelim( )
    {
        return _repeat;
    }

    public void setRepeatFieldDelim( int repeat )
    {
        _repeat = repeat;
    }

    public String getLastValidKey( )
    {
        return _lastValidKey;
    }

    public void setLastValidKey( String key )
    {
        _lastValidKey = key;
    }

    /**
     * 0 keeps values as they are; 1 trims left, 2 right, 3 both ends.
     */
    public void setTrimOption( int trimOption )
    {
        _trimOption = trimOption;
    }

    public int getTrimOption( )
    {
        return _trimOption;
    }

    /**
     * With true, absent fields are left out of the output, and a record without fields is null.
     */
    public void setNullable( boolean nullable )
    {
        _nullable = nullable;
    }

    public boolean isNullable( )
    {
        return _nullable;
    }

    /**
     * -1, the default, means no maximum.
     */
    public void setMaxErrors( int maxErrors )
    {
        _maxErrors = maxErrors;
    }

    /**
     * Reports undefined records that come before the document starts.
     */
    public void setReportErrorsAtStart( boolean report )
    {
        _reportErrorsAtStart = report;
    }

    public boolean isReportErrorsAtStart( )
    {
        return _reportErrorsAtStart;
    }

    /**
     * Handles a known record found out of place as a record, not as undefined data.
     */
    public void setReportUnexpectedSegments( boolean report )
    {
        _reportUnexpectedSegments = report;
    }

    public boolean reportUnexpectedSegments( )
    {
        return _reportUnexpectedSegments;
    }

    public boolean isUndefinedDataAllowed( )
    {
        return _undefinedDataAllowed;
    }

    public void setUndefinedDataAllowed( boolean allowed )
    {
        _undefinedDataAllowed = allowed;
    }

    public IData getFormatInfo( )
    {
        return _formatInfo;
    }

    public void setFormatInfo( IData formatInfo )
    {
        _formatInfo = formatInfo;
    }

    /**
     * Shows the record delimiter of the delimiter info as CRLF.
     */
    public void setTrueCRLF( boolean trueCRLF )
    {
        _trueCRLF = trueCRLF;
    }

    public boolean trueCRLF( )
    {
        return _trueCRLF;
    }

    /**
     * Counts the error and keeps it on the element; past the maximum, the parse ends.
     */
    public void setError( StackElement elem, ParseError error )
        throws TooManyErrorsException
    {
        if ( _maxErrors != -1 && _errorCount >= _maxErrors )
        {
            throw new TooManyErrorsException( "More than " + _maxErrors + " errors" );
        }
        _errorCount++;
        elem.addError( error );
        _pendingErrors.add( error );
    }

    public void commitErrors( )
    {
        _errors.addAll( _pendingErrors );
        _pendingErrors.clear( );
    }

    public void clearErrors( )
    {
        _errors.clear( );
    }

    /**
     * The errors of the records returned so far; once the parse is done, all of them.
     */
    public ParseError[] getErrors( )
    {
        if ( _done )
        {
            commitErrors( );
        }
        return _errors.toArray( new ParseError[0] );
    }

    /**
     * The document ended: the next record starts a new one.
     */
    public void docEnd( )
    {
        _docStarted = false;
    }

    public boolean recFound( )
    {
        return _recFound;
    }

    public void setRecFound( )
    {
        _recFound = true;
    }

    public void setDone( )
    {
        _done = true;
    }

    public boolean isDone( )
    {
        return _done;
    }

    public void setParsedRecord( ParsedElement record )
    {
        _parsedRecord = record;
    }

    public ParsedElement getParsedRecord( )
    {
        return _parsedRecord;
    }
}
