/* Stand-in for the host server's IDataUtil: cursor helpers. */
package com.wm.data;

public class IDataUtil
{
    public static void put(IDataCursor cursor, String key, Object value)
    {
        if (cursor.first(key))
        {
            cursor.setValue(value);
        }
        else
        {
            cursor.last();
            cursor.insertAfter(key, value);
        }
    }
}
