/*
 * Gives every business-model and database-model object its shared behaviour: resolved and
 * read-only state, an identity-based list of property change listeners, walks over the objects it
 * references, reference replacement, and XML writing and reading. Subclasses supply the direct
 * references through accumulateDirectlyReferencedItemsInDownwardDefinition. The listener,
 * recursion, cycle and persistence helpers here are all built on top of that hook. Writing goes
 * through write(), which uses the shared WritingContext to decide whether to emit a reference or a
 * full definition. Marking an object as written before its body is written keeps shared and cyclic
 * references from recursing. A static initializer refuses to load the class when certain other
 * classes can be found on the classpath.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityPersistenceUtility;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataNotChangeableException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.xmlpersist.PersistenceInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Superclass for all Business Model + Database Model objects.
 **/
public abstract class AbstractBase extends IQModelImplUtilities implements PropertyChangeListenee, PropertyChangeListener {

    /**
     * Read-only flag for setters. It is combined with _unresolved in isChangeable, forced to false
     * by trustedMarkNeverChangeable, and reset to true on clone.
     */
    private boolean _changeable = true;
    /**
     * Guards setIsChangeable. While it is false, any request that would actually flip the
     * changeable state throws MetadataException instead.
     */
    private boolean _setChangeableAllowed = true;
    
    private static final int INITIAL_SIZE_OF_LISTENER_LIST = 1;
    /**
     * Membership is by identity (==) through firstIndexOfUsingEqualsEquals, not equals().
     * addListener, removeListener and fireChangeEvent lock on this list object; the
     * *Unsynchronized variants and getListeners do not.
     */
    private List _listeners = ListUtils.newList(INITIAL_SIZE_OF_LISTENER_LIST);  //List<PropertyChangeListener>
    
    /**
     * Set by setUnresolved, by setIsUnresolved and when an external reference is read. While true,
     * the object is not live, not changeable, and unresolvedCheck throws.
     */
    private boolean _unresolved = false;
    
//---------------------------------------
//Unresolved state-- PROGRAMMATIC level
    
    public final boolean isUnresolved() {
        return _unresolved;
    }
    
    /**
     * Unlike setUnresolved, this package-level setter can also clear the flag, turning an
     * unresolved object back into a live one.
     */
    void setIsUnresolved(boolean value) {
        _unresolved = value;
    }
    
    /**
     * Only ever sets the flag. Clearing it takes setIsUnresolved(false).
     */
    public void setUnresolved() {
        _unresolved = true;
    }
    
    /** If an item is unresolved, it is not live, and cannot be modified. **/
    public final boolean isLive() {
        // Simply the negation of the unresolved flag. Changeability plays no part, so a read-only
        // object is still live.
        return !_unresolved;
    }
    
    /**
      * Throws exception if this object is unresolved.  The item must be resolved to
      *  do anything with it.
     **/
    protected final void unresolvedCheck() {
    	// Only unresolved objects fail this check. BusinessModelResource instances get the typed
    	// MetadataUnresolvedException; any other unresolved class gets a plain RuntimeException
    	// carrying a looked-up message.
    	if (_unresolved == true) {
    		if (this instanceof BusinessModelResource) {
    			throw new MetadataUnresolvedException((BusinessModelResource) this, getMessageFormatter("BusinessModelUnresolvedCheck.txt"));
    		}
    		else {
    			//Only BusinessModelResources are expected to be unresolved.
    			String msg = getMessage("OMAResourceFactoryUnexpectedCodePathError.txt");
    			throw new RuntimeException(msg);
    		}
    	}
    }

//---------------------------------------
//Changeable state-- PROGRAMMATIC level
    
    /**
     * The opposite is "read-only", in which case setter methods cannot be invoked.
     * An unresolved object is never changeable.
     **/
    boolean isChangeable() {
        // Example: _changeable true with _unresolved true gives false, so a resolved state is
        // required as well as the flag.
        return _changeable && !_unresolved;
    }
    
    /**
     * This method permits the caller to programmatically mark the object as "changeable" or "unchangeable". When marked as
     *   "unchangeable", any attempt to call a method that modifies the object will cause a MetadataNotChangeableException
     *   to be thrown.
     * Objects marked as unresolved cannot have their changeability altered.
     * Objects marked as "setIsChangeableAllowed(false)" cannot have their changeability altered.
     **/
    void setIsChangeable(boolean changeable) throws MetadataException {
        // An unresolved object always throws here, even when the requested value equals the
        // current state. For a resolved object, isChangeable() equals _changeable, so asking for
        // the current value is a silent no-op even when changes are disallowed. Example: after
        // trustedMarkNeverChangeable, setIsChangeable(false) returns quietly but
        // setIsChangeable(true) throws.
        if (_unresolved == false) {
            boolean current = isChangeable();
            if (current != changeable) {
                if (!isSetIsChangeableAllowed()) {
                    MessageFormatter message = getMessageFormatter("AbstractBase.CannotModifyIsChangable.fmt.txt",new Object[]{this});
                    throw new MetadataException(message);
                }
                // The checks above have already passed, so the unchecked setter is enough.
                trustedSetIsChangeable(changeable);
            }
        }
        else {
        	MessageFormatter message = getMessageFormatter("AbstractBase.CannotModifyUnresolved.fmt.txt",new Object[]{this});
        	throw new MetadataException(message);
        }
    }

    
    /** Accesses the current state of the variable only. **/
    boolean isSetIsChangeableAllowed() {
        // Reports only the flag. It does not account for the unresolved state, which
        // setIsChangeable checks separately.
        return _setChangeableAllowed;
    }
    
