package com.ralnoro.dataselectors.calculateditems;

import com.ralnoro.expressions.visuals.DataSourceTreeInterface;
import com.ralnoro.expressions.visuals.FunctionTreeInterface;
import com.ralnoro.expressions.visuals.OperationListInterface;
import com.ralnoro.swing.visuals.dataselectors.format.FormatAdapterInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * This base class supports the CalculatedItemListV2Interface, delegating to a
 * calculated object factory.
 * 
 */
public abstract class BaseCalculatedItemListAdapter	implements CalculatedItemListV2Interface
{
    public static final String RB_KEY = "BaseCalculatedItemListAdpater.";
	
	protected String _name;
	protected String _description;
	/** The calculated item list */
	protected List _calculatedItemList;
	/** The calculated object factory */
	protected CalculatedObjectFactoryInterface _objectFactory;
	/** The current index of a selected calculated item */
	protected int _selectionIndex = -1;
	
	private Locale locale;

	/**
	 * The list is built eagerly from the factory. The factory must therefore be non-null and must
	 * return a non-null list of business objects.
	 */
	BaseCalculatedItemListAdapter( CalculatedObjectFactoryInterface objectFactory ) {

		_objectFactory = objectFactory;
		_calculatedItemList = new InnerListOfCalculatedItems(/*includeBaseModels*/false);
	}

	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public String getDescription() {
		return _description;
	}
	
	public void setDescription(String description) {
		_description = description;
	}	
		
	public List getCalculatedItemList()	{
		return _calculatedItemList;
	}

	
	/**
	 * Commits changes made to the list through the object factory. 
	 */
	public boolean commitChanges()
	{
		if (_calculatedItemList==null)
			return false;
		
		boolean commitOK=false;
		
		commitOK = ((InnerListOfCalculatedItems)_calculatedItemList).commitChanges();
		
		return commitOK;
	}
	
	
	/**
	 * Does the level have associated members?
	 */	
	public boolean getLevelHasMembers() {
		return _objectFactory.getLevelHasMembers();
	}
	/**
	 * Get the list of measure names.
	 */
	public String[] getMeasureNames() {
		return _objectFactory.getMeasureNames();
	}
	/**
	 * Get the member names for a specified level.
	 */ 
	public String[] getMemberNames(String levelID) {
		return _objectFactory.getMemberNames(levelID);
	}

	/**
	 * Get the level names, optionally including the hierarchy name.
	 */ 
	public String[] getLevelNames(boolean includeHierarchyName){
		return _objectFactory.getLevelNames(includeHierarchyName);
	}
	/**
	 * Get the map of measure names found in the model.
	 */ 	 
	public Map getMeasureNameMap(){
		return _objectFactory.getMeasureNameMap();
	}
	/**
	 * Get the map of level names found in the model, optionally including the hierarchy name.
	 */ 
	public Map getLevelNameMap(boolean includeHierarchyName){
		return _objectFactory.getLevelNameMap(includeHierarchyName);
	}
    public DataSourceTreeInterface getDataSourceTree() 
    {
    	return _objectFactory.getDataSourceTree();	
	}
	/**
	 * Get the function tree. 
	 */ 	
    public FunctionTreeInterface getFunctionListTree() 
    {
    	return _objectFactory.getFunctionListTree();	
	}    
	/**
	 * Get the list of operations. 
	 */
    public OperationListInterface getOperationList() 
    {
    	return _objectFactory.getOperationList();	
	}
	/**
	 * Get the physical data source tree. 
	 */ 	
    public DataSourceTreeInterface getPhysicalDataSourceTree()
    {
    	return _objectFactory.getPhysicalDataSourceTree();	
    }
	/**
	 * Get the business data source tree. 
	 */ 	
    public DataSourceTreeInterface getBusinessDataSourceTree() 
    {
    	return _objectFactory.getBusinessDataSourceTree();	
    }
	/**
	 * Get the prompt data source tree. 
	 */ 	
    public DataSourceTreeInterface getPromptDataSourceTree() 
    {
    	return _objectFactory.getPromptDataSourceTree();	
    }

