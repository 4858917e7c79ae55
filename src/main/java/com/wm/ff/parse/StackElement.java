package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * One open record, loop or the root on the parser's stack, with the children and undefined data
 * collected under it.
 */
public class StackElement
{
    IData _parsed;
    boolean _keepResults;
    boolean _ordered;
    boolean _addRecordCount;
    int _recordCount;
    NodeUsage _floatingRecord;
    String _displayName;
    String _key;
    String _name;
    String _loopsId;
    int _position = -2;
    IData _delims;
    NodeUsage _usage;
    boolean _loop;
    int _minOccur;
    int _maxOccur;
    int _loopSize;
    boolean _minReported;
    boolean _specialClose;
    boolean _closed;
    interfaces.NodeUsageIterator _iterator;
    List<StackElement> _children = new ArrayList<>( );
    List<String> _undefinedData = new ArrayList<>( );
    List<ParseError> _errors = new ArrayList<>( );

    /**
     * A loop element.
     */
    public StackElement( boolean keepResults, boolean ordered, boolean addRecordCount, int recordCount,
                         NodeUsage floatingRecord )
    {
        this( null, keepResults, ordered, addRecordCount, recordCount, floatingRecord );
    }

    /**
     * A record element holding the record's parsed fields.
     */
    public StackElement( IData parsed, boolean keepResults, boolean ordered, boolean addRecordCount,
                         int recordCount, NodeUsage floatingRecord )
    {
        _parsed = parsed;
        _keepResults = keepResults;
        _ordered = ordered;
        _addRecordCount = addRecordCount;
        _recordCount = recordCount;
        _floatingRecord = floatingRecord;
    }

    /**
     * Asks the iterator; a loop element allows only its own record again. A match is remembered
     * for getNodeUsage.
     */
    public boolean isAllowed( String key )
    {
        if ( _loop )
        {
            return key != null && key.equals( _key );
        }
        return _iterator != null && _iterator.isAllowed( key );
    }

    public NodeUsage getNodeUsage( )
    {
        return _loop ? _usage : _iterator.getNodeUsage( );
    }

    public NodeUsage getSkippedNode( )
    {
        return _loop || _iterator == null ? null : _iterator.getSkippedNode( );
    }

    /**
     * The mandatory usages never seen, one per call, then null. A loop gives its usage once when
     * it closes under its minimum; the record still open above it counts.
     */
    public NodeUsage nextManditory( )
    {
        if ( _loop )
        {
            if ( !_minReported && _loopSize + 1 < _minOccur )
            {
                _minReported = true;
                return _usage;
            }
            return null;
        }
        return _iterator == null ? null : _iterator.nextManditory( );
    }

    public boolean isFloatTrap( String key )
    {
        return _floatingRecord != null && key != null && key.equals( _floatingRecord.getName( ) );
    }

    public NodeUsage getFloatUsage( )
    {
        return _floatingRecord;
    }

    /**
     * The open loop of the floating record, or null.
     */
    public StackElement getFloatElement( )
    {
        return getOpen( _floatingRecord.getAlternateName( ) );
    }

    /**
     * Adds a child once; the same object again is a no-op.
     */
    public void addElement( StackElement child )
    {
        if ( _loop )
        {
            _loopSize++;
        }
        if ( _keepResults && !_children.contains( child ) )
        {
            _children.add( child );
        }
    }

    public void addRecWithNoID( StackElement child )
    {
        addElement( child );
    }

    public void addUndefinedData( ParsedElement record )
    {
        if ( _keepResults )
        {
            _undefinedData.add( record.getFieldString( 0, record.getRawSize( ) ) );
        }
    }

