package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shifts a data item, or the contiguous measures block it belongs to, one position within its
 * role; moveType picks the direction and defaults to MOVE_IN because the field starts at 0.
 */
public class ShiftCommand extends BaseTupleElementCommand
{
	public static int MOVE_IN = 0;
	public static int MOVE_OUT = 1;
	private int moveType;

	/**
	 * The constructor
	 */
	public ShiftCommand( String name )
	{
		super( name );
	}

	/**
	 * @param name
	 * @param swing
	 */
	public ShiftCommand( String name, boolean swing )
	{
		super( name, swing );
	}

	/**
	 * Moves the selected data item (or the joined measures block) one position in or out within its role.
	 */
	public void execute( Object object )
	{
		getModel();
		if ( model == null )
		{
			throw new IllegalStateException();
		}

		try
		{
			BusinessQuery bq = ( (BusinessQueryProviderInterface) model ).getBusinessQuery();

			// Joins all measures if not already done so
			OLAPCommandUtil.joinMeasures( bq );

			// Get data item to be moved
			DataItem moveItem = this.getDataItem();

			// Get all result items
			Role currentRole = bq.getResultItemRole( moveItem );
			List resultItems = bq.getResultItems( currentRole );
			int moveItemIndex = resultItems.indexOf( moveItem );

			// Find all measures
			Iterator it = resultItems.iterator();
			// Both stay -1 when the role holds no measure, which sends the move down the
			// plain-item path.
			int firstMeasureIndex = -1;
			int lastMeasureIndex = -1;
			while ( it.hasNext() )
			{
				DataItem di = (DataItem) it.next();
				if ( di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE )
				{
					if ( firstMeasureIndex == -1 )
					{
						// indexOf returns the first equal element, which is this one because it is
						// the first measure met.
						firstMeasureIndex = resultItems.indexOf( di );
						lastMeasureIndex = firstMeasureIndex;
					}
					else
					{
						// Counting up instead of storing the position assumes the measures sit
						// next to each other, which joinMeasures is relied on to ensure; with a
						// gap, lastMeasureIndex ends short of the real last measure.
						lastMeasureIndex++;
					}
				}
			}

			boolean treatItemsAsDimension = true;
			if ( firstMeasureIndex >= 0 )
			{
				// Extract the measures block
				List moveItems = new ArrayList( resultItems.subList( firstMeasureIndex, ( lastMeasureIndex + 1 ) ) );
				int moveLen = moveItems.size();
				// Selecting any measure moves the whole block, so the measures stay together.
				if ( moveItemIndex >= firstMeasureIndex && moveItemIndex <= lastMeasureIndex )
				{
					// Moving measure
					resultItems.removeAll( moveItems );
					// After removeAll, re-inserting at first+1 shifts the block one place later;
					// for measures at 2..3 of five items, the block lands at 3..4. A block already
					// at the end makes addAll throw, which the catch below logs.
					if ( moveType == MOVE_IN )
					{
						// Move In
						resultItems.addAll( firstMeasureIndex + 1, moveItems );
					}
					else
					{
						// Move Out
						resultItems.addAll( firstMeasureIndex - 1, moveItems );
					}

					treatItemsAsDimension = false;
				}
				else if ( moveItemIndex == firstMeasureIndex - 1 && moveType == MOVE_IN )
				{
					// Item right before the measures moves in past the whole block
					resultItems.remove( moveItemIndex );
					// After the removal the block starts at moveItemIndex, so adding moveLen puts
					// the item just after it; item at 1 with a block of 2 lands at 3.
					int toIndex = moveItemIndex + moveLen;
					resultItems.add( toIndex, moveItem );

					treatItemsAsDimension = false;
				}
				else if ( moveItemIndex == lastMeasureIndex + 1 && moveType == MOVE_OUT )
				{
					// Item right after the measures moves out past the whole block
					resultItems.remove( moveItemIndex );
					// The removal leaves indices before it unchanged, so subtracting moveLen puts
					// the item just before the block; item at 4 with a block of 2 at 2..3 lands at
					// 2.
					int toIndex = moveItemIndex - moveLen;
					resultItems.add( toIndex, moveItem );

					treatItemsAsDimension = false;
				}
			}

			// Items not next to the block, or any item when there are no measures, swap with their
			// neighbour; at either end of the list the add index is out of range and the exception
			// is only logged.
			if ( firstMeasureIndex < 0 || treatItemsAsDimension )
			{
				// Just moving regular items around
				resultItems.remove( moveItemIndex );
				if ( moveType == MOVE_IN )
				{
					// Move In
					resultItems.add( moveItemIndex + 1, moveItem );
				}
				else
				{
					// Move Out
					resultItems.add( moveItemIndex - 1, moveItem );
				}
			}

			// Replace old Result Items list with re-arranged list
			bq.removeResultItems( resultItems );
			// Removing then re-adding the same list is how the new order reaches the query; the
			// role is kept so the items stay on their axis.
			bq.addResultItems( resultItems, currentRole );

			// Determine the axis for later re-painting
			int axisNumber = this.getAxisIndex();

			// fire query back to data provider
			this.executeQuery( bq );

			// Mark the affected axis for re-initialization
			if ( axisNumber == 1 )
			{
				// Axis 1 is treated as rows and 0 as columns; any other index marks nothing for
				// re-initialization.
				eventInfo.put( "ROW", "INITIALIZE" );
			}
			else if ( axisNumber == 0 )
			{
				eventInfo.put( "COLUMN", "INITIALIZE" );
			}
		}
		catch ( Exception e )
		{
			// Every failure, including an index out of range, is logged and swallowed, so the
			// caller sees no exception and the query may be left partly updated.
			LoggerRepository.getLogger( this.getClass().getName(), null ).error( e.getMessage(), e );
		}
	}