    /**
      * Programmatically alters the changeability of this item, does NOT check if this object is resolved, nor
      *   whether setIsChangeable() is allowed.
      **/
    void trustedSetIsChangeable(boolean changeable) {
        // Leaves _setChangeableAllowed and _unresolved untouched, so it can revive an object that
        // setIsChangeable would refuse to change.
        _changeable = changeable;
    }
    
    // Programmatically alters the setIsChangeable()-enabled flag.  setIsChangeable(boolean) cannot be used if this is not "true"
    void trustedSetChangeableAllowed(boolean setChangeableAllowed) {
        // Does not touch _changeable itself. It only governs whether setIsChangeable may later
        // alter it.
        _setChangeableAllowed = setChangeableAllowed;
    }
    
    /** Marks this item as unchangeable and prevents setIsChangeable() from altering that. **/
    void trustedMarkNeverChangeable() {
        // Both flags are cleared together. From then on only the trusted setters can make the
        // object changeable again.
        _changeable = false;
        _setChangeableAllowed = false;
    }
    
    protected void changeableCheck() throws MetadataNotChangeableException {
        // The read-only test comes first. An object that is both read-only and unresolved
        // therefore raises MetadataNotChangeableException rather than the unresolved error.
        if (_changeable == false) {
            throw new MetadataNotChangeableException(getMessageFormatter("BusinessModelObjectImplModelReadOnly.txt"), 1);
        }
        // A changeable object still fails here if unresolved. Together the two checks form the
        // guard that setters rely on.
        unresolvedCheck();
    }
    
    /**
     * Does nothing at this level.
     */
    void setModel(AbstractModel model) {}
    
//---------------------------------------
//Identity
    public abstract String getIdentityString();
    
//---------------------------------------
//ChangeListeners
    public List getListeners() {
        // Builds its result through ListUtils.newList from the current listeners without taking
        // the lock that add, remove and fire use.
        return ListUtils.newList(_listeners);
    }
    
    public void addListener(PropertyChangeListener listener) {
        // Null listeners are ignored. An identical listener already present is not added twice, so
        // one object receives each event once.
        if (listener != null) {
            synchronized(_listeners) {
                if (firstIndexOfUsingEqualsEquals(_listeners, listener) == -1) {
                    _listeners.add(listener);
                }
            }
        }
    }
    
    protected void addListenerUnsynchronized(PropertyChangeListener listener) {
        // Takes no lock, unlike addListener, and does not filter out null. The size test only
        // short-circuits the identity search when the list is empty.
        if (_listeners.size() == 0 || firstIndexOfUsingEqualsEquals(_listeners, listener) == -1) {
            _listeners.add(listener);
        }
    }
    
    /**
     * Each candidate is checked against _listeners as it grows. Duplicates within the given list,
     * as well as ones already registered, are therefore added only once. No lock is taken.
     */
    protected void addListenersUnsynchronized(IdentityList listeners) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            Object listener = listeners.get(i);
            if (firstIndexOfUsingEqualsEquals(_listeners, listener) == -1) {
                _listeners.add(listener);
            }
        }
    }
    
    protected void listenTo(PropertyChangeListenee listenee) {
        if (listenee != null) {
            // Registers this object with the listenee, so changes to a referenced item reach this
            // object's propertyChange.
            listenee.addListener(this);
        }
    }
    
    /**
     * A null list is ignored. Elements that are not PropertyChangeListenee, including nulls, are
     * skipped without error.
     */
    protected void listenTo(List objs) {
        if (objs != null) {
            int size = objs.size();
            for (int i = 0; i < size; i++) {
                Object obj = objs.get(i);
                if (obj instanceof PropertyChangeListenee) {
                    ((PropertyChangeListenee)obj).addListener(this);
                }
            }
        }
    }
    
    /**
     * Removes the first identity match only. Since addListener never stores duplicates, that is
     * the single registration.
     */
    public void removeListener(PropertyChangeListener listener) {
        if (listener != null) {
            synchronized(_listeners) {
                int index = firstIndexOfUsingEqualsEquals(_listeners, listener);
                if (index != -1) {
                    _listeners.remove(index);
                }
            }
        }
    }

    protected void clearListeningToBaseObjects() {
        // Covers directly referenced items and models, kept only if they are AbstractBase. Each is
        // released subject to the reference-count rule in removeListeningTo.
        removeListeningTo(getDirectlyReferencedBaseObjectsInDownwardDefinition());
    }
    
    protected void fireChangeEvent(String eventID) {
        fireChangeEvent(eventID, null, null);
    }
    
    protected void fireChangeEvent(String eventID, Object oldObject, Object newObject) {
        // The size is read outside the lock only to skip empty lists. It is read again under the
        // lock, and the loop runs over that count.
        int listenerSize = _listeners.size();
        if (listenerSize > 0) {
            // One event object is built and handed to every listener. The single-argument overload
            // passes null for both old and new values.
            PropertyChangeEvent event = new PropertyChangeEvent(this, eventID, oldObject, newObject);
            
            synchronized(_listeners) {
                listenerSize = _listeners.size();
                for (int i = 0; i < listenerSize; i++) {
                    // Listeners are notified while the list lock is held, so add and remove calls
                    // from other threads wait until notification ends.
                    PropertyChangeListener listener = (PropertyChangeListener)_listeners.get(i);
                    try {
                        listener.propertyChange(event);
                    }
                    catch(Exception e) {
                        // A listener failure is logged and the loop moves on to the next listener.
                        // Only Exception is caught, so Errors still propagate.
                        Logger.error(getMessage("Utils.ExceptionDuringListenerNotif.txt"), getClass(), e);
                    }
                }
            }
        }
    }
    
    //Stops listening to the old item unless it is still referenced more than once in the downward definition.
    protected void removeListeningTo(ModelItem oldItem) {
        // Listening stops only when the item is referenced at most once in the downward
        // definition. Example: an item that still appears twice yields a count of 2, so this
        // object keeps listening for the other reference; a count of 0 or 1 removes the listener.
        if (oldItem != null) {
            List downwardItems = getDirectlyReferencedItemsInDownwardDefinition();
            if (referenceCount(downwardItems, oldItem) <= 1) {
                oldItem.removeListener(this);
            }
        }
    }
    
    protected void removeListeningTo(List oldItems) {
        if (oldItems != null) {
            // The downward list is computed once and shared by every item in the loop, so all
            // counts reflect the same snapshot.
            List downwardItems = getDirectlyReferencedItemsInDownwardDefinition();
            int size = oldItems.size();
            for (int i = 0; i < size; i++) {
                ModelItem oldItem = (ModelItem)oldItems.get(i);
                if (referenceCount(downwardItems, oldItem) <= 1) {
                    oldItem.removeListener(this);
                }
            }
        }
    }
    
    protected void moveListeningTo(ModelItem oldItem, ModelItem newItem) {
        // An identity comparison. Passing the same object for both sides leaves the listener
        // registration untouched; otherwise the old one is released before the new one is added.
        if (oldItem != newItem) {
            removeListeningTo(oldItem);
            listenTo(newItem);
        }
    }
    
    protected void moveListeningTo(List oldItems, List newItems) {
        // Compares the two list objects by identity, not their contents. Two different lists
        // holding the same items still go through remove and then listen.
        if (oldItems != newItems) {
            removeListeningTo(oldItems);
            listenTo(newItems);
        }
    }

