package com.wm.ff.parse.tools.xmlgen;

import com.wm.data.IData;
import com.wm.ff.parse.interfaces;

/**
 * <p>
 * A validator of a field, convertible to its bound class and to its IData form.
 */
public interface FieldValidator
{
    /**
     * Return the corresponding bound validator.
     * @param errors error collector
     * @return the bound validator, or null on error
     */
    interfaces.NodeValidator getAsBoundClass( ErrorCollector errors );

    /**
     * Return the equivalent of this validator as an IData.
     * @param errors error collector
     * @return the IData form
     */
    IData getAsIData( ErrorCollector errors );
}
