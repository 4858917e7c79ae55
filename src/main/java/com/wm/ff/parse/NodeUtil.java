/*
 * Reads, creates and saves flat-file dictionary and schema nodes in the server namespace. Lookups
 * go through Namespace.current(), while creation and saving invoke the wm.server.ns makeNode and
 * putNode services with the node's Values. The add methods validate the name, refuse an existing
 * node and require the package to exist, in that order, before invoking makeNode;
 * saveDocumentPartHolder also takes the namespace lock. Failures surface as StorageException,
 * either wrapping the cause or carrying a message built from the keys declared here.
 */
package com.wm.ff.parse;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Values;

public class NodeUtil {
    public static final String MSG_INVALID_NAME_WITH_REASON = "000015.000001";
    public static final String MSG_INVALID_NAME_NO_REASON   = "000015.000002";
    public static final String MSG_DICTIONARY_NOT_LOCKED    = "000015.000003";
    public static final String MSG_SCHEMA_NOT_LOCKED        = "000015.000004"; 
    public static final String MSG_NOT_SCHEMA               = "000015.000005";
    public static final String MSG_DOC_NO_PKG               = "000015.000006";
    public static final String MSG_HOLDER_NO_PKG            = "000015.000007";
    public static final String MSG_ALREADY_EXISTS           = "000015.000008";

    public static final NSName ADD_NODE_SVC     = NSName.create("wm.server.ns:makeNode");
    public static final NSName SAVE_NODE_SVC    = NSName.create("wm.server.ns:putNode");
    public static final NSName GET_NODE_SVC     = NSName.create("wm.server.ns:getNode");

    public static final NSName VALIDATE_NAME_SVC     = NSName.create("wm.server.ns:isNameValid");

    /**
     * Any exception, including one from a malformed name, is wrapped in StorageException.
     */
    public static NSNode getNode(String nsName) throws StorageException {
        NSNode retval = null;
        try {
            NSName name = NSName.create(nsName);
            Namespace ns = Namespace.current();
            retval = ns.getNode(name);
        }
        catch (Exception e) {
            throw new StorageException(e);
        }
        return retval;
    }

    /**
     * A null result fails the instanceof test as well, so a missing node and a node of another
     * type both raise MSG_NOT_SCHEMA.
     */
    public static DocumentDefinition getDocument(String nsName) throws StorageException {
        Object obj = getNode(nsName);
        if (!(obj instanceof DocumentDefinition)) {
            throw new StorageException(Util.getMessage(MSG_NOT_SCHEMA, nsName));
        }
        return (DocumentDefinition)(obj);
    }

    /**
     * The package and NSName are set on the document before getValues() is called, so the values
     * sent to makeNode carry them.
     */
    public static void addDocument(String nsName, String pkgName, DocumentDefinition doc) throws StorageException {
        validateName(nsName);
        checkExists(nsName);
        com.wm.app.b2b.server.Package pkg;
        if (!packageExists(pkgName)) {
            throw new StorageException(Util.getMessage(MSG_DOC_NO_PKG, nsName, pkgName));
        }
        pkg = new com.wm.app.b2b.server.Package(pkgName);
        doc.setPackage(pkg);
        doc.setNSName(NSName.create(nsName));
        try {
            Values v = doc.getValues();
            Service.doInvoke(ADD_NODE_SVC, v);
        }
        catch (Exception e) {
            throw new StorageException(e);
        }
    }

    public static void saveDocument(String nsName, DocumentDefinition doc) throws StorageException {
        doc.setNSName(NSName.create(nsName));
        try {
            Service.doInvoke(SAVE_NODE_SVC, doc.getValues());
        }
        catch (Exception e) {
            throw new StorageException(e);
        }
    }

 
    /**
     * Uses a plain cast, unlike getDocument: a node of another type throws ClassCastException, and
     * null comes back as null.
     */
    public static DocumentPartHolder getDocumentPartHolder(String nsName) throws StorageException {
        return (DocumentPartHolder)getNode(nsName);
    }

