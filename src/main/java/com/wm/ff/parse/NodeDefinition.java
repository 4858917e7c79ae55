package com.wm.ff.parse;

/**
 * The definition of a record or composite: its field and composite usages, its validator, and
 * whether fields beyond those defined are reported.
 */
public class NodeDefinition
{
    NodeUsage[] _usages;
    interfaces.NodeValidator _validator;
    boolean _checkFields;

    public NodeDefinition( )
    {
    }

    public NodeDefinition( NodeUsage[] usages, interfaces.NodeValidator validator )
    {
        _usages = usages;
        _validator = validator;
    }

    public NodeUsage[] getNodeUsages( )
    {
        return _usages;
    }

    public interfaces.NodeValidator getValidator( )
    {
        return _validator;
    }

    public boolean checkFields( )
    {
        return _checkFields;
    }

    public void setCheckFields( boolean checkFields )
    {
        _checkFields = checkFields;
    }
}
