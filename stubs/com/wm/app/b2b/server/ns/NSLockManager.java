/* Stand-in for the host server's NSLockManager: per-name locks held by one thread. */
package com.wm.app.b2b.server.ns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each name maps to its holding thread; lock succeeds again for the holder without counting, so
 * one unLock frees it.
 */
public class NSLockManager
{
    private static final Map<String, Thread> HOLDERS = new ConcurrentHashMap<>();

    public static boolean isLocked(String name)
    {
        return HOLDERS.containsKey(name);
    }

    public static boolean lock(String name)
    {
        Thread me = Thread.currentThread();
        Thread holder = HOLDERS.putIfAbsent(name, me);
        return holder == null || holder == me;
    }

    public static void unLock(String name)
    {
        HOLDERS.remove(name, Thread.currentThread());
    }
}
