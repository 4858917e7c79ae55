/*
 * Defines extractors that pull one field's value out of a ParsedElement during parsing and write a
 * value back through a Composer when building output. NthFieldExtractor reads a child by index.
 * IDNodeExtractor and CompositeExtractor extend it: the first wraps values in an IData under
 * "code", and the second extracts a whole nested node through ParseStatus. FixedPosExtractor
 * slices the raw text by character offset and length, and FixedValueExtractor wraps another
 * extractor, substituting a default when the result is null or blank. Each extractor saves and
 * restores its settings as IData through getIData/setIData, and toString builds text from the
 * message keys declared here.
 */
package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

/**
 * @exclude
 *
 * This class implement the various types of NodeExtractors
 * contained in a NodeUsage.  Currently, there are five
 * types of extractor:
 * 
 *      FixedPosExtractor used in character fields.  It extracts
 *              data starting at a fixed offset.  It is on of
 *              the less desirable extractors since it does not
 *              allow the start of a field to change.  Only the
 *              length of the field can change.
 * 
 *      NthFieldExtractor used in delimited or tagged fields.
 *              this extractor looks at the nth delimited string
 *              /tagged string to find the data.  This is the
 *              most common type of field extractor.
 * 
 *      IDNodeExtractor reads the nth field like NthFieldExtractor
 *              and wraps the value in an IData under the key
 *              "code".
 * 
 *      FixedValueExtractor is used to return a fixed value
 *              when its base extractor yields no data.
 * 
 *      CompositeExtractor references a contained composite
 *              node located at the nth field.
 *
 */

public interface NodeExtractorImpl {
    /**
     * Shared prefix for this group of message keys; each constant below appends its own suffix and
     * is resolved through Util.getMessage or Util.getBasicMessage.
     */
    public static final String NODE_EXTRACT_KEY         = "000008.";
    public static final String MSG_INVALID_COMP_EXTRACTOR = NODE_EXTRACT_KEY + "000000";
    public static final String FIXED_VAL_TO_STRING      = NODE_EXTRACT_KEY + "000001";
    public static final String COMPOSITE_TO_STRING      = NODE_EXTRACT_KEY + "000002";
    public static final String ID_TO_STRING             = NODE_EXTRACT_KEY + "000003";
    public static final String NTH_FLD_TO_STRING        = NODE_EXTRACT_KEY + "000004";
    public static final String FIXED_TO_STRING          = NODE_EXTRACT_KEY + "000005";
    public static final String MSG_INVALID_INDEX        = NODE_EXTRACT_KEY + "000006";
    public static final String FIXED_TO_STRING_INFINITE = NODE_EXTRACT_KEY + "000007";

/**
 * Delegates parsing, wrapping and composing to _base, and replaces a null or whitespace-only value
 * with _fValue in both directions. _base must be set before any of those calls or toString,
 * because none of them check it for null.
 */
public static class FixedValueExtractor implements interfaces.NodeExtractor {
    protected String _fValue;
    protected interfaces.NodeExtractor _base;
    
    /**
     * Keys used by getIData and setIData; the two methods must agree on them for a saved extractor
     * to restore.
     */
    public static final String IDATA_KEY_FIXED_VALUE = "FixedValue";
    public static final String IDATA_KEY_BASE        = "BaseExtractor";
   
    /**
     * Leaves both fields null, so setIData or the setters must supply them before use.
     */
    public FixedValueExtractor() {
    }

    
    public FixedValueExtractor(String value, interfaces.NodeExtractor base) {
        _fValue = value;
        _base = base;
    } 

    public String getFixedValue() {
        return _fValue;
    }

    public interfaces.NodeExtractor getBaseExtractor() {
        return _base;
    }

    public void setFixedValue(String value) {
        _fValue = value;
	}
    
    public void setBaseExtractor(interfaces.NodeExtractor base) {
        _base = base;
    }
    
    /**
     * For example, if the base returns "   ", trim() leaves length 0 and _fValue is returned
     * instead. A non-null value that is not a String, such as an IData, passes through unchanged.
     */
    public Object getRawElement(ParsedElement element, ParseStatus parseStatus, ErrorTracker errorTracker) {
        Object retval = _base.getRawElement(element, parseStatus, errorTracker);
        if (retval == null || (retval instanceof String && ((String)retval).trim().length() == 0)) {
            retval = _fValue;
        }
        return retval;
    }

    public Object getWrappedElement(Object element) {
        return _base.getWrappedElement(element);
    }

    /**
     * Applies the same substitution before composing, so a missing value is written out as the
     * fixed value.
     */
    public void compose(Object obj, Composer composer) {
        if (obj == null || (obj instanceof String && ((String)obj).trim().length() == 0)) {
            obj = _fValue;
        }
        _base.compose(obj, composer);
    }

