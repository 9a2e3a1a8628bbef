/*
 * Holds a server function, an ordered list of argument expressions and an optional result type.
 * The list-taking constructor copies the list it is given and listens to it. getArguments hands
 * out a copy, so changing a returned list does not change the call. When no result type is set,
 * the type falls back to that of the first argument. Persistence writes the function by its ID as
 * the ftn attribute and the arguments under Args, and reading resolves the ID back to a Function
 * through the attributes provider.
 */
package com.ralnoro.iquery.metadata.expr;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.AbstractExpression;
import com.ralnoro.iquery.metadata.serverprop.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A call of a function of the server (SUM, PUT, UPCASE ...) on argument expressions. The
 * function is written by its ID and found again when the definition is read.
 */
public class FunctionCall extends AbstractExpression implements ExpressionInterface {

    /** Event fired when the function or its arguments change. */
    public static final String EVENT_CALL_CHANGED = "Function call changed";

    private Function _function;

    private List _arguments = new ArrayList();

    /**
     * 0 means not set, so getExpressionType takes the first argument's type. It is written only
     * when nonzero, so a call read back from storage keeps falling back the same way.
     */
    private int _expressionType = 0;

    public FunctionCall() {
    }

    public FunctionCall(Function function, List arguments) {
        _function = function;
        // A null list becomes an empty one, so later code can use the list without null checks.
        _arguments = (arguments == null) ? new ArrayList() : new ArrayList(arguments);
        listenTo(_arguments);
    }

    public FunctionCall(Function function, ExpressionInterface argument) {
        this(function, Arrays.asList(new ExpressionInterface[] { argument }));
    }

    public FunctionCall(Function function, ExpressionInterface argument1, ExpressionInterface argument2) {
        this(function, Arrays.asList(new ExpressionInterface[] { argument1, argument2 }));
    }

    public Function getFunction() {
        return _function;
    }

    public void setFunction(Function function) {
        _function = function;
        fireChangeEvent(EVENT_CALL_CHANGED);
    }

    /** A copy of the argument expressions. */
    public List getArguments() {
        return new ArrayList(_arguments);
    }

    public void setArguments(List arguments) {
        List copy = getDefensiveCopy(arguments);
        moveListeningTo(_arguments, copy);
        _arguments = copy;
        fireChangeEvent(EVENT_CALL_CHANGED);
    }

    /**
     * The type of the result: the one set, else that of the first argument.
     */
    public int getExpressionType() {
        // With no type set and a numeric constant as the first argument the result is 2. With type
        // 3 set it is 3 whatever the arguments are. With no type set and no arguments it is 0.
        if (_expressionType == 0 && !_arguments.isEmpty() && _arguments.get(0) instanceof ExpressionInterface) {
            return ((ExpressionInterface) _arguments.get(0)).getExpressionType();
        }
        return _expressionType;
    }

    public void setExpressionType(int expressionType) {
        _expressionType = expressionType;
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        for (int i = 0; i < _arguments.size(); i++) {
            // Null arguments are skipped here but still make the call unusable in
            // accumulateReasonsItemItselfIsUnusable.
            if (_arguments.get(i) != null) intoList.add(_arguments.get(i));
        }
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        super.replaceDirectReferences(oldObject, newObject);
        replaceInList(_arguments, oldObject, newObject);
    }

    protected void accumulateReasonsItemItselfIsUnusable(List reasons) {
        super.accumulateReasonsItemItselfIsUnusable(reasons);
        // A missing function or any null argument makes the call unusable.
        if (_function == null || _arguments.contains(null)) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_EXPRESSION_REFERENCES_NULL_SUBEXPRESSION, "Expression.ReferencesNullSubexpression.txt", new String[0]));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        FunctionCall clone = (FunctionCall) super.clone();
        // Only the arguments are reassigned, from cloneOperands; _function is left as super.clone
        // set it.
        clone._arguments = AbstractConditionalExpression.cloneOperands(_arguments);
        return clone;
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof FunctionCall)) return false;
        FunctionCall other = (FunctionCall) obj;
        // The function is compared by identity and the arguments by List.equals, element by
        // element and in order.
        return _function == other._function && _arguments.equals(other._arguments);
    }

    public int hashCode() {
        return _arguments.hashCode();
    }

    public String toString() {
        try {
            return StringExpressionUtil.getInstance().getReadableText(this);
        } catch (MetadataException e) {
            // Used when the readable text cannot be built: the function's string followed by the
            // list's bracketed form, beginning with "null" when there is no function.
            return String.valueOf(_function) + _arguments;
        }
    }

    public String getIdentityString() {
        return toString();
    }

    protected String getDefinitionElementName() {
        return "FunctionCall";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        if (_function != null) {
            setAttr(thisElement, "ftn", _function.getID());
        }
        if (_expressionType != 0) {
            setIntAttr(thisElement, "exprType", _expressionType);
        }
        writeRelatedObjects(_arguments, thisElement, writingContext, "Args");
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeAttributes(attrsProvider);
        _function = attrsProvider.consumeFunction("ftn");
        _expressionType = attrsProvider.consumeIntAttr("exprType", 0);
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        List args = riHolder.consumeObjects("Args", ExpressionInterface.class);
        // A null result from consumeObjects becomes an empty list, as in the constructor.
        _arguments = (args == null) ? new ArrayList() : new ArrayList(args);
    }

}
