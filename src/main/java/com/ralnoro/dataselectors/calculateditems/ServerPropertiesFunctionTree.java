package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.expressions.visuals.DefaultFunctionTree;
import com.ralnoro.expressions.visuals.FunctionFormat;
import com.ralnoro.expressions.visuals.FunctionNode;
import com.ralnoro.iquery.metadata.serverprop.Category;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.metadata.serverprop.Parameter;
import com.ralnoro.iquery.metadata.serverprop.ParameterType;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;

import java.util.Iterator;
import java.util.List;

/**
 * ServerPropertiesFunctionTree is a type of FunctionTree where the
 *    functions come from an instance of the ServerProperties.
 *    This can be used to construct a <code>FunctionSelectorDialog</code>.
 */


public class ServerPropertiesFunctionTree extends DefaultFunctionTree {

    /**
     * Set only by the constructor; a null value yields a tree with just the root node.
     */
    ServerProperties _serverProperties = null;

    /**
     * Construct a tree of functions that is populate from a
     *   {@link com.ralnoro.iquery.metadata.serverprop.ServerProperties}
     *   or subset, such as a
     *   {@link com.ralnoro.iquery.metadata.serverprop.FunctionSubset}.
     * <p>
     *   The tree may be used to populate a
     *   {@link com.ralnoro.expressions.visuals.FunctionSelectorDialog}
     *   from which a user may select a function and build a valid expression
     *   for inclusion in a specification.
     *
     *   @param <code>ServerProperties</code> or a subset supported by Function Service.
     */

    public ServerPropertiesFunctionTree (ServerProperties serverProperties) {
        super();

        this._serverProperties = serverProperties;

        // The tree is built once here, so later changes to the ServerProperties are not reflected
        // unless a new tree is constructed.
        buildTree();
    }

    private void buildTree() {

        // The root is always replaced here, so every call leaves exactly one root whose children
        // are categories in getCategories() order.
        FunctionNode root = new FunctionNode ("root", "All functions", "All functions", "All functions");
        this.setRoot(root);

        // With null properties the tree holds only the root node and no categories or functions.
        if (_serverProperties != null) {
            List categoryList = _serverProperties.getCategories();
            Category category = null;
            FunctionNode categoryNode = null;
            Iterator i = categoryList.iterator();

            // iterate over the categories
           while ( i.hasNext() ) {
                category = (Category)i.next();
                // The label fills the first two arguments and the description the last two, so a
                // category's name and display text are the same string.
                categoryNode = new FunctionNode (
                                                 category.getLabel(),
                                                 category.getLabel(),
                                                 category.getDescription(),
                                                 category.getDescription()
                                                );
                // The category node is added before its functions, so a category with no functions
                // still appears as an empty branch.
                root.add(categoryNode);

                List functionList = _serverProperties.getFunctions(category);
                Function function = null;
                List argTypes = null;
                FunctionFormat functionFormat = null;
                Iterator j = functionList.iterator();

                // iterate over the functions
                while  ( j.hasNext() ) {
                    function = (Function)j.next();

                    // get the signatures list from the function definition
                    List signatures = function.getSignatures();

                    // build a functionFormat for each signature in the function definition
                    FunctionSignature signature = null;

                    // A function with several signatures yields one FunctionFormat per signature,
                    // so the same label can appear more than once under a category.
                    Iterator k = signatures.iterator();
                    while ( k.hasNext() ) {
                        signature = (FunctionSignature)k.next();
                        argTypes = signature.getParameters();
                        functionFormat = new FunctionFormat (
                                                             function.getID(),
                                                             function.getLabel(),
                                                             function.getDescription(),
                                                             function.getToolTip(),
                                                             signature.getDefaultSyntaxTemplate(),
                                                             argTypes
                                                            );
                        // Plain FunctionFormat is used here, not ServerFunctionFormat, so argument
                        // names come from the base class display logic.
                        categoryNode.addFunctionToCategory(functionFormat);
                    }
                }
            }
        }
    }

    /**
     * Writes the root and its direct children to standard output; it is private and not called
     * from the shown code.
     */
    private void printCategoryNodes (FunctionNode root) {
        System.out.println("root: " +  root);
        System.out.println("root.getChildCount():" + root.getChildCount());
        for (int i = 0; i < root.getChildCount(); i++) {
            System.out.println("category: " + root.getChildAt(i));
        }
    }

    /**
     * Writes every field and signature of a function to standard output; it is private and not
     * called from the shown code.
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

    }

    /**
     * The ServerFunctionFormat
     *
     */

    private class ServerFunctionFormat extends FunctionFormat {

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
            // Parameter types are shown by their label; any other argument object falls back to
            // the base class text.
            if (obj instanceof ParameterType) {
                ParameterType parameterType = (ParameterType)obj;
                text = parameterType.getLabel();
            } else {
                text = super.getArgDisplayName(obj);
            }
            return text;
        }

        public ServerFunctionFormat (
                String name,
                String displayName,
                String description,
                String toolTip,
                String fmtString,
                List args) {

            super (name, displayName, description, toolTip, fmtString, args);

        }

    }

}
