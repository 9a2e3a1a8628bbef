package com.ralnoro.iquery.strategies.sas.oma;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.DataItemImpl;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A utility class that contains methods for generating SAS code during the
 * IQModel SAS generation process.
 * <ul>
 * <li>Methods for generating formats, labels, quoted literals, a PUT function
 * call, SPDS-specific SQL reserved word checks and identifier validity checks.
 * </ul>
 */
public class GenerationUtil extends IQModelImplUtilities {

    private static final List _SAS_PREDEFINED_IDENTIFIERS = Arrays.asList(new String[]{
        "_N_", "_ERROR_","_CHARACTER_","_NUMERIC_","_ALL_","_NULL_","_DATA_","_LAST_"});

    private static final List _SDPS_SQL_RESERVED_WORDS = Arrays.asList(new String[]{
        "all","alter","and","any","append","as","asc","ascending","ascformatted",
        "async","begin","between","both","by","calculated","cascade","case",
        "char","character","class","clear","column","connect","connection",
        "contains","contents","copy","corr","corresponding","create","cross",
        "data","date","dec","decimal","default","delete","desc","descending",
        "describe","desformatted","dictionary","dimension","disconnect",
        "display","distinct","double","drop","dsorder","else","end","engname",
        "engopt","eq","except","execute","exists","false","fileopts","fileref",
        "float","for","format","from","full","ge","grant","group","gt",
        "having","in","index","indexes","informat","inner","input","insert",
        "int","integer","intersect","into","is","join","label","le","leading",
        "left","lib","libref","like","load","lower","lt","match","mddb",
        "missing","modify","natural","ne","no","not","notin","null","num",
        "numeric","on","operation","option","or","order","outer","output",
        "overlaps","partial","pgm","precision","privileges","public","real",
        "redirect","references","reset","restrict","revoke","right","select",
        "set","smallint","some","table","then","to","trailing","trim","true",
        "union","unique","unknown","update","upper","using","validate",
        "values","var","varchar","verbose","view","weight","when","where",
        "with","without","yes",
    });

    private static final String OLAP_INVALID_ID_CHARS = "'\"";

    /**
     * Constant for no language spec, to be used in conjunction with the 
     * identifier checking methods.
     */
    public static final int LANG_ID_UNSPECIFIED = 0;

    /**
     * Constant for "SAS SQL on real SAS tables", to be used in conjunction 
     * with the identifier checking methods.
     */
    public static final int LANG_ID_SAS_SQL_PROC = 1;

    /**
     * Constant for "SAS SQL on SPDS tables", to be used in conjunction 
     * with the identifier checking methods.
     */
    public static final int LANG_ID_SAS_SQL_SPDS = 2;

    /**
     * Constant for SAS MDX, to be used in conjunction 
     * with the identifier checking methods.
     */
    public static final int LANG_ID_SAS_MDX      = 3;

    
    /**
     * Generates an appropriate SAS format string for the provided 
     * <code>DataItem</code>.
     *
     * @param   dataItem        the <code>DataItem</code> for which to 
     *                          generate a formatting string.
     * @return                  the SAS format <code>String</code>.
     * @throws  GenerationException   if the type could not be determined
     */
    public static String generateFormat(DataItem dataItem) throws GenerationException {
        String format = dataItem.getFormat();
        // A null or blank format always falls back to the type-based default; a present format is
        // kept only if it still suits the item's type.
        if ( ! hasAFormatString(format) ) {                
            format = generateDefaultFormat(dataItem);
        }
        else {
            boolean genFormatBasedOnType = isGeneratedFormatForTypeNeeded(dataItem);
            if ( genFormatBasedOnType )
                format = generateDefaultFormat(dataItem);
        }

        return format;
    }