	public void removeAllCalculatedItems() {
		_calculatedItemList.clear();
	}
	
	public boolean isTimeDimensionPresent() {
		return false;
	}
	
	public Object getTimeHierarchy() {
		return null;
	}
    
    public void setLocale(Locale locale) {
    	this.locale=locale;
    }
    public Locale getLocale() {
    	if (this.locale==null)
    		return Locale.getDefault();
    	return this.locale;
    }
	
	/********************************************************************************************/
	/********************************* Inner Classes ********************************************/
	/********************************************************************************************/
	 public class InnerListOfCalculatedItems implements List
	{
		List _calculatedItemsToSave = null;
		List _businessModelItemsToUpdate = null;
		List _businessModelItemsToDelete = null;
		
		public InnerListOfCalculatedItems(boolean includeBaseModels) {
			this._businessModelItemsToDelete = new ArrayList();
			this._calculatedItemsToSave = new ArrayList();
			// The outer constructor always passes false here.
			this._businessModelItemsToUpdate = _objectFactory.getBusinessModelCalculatedItemObjects(includeBaseModels);
			int size = this._businessModelItemsToUpdate.size();
			for(int i=0;i<size;i++)
			{
				Object bmObject = this._businessModelItemsToUpdate.get(i);
				CalculatedItemInterface item = _objectFactory.newCalculatedItemFromBusinessObject(bmObject);
				this._calculatedItemsToSave.add(item);
			}
		}
	
		/**
		 * Deletions run first. Each queued object is removed from the model and then dropped from
		 * the queue, and null entries are skipped. Every item then commits in order. The first
		 * failure returns false, and items committed before it stay committed.
		 */
		public boolean commitChanges() {
			Iterator iterDelete = this._businessModelItemsToDelete.iterator();
			while (iterDelete.hasNext()) {
				Object item = iterDelete.next();
				if (item!=null) {
					_objectFactory.removeBusinessModelCalculatedItemObject(item);
				}
				iterDelete.remove();
			}
		
			int size = this._calculatedItemsToSave.size();
			for(int i=0;i<size;i++)
			{   boolean ok=false;
				CalculatedItemInterface item = (CalculatedItemInterface)this._calculatedItemsToSave.get(i);
				
				ok = item.commitChanges();
				if (!ok) return false;
				
			}
			return true;
		}
				
		/**
		 * Only the calculated item is replaced. The business object at that index is kept and is
		 * not queued for deletion.
		 */
		Object setCalculatedItemAt( int index, CalculatedItemInterface calculatedItem){
	    		
			return _calculatedItemsToSave.set( index, calculatedItem );
		}

		void addCalculatedItemAt( int index, CalculatedItemInterface calculatedItem){
			// A null placeholder keeps the business object list aligned with the item list.
			this._businessModelItemsToUpdate.add(index,null);
	    	this._calculatedItemsToSave.add( index, calculatedItem );	
		}
		
		Object removeCalculatedItemAt( int index ){
			
			// The business object, possibly null, is queued here and removed from the model only
			// on commit.
			Object item=this._businessModelItemsToUpdate.get(index);
			this._businessModelItemsToDelete.add(item);
			
			this._businessModelItemsToUpdate.remove(index);
			
			return _calculatedItemsToSave.remove( index );
		}

		CalculatedItemInterface getCalculatedItemAt( int index ){
			return( (CalculatedItemInterface) _calculatedItemsToSave.get( index ) );
		}


		public Object set( int index, Object element ) {
			if ( element == null ) {
				throw new IllegalArgumentException( "attempt to add a null node" );
			}
			if ( !(element instanceof CalculatedItemInterface)) {
				throw new ClassCastException( "attempt to add node not of class FilterLogicCalculatedItemInterface" );
			}

			return setCalculatedItemAt( index, (CalculatedItemInterface)element );
			
		}


