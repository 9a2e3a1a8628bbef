/*
 * Holds the date member operand of a time filter expression that is written as the
 * TimeNPeriodsFilterExpr element, on top of the comparison kept by TimeFilterExpression. The
 * operand is a single ExpressionInterface. setDateMember, consumeAttributes and readDefinitionV1
 * wrap a plain string in a ConstantExpression of type code 3, while setDate and
 * consumeRelatedObjects take any expression, such as a prompt. Both setters repair the compared
 * data item's date tuple when no member level root is set, then fire EVENT_DATE_CHANGED.
 * Validation, cloning, XML output and reference replacement extend the base versions with the date
 * member, and resource replacement is the one override that runs its own step before calling
 * super.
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

public class TimeFilterNPeriodsExpression extends TimeFilterExpression {

    /**
     * Event name passed to fireChangeEvent by both date setters after the date member is replaced.
     */
    public static final String EVENT_DATE_CHANGED = "The date attribute has changed";

    /**
     * Date member operand. It is null until set or read, and validation reports that as a missing
     * date member.
     */
    private ExpressionInterface _dateMember = null;

    /**
     * Set the value of the date member expression.
     * 
     * @param date
     *            the date member for the time member expression
     * @throws IllegalArgumentException
     *             if the date parameter is null
     */
    public void setDateMember(String date) throws IllegalArgumentException {
        // A null date is logged as an error and then rejected with a localized message, leaving
        // the current date member in place.
        if (date != null) {
            ConstantExpression constant = new ConstantExpression();
            // Type code 3 is the one expression type that validation accepts for the date member
            // without adding a reason.
            constant.setExpressionType(3);
            constant.setValue(date);
            this._dateMember = constant;

            // Fix up the expression on the left-hand side if needed.
            ExpressionInterface expression = getWhatToCompare();
            // The date tuple is fixed only for a DataItem on the compared side when no member
            // level root is set. The change event follows the assignment and any fix.
            if (expression instanceof DataItem && getMemberLevelRoot() == null)
                fixDateTuple(expression);
            fireChangeEvent(EVENT_DATE_CHANGED);
        } else {
            String errmsg = IQMetadataResourceBundle
                    .getStringResource("DataItemTimeFilterNullDateMember.txt");
            Logger.error(errmsg, this);
            throw new IllegalArgumentException(errmsg);
        }
    }

    /**
     * Set the value of the date member expression.
     * 
     * @param date
     *            the date member for the time member expression
     * @throws IllegalArgumentException
     *             if the date parameter is null
     */
    public void setDate(ExpressionInterface date) throws IllegalArgumentException {
        // Unlike setDateMember, any non-null expression is stored directly, including prompts, and
        // a type other than 3 is reported later by validation rather than rejected here.
        if (date != null) {
            this._dateMember = date;

            // Fix up the expression on the left-hand side if needed.
            ExpressionInterface expression = getWhatToCompare();
            if (expression instanceof DataItem && getMemberLevelRoot() == null)
                fixDateTuple(expression);
            fireChangeEvent(EVENT_DATE_CHANGED);
        } else {
            String errmsg = IQMetadataResourceBundle
                    .getStringResource("DataItemTimeFilterNullDateMember.txt");
            Logger.error(errmsg, this);
            throw new IllegalArgumentException(errmsg);
        }
    }

    /**
     * Return the date member of the time member expression.
     */
    public String getDateMember() {
        String dataMember;
        // Only a constant date member yields its stored string. A prompt, any other expression, or
        // null yields the empty string.
        if (_dateMember instanceof ConstantExpression) {
            ConstantExpression constant = (ConstantExpression) _dateMember;
            dataMember = constant.getValue();
        } else
            dataMember = "";
        return dataMember;
    }

    /**
     * Return the date member of the time member expression.
     */
    public ExpressionInterface getDate() {
        // Returns the stored expression itself, which is null when nothing has been set or read.
        return _dateMember;
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        // Unresolved items skip these checks. Once resolved, a null date member and a date member
        // with a type code other than 3 each add one reason.
        if (!isUnresolved()) {
            if (_dateMember == null) {
                reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY,
                        Reason.SUBREASON_TIME_DATE_MEMBER_IS_NULL,
                        "DataItemTimeFilterNullDateMember.txt", new String[] {}));
            } else {
                int expType = _dateMember.getExpressionType();
                if (expType != 3) {
                    // The reason carries the date member, the type string for JDBC code 1, and the
                    // type string for the first JDBC type mapped from the member's expression
                    // type.
                    List expTypes = ExpressionUtil.getJdbcTypes(expType);
                    Object[] reasonArgs =
                            new Object[] { _dateMember,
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
        if (_dateMember instanceof Prompt
                && !isValidOlapMemberPrompt((Prompt) _dateMember)) {
            // Added only when the date member is a prompt that fails isValidOlapMemberPrompt.
            // Constant date members add nothing.
            Reason reason =
                    new Reason(
                            this,
                            Reason.REASON_INVALID_MODELING,
                            Reason.SUBREASON_INVALID_PROMPT,
                            "Expression.InvalidSingleSelectOlapMemberPrompt.fmt.txt",
                            new Object[] { this, _dateMember });
            reasons.add(reason);
        }
    }

    public Object clone() throws CloneNotSupportedException {
        TimeFilterNPeriodsExpression clone =
                (TimeFilterNPeriodsExpression) super.clone();
        // The clone's date member is reassigned from cloneReferencedExpression instead of being
        // left as super.clone set it.
        clone._dateMember = cloneReferencedExpression(this._dateMember);
        return clone;
    }

    public String toString() {
        String result = null;
        try {
            // On a MetadataException the text falls back to the date member alone, so a member
            // printing as 2020 gives "(Date Member: 2020)", and the exception is logged only when
            // debug is enabled.
            result = StringExpressionUtil.getInstance().getReadableText(this);
        } catch (MetadataException me) {
            // fall back to something somewhat but not very reasonable
            result = "(Date Member: " + _dateMember + ")";
            if (Logger.isDebugEnabled(this))
                Logger.debug(
                        "Exception getting readable text for TimeFilterNPeriodsExpression",
                        TimeFilterNPeriodsExpression.class, me);
        }
        return result;
    }

    protected String getDefinitionElementName() {
        return "TimeNPeriodsFilterExpr";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext)
            throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // The date member is written as a related object named DateMember, after the base
        // definition, and consumeRelatedObjects reads it back under that name.
        writeRelatedObject(_dateMember, thisElement, writingContext, "DateMember");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        // The timeDateMember attribute, when present, becomes a type-3 constant. When it is
        // absent, the current date member is kept.
        String dateMember = attrsProvider.consumeAttr("timeDateMember");
        if (dateMember != null) {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(dateMember);
            this._dateMember = constant;
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder)
            throws SAXException {
        super.consumeRelatedObjects(riHolder);
        // A DateMember related object overrides anything the attribute step set, and is cast to
        // ExpressionInterface.
        Object dateMember = riHolder.consumeObject("DateMember");
        if (dateMember != null) {
            this._dateMember = (ExpressionInterface) dateMember;
        }
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
            throws MetadataException {
        super.readDefinitionV1(thisElement, readingContext);

        // V1 definitions take the date member from the timeDateMember attribute, as
        // consumeAttributes does.
        String dateMember = getAttr(thisElement, "timeDateMember");
        if (dateMember != null) {
            ConstantExpression constant = new ConstantExpression();
            constant.setExpressionType(3);
            constant.setValue(dateMember);
            this._dateMember = constant;
        }
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        // The date member counts as a direct reference only when it is an AbstractModelItem.
        if (_dateMember instanceof AbstractModelItem)
            intoList.add(_dateMember);
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        // The result of replace is cast to ExpressionInterface, so a newObject that replaces the
        // date member must be an expression.
        _dateMember = (ExpressionInterface) replace(this._dateMember, oldObject, newObject);
    }

    protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject,
            Object newObject) {
        // This step runs before the base class, unlike in TimeFilterFirstLastPeriodsExpression. It
        // proceeds only when the compared item and newObject call for a string replacement and the
        // pair is not a persistence path.
        if (BusinessQueryOLAPUtil.shouldReplaceStringInFilter(getWhatToCompare(),
                newObject)
                && !BusinessQueryOLAPUtil.isPersistencePath(oldObject, newObject)) {
            if (_dateMember instanceof ConstantExpression && _dateMember != null) {
                // Only constant date members are rewritten. The old reference is kept for the
                // debug message, and replaceHierarchyInFilter works on the constant itself because
                // the field is not reassigned.
                ExpressionInterface prevdate = _dateMember;
                BusinessQueryOLAPUtil.replaceHierarchyInFilter(_dateMember,
                        getWhatToCompare(), newObject);
                MDXGenerationUtil.applyDebugStatement("Date member replaced from "
                        + prevdate.toString() + " to " + _dateMember.toString(), getClass());
            }
        }
        // The base replacement runs whether or not the date member was rewritten above.
        super.replaceDirectReferencesDuringResourceReplacement(oldObject, newObject);
    }
}
