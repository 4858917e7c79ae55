/* Stand-in for the host server's Service: invokes registered services and a few namespace services. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Values;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

public class Service
{
    private static final Map<String, UnaryOperator<IData>> SERVICES = new ConcurrentHashMap<>();

    public static void register(String name, UnaryOperator<IData> service)
    {
        SERVICES.put(name, service);
    }

    /**
     * The server's Service.doInvoke runs any service in its namespace. This stub only runs
     * services added with register, keyed by the name's string, plus the wm.server.ns services
     * isNameValid, makeNode, putNode and getNode, and it throws a plain Exception for any other
     * name.
     */
    public static IData doInvoke(NSName service, IData pipeline) throws Exception
    {
        String name = String.valueOf(service);
        UnaryOperator<IData> s = SERVICES.get(name);
        if (s != null)
        {
            return s.apply(pipeline);
        }
        switch (name)
        {
            case "wm.server.ns:isNameValid":
                return isNameValid(str(pipeline, "nsName"));
            case "wm.server.ns:makeNode":
                return storeNode(pipeline, false);
            case "wm.server.ns:putNode":
                return storeNode(pipeline, true);
            case "wm.server.ns:getNode":
                NSNode node = Namespace.current().getNode(NSName.create(String.valueOf(str(pipeline, "nsName"))));
                return node == null ? IDataFactory.create() : IDataFactory.create(new Object[][] {{"node", node}});
            default:
                throw new Exception("no such service: " + name);
        }
    }

    private static String str(IData data, String key)
    {
        Object v = ValuesEmulator.get(data, key);
        return v == null ? null : v.toString();
    }

    private static IData isNameValid(String name)
    {
        String reason = null;
        if (name == null || name.isEmpty())
        {
            reason = "no name was given";
        }
        else if (name.indexOf(':') < 0 || name.indexOf(':') != name.lastIndexOf(':'))
        {
            reason = "the name must hold exactly one ':' between the folder and the node name";
        }
        else
        {
            int colon = name.indexOf(':');
            String[] folders = name.substring(0, colon).split("\\.", -1);
            for (String part : folders)
            {
                if (!isIdent(part))
                {
                    reason = "'" + part + "' is not a valid folder or node name";
                    break;
                }
            }
            String node = name.substring(colon + 1);
            if (reason == null && !isIdent(node))
            {
                reason = "'" + node + "' is not a valid folder or node name";
            }
        }
        return reason == null
            ? IDataFactory.create(new Object[][] {{"ok", "true"}})
            : IDataFactory.create(new Object[][] {{"ok", "false"}, {"reason", reason}});
    }

    private static boolean isIdent(String s)
    {
        return s.matches("[\\p{L}_][\\p{L}\\p{Nd}_]*");
    }

    private static IData storeNode(IData pipeline, boolean replace) throws Exception
    {
        Values values = (Values) pipeline;
        String nsName = str(values, "node_nsName");
        String pkgName = str(values, "node_pkg");
        String cls = str(values, "node_class");
        if (nsName == null || cls == null)
        {
            throw new Exception("node_nsName and node_class are required");
        }
        NSName name = NSName.create(nsName);
        Namespace ns = Namespace.current();
        synchronized (ns)
        {
            NSNode old = ns.getNode(name);
            if (old != null && !replace)
            {
                throw new Exception("a node named " + nsName + " already exists");
            }
            if (pkgName == null && old != null && old.getPackage() != null)
            {
                pkgName = old.getPackage().getName();
            }
            NSPackage pkg = null;
            for (NSPackage p : ns.getAllPackages())
            {
                if (p.getName().equals(pkgName))
                {
                    pkg = p;
                }
            }
            if (pkg == null)
            {
                throw new Exception(pkgName == null ? "no package given for node " + nsName
                    : "package " + pkgName + " does not exist (node " + nsName + ")");
            }
            NSNode node;
            try
            {
                node = (NSNode) Class.forName(cls).getConstructor(Values.class).newInstance(values);
            }
            catch (InvocationTargetException e)
            {
                throw new Exception(e.getCause());
            }
            node.setNSName(name);
            node.setPackage(pkg);
            ns.putNode(node);
        }
        return pipeline;
    }
}
