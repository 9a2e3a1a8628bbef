/*
 * Business models that sit in a parent–child containment tree share the state and behaviour held
 * here. Each model has an identity, label and description, an optional base (parent) model, and a
 * list of known children that it also registers as change listeners. Default identities come from
 * a subclass prefix and are kept distinct across the whole family; persistability is judged from
 * orphaning and from ID clashes in the lineage. Writing goes through a WritingContext that builds
 * a DOM element, finalizes inner models, packs the XML and stamps the model version; reading uses
 * either the element-based V1 path or XMLV2Pusher, which feeds SAX or DOM events to a handler
 * before each nested model is post-processed. Static helpers cover metadata-server objects and a
 * per-session pool of canonical strings used as persistence locks.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.ChangeHistoryItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Model;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.ModelItemReadFactory;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMAQualifiedLevel;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.MdStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.prompt.OMRPromptDefinitionInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Subclasses supply containment (contains, getAllContainedObjects), the default ID prefix,
 * external resolution, post-read processing and the model reference; the rest of the class works
 * on the shared fields below.
 */
public abstract class AbstractModel extends AbstractBase implements Model { 
	
	
	//////////////////////////////////////////////////
	//  (Beginning of) Data Members
	//////////////////////////////////////////////////
	
	private String _identity = null;
	/**
	 * Label and description start empty rather than null; toString returns the label as it stands.
	 */
	private String _label = "";
	private String _description = "";
	/**
	 * Set only from external-reference attributes during a read. While the model is unresolved,
	 * this is the location written back out, and it makes hasPersistedStorageLocation true.
	 */
	private String _absolutePathLocationWhenUnresolved;
	/**
	 * Parent in the containment tree. The parent lists this model in its _knownChildContainers,
	 * and addParentToChildLink, unlinkChild, reParentLinkage and removeChild keep the two links in
	 * step.
	 */
	private AbstractModel _baseModel = null;
	/**
	 * Set by orphan(). Once set, getReasonsNotPersistable reports only the removed-from-model
	 * reason, and nothing in this class clears it again.
	 */
	private boolean _isOrphanedFromBaseModel = false;  
	/**
	 * Lets dispose() run its teardown once. It is set only after the children are disposed and the
	 * parent link is removed.
	 */
	private boolean _disposed = false;  
	/**
	 * Counter behind newDefaultIDNumber. It is persisted as nextDefaultID, so numbers keep rising
	 * across save and reload.
	 */
	private int _nextDefaultIDNumber = 0;  
	/**
	 * Children that named this model as parent. Each one is also registered as a listener of this
	 * model, so it hears this model's change events.
	 */
	private List _knownChildContainers = ListUtils.newList();
	/**
	 * Replaced after a V1 read with the reading context's leftover unresolved object definitions.
	 * It is copied on every get and set.
	 */
	private List _unresolvedResources = ListUtils.newList();  
	/**
	 * Version found in the stored XML, or null for a model that was never read.
	 */
	private ModelVersion _lastPersistedModelVersion = null;
	private SessionContextInterface _session;
	/**
	 * Replaced wholesale on read and by setChangeHistory, and emptied in place by
	 * clearReferencesToModelItems.
	 */
	protected List _changeHistory = ListUtils.newList();
	
	//////////////////////////////////////////////////
	//  End of Data Members
	//////////////////////////////////////////////////
	
	protected static final boolean _debugLogWriteFlowDetails = ExtraLoggingContexts._debugLogWriteFlowDetails;
	/**
	 * These flags are fixed once the class is initialized, so each timing block below costs only a
	 * flag test when its flag is off.
	 */
	protected static final boolean _debugLogReadFlowDetails = ExtraLoggingContexts._debugLogReadFlowDetails;
	protected static final boolean _debugLogReadFlowSummary = ExtraLoggingContexts._debugLogReadFlowSummary;
	protected static final boolean _debugLogWriteFlowSummary = ExtraLoggingContexts._debugLogWriteFlowSummary;
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	//  Use these only for debug logging; each delegates to the matching method
	//   in ExtraLoggingContexts.
	///////////////////////////////////////////////////////////////////////////////////////
	protected static void debugLogWriteFlowDetails(String s) {
		ExtraLoggingContexts.debugLogWriteFlowDetails(s);
	}
	protected static void debugLogReadFlowDetails(String s) {
		ExtraLoggingContexts.debugLogReadFlowDetails(s);
	}
	protected static void debugLogReadFlowSummary(String s) {
		ExtraLoggingContexts.debugLogReadFlowSummary(s);
	}
	protected static void debugLogWriteFlowSummary(String s) {
		ExtraLoggingContexts.debugLogWriteFlowSummary(s);
	}
	
	
	//////////////////////////////////////////////////
	//  Class Methods
	//////////////////////////////////////////////////

	protected AbstractModel () {
		// getDefaultIDPrefix runs here, before any subclass field initializer, so an override must
		// not rely on subclass instance fields. With no parent, the family is this model alone, so
		// the bare prefix is normally chosen.
		_identity = getDefaultID();
	}  
	
	protected AbstractModel (SessionContextInterface session) {
		_session = session;
		_identity = getDefaultID();
	}
	
	/**
	 * The link to the parent is made before the default ID is chosen. That way getDefaultID sees
	 * the whole family reached through the parent and avoids every ID already used there. A null
	 * parent leaves both the session and the parent unset.
	 */
	protected AbstractModel (AbstractModel parentContainer) {
		_baseModel = parentContainer;
		if (_baseModel != null) {
			_baseModel.addParentToChildLink(this);
			_session = parentContainer.getSession();
		}
		_identity = getDefaultID();		
	}
  
	/**
	 * Raw stored path. It is null for a model that was not read as an external reference.
	 */
	String getLocationWhenUnresolved() {
		return _absolutePathLocationWhenUnresolved;
	}
	
	
	/**
	 * Adds the base model on top of what the superclass collects, so a model's downward definition
	 * includes its parent.
	 */
	protected void accumulateDirectlyReferencedModelsInDownwardDefinition (List intoList) {
		super.accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
		intoList.add(_baseModel);
	}


	/**
	 * Formats element name, label and identity through a message resource; the layout comes from
	 * that resource.
	 */
	public final String getIdentityString () {
		String[] msgArgs = { getDefinitionElementName(), _label, _identity };
		String msg = getMessage("IdentityStringThreeArgs.fmt.txt", msgArgs);
		return msg;
	}
	
	
	
	protected abstract boolean contains (Object object);
  
	/**
	 * Searches this model first, then recurses up the base-model chain when includeBaseModels is
	 * true. For example, an object held only by the grandparent is found after two upward calls,
	 * and is not found at all when the flag is false.
	 */
	protected final boolean contains (boolean includeBaseModels, Object obj) {
		boolean found = contains(obj);
		if (!found && (_baseModel != null) && includeBaseModels) found = _baseModel.contains(includeBaseModels, obj);
		return found;
	}  
	
	/**
	 * Iterates the list from getAllContainedObjects. getContainedItemWithID and
	 * containsObjectWithID cast every element to AbstractModelItemWithIdentity, so any other
	 * element type there causes a ClassCastException.
	 */
	public final Iterator iterator () {
		return  getAllContainedObjects().iterator(); 
	}  
	
	protected abstract  List getAllContainedObjects (); 
	
	/**
	 * Linear scan that stops at the first item whose intra-model ID matches by same(), and returns
	 * null when none does. Only this model's own contents are searched, not its base models.
	 */
	AbstractModelItemWithIdentity getContainedItemWithID (String ID) {
		AbstractModelItemWithIdentity out = null;
		for (Iterator it = iterator(); it.hasNext() && (out == null);) {
			AbstractModelItemWithIdentity item = (AbstractModelItemWithIdentity) it.next();
			if (same(ID, item.getIntraModelID())) out = item;
		}
		return out;
	}  
	
	
  
	boolean isReachableViaPersistenceFromGivenModel (AbstractModel model) {
		// Is this model NECESSARILY persisted when SOME OTHER PARTICULAR model is persisted (assuming they share no underlying metadata store)?
		// i.e. do all writes/persistence operations on the latter automatically write the former too?
		return (model == this) || model.getLineage().contains(this);
	}  
	
	
  
	boolean isLocatedExternalToGivenModel (AbstractModel model) {
		// True when this model is stored outside the given model: it is one of its ancestors, or has its own persisted location.
		return  (this != model) &&
				(model.getLineage().contains(this) ||
				(hasPersistedStorageLocation()));
	}  



	protected final String getIdentity () {
		return _identity;
	}
  

	/**
	 * changeableCheck runs first, so a never-changeable model is refused before the lineage is
	 * read. Only ancestors' IDs are compared: a clash with one throws before the field changes,
	 * and the change event fires only after a successful update.
	 */
	protected final void setIdentity (String identity) throws MetadataException {
		changeableCheck();
		List familyContainerIDs = getLineageIDs();
		if (familyContainerIDs.contains(identity)) throw new MetadataException( getMessageFormatter("BusinessModelImplIDExist.txt"));
		_identity = identity;
		fireChangeEvent("ID changed");
	}
  

	public String getLabel () {
		return _label;
	}  
	
	  
	/**
	 * Checks changeability, then assigns, then fires the event, so listeners such as children hear
	 * only of changes that were made.
	 */
	public void setLabel (String label) throws MetadataException {
		changeableCheck();
		_label = label;
		fireChangeEvent("label changed"); 
	}  
	
	
  