    /**
     * Generates an appropriate SAS format string for the provided 
     * <code>DataItem</code>. If the data item has no format string, its 
     * own (possibly null or blank) format is returned unchanged.
     *
     * @param   dataItem        the <code>DataItem</code> for which to 
     *                          generate a formatting string.
     * @return                  the SAS format <code>String</code>.
     */
    public static String generateFormatOrNull(DataItem dataItem) {
        String format = dataItem.getFormat();
        // Unlike generateFormat, a null or blank format is returned as is instead of being
        // replaced by a default.
        if ( hasAFormatString(format) ) {                
            boolean genFormatBasedOnType = isGeneratedFormatForTypeNeeded(dataItem);
            if ( genFormatBasedOnType )
                format = generateDefaultFormat(dataItem);
        }
        return format;
    }


    public static String generateFormatEqStatement(DataItem dataItem) {
        StringBuffer code = new StringBuffer();
        String format = generateFormatOrNull(dataItem);
        // An empty string is returned when no usable format exists, so callers can append the
        // result unconditionally.
        if ( hasAFormatString(format) ) {
            code.append("format=");
            code.append(format);
        }
        return code.toString();
    }


    public static String generateLabelEqStatement(DataItem dataItem) {
        StringBuffer code = new StringBuffer();
        String label = dataItem.getLabel();
        // A missing label still produces label='' so the statement is always emitted.
        if ( label == null )
            label = "";
        
        code.append("label=");
        code.append(generateQuotedLiteral(label));
        return code.toString();
    }


    public static String generateQuotedLiteral(String s) {
        StringBuffer result = new StringBuffer();        

        result.append("'");
        // Doubling embedded quotes keeps the literal closed only at the final quote: it's becomes
        // 'it''s'. A null argument throws here, so callers pass "" instead.
        s = s.replaceAll("'", "''");
        result.append(s);
        result.append("'");
        return result.toString();
    }


    /**
     * Generates the SAS 'PUT' function to be used for formatting the given 
     * text.  The returned PUT function will use the proper formatted value 
     * mechanism, depending on what the server supports.
     *
     * @param   sourceText     the text to be formatted
     * @param   formatName     the format (with optional suffix) to use to 
     *                         format the text
     * @return                 the SAS PUT function to format the text
     */
    public static String generatePut(BusinessModel model, String sourceText, 
        String formatName) throws GenerationException {
        
        ServerProperties serverProps = null;
        try {
            serverProps = model.getServerProperties();
        } 
        catch (MetadataException e) {
            throw new GenerationException(e, null);
        }
        return generatePut(serverProps, sourceText, formatName);
    }


    /**
     * Generates the SAS 'PUT' function to be used for formatting the given 
     * text, using an implementation by default that respects the "property" 
     * (system property) SASQueryServices.sasDisablePutQ, which can be used 
     * to indicate that PUT (not PUT_Q) should be generated.
     *
     * @param   sourceText     the text to be formatted
     * @param   formatName     the format (with optional suffix) to use to 
     *                         format the text
     * @return                 the SAS PUT function to format the text
     */
    public static String generatePut(ServerProperties serverProps, 
        String sourceText, String formatName) {

        // Boolean.getBoolean is true only when the system property is set to "true" ignoring case;
        // unset or any other value keeps PUT_Q enabled.
        boolean disablePutQ = Boolean.getBoolean("SASQueryServices.sasDisablePutQ");
        return generatePut(serverProps, sourceText, formatName, ! disablePutQ);

    }


