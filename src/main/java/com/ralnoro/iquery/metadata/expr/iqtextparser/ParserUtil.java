package com.ralnoro.iquery.metadata.expr.iqtextparser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceIdentificationException;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The entry points of the expression text parser: parse a calculation or a predicate into a
 * tree of parsed nodes, turn a parsed node into an expression of a business model, and pull the
 * aggregate calls out of a tree.
 */
public class ParserUtil {

    private ParserUtil() {
    }

    /**
     * Each call builds its own parser and node factory, so no parser is shared between calls.
     */
    private static NodeParser newParser() {
        return new NodeParserImpl(new NodeFactoryImpl());
    }

    /** Parses the text of a calculation (a value expression). */
    public static ParsedNode parseCalculation(String text, boolean enableComments, boolean enableTuples,
            boolean enableSets, boolean enableObjRefs) throws ParseError, TokenError {
        return newParser().parseCalculation(text, enableComments, enableTuples, enableSets, enableObjRefs);
    }

    /** Parses the text of a predicate (a condition, or any value expression). */
    public static ParsedNode parsePredicate(String text, boolean enableComments, boolean enableTuples,
            boolean enableSets, boolean enableObjRefs) throws ParseError, TokenError {
        return newParser().parsePredicate(text, enableComments, enableTuples, enableSets, enableObjRefs);
    }

    /**
     * Replaces each outermost aggregate call of the tree by a name made from the pattern and a
     * counter (as with MessageFormat, {0} is the counter, from startNumber on). Each aggregate
     * call is added to the list under its new name: its first keyword is the name, and its value
     * is still the function name. Returns the tree with the names in place of the calls.
     */
    public static ParsedNode refactorAggParents(ParsedNode node, String namePattern, int startNumber,
            List aggregates) {
        // The counter sits in a one-element array so every recursive call shares and advances the
        // same value. With pattern "agg{0}" and startNumber 1, two calls become agg1 and agg2.
        return refactor(node, namePattern, new int[] { startNumber }, aggregates);
    }

    private static ParsedNode refactor(ParsedNode node, String pattern, int[] counter, List aggregates) {
        if (node == null) {
            return null;
        }
        if (ParsedNodeUtil.isAggregate(node)) {
            // The counter is passed as text so MessageFormat does not format it as a number: 1000
            // gives agg1000, not a grouped form such as agg1,000.
            String name = MessageFormat.format(pattern, new Object[] { String.valueOf(counter[0]++) });
            Object[] keywords = node.getKeywords();
            // At least one slot so the name has a place even when the call has no keywords; later
            // keywords are kept as they were.
            String[] renamed = new String[Math.max(1, keywords.length)];
            for (int i = 0; i < keywords.length; i++) renamed[i] = (String) keywords[i];
            renamed[0] = name;
            // The list gets a copy under the new name; the call's children are passed on as they
            // are.
            aggregates.add(node.copy(renamed, node.getChildren()));
            // The call's place in the returned tree is taken by a reference to the new name.
            return new NodeFactoryImpl().newReferenceName(name);
        }
        ParsedNode[] children = node.getChildren();
        ParsedNode[] replaced = new ParsedNode[children.length];
        for (int i = 0; i < children.length; i++) {
            replaced[i] = refactor(children[i], pattern, counter, aggregates);
        }
        // Nodes above a replaced call are rebuilt by copy with the new children, not changed in
        // place.
        return node.copy(toStrings(node.getKeywords()), replaced);
    }

    private static String[] toStrings(Object[] objects) {
        String[] out = new String[objects.length];
        // Every keyword must be a String; anything else throws ClassCastException.
        for (int i = 0; i < objects.length; i++) out[i] = (String) objects[i];
        return out;
    }

