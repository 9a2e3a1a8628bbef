/*
 * Holds the single root condition of a query's where clause and turns it into SQL text with
 * parameters, without the WHERE keyword. It persists the condition as the one-element related list
 * "Condition" and clones it along with itself. Clauses are compared by the printed form of their
 * conditions. getReferencedResources walks the condition tree to gather operands of a requested
 * type and, on request, the resources those operands refer to.
 */
package com.ralnoro.storage.simplesqlmodel;

import com.ralnoro.util.ResourceReferencesInterface;
import com.ralnoro.util.Util;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.RelatedObjectListsHolder;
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
 * The where clause of a value provider's query: one condition, usually an {@link Expression},
 * whose SQL takes its values as parameters.
 */
public class WhereClause extends AbstractPersistence implements ResourceReferencesInterface {

    private static final long serialVersionUID = 1L;

    private OperandInterface condition;

    public WhereClause() {
    }

    public WhereClause(OperandInterface condition) {
        this.condition = condition;
    }

    public OperandInterface getCondition() {
        return condition;
    }

    public void setCondition(OperandInterface condition) {
        this.condition = condition;
    }

    /** The SQL of the condition (without the WHERE keyword); empty when there is none. */
    public SQLText getSQL(Map context) {
        SQLText sql = new SQLText();
        if (condition != null) {
            // An Expression yields one piece. When a condition yields several pieces, they are
            // appended back to back with no separator.
            for (Iterator it = condition.getSQLPieces(context).iterator(); it.hasNext();) {
                sql.append((SQLText) it.next());
            }
        }
        return sql;
    }

    /**
     * The operands of the type in the condition and, with recursive, the resources of that type
     * they refer to (such as the prompt definitions of prompt operands).
     */
    public List getReferencedResources(Class type, boolean recursive) {
        if (condition == null) {
            // The shared immutable empty list, so callers must not modify the result.
            return Collections.EMPTY_LIST;
        }
        List list = new ArrayList();
        collect(condition, type, recursive, list);
        return list;
    }

    private static void collect(OperandInterface operand, Class type, boolean recursive, List list) {
        // Duplicates are skipped via contains, which uses equals. Matches are added in pre-order:
        // the node itself, then the resources it refers to, then its operands from left to right.
        if (type.isInstance(operand) && !list.contains(operand)) {
            list.add(operand);
        }
        // The recursive flag governs only following an operand's own references; nested
        // Expressions are always descended into.
        if (recursive && operand instanceof ResourceReferencesInterface) {
            for (Iterator it = ((ResourceReferencesInterface) operand).getReferencedResources(type, true).iterator(); it.hasNext();) {
                Object resource = it.next();
                if (!list.contains(resource)) {
                    list.add(resource);
                }
            }
        }
        if (operand instanceof Expression) {
            for (Iterator it = ((Expression) operand).getOperands().iterator(); it.hasNext();) {
                collect((OperandInterface) it.next(), type, recursive, list);
            }
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder holder) throws SAXException {
        super.consumeRelatedObjects(holder);
        List list = holder.consumeObjects("Condition");
        // Only the first object counts. An empty list means no condition, which matches
        // writeDefinition writing nothing when there is none.
        condition = list.isEmpty() ? null : (OperandInterface) list.get(0);
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        if (condition != null) {
            writeRelatedObjects(Collections.singletonList(condition), element, writingContext, "Condition");
        }
    }

    public Object clone() throws CloneNotSupportedException {
        WhereClause copy = (WhereClause) super.clone();
        // The condition is cloned as well, so the copy does not share the condition object with
        // the original.
        copy.condition = condition == null ? null : (OperandInterface) condition.clone();
        return copy;
    }

    public boolean equals(Object o) {
        // Conditions are compared as text from String.valueOf, so an absent condition counts as
        // "null". IntegerOperand 10 prints "10" and DoubleOperand 10.0 prints "10.0", so those two
        // texts differ. hashCode hashes the same text.
        return o instanceof WhereClause && Util.equal(String.valueOf(condition), String.valueOf(((WhereClause) o).condition));
    }

    public int hashCode() {
        return String.valueOf(condition).hashCode();
    }

    public String toString() {
        return "WHERE " + condition;
    }
}
