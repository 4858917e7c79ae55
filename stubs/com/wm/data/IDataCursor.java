/* Stand-in for the host server's IDataCursor: walks and edits the pairs of an IData. */
package com.wm.data;

public interface IDataCursor
{
    boolean first();
    boolean first(String key);
    boolean last();
    boolean next();
    String getKey();
    Object getValue();
    void setValue(Object value);
    void insertAfter(String key, Object value);
    void insertBefore(String key, Object value);
    void destroy();
}
