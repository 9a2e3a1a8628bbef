/*
 * Holds the level operand of a time filter expression that is written as the
 * TimeFirstLastPeriodsFilterExpr element, on top of the comparison kept by TimeFilterExpression.
 * The level is a single ExpressionInterface. setLevelName, consumeAttributes and readDefinitionV1
 * wrap a plain name in a ConstantExpression of type code 3, while setLevel and
 * consumeRelatedObjects accept any expression, such as a prompt. Both setters repair the compared
 * data item's date tuple when no member level root is set, then fire a change event. Validation,
 * cloning, XML output and reference replacement each call the base version first and then handle
 * the level.
 */
package com.ralnoro.iquery.metadata.expr.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.jdbc.JDBCDataTypeInfo;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TimeFilterFirstLastPeriodsExpression extends TimeFilterExpression {

    /**
     * Event name passed to fireChangeEvent by both level setters once the new level is stored.
     */
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED =
            "The level name attribute has changed";

    /**
     * Level operand. It stays null until a setter or reader assigns it, and validation reports a
     * null level as a missing level name.
     */
    private ExpressionInterface _level = null;

    /**
     * Set the value of the level name attribute.
     *
     * @param levelName
     *            the name of the level used in the time member expression
     * @throws IllegalArgumentException
     *             if the level name parameter is null
     */
    public void setLevelName(String levelName) throws IllegalArgumentException {
        // A null name is rejected with a localized message, and the current level is left
        // unchanged.
        if (levelName != null) {
            ConstantExpression constant = new ConstantExpression();
            // Type code 3 is the only expression type that validation accepts for the level
            // without adding a reason.
            constant.setExpressionType(3);
            constant.setValue(levelName);
            this._level = constant;

            // Fix up the expression on the left-hand side if needed.
            ExpressionInterface expression = getWhatToCompare();
            // The date tuple is fixed only when the compared expression is a DataItem and no
            // member level root is set. The event fires after the level and any tuple fix are in
            // place.
            if (expression instanceof DataItem && getMemberLevelRoot() == null)
                fixDateTuple(expression);
            fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
        } else {
            String errmsg = IQMetadataResourceBundle
                    .getStringResource("DataItemTimeFilterNullLevelName.txt");
            throw new IllegalArgumentException(errmsg);
        }
    }

    /**
     * Return the name of the level used in the time member expression.
     */
    public String getLevelName() {
        String level;
        // Only a constant level has a name to return. A prompt, any other expression, or a null
        // level gives the empty string.
        if (_level instanceof ConstantExpression) {
            ConstantExpression constant = (ConstantExpression) _level;
            level = constant.getValue();
        } else
            level = "";
        return level;
    }

    /**
     * Set the value for the level which indicates the level byname
     *
     * @throws IllegalArgumentException
     *             if the level parameter is null
     */
    public void setLevel(ExpressionInterface level) {
        // Unlike setLevelName, the expression is stored as given, so a prompt or other
        // non-constant level is accepted here and its type is checked only during validation.
        if (level != null) {
            this._level = level;
            // Fix up the expression on the left-hand side if needed.
            ExpressionInterface expression = getWhatToCompare();
            if (expression instanceof DataItem && getMemberLevelRoot() == null)
                fixDateTuple(expression);
            fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
        } else {
            String errmsg = IQMetadataResourceBundle
                    .getStringResource("DataItemTimeFilterNullLevelName.txt");
            throw new IllegalArgumentException(errmsg);
        }
    }

    /**
     * @return the level which indicates the level byname
     */
    public ExpressionInterface getLevel() {
        // Returns null when no level has been set or read.
        return this._level;
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        // Level checks are skipped while the item is unresolved. A resolved filter reports either
        // a null level or a level whose type code is not 3.
        if (!isUnresolved()) {
            if (_level == null) {
                reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
                        Reason.SUBREASON_TIME_LEVEL_NAME_IS_NULL,
                        "DataItemTimeFilterNullLevelName.txt", new String[] {}));
            } else {
                int expType = _level.getExpressionType();
                if (expType != 3) {
                    // The reason's arguments are the level, the type string for JDBC code 1, and
                    // the type string for the first JDBC type mapped from the level's expression
                    // type.
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);
                    Object[] reasonArgs =
                            new Object[] { _level,
                                    JDBCDataTypeInfo.getJDBCTypeString(1),
                                    JDBCDataTypeInfo.getJDBCTypeString((Integer) expTypes
                                            .get(0)) };
                    Reason reason =
                            new Reason(this,
                                    Reason.REASON_NOT_USABLE_IN_QUERY,
                                    Reason.SUBREASON_INVALID_EXPRESSION_TYPE,
                                    "DataItemTimeFilterBadExpressionType.txt", reasonArgs);
                    reasons.add(reason);
                }
            }
        }
    }

    protected void accumulateReasonsPromptsAreUnusable(List reasons) {
        super.accumulateReasonsPromptsAreUnusable(reasons);

        // Filter can use only single select prompts with OLAP members.
        if (_level instanceof Prompt && !isValidOlapMemberPrompt((Prompt) _level)) {
            // Added only for a prompt level that fails isValidOlapMemberPrompt. Constant and other
            // levels contribute nothing here.
            Reason reason =
                    new Reason(
                            this,
                            Reason.REASON_INVALID_MODELING,
                            Reason.SUBREASON_INVALID_PROMPT,
                            "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt",
                            new Object[] { this, _level });
            reasons.add(reason);
        }
    }

    public Object clone() throws CloneNotSupportedException {
        TimeFilterFirstLastPeriodsExpression clone =
                (TimeFilterFirstLastPeriodsExpression) super.clone();
        // The clone's level is reassigned from cloneReferencedExpression rather than kept as
        // super.clone left it.
        clone._level = cloneReferencedExpression(this._level);
        return clone;
    }

    public String toString() {
        String result = null;
        try {
            // Readable text normally comes from StringExpressionUtil. On a MetadataException the
            // fallback shows only the level, so a level printing as Year yields "(Level Name:
            // Year)", and the exception is logged when debug is enabled.
            result = StringExpressionUtil.getInstance().getReadableText(this);
        } catch (MetadataException me) {
            // fall back to something somewhat but not very reasonable
            result = "(Level Name: " + _level + ")";
            if (Logger.isDebugEnabled(this))
                Logger.debug(
                        "Exception getting readable text for TimeFilterFirstLastPeriodsExpression",
                        TimeFilterFirstLastPeriodsExpression.class, me);
        }
        return result;
    }

    protected String getDefinitionElementName() {
        return "TimeFirstLastPeriodsFilterExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext)
            throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The level is written after the base definition as a related object named Level, which
        // consumeRelatedObjects reads back.
        writeRelatedObject(_level, thisElement, writingContext, "Level");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // The level comes from the timeLevelName attribute and becomes a type-3 constant. When the
        // attribute is absent, the current level is kept.
        String level = attrsProvider.consumeAttr("timeLevelName");
        if (level != null) {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(level);
            this._level = constant;
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // A Level related object, when present, replaces whatever the attribute step set, and is
        // cast to ExpressionInterface.
        Object level = riHolder.consumeObject("Level");
        if (level != null) {
            this._level = (ExpressionInterface) level;
        }
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
            throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);

        // V1 definitions read the level from timeLevelName the same way consumeAttributes does.
        String level = getAttr(thisElement, "timeLevelName");
        if (level != null) {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(level);
            this._level = constant;
        }
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // The level is reported as a direct reference only when it is an AbstractModelItem.
        if (_level instanceof AbstractModelItem)
            intoList.add(_level);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // The result of replace is cast back to ExpressionInterface, so any newObject that ends up
        // in the level must be an expression.
        _level = (ExpressionInterface) replace(_level, oldObject, newObject);
    }

    protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject,
            Object newObject) {
        super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
        // Only a constant level is rewritten, and only when the compared item and newObject call
        // for a string replacement and the pair is not a persistence path. Here the base class
        // runs before this step.
        if (_level instanceof ConstantExpression
                && BusinessQueryOLAPUtil.shouldReplaceStringInFilter(getWhatToCompare(),
                        newObject)
                && !BusinessQueryOLAPUtil.isPersistencePath(oldObject, newObject)) {
            // The original reference is kept for the debug message. _level is passed to
            // replaceHierarchyInFilter and not reassigned, so any change happens inside that
            // constant.
            ExpressionInterface prelevel = _level;
            BusinessQueryOLAPUtil
                    .replaceHierarchyInFilter(_level, getWhatToCompare(), newObject);
            MDXGenerationUtil.applyDebugStatement("Level replaced from "
                    + prelevel.toString() + " to " + _level.toString(), getClass());
        }
    }
}
