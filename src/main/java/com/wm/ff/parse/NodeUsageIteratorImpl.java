/*
 * isAllowed both tests and records a match: it moves the position, bumps the count and queues the
 * mandatory usages it passes, so callers read getNodeUsage and drain getSkippedNode after each
 * true result. getAllowedChildren and getNewNodeUsageIterator start with fresh counts.
 */
package com.wm.ff.parse;

import java.util.LinkedList;

/**
 * Walks a list of child record usages. Ordered, a key is allowed at or after the current
 * position (at it only if it may repeat), and the mandatory usages passed over become skipped
 * nodes. Unordered, any child whose count allows it is allowed.
 */
public class NodeUsageIteratorImpl implements interfaces.NodeUsageIterator
{
    NodeUsage[] _usages;
    boolean _ordered;
    int[] _counts;
    int _pos = -1;
    /**
     * Never rewinds, so nextManditory returns each missing usage at most once per iterator.
     */
    int _scan;
    NodeUsage _matched;
    LinkedList<NodeUsage> _skipped = new LinkedList<>( );

    public NodeUsageIteratorImpl( NodeUsage[] usages, boolean ordered )
    {
        _usages = usages == null ? new NodeUsage[0] : usages;
        _ordered = ordered;
        _counts = new int[_usages.length];
    }

    public boolean isAllowed( String key )
    {
        // When ordered, the search starts at the current position, so a usage already passed never
        // matches again.
        for ( int j = _ordered ? Math.max( _pos, 0 ) : 0; key != null && j < _usages.length; j++ )
        {
            int max = _usages[j].getMaxOccur( );
            boolean mayRepeat = max == -1 || _counts[j] < max;
            // With HDR 1..1, LIN 0..3 and TRL 1..1 ordered: after HDR, a second HDR fails (count 1
            // of 1); LIN matches up to three times, and the fourth fails.
            if ( key.equals( _usages[j].getName( ) ) && ( _ordered && j > _pos || mayRepeat ) )
            {
                // Only mandatory usages between the old and new positions that were never seen are
                // queued; TRL as the first key queues HDR.
                for ( int k = _pos + 1; _ordered && k < j; k++ )
                {
                    if ( _usages[k].isManditory( ) && _counts[k] == 0 )
                    {
                        _skipped.add( _usages[k] );
                    }
                }
                _pos = Math.max( _pos, j );
                _counts[j]++;
                _matched = _usages[j];
                return true;
            }
        }
        return false;
    }

    public NodeUsage getNodeUsage( )
    {
        return _matched;
    }

    public NodeUsage getSkippedNode( )
    {
        return _skipped.poll( );
    }

    public NodeUsage nextManditory( )
    {
        while ( _scan < _usages.length )
        {
            int j = _scan++;
            if ( _usages[j].isManditory( ) && _counts[j] == 0 && ( !_ordered || j > _pos ) )
            {
                return _usages[j];
            }
        }
        return null;
    }

    public interfaces.NodeUsageIterator getAllowedChildren( )
    {
        return new NodeUsageIteratorImpl( _matched == null ? null : _matched.getChildren( ), _ordered );
    }

    public interfaces.NodeUsageIterator getNewNodeUsageIterator( )
    {
        return new NodeUsageIteratorImpl( _usages, _ordered );
    }
}