    public void setNodeUsage(NodeUsage nodeUsage) {
        // Nothing to do
    }

    /**
     * Stores the base extractor object itself, not its IData, under IDATA_KEY_BASE; setIData casts
     * it straight back to a NodeExtractor.
     */
    public IData getIData() {
        return IDataFactory.create(new Object[][] {{IDATA_KEY_FIXED_VALUE, _fValue}, {IDATA_KEY_BASE, _base}});
    }

    /**
     * A key that is absent leaves the matching field unchanged.
     */
    public void setIData(IData data) {
        IDataCursor cur = data.getCursor();
        if (cur.first(IDATA_KEY_FIXED_VALUE)) {
            _fValue = (String)cur.getValue();
        }
        if (cur.first(IDATA_KEY_BASE)) {
            _base = (interfaces.NodeExtractor)cur.getValue();
        }
        
        cur.destroy();
    }
    
    public String toString() {
        return Util.getBasicMessage(FIXED_VAL_TO_STRING, new Object[] { _fValue, _base.toString()});
    }

    /**
     * Returns -1 rather than the base extractor's index.
     */
    public int getFieldIndex() {
        return -1;
    }
    
}

/**
 * Uses the inherited field index, but parses the child at that index as a complete nested node
 * described by the parent NodeUsage. setNodeUsage or setParentNodeUsage must be called before
 * getRawElement, which throws when no usage is set.
 */
public static class CompositeExtractor extends NthFieldExtractor {
    protected NodeUsage _parentNodeUsage;

    public CompositeExtractor() {
    }

    public CompositeExtractor(int fieldIndex) {
        super(fieldIndex);
    }


    public NodeUsage getParentUsage() {
        return _parentNodeUsage;
    }
    
    public void setParentNodeUsage(NodeUsage usage) {
        _parentNodeUsage = usage;
    }

    public String toString() {
        return Util.getBasicMessage(COMPOSITE_TO_STRING, new Object[] { new Integer(_fieldIndex)});
    }

    /**
     * getRawElement already returns an IData, so no extra wrapping is applied.
     */
    public Object getWrappedElement(Object element) {
        return element;
    }

    /**
     * Only a Composer is written as the nested content; any other value, including an IData,
     * writes a null composite at the index.
     */
    public void compose(Object obj, Composer composer) {
        if (obj instanceof Composer) {
            composer.put((Composer)obj, _fieldIndex);
        }
        else {
            composer.put((Composer)null, _fieldIndex);
        }
    }

    /**
     * Returns null with no errors when the element is null or the index falls outside its
     * children.
     */
    public Object getRawElement(ParsedElement element, ParseStatus parseStatus, ErrorTracker errorTracker) {
        IData retval = null;
        if (_parentNodeUsage == null) {
            throw new RuntimeException(Util.getMessage(MSG_INVALID_COMP_EXTRACTOR));
        }
        if (element != null && _fieldIndex >= 0 && _fieldIndex < element.getChildCount()) {
            ParsedElement value = element.get(_fieldIndex);
            NodeDefinition def = null;
			try {
				// The definition is looked up through the usage each time this runs; a null result
				// is an exception rather than a recorded parse error.
				def = _parentNodeUsage.getRelatedNode();
				if (def == null) {
					throw new RuntimeException("Could not find find definition for Composite: " + _parentNodeUsage.getKey());
				}
				ExistanceCheck check = new ExistanceCheck();
				// Passes the ExistanceCheck so that the validator below can inspect what the
				// nested extraction found.
				retval = parseStatus.extractElements(value, errorTracker, def, check, _parentNodeUsage.getMaxOccur());
				if (retval == null) {
					// With nothing extracted, the tracker's running errors are cleared, including
					// any recorded during the nested attempt.
					errorTracker.clearRunningErrors();
				}
				else {
                    // Marks the result as a composite by inserting "@composite" = "yes" ahead of
                    // its first entry.
                    IDataCursor cur = retval.getCursor();
                    cur.first();
                    cur.insertBefore("@composite", "yes");
                    cur.destroy();
				}
				// Validation runs whether or not anything was extracted.
				interfaces.NodeValidator validator = def.getValidator();
				if (validator != null) {
					ParseError error = validator.validate(check, parseStatus);
					if (error != null) {
						error.setRef(_parentNodeUsage.getKey(), _parentNodeUsage.getName());
						// The error's position is this composite's index within the parent
						// element.
						error.setPosition(_fieldIndex);
						errorTracker.addRunningError(error);
					}
				}
			}
			catch (StorageException e) {
				ParseError error = new ParseError();
				error.setRef(_parentNodeUsage.getKey(), _parentNodeUsage.getName());
				error.setErrorCode((short) 11);
				errorTracker.addRunningError(error);
			}
        }
        return retval;
    }
    