	public String getDescription () {
		return _description;
	}  
	
	
  

	public void setDescription (String description) {
		changeableCheck();
		_description = description;
		fireChangeEvent("description changed"); 
	}  
	
	
  
	/**
	 * This is the base model; children reach their ancestors through repeated calls to it.
	 */
	public AbstractModel getParent () {
		return _baseModel;
	}  
  
  
	/**
	 * Pre-increments the counter. A new model's first call returns 1, while a model read through
	 * consumeAttributes without a nextDefaultID attribute returns 5001 on its first call.
	 */
	public int newDefaultIDNumber () {
		return ++_nextDefaultIDNumber;		
	}  
	
	
	/**
	 * Synchronized on this model. Matching uses equals on the given ID against
	 * getIntraModelIdentity, so a null ID returns false without iterating.
	 */
	public synchronized boolean containsObjectWithID (String intraContainerID) {
		boolean found = false;
		
		if (intraContainerID != null) {
			for (Iterator it = iterator(); it.hasNext() && !found;) {
				AbstractModelItemWithIdentity obj = (AbstractModelItemWithIdentity) it.next();
				if (intraContainerID.equals(obj.getIntraModelIdentity())) found = true;
			}
		}
		return found;
	}
	
	
	
	/**
	 * Marks this model first. It then collects its contained objects plus everything each
	 * AbstractModelItem among them recursively references, removes duplicates, and marks each item
	 * once. Contained objects that are not AbstractModelItem are skipped in both passes.
	 */
	void markContainerAndContentsNeverChangeable () throws MetadataException {
		
		// mark this model, its contents and everything they reference as never changeable
		trustedMarkNeverChangeable();
		List listToProcess = this.getAllContainedObjects();
		List accumulator = ListUtils.newList(listToProcess);
		
		for (Iterator it = listToProcess.iterator(); it.hasNext();) {
			Object obj = it.next();
			if (obj instanceof AbstractModelItem) {
				AbstractModelItem item = (AbstractModelItem) obj;
				accumulator.addAll( item.getRecursivelyReferencedItemsInDownwardDefinition(null, this, null) );
			} // if
		} // for
		removeDuplicates(accumulator);
		for (Iterator it = accumulator.iterator(); it.hasNext();) {
			Object obj = it.next();
			if (obj instanceof AbstractModelItem) {
				AbstractModelItem item = (AbstractModelItem) obj;
				item.trustedMarkNeverChangeable();
			} // if
		} // for
		
	} // markContainerAndContentsNeverChangeable()
	
	

	/**
	 * Returns a copy, so callers may change it without touching the links kept here.
	 */
	public List getChildren () {
		return ListUtils.newList(_knownChildContainers);
	}
  
	/**
	 * Lists all children first, then appends each child's descendants in turn. For A with children
	 * B and C, where B has child D, the result is [B, C, D].
	 */
	public List getDescendents () {
		// Recurse through the "containment tree"
		List outList = ListUtils.newList(_knownChildContainers);
		for (int i = 0; i < _knownChildContainers.size(); i++) {
			AbstractModel child = (AbstractModel) _knownChildContainers.get(i);
			List grandChildren = child.getDescendents();
			outList.addAll(grandChildren);
		}
		return outList;
	} // getDescendents()

  
  
	/**
	 * Detaching first stops this model from notifying the child. The child is orphaned only if it
	 * still names this model as parent, so a child already moved elsewhere keeps its new parent.
	 */
	public void removeChild (AbstractModel child) { 
		unlinkChild(child); 
		if (child.getParent() == this) child.orphan();
	}  
	
	/**
	 * Clears the parent field and raises the orphan flag. The former parent's child list is
	 * handled by the caller, as removeChild does before calling this.
	 */
	protected void orphan () {
		setParent(null);
		_isOrphanedFromBaseModel = true;
	}
	
	public boolean isOrphaned() {
		return _isOrphanedFromBaseModel;
	}
	
	
  
	/**
	 * Removes only this side of the link; the child's parent field stays as it was.
	 */
	protected void unlinkChild (AbstractModel child) { 
		_knownChildContainers.remove(child); 
		removeListener(child);
	}  
	
	
  
	/**
	 * Ignores a child already present, so repeated calls add neither a second entry nor a second
	 * listener.
	 */
	public void addParentToChildLink (AbstractModel child) {
		if (!_knownChildContainers.contains(child)) {
			_knownChildContainers.add(child);  
			addListener(child);
		} // if
	}
	
	
	/**
	 * Recursive teardown. Cancellable data selections are unregistered, every child is disposed,
	 * listener links held in the change history and unresolved resources are dropped, and finally
	 * this model detaches from its parent.
	 */
	public final synchronized void dispose () { // Recursively called on all children
      
		// Dispose of all descendents of this object
		if (_disposed) return;
		
		if (Logger.isDebugEnabled(getClass())) {
			Logger.debug("Disposing of " + this + " [" + getID() + "]" +
							" " +  getClass().getName() + "@" + Integer.toHexString(hashCode()),
							getClass());
		}
		
		if (this instanceof CancelQuerySupport.CancellableQuery && this instanceof DataSelection ) {
			CancelQuerySupport.unRegisterQuery((DataSelection)this);
		}
    	
		// each disposed child unlinks itself from this model
		for (; _knownChildContainers.size() > 0;) {
			// Always takes index 0. Each child's dispose() ends with removeChild on this model,
			// which removes it from _knownChildContainers, so the list shrinks every round and the
			// loop ends when it is empty.
			Object child = _knownChildContainers.get(0);
			if (child instanceof AbstractModel) {
				AbstractModel childModel = (AbstractModel) child;
				childModel.dispose();
			} // if
		}
      
		// Runs after the children are gone, so their own teardown has finished before this model's
		// listener links are cleared.
		clearReferencesToModelItems();
		// removeChild also orphans this model, because its parent field still points at
		// _baseModel.
		if (_baseModel != null) _baseModel.removeChild(this);

		_disposed = true;
      
	}  // dispose()
	
	
	/**
	 * Both fields keep their list objects, now empty, because clearItemUsages returns the same
	 * container it cleared.
	 */
	protected void clearReferencesToModelItems () {
		_changeHistory = (List) clearItemUsages(_changeHistory);
		_unresolvedResources = (List) clearItemUsages(_unresolvedResources);
	} // clearReferencesToModelItems()
	
	
	/**
	 * Unregisters this model as a listener of every model item held in the given value. A single
	 * item returns null, so the caller's field drops it. A List or Map is cleared in place and
	 * returned, and null returns null. Any other type throws IQueryServicesRuntimeException naming
	 * its class.
	 */
	protected  Object clearItemUsages (Object objectUsedByThisModel) {
		Object out = null;
		if (null != objectUsedByThisModel) { // only do something if not null
		    
		    Object obj = objectUsedByThisModel;
		    if (obj instanceof AbstractModelItem) {
				AbstractModelItem ami = (AbstractModelItem) obj;
				ami.removeListener(this);
				out = null;
		    } else if (obj instanceof List) {
				List instanceVarList = (List) obj;
				if (instanceVarList.size() > 0) {
				    // work on a copy; the original list is cleared afterwards
					List copy = new ArrayList(instanceVarList);
				    // Listener removal works on the snapshot, and the original list is emptied
				    // only afterwards, so the field ends up empty but keeps the same object.
				    clearUsagesInList(copy);
				    instanceVarList.clear();
				}
				out = instanceVarList;
			} else if (obj instanceof Map) {
				Map map = (Map) obj;
				if (map.size() > 0) {
					// Both keys and values are scanned, so an item used on either side of the map
					// is unregistered.
					List keys = new ArrayList(map.keySet());
					List values = new ArrayList(map.values());
					clearUsagesInList(keys);
					clearUsagesInList(values);
					map.clear();
				}
				out = map;
			} else {
		    throw new IQueryServicesRuntimeException (getMessageFormatter("AbstractModel.ErrorCannotClearUsageOfUnknownObject.fmt.txt", new Object[] { obj.getClass().getName() }) );
		    }
		} // if
		return out;
	} // clearItemUsages
	
	/**
	 * Walks from the last index down. The order does not change the outcome, since the list is not
	 * modified here; non-item elements are skipped.
	 */
	private void clearUsagesInList (List list) {
		int listSize = list.size();
		if (listSize > 0) {
			for (int i = listSize-1; i >= 0; i--) {
				Object obj = list.get(i);
				if (obj instanceof AbstractModelItem) {
					AbstractModelItem ami = (AbstractModelItem)obj;
					ami.removeListener(this);
				}
			} // for
		}
	} // clearUsagesInList
	
	
	
  
	/**
	 * Order matters: the old parent drops this model and its listener before the new parent adds
	 * it, and the parent field is updated last. newParent must be non-null, since it is
	 * dereferenced before setParent.
	 */
	public void reParentLinkage (AbstractModel newParent) throws MetadataException {
     
		// Unlink from previous ancestor
		if (_baseModel != null) _baseModel.unlinkChild(this);
		newParent.addParentToChildLink(this);
      
		setParent(newParent);
      
	}  
	
	
  
