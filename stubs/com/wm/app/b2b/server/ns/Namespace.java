/* Stand-in for the host server's Namespace: one in-memory store of packages and nodes per JVM. */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One shared instance for the JVM; nodes are keyed by the name's string, and addPackage returns
 * any existing package of that name.
 */
public class Namespace
{
    private static final Namespace CURRENT = new Namespace();
    private final Map<String, NSPackage> packages = new LinkedHashMap<>();
    private final Map<String, NSNode> nodes = new HashMap<>();

    public static Namespace current()
    {
        return CURRENT;
    }

    public synchronized NSNode getNode(NSName name)
    {
        return name == null ? null : nodes.get(name.toString());
    }

    public synchronized NSPackage[] getAllPackages()
    {
        return packages.values().toArray(new NSPackage[0]);
    }

    public synchronized NSPackage addPackage(String name)
    {
        return packages.computeIfAbsent(name, Package::new);
    }

    public synchronized void putNode(NSNode node)
    {
        nodes.put(node.getNSName().toString(), node);
    }
}
