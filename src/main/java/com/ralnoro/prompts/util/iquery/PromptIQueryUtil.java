package com.ralnoro.prompts.util.iquery;

import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.FilterCascade;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.prompts.DataProviderInterface;
import com.ralnoro.prompts.DefaultPromptComponentModel;
import com.ralnoro.prompts.DynamicPromptValueContext;
import com.ralnoro.prompts.PromptComponentModelInterface;
import com.ralnoro.prompts.PromptPropertiesPanelModelInterface;
import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.prompts.PromptViewInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;
import com.ralnoro.prompts.valueprovider.dynamic.DataProvider;
import com.ralnoro.prompts.valueprovider.dynamic.iq.DataItemValueProvider;
import com.ralnoro.storage.exception.ServerConnectionException;
import com.ralnoro.text.Message;
import com.ralnoro.util.ListFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that build filter cascades from prompts used in filter expressions and wire them
 * to prompt views, checking for circular prompt dependencies.
 */
public final class PromptIQueryUtil {
    /**
     * Result holder for buildDependentFilter: the collected preceding expressions, and whether the
     * searched leaf was reached so enclosing levels stop scanning.
     */
    private final static class DependentFilter {

        private MultipleConditionalExpression dependentFilterExpression;
        private boolean isFinished = false;

        public DependentFilter() {
            super();
            this.dependentFilterExpression = null;
        }

        /**
         * @param dependentFilterExpression
         *            The dependentFilterExpression to set.
         */
        public void setDependentFilterExpression(final MultipleConditionalExpression dependentFilterExpression) {
            this.dependentFilterExpression = dependentFilterExpression;
        }

        /**
         * @return Returns the dependentFilterExpression.
         */
        public MultipleConditionalExpression getDependentFilterExpression() {
            return dependentFilterExpression;
        }

        /**
         * @param isFinished
         *            The isFinished to set.
         */
        public void setFinished(final boolean isFinished) {
            this.isFinished = isFinished;
        }

        /**
         * @return Returns the isFinished.
         */
        public boolean isFinished() {
            return isFinished;
        }

    }

    /**
     * traverses a filter expression and pulls out all the Cascade filters,
     * adding them to a list.
     * 
     * @param parentFilter
     *            Main parent filterItem from which to start of the filter
     *            expression tree. This is the actual filter object to which
     *            cascade is to be applied in the future
     * @param expression
     *            the filter (root of the sub-tree of the filter)
     * @param cascades
     *            list to add cascading parent filters
     */
    private static void processExpression(final FilterItem parentFilter, final ExpressionInterface expression, final List cascades) {
        // Group expressions are walked depth first, so every leaf of the tree is examined once, in
        // child order.
        if (expression instanceof MultipleConditionalExpression) {
            int count = ((MultipleConditionalExpression) expression).getExpressionCount();
            for (int i = 0; i < count; i++) {
                processExpression(parentFilter, ((MultipleConditionalExpression) expression).getExpression(i), cascades);
            }
            return;
        }
        // we are at a leaf, we check if it is a cascading filter

        final List prompts = expression.getResources((promptClass == null) ? (promptClass = PromptIQueryUtil.loadClass("com.ralnoro.iquery.metadata.business.Prompt")) : promptClass,
                65535);
        // Only leaves that reference at least one prompt can yield a cascade; other leaves add
        // nothing.
        if (prompts != null && prompts.size() > 0) {
            final FilterCascadeInterface c = buildCascadeRule(expression, prompts, parentFilter.getExpression());
            if (c != null) {
                cascades.add(c);
            }
        }
    }

