/*
 * Recursively turns a query expression tree into PROC SQL text. _generateExpressionSQL picks a
 * branch by the expression's runtime type, and each branch calls back into it for its
 * sub-expressions, so nested calls, conditions and data items are written depth-first with the
 * same mode and aliasMap. Data items go through _generateDataItem, which either writes the result
 * set identifier or declares the item's expression inside its aggregation function. Select
 * builders call the PUT and column-suffix helpers around a declared column, and
 * isPUTFunctionApplicable decides whether a format goes into PUT or into a FORMAT= suffix, never
 * both. Identifiers, correlations and prompt values come from the shared processor, join generator
 * and data selection of the superclass.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.prompts.PromptValueNotFoundException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns the expressions of a query (data items, columns, constants, function
 * calls and conditions) into SQL text. Values are written as the filter code
 * of the compute server reads them: character constants quoted, others as is.
 */
public abstract class SQLExpressionAbstract extends SQLComponentAbstract {

    public void prepareSQL() throws GenerationException {
        // Nothing to prepare: expressions are generated on request.
    }

    /**
     * Returns empty text because an expression generator is not itself a piece of the query: its
     * output comes only from the generation methods, so a composite that holds one writes nothing
     * for it.
     */
    public String writeSQL() {
        return "";
    }

    /**
     * Generates the SQL of an expression. An entry of aliasMap for the expression (a data item
     * or a leaf of one) replaces its generation by the mapped identifier.
     */
    public String _generateExpressionSQL(ExpressionInterface expression, int declareOrReference,
            Map aliasMap) throws GenerationException {
        // A null expression yields empty text rather than an exception, so an absent argument or
        // side simply disappears from the output.
        if (expression == null) {
            return "";
        }
        // The alias lookup comes before any type dispatch, so a mapped expression is never
        // generated, whatever its type; a key mapped to null falls through to normal generation.
        if (aliasMap != null && aliasMap.get(expression) != null) {
            return aliasMap.get(expression).toString();
        }
        try {
            // The instanceof checks run in order and the first match wins, so an object that is of
            // several of these types is written by the earliest branch.
            if (expression instanceof DataItem) {
                return _generateDataItem((DataItem) expression, declareOrReference, aliasMap);
            }
            if (expression instanceof Column) {
                return generateColumn((Column) expression);
            }
            if (expression instanceof ConstantExpression) {
                return generateConstant((ConstantExpression) expression);
            }
            if (expression instanceof FunctionCall) {
                FunctionCall call = (FunctionCall) expression;
                List args = call.getArguments();
                // Arguments are generated first, in the same mode, and fill MessageFormat's
                // numbered slots; for arguments a and b, a template of the form F({0}, {1}) yields
                // F(a, b).
                Object[] argText = new Object[args.size()];
                for (int i = 0; i < argText.length; i++) {
                    argText[i] = _generateExpressionSQL((ExpressionInterface) args.get(i),
                            declareOrReference, aliasMap);
                }
                // The template is chosen by argument count, so a function can have different
                // syntax for different arities.
                return MessageFormat.format(call.getFunction().getSyntaxTemplateFor(argText.length), argText);
            }
            if (expression instanceof FractionOfTotalExpression) {
                // the column holds the numerator's value; the fraction step divides it by the total
                return _generateExpressionSQL(((FractionOfTotalExpression) expression).getNumerator(),
                        declareOrReference, aliasMap);
            }
            if (expression instanceof DataItemFormattingExpression) {
                DataItem item = ((DataItemFormattingExpression) expression).getDataItem();
                String text = _generateExpressionSQL(item, declareOrReference, aliasMap);
                // The item is generated in the caller's mode, then wrapped in PUT with its format;
                // a null or blank format leaves the text unwrapped.
                String format = GenerationUtil.generateFormatOrNull(item);
                return (format == null || format.trim().length() == 0) ? text
                        : GenerationUtil.generatePut(_dataSelection, text, format);
            }
            if (expression instanceof ConditionalExpressionAdapter) {
                return _generateExpressionSQL(((ConditionalExpressionAdapter) expression).getExpression(),
                        declareOrReference, aliasMap);
            }
            if (expression instanceof ConditionalExpression) {
                return generateCondition((ConditionalExpression) expression, declareOrReference, aliasMap);
            }
            if (expression instanceof ResourceAwareStringExpression) {
                // each resource of the typed text is written as its own SQL
                ResourceAwareStringExpression text = (ResourceAwareStringExpression) expression;
                // The map is keyed by the resource object, so a resource named several times in
                // the text is generated once; identifiers that are not resources, or whose
                // resource is not an expression, get no entry.
                Map resourceToText = new HashMap();
                for (Iterator it = text.getExpressionIdentifiers().iterator(); it.hasNext();) {
                    ExpressionIdentifier identifier = (ExpressionIdentifier) it.next();
                    Object resource = identifier.getBusinessModelResource();
                    if (identifier.isResource() && resource instanceof ExpressionInterface
                            && !resourceToText.containsKey(resource)) {
                        resourceToText.put(resource, _generateExpressionSQL((ExpressionInterface) resource,
                                declareOrReference, aliasMap));
                    }
                }
                // The text is rebuilt by getText from the map of generated SQL.
                return text.getText(resourceToText);
            }
            if (expression instanceof Prompt) {
                return generatePromptValues((Prompt) expression);
            }
            // Text expressions (typed text, prompts and the like) are written as their text.
            return StringExpressionUtil.getInstance().getText(expression);
        }
        catch (MetadataException e) {
            // Any MetadataException raised while generating is wrapped with a message from the
            // resource bundle; nested calls have already wrapped their own.
            throw new GenerationException(e, IQDataServicesResourceBundle
                    .getStringResource("SQLExpressionAbstract.generateExpression.MetadataException.txt"));
        }
    }