    public boolean contains( String displayName )
    {
        for ( StackElement child : _children )
        {
            if ( displayName.equals( child._displayName ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The open loop child of this display name, or null.
     */
    public StackElement getOpen( String displayName )
    {
        for ( StackElement child : _children )
        {
            if ( child._loop && !child._closed && displayName.equals( child._displayName ) )
            {
                return child;
            }
        }
        return null;
    }

    public int getLoopSize( )
    {
        return _loopSize;
    }

    public Object close( )
    {
        _closed = true;
        return close( false );
    }

    /**
     * The element's output: a record's IData holds its parsed fields, then its children (a loop
     * child as IData[] under its display name), "unDefData", "@record" and the delimiter info.
     * A loop gives IData[]; closed as a part (for iterate and one-record mode) it gives an IData
     * holding that array, and a special-close loop empties itself.
     */
    public Object close( boolean part )
    {
        if ( _loop )
        {
            return part ? IDataFactory.create( new Object[][] { { _displayName, closeLoop( true ) } } ) : closeLoop( false );
        }
        IData out = IDataFactory.create( );
        IDataCursor cur = out.getCursor( );
        if ( _parsed != null )
        {
            IDataCursor in = _parsed.getCursor( );
            for ( boolean more = in.first( ); more; more = in.next( ) )
            {
                cur.insertAfter( in.getKey( ), in.getValue( ) );
            }
            in.destroy( );
        }
        for ( StackElement child : _children )
        {
            Object value = child._loop ? child.closeLoop( part ) : child.close( part );
            cur.insertAfter( child._displayName, value );
        }
        for ( String undefined : _undefinedData )
        {
            cur.insertAfter( "unDefData", undefined );
        }
        if ( _addRecordCount )
        {
            cur.insertAfter( "@record", String.valueOf( _recordCount + 1 ) );
        }
        if ( _delims != null )
        {
            cur.insertAfter( "@delimiters", _delims );
        }
        cur.destroy( );
        return out;
    }

    private IData[] closeLoop( boolean part )
    {
        IData[] records = new IData[_children.size( )];
        for ( int i = 0; i < records.length; i++ )
        {
            records[i] = (IData) _children.get( i ).close( part );
        }
        if ( part && _specialClose )
        {
            _children.clear( );
        }
        return records;
    }

    /**
     * Forgets the children collected so far.
     */
    public void reopen( )
    {
        _children.clear( );
        _undefinedData.clear( );
    }

    public void addError( ParseError error )
    {
        _errors.add( error );
    }

    /**
     * Sets the path of the errors on this element that have none yet.
     */
    public void setErrorPath( ParseStatus status )
    {
        for ( ParseError error : _errors )
        {
            error.setPath( status, this, false );
        }
    }

    public void setLooping( int minOccur, int maxOccur )
    {
        _loop = true;
        _minOccur = minOccur;
        _maxOccur = maxOccur;
    }

    public boolean isLoop( )
    {
        return _loop;
    }

    public int getMaxOccur( )
    {
        return _maxOccur;
    }

    public void setSpecialClose( )
    {
        _specialClose = true;
    }

    public boolean isOrdered( )
    {
        return _ordered;
    }

    public interfaces.NodeUsageIterator getIterator( )
    {
        return _iterator;
    }

    public void setIterator( interfaces.NodeUsageIterator iterator )
    {
        _iterator = iterator;
    }

    public void setUsage( NodeUsage usage )
    {
        _usage = usage;
    }

    public String getKey( )
    {
        return _key;
    }

    public void setKey( String key )
    {
        _key = key;
    }

    public String getDisplayName( )
    {
        return _displayName;
    }

    public void setDisplayName( String displayName )
    {
        _displayName = displayName;
    }

    /**
     * The area name when one is set, else the key.
     */
    public String getName( )
    {
        return _name != null ? _name : _key;
    }

    public void setName( String name )
    {
        _name = name;
    }

    public void setPosition( int position )
    {
        _position = position;
    }

    public void setDelims( IData delims )
    {
        _delims = delims;
    }

    public void setLoopsId( String loopsId )
    {
        _loopsId = loopsId;
    }
}