    /**
     * The dependent filter is made of the expressions that precede the prompted leaf; if none
     * precede it, no cascade is built and null is returned.
     */
    private static FilterCascadeInterface buildCascadeRule(final ExpressionInterface expression, final List prompts, final ExpressionInterface mainExpression) {
        FilterCascadeInterface cascade = null;

        // Extract the right dependent filter from the parent filter
        final DependentFilter dependentFilterDetail = (mainExpression instanceof MultipleConditionalExpression)
                ? buildDependentFilter(expression, (MultipleConditionalExpression) mainExpression) : null;
        if (dependentFilterDetail != null) {
            final MultipleConditionalExpression dependentFilterExpression = dependentFilterDetail.getDependentFilterExpression();
            // An empty dependent filter means the prompted leaf came first, so there is nothing to
            // cascade from.
            if (dependentFilterExpression.getExpressionCount() > 0) {
                final Iterator iterator = prompts.iterator();
                // With several prompts the same cascade object is reused, so only the last prompt
                // remains as its business prompt; with an empty list cascade stays null.
                while (iterator.hasNext()) {
                    final Prompt prompt = (Prompt) iterator.next();
                    if (null == cascade) {
                        cascade = new FilterCascade();
                    }
                    cascade.setBusinessPrompt(prompt);
                    cascade.setDependentFilter(dependentFilterExpression);
                }
            }
        }

        return cascade;
    }

    // Collects the sibling expressions that precede expression in the tree;
    // stops once expression itself is reached.
    private static DependentFilter buildDependentFilter(final ExpressionInterface expression, final MultipleConditionalExpression parentExpression) {
        // For the tree AND(a, OR(b, c), d) searched for c, the result is AND(a, OR(b)) with the
        // finished flag set, and d is never visited.
        DependentFilter dependentFilter = null;

        // The clone keeps the operator of the parent group while clearExpressions empties its
        // children, so rebuilt groups keep AND or OR semantics.
        try {
            // Clone the parentExpression
            final MultipleConditionalExpression dependentFilterExpression = (MultipleConditionalExpression) parentExpression.clone();

            // Clear the cloned expression in order to reset so we can start
            // rebuilding it
            dependentFilterExpression.clearExpressions();

            // If cloning fails, dependentFilter stays null and callers receive null.
            dependentFilter = new DependentFilter();
            dependentFilter.setDependentFilterExpression(dependentFilterExpression);

            final int count = parentExpression.getExpressionCount();
            ExpressionInterface currentExpression = null;
            for (int i = 0; i < count; i++) {
                // get the current expression for processing
                currentExpression = parentExpression.getExpression(i);
                if (currentExpression instanceof MultipleConditionalExpression) {
                    // A nested group that contributes no preceding expressions is left out, so no
                    // empty group ends up in the dependent filter.
                    final DependentFilter tempDependentFilter = buildDependentFilter(expression, (MultipleConditionalExpression) currentExpression);
                    if (tempDependentFilter.getDependentFilterExpression().getExpressionCount() > 0) {
                        dependentFilterExpression.addExpression(tempDependentFilter.getDependentFilterExpression());
                    }
                    // Stop here once the leaf was found inside the nested group, so expressions
                    // after it are not added.
                    if (tempDependentFilter.isFinished()) {
                        dependentFilter.setFinished(true);
                        break;
                    }
                } else {
                    // Equality uses the expression's equals method; the matching leaf itself is
                    // never added to the dependent filter.
                    if (expression.equals(currentExpression)) {
                        dependentFilter.setFinished(true);
                        break;
                    }
                    dependentFilterExpression.addExpression(currentExpression);
                }
            } // end for
        } catch (final CloneNotSupportedException e) {
            // should not be possible
        }

        return dependentFilter;
    }