	public boolean isSupported( ActionSupportFilter actionFilter )
	{
		// Make sure the business query supports shifting result items
		if ( !isIQSupported( actionFilter, BusinessQueryActionType.RESULT_ITEM ) )
		{
			return false;
		}

		// A level name given directly on the filter wins; the tuple element is only a fallback.
		String uniqueLevelName = (String) actionFilter.getAttribute( "uniqueLevelName" );
		if ( uniqueLevelName == null )
		{
			try
			{
				TupleElementInterface tupleElement = (TupleElementInterface) actionFilter.getAttribute( "tupleElement" );
				// No null check here: isIQSupported already returned false when neither a level
				// name nor a tuple element was present.
				uniqueLevelName = tupleElement.getUniqueLevelName();
			}
			catch ( OLAPException e )
			{
				LoggerRepository.getLogger( this.getClass().getName(), null ).error( e.getMessage(), e );
			}
		}

		if ( uniqueLevelName != null )
		{
			return isMoveable( (OLAPDataSetInterface) actionFilter.getAttribute( "model" ), uniqueLevelName );
		}
		return false;
	}

	public int getCommandStatus( ActionSupportFilter filter )
	{
		// Make sure the business query supports shifting result items
		if ( !isIQSupported( filter, BusinessQueryActionType.RESULT_ITEM ) )
		{
			// Status 1 means the business query does not allow result-item actions; 16 below means
			// no level name could be found.
			return 1;
		}

		String uniqueLevelName = (String) filter.getAttribute( "uniqueLevelName" );
		if ( uniqueLevelName == null )
		{
			try
			{
				TupleElementInterface tupleElement = (TupleElementInterface) filter.getAttribute( "tupleElement" );
				uniqueLevelName = tupleElement.getUniqueLevelName();
			}
			catch ( OLAPException e )
			{
				LoggerRepository.getLogger( this.getClass().getName(), null ).error( e.getMessage(), e );
			}
		}

		Object model = filter.getAttribute( "model" );
		if ( uniqueLevelName != null )
		{
			return getMoveableStatus( (OLAPDataSetInterface) model, uniqueLevelName );
		}
		return 16;
	}

	/**
	 * Utility method to determine if a dimension level is moveable.
	 * 
	 * @param model
	 *             the OLAP data set
	 * @param uniqueLevelName
	 *             unique level name of dimension level
	 * @return true if the level may be moved, otherwise false
	 */
	protected boolean isMoveable( OLAPDataSetInterface model, String uniqueLevelName )
	{
		try
		{
			// Get the axis from the model for which the level belongs to
			AxisInterface axis = super.getAxis( model, uniqueLevelName );
			// determine the level index on the given axis
			int levIndex = super.getLevelIndex( model, uniqueLevelName );
			// get the array of dimension names for the current axis
			String[] dims = axis.getDimensionNames();
			// determine the dimension that this level belongs to
			String targetDim = dims[levIndex];
			// remove duplicates from dims array
			List dimsElim = removeDuplicates( dims );
			// determine the location of targetDim in the dims array
			int targetDimIndex = dimsElim.indexOf( targetDim );
			// get the size of the dims array
			int dimsSize = dimsElim.size();
			// if there is only one dimension, or this one is the last and
			// if moveType == MOVE_IN no movement is possible
			// if it's first and moveType == MOVE_OUT no movement is possible
			if ( dimsSize <= 1 || targetDimIndex == ( dimsSize - 1 ) && moveType == MOVE_IN || targetDimIndex == 0 && moveType == MOVE_OUT )
			{
				return false;
			}
		}
		catch ( Exception ex )
		{
			// Any lookup failure, including a bad level index, counts as not moveable.
			return false;
		}
		return true;
	}