    /**
     * Generates a data item: a reference writes its result set identifier, a declaration its
     * expression with the aggregation function of an aggregate item applied.
     */
    public String _generateDataItem(DataItem item, int declareOrReference, Map aliasMap)
            throws GenerationException {
        // The alias check is repeated here because callers such as generateGroupBy call this
        // method directly.
        if (aliasMap != null && aliasMap.get(item) != null) {
            return aliasMap.get(item).toString();
        }
        // A reference writes only the identifier made from the result set ID, referring to the
        // item by name instead of repeating its expression.
        if (declareOrReference == EXP_GEN_REFERENCE) {
            return getDataSelectionProcessor().generateIdentifier(item.getResultSetID());
        }
        // The expression is always generated in EXP_GEN_DECLARATION_SHORT mode whatever mode the
        // caller passed, so a data item nested in it is expanded as well rather than written as a
        // reference.
        String sql = _generateExpressionSQL(item.getExpression(), EXP_GEN_DECLARATION_SHORT, aliasMap);
        return applyAggregation(item, sql);
    }

    /** Wraps the SQL of an aggregate item in its aggregation function. */
    protected String applyAggregation(DataItem item, String sql) throws GenerationException {
        // Only aggregate items are wrapped; any other usage returns the SQL unchanged.
        if (item.getUsage() != DataItemActionType.USAGE_AGGREGATE) {
            return sql;
        }
        try {
            // An expression the user typed with its own aggregation is left as is, so it is not
            // wrapped a second time.
            if (item.containsUserTypedAggregation()) {
                return sql;
            }
        }
        catch (MetadataException e) {
            throw new GenerationException(e, null);
        }
        Function function = item.getAggregationType();
        // An aggregate item with no aggregation function also stays unwrapped.
        if (function == null) {
            return sql;
        }
        // The one-argument template receives the SQL in slot {0}; with a template of the form
        // F({0}) and SQL t1.x the result is F(t1.x).
        return MessageFormat.format(function.getSyntaxTemplateFor(1), new Object[] {sql});
    }

    /** Writes a column as its correlated table name and its identifier. */
    protected String generateColumn(Column column) throws GenerationException, MetadataException {
        Table table = column.getOwningTable();
        // Without a processor the raw SAS name is used; with one, the identifier is generated in
        // the context of the owning table.
        String name = getDataSelectionProcessor() == null ? column.getSasName()
                : getDataSelectionProcessor().generateIdentifier(column.getSasName(), table);
        String correlation = null;
        // The correlation prefix needs both a join generator and an owning table; for correlation
        // t1 and name sales the result is t1.sales, otherwise just sales.
        if (m_joinGenerator != null && table != null) {
            correlation = m_joinGenerator.getCorrelatedTableName(table);
        }
        return correlation == null ? name : correlation + "." + name;
    }

    /** Character constants are quoted; other constants are written as they are, missing as ".". */
    protected String generateConstant(ConstantExpression constant) {
        String value = constant.getValue();
        // Constants of expression type 3 are quoted, and a null value becomes the quoted empty
        // literal.
        if (constant.getExpressionType() == 3) {
            return GenerationUtil.generateQuotedLiteral(value == null ? "" : value);
        }
        // Other constants are written trimmed, or as "." when marked missing.
        return constant.isMissing() ? "." : value.trim();
    }

