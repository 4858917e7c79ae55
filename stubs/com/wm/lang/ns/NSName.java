/* Stand-in for the host server's NSName: a namespace name like "folder.sub:node". */
package com.wm.lang.ns;

/**
 * Equality and hashing use the raw string only; no name format is checked.
 */
public class NSName
{
    private final String name;

    private NSName(String name)
    {
        this.name = name;
    }

    public static NSName create(String name)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("name is null");
        }
        return new NSName(name);
    }

    public String toString()
    {
        return name;
    }

    public boolean equals(Object o)
    {
        return o instanceof NSName && ((NSName) o).name.equals(name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }
}
