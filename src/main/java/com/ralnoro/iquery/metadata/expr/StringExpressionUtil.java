/*
 * Converts between expressions and strings: newExpression checks relational text against the
 * grammar and builds a resource aware expression that resolves the names, while the private text
 * method walks an expression tree and writes either the text form or the readable form. The text
 * method dispatches on the expression's class, hands conditions to conditionText, and converts
 * each part by calling itself again. Constants and time values in readable text are formatted with
 * server formats through getSASFormat and format, in the locale kept on the single shared
 * instance.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.AbstractBase;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParseError;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.TokenError;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.text.SASDateTimeFormat;
import com.ralnoro.text.SASFormat;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Makes expressions from text and gives the text of expressions: the text form, which names
 * resources between double angle brackets and can be made into an expression again, and the
 * readable form, which names data items by their labels and formats constant values.
 */
public class StringExpressionUtil {

    /**
     * One shared instance, so a locale set through setFormatLocale applies to every caller of
     * getInstance.
     */
    private static final StringExpressionUtil INSTANCE = new StringExpressionUtil();

    private Locale _formatLocale = Locale.getDefault();

    protected StringExpressionUtil() {
    }

    public static StringExpressionUtil getInstance() {
        return INSTANCE;
    }

    /** The locale in which readable text formats values. */
    public Locale getFormatLocale() {
        return _formatLocale;
    }

    public void setFormatLocale(Locale locale) {
        // Null resets the locale to the platform's default.
        _formatLocale = (locale == null) ? Locale.getDefault() : locale;
    }

    /** The server's format that shows values of a type: DATE9. for dates, TIME8. for times, DATETIME18. for timestamps, BEST12. for numbers, $80. otherwise. */
    public static String getDefaultSASFormatText(int expressionType) {
        switch (expressionType) {
        case 2:
            return "BEST12.";
        case 4:
            return "DATE9.";
        case 5:
            return "TIME8.";
        case 6:
            return "DATETIME18.";
        default:
            return "$80.";
        }
    }