    /**
     * Called once a query is completed in order to set up all the filter
     * cascade values
     * 
     * @param model
     *            the view to use for identifying prompt components
     * @param query
     *            the query to process for filter cascades
     */
    public static void setupCascades(final PromptPropertiesPanelModelInterface model, final BusinessQuery query) {

        // A null query is ignored; each filter is set up in list order, and the first failure ends
        // the whole method.
        if (query != null) {
            final List filters = query.getFilters();
            final Iterator iter = filters.iterator();
            while (iter.hasNext()) {
                final FilterItem filter = (FilterItem) iter.next();
                try {
                    setupCascadesForFilter(model, filter);
                } catch (final IllegalStateException ex) {
                    final List fs = new ArrayList();
                    fs.add(filter);
                    // go through all dependent views of the filter
                    // find filters using the prompt of each view
                    // if filter not already in list then add
                    final Collection deps = getDependentViewsForFilter(model, filter);
                    for (final Iterator iterator = deps.iterator(); iterator.hasNext();) {
                        final PromptViewInterface view = (PromptViewInterface) iterator.next();
                        for (final Iterator iterator2 = filters.iterator(); iterator2.hasNext();) {
                            final FilterItem f = (FilterItem) iterator2.next();
                            // Each filter is added at most once, so its label appears only once in
                            // the message.
                            if (!fs.contains(f)) {
                                final List prompts = f.getPrompts(65535);
                                for (final Iterator iterator3 = prompts.iterator(); iterator3.hasNext();) {
                                    final Prompt prompt = (Prompt) iterator3.next();
                                    // Views and prompts are matched by reference identity of their
                                    // prompt definitions, not by equals.
                                    if (view.getPromptDefinition() == prompt.getPromptDefinition()) {
                                        fs.add(f);
                                    }
                                }
                            }

                        }
                    }
                    // Labels are joined with newlines; fs always holds the failing filter, so
                    // filterString is never null.
                    String filterString = null;
                    for (final Iterator iterator = fs.iterator(); iterator.hasNext();) {
                        final FilterItem f = (FilterItem) iterator.next();
                        if (filterString == null) {
                            filterString = f.getLabel(model.getLocale());
                        } else {
                            filterString += "\n" + f.getLabel(model.getLocale());
                        }
                    }
                    throw new IllegalStateException(Message.format(RB.getStringResource("PromptIQueryUtil.circularDependency.fmt.err.txt", model.getLocale()), filterString));
                }
            }
        }

    }