		public void add( int index, Object element ) {

			if ( element == null ) {
				throw new IllegalArgumentException( "attempt to add a null node" );
			}
			if ( !(element instanceof CalculatedItemInterface)) {
				throw new ClassCastException( "attempt to add node not of class FilterLogicCalculatedItemInterface" );
			}
						
			addCalculatedItemAt( index, (CalculatedItemInterface)element );
			
		}


		public Object remove( int index ) {
			return removeCalculatedItemAt( index);
		}


		public Object get( int index ) {
			return getCalculatedItemAt( index);
		}

		/**
		 * Every element is checked before any is inserted, so a null or wrong-typed element throws
		 * with the list unchanged.
		 */
		public boolean addAll( int index, Collection collection ) {

			/// First: figure out if everything in this collection
			// is okay for this lists, then add them
			for ( Iterator iter = collection.iterator(); iter.hasNext(); ) {

				Object element = iter.next();
				if ( element == null ) {
					throw new IllegalArgumentException( "attempt to add a null node" );
				}

				if ( !(element instanceof CalculatedItemInterface)) {
					throw new ClassCastException( "attempt to add node not of class CalculatedItemInterface" );
				}
			}

			/// Second: quickly add them all using the add(int, Object) method
			int newIndex = index;
			for ( Iterator iter = collection.iterator(); iter.hasNext(); newIndex++ ) {
				Object element = iter.next();
				add( newIndex, element );
			}

			/// Third: We don't know if anything changed this list, so just
			// assume it changed
			return !collection.isEmpty();
		}


		public boolean containsAll( Collection collection ) {

			/// For every item in the collection
			for ( Iterator iter = collection.iterator(); iter.hasNext(); ) {

				/// Does this list have it?
				Object element = iter.next();
				if ( !contains( element ) ) {
					// nope, just one isn't there, so we don't contain this collection
					return false;
				}
			}

			/// If everything in the collection was here, we have it all
			/// (we may have other things, too)
			return true;
		}


		public boolean removeAll( Collection collection ) {

			/// We modify the list, and we need to know if it changes
			// at any point in this method
			boolean changed = false;

			/// For every item in the collection
			for ( Iterator iter = collection.iterator(); iter.hasNext(); ) {

				/// Take it out of this list.
				Object element = iter.next();
				// The result reflects only the last element's removal, not whether any removal
				// happened.
				changed = remove( element );
			}

			/// Did we actually remove anything?
			return changed;
		}


		/**
		 * Always returns true. An object that is not in the list gives index -1, and removal at -1
		 * throws from the underlying list.
		 */
		public boolean remove( Object object ) {

			int index = indexOf( object );
			remove( index );

			return true;
		}


		public boolean add( Object element ) {
			add( size(), element );

			/// Anytime we're here, this is true because that's
			/// what the list specification says
			return true;
		}


		/**
		 * Removes through remove(0) so that each business object is queued for deletion, which a
		 * direct clear of the inner lists would skip.
		 */
		public void clear() {

			while ( !_calculatedItemsToSave.isEmpty() ) {
				remove( 0 );
			}
		}


		public boolean contains( Object element ) {

			/// Deligate to the underlying ArrayList
			return _calculatedItemsToSave.contains( element );
		}


		public Iterator iterator() {

			/// Deligate to the underlying ArrayList
			return _calculatedItemsToSave.iterator();
		}


		public ListIterator listIterator() {

			/// Deligate to the underlying ArrayList
			return _calculatedItemsToSave.listIterator();
		}


		public ListIterator listIterator( int index ) {
			return _calculatedItemsToSave.listIterator( index );
		}


		public boolean retainAll( Collection collection ) {

			/// Remove through remove(int) so the business object list stays aligned
			boolean changed = false;
			for ( int i = size() - 1; i >= 0; i-- ) {
				if ( !collection.contains( _calculatedItemsToSave.get( i ) ) ) {
					remove( i );
					changed = true;
				}
			}
			return changed;
		}


		public boolean addAll( Collection collection ) {
			return addAll( size(), collection );
		}