//---------------------------------------
//Clone

    /**
     * The clone gets a fresh, empty listener list and is changeable.
     **/
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly. _unresolved carries over as it was, but the fields
        // reset below would otherwise be shared or inherited.
        AbstractBase clone = (AbstractBase)super.clone();
        // Without a new list, the clone and the original would share one listener list, and events
        // from either would reach the other's listeners.
        clone._listeners = ListUtils.newList(INITIAL_SIZE_OF_LISTENER_LIST);
        
        clone._changeable = true;
        clone._setChangeableAllowed = true;
        
        return clone;
    }
    
//---------------------------------------
//getDirectlyReferenced
    public final List getDirectlyReferencedItems() {
        // Builds on the downward list, which is newly created per call, so removing entries here
        // does not affect other callers.
        List items = getDirectlyReferencedItemsInDownwardDefinition();
        
        //Remove "OMAColumn" and "OMALevel" instances
        int size = items.size();
        // Walks backwards so that removing index i never shifts an entry that has not yet been
        // examined.
        for (int i = size - 1; i >= 0; i--) {
            Object item = items.get(i);
            if ((item instanceof OMAColumn) || (item instanceof OMALevel)) {
                items.remove(i);
            }
        }

        return items;
    }
    
    public final List getDirectlyReferencedItemsInDownwardDefinition() {
        // A new list is built on every call, filled by the subclass hook, then passed through
        // removeNullEntries before it is returned.
        List outList = new ArrayList();
        accumulateDirectlyReferencedItemsInDownwardDefinition(outList);
        removeNullEntries(outList);
        return outList;
    }
    
    /**
     * Each subclass appends the objects its own definition points to directly. Every reference
     * walk, listener update and cycle check in this class is driven by what it adds.
     */
    protected abstract void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList);
    
    protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List intoList) {}
    
    /**
     * The full direct set is the downward references followed by the non-downward ones; the latter
     * are empty by default.
     */
    void accumulateDirectlyReferencedItems(List intoList) {
        accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        accumulateDirectlyReferencedItemsInNonDownwardDefinition(intoList);
    }
    
    protected final List getRecursivelyReferencedItemsInDownwardDefinition() {
        return getRecursivelyReferencedItemsInDownwardDefinition(null, null, null);
    }
    
    /**
     * Barrier types are included in the result but not descended into. A container limits the walk
     * to items whose model is that container or null. returnItemType filters what is returned, not
     * what is traversed.
     */
    protected final List getRecursivelyReferencedItemsInDownwardDefinition(Class[] barrierItemTypes, AbstractModel onlyWithinThisContainer, Class returnItemType) {
        List outList = ListUtils.newList();
        accumulateRecursivelyReferencedItemsInDownwardDefinition(outList, barrierItemTypes, onlyWithinThisContainer);
        if (returnItemType != null) {
            filterListInPlace(outList, returnItemType);
        }
        removeDuplicates(outList);
        return outList;
    }

    private static final Class[] NO_BARRIER_TYPES = new Class[0];
    private void accumulateRecursivelyReferencedItemsInDownwardDefinition(List intoList, Class[] barrierItemTypes,
                                                                          AbstractModel onlyWithinThisContainer) {
        if (barrierItemTypes == null) {
            // A null barrier array becomes an empty one, so the recursive loop can read .length
            // without a null check.
            barrierItemTypes = NO_BARRIER_TYPES;
        }
        _accumulateRecursivelyReferencedItemsInDownwardDefinition(this, intoList, barrierItemTypes, onlyWithinThisContainer);
    }
    
    /**
     * Depth-first walk. An item is added before its own references are visited, and the identity
     * check on intoList both removes duplicates and stops cycles. Example: A→B→C with B a barrier
     * type yields [B]; with no barriers it yields [B, C].
     */
    private static void _accumulateRecursivelyReferencedItemsInDownwardDefinition(AbstractBase thisBase, List intoList,
                                                                                  Class[] barrierItemTypes,
                                                                                  AbstractModel onlyWithinThisContainer) {
        List directlyReferencedItems = thisBase.getDirectlyReferencedItemsInDownwardDefinition();
        int size = directlyReferencedItems.size();
        for (int i = 0; i < size; i++) {
            Object object = directlyReferencedItems.get(i);
            // Only AbstractModelItem references are followed. Models and other objects in the
            // direct list are skipped.
            if (object instanceof AbstractModelItem) {
                AbstractModelItem item = (AbstractModelItem)object;
                boolean outsideBoundary = false;
                if (onlyWithinThisContainer != null) {
                    AbstractModel itemContainer = item.getModel();
                    // An item with no model is treated as inside the boundary. Only a non-null,
                    // different model excludes it.
                    if (itemContainer != null && itemContainer != onlyWithinThisContainer) {
                        outsideBoundary = true;
                    }
                }
                if (!outsideBoundary && firstIndexOfUsingEqualsEquals(intoList, item) == -1) {
                    intoList.add(item);
                    boolean typeBarrier = false;
                    for (int j = 0; j < barrierItemTypes.length && typeBarrier == false; j++) {
                        if (barrierItemTypes[j].isInstance(item) == true) {
                            typeBarrier = true;
                        }
                    }
                    if (typeBarrier == false) {
                        _accumulateRecursivelyReferencedItemsInDownwardDefinition(item, intoList, barrierItemTypes, onlyWithinThisContainer);
                    }
                }
            }
        }
    }
    
    private static void filterNonBaseObjects(List list) {
        int listSize = list.size();
        // Removes from the end so that indices still to be checked stay valid.
        for (int i = listSize - 1; i >= 0; i--) {
            Object obj = list.get(i);
            if (!(obj instanceof AbstractBase)) {
                list.remove(i);
            }
        }
    }

    /**
     * Adds no models by default, so base-object walks see only items unless a subclass overrides
     * this.
     */
    protected void accumulateDirectlyReferencedModelsInDownwardDefinition(List intoList) {}
    
    private List getDirectlyReferencedBaseObjectsInDownwardDefinition() {
        // Collects direct downward items and models, then keeps only AbstractBase instances.
        // Listener release and cycle detection can then treat every entry as an AbstractBase.
        List outList = ListUtils.newList();
        accumulateDirectlyReferencedBaseObjectsInDownwardDefinition(outList);
        filterNonBaseObjects(outList);
        return outList;
    }
    
    private void accumulateDirectlyReferencedBaseObjectsInDownwardDefinition(List intoList) {
        accumulateDirectlyReferencedItemsInDownwardDefinition(intoList);
        accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
    }
    
    protected final void accumulateDirectlyReferencedBaseObjects(List intoList) {
        // Unlike the downward variant, this one also includes non-downward item references.
        accumulateDirectlyReferencedItems(intoList);
        accumulateDirectlyReferencedModelsInDownwardDefinition(intoList);
    }
    
