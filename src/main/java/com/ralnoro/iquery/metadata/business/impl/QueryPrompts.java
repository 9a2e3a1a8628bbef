/*
 * Builds and caches the prompt values for one query (a DataSelectionImpl) and keeps them in step
 * with the query as it changes. Prompts are collected from the business model objects the query
 * references and from the general and session filters on its data sources; their definitions go
 * into a TransparentGroup that is merged into a single long-lived PromptValuesInterface. Each
 * parameterized stored process is attached to that object as a separate prompt-values delegate. A
 * parallel Entity view exposes the same prompts as attributes and writes assigned values back into
 * the prompt values. Both cached views are invalidated by the query's property-change events, and
 * the persistence methods load values in an unresolved state that the next getParameterizedValues
 * call reconciles by prompt ID.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityConverter;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.execution.util.StoredProcessUtils;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptDefinitionReference;
import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.prompts.groups.TransparentGroup;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.prompt.PersistenceFactoryWithServices;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.util.MutableUserInfoInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class QueryPrompts implements PropertyChangeListener {
	private DataSelectionImpl _query = null;
	/**
	 * Created lazily and then refilled in place on each rebuild; attribute values set before a
	 * rebuild are copied out and reapplied afterwards.
	 */
	private EntityInterface _entity;
	/**
	 * Kept across rebuilds and updated in place rather than replaced, so existing values and
	 * attached stored-process delegates survive a property change.
	 */
	private com.ralnoro.prompts.PromptValuesInterface _promptValues;
	/**
	 * Set after getEntityBasedPrompts completes a rebuild and cleared by propertyChange; while
	 * true, the cached entity is returned unchanged.
	 */
	private boolean _isEntityStillValid = false;
	/**
	 * Set after getParameterizedValues completes a rebuild and cleared by propertyChange; while
	 * true, the cached prompt values are returned without merging.
	 */
	private boolean _isParameterizedValuesValid = false;
	/**
	 * False after values are loaded from persisted form. This tells getParameterizedValues to
	 * match the loaded definitions to the current ones by prompt ID, and it forces every
	 * stored-process delegate to be rebuilt once.
	 */
	private boolean _promptValuesResolved = false;

	private static boolean RUN_DEAD_CODE = false;
	static {
		if (RUN_DEAD_CODE) {
			new Utilities();
		}
	}

	/**
	 * Registers this object as a listener on the query, so any property change on the query
	 * invalidates both cached views. finalize removes the registration.
	 */
	QueryPrompts(DataSelectionImpl query) {
		_query = query;
		_query.addListener(this);
	}

	/**
	 * Return a PromptValuesInterface containing all the PromptValues pertaining to the query. This comprises all of the Prompts defined for this query, 
	 * as well as any stored processes in this query that accept parameters.
	 * @return the prompt values of this query
	 */
	protected PromptValuesInterface getParameterizedValues() {
		// While the cache is invalid, the existing values object is reconciled with a freshly
		// built group instead of being recreated, which keeps the values a user has already
		// entered.
		PromptValuesInterface results = null;

		if (_isParameterizedValuesValid && (_promptValues != null)) {
			results = _promptValues;

		} else {
			PromptGroupInterface mdPrompts = getPrompts();
			// On first use there is nothing to reconcile, so the values are built straight from
			// the current definitions.
			if (_promptValues == null) {
				_promptValues = new PromptValues(mdPrompts);
			} else {
				if (_promptValuesResolved) {
					PromptUtil.applyPromptGroupToPromptValues(_promptValues, mdPrompts);
				} else {
					// Loaded values still hold their persisted definitions, so each one must first
					// be swapped for the current definition with the same prompt ID before the
					// group is applied.
					resolvedPromptValues(_promptValues, mdPrompts); // transition from prompt values based on entities
				}
			}
			// This runs before the flags are updated because addParameterizedStoredProcesses reads
			// _promptValuesResolved. On the first pass after a load, that flag is still false and
			// makes every stored-process delegate be rebuilt.
			addParameterizedStoredProcesses(_promptValues);

			_isParameterizedValuesValid = true;
			_promptValuesResolved = true;
			// The SERVER init parameter is rewritten from the query's auth server on every
			// rebuild. A failure there is only logged.
			setServer(_promptValues);
			results = _promptValues;
		}

		return results;
	}
	
	/**
	 * The group is new on each call, is labelled with the query label in the default locale, and
	 * keeps the order of getBusinessPrompts. Prompts that have no definition are left out.
	 */
	protected PromptGroupInterface getPrompts() {
		TransparentGroup prompts = new TransparentGroup();
		prompts.setPromptGroupLabel(_query.getLabel(), Locale.getDefault());
		List promptsUsed = getBusinessPrompts();
        for (Iterator it = promptsUsed.iterator(); it.hasNext();) {
        	Prompt prompt = (Prompt)it.next();
			PromptDefinitionInterface pd = prompt.getPromptDefinition();
			if (pd != null) {
				prompts.addPromptDefinition(pd);
			}
        }
        return prompts;
	}

	protected List getBusinessPrompts() {
		// Prompts from the explicitly referenced objects come first, and prefilter prompts are
		// appended after them; all are merged through Utils.addButNoDuplicates.
		List objs = _query.getAllExplicitlyReferencedBusinessModelObjects();
		List promptsUsed = new ArrayList();
        for (Iterator it = objs.iterator(); it.hasNext(); ) {
            BusinessModelObject bmo = (BusinessModelObject) it.next();
    		List bmoPrompts = bmo.getResources(Prompt.class, 65535);
    		Utils.addButNoDuplicates(promptsUsed, bmoPrompts);
        }
        final List preFilterPrompts = getPromptsInPrefilters();
        Utils.addButNoDuplicates(promptsUsed, preFilterPrompts);
		return promptsUsed;
	}
	
	protected void addParameterizedStoredProcesses(PromptValuesInterface dsPromptValues) {
		// Stored processes come from getParameterizedStoredProcesses here, whereas
		// getDependentStoredProcessPrompts and getEntityBasedPrompts use getEffectiveRules.
		List storedProcessesUsed = _query.getParameterizedStoredProcesses();
		// This starts as every stored-process delegate currently attached. A delegate is taken out
		// of the list when its stored process is unchanged, and whatever remains after the loop is
		// detached as stale.
		List allSPPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(dsPromptValues);
		PromptValuesInterface spPromptValues;
        for (Iterator it = storedProcessesUsed.iterator(); it.hasNext();) {
        	// The flag is reset for each stored process so that at most one warning is logged per
        	// process. Processes that are not usable in the query are skipped without any log
        	// here.
        	boolean error = false;
			RunStoredProcess runStoredProcess = (RunStoredProcess)it.next();
			if (runStoredProcess.isUsableInQuery()) {
				StoredProcess iqStoredProcess = runStoredProcess.getStoredProcess();
				if (iqStoredProcess != null) {
					StoredProcessInterface smartObjStoredProcess = iqStoredProcess.getStoredProcessInterface();
					try {
						// Finds the delegate already attached for this stored process, or returns
						// null if there is none.
						spPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(runStoredProcess, dsPromptValues);
						boolean updatePromptValues = true;
						if (spPromptValues != null) {
							// Skip re-processing the stored process prompt values if the stored process
							// has not been modified since they were recorded.
							MutableUserInfoInterface userInfo = spPromptValues.getMutableUserInfo();
							// The value is the stored process's modify time in milliseconds,
							// written with Long.toString further down when the delegate was
							// attached.
							String modDate = (String)userInfo.get("spTimestampRef");
							if (modDate != null) {
								if (!StoredProcessUtils.hasStoredProcessBeenUpdated(smartObjStoredProcess, Long.parseLong(modDate))) {
									updatePromptValues = false;
									// Removing the delegate from the leftover list keeps it from
									// being detached by the cleanup loop after the stored-process
									// loop.
									allSPPromptValues.remove(spPromptValues);
								}
							}
						}
						// A rebuild happens when the stored process changed, when it has no
						// timestamp or delegate yet, or when the values were just loaded.
						if (updatePromptValues || _promptValuesResolved == false) { 
							StoredProcess2Interface serviceStoredProcess = StoredProcessUtils.createStoredProcessFromMetadata(smartObjStoredProcess, _query);
							if (serviceStoredProcess != null) {
								// With no existing delegate, the service object's own prompt
								// values are used. Otherwise the old parameter values are pushed
								// into the service object, the old delegate is detached, and the
								// service object's values replace it.
								if (spPromptValues == null) {
									spPromptValues = serviceStoredProcess.getPromptValues();
								} else {
									serviceStoredProcess.setParameterValues(spPromptValues);
									dsPromptValues.removePromptValuesDelegate(spPromptValues);
									spPromptValues = serviceStoredProcess.getPromptValues();
								}
								if (spPromptValues != null) {
									List spPromptDefinitions = spPromptValues.getPromptGroup().getPromptDefinitions(true);
									// A delegate is attached only if the stored process defines at
									// least one prompt. The ID and modify-time entries are what
									// later calls use to find the delegate again and to decide
									// whether it can be skipped.
									if (!spPromptDefinitions.isEmpty()) {
										dsPromptValues.addPromptValuesDelegate(spPromptValues);
										MutableUserInfoInterface userInfo = spPromptValues.getMutableUserInfo();
										userInfo.put("spValueRef", runStoredProcess.getID());
										userInfo.put("spTimestampRef", Long.toString(smartObjStoredProcess.getModifyDate().getTime()));
									}
								}
							} else {
								// A null service object counts as a failure and produces the
								// unusable-stored-process warning.
								error = true;
							}
						}
					} catch (ServiceException e) {
						Logger.debug("Exception trying to get a stored process object from a smart object", this, e);
						error = true;
					} catch (RemoteException e) {
						Logger.debug("Exception trying to get a stored process object from a smart object", this, e);
						error = true;
					} catch (InvalidIDException e) {
						Logger.debug("The IQ run stored process object has an invalid id", this, e);
						error = true;
					}
				} else {
					// If there are no references at this point, log a message stating that an error occurred and can't process.
					error = true;
				}
				if (error) {
					logStoredProcessErrorMsg(runStoredProcess);
				}
			}
        }
        
		// Remove any stored process prompt values left over that no longer belong to a stored process of this query.
		if (allSPPromptValues != null && (!allSPPromptValues.isEmpty())) {
			for (Iterator asppvit = allSPPromptValues.iterator(); asppvit.hasNext();) {
				dsPromptValues.removePromptValuesDelegate((PromptValuesInterface)asppvit.next());
			}
		}

	}
	
	private void resolvedPromptValues(PromptValuesInterface promptValues, PromptGroupInterface mdPrompts) {
		// Each current definition replaces the loaded definition with the same prompt ID. If no
		// loaded value matches, the prompt is new and is left for applyPromptGroupToPromptValues
		// to add. An invalid value is logged as a warning and the loop continues.
		List prmptDefs = mdPrompts.getPromptDefinitions(true);
		for (Iterator it = prmptDefs.iterator(); it.hasNext(); ) {
			PromptDefinitionInterface promptDef = (PromptDefinitionInterface) it.next();
			try {
				PromptDefinitionReference.replaceDefinitionByPromptID(promptValues, promptDef);
			} catch (PromptValueNotFoundException e) {
				Logger.debug("The prompt definition " +
						promptDef.getPromptName() + " is new", this);
			} catch (InvalidPromptValueException e) {
				String msg = Utilities.getMessage("QueryPrompts.InvalidPromptValue.fmt.txt",
																				 new Object[] { e });
				Logger.warn(msg, this);
			}
		}
		PromptUtil.applyPromptGroupToPromptValues(_promptValues, mdPrompts);
	} 

	public Collection getDependentStoredProcessPrompts() {
		Collection result = null;
		
		// Calling getParameterizedValues may trigger a full rebuild. Only usable stored processes
		// that have an attached delegate contribute their definitions; unusable ones are logged.
		List storedProcessesUsed = _query.getEffectiveRules(com.ralnoro.iquery.metadata.business.RunStoredProcess.class);
		if (!storedProcessesUsed.isEmpty()) {
			PromptValuesInterface promptValues = getParameterizedValues();
	        for (Iterator it = storedProcessesUsed.iterator(); it.hasNext();) {
	        	RunStoredProcess runStoredProcess = (RunStoredProcess)it.next();
				if (runStoredProcess.isUsableInQuery()) {
					PromptValuesInterface spPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(runStoredProcess, promptValues);
					if (spPromptValues != null) {
						PromptGroupInterface spPromptGroup = spPromptValues.getPromptGroup();
						List spPromptDefinitions = spPromptGroup.getPromptDefinitions(true);
						if (result == null) {
							result = new ArrayList(); 
						}
						result.addAll(spPromptDefinitions);
					}
 				} else {
 					logStoredProcessErrorMsg(runStoredProcess);
 				}
	        }
	    }
		
		if (result == null) {
			// When nothing is found, the shared immutable empty list is returned, so callers must
			// not add to the result.
			result = Collections.EMPTY_LIST;
		}
		return result;
	}


	private void setServer(PromptValuesInterface promptValues) {
		// A MetadataException is logged as an error rather than thrown, so the rebuild in
		// getParameterizedValues still completes.
		try {
			_promptValues.setInitParameter("SERVER", _query.getAuthServer());
		} catch (MetadataException e) {
			Logger.error(e.getLocalizedMessage(), this);
		}
	}
	
	/**
	 * Used for stored processes that cannot be used in the query or whose prompts could not be
	 * loaded; the stored process itself is the single message argument.
	 */
	private void logStoredProcessErrorMsg(RunStoredProcess sp) {
		Object[] msgArgs = {sp};
		String errorMsg = Utilities.getMessage("DataSelectionImpl.UnusableStoredProcess.fmt.txt", msgArgs);
		Logger.warn(errorMsg, this);
	}

	protected com.ralnoro.entities.EntityInterface getEntityBasedPrompts() {
		if (_entity == null) {
			// A value set on the entity, as a property editor does, is the value of its prompt.
			_entity = new Entity() {
				public void setAttribute(String name, Object value) throws AttributeSetException {
					super.setAttribute(name, value);
					PromptValuesInterface values = getParameterizedValues();
					PromptDefinitionInterface definition = values.getPromptDefinition(name, true);
					try {
						if (definition != null) {
							values.setPromptValue(definition, value instanceof Number ? value.toString() : value);
						}
					} catch (InvalidPromptValueException e) {
						throw new AttributeSetException(e.getMessage(), e);
					}
				}
			};
		} else {
			if (_isEntityStillValid) {
				return _entity;
			}
		}
		try {
			// The current attribute values are copied before removeAllAttributes clears them, so a
			// user's earlier choices can be reapplied to the rebuilt attributes below.
			HashMap userSelectedValues = new HashMap((HashMap)((Entity)_entity).getDelegate());
			_entity.removeAllAttributes();
			// This collects the same prompts as getBusinessPrompts but leaves out the prompts
			// found in data-source prefilters.
			List objs = _query.getAllExplicitlyReferencedBusinessModelObjects();
			List promptsUsed = new ArrayList();
        	for (Iterator it = objs.iterator(); it.hasNext(); ) {
            	BusinessModelObject bmo = (BusinessModelObject) it.next();
        		List bmoPrompts = bmo.getResources(Prompt.class, 65535);
        		Utils.addButNoDuplicates(promptsUsed, bmoPrompts);
        	}
			List storedProcessesUsed = new ArrayList();
			objs = _query.getEffectiveRules(com.ralnoro.iquery.metadata.business.RunStoredProcess.class);
			Utils.addButNoDuplicates(storedProcessesUsed, objs);

			List attributeDescriptors = new ArrayList();
			for (Iterator it = promptsUsed.iterator(); it.hasNext(); ) {
				Prompt prompt = (Prompt)it.next();
				AttributeDescriptorInterface ad = prompt.getAttributeDescriptor();
				if (ad != null) {
					attributeDescriptors.add(ad);
				}
			}

			for (Iterator it = storedProcessesUsed.iterator(); it.hasNext();) {
				try {
					RunStoredProcess runStoredProcess = (RunStoredProcess)it.next();
					// For a LookThroughDataSelection, stored processes that belong to a different
					// business model are left out of the entity.
					if ((runStoredProcess.getBusinessModel() != _query.getBusinessModel()) &&
						(_query instanceof LookThroughDataSelection)) {
						continue;
					}
					if (runStoredProcess.isUsableInQuery()) {
						StoredProcess iqStoredProcess = runStoredProcess.getStoredProcess();
						if (iqStoredProcess != null) {
							StoredProcessInterface smartObjStoredProcess = iqStoredProcess.getStoredProcessInterface();
							// A service object is created for the query's session only to read its
							// parameter descriptors. These are merged into the prompt descriptors
							// without duplicates.
							com.ralnoro.services.storedprocess.StoredProcessInterface serviceStoredProcess = smartObjStoredProcess.newServiceObject(_query.getSession());
							AttributeDescriptorInterface[] spAttribDesc = serviceStoredProcess.getParameters();
							if (spAttribDesc != null && spAttribDesc.length > 0) {
								// add these to the list so that the entity will contain the stored process prompts.
								for (int i=0; i< spAttribDesc.length; i++) {
									Utils.addButNoDuplicates(attributeDescriptors, spAttribDesc[i]);
								}
							}
						}
					} else {
						Object[] msgArgs = {runStoredProcess};
						String errorMsg = Utilities.getMessage("DataSelectionImpl.UnusableStoredProcess.fmt.txt", msgArgs);
						Logger.warn(errorMsg, this);
					}
				} catch (RemoteException re) {
					Logger.debug("Exception trying to get a stored process object from a smart object", this, re);
				} catch (ServiceException se) {
					Logger.debug("Exception trying to get a stored process object from a smart object", this, se);
				}
			}

			// If the entity has no attribute group, it stays empty but is still marked valid
			// below.
			AttributeGroupInterface attrGroup = _entity.getAttributeGroup();
			if (attrGroup != null) {
				for (Iterator it = attributeDescriptors.iterator(); it.hasNext(); ) {
					AttributeDescriptorInterface attrDesc = (AttributeDescriptorInterface)it.next();
					// Identity-driven prompts are never exposed as entity attributes.
					if (!isIdentityDrivenPrompt(attrDesc)) {
						String attrDescName = attrDesc.getName();
						if (!attrGroup.containsAttributeDescriptorNamed(attrDescName, false)) {
							attrGroup.addAttributeDescriptor(attrDesc, -1);
						}
        			// set the value from the map again.
        			Object value = userSelectedValues.get(attrDescName);
        			if (value != null) {
        				try {
        					_entity.setAttribute(attrDescName, value);
        				} catch (AttributeSetException ase) {
						if (Logger.isDebugEnabled(this)) {
							Logger.debug("The value " + value + 
								" for the attribute descriptor " + attrDescName + 
								" is no long valid.", this, ase);
						}
        				}
        			}
					}
				}
			} 
		} catch (RemoteException re) {
			Logger.debug("Exception trying to create an query _entity", this, re);
		}
		
		// The entity is marked valid even when a RemoteException cut the rebuild short.
		_isEntityStillValid = true;
		return _entity;
    }
	
	protected boolean isIdentityDrivenPrompt(com.ralnoro.entities.AttributeDescriptorInterface attr) {
		// Returns false for a null descriptor, when the IQ_Prompt_Type property is absent, or when
		// reading it throws IllegalArgumentException. The type is compared case-insensitively.
		boolean identityDriven = false;
		if (attr != null) {
			String promptType = null;
			try {
				promptType = (String)attr.getSupplementalProperty("IQ_Prompt_Type");
				if (promptType != null && "IDENTITYDRIVEN".equalsIgnoreCase(promptType)) {
					identityDriven = true;
				}
			} catch (IllegalArgumentException e) {
				identityDriven = false;
			}
		}
		return identityDriven;
	}
	

	/**
	 * Return the prompts referenced in the external filters on the data sources of this query, without duplicates.
	 * @return the list of prompts used in prefilters
	 */
	protected List getPromptsInPrefilters(){
		// The result follows the data-source order of the LinkedHashMap, and each data source's
		// prompts keep their own order.
		List promptsUsed = new ArrayList();
		Map promptsUsedByDataSources = getPromptsInDataSourcePrefilters(); 
		for (Iterator iter = promptsUsedByDataSources.keySet().iterator(); iter.hasNext(); ) {
			Object key = iter.next();
			List valueList = (List) promptsUsedByDataSources.get(key);
			Utils.addButNoDuplicates(promptsUsed, valueList); 
		}
        return promptsUsed;
	}
	
	/**
	 * Traverse this query's business model and its parents and return a Map of each data source that is a
	 * FilterSetMember to the prompts referenced in the external filters on that data source.
	 * @return the map of data source to its list of prompts
	 */
	protected Map getPromptsInDataSourcePrefilters(){
        // LinkedHashMap keeps data sources in the order they first received a prompt, which fixes
        // the order of getPromptsInPrefilters.
        Map promptsUsedByDataSources = new LinkedHashMap();
        // OLAP queries don't make use of prefilters, so save ourselves some time.
        if (!_query.getStructure().isOLAP()) {
			try {
				// Find all of the external data sources for this query
				List dataSources = _query.getEffectiveDataSources();
				// This list is reused for each model level and cleared first, so permission
				// conditions from one level never leak into the next.
				List pcValues = new ArrayList();
                BusinessModel model = _query.getBusinessModel();
				// The walk goes from the query's model up through its parents. For example, with a
				// child and a parent container and data source D, D's list receives the child's
				// general prompts, then the child's session prompts, then the parent's general and
				// session prompts, skipping repeats.
				while (model != null) {
	                if (model instanceof FilterSetRulesContainer) {
	                	pcValues.clear();
						if (model instanceof InformationMapImpl) {
							((InformationMapImpl)model).getOmrPermissionConditions(pcValues);
						}
						FilterSetRulesContainer fsrc = (FilterSetRulesContainer) model;
						FilterSet generalFilterSet = fsrc.getGeneralFilterSet();
						for (final Iterator it = dataSources.iterator(); it.hasNext();) {
							DataSource dataSource = (DataSource) it.next();
							if (dataSource instanceof FilterSetMember) {
								FilterSetMember fsm = (FilterSetMember) dataSource;

								try {
									if (generalFilterSet != null) {
										FilterSetRuleItems generalRules = generalFilterSet.getFilterSetRuleItems(fsm);
										extractPrompts(promptsUsedByDataSources, fsm, generalRules);
									}
									FilterSetRuleItems sessionRules = fsrc.getSessionFilterSetRuleList(fsm, pcValues);
									extractPrompts(promptsUsedByDataSources, fsm, sessionRules);
								} catch (MetadataException e) {
									if (Logger.isDebugEnabled(this)) {
										String member = "" + fsm;
										if (fsm instanceof AbstractModelItem) {
											member = ((AbstractModelItem) fsm).getIdentityString();
										}
										String set = "" + fsrc;
										if (fsrc instanceof AbstractModelItem) {
											set = ((AbstractModelItem) fsrc).getIdentityString();
										}
										Logger.debug("Exception trying to get prefilters for " + member + " from " + set, this, e);
									}	
								}
							}
						}
					}
	                model = model.getParentBusinessModel();
				}
			} catch (MetadataException e) {
				Logger.debug("Exception trying to get a prompt from filters on data sources", this, e);
			}
        }
        return promptsUsedByDataSources;
    }

    private void extractPrompts(Map promptsUsedByDataSources, FilterSetMember fsm, FilterSetRuleItems rules) {
		// A data source gets a list only once its rules yield at least one prompt, so data sources
		// without prompts never appear in the map.
		if (rules != null) {
			List bmoPrompts = rules.getResources(Prompt.class, 65535);
			for (Iterator iter3 = bmoPrompts.iterator(); iter3.hasNext(); ) {
				Prompt prompt = (Prompt) iter3.next();
				List promptsUsed = (List) promptsUsedByDataSources.get(fsm); 
				if (promptsUsed == null) {
					promptsUsed = new ArrayList();
					promptsUsedByDataSources.put(fsm, promptsUsed);
				} 
				if (!promptsUsed.contains(prompt)) {
					promptsUsed.add(prompt);
				}
			}
		}
    }
	
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        // Calling getParameterizedValues here may rebuild the values before they are written.
        PromptValuesInterface promptValues = getParameterizedValues();
        List delegates = promptValues.getPromptValuesDelegates();
        PromptGroupInterface promptGroup = promptValues.getPromptGroup();
        // Nothing is written when there are no definitions and no delegates. Otherwise the group
        // goes under PromptOrdering and the values under QueryPrompts, the same names that
        // consumeRelatedObjects reads back.
        if (!promptGroup.getPromptDefinitions(true).isEmpty() || 
        	(delegates != null && !delegates.isEmpty())) { 
            AbstractBase.writeForeignObjectUnderNewSubelement(promptGroup, thisElement, writingContext, "PromptOrdering");
            AbstractBase.writeForeignObjectUnderNewSubelement(promptValues, thisElement, writingContext, "QueryPrompts");
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
    	// A persisted QueryEntity takes precedence and is converted into prompt values; in that
    	// branch the QueryPrompts and PromptOrdering objects are not consumed.
    	_entity = (EntityInterface)riHolder.consumeForeignObject("QueryEntity");
        if (_entity != null) {
        	try {
                LoggerFactoryInterface pvLogger = PersistenceFactoryWithServices.newLoggerFactory(_query.getSession());
            	_promptValues = EntityConverter.DEFAULT_INSTANCE.newPromptValues(_entity, pvLogger, "");
                // Converted prompt groups are forced visible.
                if (_promptValues.getPromptGroup().isPromptGroupHidden()) {
            		_promptValues.getPromptGroup().setPromptGroupHidden(false);
            	}
        	} catch (BackingStoreException e) {
        		SAXException se = new SAXException(e);
        		// initCause is called only when the constructor did not already set the cause,
        		// because initCause cannot set a cause a second time.
        		if (se.getCause() == null) {
        			se.initCause(e);
        		}
        		throw se;
        	}
        } else {
        	_promptValues = (com.ralnoro.prompts.PromptValuesInterface)riHolder.consumeForeignObject("QueryPrompts");
            // The ordering group is consumed but not kept, since getParameterizedValues rebuilds
            // the group from the query.
            riHolder.consumeForeignObject("PromptOrdering");
        }
        // Whatever was loaded, possibly nothing, is reconciled by prompt ID on the next
        // getParameterizedValues call.
        _promptValuesResolved = false;
    }
    
    protected void readQueryPrompts(Element queryEntityElement) throws com.ralnoro.iquery.metadata.MetadataException {
    	// A null element leaves the current state untouched. Otherwise the entity is parsed from
    	// the element's value attribute and converted the same way as in consumeRelatedObjects.
    	if (queryEntityElement != null) {
    		String xmlEntity = Utilities.getAttribute(queryEntityElement, "value");
    		_entity = EntityPersistenceUtility.createEntityFromXML(xmlEntity);
           	try {
            	LoggerFactoryInterface pvLogger = PersistenceFactoryWithServices.newLoggerFactory(_query.getSession());
                _promptValues = EntityConverter.DEFAULT_INSTANCE.newPromptValues(_entity, pvLogger, "");
            	if (_promptValues.getPromptGroup().isPromptGroupHidden()) {
            		_promptValues.getPromptGroup().setPromptGroupHidden(false);
            	}
            	_promptValuesResolved = false;
        	} catch (BackingStoreException e) {
                // The XML that failed to convert is included as the message argument.
                throw new MetadataException(Utilities.getMessageFormatter("QueryPrompts.ErrorConvertingEntity.txt", 
                                                                           new Object[] { xmlEntity }), e);
        	}
    	}
    }

	public void propertyChange(PropertyChangeEvent evt) {
		// Only the flags are cleared here; the entity and values objects are kept so that the next
		// rebuild can update them in place.
		_isEntityStillValid = false;
		_isParameterizedValuesValid = false;
	}

	protected void finalize() throws Throwable {
		super.finalize();
		// Removes the listener registration made in the constructor.
		if (_query != null) {
			_query.removeListener(this);
		}
	}
	
	@SuppressWarnings("unchecked")		
	private static class Utilities extends com.ralnoro.iquery.metadata.impl.IQModelImplUtilities {
		public static String getAttribute(Element element, String attrName) {
			return IQModelImplUtilities.getAttr(element, attrName);
		}
		public static com.ralnoro.iquery.util.impl.MessageFormatter getMessageFormatter(String key, Object[] args) {
			return IQModelImplUtilities.getMessageFormatter(key, args);
		}
		public static String getMessage(String key, Object[] args) {
			return IQModelImplUtilities.getMessage(key, args);
		}
	}
}
