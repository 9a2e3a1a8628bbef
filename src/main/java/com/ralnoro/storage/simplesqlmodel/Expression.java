/*
 * Models a where-clause condition as a tree: an operator and an ordered operand list, where nested
 * Expressions form branches and columns and constants form leaves. SQL is built bottom-up: the
 * pieces of each operand are gathered in operand order, and the operator formats them into one
 * SQLText whose parameters follow its '?' markers. The operator is persisted by name and resolved
 * back to a shared constant on reading, and the operands travel as the related list "Operands".
 */
package com.ralnoro.storage.simplesqlmodel;

import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.log.LoggerRepository;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A condition of a where clause: an operator applied to its operands, which may be expressions
 * themselves (as the two sides of an AND).
 */
public class Expression extends AbstractPersistence implements OperandInterface {

    private static final long serialVersionUID = 1L;

    private OperatorInterface operator;
    /**
     * Never null: it starts as an empty list and is only replaced by a new list, in clone and when
     * read back.
     */
    private List operands = new ArrayList();

    public Expression() {
    }

    public Expression(OperatorInterface operator, List operands) {
        this.operator = operator;
        if (operands != null) {
            // The elements are copied into the expression's own list, so later changes to the
            // caller's list do not reach it.
            this.operands.addAll(operands);
        }
    }

    public Expression(OperatorInterface operator, OperandInterface left, OperandInterface right) {
        this.operator = operator;
        operands.add(left);
        operands.add(right);
    }

    public OperatorInterface getOperator() {
        return operator;
    }

    public void setOperator(OperatorInterface operator) {
        this.operator = operator;
    }

    /** The operands, in order; the list is the expression's own. */
    public List getOperands() {
        return operands;
    }

    public void addOperand(OperandInterface operand) {
        operands.add(operand);
    }

    /**
     * The conditions joined by the ANDs at the top of the expression, in order; an expression
     * that is no AND is the one condition.
     */
    public static List getListFromAndedExpression(Expression expression, LoggerFactoryInterface loggerFactory) {
        List list = new ArrayList();
        collectAnded(expression, list);
        LoggerRepository.getLogger(Expression.class.getName(), loggerFactory).debug("conditions joined by AND: " + list.size());
        return list;
    }

    private static void collectAnded(Expression expression, List list) {
        // The walk is depth first: AND(AND(x, y), z) gives [x, y, z]. Operands of an AND that are
        // no Expression add nothing. The AND test compares by identity with the constant.
        if (expression.operator == FormattedOperator.AND_OPERATOR) {
            for (Iterator it = expression.operands.iterator(); it.hasNext();) {
                Object operand = it.next();
                if (operand instanceof Expression) {
                    collectAnded((Expression) operand, list);
                }
            }
        } else {
            list.add(expression);
        }
    }

    public String getOperandAsString(Map context) {
        return toString();
    }

    /**
     * The condition as one piece of SQL. An equality with more than one value on its right
     * becomes an IN (an inequality a NOT IN).
     */
    public List getSQLPieces(Map context) {
        List pieces = new ArrayList();
        for (Iterator it = operands.iterator(); it.hasNext();) {
            pieces.addAll(((OperandInterface) it.next()).getSQLPieces(context));
        }
        OperatorInterface op = operator;
        // Trace: column a under EQUAL, with an operand that yields two value pieces, gives the
        // pieces [a, ?, ?]. Three pieces are more than the two the pattern uses, so IN gives "a IN
        // (?, ?)". Only the FormattedOperator EQUAL and NOT_EQUAL constants are switched;
        // multi-value operators get the pieces unchanged.
        if (pieces.size() > 2 && op == FormattedOperator.EQUAL_OPERATOR) {
            op = FormattedOperator.IN_OPERATOR;
        } else if (pieces.size() > 2 && op == FormattedOperator.NOT_EQUAL_OPERATOR) {
            op = FormattedOperator.NOT_IN_OPERATOR;
        }
        return Collections.singletonList(op.format(pieces));
    }

    public Object clone() throws CloneNotSupportedException {
        Expression copy = (Expression) super.clone();
        // The copy gets a new list of cloned operands, so editing them leaves the original
        // untouched; the operator reference is shared.
        copy.operands = new ArrayList(operands.size());
        for (Iterator it = operands.iterator(); it.hasNext();) {
            copy.operands.add(((OperandInterface) it.next()).clone());
        }
        return copy;
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        String name = provider.consumeAttr("operator");
        // The multi-value names are tried first. A missing or unknown name matches neither table
        // and leaves the operator null.
        operator = MultiValueFormattedOperator.forName(name);
        if (operator == null) {
            operator = FormattedOperator.forName(name);
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
        super.consumeRelatedObjects(holder);
        operands = new ArrayList(holder.consumeObjects("Operands"));
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        XmlUtil.setAttr(element, "operator", operator == null ? null : operator.getName());
        writeRelatedObjects(operands, element, writingContext, "Operands");
    }

    public String toString() {
        // For example, EQUAL of the column price and the integer 10 prints "EQUAL[price, 10]".
        // WhereClause compares clauses by this text.
        return operator + operands.toString();
    }
}