	/**
	 * Sets only this side of the link; callers must also update the parent's child list, as
	 * reParentLinkage does.
	 */
	protected final void setParent (AbstractModel newParent) {
		_baseModel = newParent;
	}  
	
	
  
	/**
	 * Climbs to the root, then returns the root followed by the root's descendants. Siblings,
	 * cousins and this model itself therefore all appear in the result.
	 */
	protected List getFamily () {
      
		// walk up to the topmost ancestor
		List outList = ListUtils.newList();
		AbstractModel top = this;
		for (AbstractModel parent = top; parent != null; parent = parent.getParent()) top = parent;
		outList.add(top);
      
		// Add all its descendents to the family
		outList.addAll(top.getDescendents());
      
		return outList;      
      
	} // getFamily(..)  
	
	
	
	/**
	 * Checks this model, then its ancestors, nearest first. Descendants are not searched, and null
	 * comes back when no model in the chain has the identity.
	 */
	AbstractModel findContainerByID (String identity) {
		if (same(identity, _identity)) return this;
		
		if (_baseModel != null) return _baseModel.findContainerByID(identity);
	
		return null;
	} // findContainerByID(...)
	
	
  
	/**
	 * Nearest ancestor first, root last; a model without a parent gets an empty list.
	 */
	protected List getLineage () {
		List outList = ListUtils.newList();
		for (AbstractModel parent = getParent(); parent != null; parent = parent.getParent()) outList.add(parent); 
		return outList;
	}
	
	
	protected abstract String getDefaultIDPrefix ();

	public abstract String getID ();
  
	/**
	 * Tries the bare prefix, then prefix_1, prefix_2 and so on, until no family member has that
	 * ID. With prefix P and family IDs [P, P_1], it tests P, then P_1, then P_2, and returns P_2;
	 * the post-increment makes the first suffix 1.
	 */
	private String getDefaultID () {
		String defaultPrefix = getDefaultIDPrefix();
		String tryThisID = defaultPrefix;
		int i = 1;
		List familyContainerIDs = getFamilyIDs();
		for (; familyContainerIDs.contains(tryThisID); tryThisID = defaultPrefix + "_" + i++);
		return tryThisID;
	}
  
	private List getFamilyIDs () {
		// Obtain a list of the identities of the members of this model's family
		List family = getFamily();
		return modelsToModelIDs(family);
	}
  
	private List getLineageIDs () {
		// Obtain a list of the identities of this model's ancestors
		List lineage = getLineage();
		return modelsToModelIDs(lineage);
	}	  
	
	
	/**
	 * Keeps order, duplicates and null identities, so hasDuplicates on the result can detect
	 * clashes.
	 */
	private static List modelsToModelIDs (List models) {
      
		List outList = new ArrayList();
      
		for (int i = 0, modelCount = models.size(); i < modelCount; i++) {
			AbstractModel model = (AbstractModel) models.get(i);
			outList.add(model.getIdentity());
		} // for
      
		return outList;
      
    } //modelsToModelIDs(..)
	

    /**
     * Runs two checks: a null identity, and an ID shared by two ancestors. For example, lineage
     * IDs [M, M] add the duplicate-use reason; the model's own ID is not in that list.
     */
    protected void accumulateReasonsNotPersistable (List reasons) {
      
    	if (_identity == null) {
			String[] msgArgs = { getLabel() };
			Reason reason = new Reason(this, Reason.REASON_NOT_PERSISTABLE, Reason.SUBREASON_ID_NOT_SET, "BusinessModelImplIDOfModel.fmt.txt", msgArgs);
			reasons.add(reason);
		} // if
      
		List lineageIDs = getLineageIDs();
		if (hasDuplicates(lineageIDs)) {
			String[] msgArgs = { " " + lineageIDs };
			Reason reason = new Reason(this, Reason.REASON_NOT_PERSISTABLE, Reason.SUBREASON_DUPLICATE_BUSINESS_MODEL_ID_USE, "BusinessModelImplParentChildDuplicates.fmt.txt", msgArgs);
			reasons.add(reason);
		}
     
    } // accumulateReasonsNotPersistable
    
	

    /**
     * Orphaned models report one fixed reason and skip the other checks; otherwise the overridable
     * accumulateReasonsNotPersistable fills the list. An empty list means the model can be
     * persisted.
     */
    public final List getReasonsNotPersistable () {
      
		// get information on why this model can't be persisted
		long time = 0;
		if (_debugLogWriteFlowDetails) {
			debugLogWriteFlowDetails("start getReasonsNotPersistable()");
			time = System.currentTimeMillis();
		}
	
		List reasons = new ArrayList();  
		
		if (_isOrphanedFromBaseModel) {
			// an orphaned model cannot be persisted; no other reasons are gathered
			String[] msgArgs = {};
			Reason reason = new Reason(this, Reason.REASON_NOT_PERSISTABLE, Reason.SUBREASON_ID_NOT_SET, "DataSelectionImpl.RemovedFromModelNotPersistable.txt", msgArgs);
			reasons.add(reason);
		} else { 
			accumulateReasonsNotPersistable(reasons);
		}
	
		if (_debugLogWriteFlowDetails) {
			long elapsedTime = System.currentTimeMillis()-time;
			debugLogWriteFlowDetails("end   getReasonsNotPersistable(): "+elapsedTime+"ms");
		}
		
		return reasons;
      
    } //getReasonsNotPersistable()  
    
    
  

    /**
     * Writes into an existing DOM node as a full write that is not aimed at the metadata server;
     * getFamilyStateDebugString uses it for each family member.
     */
    protected ModelWritingResults writeAsInlineXMLUnder (Node parentNode) throws MetadataException {
		
		ModelWritingInput input = new ModelWritingInput(parentNode,
														/*isWriteOperationToOMR*/ false,
														/*isGetVersionOnly*/ false);
      
		// Call the more reusable writing function below, which contains the logic for writing this to XML.
		return writeModelUnderAndFinalizeXML(input);
		
    } // writeAsInlineXMLUnder(..)


	
	/**
	 * Builds a WritingContext around this model, writes the element, finalizes inner models, packs
	 * the XML and stamps the version. The same context object is returned as the results, so
	 * callers read the element, version and resource lists from it. When the input has no node, a
	 * fresh document holds the output.
	 */
	protected ModelWritingResults writeModelUnderAndFinalizeXML (ModelWritingInput input) throws MetadataException {
		Element thisElement = null;
		
		WritingContext writingContext = new WritingContext(this, input);
	   
		Node parentNode = null;
		
		parentNode = input.getNodeToWriteUnder();
		if (parentNode == null) parentNode = newDocument();
	   
		try {
			thisElement =  writeElementWithModelDefinition(parentNode, writingContext, null, /*writingOutermostModel*/ true);
    	
			// finish writing all models handled by this writing context
			writingContext.finalizeWritingOfModels();
		
			// Perform a minor optimization to pack the XML to write
			XMLV2PeepholeOptimizer peepholer = new XMLV2PeepholeOptimizer(thisElement,
																					writingContext.trustedGetInternalPersistenceIDsReferencedXMLWide() );
			// Runs on the finished element, using the internal persistence IDs the context
			// collected across the whole XML.
			peepholer.optimize();
			

			// Set the model version attribute on the element
			// NOTE:  you MUST call this AFTER invoking writingContext.finalizeWritingOfModels(),
			//   so the model version will be correct.
			ModelVersion version = writingContext.getModelVersion();
			setModelVersionAttr(thisElement, "ver", version);
		
		} catch (MetadataException e) {
			// Log the partly written XML for debugging, then remove it before rethrowing.
			Element topElementCreated = writingContext.getElement();
			if (topElementCreated != null) {
				String xmlWritten = toString(topElementCreated);
				Logger.debug("XML written at point of problem: " + xmlWritten, this);
				// Removing the top element leaves no partial model under the caller's node; the
				// original exception is then rethrown.
				parentNode.removeChild(topElementCreated);
			}
			throw e;
		}
	    	
		return writingContext;			
	} // writeModelUnderAndFinalizeXML()

	

	/**
	 * Switches the context to this model and refuses to go on if the model has any reason not to
	 * be persisted. It then writes the element and switches back, handing over the new element.
	 * The reassigned writingContext is the inner one used for this model's definition.
	 */
	Element writeElementWithModelDefinition (Node parentNode, WritingContext writingContext,
												  String persistenceID, boolean writingOutermostModel)
		throws MetadataException {
		
			writingContext = writingContext.transitionToWritingInnerModel(this, writingOutermostModel);
		
			modelPersistabilityCheck();
		
		Element thisElement = writeElementWithDefinition(parentNode, writingContext, persistenceID);
		writingContext.transitionToWritingOuterModel(thisElement);
		
		return thisElement;
	} // writeElementWithModelDefinition(..)
	
	
	

	/**
	 * The first definition element created in a context becomes its top element.
	 * writeModelUnderAndFinalizeXML removes that element if writing fails.
	 */
	protected Element createDefinitionElement (Node parentNode, WritingContext writingContext) {
		
		Element definitionElement = super.createDefinitionElement(parentNode, writingContext);
		if (null == writingContext.getElement()) writingContext.setElement(definitionElement);
		return definitionElement;
		
	} // createDefinitionElement(..)
	
	
	/**
	 * Performs a full write with no target node and the version-only flag set, keeping only the
	 * resulting version; the XML built on the way is discarded.
	 */
	public ModelVersion computeModelVersion () throws MetadataException {
		ModelWritingInput writingInput = new ModelWritingInput (false, true);
		ModelWritingResults results = writeModelUnderAndFinalizeXML(writingInput);
		return results.getModelVersion();
	}
	
	
	/**
	 * Returns a new empty identity map on each call; maps filled by
	 * notePotentialRepositoryResourceConstraint are keyed by the constrained item.
	 */
	protected IdentityHashMap getResourceConstraints () throws MetadataException {
		
		// No resource constraints by default.
		IdentityHashMap resultElementsMap = new IdentityHashMap();
		
		return resultElementsMap;
	}

	
	