		public List subList( int startIndex, int endIndex ) {

			throw new UnsupportedOperationException( "subList is not supported for this list" );
		}

		public int indexOf( Object object ) {
			
			/// Deligate to ArrayList
			return( _calculatedItemsToSave.indexOf( object ) );
		}


		/**
		 * Equality and hash code are taken from the calculated items alone.
		 */
		public boolean equals( Object object ) {
			
			/// Deligate to ArrayList
			return( _calculatedItemsToSave.equals( object ) );
		}


		public int hashCode() {
			
			/// Deligate to ArrayList
			return( _calculatedItemsToSave.hashCode() );
		}

		
		public boolean isEmpty() {
			
			/// Deligate to ArrayList
			return( _calculatedItemsToSave.isEmpty() );
		}


		public int lastIndexOf( Object object ) {
			
			/// Deligate to ArrayList
			return( _calculatedItemsToSave.lastIndexOf( object ) );
		}


		public int size() {

			/// Deligate to ArrayList
			return _calculatedItemsToSave.size();
		}


		public Object[] toArray() {

			/// Deligate to ArrayList
			return( _calculatedItemsToSave.toArray() );
		}


		public Object[] toArray( Object[] array ) {

			/// Deligate to ArrayList
			return( _calculatedItemsToSave.toArray( array ) );
		}
	
	}
	/**
	 * Create a new calculated item.  
	 */	
	public CalculatedItemInterface newCalculatedItem() {

		// A null business object yields a fresh item that is not yet saved.
		CalculatedItemInterface item = _objectFactory.newCalculatedItemFromBusinessObject(null);
		return item;
	}
	/**
	 * Create a new calculated item based on input
	 * @param toBeCloned The item to be cloned.
	 */
	public CalculatedItemInterface newCalculatedItem(CalculatedItemInterface toBeCloned) {
		CalculatedItemInterface item = _objectFactory.newCalculatedItem(toBeCloned);
		return item;
	}

	public boolean addCalculatedItem( CalculatedItemInterface value ) {

		return getCalculatedItemList().add( value );
	}


	/**
	 * Only -1 means no selection. Other values are not range checked.
	 */
	public boolean isCalculatedItemSelected() {

		if ( _selectionIndex == -1 ) {
			return false;
		}
		else {
			return true;
		}
	}


	public void clearSelectionCursor() {

		_selectionIndex = -1;
	}


	public int getSelectionCount() {

		return getCalculatedItemList().size();
	}


	public int getSelectionCursor() {

		return _selectionIndex;
	}


	public void setSelectionCursor( int selectionCursor ) {

		_selectionIndex = selectionCursor;
	}


	public CalculatedItemInterface getSelectedCalculatedItem() {

		if ( _selectionIndex == -1 ) {
			return( null );
		}

		return( (CalculatedItemInterface) getCalculatedItemList().get( _selectionIndex ) );
	}


	/**
	 * With the cursor at -1, the list rejects the index and throws.
	 */
	public void updateSelectedCalculatedItem( CalculatedItemInterface value ) {

		getCalculatedItemList().set( _selectionIndex, value );
	}

	public void removeSelectedCalculatedItem() 
	{
		getCalculatedItemList().remove( _selectionIndex );
	}
	public boolean canRemoveAllCalculatedItems() 
	{
		return _objectFactory.canRemoveAllCalculatedItems();
	}

	public int getMaxOutputObservations() {
		if (this._objectFactory!=null)
			return this._objectFactory.getMaxOutputObservations();	
		else
			return BaseCalculatedObjectFactory.DEFAULT_GOVERNING_LIMIT;
	}
	public void setMaxOutputObservations(int max) {
		if (this._objectFactory!=null)
			this._objectFactory.setMaxOutputObservations(max);
	}
	
	public FormatAdapterInterface getFormatAdapter()
	{
		return null;
	}
	
	/**
	 * Item names have no length limit.
	 */
	public int getMaxLengthOfItemName() {
		return Integer.MAX_VALUE;
	}

}