    /** The formatter of a format text in a locale, or null when the text names no format. */
    public static SASFormat getSASFormat(String sasFormatText, Locale locale) {
        // Null or blank text and any runtime failure while building the format both give null,
        // which callers treat as no format.
        if (sasFormatText == null || sasFormatText.trim().length() == 0) {
            return null;
        }
        try {
            return SASFormat.getInstance(sasFormatText, locale);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Reads a date written in a format, in the given time zone. */
    public static Date parseDateFromString(String text, String sasFormatText, Locale locale, TimeZone timeZone)
            throws ParseException {
        SASFormat format = getSASFormat(sasFormatText, locale);
        if (format == null) {
            throw new ParseException(text, 0);
        }
        Object value;
        // The format is locked while its time zone is set and the text is parsed, so another
        // thread locking the same format cannot change the zone in between; the zone set here
        // stays on the format afterwards.
        synchronized (format) {
            if (format instanceof SASDateTimeFormat) {
                ((SASDateTimeFormat) format).setTimeZone(timeZone);
            }
            value = format.parseObject(text);
        }
        // A parse that yields something other than a date is reported as a ParseException at
        // offset 0.
        if (value instanceof Date) {
            return (Date) value;
        }
        throw new ParseException(text, 0);
    }

    /** Reads a date with a Java date format, in the given time zone. */
    public static Date parseDateFromString(String text, DateFormat dateFormat, TimeZone timeZone) throws ParseException {
        if (dateFormat == null) {
            throw new ParseException(text, 0);
        }
        synchronized (dateFormat) {
            // The format's own time zone is restored in finally, and a null zone leaves that own
            // zone in use for the parse.
            TimeZone save = dateFormat.getTimeZone();
            try {
                if (timeZone != null) dateFormat.setTimeZone(timeZone);
                return dateFormat.parse(text);
            } finally {
                dateFormat.setTimeZone(save);
            }
        }
    }

    /**
     * Makes an expression from text in the business model: a resource aware string expression
     * (one that queries the cube, for an OLAP model) whose names between double angle brackets
     * are resolved within the scope.
     *
     * @throws ParseExpressionException when the text of a relational model does not parse (as a
     *         condition for the conditional type 9, else as a calculation)
     * @throws ResourceIdentificationException when a name identifies no resource
     */
    public ExpressionInterface newExpression(BusinessModel model, String text, int expressionType, ResourceScope scope)
            throws MetadataException {
        // OLAP models skip the grammar check and get the OLAP subclass; the check below is only
        // for relational text.
        if (model != null && model.getStructure() != null && model.getStructure().isOLAP()) {
            return new OLAPResourceAwareStringExpression(model, text, expressionType, scope);
        }
        // Null or blank text is not parsed and goes straight to the constructor.
        if (text != null && text.trim().length() > 0) {
            try {
                if (expressionType == 9) {
                    ParserUtil.parsePredicate(text, false, true, false, false); // a condition, as AbstractConditionalExpression
                } else {
                    ParserUtil.parseCalculation(text, false, true, false, false);
                }
            } catch (ParseError e) {
                throw new ParseExpressionException(IQMetadataResourceBundle.getMessageFormatter(
                        "Expression.CouldNotParse.fmt.txt", new Object[] { text, e.getMessage() }), e);
            } catch (TokenError e) {
                throw new ParseExpressionException(IQMetadataResourceBundle.getMessageFormatter(
                        "Expression.CouldNotParse.fmt.txt", new Object[] { text, e.getMessage() }), e);
            }
        }
        // The parse above only checks the syntax and its result is not kept; names are resolved in
        // the constructor, which may still throw ResourceIdentificationException.
        return new ResourceAwareStringExpression(model, text, expressionType, scope);
    }

    /** Makes an expression from text that names business model resources only. */
    public ExpressionInterface newExpression(BusinessModel model, String text, int expressionType) throws MetadataException {
        return newExpression(model, text, expressionType, ResourceScope.BUSINESS_SCOPE);
    }

    /** The text form of an expression, naming resources between double angle brackets. */
    public String getText(ExpressionInterface expression) throws MetadataException {
        return text(expression, false, null);
    }

    /** The text form of an expression for a scope and model. */
    public String getText(ExpressionInterface expression, ResourceScope scope, BusinessModel model) throws MetadataException {
        return text(expression, false, null);
    }

    /** The readable form of an expression: labels for data items, formatted values. */
    public String getReadableText(ExpressionInterface expression) throws MetadataException {
        return text(expression, true, null);
    }

    /** The readable form, with constant values formatted by the given format. */
    public String getReadableText(ExpressionInterface expression, String sasFormatText) throws MetadataException {
        return text(expression, true, sasFormatText);
    }

    private String text(Object expression, boolean readable, String sasFormatText) throws MetadataException {
        // A null expression, such as an absent argument, writes as empty text.
        if (expression == null) {
            return "";
        }
        if (expression instanceof ConstantExpression) {
            ConstantExpression c = (ConstantExpression) expression;
            String value = c.getValue();
            // A constant without a value writes as "." in the text form and as nothing in readable
            // text.
            if (value == null) return readable ? "" : ".";
            // Only numeric constants (type 2) given a format are formatted, and only in readable
            // text; Double.valueOf reads the stored string first.
            if (readable && sasFormatText != null && c.getExpressionType() == 2) {
                return format(Double.valueOf(value), sasFormatText);
            }
            // Types 3 and 11 are quoted, so the value it's writes as 'it''s'; other types are
            // written as stored.
            return (c.getExpressionType() == 3 || c.getExpressionType() == 11) ? quote(value) : value;
        }
        if (expression instanceof AbstractTimeValueExpression) {
            AbstractTimeValueExpression t = (AbstractTimeValueExpression) expression;
            // The text form of a time value is its query text; readable text formats the value
            // with the given format or the default for its type, such as DATE9. for type 4.
            if (!readable) return t.generateQueryText(null, null);
            String fmt = (sasFormatText != null) ? sasFormatText : getDefaultSASFormatText(t.getExpressionType());
            return t.getValue() == null ? "" : format(t.getValue(), fmt);
        }
        if (expression instanceof AbstractRelativeTimeValueExpression) {
            return expression.toString();
        }
        // Must come before the StringExpression branch, since this class extends StringExpression
        // and would otherwise be written by that branch.
        if (expression instanceof ResourceAwareStringExpression) {
            ResourceAwareStringExpression r = (ResourceAwareStringExpression) expression;
            if (!readable) return r.getText();
            // For readable text each distinct resource is mapped once, a business model object to
            // its label and any other resource to its name without brackets, and render
            // substitutes them.
            java.util.Map labels = new java.util.HashMap();
            for (Iterator it = r.getDistinctResources().iterator(); it.hasNext();) {
                Object res = it.next();
                labels.put(res, res instanceof BusinessModelObject ? ((BusinessModelObject) res).getLabel()
                        : ResourceAwareStringExpression.getResourceName(res));
            }
            return r.getText(labels);
        }
        if (expression instanceof StringExpression) {
            return ((StringExpression) expression).getText();
        }
        if (expression instanceof Member) {
            return ((Member) expression).getMemberName();
        }
        // A single item writes as its label in readable text and as its name between double angle
        // brackets in the text form.
        if (expression instanceof BusinessItem || expression instanceof QualifiedColumn) {
            BusinessModelObject item = (BusinessModelObject) expression;
            return readable ? item.getLabel()
                    : ResourceAwareStringExpression.RESOURCE_START + ResourceAwareStringExpression.getResourceName(item)
                            + ResourceAwareStringExpression.RESOURCE_END;
        }
        if (expression instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) expression;
            List args = call.getArguments();
            Object[] argText = new Object[args.size()];
            // Arguments are converted with no value format.
            for (int i = 0; i < argText.length; i++) argText[i] = text(args.get(i), readable, null);
            Function function = call.getFunction();
            if (function == null) return join(argText, ", ");
            // The function's template for this argument count receives the arguments through
            // MessageFormat, so placeholders {0} and {1} take the first and second argument; with
            // no function the arguments are only joined by commas.
            return MessageFormat.format(function.getSyntaxTemplateFor(argText.length), argText);
        }
        if (expression instanceof FractionOfTotalExpression) {
            return expression.toString();
        }
        if (expression instanceof DataItemFormattingExpression) {
            // Formatting and adapter wrappers are written as the expression they wrap.
            return text(((DataItemFormattingExpression) expression).getDataItem(), readable, null);
        }
        if (expression instanceof ConditionalExpressionAdapter) {
            return text(((ConditionalExpressionAdapter) expression).getExpression(), readable, null);
        }
        // conditionText returns null for anything that is not one of the condition types it knows,
        // so the checks go on below.
        String condition = conditionText(expression, readable, sasFormatText);
        if (condition != null) {
            return condition;
        }
        if (expression instanceof ExpressionInterface) {
            // any other expression: its class and the expressions it is made of
            List parts = (expression instanceof AbstractBase)
                    ? ((AbstractBase) expression).getDirectlyReferencedItemsInDownwardDefinition() : new java.util.ArrayList();
            // Parts come from the directly referenced items of an AbstractBase; any other
            // expression lists none and writes as its simple class name followed by "()".
            Object[] partText = new Object[parts.size()];
            for (int i = 0; i < partText.length; i++) partText[i] = text(parts.get(i), readable, null);
            String name = expression.getClass().getName();
            return name.substring(name.lastIndexOf('.') + 1) + "(" + join(partText, ", ") + ")";
        }
        // Non-expressions, such as plain values in lists, write as String.valueOf.
        return String.valueOf(expression);
    }

    private String conditionText(Object expression, boolean readable, String fmt) throws MetadataException {
        String out = null;
        // Negation is read once here and applied at the end by wrapping the result in NOT (...).
        boolean negated = (expression instanceof ConditionalExpression) && ((ConditionalExpression) expression).isNegated();
        if (expression instanceof SimpleConditionalExpression_Comparison) {
            SimpleConditionalExpression_Comparison c = (SimpleConditionalExpression_Comparison) expression;
            // The value format goes only to the right-hand side, so the compared item on the left
            // is never formatted as a value.
            out = text(c.getLeftExpression(), readable, null) + " " + c.getComparisonOperator() + " "
                    + text(c.getRightExpression(), readable, fmt);
        } else if (expression instanceof SimpleConditionalExpression_Between) {
            SimpleConditionalExpression_Between c = (SimpleConditionalExpression_Between) expression;
            out = text(c.getWhatToCompare(), readable, null) + " BETWEEN " + text(c.getLeftExpression(), readable, fmt)
                    + " AND " + text(c.getRightExpression(), readable, fmt);
        } else if (expression instanceof SimpleConditionalExpression_In) {
            SimpleConditionalExpression_In c = (SimpleConditionalExpression_In) expression;
            List list = c.getComparisonList();
            Object[] values = new Object[list.size()];
            for (int i = 0; i < values.length; i++) values[i] = text(list.get(i), readable, fmt);
            out = text(c.getWhatToCompare(), readable, null) + " IN (" + join(values, ", ") + ")";
        } else if (expression instanceof SimpleConditionalExpression_Like) {
            SimpleConditionalExpression_Like c = (SimpleConditionalExpression_Like) expression;
            out = text(c.getWhatToCompare(), readable, null) + " LIKE " + text(c.getPatternExpression(), readable, null);
        } else if (expression instanceof SimpleConditionalExpression_Contains) {
            SimpleConditionalExpression_Contains c = (SimpleConditionalExpression_Contains) expression;
            out = text(c.getWhatToCompare(), readable, null) + " CONTAINS " + text(c.getWhatToContain(), readable, null);
        } else if (expression instanceof SimpleConditionalExpression_TestForNull) {
            SimpleConditionalExpression_TestForNull c = (SimpleConditionalExpression_TestForNull) expression;
            // Returns at once so that the null test shows negation as IS NOT NULL instead of being
            // wrapped in NOT.
            return text(c.getWhatToCompare(), readable, null) + (negated ? " IS NOT NULL" : " IS NULL");
        } else if (expression instanceof CompoundConditionalExpression) {
            CompoundConditionalExpression c = (CompoundConditionalExpression) expression;
            // With no relation or no right side only the left side is written, still in
            // parentheses.
            if (c.getRelationType() == null || c.getRightExpression() == null) {
                out = "(" + text(c.getLeftExpression(), readable, fmt) + ")";
            } else {
                out = "(" + text(c.getLeftExpression(), readable, fmt) + ") " + c.getRelationType() + " ("
                        + text(c.getRightExpression(), readable, fmt) + ")";
            }
        } else if (expression instanceof MultipleConditionalExpression) {
            MultipleConditionalExpression c = (MultipleConditionalExpression) expression;
            ExpressionInterface[] exprs = c.getExpressions();
            Object[] parts = new Object[exprs.length];
            // Each member is parenthesised and the members are joined by the relation, as in "(a)
            // AND (b) AND (c)".
            for (int i = 0; i < parts.length; i++) parts[i] = "(" + text(exprs[i], readable, fmt) + ")";
            out = join(parts, " " + c.getRelationType() + " ");
        } else if (expression instanceof DataBasedFilterExpression_Between) {
            DataBasedFilterExpression_Between c = (DataBasedFilterExpression_Between) expression;
            out = text(c.getWhatToCompare(), readable, null) + " BETWEEN " + text(c.getLowerBound(), readable, fmt)
                    + " AND " + text(c.getUpperBound(), readable, fmt);
        } else if (expression instanceof DataBasedFilterExpression) {
            DataBasedFilterExpression c = (DataBasedFilterExpression) expression;
            out = text(c.getWhatToCompare(), readable, null) + " " + c.getComparisonOperator() + " "
                    + text(c.getRightExpression(), readable, fmt);
        } else if (expression instanceof BaseFilterExpression) {
            BaseFilterExpression c = (BaseFilterExpression) expression;
            List parts = c.getDirectlyReferencedItemsInDownwardDefinition();
            StringBuffer sb = new StringBuffer();
            for (Iterator it = parts.iterator(); it.hasNext();) {
                Object part = it.next();
                // The compared item is left out of the list because it is written first, before
                // the class's simple name, as in "<<Item>> Name (a, b)".
                if (part == c.getWhatToCompare()) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(text(part, readable, fmt));
            }
            String name = expression.getClass().getName();
            out = text(c.getWhatToCompare(), readable, null) + " " + name.substring(name.lastIndexOf('.') + 1)
                    + " (" + sb + ")";
        }
        // The null test never reaches here, having returned with its own negation.
        if (out != null && negated) {
            out = "NOT (" + out + ")";
        }
        return out;
    }

    private String format(Object value, String sasFormatText) {
        // Uses the locale of this instance; when the format text gives no formatter the value is
        // written with String.valueOf.
        SASFormat format = getSASFormat(sasFormatText, _formatLocale);
        if (format == null) return String.valueOf(value);
        synchronized (format) {
            // The formatter is locked for the call, as in parseDateFromString, and the result is
            // trimmed of blanks at both ends.
            return format.format(value).trim();
        }
    }

    private static String quote(String value) {
        StringBuffer sb = new StringBuffer("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each single quote is doubled, so the quoted text reads back as one literal.
            if (c == '\'') sb.append('\'');
            sb.append(c);
        }
        return sb.append('\'').toString();
    }

    private static String join(Object[] parts, String separator) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
