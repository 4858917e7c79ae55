/* Stand-in for the host server's NSPackage: a named package holding nodes. */
package com.wm.lang.ns;

public class NSPackage
{
    private final String name;

    public NSPackage(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