    /**
     * Generates the SAS 'PUT' function to be used for formatting the given 
     * text.  The returned PUT function will use the proper formatted value 
     * mechanism, depending on what the server supports.
     *
     * @param   sourceText     the text to be formatted
     * @param   formatName     the format (with optional suffix) to use to 
     *                         format the text
     * @param   usePutQ        if true, generate PUT_Q, not PUT
     * @return                 the SAS PUT function to format the text
     */
    public static String generatePut(ServerProperties serverProps, 
        String sourceText, String formatName, boolean usePutQ) {
        String result = sourceText;

        // A null server properties object, or a server lacking the function, falls through to the
        // hand-built call below rather than failing.
        Function overman = (serverProps == null) ? null : 
            (usePutQ) ?
                serverProps.getFunctionByNameID(FunctionNameID.PUT_Q) :
                serverProps.getFunctionByNameID(FunctionNameID.PUT);

        if ( overman != null ) {
            Object[] insertText = { sourceText, formatName };
            String syntaxTemplate = overman.getSyntaxTemplateFor(2);

            // The server template is filled positionally: {0} is the source text and {1} the
            // format name, so the argument order here must match the template returned for two
            // arguments.
            result = MessageFormat.format(syntaxTemplate, insertText);
        }
        else {
            // No server function for PUT / PUT_Q: build the call by hand.
            StringBuffer wingIt = new StringBuffer();
            // With PUT_Q the format is prefixed by "? ", giving for example PUT(x,? DOLLAR8.)
            // instead of PUT(x, DOLLAR8.); the same PUT name is used in both cases.
            wingIt.append("PUT(").append(sourceText).append(',')
                .append(usePutQ ? "? " : " ")
                .append(formatName).append(')');

            result = wingIt.toString();
        }
        return result;
    }


    public static String[] getReservedWords(int languageID) {
        String[] values = null;

        switch ( languageID ) {
          case LANG_ID_SAS_SQL_SPDS:
            // A fresh array is returned on each call, so callers may change it without affecting
            // the shared list. Languages other than SPDS get an empty array.
            values = (String[])_SDPS_SQL_RESERVED_WORDS.toArray(
                new String[_SDPS_SQL_RESERVED_WORDS.size()]);
            break;

          default:
            values = new String[] {};
            break;
        }

        return values;
    }


    public static boolean isValidIdentifierLength(String identifier, 
        int languageID) {
        boolean valid = true;

        if ( identifier == null ) {
            valid = false;
        }
        else {
            int len = identifier.length();
            switch ( languageID ) {
              case LANG_ID_SAS_MDX:
                // MDX names allow 1 to 30 characters; all other languages allow 1 to 32. The empty
                // string is invalid for every language.
                valid = ( len > 0 && len <= 30 );
                break;

              default:
                valid = ( len > 0 && len <= 32 );
                break;
            }
        }
        return valid;
    }


    public static boolean isPredefinedIdentifier(String identifier, 
        int languageID) {
        boolean isReserved = false;

        if ( identifier != null ) {
            switch ( languageID ) {
              case LANG_ID_SAS_MDX:
                break;
              default:
                // Comparison is against the upper-cased name, so _n_ and _N_ are both predefined.
                // MDX has no predefined names.
                if ( _SAS_PREDEFINED_IDENTIFIERS.contains(identifier.toUpperCase()) )
                    isReserved = true;
                break;
            }
        }
        return isReserved;
    }


    public static boolean isValidIdentifierText(String identifier, 
        int languageID) {

        boolean valid = true;

        if ( identifier == null ) {
            valid = false;
        }
        else {
            switch ( languageID ) {
              case LANG_ID_SAS_MDX:
                for ( int i = 0; i < identifier.length(); i++ ) {
                    char ch = identifier.charAt(i);
                    // MDX names are rejected for either quote character, any ISO control character
                    // or any whitespace; any other character, including punctuation, is accepted.
                    if ( OLAP_INVALID_ID_CHARS.indexOf(ch) != -1 ||
                         Character.isISOControl(ch) ||
                         Character.isWhitespace(ch) ) {
                        valid = false;
                        break;
                    }
                }
                break;

              case LANG_ID_SAS_SQL_PROC:
              case LANG_ID_SAS_SQL_SPDS:
              default:
                boolean simpleIdentifierName = isSimpleIdentifierName(identifier);
                if ( ! simpleIdentifierName ) {
                    // Need to escape.
                    if ( languageID == LANG_ID_SAS_SQL_SPDS ) {
                        // SPDS identifiers cannot be escaped here.
                        valid = false;
                        // This break leaves the switch at once, so no character scan runs for
                        // SPDS.
                        break;
                    }
                    else {
                        // Must not contain control characters other than 
                        // SO, SI and NUL.
                        for ( int i = 0; i < identifier.length(); i++ ) {
                            char ch = identifier.charAt(i);
                            // Values below a space are control characters; SO (14), SI (15) and
                            // NUL (0) are the only ones tolerated in an escaped name.
                            if ( ch < ' ' && ch != 14 && ch != 15 && ch != 0 ) {
                                valid = false;
                                break;
                            }
                        }
                    }
                }
                break;
        
            }            
        }
        return valid;
    }