	/**
	 * Records at most one constraint per constrainee, compared by reference. Nothing is recorded
	 * unless both items are repository resources and the relationship name is non-null. A repeat
	 * note with the same constrainer and relationship name is ignored; one that differs in either
	 * throws.
	 */
	protected void notePotentialRepositoryResourceConstraint (IdentityHashMap resourceConstraintsMapping, ModelItem constrainer,
																	String relationshipName, ModelItem constrainee)
		throws MetadataException {
		if  ( (constrainer instanceof AbstractModelRepositoryResource) && (constrainee instanceof AbstractModelRepositoryResource) && (relationshipName != null) ) {
			
			//So check if the same relationship is noted.  If
			//	it is, then don't add another such note.
			ResourceConstraint cr = (ResourceConstraint) resourceConstraintsMapping.get(constrainee);
			if (cr != null) {
				if ((cr.getConstrainer()!=constrainer)||(!relationshipName.equals(cr.getRelationshipName()))) {
					// unexpected, let's flag this
					throw new MetadataException(getMessageFormatter("AbstractModel.UnexpectedMultipleConstrainmentFound.txt"));
				} else {
					// already noted
				}
			} else {
				cr = new ResourceConstraint((AbstractModelItem)constrainer, relationshipName, (AbstractModelItem)constrainee);
				resourceConstraintsMapping.put(constrainee, cr);
			} // if
		} // if
	} // notePotentialRepositoryResourceConstraint(..)
	
	

	/**
	 * Writes this level's attributes after the superclass's, then the parent reference and the
	 * change history items as related objects.
	 */
	protected void writeDefinition (Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		setAttr(thisElement, "identity", _identity);
		setAttrWithEmptyDefault(thisElement, "label", _label);
		setAttrWithEmptyDefault(thisElement, "desc", _description);
		setIntAttr(thisElement, "nextDefaultID", _nextDefaultIDNumber);
		writeRelatedObject(_baseModel, thisElement, writingContext, "BaseModel");
		writeRelatedObjects(_changeHistory, thisElement, writingContext, "ChangeHistory");		
	} // writeDefinition(..)
	

  
	/**
	 * Reading counterpart of writeDefinition. A missing nextDefaultID falls back to 5000 here,
	 * while the V1 reader falls back to 0.
	 */
	public void consumeAttributes (AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		_identity = attrsProvider.consumeAttr("identity");
		_label = attrsProvider.consumeAttrEmptyDefault("label");
		_description = attrsProvider.consumeAttrEmptyDefault("desc");
		_nextDefaultIDNumber = attrsProvider.consumeIntAttr("nextDefaultID", 5000);
	}  
	
	
	/**
	 * The parent comes straight from the stored reference; this does not add this model to that
	 * parent's child list.
	 */
	public void consumeRelatedObjects (RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		_changeHistory = riHolder.consumeObjects("ChangeHistory", ChangeHistoryItem.class);
		_baseModel = (AbstractModel) riHolder.consumeObject("BaseModel");
	}
	
	
  
	/**
	 * Called by the reader with the version found in the XML; no checks happen here.
	 */
	void consumeModelVersion (ModelVersion version) throws SAXException {
		_lastPersistedModelVersion = version;
	}
  
	
  
	/**
	 * Returns whether the stored version is pre92b or later. It throws for a missing version, for
	 * pre92a, and for any version later than THIS_SOFTWARE_VERSION; the last case carries a Reason
	 * so callers can tell an unreadable newer model apart.
	 */
	protected boolean checkModelVersion (ModelVersion modelVersion) throws MetadataException {
		//check model version so that exceptions can be thrown ASAP
		//If the xml is tampered, then exception may be thrown even 
		//before the element is read, and the SAXParserImpl may
		//formally die(throw exception), and the message will be different (sax parse exception)
		if (modelVersion==null) {
			Object[] args = {"ver"};
			throw new MetadataException( getMessageFormatter("BusinessModelImpl.RequiredAttribute.fmt.txt", args) );				
		}
		if (modelVersion.equals(ModelVersion.VERSION_pre92a)) {
			Object[] args = {toString(modelVersion)};
			throw new MetadataException( getMessageFormatter("AbstractModel.VersionNoLongerSupported.fmt.txt", args) );
		}
		if (modelVersion.laterThan(ModelVersion.THIS_SOFTWARE_VERSION)) {
			Object[] args = {ModelVersion.THIS_SOFTWARE_VERSION.toString(), modelVersion.toString()};
			MessageFormatter formatter;
			if (this instanceof InformationMap) {
				formatter = getMessageFormatter("BusinessModelImpl.CannotReadNewerMap.fmt.txt", args);
			} else {
				formatter = getMessageFormatter("BusinessModelImpl.CannotReadNewerDataSelection.fmt.txt", args);
			}
			MetadataException e = new MetadataException(formatter);
			e.setReason( new Reason(this, Reason.REASON_NOT_READABLE, Reason.SUBREASON_NEWER_MODEL_THAN_CODE_CAN_READ, e) );
			throw e;
		}
		return modelVersion.laterThanOrSame(ModelVersion.VERSION_pre92b);
	} // checkModelVersion(..)
	

  
	/**
	 * Throws when any reason exists. The message is built from the first reason and its two codes,
	 * then extended with all reasons, which are also attached to the exception.
	 */
	void modelPersistabilityCheck () throws MetadataException {
		// check if there are still reasons preventing persisting
		List reasons = getReasonsNotPersistable();
		if ( reasons.size() > 0) {
			Reason reason = (Reason) reasons.get(0);
			
			Object[] msgArgs = { reason, new Integer(reason.getReason()), new Integer(reason.getSubReason()) };
			MessageFormatter baseMessage = getMessageFormatter("BusinessModelImplNotPersisted.fmt.txt", msgArgs);

			MetadataException e = new MetadataException(Reason.getMessageFormatter(baseMessage, reasons, true));
			e.setReasons(reasons);
			throw e;
		} // if
	} // modelPersistabilityCheck
	

    
	/**
	 * Subclass names follow the two fixed ones. If a subclass adds [A, B], the result is
	 * [ExternalResources, ExternalAssociatedPrompts, A, B].
	 */
	protected final String[] getStartingOrderOfMainSubelements() {
		// Subclasses may add priority element names; the external resources and
		//  external associated prompts containers always come first.
		ArrayList list = new ArrayList();
		adjustTopSubelementsOrder(list);
		list.add(0, "ExternalResources");
		list.add(1, "ExternalAssociatedPrompts");
		return (String[]) list.toArray(new String[list.size()]);

	} // getStartingOrderOfMainSubelements()

	
	
	protected void adjustTopSubelementsOrder (ArrayList priorityElementNames) {
		// none to be added here by default.
	}
	
	
	
	protected String getLocationWhenNotUnresolved () throws MetadataException {
		// *** Subclasses that have storage locations MUST override this method to give their storage location.
		// *** Subclasses that do not have storage locations MUST also override hasPersistedStorageLocation() 
		//    to return FALSE.
		return null;
	}
	
	/**
	 * False for every resolved model in this class; only an unresolved model with a stored path
	 * counts.
	 */
	protected boolean hasPersistedStorageLocation () {
		return isUnresolved() 
				&& (_absolutePathLocationWhenUnresolved != null);
	} // hasPersistedStorageLocation()	
	
	
	/**
	 * Identity is always written. An unresolved model writes back the path it was read with. A
	 * resolved one writes its current location, and registers its metadata object with the
	 * context, only when the context asks for it; otherwise the location stays null.
	 */
	protected void writeExternalReference (Element thisElement, WritingContext writingContext) throws MetadataException {
		//subclasses should override this to add their own attributes
		
		setAttr(thisElement, "identity", _identity);
		
		String location = null;
		if (isUnresolved()) {
			// persist this if we're unresolved
			location = _absolutePathLocationWhenUnresolved;
		} else {
			// if we're "resolved", save the CURRENT location of this object when asked to.
			if (writingContext.shouldWriteExternalLocation(this)) {
				location = getLocationWhenNotUnresolved();
				writingContext.addReferencedBriefInfoMap(getSmartObject());
			}
		}
		setAttr(thisElement, "absolutePathLocation", location);
	} // writeExternalReference(..)
	
	
	/**
	 * Null in this class; writeExternalReference hands the value to the context when it writes a
	 * location.
	 */
	protected MetadataInterface getSmartObject()  {
		//subclasses implement this
		return null;
	}
	
	
	