	/**
	 * Utility method to determine the move status of a dimension level.
	 * 
	 * @param model
	 *             the OLAP data set
	 * @param uniqueLevelName
	 *             unique level name of dimension level
	 * @return 8 if the level may not be moved, 16 on error, otherwise 0
	 */
	protected int getMoveableStatus( OLAPDataSetInterface model, String uniqueLevelName )
	{
		try
		{
			// Get the axis from the model for which the level belongs to
			AxisInterface axis = super.getAxis( model, uniqueLevelName );
			// determine the level index on the given axis
			int levIndex = super.getLevelIndex( model, uniqueLevelName );
			// get the array of dimension names for the current axis
			String[] dims = axis.getDimensionNames();
			// determine the dimension that this level belongs to
			String targetDim = dims[levIndex];
			// remove duplicates from dims array
			List dimsElim = removeDuplicates( dims );
			// determine the location of targetDim in the dims array
			int targetDimIndex = dimsElim.indexOf( targetDim );
			// get the size of the dims array
			int dimsSize = dimsElim.size();
			// if there is only one dimension, or this one is the last and
			// if moveType == MOVE_IN no movement is possible
			// if it's first and moveType == MOVE_OUT no movement is possible
			if ( dimsSize <= 1 || targetDimIndex == ( dimsSize - 1 ) && moveType == MOVE_IN || targetDimIndex == 0 && moveType == MOVE_OUT )
			{
				// Same edge rules as isMoveable, reported as a status code instead of a boolean.
				return 8;
			}
		}
		catch ( Exception ex )
		{
			return 16;
		}
		return 0;
	}

	public void setMoveType( int moveType )
	{
		this.moveType = moveType;
	}

	public int getMoveType()
	{
		return moveType;
	}

	/**
	 * Returns the names in their original order with repeated entries dropped.
	 */
	protected List removeDuplicates( String[] dims )
	{
		List list = new ArrayList();
		for ( int i = 0; i < dims.length; i++ )
		{
			// contains makes this quadratic, which is fine for the few dimensions on one axis.
			if ( !list.contains( dims[i] ) )
			{
				list.add( dims[i] );
			}
		}
		return list;
	}

	private static void printDataItemsInList( List dataItemList )
	{
		Iterator it = dataItemList.iterator();

		while ( it.hasNext() )
		{
			DataItem di = (DataItem) it.next();
			System.out.print( " ===" + di.getLabel() + "   " );

		}
		System.out.println();
	}

	private static void printDataSelection( BusinessQuery ds ) throws MetadataException
	{
		List dia = ds.getResultItems();
		Iterator it = dia.iterator();

		int i = 0;
		while ( it.hasNext() )
		{
			DataItem di = (DataItem) it.next();
		}

	}

	public boolean isIQSupported( ActionSupportFilter actionFilter, BusinessQueryActionType actionType )
	{
		// attempt to get the level unique name from the action filter
		String uniqueLevelName = (String) actionFilter.getAttribute( "uniqueLevelName" );
		// if not available, then get a tuple element and use its getUniqueLevelName() method
		if ( uniqueLevelName == null )
		{
			try
			{
				TupleElementInterface tupleElement = (TupleElementInterface) actionFilter.getAttribute( "tupleElement" );
				if ( tupleElement != null )
				{
					uniqueLevelName = tupleElement.getUniqueLevelName();
				}
			}
			catch ( OLAPException e )
			{
				LoggerRepository.getLogger( this.getClass().getName(), null ).error( e.getMessage(), e );
			}
		}
		// get the model (which should be an instance of BusinessQueryProviderInterface and OLAPDataSetInterface)
		Object model = actionFilter.getAttribute( "model" );
		// confirm model implements both interfaces and a level name is known
		if ( !( model instanceof BusinessQueryProviderInterface ) || !( model instanceof OLAPDataSetInterface ) || uniqueLevelName == null )
		{
			return false;
		}
		// get instance of BusinessQuery
		BusinessQuery businessQuery = ( (BusinessQueryProviderInterface) model ).getBusinessQuery();

		// Check to see if the action filter has a dataItem object inside it
		_dataItem = getDataItem( actionFilter );
		if ( _dataItem != null )
		{
			return businessQuery.isActionSupported( actionType );
		}
		return false;
	}
}
