package com.ralnoro.iquery.impl;

import com.ralnoro.iquery.util.Logger;

/**
 * Constants for some key system property names.
 *
 * These include new property names (values) used in IQ, and also some older ones used in QS/DS.
 * 
 */
public class IQSystemProperties {
    public static final String PROPERTY_WRITE_OLAP_STATEMENTS  =  "IQ.writeOLAPStatements";
    public static final String PROPERTY_WRITE_SAS_STATEMENTS  =  "IQ.writeSasStatements";
    public static final String PROPERTY_DELAY_QUERY_IN_SECONDS = "SAS.IQ.QueryDelaySeconds";
    public static final String PROPERTY_LOG_DATA_SELECTION_XML = "logIQDataSelection";
    public static final String PROPERTY_FORCE_READ_USING_DOM = "SAS.IQ.READ.MAPS.USING.DOM";
    
    // Information Map cache settings
    public static final String PROPERTY_INFOMAP_CACHE_IS_ACTIVE     = "sas.QueryServices.OMRInformationMapCache.isActive";
    public static final String PROPERTY_INFOMAP_CACHE_MAX_SIZE     = "sas.QueryServices.OMRInformationMapCache.maxEntries";
    public static final String PROPERTY_INFOMAP_CACHE_MAX_AGE_SEC  = "sas.QueryServices.OMRInformationMapCache.maxAgeSec";
    
    public static final String PROPERTY_INFOMAP_CACHE_MAX_WEIGHTED_SIZE = "sas.QueryServices.OMRInformationMapCache.maxSize";
    
    public static final String PROPERTY_MAXNUMBEROFCELLS  = "SAS.IQ.EmbeddedData.MaxNumberOfCells";

    private static final String DESIRED_PREFIX = "SASQueryServices.";
    
    
    public static final String PROPERTY_ALLOW_INNER_MODELS_TO_REFER_TO_EXTERNAL_MODELS = DESIRED_PREFIX + "AllowInnerIQModelsToReferToIQModelsInBITrees";
    
    public static final String PROPERTY_VERBOSE_LOGGING  = DESIRED_PREFIX + "VerboseLogging";
    public static final String PROPERTY_VERBOSE_PROC_COMMENTS  = DESIRED_PREFIX + "VerboseProcComments";
    

    public static final String PROPERTY_LOG_STARTING_LINE  = DESIRED_PREFIX + "sasLogStartingLine";
    public static final String PROPERTY_LOG_ENDING_LINE  = DESIRED_PREFIX + "sasLogEndingLine";
    public static final String PROPERTY_LOG_NUMBER_TO_READ  = DESIRED_PREFIX + "sasLogNumberToRead";
    public static final String PROPERTY_LOG_LINENUMBER_IS_PREPENDED = DESIRED_PREFIX + "sasLogAddLineNum";
    public static final String PROPERTY_LOG_LINETYPE_IS_PREPENDED = DESIRED_PREFIX + "sasLogAddLineType";
    public static final String PROPERTY_LOG_LINECC_IS_PREPENDED = DESIRED_PREFIX + "sasLogAddLineCarriageControl";

    public static final String PROPERTY_SAS_SUBMIT_ASYNC = DESIRED_PREFIX + "sasSubmitAsync";
    /**
     * Used by isSasSubmitAsync when the property is unset, so asynchronous submit is on by
     * default.
     */
    private static String ASYNC_DEFAULT = "true";
    /**
     * This field is neither final nor private, so any code can reassign it.
     */
    public static String VISUALTOTALS_VIA_UPDATE =  DESIRED_PREFIX + "sasVisualTotalsViaUpdate";

    public static final String PROPERTY_SAS_SUBMIT_TIMEOUT = DESIRED_PREFIX + "sasSubmitTimeout";
    public static final String PROPERTY_SAS_SUBMIT_INTERVAL = DESIRED_PREFIX + "sasSubmitInterval";
    
