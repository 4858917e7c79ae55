/* Stand-in for the host server's Values: the one concrete IData store, a list of key/value pairs. */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Keys and values sit in two parallel lists; put replaces the value of the first equal key, and
 * every cursor works on these same lists rather than a copy.
 */
public class Values implements IData
{
    private final List<String> keys = new ArrayList<>();
    private final List<Object> vals = new ArrayList<>();

    public Values()
    {
    }

    public Object get(String key)
    {
        int i = keys.indexOf(key);
        return i < 0 ? null : vals.get(i);
    }

    public void put(String key, Object value)
    {
        int i = keys.indexOf(key);
        if (i < 0)
        {
            keys.add(key);
            vals.add(value);
        }
        else
        {
            vals.set(i, value);
        }
    }

    public IDataCursor getCursor()
    {
        return new Cursor(this);
    }

    public String toString()
    {
        return format(this);
    }

    private static String format(Object o)
    {
        if (o instanceof IData)
        {
            StringBuilder sb = new StringBuilder("{");
            IDataCursor c = ((IData) o).getCursor();
            for (boolean more = c.first(); more; more = c.next())
            {
                if (sb.length() > 1)
                {
                    sb.append(", ");
                }
                sb.append(c.getKey()).append('=').append(format(c.getValue()));
            }
            c.destroy();
            return sb.append('}').toString();
        }
        if (o instanceof Object[])
        {
            StringBuilder sb = new StringBuilder("[");
            Object[] a = (Object[]) o;
            for (int i = 0; i < a.length; i++)
            {
                sb.append(i > 0 ? ", " : "").append(format(a[i]));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(o);
    }

    private static class Cursor implements IDataCursor
    {
        private Values v;
        private int pos = -1; // -1 = before the first pair

        Cursor(Values v)
        {
            this.v = v;
        }

        private boolean on()
        {
            return pos >= 0 && pos < v.keys.size();
        }

        public boolean first()
        {
            if (v.keys.isEmpty())
            {
                return false;
            }
            pos = 0;
            return true;
        }

        public boolean first(String key)
        {
            for (int i = 0; i < v.keys.size(); i++)
            {
                if (Objects.equals(v.keys.get(i), key))
                {
                    pos = i;
                    return true;
                }
            }
            return false;
        }

        public boolean last()
        {
            if (v.keys.isEmpty())
            {
                return false;
            }
            pos = v.keys.size() - 1;
            return true;
        }

        public boolean next()
        {
            if (pos + 1 >= v.keys.size())
            {
                return false;
            }
            pos++;
            return true;
        }

        public String getKey()
        {
            return on() ? v.keys.get(pos) : null;
        }

        public Object getValue()
        {
            return on() ? v.vals.get(pos) : null;
        }

        public void setValue(Object value)
        {
            if (on())
            {
                v.vals.set(pos, value);
            }
        }

        /**
         * A cursor not yet positioned inserts at the front; otherwise the pair goes right after
         * the current one, or at the end, and the cursor moves onto it.
         */
        public void insertAfter(String key, Object value)
        {
            pos = pos < 0 ? 0 : Math.min(pos + 1, v.keys.size());
            v.keys.add(pos, key);
            v.vals.add(pos, value);
        }

        public void insertBefore(String key, Object value)
        {
            pos = pos < 0 ? 0 : Math.min(pos, v.keys.size());
            v.keys.add(pos, key);
            v.vals.add(pos, value);
        }

        public void destroy()
        {
            v = null;
        }
    }
}