    public static boolean isSimpleIdentifierName(String identifier) {
        // Matches a name whose first character is a word character but not a digit, followed only
        // by word characters; "a1" and "_x" pass, "1a", "a-b" and the empty string fail. A null
        // identifier throws here.
        boolean simpleIdentifierName = identifier.matches("[\\w&&\\D][\\w]*");
        return simpleIdentifierName;
    }


    public static boolean isValidIdentifierName(String identifier, 
            int languageID) {

        // Length and predefined checks run first so that the text scan only sees non-null names of
        // allowed length.
        boolean valid = isValidIdentifierLength(identifier, languageID) && 
            ! isPredefinedIdentifier(identifier, languageID);

        if (valid)
            valid = isValidIdentifierText(identifier, languageID);

        return(valid);
    }


    /**
     * Gets whether a SAS library is an SPDS library.
     * If the library is unresolved or preassigned, false is returned.
     *
     * @param   sasLibrary     the library object
     * @return                 true if the library points to SPDS data, false 
     *                         otherwise 
     *
     */
    public static boolean isSPDS(SASLibrary sasLibrary) throws MetadataException {
        boolean isSPDS = false;

        if ( ! sasLibrary.isUnresolved() && ! sasLibrary.isPreassigned() ) {
            // Called only for resolved, non-preassigned libraries, so the engine is read only
            // where it is expected; comparison is case-insensitive.
            String engineName = sasLibrary.getEngine().toUpperCase();    
            if (engineName.equals("SASSPDS"))
                isSPDS = true;
        }
        return isSPDS;
    }


    /**
     * Determine whether a given ExpressionInterface references SPDS tables.
     *
     * @param   expression     the ExpressionInterface to examine.
     * @return                 indicates whether the Expression references 
     *                         SPDS tables.
     *
     */
    public static boolean isSPDS(final ExpressionInterface expression) throws MetadataException {

        List qcolumns = null;
        boolean isSPDS = false;

        // The second argument is passed as a search depth limit of 65535.
        qcolumns = expression.getResources(QualifiedColumn.class, 65535);

        // An expression that is itself a qualified column is added to the list so that a bare
        // column is checked too; this requires the returned list to accept additions.
        if ( expression instanceof QualifiedColumn )
            qcolumns.add(expression);        

        for ( Iterator iter = qcolumns.iterator(); iter.hasNext(); ) {
            QualifiedColumn qcolumn = (QualifiedColumn)iter.next();
            // Unresolved columns and columns without a data source are skipped and cannot make the
            // result true.
            if ( qcolumn.isUnresolved() )
                continue;

            DataSourceTable dstable = qcolumn.getDataSource();
            if ( dstable == null )
                continue;

            AccessPathToRelationalData path = dstable.getAccessPath();
            RelationalSchema accessingSchema = path.getRelationalSchema();

            // Only columns reached through a SAS library can count as SPDS; other schema types are
            // ignored.
            if ( ! (accessingSchema instanceof SASLibrary) )
                continue;

            SASLibrary sasLibrary = (SASLibrary)accessingSchema;                
            // The loop stops at the first SPDS column, since one is enough.
            if ( isSPDS(sasLibrary) ) {
                isSPDS = true;
                break;
            }
        }
        return isSPDS;
    }


