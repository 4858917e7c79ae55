/* Stand-in for the host server's LocalizedMessage: a bundle key plus values, formatted per locale. */
package com.wm.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A missing bundle or key falls back to the default text, and MessageFormat then fills in the
 * values.
 */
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
        String pattern;
        try
        {
            pattern = ResourceBundle.getBundle(bundle.getName(), locale, bundle.getClassLoader()).getString(key);
        }
        catch (MissingResourceException e)
        {
            pattern = defaultText;
        }
        return new MessageFormat(pattern, locale).format(values == null ? new Object[0] : values);
    }
}