	/**
	 * Prefers absolutePathLocation. Only when that is absent is the location attribute read and
	 * converted with fullPathToAbsolutePath. If neither exists, the field stays null and
	 * hasPersistedStorageLocation is false.
	 */
	public void consumeExternalReferenceAttributes (AttributesProvider attrsProvider) throws SAXException {
		super.consumeExternalReferenceAttributes(attrsProvider);
		_identity = attrsProvider.consumeAttr("identity");
		_absolutePathLocationWhenUnresolved = attrsProvider.consumeAttr("absolutePathLocation");
		if (_absolutePathLocationWhenUnresolved == null) {
			String loc = attrsProvider.consumeAttr("location");
			if (loc != null) {
				_absolutePathLocationWhenUnresolved = fullPathToAbsolutePath(loc);
			}
		}
	} // consumeExternalReferenceAttributes(..)
	
	
	public abstract AbstractModelReference getModelReference() throws MetadataException;
	
	
	
	
	// ** ***************************************************
	//   (The following functions are READING
	// ** ***************************************************	
	
	
	protected final void readV1 (Element thisElement, ReadingContext readingContext) throws MetadataException {
		
		// Order matters. Definitions are read and external dependencies resolved, then placeholder
		// references are replaced before the leftover unresolved definitions are kept. Post-read
		// conversion and listener setup run last, so they see the final objects.
		readDefinitionV1(thisElement, readingContext);
		resolveExternalDependenciesV1(readingContext);
		
		readingContext.replaceUnresolvedReferencesWithResolvedReferences();
		_unresolvedResources = readingContext.getUnresolvedObjectDefinitions();
		
		postReadV1(readingContext);

		setUpListenersWithinModel(readingContext.trustedGetObjsCreatedDuringRead());
		
	} // readV1(..)
	
	
	
	protected abstract void resolveExternalDependenciesV1 (ReadingContext readingContext) throws MetadataException ;
	
	
	
	/**
	 * Registers listeners in two passes. First, this model listens to each item in its own
	 * downward definition. Then each object created during the read is added as a listener to
	 * every item it references, with the listeners gathered per item first so each item is updated
	 * in one call. For example, objects A and B that both reference X give X the list [A, B].
	 */
	protected void setUpListenersWithinModel (List objsCreatedDuringRead) {
		
		long startSetListeners = 0;
		long startModelListeners = 0;
			
		if (_debugLogReadFlowDetails) {
			debugLogReadFlowDetails("start setting up listeners within model");
			startSetListeners = System.currentTimeMillis();
			debugLogReadFlowDetails("start setting model listeners");
			startModelListeners = startSetListeners;
		}
		List items = getDirectlyReferencedItemsInDownwardDefinition();
		
		// Register this model as a listener on each directly referenced item, without synchronization.
		int size = items.size();
		for (int i = 0; i < size; i++) {
			AbstractModelItem item = (AbstractModelItem) items.get(i);
			item.addListenerUnsynchronized(this);
		}
	
		
		long startReverseMapping = 0;
		if (_debugLogReadFlowDetails) {
			long elapsedModelListeners = System.currentTimeMillis()-startModelListeners;
			debugLogReadFlowDetails("end   setting model listeners: "+elapsedModelListeners+"ms");
			debugLogReadFlowDetails("start computing reverse mapping");
			startReverseMapping = System.currentTimeMillis();
		}
		
		// For EACH object created during the read, map every item it references to the objects referencing it (the listeners).
		IdentityHashMap objToItsListeners = new IdentityHashMap(objsCreatedDuringRead.size()+20);
		int objsCreatedSize = objsCreatedDuringRead.size();
		for (int i = 0; i < objsCreatedSize; i++) {
			AbstractBase objCreated = (AbstractBase) objsCreatedDuringRead.get(i);
			
			// add all reverse items
			addToReverseMapping(objCreated, objToItsListeners);  
		}
		int count = objToItsListeners.size();
		
		long startInitializeListeners = 0;
		if (_debugLogReadFlowDetails) {
			long elapsedReverseMapping = System.currentTimeMillis()-startReverseMapping;
			debugLogReadFlowDetails("end   computing reverse mapping: "+elapsedReverseMapping+"ms");
			debugLogReadFlowDetails("start initializing listeners (count="+count+"):");
			startInitializeListeners = System.currentTimeMillis();
		}

		// copy the keys, then hand each object its listeners
		ArrayList keys = new ArrayList(objToItsListeners.keySet());
		for (int i = 0; i < count; i++) {
			AbstractBase base = (AbstractBase)keys.get(i);
			IdentityList listeners = (IdentityList)objToItsListeners.get(base);
			base.addListenersUnsynchronized(listeners);
		}
		
		if (_debugLogReadFlowDetails) {
			long elapsedInitializeListeners = System.currentTimeMillis() - startInitializeListeners;
			debugLogReadFlowDetails("end   initializing listeners: "+elapsedInitializeListeners+"ms");
			long elapsedSetListeners = System.currentTimeMillis() - startSetListeners;
			debugLogReadFlowDetails("end   setting up listeners within model: "+elapsedSetListeners+"ms");
		}
		
	} // setUpListenersWithinModel(..)
	
	
	
	/**
	 * Builds the reverse map: the key is the referenced item and the value is the list of objects
	 * that reference it. IdentityHashMap compares keys by reference, so equal but distinct items
	 * keep separate entries.
	 */
	private void addToReverseMapping (AbstractBase base, IdentityHashMap objToItsListeners) {
		
		List objs = base.getDirectlyReferencedItemsInDownwardDefinition();
		
		// Record base as a listener of each item it references; listeners are added to the items later.
		for (int j = 0, size = objs.size(); j < size; j++) {
			AbstractModelItem obj = (AbstractModelItem) objs.get(j);
			IdentityList listeners = (IdentityList) objToItsListeners.get(obj);
			if (listeners == null) {
				listeners = new IdentityList(1);
				objToItsListeners.put(obj, listeners);
			}
			listeners.add(base);
		}
	} // addToReverseMapping(..)
	
	
  
	/**
	 * V1 layout: the identity comes from bmid, nextDefaultID defaults to 0, and ver is required. A
	 * version later than THIS_SOFTWARE_VERSION throws with an unreadable-newer Reason before the
	 * change history is read.
	 */
	protected void readDefinitionV1 (Element thisElement, ReadingContext readingContext) throws MetadataException {
		_identity = getAttr(thisElement, "bmid"); 
		_label = getAttr(thisElement, "label");
		_description = getAttr(thisElement, "desc");
		_nextDefaultIDNumber = getIntAttr(thisElement, "nextDefaultID", 0);  
		_lastPersistedModelVersion = getModelVersionAttr(thisElement, "ver");
		if (_lastPersistedModelVersion == null)	throw new MetadataException(getMessageFormatter("BusinessModelImpl.RequiredAttribute.fmt.txt", new Object[] { "ver" }));
		
		ModelVersion lastPersistedModelVersion = getLastPersistedModelVersion();
		if (lastPersistedModelVersion.laterThan(ModelVersion.THIS_SOFTWARE_VERSION)) {
			MetadataException e;
			if (this instanceof InformationMap) {
				e = new MetadataException(getMessageFormatter("BusinessModelImpl.CannotReadNewerMap.fmt.txt", new Object[] { ModelVersion.THIS_SOFTWARE_VERSION, lastPersistedModelVersion }) );
			} else {
				e = new MetadataException(getMessageFormatter("BusinessModelImpl.CannotReadNewerDataSelection.fmt.txt", new Object[] { ModelVersion.THIS_SOFTWARE_VERSION, lastPersistedModelVersion }) );
			}
			e.setReason( new Reason(this, Reason.REASON_NOT_READABLE, Reason.SUBREASON_NEWER_MODEL_THAN_CODE_CAN_READ, e) );
			throw e;
		}
		_changeHistory = v1_readItemListUnderSubelement(thisElement, readingContext, "ChangeHistoryList", ONLY_CHANGE_HISTORY_ITEMS);
	}  
	
	
	/**
	 * Type filter for change history, shared by the V1 reader and setChangeHistory.
	 */
	private static final Class[] ONLY_CHANGE_HISTORY_ITEMS = new Class[] {ChangeHistoryItem.class};

	
	