    public static void addDocumentPartHolder(String nsName,
                                             String pkgName,
                                             DocumentPartHolder node) throws StorageException {
                                             
        validateName(nsName);
        checkExists(nsName);
        com.wm.app.b2b.server.Package pkg;
        if (!packageExists(pkgName)) {
            throw new StorageException(Util.getMessage(MSG_HOLDER_NO_PKG, nsName, pkgName));
        }
        pkg = new com.wm.app.b2b.server.Package(pkgName);
        node.setPackage(pkg);
        node.setNSName(NSName.create(nsName));
        try {
            Service.doInvoke(ADD_NODE_SVC, node.getValues());
        }
        catch (Exception e) {
            throw new StorageException(e);
        }
    }
    
    public static void saveDocumentPartHolder(String nsName,
                                              DocumentPartHolder node) throws StorageException {
        // Records whether the name was already locked, so that finally releases only a lock taken
        // by this call.
        boolean wasLocked = NSLockManager.isLocked(nsName);
        // A false result from lock() aborts the save with MSG_DICTIONARY_NOT_LOCKED before
        // anything is written.
        boolean lock = NSLockManager.lock(nsName);
        if (!lock) {
            throw new StorageException(Util.getMessage(MSG_DICTIONARY_NOT_LOCKED, nsName));
        }
        try {
            node.setNSName(NSName.create(nsName));
            try {
                Service.doInvoke(SAVE_NODE_SVC, node.getValues());
            }
            catch (Exception e) {
                throw new StorageException(e);
            }
        }
        finally {
            // release only a lock taken here
            if (!wasLocked) {
                NSLockManager.unLock(nsName);
            }
        }
    }

    /**
     * Matches package names exactly and case-sensitively; a null pkgName never matches, so the
     * result is false.
     */
    protected static boolean packageExists(String pkgName) {
        boolean retval = false;
        Namespace ns = Namespace.current();
        NSPackage[] pkgs = ns.getAllPackages();
        if (pkgs != null) {
            for (int i=0;i<pkgs.length;i++) {
                if (pkgs[i].getName().equals(pkgName)) {
                    retval = true;
                    break;
                }
            }
        }
        return retval;
    }
    
    /**
     * If the response has no "ok" entry, the name is accepted. Any "ok" value other than "true",
     * ignoring case, throws, with the service's reason included when one is given.
     */
    public static void validateName(String nsName) throws StorageException {
        IData pipe = IDataFactory.create(new Object[][]{ {"nsName", nsName}});
        try {
            pipe = Service.doInvoke(VALIDATE_NAME_SVC, pipe);
        }
        catch (Exception e) {
            throw new StorageException(e);
        }
        IDataCursor cur = pipe.getCursor();
        if (cur.first("ok")) {
            String ok = (String)cur.getValue();
            if (!("true".equalsIgnoreCase(ok))) {
                if (cur.first("reason")) {
                    String reason = (String)cur.getValue();
                    // The cursor is destroyed before each throw, because these exits skip the
                    // destroy at the end of the method.
                    cur.destroy();
                    Object[] args = new Object[] {nsName, reason};
                    throw new StorageException(Util.getMessage(MSG_INVALID_NAME_WITH_REASON, args));
                }
                cur.destroy();
                Object[] args = new Object[] {nsName};
                throw new StorageException(Util.getMessage(MSG_INVALID_NAME_NO_REASON, args));
            }
        }
        cur.destroy();
    }

    /**
     * Lookup failures are swallowed and treated as "not found"; only a node that is found raises
     * MSG_ALREADY_EXISTS, naming the package that holds it.
     */
    public static void checkExists(String nsName) throws StorageException {
        NSNode existingNode = null;
        try {
            existingNode = getNode(nsName);
        }
        catch (StorageException e) {
        }
        if (existingNode != null) {
            String[] args = new String[]{nsName, existingNode.getPackage().getName()};
            throw new StorageException(Util.getMessage(MSG_ALREADY_EXISTS, args));
        }
    }
    
}