//---------------------------------------
//replaceInReferencing

    /** Do not change the list of "listeningTo" items in this method.
      * Implementation strategy is to invoke the replace() or replaceInList() methods on appropriate
      *   object references.
      **/
    protected abstract void replaceDirectReferences(Object oldObject, Object newObject);
    
    // Default implementation merely calls replaceDirectReferences
    protected void replaceDirectReferencesDuringResourceReplacement(Object oldObject, Object newObject) {
        // The default treats resource replacement like any other replacement.
        replaceDirectReferences(oldObject, newObject);
    }

    //Support Method-- used to hide awkward casts when calling from subclass methods
    protected static Object replace(Object referencedObject, Object oldObject, Object newObject) {
        Object out = referencedObject;
        // An identity test. Example: replace(a, a, b) returns b, and replace(c, a, b) returns c
        // unchanged.
        if (referencedObject == oldObject) {
            out = newObject;
        }
        return out;
    }
    
    //Support Method
    protected static void replaceInList(List referencedItems, Object oldItem, Object newItem) {
        // Replaces every identity match, descending into nested lists at any depth. set() keeps
        // the size fixed, so the loop bound stays correct.
        if (referencedItems != null) {
            int size = referencedItems.size();
            for (int i = 0; i < size; i++) {
                Object obj = referencedItems.get(i);
                if (obj == oldItem) {
                    referencedItems.set(i, newItem);
                }
                else if (obj instanceof List) {
                    replaceInList((List)obj, oldItem, newItem);
                }
            }
        }
    }
    
    /**
     * Keys are never replaced, only values. List values are searched one level deep only, unlike
     * replaceInList. A null map is ignored.
     */
    protected static void replaceInJavaMap(Map map, Object oldItem, Object newItem) {
        if (map != null) {
            Map additionalChangesToMake = null;
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                Object value = entry.getValue();
                if (value == oldItem) {
                    // Matching map values are collected here and put only after the entry iterator
                    // has finished, so the map is not written through put while that iterator is
                    // in use.
                    if (additionalChangesToMake == null) {
                        additionalChangesToMake = new HashMap();
                    }
                    Object key = entry.getKey();
                    additionalChangesToMake.put(key, newItem);
                }
                else if (value instanceof List) {
                    List list = (List)value;
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        if (list.get(i) == oldItem) {
                            list.set(i, newItem);
                        }
                    }
                }
            }
            if (additionalChangesToMake != null) {
                it = additionalChangesToMake.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    map.put(key, value);
                }
            }
        }
    }
    
    protected final boolean hasCycleInDownwardDefinition() {
        UnsynchronizedStack stack = new UnsynchronizedStack();
        // The stack holds the current path from this object down. It starts with this object, so
        // any reference back to it counts as a cycle.
        stack.push(this);
        return hasCycleInDownwardDefinition(stack);
    }
    
    /**
     * A cycle is reported only when a referenced object is already on the current path. Example:
     * A→B, A→C, B→C has no cycle because C is merely shared; A→B→A does. The loop stops at the
     * first cycle found.
     */
    private boolean hasCycleInDownwardDefinition(UnsynchronizedStack stack) {
        boolean hasCycle = false;
        
        List baseObjs = getDirectlyReferencedBaseObjectsInDownwardDefinition();
        
        // Duplicate references are dropped so a child referenced twice is explored only once per
        // visit.
        removeDuplicatesUsingEqualsEquals(baseObjs);
        
        int size = baseObjs.size();
        
        for (int i = 0; i < size && hasCycle == false; i++) {
            AbstractBase baseObj = (AbstractBase)baseObjs.get(i);
            if (firstIndexOfUsingEqualsEquals(stack, baseObj) >= 0) {
                hasCycle = true;
            }
            else {
                stack.push(baseObj);
                hasCycle = baseObj.hasCycleInDownwardDefinition(stack);
                // Popping after the recursive call keeps the stack equal to the current path, so
                // sibling branches do not see each other's nodes.
                stack.pop();
            }
        }
        
        return hasCycle;
    }
    
    private static void removeDuplicatesUsingEqualsEquals(List list) {
        int size = list.size();
        for (int i = size - 1; i >= 0; i--) {
            Object obj = list.get(i);
            // Keeps the first occurrence of each object. Example: [x, y, x] at i=2 finds x first
            // at 0, removes index 2 and leaves [x, y].
            if (firstIndexOfUsingEqualsEquals(list, obj) != i) {
                list.remove(i);
            }
        }
    }
    
