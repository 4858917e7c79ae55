/* Stand-in for the host server's B2BListResourceBundle: base of the message bundles. */
package com.wm.util;

import java.util.ListResourceBundle;

public abstract class B2BListResourceBundle extends ListResourceBundle
{
}