	/**
	 * Hook run after resolution in the V1 read; by default it only converts qualified levels.
	 */
	protected void postReadV1 (ReadingContext readingContext) throws MetadataException {
		v1ConvertQualifiedLevels(readingContext);
	}
	
	
	protected void v1ConvertQualifiedLevels (ReadingContext readingContext) throws MetadataException {
		// Replace every qualified level created during the read with the equivalent level of its owning hierarchy.
		List qualifiedLevels = filterList(readingContext.trustedGetObjsCreatedDuringRead(), QualifiedLevelImpl.class);
		for (int i = 0, size = qualifiedLevels.size(); i < size; i++) {
			QualifiedLevelImpl ql = (QualifiedLevelImpl) qualifiedLevels.get(i);
			
			// Each qualified level is swapped, through the reading context, for the level its
			// hierarchy reports as equivalent, so every reference to the read-time level ends up
			// pointing at the hierarchy's level.
			OMAHierarchy insideHierarchy = (OMAHierarchy) ql.getOwningHierarchy();
          
			if (!insideHierarchy.isUnresolved()) {
				// resolved hierarchy
				OMAQualifiedLevel oql = insideHierarchy.getEquivalentLevel(ql);
				readingContext.replaceReferencesWith(ql, oql);
			} else {
				// hierarchy not yet resolved; replace as well
				OMAQualifiedLevel oql = insideHierarchy.getEquivalentLevel(ql);
				readingContext.replaceReferencesWith(ql, oql);
			}
			
		} // for
		
		
	} // v1ConvertQualifiedLevels(ReadingContext)
	
	
	
	
	/**
	 * Element names starting with Repos or MetadataResource use prid; all others use xmid. For
	 * example, ReposObjUse gives prid and QualifiedColumnUse gives xmid.
	 */
	protected String v1GetXrefPersistenceIDAttrName (String elementName) throws MetadataException {
		String out = null;
		if ( elementName.startsWith("Repos") ||
				elementName.startsWith("MetadataResource") ){
			out = "prid";
		} else {
			out = "xmid";
		}
		return out;
	}	
	
	
	/**
	 * Names in the exact list use prid; any other name ending in Use gives xmid, and the rest give
	 * imid. So QualifiedLevelUse gives prid, while a hypothetical FilterUse gives xmid and Filter
	 * gives imid.
	 */
	protected String v1GetModelPersistenceIDAttrName (String elementName) throws MetadataException {
		String out = null;
		if ( elementName.equals("ReposObjUse") ||
				elementName.equals("MetadataResourceUse") ||
				elementName.equals("InMemoryTable") ||
				elementName.equals("InMemoryColumn") ||
				elementName.equals("QualifiedColumn") ||
				elementName.equals("QualifiedColumnUse") ||
				elementName.equals("QualifiedLevel") ||
				elementName.equals("QualifiedLevelUse")
			) {
			out = "prid";
		} else {
			if (elementName.endsWith("Use")) {
				out = "xmid";
			} else {
				out = "imid";
			}
		}
		return out;
	}
	
	
	
	
	/**
	 * Every item made here is registered with the reading context, so the post-read passes, such
	 * as qualified-level conversion and listener setup, can find it.
	 */
	public AbstractModelItem newModelItemForElementName (String elementName, ReadingContext readingContext) throws MetadataException {
		AbstractModelItem item = v1ItemReadFactory.newItem(elementName);
		readingContext.addItemCreatedDuringRead(item);
		return item;
	}
	
	
	/**
	 * Obtained once when the class is initialized and shared by all models.
	 */
	private static final ModelItemReadFactory v1ItemReadFactory = ModelItemReadFactory.getInstance();
	
	
	
	
	
	// ** ***************************************************
	//   (end reading
	// ** ***************************************************	
	
	
	protected static Root readCompositeObjectFromOmr (Root mainOMRObjectForCompositeObject, OMIRepositoryInterface repos,
														String template)
		throws MetadataException, MdException, ServiceException, RemoteException {
		if (Logger.isDebugEnabled(AbstractModel.class)) {
			Logger.debug("Getting IQ composite object from OMR...", AbstractModel.class);
		}
		// Re-fetches the object with the given template. A null result means it was not found and
		// throws; the object's name is the message argument when it can be read, and there are no
		// arguments otherwise.
		Root outObject = reGetObjectWithTemplate(repos, mainOMRObjectForCompositeObject, template, 0);
		if (Logger.isDebugEnabled(AbstractModel.class)) {
			Logger.debug("Done getting IQ composite object from OMR.", AbstractModel.class);
		}
		if (outObject == null) {
			String[] args = null;
			try {
				String[] tempArgs = { mainOMRObjectForCompositeObject.getName() };
				args = tempArgs;
			} catch (RemoteException e) {
				args = new String[0];
			}
			throw new MetadataException(getMessageFormatter("AbstractModel.MapDoesNotExistInMetadataServer.fmt.txt", args));
		}
		return outObject;
	} // readCompositeObjectFromOmr(..)
	
	
	/**
	 * Does nothing for a null or empty list or a null repository. Delete failures are only logged
	 * at debug level, so callers carry on.
	 */
	protected static void deletePromptsQuietly (List prompts, OMIRepositoryInterface repos) {
		if (prompts != null && prompts.size() > 0 && repos != null) {
			try {
				repos.deleteEntities(unwrapOMRSmartObjects(prompts));
			} catch (RemoteException e) {
				Logger.debug("Exception while deleting previously used prompt objects", AbstractModel.class, e);
			} catch (ServiceException e) {
				Logger.debug("Exception while deleting previously used prompt objects", AbstractModel.class, e);
			}
		}
	} // deletePromptsQuietly(..)
	
	
	/**
	 * Only an MdObjectStore is touched; a RemoteException is logged at debug level and swallowed.
	 */
	protected static void removeJomaObjectFromItsStores (Root jomaObject) {
		try {
			MdStore store = jomaObject.getObjectStore();
			if (store instanceof MdObjectStore) {
				MdObjectStore objectStore = (MdObjectStore) store;
				objectStore.removeElementFromStore(jomaObject);
			}
		} catch (RemoteException e) {
			Logger.debug(e.getLocalizedMessage(), AbstractModel.class, e);
		}
	} // removeJomaObjectFromItsStores(..)
	
	
	protected static Root newOmrObject (String objectType, OMIRepositoryInterface repos, String name)
		throws ServiceException, RemoteException {
		// createMetadata takes the name first and the type second, the reverse of this method's
		// parameter order.
		return repos.createMetadata(name, objectType);
	}
	
	
	/**
	 * Returns the repository base with everything up to and including the first dot removed.
	 */
	protected static String getReposId (RepositoryInterface repos) throws RemoteException {
		String base = repos.getBase();
		return getShortId(base);
	}
	
	
	/**
	 * For example, A.B.C gives B.C, and a string with no dot comes back unchanged.
	 */
	protected static String getShortId (String reposId) {
		// keep only the part after the first '.'
		String out = reposId;
		int idot = reposId.indexOf('.');
		if (idot != -1) {
			out = reposId.substring(idot + 1);
		}
		return out;
	}
	
	
	/**
	 * Always throws after logging the message at error level, so a call never returns normally.
	 */
	protected static void staticPersistenceError (MessageFormatter message) throws MetadataException {
		Logger.error(message.toString(), AbstractModel.class);
		throw new MetadataException(message);
	}
	

	
	protected void replaceDirectReferences (Object replaceThis, Object withThis) {
		// Swaps the parent reference when it is the object being replaced. The replacement must be
		// an AbstractModel or null, or the cast fails.
		_baseModel = (AbstractModel) replace(_baseModel, replaceThis, withThis);
	}

	
	
	//////////////////////////////////////////////////
	// Translation
	//////////////////////////////////////////////////  
	
	
	
	public String toString () {
		// Returns the label only; getIdentityString adds the element name and identity.
		return _label;
	}  
	
	
	public String getFamilyGraph () {
		return getFamilyStateDebugString();
	} // getFamilyGraph()
	
	// ** ***************************************************
	
	
	public String getFamilyStateDebugString () {
		
		// Writes every family member inline under one snapshot element. A model that fails adds an
		// ExceptionWritingModel element with the exception text, and the loop goes on. Null is
		// returned only if the snapshot document cannot be created.
		List family = getFamily();
		
		Element topElement = null;
		try {
			topElement = newDocumentWithElementName ("ModelFamilySnapshot");
		} catch (MetadataException e) {
			return null;
		} 
		Iterator it = family.iterator();
		while (it.hasNext()) {
			AbstractModel model = (AbstractModel) it.next();
			try {
			 	model.writeAsInlineXMLUnder(topElement);
			} catch (MetadataException e) {
				gotExceptionWritingModel(e, topElement);
			} catch (RuntimeException e) {
				gotExceptionWritingModel(e, topElement);
			}
		}
		
		return toPrettyString(topElement, -1);

	} // getFamilyStateDebugString()
	
	
	private void gotExceptionWritingModel (Exception e, Element topElement) {
		Element exceptionElement = newSubelement(topElement, "ExceptionWritingModel");
		setAttr(exceptionElement, "exceptionMsg", e.toString());
	} // gotExceptionWritingModel(..)
	
	
	/**
	 * Declares MetadataException, but a MetadataException raised while writing is folded into the
	 * returned text; runtime exceptions still propagate.
	 */
	public String toDebugString () throws MetadataException {
		String out = getDefinitionElementName() + " contents (debug use only, do not store) = ";
		try {
			ModelWritingInput writingInput = new ModelWritingInput (false, false);
			ModelWritingResults results = writeModelUnderAndFinalizeXML(writingInput);
			Element thisElement = results.getElement();
			
			out += toString(thisElement);
		} catch (MetadataException e) {
			// ensure we don't fall over from toDebugString()
			out += "Exception occurred getting string representation for business model: " + e.toString();
		}
		return out;
	}

	////////////////////////////////////////////////////////////////////////////////////
	
	
	public ModelVersion getLastPersistedModelVersion() {
		return _lastPersistedModelVersion;
	}  
	
	
  
	/**
	 * Both the getter and the setter copy, so the field list is never shared with callers.
	 */
	public List getUnresolvedResources () {
		return ListUtils.newList(_unresolvedResources);
	}  
	
	
  
	protected void setUnresolvedResources (List unresolvedResources) {
		_unresolvedResources = ListUtils.newList(unresolvedResources);
	}  
	
	
	/**
	 * Set by the session constructor, inherited from the parent in the parent constructor, or set
	 * through setSession. getAuthServer returns null while it is null.
	 */
	public SessionContextInterface getSession () {
		return _session;
	}
	