    /**
     * Called in order to set up all the filter cascade values for a particular
     * filter
     * 
     * @param model
     *            the view to use for identifying prompt components
     * @param filter
     *            the filter to process for filter cascades
     */
    public static void setupCascadesForFilter(final PromptPropertiesPanelModelInterface model, final FilterItem filter) {
        if (filter != null) {
            final ExpressionInterface expression = filter.getExpression();
            if (expression instanceof FilterCascadeContainer) {
                final FilterCascadeContainer mce = (FilterCascadeContainer) expression;
                // get all cascades from this filter
                final List cascades = mce.getCascades(true);
                final Iterator iterator = cascades.iterator();

                while (iterator.hasNext()) {
                    // get prompt from cascade
                    final FilterCascadeInterface filterCascade = (FilterCascadeInterface) iterator.next();
                    final Prompt p = filterCascade.getBusinessPrompt();
                    if (p != null) {
                        final PromptDefinitionInterface def = p.getPromptDefinition();
                        // get prompt view from prompt
                        final PromptViewInterface view = PromptUtil.findPromptView(model, def);
                        // add filterCascade to view
                        final List deps = new ArrayList();
                        deps.add(filterCascade.getDependentFilter().getExpression());
                        ((DefaultPromptComponentModel) view).setPromptViewFilterList(deps);

                        // now look into dependent prompts and protect against
                        // circular dependencies
                        final Collection depPrompts = filterCascade.getDependentPrompts();
                        if (null != depPrompts) {
                            final DynamicPromptValueContext dpvc = (DynamicPromptValueContext) ((PromptComponentModelInterface) view).getDynamicPromptValuesContext();
                            final List depViews = ListFactory.newList(depPrompts.size());
                            for (final Iterator iterator2 = depPrompts.iterator(); iterator2.hasNext();) {
                                final PromptViewInterface depView = PromptUtil.findPromptView(model, (PromptDefinitionInterface) iterator2.next());
                                if (depView != null && !depViews.contains(depView)) {
                                    final Collection dps = PromptUtil.getAllDependentPrompts(depView, dpvc, true);
                                    // A dependent view that already depends on this view would
                                    // form a loop, so it is rejected before anything is added to
                                    // the context.
                                    if (!dps.contains(view)) {
                                        depViews.add(depView);
                                    } else {
                                        throw new IllegalStateException(RB.getStringResource("PromptIQueryUtil.circularDependency.err.txt", model.getLocale()));
                                    }
                                }
                            }
                            // The dependency is registered only after all dependent views passed
                            // the loop check, so a failure leaves the context unchanged for this
                            // cascade.
                            dpvc.add(view, depViews);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the views depending on the prompts of the first cascade of the
     * filter that has dependent prompts, including their sub-dependents.
     * 
     * @param model
     *            the view to use for identifying prompt components
     * @param filter
     *            the filter to process for finding dependent views
     * 
     * @return the collection of all dependent prompts of filter
     */
    public static Collection getDependentViewsForFilter(final PromptPropertiesPanelModelInterface model, final FilterItem filter) {
        if (filter != null) {
            final ExpressionInterface expression = filter.getExpression();
            if (expression instanceof FilterCascadeContainer) {
                final FilterCascadeContainer mce = (FilterCascadeContainer) expression;
                // get all cascades from this filter
                final List cascades = mce.getCascades(true);
                final Iterator iterator = cascades.iterator();

                // Returns as soon as a cascade with a non-null dependent prompt collection is
                // found, so later cascades are never examined.
                while (iterator.hasNext()) {
                    // get prompt from cascade
                    final FilterCascadeInterface filterCascade = (FilterCascadeInterface) iterator.next();
                    final Prompt p = filterCascade.getBusinessPrompt();
                    if (p != null) {
                        final PromptDefinitionInterface def = p.getPromptDefinition();
                        // now look into dependent prompts
                        final Collection depPrompts = filterCascade.getDependentPrompts();
                        if (null != depPrompts) {
                            final PromptViewInterface view = PromptUtil.findPromptView(model, def);
                            final DynamicPromptValueContext dpvc = (DynamicPromptValueContext) ((PromptComponentModelInterface) view).getDynamicPromptValuesContext();
                            final List depViews = ListFactory.newList(depPrompts.size());
                            for (final Iterator iterator2 = depPrompts.iterator(); iterator2.hasNext();) {
                                final PromptViewInterface depView = PromptUtil.findPromptView(model, (PromptDefinitionInterface) iterator2.next());
                                if (depView != null && !depViews.contains(depView)) {
                                    depViews.add(depView);
                                    // Get all the potential sub-dependents of
                                    // this chain
                                    final Collection dps = PromptUtil.getAllDependentPrompts(depView, dpvc, true);
                                    // Transitive dependents are added without duplicates, so the
                                    // result holds each view at most once.
                                    for (final Iterator iterator3 = dps.iterator(); iterator3.hasNext();) {
                                        final Object element = iterator3.next();
                                        if (!depViews.contains(element)) {
                                            depViews.add(element);
                                        }
                                    }
                                }
                            }
                            return depViews;
                        }
                    }
                }
            }
        }
        // The shared immutable empty list is returned, so callers must not add to it.
        return Collections.EMPTY_LIST;
    }

    /**
     * get the FilterItem that matches the filterItemId from the promptDef
     * 
     * @param promptDef
     *            the prompt we are interested in to extract the filter item id
     * @param dp
     *            the DataProvider of the prompt
     * @param filterItemId
     *            the filter item id we are interested in
     * @return Returns the FilterItem associated with the filterItemId in
     *         promptDef
     * @throws ServerConnectionException
     *             thrown if DataProvider was unable to fetch a missing
     *             BusinessModel
     */
    private static FilterItem getFilterItem(final PromptDefinitionInterface promptDef, final DataProviderInterface dp, final String filterItemId)
            throws ServerConnectionException {
        FilterItem filterItem = null;

        if (promptDef instanceof ValueProviderDefinitionInterface) {
            // Assumes the value provider of a value provider definition is a
            // DataItemValueProvider; any other type throws a ClassCastException.
            final DataItemValueProvider vp = (DataItemValueProvider) ((ValueProviderDefinitionInterface) promptDef).getValueProvider();
            final BusinessModel bm = vp.getDataItem().getBusinessModel();
            if (bm instanceof InformationMap) {
                final DataProvider provider = (DataProvider) dp;
                // The cast of dp to DataProvider is checked at run time even though the lookup
                // itself is static.
                filterItem = DataProvider.getFilterItemFromId((InformationMap) bm, filterItemId);

            }
        }
        return filterItem;
    }

    /**
     * Called in order to set up all the filter cascade values for a particular
     * prompt
     * 
     * @param promptDef
     *            the prompt we are interested in to extract the section
     * @param dataProvider
     *            the DataProvider of the prompt
     * @param filterItemId
     *            the filter item id we are interested in
     * @throws ServerConnectionException
     *             thrown if DataProvider was unable to fetch a missing
     *             BusinessModel
     */
    public static void setupFilterCascades(final PromptDefinitionInterface promptDef, final DataProviderInterface dataProvider, final String filterItemId)
            throws ServerConnectionException {
        // Throws NullPointerException when no filter item is found, for example when the business
        // model is not an InformationMap.
        final FilterItem filter = getFilterItem(promptDef, dataProvider, filterItemId);
        final ExpressionInterface expression = filter.getExpression();
        if (expression instanceof FilterCascadeContainer) {
            final FilterCascadeContainer mce = (FilterCascadeContainer) expression;
            // get all cascades from this filter
            final List cascades = mce.getCascades(true);
            final Iterator iterator = cascades.iterator();

            while (iterator.hasNext()) {
                // get prompt from cascade
                final FilterCascadeInterface filterCascade = (FilterCascadeInterface) iterator.next();
                final Prompt iqPrompt = filterCascade.getBusinessPrompt();
                if (iqPrompt != null) {
                    final PromptDefinitionInterface iqPromptDef = iqPrompt.getPromptDefinition();
                    // Prompts are matched by prompt ID, so only cascades for this very prompt set
                    // the value provider's filter list; with several matches, the last one wins.
                    if (iqPromptDef.getPromptID().equals(promptDef.getPromptID())) {
                        // add filterCascade to prompt
                        final List deps = new ArrayList();
                        deps.add(filterCascade.getDependentFilter().getExpression());
                        if (promptDef instanceof ValueProviderDefinitionInterface) {
                            final DataItemValueProvider vp = (DataItemValueProvider) ((ValueProviderDefinitionInterface) promptDef).getValueProvider();
                            vp.setFilterList(deps);
                        }
                    }
                }
            }
        }

    }

    /**
     * Cached by processExpression on first use and loaded by name.
     */
    static Class promptClass;

    /**
     * Collects the cascading filters of the filter's expression and sets them
     * on the expression
     * 
     * @param filter
     *            the filter to apply the cascading filters to
     * 
     * @return The filter with the cascading
     */
    public static FilterItem applyCascadingFilters(final FilterItem filter) {
        final List cascades = new ArrayList();
        final ExpressionInterface expression = filter.getExpression();
        // Cascades are collected from the whole expression tree; they are set only when the root
        // is a group, otherwise they are discarded.
        processExpression(filter, expression, cascades);
        if (expression instanceof MultipleConditionalExpression) {
            ((MultipleConditionalExpression) expression).setCascades(cascades);
        }
        return filter;
    }

    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            // A missing class becomes a NoClassDefFoundError that keeps the ClassNotFoundException
            // as its cause, so callers need no checked exception handling.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
