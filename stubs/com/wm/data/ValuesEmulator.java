/* Stand-in for the host server's ValuesEmulator: key lookup on an IData. */
package com.wm.data;

public class ValuesEmulator
{
    public static Object get(IData data, String key)
    {
        if (data == null)
        {
            return null;
        }
        IDataCursor c = data.getCursor();
        Object value = c.first(key) ? c.getValue() : null;
        c.destroy();
        return value;
    }
}