    /** The values that the query gives a prompt, as literals separated by commas. */
    protected String generatePromptValues(Prompt prompt) throws GenerationException {
        StringBuffer sql = new StringBuffer();
        try {
            // The values are looked up by the prompt's definition in the data selection's prompt
            // values.
            List values = _dataSelection.getPromptValues().getPromptValueAsList(prompt.getPromptDefinition());
            // A null list gives a null iterator, so the loop is skipped and the empty-result check
            // below throws.
            for (Iterator it = values == null ? null : values.iterator(); it != null && it.hasNext();) {
                Object value = it.next();
                // Null entries are skipped without adding a separator.
                if (value == null) {
                    continue;
                }
                if (sql.length() > 0) {
                    sql.append(", ");
                }
                // Numbers, and every value of a prompt of expression type 2, are written unquoted;
                // for values 5, null and A on another prompt the result is 5, then the quoted
                // literal of A.
                sql.append(value instanceof Number || prompt.getExpressionType() == 2 ? value.toString()
                        : GenerationUtil.generateQuotedLiteral(value.toString()));
            }
        }
        catch (PromptValueNotFoundException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle
                    .getStringResource("SQLExpressionAbstract.generatePromptValues.NoValue.txt"));
        }
        // An empty or all-null list fails with the same message as a prompt with no value at all.
        if (sql.length() == 0) {
            throw new GenerationException(IQDataServicesResourceBundle
                    .getStringResource("SQLExpressionAbstract.generatePromptValues.NoValue.txt"));
        }
        return sql.toString();
    }

    /**
     * Builds the text of one condition from its sub-expressions; negation is applied last, around
     * the whole result.
     */
    private String generateCondition(ConditionalExpression expression, int declareOrReference, Map aliasMap)
            throws GenerationException, MetadataException {
        StringBuffer sql = new StringBuffer();
        if (expression instanceof CompoundConditionalExpression) {
            CompoundConditionalExpression compound = (CompoundConditionalExpression) expression;
            // The compound is parenthesised so that its relation binds correctly inside an
            // enclosing condition.
            sql.append('(')
               .append(_generateExpressionSQL(compound.getLeftExpression(), declareOrReference, aliasMap));
            // A one-sided compound (a negated single condition) has no relation and no right side.
            if (compound.getRightExpression() != null) {
                // Relation text carries its own surrounding spaces.
                sql.append(relation(compound.getRelationType()))
                   .append(_generateExpressionSQL(compound.getRightExpression(), declareOrReference, aliasMap));
            }
            sql.append(')');
        }
        else if (expression instanceof MultipleConditionalExpression) {
            MultipleConditionalExpression multiple = (MultipleConditionalExpression) expression;
            sql.append('(');
            // The relation goes only between conditions; a, b and c with OR give (a OR b OR c),
            // and zero conditions give ().
            for (int i = 0; i < multiple.getExpressionCount(); i++) {
                if (i > 0) {
                    sql.append(relation(multiple.getRelationType()));
                }
                sql.append(_generateExpressionSQL(multiple.getExpression(i), declareOrReference, aliasMap));
            }
            sql.append(')');
        }
        else if (expression instanceof SimpleConditionalExpression_Comparison) {
            SimpleConditionalExpression_Comparison c = (SimpleConditionalExpression_Comparison) expression;
            // Operators are spaced on both sides, giving for example x NE 5.
            sql.append(_generateExpressionSQL(c.getLeftExpression(), declareOrReference, aliasMap))
               .append(' ').append(operator(c.getComparisonOperator())).append(' ')
               .append(_generateExpressionSQL(c.getRightExpression(), declareOrReference, aliasMap));
        }
        else if (expression instanceof SimpleConditionalExpression_Between) {
            SimpleConditionalExpression_Between b = (SimpleConditionalExpression_Between) expression;
            // Writes x BETWEEN low AND high, with the left expression as the lower bound.
            sql.append(_generateExpressionSQL(b.getWhatToCompare(), declareOrReference, aliasMap))
               .append(" BETWEEN ")
               .append(_generateExpressionSQL(b.getLeftExpression(), declareOrReference, aliasMap))
               .append(" AND ")
               .append(_generateExpressionSQL(b.getRightExpression(), declareOrReference, aliasMap));
        }
        else if (expression instanceof SimpleConditionalExpression_In) {
            SimpleConditionalExpression_In in = (SimpleConditionalExpression_In) expression;
            sql.append(_generateExpressionSQL(in.getWhatToCompare(), declareOrReference, aliasMap))
               .append(" IN (");
            // Items are comma-separated with no trailing comma; an empty list gives x IN ().
            for (Iterator it = in.getComparisonList().iterator(); it.hasNext();) {
                sql.append(_generateExpressionSQL((ExpressionInterface) it.next(), declareOrReference, aliasMap));
                if (it.hasNext()) {
                    sql.append(", ");
                }
            }
            sql.append(')');
        }
        else if (expression instanceof SimpleConditionalExpression_TestForNull) {
            SimpleConditionalExpression_TestForNull t = (SimpleConditionalExpression_TestForNull) expression;
            // Null tests use IS MISSING.
            sql.append(_generateExpressionSQL(t.getWhatToCompare(), declareOrReference, aliasMap))
               .append(" IS MISSING");
        }
        else if (expression instanceof SimpleConditionalExpression_Like) {
            SimpleConditionalExpression_Like l = (SimpleConditionalExpression_Like) expression;
            sql.append(_generateExpressionSQL(l.getWhatToCompare(), declareOrReference, aliasMap))
               .append(" LIKE ")
               .append(_generateExpressionSQL(l.getPatternExpression(), declareOrReference, aliasMap));
        }
        else if (expression instanceof SimpleConditionalExpression_Contains) {
            SimpleConditionalExpression_Contains c = (SimpleConditionalExpression_Contains) expression;
            sql.append(_generateExpressionSQL(c.getWhatToCompare(), declareOrReference, aliasMap))
               .append(" CONTAINS ")
               .append(_generateExpressionSQL(c.getWhatToContain(), declareOrReference, aliasMap));
        }
        else {
            // Any other condition type is written as its plain text.
            sql.append(StringExpressionUtil.getInstance().getText(expression));
        }
        // NOT wraps the whole condition, so a negated compound gives NOT ((a AND b)).
        if (expression.isNegated()) {
            return "NOT (" + sql + ")";
        }
        return sql.toString();
    }

    private static String relation(ConditionalRelationType type) {
        // Any type other than OR, null included, is written as AND.
        return ConditionalRelationType.OR.equals(type) ? " OR " : " AND ";
    }

    private static String operator(ComparisonOperator op) {
        // Inequality is written as NE; any operator not matched, null included, is written as =.
        if (ComparisonOperator.COMPARE_NEQ.equals(op)) return "NE";
        if (ComparisonOperator.COMPARE_LT.equals(op)) return "<";
        if (ComparisonOperator.COMPARE_GT.equals(op)) return ">";
        if (ComparisonOperator.COMPARE_LE.equals(op)) return "<=";
        if (ComparisonOperator.COMPARE_GE.equals(op)) return ">=";
        return "=";
    }

    /**
     * Whether the item's formatted value is selected through PUT: a character item with a
     * format of its own.
     */
    public boolean isPUTFunctionApplicable(DataItem item) throws GenerationException {
        // A blank format counts as none.
        String format = item.getFormat();
        boolean formatted = format != null && format.trim().length() > 0;
        // Requires a non-null expression of type 3 and a usage other than aggregate.
        return formatted && item.getExpression() != null && item.getExpression().getExpressionType() == 3
                && item.getUsage() != DataItemActionType.USAGE_AGGREGATE;
    }

    /** Wraps the column reference in PUT(column, format) when the item needs it. */
    public void applyPUTFunction(DataItem item, StringBuffer columnReference) throws GenerationException {
        if (isPUTFunctionApplicable(item)) {
            String put = GenerationUtil.generatePut(item.getBusinessModel(), columnReference.toString(),
                    item.getFormat());
            // The buffer is rewritten in place, so the caller's reference now holds the PUT call.
            columnReference.setLength(0);
            columnReference.append(put);
        }
    }

    /** Appends " AS alias LABEL='label' FORMAT=format." after a declared column. */
    public void createColumnSuffix(StringBuffer sql, DataItem item, String alias) throws GenerationException {
        // A null alias leaves out AS; a given alias goes through identifier generation.
        if (alias != null) {
            sql.append(" AS ").append(getDataSelectionProcessor().generateIdentifier(alias));
        }
        String label = item.getLabel();
        if (label != null) {
            sql.append(" LABEL=").append(GenerationUtil.generateQuotedLiteral(label));
        }
        // When PUT applies, the format is already applied to the value, so no FORMAT= is added.
        if (!isPUTFunctionApplicable(item)) {
            String format = GenerationUtil.generateFormatOrNull(item);
            if (format != null && format.trim().length() > 0) {
                sql.append(" FORMAT=").append(format);
            }
        }
    }
}
