/* Stand-in for the host server's LocalizedMessage: a bundle key plus values, formatted per locale. */
package com.wm.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedMessage
{
    private final Class bundle;
    private final String key;
    private final String defaultText;
    private final Object[] values;

    public LocalizedMessage(Class bundle, String key, String defaultText, Object[] values)
    {
        this.bundle = bundle;
        this.key = key;
        this.defaultText = defaultText;
        this.values = values;
    }

    public String getLocalizedMessage(Locale locale)
    {
        if (locale == null)
        {
            locale = Locale.getDefault();
        }
        String pattern = null;
        try
        {
            if (bundle != null && key != null)
            {
                ClassLoader loader = bundle.getClassLoader();
                if (loader == null)
                {
                    loader = ClassLoader.getSystemClassLoader();
                }
                pattern = ResourceBundle.getBundle(bundle.getName(), locale, loader).getString(key);
            }
        }
        catch (MissingResourceException | ClassCastException e)
        {
            pattern = null;
        }
        if (pattern == null)
        {
            pattern = defaultText != null ? defaultText : String.valueOf(key);
        }
        try
        {
            return new MessageFormat(pattern, locale).format(values == null ? new Object[0] : values);
        }
        catch (IllegalArgumentException e)
        {
            return pattern;
        }
    }
}