//---------------------------------------
//Common methods for all __Impl's of persisted objects
    
    //Writes a reference if this object was already written, is external or is lazily written;
    //  otherwise writes its definition.
    protected final void write(Node parentNode, WritingContext writingContext) throws MetadataException {
        // The order matters. A second encounter of an already-written object becomes a reference,
        // and only objects not yet written reach the external test. A lazily written object always
        // gets a reference here, never its definition.
        if (writingContext.hasBeenWritten(this)) {
            writeReferenceUnder(parentNode, writingContext);
        }
        else if (writingContext.testForAndAccumulateExternalObject(this)) {
            writeReferenceToExternalReferenceUnder(parentNode, writingContext);
        }
        else if (this instanceof LazyWrittenInterface) {
            writeReferenceUnder(parentNode, writingContext);
        }
        else {
            writeDefinitionUnder(parentNode, writingContext);
        }
    }
    
    //Writes a "use" element referring to this object's internal persistence ID, e.g. <inline-map ref="IM"/>
    private void writeReferenceUnder(Node parentNode, WritingContext writingContext) throws MetadataException {
        Element refElement = newSubelement(parentNode, getWriteUseElementName());
        // The referenced ID is recorded in the context as well as being written into the ref
        // attribute.
        String idValue = writingContext.getInternalPersistenceIDForWritingReferenceTo(this);
        writingContext.markInternalPersistenceIDReferenced(idValue);
        setAttr(refElement, "ref", idValue);
    }
    
    //<inline-map obj="IM">
    final Element writeDefinitionUnder(Node parentNode, WritingContext writingContext) throws MetadataException {
        // The context supplies the internal persistence ID that later references will point to.
        String persistenceID = writingContext.getInternalPersistenceIDFor(this);
        return writeDefinitionUnder(parentNode, writingContext, persistenceID);
    }
    
    //Writes the definition of this object using the given persistence ID.
    final Element writeDefinitionUnder(Node parentNode, WritingContext writingContext, String persistenceID)
                                       throws MetadataException {
        // Marking this object as written before its body is written means nested paths that lead
        // back to it produce a reference, not endless recursion.
        writingContext.markObjAsWritten(this);
        Element thisElement = null;
        if (this instanceof AbstractModel && this != writingContext.getModel()) {
        	//Models other than the one being written are written inline
            AbstractModel modelToWrite = (AbstractModel)this;
            // A model that is not the context's own model is written inline, with the final
            // argument passed as false.
            thisElement = modelToWrite.writeElementWithModelDefinition(parentNode, writingContext, persistenceID, false);
        }
        else {
            thisElement = writeElementWithDefinition(parentNode, writingContext, persistenceID);
        }
        return thisElement;
    }
    
    protected final Element writeElementWithDefinition(Node parentNode, WritingContext writingContext, String persistenceID) throws MetadataException {
        Element thisElement = createDefinitionElement(parentNode, writingContext);
        // The obj attribute carries the ID that ref attributes on use elements point back to.
        setAttr(thisElement, "obj", persistenceID);
        
        writeDefinition(thisElement, writingContext);

        return thisElement;
    }
    
    protected Element createDefinitionElement(Node parentNode, WritingContext writingContext) {
        return newSubelement(parentNode, getDefinitionElementName());
    }
    
    /**
     * Writes nothing by default. The element then carries only its name and the obj attribute.
     */
    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {}
    
    protected abstract String getDefinitionElementName();
    
    /**
     * Defaults to the definition element name. The use element name is derived from it through
     * XMLV2.
     */
    protected String getReferredToElementName() {
    	return getDefinitionElementName();
    }
    
    private String getWriteUseElementName() {
    	String objElementName = getReferredToElementName();
    	return XMLV2.getObjectUseElementName(objElementName);
    }
    
    //Empty default implementation
    public void consumeRelatedObjects(RelatedObjectListsHolder rilsHolder) throws SAXException {}
    
    //Specifies whether consumeRelatedObjects() must be called for this object.
    boolean mustCallConsumeRelatedObjects() {
    	// The default is false, so consumeRelatedObjects is not required unless a subclass says
    	// otherwise.
    	return false;
    }
    
    //Empty default implementation
    public void consumeAttributes(AttributesProvider attrsHolder) throws SAXException {}
    
