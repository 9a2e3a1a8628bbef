package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.expressions.visuals.Operation;
import com.ralnoro.expressions.visuals.OperationList;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.Operator;
import com.ralnoro.iquery.metadata.serverprop.Parameter;
import com.ralnoro.iquery.metadata.serverprop.ParameterType;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ServerPropertiesOperationList is a type of OperationList where the
 *    operations come from the operators of an instance of the ServerProperties.
 */


public class ServerPropertiesOperationList extends OperationList {

    ServerProperties _serverProperties = null;

    /**
     * Construct a list of operations that is populated from a
     * {@link com.ralnoro.iquery.metadata.serverprop.ServerProperties}.
     * <p>
     * The list may be used to populate an
     * {@link OperationSelectorDialog}
     * and display it to a user for selection.
     *
     *   @param <code>ServerProperties</code>
     */

    public ServerPropertiesOperationList(ServerProperties serverProperties) {
    	super();
        this._serverProperties = serverProperties;
        buildList();
    }

    private void buildList() {
        // Operations are grouped by category in this map while categories keeps first-seen order,
        // so the output order does not depend on HashMap iteration order.
        Map operationsByCategory = new HashMap();
        List categories = new ArrayList();

        // Unlike the function tree, no null check is made, so a null ServerProperties fails here
        // with a NullPointerException.
        List operatorList = _serverProperties.getOperators();
        Iterator i = operatorList.iterator();

        // iterate over the operators
        while  ( i.hasNext() ) {
            Operator operator = (Operator) i.next();

            // get the signatures list from the operator definition
            List signatures = operator.getSignatures();

            // build a ServerOperation from the first signature in the operator definition
            Operation operation = null;
            FunctionSignature signature = null;
            Iterator k = signatures.iterator();
            // Only the first signature is used, so an operator shows once however many signatures
            // it has; an operator with no signatures is skipped entirely and its category is never
            // registered.
            if ( k.hasNext() ) {
                signature = (FunctionSignature)k.next();
                List argTypes = signature.getParameters();
                // The operator's syntax token is passed as the symbol argument, where the function
                // tree passes a description.
                operation = new ServerOperation(
                    operator.getID(),
                    operator.getLabel(),
                    operator.getSyntaxToken(),
                    operator.getToolTip(),
                    signature.getDefaultSyntaxTemplate(),
                    argTypes
                );
                Category category = operator.getCategory();
                List operationsInCategory = null;
                // The category key relies on Category equality and hashing; a new key is added to
                // categories only on first sight, so each category appears once.
                if ( operationsByCategory.containsKey(category) ) {
                    operationsInCategory = (List) operationsByCategory.get(category);
                } else {
                    operationsInCategory = new ArrayList();
                    operationsByCategory.put(category, operationsInCategory);
                    categories.add(category);
                }
                operationsInCategory.add(operation);
            }
        }

        Iterator iterCats = categories.iterator();
        while ( iterCats.hasNext() ) {
            Category category = (Category)iterCats.next();
            List operations = (List) operationsByCategory.get(category);
            Iterator iterOps = operations.iterator();
            while ( iterOps.hasNext() ) {
                Operation operation = (Operation)iterOps.next();
                add(operation);
            }
            // A null entry separates category groups; no separator follows the last group, so for
            // three categories there are two separators.
            if ( iterCats.hasNext() ) {
            	add(null); // separator
            }
        }

    }

    /*
     * output useful for debug
     */
    private void printFunction(Function function) {

        System.out.println("printFunction(), function: " + function);
        System.out.println("\t argumentCount: " + function.getArgumentCount());
        System.out.println("\t category: " + function.getCategory());
        System.out.println("\t ** categoryName: " + function.getCategory().getLabel());
        System.out.println("\t description: " + function.getDescription());
        System.out.println("\t displayName: " + function.getLabel());
        System.out.println("\t id: " + function.getID());
        System.out.println("\t id: " + function.getNameID());

        // get the signatures list from the function definition
        List signatures = function.getSignatures();

        // print each signature in the function definition
        FunctionSignature signature = null;

        Iterator k = signatures.iterator();
        while ( k.hasNext() ) {
            signature = (FunctionSignature)k.next();
            List argTypes = signature.getParameters();

            ParameterType returnType = signature.getReturnType();
            System.out.println("\t syntaxTemplate: " + signature.getDefaultSyntaxTemplate());
            System.out.println("\t FS return type name: " + returnType.toString());
            System.out.println("\t FS return type desc: " + returnType.getDescription());

            Iterator pts = argTypes.iterator();
            while (pts.hasNext()) {
                Parameter p = (Parameter)pts.next();
                ParameterType pt = p.getType();
                System.out.println("\t\t ParameterType name: " + pt.getLabel());
                System.out.println("\t\t ParameterType desc: " + pt.getDescription());
                System.out.println("\t\t Parameter isEnumerated: " + p.isEnumerated());
                System.out.println("\t\t Parameter getEnumerationList " + p.getEnumerationList());
                System.out.println("\t\t Parameter isVarying: " + p.isVarying());
                System.out.println("\t\t Parameter toString " + p.toString());
            }
        }
        System.out.println("\t syntaxToken: " + function.getSyntaxToken());
        System.out.println("\t toolTip: " + function.getToolTip());
        System.out.println();

    }

    /**
     * The ServerOperation
     *
     */

    private class ServerOperation extends Operation {

        /*
         * Build the display name for parameter types.
         * Override getArgDisplayName() from FunctionFormat,
         *  but use super() for anything other than parameter types.
         * Note:  During debug, parameter type and name methods
         *   from FunctionFormat are non-string.  So the test for
         *   "instanceof ParameterType".
         */

        protected String getArgDisplayName(Object obj) {
            String text = "";
            // Parameter types are shown by their label; other argument objects use the base class
            // display name.
            if (obj instanceof ParameterType) {
                ParameterType parameterType = (ParameterType)obj;
                text = parameterType.getLabel();
            } else {
                text = super.getArgDisplayName(obj);
            }
            return text;
        }

        public ServerOperation (
                String name,
                String displayName,
                String symbol,
                String toolTip,
                String fmtString,
                List args) {
            super (name, displayName, symbol, toolTip, fmtString, args);
        }

    }

}