    public void setNodeUsage(NodeUsage nodeUsage) {
        _parentNodeUsage = nodeUsage;
    }

    public int getFieldIndex() {
        return _fieldIndex;
    }    
}


/**
 * Parses exactly as NthFieldExtractor, but wraps each value as an IData of the form {"code":
 * value}; compose unwraps the same shape.
 */
public static class IDNodeExtractor extends NthFieldExtractor {
    public IDNodeExtractor() {}

    public IDNodeExtractor(int fieldIndex) {
        super(fieldIndex);
    }


    public Object getWrappedElement(Object element) {
        return IDataFactory.create(new Object[][]{{"code", element}});
    }

    /**
     * When the IData's "code" is a String[], it is handed to putImpl unchanged; otherwise it is
     * cast to String and composed normally. A bare String is written only when
     * Config.like46Extractors() is true; any other input, including null, writes nothing.
     */
    public void compose(Object obj, Composer composer) {
        if (obj instanceof IData) {
            IData data = (IData)obj;
            Object object = ValuesEmulator.get(data, "code");
            if (object instanceof String[]) {
            	composer.putImpl(object, _fieldIndex);
            }
            else {
                super.compose((String)object, composer);
            }
        	
        }
        else if (Config.like46Extractors() && obj instanceof String) {
    		super.compose(obj, composer);
        }
    }

    public String toString() {
        return Util.getBasicMessage(ID_TO_STRING, new Object[] { new Integer(_fieldIndex)});
    }
}

/**
 * Reads the child at a fixed index of a delimited or tagged element and writes a value back at
 * that same index.
 */
public static class NthFieldExtractor implements interfaces.NodeExtractor {
    public static final String INDEX_KEY  = "FieldNum";

    /**
     * Package-private, so the subclasses read it directly. The no-arg constructor leaves it at 0,
     * and setFieldIndex skips the negative check that the constructor performs.
     */
    int _fieldIndex;

    public NthFieldExtractor() {
    }
    
    public NthFieldExtractor(int fieldIndex) {
        if (fieldIndex < 0) {
            throw new RuntimeException(Util.getMessage(MSG_INVALID_INDEX, new Object[] { new Integer(fieldIndex) }));
        }
        _fieldIndex = fieldIndex;
	}

    public int getFieldIndex() {
        return _fieldIndex;
	}

    
    public void setFieldIndex(int fIndex) {
      _fieldIndex = fIndex;
	}
    
    public Object getWrappedElement(Object element) {
        return element;
    }

    public Object getRawElement(ParsedElement element, ParseStatus parseStatus, ErrorTracker errorTracker) {
        String retval = null;
        if (element != null && _fieldIndex >= 0 && _fieldIndex < element.getChildCount()) {
        	// Subfield checks run only when both validate() and checkFields() are true.
        	if (parseStatus.validate()) {
                if (parseStatus.checkFields()) {
            	// Check for delimiters in the single field
                    ParsedElement e = element.get(_fieldIndex);
                    int childSize = e.getChildCount();
                    // An absent property defaults to "false", which reports the subfields as
                    // errors.
                    String allowSubfieldDelimiter = Config.getProperty("allowSubfieldDelimiterInNonCompositeField", "false"); 
                    if ("false".equals(allowSubfieldDelimiter)) {
                    	// Every subfield after the first is reported as error code 3 with its
                    	// subfield index. For example, a field with three subfields yields errors
                    	// for i = 1 and i = 2, and parsing still returns the field string.
                    	for (int i = 1; i < childSize; i++) {
                    		ParseError error = new ParseError(i, (short) 3);
                    		error.setBadData(e.getFieldString(i, false));
                    		errorTracker.addRunningError(error);
                    	}
                    }
            	}
        	}
            retval = element.getFieldString(_fieldIndex, true);
        }
        // An empty string becomes null, so callers such as FixedValueExtractor see the field as
        // missing.
        if (retval != null && retval.length() == 0) {
            retval = null;
        }
        return retval;
    }

    public void compose(Object obj, Composer composer) {
        if (obj instanceof String) {
            composer.put((String)obj, _fieldIndex);
        }
        else if (Config.like46Extractors() && obj instanceof IData) {
            Object code = ValuesEmulator.get((IData)obj,"code");
            if (code instanceof String) {
                composer.put((String)code, _fieldIndex);
            }
            else {
                composer.put((String)null, _fieldIndex);
            }
        }
        else {
            composer.put((String)null, _fieldIndex);
        }
    }
    
    public void setNodeUsage(NodeUsage nodeUsage) {
        // Nothing to do.
    }

