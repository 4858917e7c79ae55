/*
 * Holds one parse error: its position, numeric code, node reference, failing data, an optional
 * message and nested child errors. setPath builds the path by walking the parser's stack of open
 * elements. toString renders everything on one line, and uses getDescription to describe the code
 * whenever no message was given.
 */
package com.wm.ff.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * One error found while parsing: where (path and position), what (code), which node (ref), the
 * data that failed and the errors found inside it.
 */
public class ParseError
{
    private String _path;
    /**
     * -1 means no position is known; the no-argument and message constructors leave it at that.
     */
    private int _position = -1;
    private short _code;
    private String _refKey;
    private String _refName;
    private String _badData;
    private String _message;
    /**
     * addChildError appends to this list; getChildErrors returns a new array, so changing that
     * array leaves the list as it is.
     */
    private final List<ParseError> _children = new ArrayList<>( );

    public ParseError( )
    {
    }

    public ParseError( int position, short code )
    {
        _position = position;
        _code = code;
    }

    /**
     * An error given by a format service or a validator as text.
     */
    public ParseError( short code, String message )
    {
        _code = code;
        _message = message;
    }

    public void setRef( String key )
    {
        _refKey = key;
    }

    public void setRef( String key, String name )
    {
        _refKey = key;
        _refName = name;
    }

    public void setPosition( int position )
    {
        _position = position;
    }

    public int getPosition( )
    {
        return _position;
    }

    public void setErrorCode( short code )
    {
        _code = code;
    }

    public short getErrorCode( )
    {
        return _code;
    }

    public void setBadData( String badData )
    {
        _badData = badData;
    }

    public void addChildError( ParseError[] errors )
    {
        for ( ParseError e : errors )
        {
            _children.add( e );
        }
    }

    public ParseError[] getChildErrors( )
    {
        return _children.toArray( new ParseError[0] );
    }

    public String getPath( )
    {
        return _path;
    }

    public void setPath( ParseStatus status, boolean replace )
    {
        setPath( status, null, replace );
    }

    /**
     * The path of display names down the parser's stack, to the given element (or the top).
     * Without replace, a path already set stays.
     */
    public void setPath( ParseStatus status, StackElement to, boolean replace )
    {
        // Without replace, the first path set is kept; this is how StackElement.setErrorPath
        // avoids overwriting paths set earlier.
        if ( _path != null && !replace )
        {
            return;
        }
        StringBuilder path = new StringBuilder( );
        // The status must be a ParserBase, or the cast throws; element 0 is the "_ROOT" element,
        // which has no display name and so adds nothing.
        Stack stack = ( (ParserBase) status )._docStructure;
        for ( int i = 0; i < stack.size( ); i++ )
        {
            StackElement e = (StackElement) stack.elementAt( i );
            // Loop elements and elements without a display name are skipped; for example, a stack
            // of root then a record named HDR gives "/HDR".
            if ( e.getDisplayName( ) != null && !e.isLoop( ) )
            {
                path.append( '/' ).append( e.getDisplayName( ) );
            }
            // The matching element is appended before the break; a null "to" never matches, so the
            // whole stack is walked.
            if ( e == to )
            {
                break;
            }
        }
        // An empty path, such as when only the root is on the stack, is shown as "/".
        _path = path.length( ) == 0 ? "/" : path.toString( );
    }

    public static String getDescription( short code )
    {
        switch ( code )
        {
            case 1: return "missing mandatory record or field";
            case 2: return "conditional requirement not met";
            case 3: return "extra field or subfield";
            case 4: return "value shorter than the minimum length";
            case 5: return "value longer than the maximum length";
            case 11: return "undefined record, or no definition";
            case 12: return "record not allowed here";
            case 14: return "loop over its maximum";
            case 20: return "format error";
            // Codes not listed here, including 0 from the no-argument constructor, read as "errors
            // inside".
            default: return "errors inside";
        }
    }

    public String toString( )
    {
        StringBuilder sb = new StringBuilder( );
        // A message takes the place of the description; for example, code 4 with no message shows
        // "(value shorter than the minimum length)".
        sb.append( "path=" ).append( _path ).append( " position=" ).append( _position )
          .append( " code=" ).append( _code ).append( " (" )
          .append( _message != null ? _message : getDescription( _code ) ).append( ')' );
        // The ref is shown if either part is set, so a null key with a name prints as "null/name".
        if ( _refKey != null || _refName != null )
        {
            sb.append( " ref=" ).append( _refKey );
            if ( _refName != null )
            {
                sb.append( '/' ).append( _refName );
            }
        }
        if ( _badData != null )
        {
            sb.append( " data=\"" ).append( _badData ).append( '"' );
        }
        if ( !_children.isEmpty( ) )
        {
            // Children print through List.toString, each one by this same method, so nested errors
            // appear in brackets.
            sb.append( ' ' ).append( _children );
        }
        return sb.toString( );
    }
}
