package com.ralnoro.commands.olap;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.List;

/**
 * Moves a single measure one position within its role. The directions are the reverse of
 * ShiftCommand: MOVE_OUT moves toward a higher index.
 */
public class ShiftMeasureCommand extends BaseTupleElementCommand
{
	public static int MOVE_IN = 0;
	public static int MOVE_OUT = 1;

	private int moveType;

	/**
	 * The constructor
	 */
	public ShiftMeasureCommand( String name )
	{
		super( name );
	}

	/**
	 * @param name
	 * @param swing
	 */
	public ShiftMeasureCommand( String name, boolean swing )
	{
		super( name, swing );
	}

	/**
	 * Moves the selected measure one position in or out within its role.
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

			// Take the result items out of the query before re-arranging
			bq.removeResultItems( resultItems );
			int moveItemIndex = resultItems.indexOf( moveItem );

			// Remove item and re-add in the right position
			resultItems.remove( moveItemIndex );
			// No bounds check here; getMoveableStatus is relied on to block moves past the ends of
			// the measure run.
			if ( moveType == MOVE_OUT )
			{
				// Move Out
				resultItems.add( moveItemIndex + 1, moveItem );
			}
			else
			{
				// Move In
				resultItems.add( moveItemIndex - 1, moveItem );
			}

			// Put the re-arranged list back into the query
			bq.addResultItems( resultItems, currentRole );

			// Determine the axis for later re-painting
			int axisNumber = this.getAxisIndex();

			// fire query back to data provider
			this.executeQuery( bq );

			// Mark the affected axis for re-initialization
			if ( axisNumber == 1 )
			{
				eventInfo.put( "ROW", "INITIALIZE" );
			}
			else if ( axisNumber == 0 )
			{
				eventInfo.put( "COLUMN", "INITIALIZE" );
			}
		}
		catch ( Exception e )
		{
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
			
		TupleElementInterface tupleElement = (TupleElementInterface) actionFilter.getAttribute( "tupleElement" );
		Object model = actionFilter.getAttribute( "model" ); 
		
		// Availability needs only a tuple element and a model; whether the move is allowed at the
		// edges is decided in getMoveableStatus.
		return isMoveable( tupleElement, model );
	}

	public int getCommandStatus( ActionSupportFilter filter )
	{
		// Make sure the business query supports shifting result items
		if ( !isIQSupported( filter, BusinessQueryActionType.RESULT_ITEM ) )
		{
			return 1;
		}

		TupleElementInterface tupleElement = (TupleElementInterface) filter.getAttribute( "tupleElement" );
		Object model = filter.getAttribute( "model" ); 
		
		return getMoveableStatus( tupleElement, model );
	}

	/**
	 * Utility method to determine if a measure is moveable.
	 * 
	 * @param tupleElement
	 *             the selected tuple element
	 * @param model
	 *             the model
	 * @return true if both are present, otherwise false
	 */
	protected boolean isMoveable( TupleElementInterface tupleElement, Object model )
	{
		if ( tupleElement != null && model != null )
		{
			return true;
		}
		return false;
	}

	/**
	 * Utility method to determine the move status of the selected measure.
	 * 
	 * @param tupleElement
	 *             the selected tuple element
	 * @param model
	 *             the model
	 * @return 1 without a business query, 4 if the item is not a measure, 8 if the measure may not be moved,
	 *         16 on error, otherwise 0
	 */
	protected int getMoveableStatus( TupleElementInterface tupleElement, Object model )
	{
		try
		{
			// Make sure a BusinessQuery object is available
			if ( !( model instanceof BusinessQueryProviderInterface ) )
			{
				return 1;
			}

			// Get all result items
			BusinessQuery bq = ( (BusinessQueryProviderInterface) model ).getBusinessQuery();

			// Find the measure in question and which role it is in
			DataItem di = this.getDataItem();
			if ( di == null )
			{
				// A missing data item and a non-measure both report 4, so the command is
				// unavailable for dimensions.
				return 4;
			}
			if ( !isMeasure( di ) )
			{
				return 4;
			}

			Role currentRole = bq.getResultItemRole( di );
			List list = bq.getResultItems( currentRole );
			int index = list.indexOf( di );
			int size = list.size();

			// Find all measures
			int firstMeasureIndex = -1;
			int lastMeasureIndex = -1;
			// Unlike ShiftCommand this scans by position, so lastMeasureIndex is the real last
			// measure even if the measures are not adjacent.
			for ( int i = 0; i < size; i++ )
			{
				DataItem ri = (DataItem) list.get( i );
				if ( isMeasure( ri ) )
				{
					if ( firstMeasureIndex == -1 )
					{
						// Set first index
						firstMeasureIndex = i;
						lastMeasureIndex = i;
					}
					else
					{
						// Update last index
						lastMeasureIndex = i;
					}
				}
			}

			// At the end of the measures we can't move out
			if ( index == lastMeasureIndex && moveType == MOVE_OUT )
			{
				return 8;
			}

			// At the beginning of the measures we can't move in
			else if ( index == firstMeasureIndex && moveType == MOVE_IN )
			{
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

	public boolean isIQSupported( ActionSupportFilter actionFilter, BusinessQueryActionType actionType )
	{
		// get the tuple element and the model from the action filter
		TupleElementInterface tupleElement = (TupleElementInterface) actionFilter.getAttribute( "tupleElement" );
		Object model = actionFilter.getAttribute( "model" ); 	
		
		// confirm model implements both interfaces and a tuple element is present
		if ( !( model instanceof BusinessQueryProviderInterface ) || !( model instanceof OLAPDataSetInterface ) || tupleElement == null )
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

	/**
	 * A measure is either a measure structure or an aggregated column that is not used as a category.
	 */
	private boolean isMeasure( DataItem dataItem )
			{
		StructureOfDataItem dataItemStructure = dataItem.getStructure();
		if ( dataItemStructure == StructureOfDataItem.STRUCTURE_MEASURE )
		{
			return true;
	}
		else if ( dataItemStructure == StructureOfDataItem.STRUCTURE_COLUMN )
	{
			// Only columns whose expression type is 2 and whose usage is not category count; other
			// columns are treated as non-measures.
			if ( dataItem.getExpressionType() == 2 )
	{
				if ( dataItem.getUsage() != DataItemActionType.USAGE_CATEGORY )
		{
					return true;
	}
			}
		}
		return false;
	}
}