	void setSession (SessionContextInterface session) {
		_session = session;
	}
	
	
	
  
	/**
	 * Returns a copy; later changes to it do not reach the model.
	 */
	public List getChangeHistory () throws MetadataException {
		return new ArrayList(_changeHistory);
	}  
	
	
  
	/**
	 * Checks element types against ONLY_CHANGE_HISTORY_ITEMS before copying. Unlike setLabel, it
	 * neither checks changeability nor fires an event.
	 */
	public void setChangeHistory (List changeHistory) throws MetadataException {
		ensureProperArgumentTypes(changeHistory, ONLY_CHANGE_HISTORY_ITEMS);
		_changeHistory = new ArrayList(changeHistory);
	}  
	
	
	
	/**
	 * Feeds the element's events to the handler, then post-processes the model being read and its
	 * nested models.
	 */
	protected void pushXMLAndPostProcess (Element modelElement, XMLV2ModelHandler handler, ReadingContextV2 readingContext) throws MetadataException {
		XMLV2Pusher pusher = new XMLV2Pusher(modelElement, handler);
		pusher.push();
		doPostProcessing(readingContext);
	} // pushXMLAndPostProcess
	
	
	protected void pushXMLAndPostProcess (InputSource inputSource, XMLV2ModelHandler handler, ReadingContextV2 readingContext) throws MetadataException {
		XMLV2Pusher pusher = new XMLV2Pusher(inputSource, handler);
		pusher.push();
		doPostProcessing(readingContext);
	} // pushXMLAndPostProcess
	
	
	/**
	 * Parameters of one write: the target node (null means a new document), whether the target is
	 * the metadata server, and whether only the version is wanted. A repository and cleanup data
	 * can be attached later.
	 */
	protected static class ModelWritingInput implements ModelWritingInputInterface {
		private Node _writeUnderThisNode;
		private boolean _isWriteOperationToOMR = false;
		private boolean _writeOperationIsToGetVersionOnly = false;
		private OMIRepositoryInterface _targetRepository;
		private FailedWriteCleanupInfo _cleanupInfo;
		ModelWritingInput (boolean isWriteOperationToOMR, boolean writeIsToGetVersionOnly) {
			_writeUnderThisNode = null;
			_isWriteOperationToOMR = isWriteOperationToOMR;
			_writeOperationIsToGetVersionOnly = writeIsToGetVersionOnly;
		}
		ModelWritingInput (Node nodeToWriteUnder, boolean isWriteOperationToOMR, boolean writeIsToGetVersionOnly) {
			_writeUnderThisNode = nodeToWriteUnder;
			_isWriteOperationToOMR = isWriteOperationToOMR;
			_writeOperationIsToGetVersionOnly = writeIsToGetVersionOnly;
		}
		void setCleanupInfo (FailedWriteCleanupInfo cleanupInfo) {
			_cleanupInfo = cleanupInfo;
		}
		FailedWriteCleanupInfo getCleanupInfo () {
			return _cleanupInfo;
		}
		Node getNodeToWriteUnder () {
			return _writeUnderThisNode;
		}
		public boolean isWriteOperationToOMR () {
			return _isWriteOperationToOMR;
		}		
		public boolean isWriteOperationToGetVersionOnly () {
			return _writeOperationIsToGetVersionOnly;
		}
		void setRepository (OMIRepositoryInterface repos) {
			_targetRepository = repos;
		}
		public OMIRepositoryInterface getRepository () {
			return _targetRepository;
		}
	} // ModelWritingInput
	
	protected interface ModelWritingInputInterface {
		boolean isWriteOperationToOMR ();
		boolean isWriteOperationToGetVersionOnly ();
		OMIRepositoryInterface getRepository ();
	}
	
	
	
	
	/**
	 * writeModelUnderAndFinalizeXML returns its WritingContext as this type, so the context
	 * supplies these results after a write.
	 */
	protected interface ModelWritingResults {
		public Element getElement ();
		public ModelVersion getModelVersion();
		public List getMetadataRepositoryResources();
		public List getPrivateExternalPromptsNeedingAssociations();
		public List getReferencedInfoMaps();
	}

	
	
	/**
	 * Holds what a failed metadata-server write must undo: the updated change history list,
	 * pending server changes, and private prompts created during the write.
	 */
	static class FailedWriteCleanupInfo {  
		private List _updatedChangeHistory;
		private List _privatePromptsCreated = new ArrayList();
		private OMIRepositoryInterface _repos;
		void addNewPrivatePromptCreated(OMRPromptDefinitionInterface prompt) {
			_privatePromptsCreated.add(prompt);
		}
		void setUpdatedChangeHistory(List updatedChangeHistory) {
			_updatedChangeHistory = updatedChangeHistory;
		}
		void setRepository(OMIRepositoryInterface repos) {
			_repos = repos;
		}
		/**
		 * Removes the last entry of the updated change history, if any, then clears pending server
		 * changes and deletes the created prompts. Server errors are logged rather than thrown.
		 * setRepository must be called first, since _repos is dereferenced.
		 */
		void cleanupFromFailedWrite() {
			if (_updatedChangeHistory != null && _updatedChangeHistory.size() > 0){
				_updatedChangeHistory.remove(_updatedChangeHistory.size() - 1);
			}
			try{
				ServerInterface server = _repos.getServer();
				if (server != null){
					server.clearPendingChanges(true);
				}
			}catch(RemoteException e){
				Logger.debug("Exception while clearing pending changes", AbstractModel.class, e);
			}catch(ServiceException e){
				Logger.debug("Exception while clearing pending changes", AbstractModel.class, e);
			}
			deletePromptsQuietly(_privatePromptsCreated, _repos);
		}
	}
	

	
	
	/**
	 * Runs one read pass. It either parses an InputSource with SAX or walks an existing DOM
	 * element, delivering events to the same handler, and turns parse failures into
	 * MetadataException carrying the element location.
	 */
	private static class XMLV2Pusher {  
		private XMLV2ModelHandler _xmlHandler;
		private Element _domElementToStartParsing;
		private InputSource _saxInputSource;
		private static final boolean _debugLogReadFlowSummary = ExtraLoggingContexts._debugLogReadFlowSummary;

		private static void debugLogReadFlowSummary(String s) {
			ExtraLoggingContexts.debugLogReadFlowSummary(s);
		}
		
		public XMLV2Pusher(Element domElement, XMLV2ModelHandler xmlHandler) {
			_xmlHandler = xmlHandler;
			_domElementToStartParsing = domElement;
		}
		
		public XMLV2Pusher(InputSource inputSource, XMLV2ModelHandler xmlHandler) {
			_xmlHandler = xmlHandler;
			_saxInputSource = inputSource;
		}
		
		public void push() throws MetadataException {

            try {
            	// An InputSource takes precedence; the DOM element is used only when no
            	// InputSource was given.
            	long startTime = System.currentTimeMillis();
            	
            	// Parse with SAX when an InputSource was given; otherwise walk the DOM element.
				if (_saxInputSource != null) {
					if (_debugLogReadFlowSummary) debugLogReadFlowSummary("Start getting SAX parser & parsing our XML");
					SAXParser saxParser = getSAXParser();	
            
					// Now examine whether we really got all the things we were looking for
					SAXParserProperties saxParserProperties = new SAXParserProperties(saxParser);
					_xmlHandler.setParserIsInterningStrings(saxParserProperties.isParserInterningStrings()); 
					//   so that handler knows whether we're getting .intern()'d strings, or not.
                
					saxParserProperties.logDebug();
                
					saxParser.parse(_saxInputSource, _xmlHandler);
				} else {
					if (_debugLogReadFlowSummary) debugLogReadFlowSummary("Start reading our XML via DOM (DOM already at this point)");
					DOMDispenser dispense = new DOMDispenser(_domElementToStartParsing, _xmlHandler);
					dispense.walkDOMAndDispenseToHandler();
				} // if
				
				
				if (_debugLogReadFlowSummary) {
					long endTime = System.currentTimeMillis();
					debugLogReadFlowSummary("Done parsing our XML.  Parsing time = "+(endTime-startTime)+"ms");
				}

            } catch (ClassCastException e) {
            	// A cast failure means an element held an unexpected object; it is reported with
            	// the consuming object's class when one is known.
            	handleClassCastExceptionDuringRead(e, _xmlHandler);
            } catch (NumberFormatException e) {
            	handleNumberFormatExceptionDuringRead(e, _xmlHandler);
            } catch (ParserConfigurationException e) {
                throw new MetadataException (getMessageFormatter("AbstractModel.FailedToParseXMLAtElementPath.fmt.txt", new Object[] { _xmlHandler.getElementLocation() }), e);
            } catch (IOException e) {
                throw new MetadataException (getMessageFormatter("AbstractModel.FailedToParseXMLAtElementPath.fmt.txt", new Object[] { _xmlHandler.getElementLocation() }), e);
            } catch (SAXException e) {
                // SAX wraps exceptions thrown from the handler, so the wrapped cause decides the
                // message, and a MetadataException cause is rethrown as it is.
                Exception cause = e.getException();
                if (cause == null) {
                   throw new MetadataException(getMessageFormatter("AbstractModel.FailedToParseXMLNear.fmt.txt", new Object[] { _xmlHandler.getElementLocation() }), e);
                }
            	
                if (cause instanceof ClassCastException) {
                    handleClassCastExceptionDuringRead( (ClassCastException)cause, _xmlHandler );                
                }
                else if (cause instanceof NumberFormatException) {
                    handleNumberFormatExceptionDuringRead( (NumberFormatException)cause, _xmlHandler);             
                } else if (cause instanceof MetadataException) {
                	// avoid wrapping a MetadataException in another level
                	throw (MetadataException)cause;
                } else {
                   throw new MetadataException(
                         getMessageFormatter("AbstractModel.FailedToParseXMLNear.fmt.txt", new Object[] { _xmlHandler.getElementLocation() }), 
                         e
                   ); 
                }
            }
				
		} // push
		
		
		/**
		 * Wraps the exception with the consuming object's class and the element location when an
		 * object is known; otherwise it rethrows the original exception.
		 */
		private void handleClassCastExceptionDuringRead(ClassCastException classCastException, XMLV2ModelHandler xmlHandler) throws MetadataException {
			
	        AbstractBase objectDoingConsumption = xmlHandler.getObjectDoingConsumption();
	        if (objectDoingConsumption != null) {
				throw new MetadataException(
						getMessageFormatter("AbstractModel.UnexpectedObjectFoundAtLocation.fmt.txt", new Object[] { objectDoingConsumption.getClass().getName(), xmlHandler.getElementLocation() }), 
						classCastException);
			} else {
				throw classCastException;  // no location to report
			}	            
		}
		
		
		/**
		 * Same pattern as the cast case, but with a message about an unexpected value.
		 */
		private void handleNumberFormatExceptionDuringRead(NumberFormatException numberFormatException, XMLV2ModelHandler xmlHandler) throws MetadataException {
	        AbstractBase objectDoingConsumption = xmlHandler.getObjectDoingConsumption();
	        if (objectDoingConsumption != null) {
	            throw new MetadataException(
	                    getMessageFormatter("AbstractModel.UnexpectedValueFoundAtLocation.fmt.txt", new Object[] { objectDoingConsumption.getClass().getName(), xmlHandler.getElementLocation() }), 
	                    numberFormatException);
	        } else {
	            throw numberFormatException;  // no location to report
	        }                     
		}
		
		
		
	} // class XMLV2Pusher
	

	
	
