/* Stand-in for the host server's NSNode: a named node of the namespace. */
package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * getValues builds a fresh Values holding only node_nsName, node_pkg and node_class.
 */
public class NSNode
{
    private NSName nsName;
    private NSPackage pkg;

    public NSNode()
    {
    }

    public NSName getNSName()
    {
        return nsName;
    }

    public void setNSName(NSName n)
    {
        nsName = n;
    }

    public NSPackage getPackage()
    {
        return pkg;
    }

    public void setPackage(NSPackage p)
    {
        pkg = p;
    }

    public Values getValues()
    {
        Values v = new Values();
        v.put("node_nsName", nsName == null ? null : nsName.toString());
        v.put("node_pkg", pkg == null ? null : pkg.getName());
        v.put("node_class", getClass().getName());
        return v;
    }
}
