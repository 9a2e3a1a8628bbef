package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.CascadableFilter;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterCascadeContainer;
import com.ralnoro.iquery.metadata.business.FilterCascadeInterface;
import com.ralnoro.iquery.metadata.business.FilterCascadeRule;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.DataSelectionOrganizer;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.prompts.DynamicValueProviderInterface;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.ValueProviderDefinitionInterface;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSelectionImpl extends AbstractBusinessModel implements
		DataSelection, CancelQuerySupport.CancellableQuery,
		ExplicitJoinPathSupport {

	private List selectedItems = ListUtils.newList();

	private java.util.Map cachedSelectedItemsByRole = new HashMap();

	private List cachedResultItems = ListUtils.newCOWList();

	private List sortOrderPrecedence = ListUtils.newList();

	private List filters = ListUtils.newList();
	private List validActions = new java.util.ArrayList();
	private List rowSteps = ListUtils.newList();
	private List columnSteps = ListUtils.newList();
	private List sortRowCriteria = ListUtils.newList();
	private List sortColumnCriteria = ListUtils.newList();

	protected QueryPrompts _queryPrompts;

	/**
	 * Structures that are neither relational nor OLAP keep the previous list of valid actions.
	 */
	private void initializeValidActions() {
		StructureOfData inputStructure = getInputStructure();
		if (inputStructure.isRelational()) {
			validActions = new java.util.ArrayList(VALID_RELATIONAL_ACTIONS);
		} else if (inputStructure.isOLAP()) {
			validActions = new java.util.ArrayList(VALID_OLAP_ACTIONS);
		}
	}

	protected static final List VALID_RELATIONAL_ACTIONS;

	protected static final List VALID_OLAP_ACTIONS;

	public void propertyChange(PropertyChangeEvent event) {
		// if this is a selected item, then the cached items must be rebuilt.
		Object objThatChanged = event.getSource();
		if (objThatChanged != null) {
			List bmos = getAllExplicitlyReferencedBusinessModelObjects();
			// A change to any object referenced by the query is reported with a generic message;
			// only selected items outside that set also force the role cache to be rebuilt.
			if (bmos.contains(objThatChanged)) {
				fireChangeEvent("An object referenced by the BusinessQuery has changed");
			} else if (objThatChanged instanceof SelectedItem) {
				fireChangeEvent(event.getPropertyName());
				rebuildCachedItems();
			}
		}
	}

	/**
	 * @return list of explicitly referenced data sources and data sources
	 *         referenced by explicitly referenced columns.
	 */
	private List getAllExplicitDataSources() throws MetadataException {
		List dataSources = ListUtils.newList();
		// For relational data the sources are derived from the columns each business item resolves
		// to, so a data source reached only through columns is still included; other structures
		// use the directly referenced DataSource objects.
		if (getStructure().isRelational()) {
			List bmos = getAllEffectiveReferencedBusinessModelObjects();
			for (int i = 0; i < bmos.size(); i++) {
				Object obj = bmos.get(i);
				if (obj instanceof BusinessItem) {
					BusinessItem bmi = (BusinessItem) obj;
					List columns = bmi.getResources(QualifiedColumn.class, 65531);
					for (int j = 0; j < columns.size(); j++) {
						QualifiedColumn column = (QualifiedColumn) columns
								.get(j);
						DataSource dataSource = column.getDataSource();
						if (!dataSources.contains(dataSource))
							dataSources.add(dataSource);
					}
				}
			}
		} else {
			Utils.addButNoDuplicates(dataSources, getObjects(true, DataSource.class));
		}
		return dataSources;
	}

	/**
	 * This function returns a list of all the data sources which are explicitly
	 * referenced (including those embedded within other objects, i.e., columns)
	 * as well as those implicitly referenced by virtue of being in the join
	 * path.
	 * <p>
	 * The list is approximated by the following rules:
	 * 
	 * <ol>
	 * <li>If there are RequiredDataSources rules, we will add all data
	 * sources from the last RequiredDataSources object.
	 * <li>If we have a join path, we get all data sources from the join path.
	 * <li>We add any explicitly referenced data sources and any data sources
	 * referenced by the explicitly referenced columns.
	 * </ol>
	 *
	 * @return list of DataSources
	 */
	public List getEffectiveDataSources() throws MetadataException {
		List dataSources = ListUtils.newList();

		// 1. First RequiredDataSources action
		List rdsList = this
				.getEffectiveRules(RequiredDataSources.class);
		// Only the last RequiredDataSources rule counts; earlier ones are ignored. An empty or
		// null rule list adds nothing.
		if (rdsList != null && rdsList.size() > 0) {
			RequiredDataSources rds = (RequiredDataSources) rdsList.get(rdsList
					.size() - 1);
			List requiredDataSources = rds.getDataSources();
			addButNoDuplicates(dataSources, requiredDataSources);
		}

		// 2. Then, join path.
		if (getStructure().isRelational()) {
			JoinPathGenerator joinPathGenerator = new JoinPathGeneratorImpl(
					this);
			joinPathGenerator.generateJoinPath();
			Utils.addButNoDuplicates(dataSources, joinPathGenerator
					.getUniqueDataSources());
		}

		// 3. Then, explicit data sources.
		Utils.addButNoDuplicates(dataSources, getAllExplicitDataSources());

		return dataSources;
	}

	/**
	 * This function returns the join path generated from the effective data
	 * sources. If no join path can be generated, returns an empty list.
	 * The first element in the returned list is a Join object.
	 * 
	 * @return List of Join objects.
	 */
	public List getEffectiveJoinPath() throws MetadataException {
		List joinPath = ListUtils.newList();
		if (getStructure().isRelational()) {
			JoinPathGenerator joinPathGenerator = new JoinPathGeneratorImpl(
					this);
			List joinPath2 = joinPathGenerator.generateJoinPath();
			// The generator's result is used only when its first element is a Join; any other
			// result is reported as an empty path.
			if (joinPath2.size() > 0 && joinPath2.get(0) instanceof Join)
				joinPath = joinPath2;
		}
		return joinPath;
	}

	public CascadeRuleSet getCascadeRuleSet() throws MetadataException {
		CascadeRuleSetImpl results = new CascadeRuleSetImpl();
		// Keyed by prompt definition identity rather than equals, so two distinct definitions that
		// compare equal still get separate cascade rules.
		IdentityHashMap dependentPrompts = new IdentityHashMap();
		PromptValuesInterface queryPv = getPromptValues();
		// This list is trimmed as cascades claim their prompts; whatever remains is later checked
		// for dynamic value providers.
		List allUnusedBusinessPrompts = getBusinessPrompts();
		List allUsedFilters = getEffectiveFilters();

		List filterCascades = new ArrayList();

		// collect the cascades of any FilterCascadeContainers and add in the
		// filters embedded in each filter
		Object[] filters = allUsedFilters.toArray();
		int nFilters = filters.length;
		for (int i = 0; i < nFilters; i++) {
			Object filter = filters[i];
			if (filter instanceof FilterCascadeContainer) {
				FilterCascadeContainer fcc = (FilterCascadeContainer) filter;
				filterCascades.addAll(fcc.getCascades(true));
			}
			addButNoDuplicates(allUsedFilters, ((FilterItem) filter)
							.getResources(FilterItem.class, 1));
		}

		List filterCascadeRules = getObjects(true, FilterCascadeRule.class);
		int numOfCascades = filterCascades.size() + filterCascadeRules.size();
		// Explicit cascade rules are processed before the cascades embedded in filters, so a
		// prompt shared by both gets its rule created from the explicit rule first and then
		// extended.
		if (numOfCascades > 0) {
			Iterator iter = filterCascadeRules.iterator();
			while (iter.hasNext()) {
				FilterCascadeInterface fcr = (FilterCascadeInterface) iter
						.next();
				Prompt businessPrompt = fcr.getBusinessPrompt();
				if (businessPrompt != null
						&& validateFilterUsage(fcr.getDependentFilter(),
								allUsedFilters)) {
					updateDependentPrompts(dependentPrompts, queryPv, fcr);
					allUnusedBusinessPrompts.remove(businessPrompt);
				}
			}
			iter = filterCascades.iterator();
			while (iter.hasNext()) {
				FilterCascadeInterface fc = (FilterCascadeInterface) iter
						.next();
				Prompt businessPrompt = fc.getBusinessPrompt();
				if (businessPrompt != null) {
					updateDependentPrompts(dependentPrompts, queryPv, fc);
					allUnusedBusinessPrompts.remove(businessPrompt);
				}
			}
		}

		// add the cascade rules of all subqueries
		Collection subqueries = DataSelectionOrganizer
				.getAllSubqueries(this);
		Iterator sqIter = subqueries.iterator();
		while (sqIter.hasNext()) {
			BusinessQuery subquery = (BusinessQuery) sqIter.next();
			CascadeRuleSet subQueryRuleSet = subquery.getCascadeRuleSet();
			results.addAllCascadeRules(subQueryRuleSet.getRules());
		}

		// connect the prompts with dynamic value providers to the dependent
		// stored process prompts
		Collection spd = _queryPrompts.getDependentStoredProcessPrompts();
		// Stored process prompts are connected only when at least one cascade rule or unused
		// prompt has a dynamic value provider; otherwise no extra rule items are created.
		if (!spd.isEmpty()) {
			List ccrWithDynamicValueProviders = new ArrayList();
			Set allCascadeRules = dependentPrompts.entrySet();
			Iterator rulesIt = allCascadeRules.iterator();
			// grab those rules that have dynamic prompts
			while (rulesIt.hasNext()) {
				Map.Entry ruleEntry = (Map.Entry) rulesIt.next();
				CascadeRuleImpl rule = (CascadeRuleImpl) ruleEntry.getValue();
				if (usesADynamicValueProvider(rule.getItem().getPrompt())) {
					ccrWithDynamicValueProviders.add(rule);
				}
			}

			// grab the pds from the prompts that aren't used in any cascade.
			int numOfUnusedPrompts = allUnusedBusinessPrompts.size();
			for (int i = 0; i < numOfUnusedPrompts; i++) {
				Prompt businessPrompt = (Prompt) allUnusedBusinessPrompts
						.get(i);
				PromptDefinitionInterface pd = businessPrompt
						.getPromptDefinition();
				if (usesADynamicValueProvider(pd)) {
					PromptValuesInterface pv = queryPv
							.findPromptValuesForPromptDefinition(pd);
					CascadeRuleImpl rule = new CascadeRuleImpl(
							new CascadeRuleItemImpl(pd, pv));
					// A rule is created here even though no filter depends on this prompt, so that
					// the stored process prompts can be attached to it below.
					dependentPrompts.put(pd, rule);
					ccrWithDynamicValueProviders.add(rule);
				}
			}

			// connect up the spds
			if (!ccrWithDynamicValueProviders.isEmpty()) {
				Iterator spdIt = spd.iterator();
				while (spdIt.hasNext()) {
					PromptDefinitionInterface sppd = (PromptDefinitionInterface) spdIt
							.next();
					PromptValuesInterface pdpv = queryPv
							.findPromptValuesForPromptDefinition(sppd);
					CascadeRuleItemImpl crItem = new CascadeRuleItemImpl(sppd,
							pdpv);
					Iterator rulesWithdvp = ccrWithDynamicValueProviders
							.iterator();
					while (rulesWithdvp.hasNext()) {
						CascadeRuleImpl rule = (CascadeRuleImpl) rulesWithdvp
								.next();
						// The same item instance is shared by every rule with a dynamic provider,
						// so each stored process prompt becomes a dependent of all of them.
						rule.addDependentItem(crItem);
					}
				}
			}
		}

		// Rules are added once per prompt definition because dependentPrompts is keyed by
		// identity; a prompt that drives several cascades yields a single rule holding all of its
		// dependent filters and items.
		results.addAllCascadeRules(dependentPrompts.values());
		return results;
	}

	/**
	 * True only when the definition carries a value provider that is dynamic; null gives false.
	 */
	private boolean usesADynamicValueProvider(PromptDefinitionInterface pd) {
		boolean result = false;
		if (pd instanceof ValueProviderDefinitionInterface) {
			ValueProviderDefinitionInterface vp = (ValueProviderDefinitionInterface) pd;
			if (vp.getValueProvider() instanceof DynamicValueProviderInterface) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Adds the cascade's filter and dependent prompts to the rule for its prompt, creating that
	 * rule on first use.
	 */
	private void updateDependentPrompts(IdentityHashMap dependentPrompts,
			PromptValuesInterface queryPv, FilterCascadeInterface fc) {
		PromptDefinitionInterface pd = fc.getPrompt();
		CascadableFilter filter = fc.getDependentFilter();
		CascadeRuleImpl rule = (CascadeRuleImpl) dependentPrompts.get(pd);
		if (rule == null) {
			PromptValuesInterface pv = queryPv
					.findPromptValuesForPromptDefinition(pd);
			rule = new CascadeRuleImpl(new CascadeRuleItemImpl(pd, pv));
			dependentPrompts.put(pd, rule);
		}
		rule.addDependentFilter(filter);

		// add the dependent prompts to the rule
		Collection dps = fc.getDependentPrompts();
		Iterator iterator = dps.iterator();
		while (iterator.hasNext()) {
			PromptDefinitionInterface dpd = (PromptDefinitionInterface) iterator
					.next();
			PromptValuesInterface pdpv = queryPv
					.findPromptValuesForPromptDefinition(dpd);
			rule.addDependentItem(new CascadeRuleItemImpl(dpd, pdpv));
		}
	}

	private boolean validateFilterUsage(CascadableFilter filter, List allUsedFilters) {
		// every filter is currently treated as valid
		return true;
	}

	/**
	 * Collects prompts from every effectively referenced object plus those in prefilters, each
	 * listed once.
	 */
	protected List getBusinessPrompts() {
		List objs = getAllEffectiveReferencedBusinessModelObjects();
		List promptsUsed = new ArrayList();

		Iterator it = objs.iterator();
		while (it.hasNext()) {
			BusinessModelObject bmo = (BusinessModelObject) it.next();
			List bmoPrompts = bmo.getResources(Prompt.class, 65535);

			Utils.addButNoDuplicates(promptsUsed, bmoPrompts);
		}

		// prompts used in prefilters
		List preFilterPrompts = _queryPrompts.getPromptsInPrefilters();
		Utils.addButNoDuplicates(promptsUsed, preFilterPrompts);

		return promptsUsed;
	}

	/**
	 * Adds the join path, steps, filters, selections and sort data after whatever the superclass
	 * collects; null lists are skipped.
	 */
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			List intoList) {
		super.accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
		if (_explicitJoinPath != null) {
			intoList.addAll(_explicitJoinPath);
		}
		if (columnSteps != null) {
			intoList.addAll(columnSteps);
		}
		if (filters != null) {
			intoList.addAll(filters);
		}
		if (rowSteps != null) {
			intoList.addAll(rowSteps);
		}
		if (selectedItems != null) {
			intoList.addAll(selectedItems);
		}
		if (sortOrderPrecedence != null) {
			intoList.addAll(sortOrderPrecedence);
		}
		if (sortColumnCriteria != null) {
			accumulateFromSortCriteria(intoList, sortColumnCriteria);
		}
		if (sortRowCriteria != null) {
			accumulateFromSortCriteria(intoList, sortRowCriteria);
		}
	}

	/**
	 * Sort criteria entries may be lists of objects or single model objects; other entry types are
	 * skipped.
	 */
	private void accumulateFromSortCriteria(List intoList, List sortCriteria) {
		if (sortCriteria != null) {
			int size = sortCriteria.size();
			for (int i = 0; i < size; i++) {
				Object obj = sortCriteria.get(i);
				if (obj instanceof List) {
					intoList.addAll((List) obj);
				} else if (obj instanceof AbstractBase) {
					intoList.add(obj);
				}
			}
		}
	}

	/**
	 * Cached results and the role map are updated alongside the primary lists so that a replaced
	 * object leaves no stale reference behind.
	 */
	protected void replaceDirectReferences(Object replaceThis, Object withThis) {
		super.replaceDirectReferences(replaceThis, withThis);
		replaceInList(cachedResultItems, replaceThis, withThis);
		replaceInJavaMap(cachedSelectedItemsByRole, replaceThis, withThis);
		replaceInList(columnSteps, replaceThis, withThis);
		replaceInList(filters, replaceThis, withThis);
		replaceInList(rowSteps, replaceThis, withThis);
		replaceInList(selectedItems, replaceThis, withThis);
		replaceInList(sortColumnCriteria, replaceThis, withThis);
		replaceInList(sortOrderPrecedence, replaceThis, withThis);
		replaceInList(sortRowCriteria, replaceThis, withThis);
		replaceInList(_explicitJoinPath, replaceThis, withThis);
	}

	/**
	 * The query is unregistered from cancel support before its lists are cleared, so it cannot be
	 * cancelled after its references are released.
	 */
	protected void clearReferencesToModelItems() {
		super.clearReferencesToModelItems();

		CancelQuerySupport.unRegisterQuery(this);

		cachedResultItems = (List) clearItemUsages(cachedResultItems);
		cachedSelectedItemsByRole = (HashMap) clearItemUsages(cachedSelectedItemsByRole);

		columnSteps = (List) clearItemUsages(columnSteps);
		filters = (List) clearItemUsages(filters);
		rowSteps = (List) clearItemUsages(rowSteps);
		selectedItems = (List) clearItemUsages(selectedItems);
		sortColumnCriteria = (List) clearItemUsages(sortColumnCriteria);
		sortOrderPrecedence = (List) clearItemUsages(sortOrderPrecedence);
		sortRowCriteria = (List) clearItemUsages(sortRowCriteria);

		_explicitJoinPath = (List) clearItemUsages(_explicitJoinPath);
	}

	boolean _cancelEnabled = CancelQuerySupport.isCancelQueryEnabledByDefault();

	public boolean isCancelEnabled() {
		return _cancelEnabled;
	}

	/**
	 * Disabling cancel removes any existing registration at once; enabling only sets the flag.
	 */
	public void setCancelEnabled(boolean enable) {
		if (!enable) {
			CancelQuerySupport.unRegisterQuery(this);
		}
		_cancelEnabled = enable;
	}

	private List _explicitJoinPath = ListUtils.newList();

	private static final Class[] VALID_TYPES_JOIN_PATH_IMPLS;

	public void setExplicitJoinPath(List explicitJoinPath)
			throws MetadataException {
		// The copy is validated and stored, so later changes to the caller's list do not alter the
		// join path.
		explicitJoinPath = getDefensiveCopy(explicitJoinPath);

		// check that all objects are of the valid join path types, else fail.
		boolean OK = objectsAreOfTypes(explicitJoinPath,
				VALID_TYPES_JOIN_PATH_IMPLS);
		if (!OK) {
			throw new IllegalArgumentException(
					getMessage("BusinessQueryImplAllObjectsNotJoinObjects.txt"));
		}

		// Type checking runs before the action check, so a list with wrong types raises
		// IllegalArgumentException even when explicit joins are not supported.
		if (!isActionSupported(BusinessQueryActionType.EXPLICIT_JOIN_PATH)) {
			throw new MetadataException(
					getMessageFormatter("DataSelectionImplJoinPathNotEnabled.txt"));
		}

		Iterator iterator = null;
		// Listeners are moved from the old joins to the new ones so that changes to a join in the
		// current path trigger propertyChange on this query.
		if (!_explicitJoinPath.isEmpty()) {
			iterator = _explicitJoinPath.iterator();
			while (iterator.hasNext()) {
				Join join = (Join) iterator.next();
				join.removeListener(this);
			}
		}

		_explicitJoinPath = explicitJoinPath;

		if (!_explicitJoinPath.isEmpty()) {
			iterator = _explicitJoinPath.iterator();
			while (iterator.hasNext()) {
				Join join = (Join) iterator.next();
				join.addListener(this);
			}
		}

		fireChangeEvent("The list of explicit joins to use has changed");
	}

	public List getExplicitJoinPath() {
		// A new list is returned so callers cannot change the stored join path without going
		// through setExplicitJoinPath.
		return ListUtils.newList(_explicitJoinPath);
	}

	/**
	 * Pairs the data items with their reasons as two parallel lists.
	 */
	private class DataItemsReasonsHolder {
		List _dataItems = new ArrayList();
		List _reasons = new ArrayList();

		public DataItemsReasonsHolder() {
		}

		private List getDataItems() {
			return _dataItems;
		}

		private List getReasons() {
			return _reasons;
		}
	}

}