// External Reference Functions
    
    //Used for writing the "Use" element
    private void writeReferenceToExternalReferenceUnder(Node parentNode, WritingContext writingContext) {
        Element refElement = newSubelement(parentNode, getWriteUseElementName());
        // Uses the external persistence ID. Unlike writeReferenceUnder, it does not mark any
        // internal ID as referenced.
        String idValue = writingContext.getExternalPersistenceIDFor(this);
        setAttr(refElement, "ref", idValue);
    }
    
    //Used for writing the definition element
    final Element writeExternalReferenceUnder(Node parentNode, WritingContext writingContext) throws MetadataException {
        Element xrefElement = newSubelement(parentNode, getDefinitionElementName());
        
        // Marked as written before its content is written, as with internal definitions. The
        // content comes from writeExternalReference, whose default throws.
        writingContext.markObjAsWritten(this);

        String persistenceID = writingContext.getExternalPersistenceIDFor(this);
        setAttr(xrefElement, "obj", persistenceID);
        
        writeExternalReference(xrefElement, writingContext);

        return xrefElement;
    }
    
    //May be overridden
    protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        // By default an object cannot be written as an external definition unless its class
        // overrides this method.
        throw new UnsupportedOperationException();
    }
    
    //Objects read as external references are unresolved
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        // The attributes are not read at all. Reading an external reference only flags the object
        // as unresolved.
        _unresolved = true;
    }
    
    //External references do not contain related objects
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {}
    
// XREF-Associated Support Methods for __Impl's

    abstract boolean isReachableViaPersistenceFromGivenModel(AbstractModel model);
    
    abstract boolean isLocatedExternalToGivenModel(AbstractModel model);