	/**
	 * Post-processes the outer model before its directly embedded models, then recurses into each,
	 * so the whole tree is handled depth first with outer models before inner ones.
	 */
	private static void doPostProcessing (ReadingContextV2 readingContext) throws MetadataException {
		AbstractModel model = readingContext.getModelBeingRead();
		model.postPopulationProcessing(readingContext);
		List readingContextsOneLevelEmbedded = readingContext.trustedGetImmediateInnerModelContexts();
		for (int i = 0; i < readingContextsOneLevelEmbedded.size(); i++) {
			ReadingContextV2 innerContext = (ReadingContextV2) readingContextsOneLevelEmbedded.get(i);
			doPostProcessing(innerContext);
		}
	} // doPostProcessing(..)
	
	
	protected abstract void postPopulationProcessing (ReadingContextV2 readingContext) throws MetadataException;
	
	
	
	/**
	 * Absence is ignored; the list is left unchanged in that case.
	 */
	protected void removeUnresolvedResource (BusinessModelResource oldResource) {
		if (_unresolvedResources.contains(oldResource)) {
			_unresolvedResources.remove(oldResource);
		} // if
	}  
	
	/**
	 * Returns null when the model has no session; server lookup failures become MetadataException.
	 */
	protected MetadataServerInterface getAuthServer () throws MetadataException {
		MetadataServerInterface outServer = null;
		if (_session != null) {
			try {
				outServer = getMetadataServerAuthenticatedWith(_session);
			} catch (ServiceException e) {
				throw new MetadataException( getMessageFormatter("AbstractModel.CouldNotGetMetadataServer.txt"), e);
			} catch (RemoteException e) {
				throw new MetadataException( getMessageFormatter("AbstractModel.CouldNotGetMetadataServer.txt"), e);
			}				
		}
		return outServer;
	} // getAuthServer()
	
	
	
	/**
	 * Key under which each session's SyncStringPool is cached.
	 */
	private static final String POOL_KEY = SyncStringPool.class.getName();
	private static final SessionContextDependentCache _sessionCache = SessionContextDependentCache.getNewInstance();
	
	
	/**
	 * Builds the session key followed by the metadata object key and returns the pool's canonical
	 * instance of that string. Every caller with the same session and object therefore gets the
	 * same object to synchronize on. For example, keys S and M give SM; a second call builds a new
	 * SM string but receives the first instance.
	 */
	static Object getSynchronizationObject (MetadataInterface smartObject, SessionContextInterface session)
		throws ServiceException, RemoteException, MetadataException {
		// one shared string instance per session and metadata object, to synchronize persistence on
		StringBuffer buf = new StringBuffer(150);
		String sessionKey = session.getEntityKey();
		String metadataKey = smartObject.getEntityKey();
		buf.append(sessionKey);
		buf.append(metadataKey);
		String str = buf.toString();
		SyncStringPool pool = getPool(session);
		str = pool.getUniqueString(str);
		String loggingContextHint = AbstractModel.class.getName();
		if (Logger.isDebugEnabled(loggingContextHint)) {
			Logger.debug("Persistence synchronization object used: \"" + str + "\", hashCode=" + Integer.toString(str.hashCode()),
							loggingContextHint);
		}
		return str;
	} // getSynchronizationObject(..)
	
	
	/**
	 * Creates a pool the first time a session asks, and caches it with the pool itself registered
	 * as the session end listener. The session key is read only for logging. Cache failures become
	 * MetadataException with no message formatter.
	 */
	private static SyncStringPool getPool (SessionContextInterface session) throws MetadataException {
		SyncStringPool pool = (SyncStringPool) _sessionCache.get(session, POOL_KEY);
		if (pool == null) {
			String sessionKey = null;
			pool = new SyncStringPool();
			if (Logger.isDebugEnabled("com.ralnoro.iquery.metadata.persist")) {
				try {
					sessionKey = session.getEntityKey();
				} catch (RemoteException e) {
					// key is only used for logging
				}
				Logger.debug("Creating new SyncStringPool for session key: \"" + sessionKey + "\"", "com.ralnoro.iquery.metadata.persist");
			}
			try {
				_sessionCache.put(session, POOL_KEY, pool, pool);
				if (Logger.isDebugEnabled("com.ralnoro.iquery.metadata.persist")) {
					Logger.debug("Added SyncStringPool to session listener for session key: \"" + sessionKey + "\"",
									"com.ralnoro.iquery.metadata.persist");
				}
			} catch (SessionContextDependentCacheException e) {
				throw new MetadataException((MessageFormatter) null, e);
			}
		}
		return pool;
	} // getPool(..)
	
	
	private static class SyncStringPool implements SessionContextDependentCache.SessionContextEndListener {
		private Map _pool = new HashMap();
		
		/**
		 * Synchronized on the pool, so the first string stored for a value is returned for every
		 * later equal value.
		 */
		public synchronized String getUniqueString (String value) {
			String out = value;
			String poolValue = (String) _pool.get(value);
			if (poolValue != null) {
				out = poolValue;
				if (Logger.isDebugEnabled("com.ralnoro.iquery.metadata.persist")) {
					Logger.debug("Reused SyncStringPool entry: \"" + out + "\"", "com.ralnoro.iquery.metadata.persist");
				}
			} else {
				_pool.put(value, value);
				if (Logger.isDebugEnabled("com.ralnoro.iquery.metadata.persist")) {
					Logger.debug("Added new SyncStringPool entry: \"" + out + "\"", "com.ralnoro.iquery.metadata.persist");
				}
			}
			return out;
		}
		
		/**
		 * Empties the pool and removes it from the cache, so a later getPool for the same session
		 * creates a fresh pool and fresh lock objects.
		 */
		public synchronized void sessionEnd (SessionContextInterface session) {
			_pool.clear();
			_sessionCache.removeCachedValue(session, POOL_KEY);
			if (Logger.isDebugEnabled("com.ralnoro.iquery.metadata.persist")) {
				String sessionKey = null;
				try {
					sessionKey = session.getEntityKey();
				} catch (RemoteException e) {
					// key is only used for logging
				}
				Logger.debug("SyncStringPool cleared for logged off session key: \"" + sessionKey + "\"",
								"com.ralnoro.iquery.metadata.persist");
			}
		}
	} // class SyncStringPool
	
	
	
	/**
	 * Does nothing in this class, and getService returns null.
	 */
	void setService(IntelligentQueryMetadataServiceInterface service) {
	}
	
	abstract OMASoftwareServer getServerProvidingMetadataResourcesForResolution () throws MetadataException;
	
	IntelligentQueryMetadataServiceInterface getService() {
		return null;
	}
	
	/**
	 * Null in this class.
	 */
	public ServerProperties getServerProperties () throws MetadataException {
		return null;
	} // getServerProperties(..)

	
	
	/**
	 * Turns any property change from an object this model listens to into a definition-changed
	 * event of this model, so this model's own listeners, such as its children, hear of it.
	 */
	public void propertyChange (PropertyChangeEvent event) {
		// relay any change of a referenced object as a definition change of this model
		fireChangeEvent(EVENT_OBJECT_DEFINITION_CHANGED);
		
	} // propertyChange(PropertyChangeEvent)
	
	
} // AbstractModel
