/* Stand-in for the host server's Package: a package known to the server. */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSPackage;

public class Package extends NSPackage
{
    public Package(String name)
    {
        super(name);
    }
}
