/* Stand-in for the host server's InvokeState: per-thread call state (here just the locale). */
package com.wm.app.b2b.server;

import java.util.Locale;

/**
 * Each thread keeps its own state; with no state or no locale, getCurrentLocale gives the JVM
 * default locale.
 */
public class InvokeState
{
    private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<>();
    private final Locale locale;

    public InvokeState(Locale locale)
    {
        this.locale = locale;
    }

    public static InvokeState getCurrentState()
    {
        return CURRENT.get();
    }

    public static void setCurrentState(InvokeState state)
    {
        CURRENT.set(state);
    }

    public static Locale getCurrentLocale()
    {
        InvokeState s = CURRENT.get();
        return s != null && s.locale != null ? s.locale : Locale.getDefault();
    }
}
