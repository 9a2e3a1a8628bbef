/*
 * Converts a where clause built from storage operands and operators into business-model filter
 * expressions. convertWhereToFilterItemExpressions splits the condition into a list, converts each
 * element and joins the results under an AND group. convertWhereToFilterItemExpression converts
 * the whole condition as one expression. Each conversion picks a builder by its operator: between,
 * in, comparison, contains or like. Column operands become data item references, constants become
 * ConstantExpression values and prompt operands become Prompt items; references and prompts are
 * added to the BusinessModel passed in, so every conversion changes that model. Checked metadata
 * and connection failures reach callers as ValueProviderException, and the logger and Class
 * objects are cached lazily in static fields.
 */
package com.ralnoro.prompts.valueprovider.dynamic.iq;

import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.prompts.definitions.BaseDefinitionRangeInterface;
import com.ralnoro.prompts.definitions.DateDefinitionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.SelectableDefinitionInterface;
import com.ralnoro.prompts.simplesqlmodel.PromptValueOperand;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.storage.simplesqlmodel.ColumnOperand;
import com.ralnoro.storage.simplesqlmodel.DoubleOperand;
import com.ralnoro.storage.simplesqlmodel.Expression;
import com.ralnoro.storage.simplesqlmodel.FormattedOperator;
import com.ralnoro.storage.simplesqlmodel.IntegerOperand;
import com.ralnoro.storage.simplesqlmodel.MultiValueFormattedOperator;
import com.ralnoro.storage.simplesqlmodel.OperandInterface;
import com.ralnoro.storage.simplesqlmodel.OperatorInterface;
import com.ralnoro.storage.simplesqlmodel.StringOperand;
import com.ralnoro.storage.simplesqlmodel.WhereClause;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.log.log4j.Log4JFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class WhereToFilterUtil {

    /**
     * Filled on the first call to getLogger and reused after that.
     */
    static CommonLoggerInterface logger = null;

    /**
     * Cached Class for this utility, loaded by name the first time getLogger needs it.
     */
    static Class whereToFilterUtilClass = null;

    /**
     * Cached DataItem Class, used to filter the model's objects in getDataItemFromId and loaded on
     * the first lookup.
     */
    static Class dataItemClass = null;

    private WhereToFilterUtil() {

    }

    private static CommonLoggerInterface getLogger() {
        if (null == logger) {
            // The logger is keyed by the class's fully qualified name, found through loadClass;
            // the second argument is passed as null.
            logger = LoggerRepository.getLogger((whereToFilterUtilClass == null ? (whereToFilterUtilClass = loadClass("com.ralnoro.prompts.valueprovider.dynamic.iq.WhereToFilterUtil")) : whereToFilterUtilClass)
                    .getName(), null);
        }
        return logger;
    }

    /**
     * Always returns a one-element array holding an AND group. Example: a condition that splits
     * into a=1 and b<2 gives two converted filters in that group. A condition that is not an
     * Expression gives an AND group with an empty list.
     */
    public static ExpressionInterface[] convertWhereToFilterItemExpressions(WhereClause where, BusinessModel informationMap) throws ValueProviderException {
        OperandInterface whereOperands = where.getCondition();
        ExpressionInterface[] filterExpressions = new ExpressionInterface[1];
        List expList = new ArrayList();
        if (whereOperands instanceof Expression) {
            // Each element of the returned list is cast to Expression and converted on its own.
            List l = Expression.getListFromAndedExpression((Expression) whereOperands, new Log4JFactory());
            int size = l.size();
            for (int i = 0; i < size; i++) {
                try {
                    // The first failure stops the loop and becomes a ValueProviderException with
                    // the same message, so no partial group is returned.
                    expList.add(WhereToFilterUtil.convertWhereExpressionToFilterExpression((Expression) l.get(i), informationMap));
                } catch (ServerConnectionException se) {
                    throw new ValueProviderException(se, se.getMessage());
                } catch (MetadataException se) {
                    throw new ValueProviderException(se, se.getMessage());
                }
            }
        }
        // The group is built even when expList is empty.
        MultipleConditionalExpression mce = new MultipleConditionalExpression();
        mce.setRelationType(ConditionalRelationType.AND);
        mce.setExpressionList(expList);
        filterExpressions[0] = mce;
        return filterExpressions;
    }

    /**
     * Converts the condition as a single expression with no splitting. It returns null when the
     * condition is not an Expression or when no operator branch matches.
     */
    public static ExpressionInterface convertWhereToFilterItemExpression(WhereClause where, BusinessModel informationMap) throws ValueProviderException {
        OperandInterface whereOperands = where.getCondition();
        ExpressionInterface filterExpression = null;
        if (whereOperands instanceof Expression) {
            try {
                filterExpression = WhereToFilterUtil.convertWhereExpressionToFilterExpression((Expression) whereOperands, informationMap);
            } catch (ServerConnectionException se) {
                throw new ValueProviderException(se, se.getMessage());
            } catch (MetadataException se) {
                throw new ValueProviderException(se, se.getMessage());
            }
        }
        return filterExpression;
    }

    /**
     * Reads the operator from the expression and starts the dispatch with no prior result.
     */
    private static ExpressionInterface convertWhereExpressionToFilterExpression(Expression whereExpression, BusinessModel informationMap) throws ServerConnectionException,
            MetadataException {
        ExpressionInterface filterExp = null;
        OperatorInterface operator = whereExpression.getOperator();
        filterExp = convertOperatorToExpression(whereExpression, informationMap, filterExp, operator);
        return filterExp;
    }

    /**
     * Unwraps a MultiValueFormattedOperator to its inner operator, and recurses when that inner
     * operator is itself multi-value. The FormattedOperator checks below then pick the builder.
     * The filterExp passed in is what gets returned when no branch matches.
     */
    private static ExpressionInterface convertOperatorToExpression(Expression whereExpression, BusinessModel informationMap, ExpressionInterface filterExp, OperatorInterface operator)
            throws ServerConnectionException, MetadataException {
        if (operator instanceof MultiValueFormattedOperator) {
            MultiValueFormattedOperator mvo = (MultiValueFormattedOperator) operator;
            operator = mvo.getOperator();
            mvo.getCombination();
            if (operator instanceof MultiValueFormattedOperator) {
                filterExp = convertOperatorToExpression(whereExpression, informationMap, filterExp, operator);
            }
        }
        if (operator instanceof FormattedOperator) {
            // All four between variants, inclusive and exclusive, share one builder. It receives
            // the operator so it can map a range prompt to equal or not-equal.
            if (operator == FormattedOperator.BETWEEN_OPERATOR_EXCLUSIVE || operator == FormattedOperator.NOT_BETWEEN_OPERATOR || operator == FormattedOperator.BETWEEN_OPERATOR
                    || operator == FormattedOperator.NOT_BETWEEN_OPERATOR_INCLUSIVE) {
                filterExp = convertBetweenOperator(whereExpression, operator, informationMap);
            } else {
                // The multi-select test must come before isComparisonOperator, because
                // EQUAL_OPERATOR is also a comparison. Example: col = 5 goes to IN with a
                // one-element list, while col = a single-selection prompt fails this test and
                // becomes a comparison using COMPARE_EQ.
                if (WhereToFilterUtil.isMultiSelectEqualOperator(operator, whereExpression)) {
                    filterExp = convertInOperator(whereExpression, informationMap);
                } else if (isComparisonOperator(operator)) {
                    filterExp = convertComparisonOperator(whereExpression, informationMap);
                } else if (operator == FormattedOperator.CONTAINS_OPERATOR || operator == MultiValueFormattedOperator.CONTAINS_OPERATOR) {
                    filterExp = convertContainsOperator(whereExpression, informationMap);
                } else if (operator == FormattedOperator.IN_OPERATOR) {
                    filterExp = convertInOperator(whereExpression, informationMap);
                } else if (operator == FormattedOperator.LIKE_OPERATOR || operator == MultiValueFormattedOperator.LIKE_OPERATOR) {
                    filterExp = convertLikeOperator(whereExpression, informationMap);
                }
            }
        }
        // Null unless a branch matched or the recursive call set a value.
        return filterExp;
    }

    /**
     * An equality operator counts as a multi-select equality, to be converted to an IN filter,
     * unless its second operand is a prompt value whose definition is selectable with a selection
     * type other than SELECTION_MULTIPLE or SELECTION_MULTIPLE_ORDERED. Any other operand count, a non-prompt second operand or a
     * non-selectable definition leaves the result true.
     */
    private static boolean isMultiSelectEqualOperator(OperatorInterface comparisonOperator, Expression whereExpression) {
        boolean isEqual = comparisonOperator == FormattedOperator.EQUAL_OPERATOR || comparisonOperator == MultiValueFormattedOperator.EQUAL_OPERATOR;
        if (isEqual) {
            List operands = whereExpression.getOperands();
            int max_operands = operands.size();
            if (max_operands == 2) {
                OperandInterface op = (OperandInterface) operands.get(1);
                if (op instanceof PromptValueOperand) {
                    PromptDefinitionInterface pd = ((PromptValueOperand) op).getPromptDefinition();
                    if (pd instanceof SelectableDefinitionInterface) {
                        if (((SelectableDefinitionInterface) pd).getSelectionType() == SelectableDefinitionInterface.SELECTION_MULTIPLE
                                || ((SelectableDefinitionInterface) pd).getSelectionType() == SelectableDefinitionInterface.SELECTION_MULTIPLE_ORDERED) {
                            isEqual = true;
                        } else {
                            isEqual = false;
                        }
                    }
                }
            }
        }
        return isEqual;
    }

    /**
     * Matches by reference identity against the shared operator constants. It includes the
     * FormattedOperator date start and end variants, along with the plain multi-value comparisons.
     */
    private static boolean isComparisonOperator(OperatorInterface comparisonOperator) {
        return comparisonOperator == FormattedOperator.EQUAL_OPERATOR || comparisonOperator == FormattedOperator.NOT_EQUAL_OPERATOR
                || comparisonOperator == FormattedOperator.GREATER_THAN_EQUAL_OPERATOR || comparisonOperator == FormattedOperator.GREATER_THAN_OPERATOR
                || comparisonOperator == FormattedOperator.LESS_THAN_EQUAL_OPERATOR || comparisonOperator == FormattedOperator.LESS_THAN_OPERATOR
                || comparisonOperator == FormattedOperator.LESS_THAN_DATE_START_OPERATOR || comparisonOperator == FormattedOperator.GREATER_THAN_EQUAL_DATE_START_OPERATOR
                || comparisonOperator == FormattedOperator.LESS_THAN_EQUAL_DATE_END_OPERATOR || comparisonOperator == FormattedOperator.GREATER_THAN_DATE_END_OPERATOR
                || comparisonOperator == MultiValueFormattedOperator.EQUAL_OPERATOR || comparisonOperator == MultiValueFormattedOperator.NOT_EQUAL_OPERATOR
                || comparisonOperator == MultiValueFormattedOperator.GREATER_THAN_EQUAL_OPERATOR || comparisonOperator == MultiValueFormattedOperator.GREATER_THAN_OPERATOR
                || comparisonOperator == MultiValueFormattedOperator.LESS_THAN_EQUAL_OPERATOR || comparisonOperator == MultiValueFormattedOperator.LESS_THAN_OPERATOR;
    }

    /**
     * Only null or zero length counts as empty; a string of spaces does not.
     */
    static private boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * A column operand becomes the value to compare. A prompt whose definition is a range or a
     * date turns the whole call into a comparison, which is returned at once. Any other operand
     * sets the bounds from operands 1 and 2, so the expression needs at least three operands.
     * Example: [col, 1, 10] sets whatToCompare at i=0, then sets left 1 and right 10 at i=1 and
     * again at i=2.
     */
    private static ExpressionInterface convertBetweenOperator(Expression whereExpression, OperatorInterface operator, BusinessModel informationMap) throws ServerConnectionException,
            MetadataException {
        SimpleConditionalExpression_Between betweenExp = new SimpleConditionalExpression_Between();
        List operands = whereExpression.getOperands();
        int max_operands = operands.size();
        for (int i = 0; i < max_operands; i++) {
            OperandInterface op = (OperandInterface) operands.get(i);
            if (op instanceof ColumnOperand) {
                DataItemFormattingExpression diFormatRep = getDataItemExpressionFromColumn(informationMap, op);
                ExpressionInterface whatToCompare = diFormatRep;
                betweenExp.setWhatToCompare(whatToCompare);
            } else if (op instanceof PromptValueOperand) {
                PromptDefinitionInterface pd = ((PromptValueOperand) op).getPromptDefinition();
                if (pd instanceof BaseDefinitionRangeInterface || pd instanceof DateDefinitionInterface) {
                    try {
                        // The operator is replaced on a clone rather than on the caller's
                        // expression, then the clone is converted as a comparison.
                        Expression tempWhere = (Expression) whereExpression.clone();
                        tempWhere.setOperator(convertRangeOperandToOperator(operator));
                        return convertComparisonOperator(tempWhere, informationMap);
                    } catch (CloneNotSupportedException ce) {
                        // When cloning fails, the stack trace is printed and the loop moves on to
                        // the next operand.
                        ce.printStackTrace();
                    }
                } else {
                    betweenExp.setLeftExpression(convertOperandToExpression((OperandInterface) operands.get(1), informationMap));
                    betweenExp.setRightExpression(convertOperandToExpression((OperandInterface) operands.get(2), informationMap));
                }
            } else {
                betweenExp.setLeftExpression(convertOperandToExpression((OperandInterface) operands.get(1), informationMap));
                betweenExp.setRightExpression(convertOperandToExpression((OperandInterface) operands.get(2), informationMap));
            }
        }
        return betweenExp;
    }

    /**
     * BETWEEN and BETWEEN_EXCLUSIVE map to EQUAL, and both NOT_BETWEEN variants map to NOT_EQUAL.
     * Any other operator gives null.
     */
    private static OperatorInterface convertRangeOperandToOperator(OperatorInterface operator) throws MetadataException {
        if (operator == FormattedOperator.BETWEEN_OPERATOR_EXCLUSIVE || operator == FormattedOperator.BETWEEN_OPERATOR) {
            return FormattedOperator.EQUAL_OPERATOR;
        } else if (operator == FormattedOperator.NOT_BETWEEN_OPERATOR || operator == FormattedOperator.NOT_BETWEEN_OPERATOR_INCLUSIVE) {
            return FormattedOperator.NOT_EQUAL_OPERATOR;
        }
        return null;
    }

    /**
     * Requires exactly two operands and returns null otherwise. A non-column operand always sets
     * the contained value from operands.get(1), whatever its own position.
     */
    private static ExpressionInterface convertContainsOperator(Expression whereExpression, BusinessModel informationMap) throws ServerConnectionException, MetadataException {
        SimpleConditionalExpression_Contains containsExp = new SimpleConditionalExpression_Contains();
        List operands = whereExpression.getOperands();
        int max_operands = 2;
        if (operands.size() != max_operands) {
            return null;
        }
        for (int i = 0; i < max_operands; i++) {
            OperandInterface op = (OperandInterface) operands.get(i);
            if (op instanceof ColumnOperand) {
                DataItemFormattingExpression diFormatRep = getDataItemExpressionFromColumn(informationMap, op);
                ExpressionInterface whatToCompare = diFormatRep;
                containsExp.setWhatToCompare(whatToCompare);
            } else {
                containsExp.setWhatToContain(convertOperandToExpression((OperandInterface) operands.get(1), informationMap));
            }
        }
        return containsExp;
    }

    /**
     * Accepts any operand count. The column sets the value to compare, and each other operand is
     * converted and appended in order. Example: [col, 'a', 'b'] gives the list ['a', 'b']. With
     * only a column operand, the comparison list is never set.
     */
    private static ExpressionInterface convertInOperator(Expression whereExpression, BusinessModel informationMap) throws ServerConnectionException, MetadataException {
        SimpleConditionalExpression_In inExp = new SimpleConditionalExpression_In();
        List operands = whereExpression.getOperands();
        int size = operands.size();
        List expList = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            OperandInterface op = (OperandInterface) operands.get(i);
            if (op instanceof ColumnOperand) {
                DataItemFormattingExpression diFormatRep = getDataItemExpressionFromColumn(informationMap, op);
                ExpressionInterface whatToCompare = diFormatRep;
                inExp.setWhatToCompare(whatToCompare);
            } else {
                expList.add(convertOperandToExpression(op, informationMap));
                // The same list object is set again on each pass, so the expression ends up
                // holding every appended value.
                inExp.setComparisonList(expList);
            }
        }
        return inExp;
    }

    /**
     * Requires exactly two operands and returns null otherwise. A non-column operand sets the
     * pattern from operands.get(1).
     */
    private static ExpressionInterface convertLikeOperator(Expression whereExpression, BusinessModel informationMap) throws ServerConnectionException, MetadataException {
        SimpleConditionalExpression_Like likeExp = new SimpleConditionalExpression_Like();
        List operands = whereExpression.getOperands();
        int max_operands = 2;
        if (operands.size() != max_operands) {
            return null;
        }
        for (int i = 0; i < max_operands; i++) {
            OperandInterface op = (OperandInterface) operands.get(i);
            if (op instanceof ColumnOperand) {
                DataItemFormattingExpression diFormatRep = getDataItemExpressionFromColumn(informationMap, op);
                ExpressionInterface whatToCompare = diFormatRep;
                likeExp.setWhatToCompare(whatToCompare);
            } else {
                likeExp.setPatternExpression(convertOperandToExpression((OperandInterface) operands.get(1), informationMap));
            }
        }
        return likeExp;
    }

    /**
     * The operator is set before the operand count check, but a count other than two still returns
     * null. Sides are chosen by operand type, not by position. Example: [5, col] puts the
     * converted 5 on the right and col on the left.
     */
    private static ExpressionInterface convertComparisonOperator(Expression whereExpression, BusinessModel informationMap) throws MetadataException, ServerConnectionException {
        SimpleConditionalExpression_Comparison comparisonExp = new SimpleConditionalExpression_Comparison();
        OperatorInterface operator = whereExpression.getOperator();
        comparisonExp.setComparisonOperator(convertOperator(operator));
        List operands = whereExpression.getOperands();
        int max_operands = 2;
        if (operands.size() != max_operands) {
            return null;
        }
        for (int i = 0; i < max_operands; i++) {
            OperandInterface op = (OperandInterface) operands.get(i);
            if (op instanceof ColumnOperand) {
                DataItemFormattingExpression diFormatRep = getDataItemExpressionFromColumn(informationMap, op);
                ExpressionInterface whatToCompare = diFormatRep;
                comparisonExp.setLeftExpression(whatToCompare);
            } else {
                comparisonExp.setRightExpression(convertOperandToExpression(op, informationMap));
            }
        }
        return comparisonExp;
    }

    /**
     * Finds the data item by the column name, matched against ID or label. When it is found, a new
     * reference is created and registered in the model. When it is not found, the formatting
     * expression carries a null data item.
     */
    private static DataItemFormattingExpression getDataItemExpressionFromColumn(BusinessModel informationMap, OperandInterface op) throws ServerConnectionException, MetadataException {
        DataItemFormattingExpression diFormatRep = new DataItemFormattingExpression();

        String dataItemId = ((ColumnOperand) op).getColumnName();

        DataItem di = WhereToFilterUtil.getDataItemFromId(informationMap, dataItemId);

        DataItemReference dataItemRef = null;
        if (di != null) {
            dataItemRef = informationMap.newDataItemReference(di);
            ExpressionInterface exp = dataItemRef.getExpression();
            // When the reference's expression reports type 2, the usage is switched to detail, but
            // only if detail is among the reference's valid actions.
            if (exp.getExpressionType() == 2) {
                if (dataItemRef.getValidActions().contains(DataItemActionType.USAGE_DETAIL) ) {
                    dataItemRef.setUsage(DataItemActionType.USAGE_DETAIL);
                }
            }
            // addBusinessItem runs once per converted column operand, including repeats of the
            // same column.
            informationMap.addBusinessItem(dataItemRef);
        }
        diFormatRep.setDataItem(dataItemRef);
        // The formatted flag is true only when the column operand carries a non-empty format.
        diFormatRep.setIsFormatted(!WhereToFilterUtil.isEmpty(((ColumnOperand) op).getFormat()));
        return diFormatRep;
    }

    /**
     * The multi-value date variants map to the same comparison codes as their plain forms. An
     * unmatched operator gives null.
     */
    private static ComparisonOperator convertOperator(OperatorInterface operator) {

        if (operator == FormattedOperator.EQUAL_OPERATOR || operator == MultiValueFormattedOperator.EQUAL_OPERATOR || operator == MultiValueFormattedOperator.DATE_EQUAL_OPERATOR) {
            return ComparisonOperator.COMPARE_EQ;
        } else if (operator == FormattedOperator.NOT_EQUAL_OPERATOR || operator == MultiValueFormattedOperator.NOT_EQUAL_OPERATOR
                || operator == MultiValueFormattedOperator.DATE_NOT_EQUAL_OPERATOR) {
            return ComparisonOperator.COMPARE_NEQ;
        } else if (operator == FormattedOperator.GREATER_THAN_EQUAL_OPERATOR || operator == MultiValueFormattedOperator.GREATER_THAN_EQUAL_OPERATOR
                || operator == MultiValueFormattedOperator.DATE_GREATER_THAN_EQUAL_OPERATOR) {
            return ComparisonOperator.COMPARE_GE;
        } else if (operator == FormattedOperator.GREATER_THAN_OPERATOR || operator == MultiValueFormattedOperator.GREATER_THAN_OPERATOR
                || operator == MultiValueFormattedOperator.DATE_GREATER_THAN_OPERATOR) {
            return ComparisonOperator.COMPARE_GT;
        } else if (operator == FormattedOperator.LESS_THAN_EQUAL_OPERATOR || operator == MultiValueFormattedOperator.LESS_THAN_EQUAL_OPERATOR
                || operator == MultiValueFormattedOperator.DATE_LESS_THAN_EQUAL_OPERATOR) {
            return ComparisonOperator.COMPARE_LE;
        } else if (operator == FormattedOperator.LESS_THAN_OPERATOR || operator == MultiValueFormattedOperator.LESS_THAN_OPERATOR
                || operator == MultiValueFormattedOperator.DATE_LESS_THAN_OPERATOR) {
            return ComparisonOperator.COMPARE_LT;
        }
        return null;
    }

    /**
     * A string becomes a constant of type 3 holding its string value. An integer or double becomes
     * a constant of type 2 holding getOperandAsString(null). A prompt operand becomes a new Prompt
     * labelled with the prompt name, which carries the definition and is added to the model before
     * it is returned as the expression. Any other operand gives null.
     */
    private static ExpressionInterface convertOperandToExpression(OperandInterface operand, BusinessModel informationMap) throws MetadataException {
        if (operand instanceof StringOperand) {
            ConstantExpression valueExpression = new ConstantExpression();
            valueExpression.setExpressionType(3);
            valueExpression.setValue(((StringOperand) operand).getValueAsString());
            return valueExpression;
        } else if (operand instanceof IntegerOperand || operand instanceof DoubleOperand) {
            ConstantExpression valueExpression = new ConstantExpression();
            valueExpression.setExpressionType(2);
            valueExpression.setValue(operand.getOperandAsString(null));
            return valueExpression;
        } else if (operand instanceof PromptValueOperand) {
            PromptDefinitionInterface pd = ((PromptValueOperand) operand).getPromptDefinition();
            Prompt p = informationMap.newPrompt();
            p.setLabel(pd.getPromptName());
            p.setPromptDefinition(pd);
            informationMap.addBusinessItem(p);
            return p;
        }
        return null;
    }

    /**
     * Scans the model's DataItem objects in list order and returns the first whose ID or label
     * equals the name. The ID is compared first, so if getID throws InvalidIDException the label
     * is not checked and that item is skipped. A null name returns null without a scan.
     */
    private static DataItem getDataItemFromId(BusinessModel im, String dataItemName) throws ServerConnectionException {
        if (dataItemName != null) {
            List diList = im.getObjects(true, dataItemClass == null ? (dataItemClass = loadClass("com.ralnoro.iquery.metadata.business.DataItem")) : dataItemClass);
            for (Iterator iter = diList.iterator(); iter.hasNext();) {
                DataItem di = (DataItem) iter.next();
                try {
                    if (di.getID().equals(dataItemName) || di.getLabel().equals(dataItemName)) {
                        return di;
                    }
                } catch (InvalidIDException ie) {
                }
            }
        }
        return null;
    }

    /**
     * Rethrows ClassNotFoundException as an unchecked NoClassDefFoundError that keeps the cause,
     * so callers need no throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