    /**
     * The property name does not match the constant name. The property string is what gets read.
     */
    public static final String PROPERTY_FORMATTING_DATA_WITH_INVALID_WIDTH_IS_ERROR = DESIRED_PREFIX + "sasDisablePutQ";
    public static final String PROPERTY_ENABLE_MACRO_EXEC_EXPRESSIONS = DESIRED_PREFIX + "EnableMacroExecOfExpressions";
    public static final String PROPERTY_USE_ALTERNATE_RELATIVE_DATE_SYNTAX = DESIRED_PREFIX + "AltRelDateSyntax";
    public static final String PROPERTY_USE_NWAY = DESIRED_PREFIX + "useNWAY";
    
    
    /**
     * @param property
     * @return true  if the property value has a value beginning with 'y' or 'Y' 
     *  else returns false
     */
    public static boolean isBooleanPropertyEnabled (String property) {
    	// Only a value starting with Y or y enables the flag. "yes" and "Y" are on, while "true",
    	// "1" and an unset property are all off.
    	boolean out = false;
    	String value = System.getProperty(property);
    	if (value != null) {
    		// "y" is a prefix of both "yes" and "Y".
    		if (value.toUpperCase().startsWith("Y")) {
    			out = true;
    		}
    	}
    	return out;
    }
    
    public static boolean isVerboseLoggingEnabled() {
        return isBooleanPropertyEnabled(PROPERTY_VERBOSE_LOGGING);
    }
    
    
    /**
     * @param contextHint
     * @return boolean value that is true if the system property is set to a value
     * beginning with Y or y, else returns false. If the system property is not set
     * then it returns the result of Logger.isInfoEnabled(contextHint).
     */
    static public boolean isVerboseProcCommentsEnabled(Object contextHint) {
    	// An explicit setting always overrides the logger. Any set value that does not start with
    	// Y turns comments off, even when info logging is enabled.
    	boolean out = false;
    	
        String value = System.getProperty(PROPERTY_VERBOSE_PROC_COMMENTS);
        if (value != null) {
            if (value.toUpperCase().startsWith("Y")) {
            	out = true;
            }
            else {
            	out = false;
            }
        	
        }
        else {
            out = Logger.isInfoEnabled(contextHint);      
        }
        return out;
    }
    

    /**
     * @param propertyName name of a property to check the value
     * @param defaultValue value used when the property is not set or is not an integer.
     * @return int value for the given property name
     */
    public static int getIntProperty (String propertyName, int defaultValue) {
    	// A value that fails to parse, such as "10s" or one beyond the int range, falls back to
    	// defaultValue and is logged at level 10000. The property is read again on every call.
    	int out = defaultValue;
    	try {
    		String propValue = System.getProperty(propertyName);
    		if (propValue != null) {
    			out = Integer.parseInt(propValue);
    		}
    	}
    	catch (NumberFormatException e) {
			// The Class object is loaded lazily and cached, and the enabled check runs before the
			// message is built.
			if (Logger.isEnabled(iqSystemPropertiesClass==null ? (iqSystemPropertiesClass = IQSystemProperties.loadClass("com.ralnoro.iquery.impl.IQSystemProperties")) : iqSystemPropertiesClass, 10000)) Logger.logMessage(10000, e.getMessage(), iqSystemPropertiesClass==null ? (iqSystemPropertiesClass = IQSystemProperties.loadClass("com.ralnoro.iquery.impl.IQSystemProperties")) : iqSystemPropertiesClass, e);
    	}
    	return out;
    }
    

    public static boolean isSasSubmitAsync() {
        // Boolean.valueOf accepts only "true" in any letter case. Anything else, including "yes",
        // turns async off. This differs from the Y-prefix rule used above.
        return Boolean.valueOf(System.getProperty(PROPERTY_SAS_SUBMIT_ASYNC, ASYNC_DEFAULT));
    }

        /**
         * Utility method to load classes.
         */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
	static Class iqSystemPropertiesClass;
}
