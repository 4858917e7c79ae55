/* Stand-in for the host server's IDataFactory: makes new IData objects. */
package com.wm.data;

import com.wm.util.Values;

/**
 * Null or empty rows are skipped, and a row with one cell gets a null value.
 */
public class IDataFactory
{
    public static IData create()
    {
        return new Values();
    }

    public static IData create(Object[][] pairs)
    {
        Values v = new Values();
        if (pairs != null)
        {
            IDataCursor c = v.getCursor();
            for (Object[] row : pairs)
            {
                if (row != null && row.length > 0)
                {
                    c.insertAfter((String) row[0], row.length > 1 ? row[1] : null);
                }
            }
            c.destroy();
        }
        return v;
    }
}