    public static boolean needsEscaping(String identifier, int langID) {
        boolean needsEscaping = false;

        if ( identifier != null ) {
            // For SPDS only reserved words trigger escaping, compared ignoring case; other
            // non-simple names are not escaped because isValidIdentifierText rejects them for
            // SPDS.
            if ( langID == LANG_ID_SAS_SQL_SPDS ) {
                String[] reservedWords = getReservedWords(langID);
                for ( int i = 0; i < reservedWords.length; i++ ) {
                    if ( identifier.equalsIgnoreCase(reservedWords[i]) ) {
                        needsEscaping = true;
                        break;
                    }
                }
            }
            else {
                // Non-SPDS languages escape any name that is not a simple name, using the same
                // pattern as isSimpleIdentifierName.
                needsEscaping = ! identifier.matches("[\\w&&\\D][\\w]*");
            }
        }
        return needsEscaping;

    }


    public static String generateEscapedIdentifier(String identifier, 
            int langID) {

        StringBuffer result = new StringBuffer();

        // SPDS uses a leading backslash; otherwise a SAS name literal 
        // ('...'n) is generated.
        boolean useBackslash = ( langID == LANG_ID_SAS_SQL_SPDS );

        if ( useBackslash ) {
            // The backslash form does not quote or double anything inside the identifier.
            result.append('\\').append(identifier);
        }
        else {
            String identifierQuoteStart = "'";
            String identifierQuoteEnd   = "'n";

            // The quote string is used as a regular expression; a single quote has no special
            // meaning there, so each ' becomes '' and O'Neil yields 'O''Neil'n.
            String escaped = identifier.replaceAll(
                identifierQuoteStart, 
                new StringBuffer().append(identifierQuoteStart)
                    .append(identifierQuoteStart).toString());

            result.append(identifierQuoteStart)
                .append(escaped).append(identifierQuoteEnd);
        }

        return result.toString();
    }


    //
    // private helpers
    //

    /**
     * Determines whether a format based on the data item's type must be 
     * generated instead of its own format.
     */
    private static boolean isGeneratedFormatForTypeNeeded(DataItem item) {

        boolean genFormatBasedOnType = false;
        String format = item.getFormat();

        ExpressionInterface expression; 
        DataItemActionType usage; 
        Function aggregationFunction;

        try {
            expression = item.getExpression();
            usage = item.getUsage();
            aggregationFunction = item.getAggregationType(); 
        }
        catch (MetadataUnresolvedException e) {
            return(genFormatBasedOnType);
        }

        boolean valid = DataItemImpl.isValidFormatForType(format, expression, 
            usage, aggregationFunction);

        if ( ! valid ) {
            // If the DataItem has a claimed format string but the format 
            // is not valid for its expression type, then regenerate 
            // rather than use the claimed format.
            genFormatBasedOnType = true;
        }
        else if ( item instanceof DataItemReference ) {
            DataItemReference dir = (DataItemReference)item;

            // A modified aggregation type that changes the expression type 
            // makes the claimed format unsuitable.
            boolean typeChanged = isTypeChanged(expression, usage, 
                aggregationFunction);

            // For a reference, a valid format is still replaced when its aggregation was modified
            // and that changes the resulting expression type.
            if ( dir.isAggregationTypeModified() && typeChanged )
                genFormatBasedOnType = true;
        }

        return(genFormatBasedOnType);
    }



    public static boolean isTypeChanged(ExpressionInterface expression, 
            DataItemActionType curUsage, Function aggregationFunction) {

        boolean typeChanged = false;

        // usage
        DataItemActionType oldUsage = DataItemActionType.USAGE_AGGREGATE;
        if ( curUsage == DataItemActionType.USAGE_AGGREGATE )
            oldUsage = DataItemActionType.USAGE_DETAIL;

        int oldType, newType;
        try {
            oldType = 
                getExpressionTypeFactoringInAggregation(
                    expression, oldUsage, aggregationFunction);
            newType = 
                getExpressionTypeFactoringInAggregation(
                    expression, curUsage, aggregationFunction);
        }
        catch (MetadataUnresolvedException e) {
            return(typeChanged);
        }
        if ( oldType != newType )
            typeChanged = true;
        return(typeChanged);
    }



    private static boolean hasAFormatString(String format) {
        
        boolean hasFormat = false;
        // Whitespace-only strings count as having no format.
        if ( (format != null) && ! (format.trim().equals("")) )
            hasFormat = true;
        return hasFormat;
    }


}