//---------------------------------------
//Relationships between unresolved resources

    //Records the relationships of this object, and recursively of its related objects, in the mapping.
    //  Objects without relationships are recorded with an empty list.
    protected final void recursivelyNoteRelationshipsWithOtherUnresolvedResources(IdentityHashMap mapping) {
        // The map is keyed by identity, and each value is a list of RelatedObjectList. A key being
        // present marks the object as visited. An object with no relationships still gets an empty
        // list, so it is never processed twice and cycles end.
        List listOfRelationships = (List)mapping.get(this);
        if (listOfRelationships==null) {
            addRelationshipsToUnresolvedResources(mapping);
            // The map is read again because addRelationshipsToUnresolvedResources may have added
            // this object's entry.
            listOfRelationships = (List)mapping.get(this);
            if (listOfRelationships==null) {
                mapping.put(this, new ArrayList());
            }
            else {
                //--------Recurse
                for(int i=0;i<listOfRelationships.size();i++) {
                    RelatedObjectList relatedItems = (RelatedObjectList)listOfRelationships.get(i);
                    List items = relatedItems.getObjects();
                    if (items!=null) {
                        for(int j=0;j<items.size();j++) {
                        	AbstractBase relatedItem = (AbstractBase)items.get(j);
                            // Each related object is stored in the map before its own related
                            // objects are visited, so a relationship back to an earlier object
                            // stops at the presence check above.
                            relatedItem.recursivelyNoteRelationshipsWithOtherUnresolvedResources(mapping);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds nothing by default. Without an override, an object ends up with an empty relationship
     * list.
     */
    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {}
    
    //Adds a named relationship from this object to the given unresolved objects in the mapping.
    protected void noteRelationshipsWithOtherUnresolvedResources(IdentityHashMap      mapping,
                                                                 String               relationshipName,
                                                                 List                 otherUnresolvedObjects)
    {
        // A null or empty list adds nothing, and does not create a map entry for this object
        // either.
        if (otherUnresolvedObjects!=null && otherUnresolvedObjects.size()>0) {
            List listOfRelationships = (List)mapping.get(this);
            if (listOfRelationships==null) {
                listOfRelationships = new ArrayList();
                mapping.put(this, listOfRelationships);
            }

            // Each call appends a new named group, even if a group with the same relationship name
            // already exists.
            RelatedObjectList relatedItems = new RelatedObjectList(relationshipName, otherUnresolvedObjects);
            listOfRelationships.add(relatedItems);
        }
    }

//---------------------------------------
//Write* Methods

    // Support Method   
    // The object passed in to this method is cast to a "AbstractBase", so the implementation is NOT O.K. with just any relationship.
    protected static void writeRelatedObject(Base object, Node parentNode, WritingContext writingContext, String relationshipName) throws MetadataException {
        if (object != null) {
            // Null writes nothing. Otherwise a wrapper element named after the relationship is
            // created, and the object writes itself, as a definition or a reference, inside it.
            Element newSubelement = newSubelement(parentNode, relationshipName);
            AbstractBase obj = (AbstractBase)object;
            obj.write(newSubelement, writingContext);
        }
    }
    
    protected static final void writeRelatedObjects(List /*<AbstractBase>*/ objsToWrite, Node parentNode, WritingContext writingContext, String relationshipName)
    															throws MetadataException {
    	// A null version means no model version adjustment is made while the list is written.
    	writeRelatedObjects( objsToWrite, parentNode, writingContext, relationshipName, null);//null Model version -> no version adjustments made to the model
    }

    protected static final void writeRelatedObjects(List /*<AbstractBase>*/ objsToWrite, Node parentNode, WritingContext writingContext, String relationshipName, ModelVersion adjustedModelVersion) throws MetadataException {
        if (objsToWrite != null) {
            int size = objsToWrite.size();
            // A null or empty list creates no wrapper element at all.
            if (size > 0) {
                Element newSubelement = newSubelement(parentNode, relationshipName);
                for (int i = 0; i < size; i++) {
                    Object objToWrite = objsToWrite.get(i);
                    // Entries that are not AbstractBase are skipped silently. When a version is
                    // given, it is applied to the context after each object is written.
                    if (objToWrite instanceof AbstractBase) {
                        AbstractBase obj = (AbstractBase)objToWrite;
                        obj.write(newSubelement, writingContext);
                        if(adjustedModelVersion!=null){
                            writingContext.adjustModelVersion(adjustedModelVersion);                        	
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Obtained once when the class is initialized, before the deployment checks below run, and
     * shared by every foreign-object write.
     */
    private static IntegratedObjectWriter _integratedObjectWriter = IntegratedObjectWriter.getInstance();
    
    static {
        /*
         * Make sure that a "file" based implementation of
         *  some class in com.ralnoro.iquery... was not accidentally loaded.
         */
        checkForDeploymentError("com.ralnoro.iquery.metadata.business.impl.InMemoryInformationMapImpl");
        // Both checks run once, at class initialization. If either class can be loaded, the
        // initializer throws, and the class cannot be initialized.
        checkForDeploymentError("com.ralnoro.iquery.dataservices.FileBasedInformationMapFactory");
    }

    //Supports writing locales, linked hash maps, entities, localizable strings and persistable objects.
    protected static void writeForeignObjectUnderNewSubelement(Object object, Node parentNode, WritingContext writingContext, String newSubelementName) throws MetadataException {
        // The first matching type wins. For example, an object that is both an EntityInterface and
        // a PersistenceInterface is written through the EntityInterface overload. Locales and
        // LinkedHashMaps are wrapped in a PersistenceProvider and written as related objects.
        if (object != null) {
            if (object instanceof Locale) {
                writeRelatedObject(PersistenceProvider.newProviderForWritingLocale((Locale)object), parentNode, writingContext, newSubelementName);
            }
            else if (object instanceof LinkedHashMap) {
                writeRelatedObject(PersistenceProvider.newProviderForWritingLinkedHashMap((LinkedHashMap)object), parentNode, writingContext, newSubelementName);
            }
            else if (object instanceof EntityInterface) {
                _integratedObjectWriter.writeUnderNewSubelement((EntityInterface)object, parentNode, writingContext, newSubelementName);
            }
            else if (object instanceof LocalizableString) {
                _integratedObjectWriter.writeUnderNewSubelement((LocalizableString)object, parentNode, writingContext, newSubelementName);
            }
            else if (object instanceof PersistenceInterface) {
                _integratedObjectWriter.writeUnderNewSubelement((PersistenceInterface)object, parentNode, writingContext, newSubelementName);
            }
            else {
                // Any other type is rejected with a MetadataException that names its class. Null
                // writes nothing.
                MessageFormatter message = getMessageFormatter("AbstractBase.CannotPersistNoSupportForObject.fmt.txt",new Object[]{object.getClass().getName()});
                throw new MetadataException(message);
            } 
        }
    }

    /**
     * Each subclass reads its own first-format definition from the given element, using the v1_
     * helpers below.
     */
    protected abstract void readDefinitionV1(Element parentElement, ReadingContext readingContext) throws  MetadataException;

    /* Support Methods for __Impl's */
    
    protected static AbstractModelItem v1_readItemDirectlyUnderElement(Element parentElement, ReadingContext readingContext, String subelementName, Class[] allowedTypes) throws MetadataException {
        // Returns null when the named subelement is missing or reads as null. Type validation
        // applies only to a non-null result.
        AbstractModelItem out = null;
        Element subelement = getFirstSubelementNamed(parentElement, subelementName);
        if (subelement != null) {
            out = readingContext.readModelElement(subelement);
            if (out != null) {
                v1_validateItemTypeDuringReading(out, allowedTypes);
            }
        }
        
        return out;
    }
    
    //list must be ModelItem objects
    protected static List v1_readItemListDirectlyUnderElement(Element parentElement, ReadingContext readingContext, String subelementName, Class[] allowedTypes) throws MetadataException {
    	// A null name means every child element is read. Items are not type-checked here, and null
    	// results stay in the list.
    	List subelements = null; //Element
    	if (subelementName==null) {
    		subelements = getSubelements(parentElement);
    	}
    	else {
    		subelements = getSubelementsNamed(parentElement, subelementName);
    	}
        int size = subelements.size();
        List outList = ListUtils.newList(size); //ModelItem
        for (int i = 0; i < size; i++) {
            Element subelement = (Element)subelements.get(i);
            AbstractModelItem item = readingContext.readModelElement(subelement);
            outList.add(item);
        }
        
        return outList;
    }
    
    protected static AbstractModelItem v1_readItemUseFromAttribute(Element thisElement,
                                                                   String attributeName,
                                                                   ReadingContext readingContext)
                                                                   throws MetadataException {
        AbstractModelItem out = null;
        String persistenceID = getAttr(thisElement, attributeName);
        // A missing attribute is an error rather than a null result. A present ID is resolved
        // through the reading context.
        if (persistenceID == null) {
            MessageFormatter message = getMessageFormatter("AbstractBase.InvalidNullID.txt", null);
            throw new MetadataException(message);
        }
        
        out = readingContext.getDefinition(persistenceID);
        return out;
    }
    
    protected static AbstractModelItem v1_readItemUnderSubelement(Node parentNode, ReadingContext readingContext, String subelementName, Class[] allowedTypes) throws MetadataException {
        AbstractModelItem out = null;
        Element subelement = getFirstSubelementNamed(parentNode, subelementName);
        if (subelement != null) {
            // The object element is expected as the single child of the named wrapper. A null from
            // getOnlySubelement yields a null result.
            Element objElement = getOnlySubelement(subelement);
            if (objElement != null) {
                out = readingContext.readModelElement(objElement);
                if (out != null) {
                    v1_validateItemTypeDuringReading(out, allowedTypes);
                }
            }
        }
        
        return out;
    }
    
    protected static List v1_readItemListUnderSubelement(Node parentNode, ReadingContext readingContext, String subelementName, Class[] allowedTypes) throws MetadataException {
        // A missing wrapper gives an empty list, never null. Null items read from child elements
        // are kept in the list but not validated.
        List outList = null;
        Element subelement = getFirstSubelementNamed(parentNode, subelementName);
        if (subelement != null) {
        	List itemElements = getSubelements(subelement);

        	int size = itemElements.size();
        	outList = ListUtils.newList(size);
            for (int i = 0; i < size; i++) {
                Element itemElement = (Element)itemElements.get(i);
                AbstractModelItem item = readingContext.readModelElement(itemElement);
                if (item != null) {
                    v1_validateItemTypeDuringReading(item, allowedTypes);
                }
                outList.add(item);
            }
        }
        else {
            //Empty list
            outList = ListUtils.newList(0);
        }

        
        return outList;
    }
    
    protected final static List v1_readItemListUnderSubelementIgnoreElementNamed(Node  parentNode,
                                                                               ReadingContext readingContext,
                                                                               String subelementName,
                                                                               Class[] allowedTypes,
                                                                               String ignoreElementNamed)
                                                                               throws MetadataException {
        List outList = null;
        Element subelement = getFirstSubelementNamed(parentNode, subelementName);
        if (subelement != null) {
        	List itemElements = getSubelements(subelement);

        	int size = itemElements.size();
        	outList = ListUtils.newList(size);
            for (int i = 0; i < size; i++) {
                Element itemElement = (Element)itemElements.get(i);
                // The tag name is compared exactly, and equals is called on ignoreElementNamed, so
                // it must not be null.
                if (!ignoreElementNamed.equals(itemElement.getTagName())) {
                    AbstractModelItem item = readingContext.readModelElement(itemElement);
                    if (item != null) {
                        v1_validateItemTypeDuringReading(item, allowedTypes);
                    }
                    outList.add(item);
                }
            }
        }
        else {
            //Empty list
            outList = ListUtils.newList(0);
        }

        
        return outList;
    }
    
    
    protected static void v1_validateItemTypeDuringReading(AbstractModelItem item, Class[] allowedTypes) throws MetadataException {
        // On a type mismatch, the error message includes the item's class name and the list of
        // allowed types.
        boolean ok = objectIsOneOfTheseTypes(item, allowedTypes);
        if (ok == false) {
            throw new MetadataException(getMessageFormatter("AbstractBase.WrongObjectType.fmt.txt", new Object[]{item.getClass().getName(), new ArrayMessageFormatter(1, allowedTypes)}));
        }
    }

    protected EntityInterface v1_readExtendedAttributes(Element parentElement) throws MetadataException {
      EntityInterface out = null;
      // The single "ExtendedAttribute" element with an entity attribute is checked first. The
      // "ExtendedAttributes"/"Entity" layout is tried only when it is absent. The result is null
      // when neither is present.
      Element xasElement = getFirstSubelementNamed(parentElement, "ExtendedAttribute");
      if (xasElement != null) {
          out = getEntityAttr(xasElement, "entity");
      }
      else {
          xasElement = getFirstSubelementNamed(parentElement, "ExtendedAttributes");
          if (xasElement != null) {
              Element entityElement = getFirstSubelementNamed(xasElement, "Entity");
              if (entityElement != null) {
                  out = EntityPersistenceUtility.read(entityElement);
              }
          }
      }
      
      return out;
    }
    
    /* Support Methods for IQModel __Impl's */

    private static void checkForDeploymentError(String classname) {
        try {
            // Class.forName succeeding means the class is deployed, which counts as an error.
            // ClassNotFoundException is the expected outcome.
            Class.forName(classname);
            
            //The class must not be deployed
            invalidIqueryDeployment();
        }
        catch(ClassNotFoundException cnff) {
            //Class not found is the normal condition
        }
        catch(Exception e) {
            // Any other failure while loading also counts as a deployment error. The exception
            // thrown in the try block is itself caught here, and this call throws a fresh one.
            invalidIqueryDeployment();
        }
    }
    
    private static void invalidIqueryDeployment() {
        MessageFormatter message = getMessageFormatter("AbstractBase.ErrorVersion92DeploymentRequiresJarRemoval.txt",null);
        // Thrown as a runtime exception. From the static initializer it stops the class from
        // initializing.
        throw new IQueryServicesRuntimeException(message);
    }
    
    /**
     * Whether this object may be referred to from within a model.
     * This is the default implementation and it returns true.
     */
    protected boolean isReferrableToWithinModel() {
        // The default allows references from within a model.
        return true;
    }
}
