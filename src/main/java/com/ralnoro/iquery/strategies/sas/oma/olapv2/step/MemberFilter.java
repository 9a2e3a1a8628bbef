package com.ralnoro.iquery.strategies.sas.oma.olapv2.step;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;

import java.util.Iterator;
import java.util.List;

/**
 * A member filter: the set of the members it names, or, when it is negated, the members of
 * the initial set except those (unless the step's action removes its set).
 */
public class MemberFilter {

    protected MemberFilter() {
    }

    public static String getMDXExpression(DataSelection dataSelection, String initialExpression,
            DataItemMemberFilter step) throws GenerationException {
        // Prompts among a step's members are not collected here. Only the expression form below
        // passes a list.
        String members = build(dataSelection, step.getMemberNames(), null);
        // a step of action type 4 (remove) is already taken away by the step manager's EXCEPT
        if (step.isNegated() && step.getActionType() != 4 && initialExpression != null
                && initialExpression.length() > 0) {
            // The initial set is wrapped in braces, and the members already carry theirs. Example:
            // initial "[A].[x], [A].[y]" and members {[A].[x]} give EXCEPT({[A].[x], [A].[y]},
            // {[A].[x]}).
            return "EXCEPT({" + initialExpression + "}, " + members + ")";
        }
        return members;
    }

    public static String getMDXExpression(BusinessModel model, String initialExpression,
            MemberFilterExpression expression) throws GenerationException {
        return getMDXExpression(model, initialExpression, expression, null);
    }

    /**
     * @param promptList receives the values of the members that prompts answer, when not null
     */
    public static String getMDXExpression(BusinessModel model, String initialExpression,
            MemberFilterExpression expression, List promptList) throws GenerationException {
        // Any other model gives a null data selection to the member evaluation.
        DataSelection dataSelection = (model instanceof DataSelection) ? (DataSelection) model : null;
        String members = build(dataSelection, expression.getMemberNames(), promptList);
        // negated, the parent filter hands in the open "EXCEPT({all members}" that the members close
        if (expression.isNegated() && initialExpression != null && initialExpression.length() > 0) {
            // No brace is opened here. Example: "EXCEPT({[D].MEMBERS}" + ", {[D].[a]}" + ")" gives
            // a complete EXCEPT.
            return initialExpression + ", " + members + ")";
        }
        return members;
    }

    /** The set of the members named, "{a, b}". */
    private static String build(DataSelection dataSelection, List memberNames, List promptList)
            throws GenerationException {
        StringBuffer members = new StringBuffer();
        if (memberNames != null) {
            for (Iterator it = memberNames.iterator(); it.hasNext();) {
                Object member = it.next();
                String name = (member instanceof ExpressionInterface)
                        ? MDXGenerationUtil.getExpressionValue((ExpressionInterface) member, dataSelection)
                        : String.valueOf(member);
                // Members that evaluate to null or "" are skipped, so no empty entries reach the
                // set. When all are skipped, the result is "{}".
                if (name == null || name.length() == 0) {
                    continue;
                }
                // The value recorded is the evaluated name, in member order. Only Prompt members
                // are recorded.
                if (member instanceof Prompt && promptList != null) {
                    promptList.add(name);
                }
                if (members.length() > 0) {
                    members.append(", ");
                }
                members.append(name);
            }
        }
        return "{" + members + "}";
    }
}