    /**
     * Makes an expression of the business model from a parsed node: a resource gives the
     * resource it names, a call of a function of the model's server gives a function call, a
     * number or quoted text gives a constant, and anything else an expression of its text.
     */
    public static ExpressionInterface newExpressionInterface(ParsedNode node, BusinessModel model, ResourceScope scope)
            throws MetadataException {
        int type = node.getType();
        switch (type) {
        case NodeFactoryImpl.RESOURCE: {
            String name = node.getChildren()[0].toString();
            // Only an expression is accepted; any other result leads to the not-found error below.
            Object resource = ResourceAwareStringExpression.resolve(model, name, scope);
            if (resource instanceof ExpressionInterface) {
                return (ExpressionInterface) resource;
            }
            throw new ResourceIdentificationException(IQMetadataResourceBundle.getMessageFormatter(
                    "Expression.ResourceNotFound.fmt.txt", new Object[] { name, node.toString() }));
        }
        case NodeFactoryImpl.NESTED:
            return newExpressionInterface(node.getChildren()[0], model, scope);
        case NodeFactoryImpl.NUMBER:
            return new ConstantExpression(String.valueOf(node.getValue()), 2);
        case NodeFactoryImpl.SINGLE_QUOTED_TEXT:
            // Inside quoted text a doubled quote stands for one: a value of it''s becomes it's.
            return new ConstantExpression(((String) node.getValue()).replace("''", "'"), 3);
        case NodeFactoryImpl.DOUBLE_QUOTED_TEXT:
            return new ConstantExpression(((String) node.getValue()).replace("\"\"", "\""), 3);
        case NodeFactoryImpl.FUNCTION:
        case NodeFactoryImpl.AGG_FUNCTION:
        case NodeFactoryImpl.ALL_FUNCTION:
        case NodeFactoryImpl.DISTINCT_FUNCTION: {
            ParsedNode[] children = node.getChildren();
            // The argument list is the last child; a call with no children has no arguments.
            ParsedNode argList = children.length == 0 ? null : children[children.length - 1];
            ParsedNode[] args = (argList == null) ? new ParsedNode[0] : argList.getChildren();
            // DISTINCT calls look first for a function marked distinct.
            Function function = findFunction(model, String.valueOf(node.getValue()), args.length,
                    type == NodeFactoryImpl.DISTINCT_FUNCTION);
            if (function != null) {
                List arguments = new ArrayList(args.length);
                for (int i = 0; i < args.length; i++) {
                    arguments.add(newExpressionInterface(args[i], model, scope));
                }
                return new FunctionCall(function, arguments);
            }
            // A function unknown to the server falls through to a text expression below.
            break;
        }
        default:
            break;
        }
        // Every node kind not handled above, and any call with no matching function, ends here as
        // its text.
        return new ResourceAwareStringExpression(model, node.toString(), 0, scope);
    }

    /** The function of the model's server written with the name and taking that many arguments. */
    private static Function findFunction(BusinessModel model, String name, int argumentCount, boolean distinct) {
        // Only this kind of model gives server properties. Other models, a failure reading them,
        // or no properties all mean no function, so the caller falls back to text.
        if (!(model instanceof AbstractBusinessModel)) {
            return null;
        }
        ServerProperties properties;
        try {
            properties = ((AbstractBusinessModel) model).getServerProperties();
        } catch (MetadataException e) {
            return null;
        }
        if (properties == null) {
            return null;
        }
        Function found = null;
        for (Iterator c = properties.getCategories().iterator(); c.hasNext();) {
            List functions = properties.getFunctions((Category) c.next());
            for (Iterator f = functions.iterator(); f.hasNext();) {
                Function function = (Function) f.next();
                if (name.equalsIgnoreCase(function.getSyntaxToken())
                        && (function.getArgumentCount() == argumentCount || function.getArgumentCount() < 0)) {
                    // A match whose distinct flag agrees is returned at once. Otherwise the first
                    // match by name and count is kept, in the order categories and functions are
                    // listed.
                    if (function.isDistinct() == distinct) {
                        return function;
                    }
                    if (found == null) {
                        found = function;
                    }
                }
            }
        }
        return found;
    }
}