    /**
     * A missing key keeps the current index. A value that is not numeric throws
     * NumberFormatException, and the cursor is destroyed in finally either way.
     */
    public void setIData(IData data) {
        if (data != null) {
            IDataCursor cur = data.getCursor();
            try {
                if (cur.first(INDEX_KEY)) {
                    _fieldIndex = Integer.parseInt((String)cur.getValue());
                }
            }
            finally {
                cur.destroy();
            }
        }
    }
    
    /**
     * Stores the index as a decimal string, the form that setIData parses back.
     */
    public IData getIData() {
        IData retval = IDataFactory.create();
        IDataCursor cur = retval.getCursor();
        cur.insertAfter(INDEX_KEY, String.valueOf(_fieldIndex));
        cur.destroy();
        return retval;
    }

    public String toString() {
        return Util.getBasicMessage(NTH_FLD_TO_STRING, new Object[] { new Integer(_fieldIndex)});
    }
    
}


/**
 * Extracts the characters from _offset up to _offset + _len of the element's raw text; a negative
 * length means everything from the offset to the end.
 */
public static class FixedPosExtractor implements interfaces.NodeExtractor {
    public static final String OFFSET_KEY = "Offset";
    public static final String LENGTH_KEY = "Length";

    int _offset; 
    int _len;  
    /**
     * Recomputed by the constructor, both setters and setIData; getRawElement computes its own
     * total instead of reading this field.
     */
    int _tot;  // sum of offset and length
   
    public FixedPosExtractor() {
    }

    /**
     * Only the offset is checked, because a negative length is meaningful here.
     */
    public FixedPosExtractor(int offset, int len) {
        if (offset < 0) {
            throw new RuntimeException(Util.getMessage(MSG_INVALID_INDEX, new Object[] { new Integer(offset)}));
        }
        _offset = offset;
        _len = len;   
        computeTotal();    
    }

    public void setOffset(int offset) {
        _offset = offset;
        computeTotal();
    }
    
    public void setLength(int length) {
        _len = length;
        computeTotal();
    }

    private void computeTotal() {
        _tot = _offset + _len;
    }
    
    public Object getWrappedElement(Object element) {
        return element;
    }

    /**
     * Writes by offset and length; any value that is not a String writes null over that range.
     */
    public void compose(Object obj, Composer composer) {
        if (obj instanceof String) {
            composer.put((String)obj, _offset, _len);
        }
        else {
            composer.put((String)null, _offset, _len);
        }
    }
    
    /**
     * Example: offset 5, length 3, raw size 10 gives total 8 and the characters 5 to 8. With a raw
     * size of 6, the total exceeds the size, so the slice is cut at 6. With offset 10 and size 10,
     * the method returns null. With length -1, the total becomes the raw size.
     */
    public Object getRawElement(ParsedElement element, ParseStatus parseStatus, ErrorTracker errorTracker) {
        String retval = null;
        int total = _offset+_len;
        if (element != null) {
            int length = element.getRawSize();
            if (_len < 0) {
                total = length;
            }
            if (_offset < length) {
                if (length >= total) { 
                    retval = element.getFieldString(_offset, total);
                }
                else {
                    retval = element.getFieldString(_offset, length);
                }
            }
        }
        return retval;
    }

    public void setNodeUsage(NodeUsage nodeUsage) {
        // Nothing to do
    }    

    public int  getOffset() {
        return _offset;
    }

    public int getLength() {
        return _len;
    }

    public void setIData(IData data) {
        if (data != null) {
            IDataCursor cur = data.getCursor();
            try {
                if (cur.first(OFFSET_KEY)) {
                    _offset = Integer.parseInt((String)cur.getValue());
                }
                if (cur.first(LENGTH_KEY)) {
                    _len = Integer.parseInt((String)cur.getValue());
                }
                // Runs after both keys are read, so _tot reflects whichever values were loaded.
                computeTotal();
            }
            finally {
                cur.destroy();
            }
        }
    }

    public IData getIData() {
        IData retval = IDataFactory.create();
        IDataCursor cur = retval.getCursor();
        cur.insertAfter(OFFSET_KEY, String.valueOf(_offset));
        cur.insertAfter(LENGTH_KEY, String.valueOf(_len));
        cur.destroy();
        return retval;
    }


    public String toString() {
        // A negative length uses the open-ended message, which takes only the offset; otherwise
        // the message shows the start and end positions.
        if (_len < 0) {
            return Util.getBasicMessage(FIXED_TO_STRING_INFINITE, new Object[] { 
                       new Integer(_offset)});
        }
        return Util.getBasicMessage(FIXED_TO_STRING, new Object[] { 
                   new Integer(_offset),
                   new Integer(_offset+_len)
               });
    }
    

    /**
     * Returns -1 because this extractor works by character position rather than by field index.
     */
    public int getFieldIndex() {
        return -1;
    }
    
}
}
