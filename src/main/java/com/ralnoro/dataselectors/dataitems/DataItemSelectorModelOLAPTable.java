package com.ralnoro.dataselectors.dataitems;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.util.RoleInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * DataItemSelectorModelOLAPTable 
 * <p>
 * This class serves as a model for the multi dimensional Table widget.
 * 
 */
public class DataItemSelectorModelOLAPTable extends DataItemSelectorModel
{
	public static final String ROLE_COLUMN = "Column";
	public static final String ROLE_ROW = "Row";
	public static final String RB_KEY = "DataItemSelectorModelOLAPTable.";

    protected Role    _columnRole;
    protected Role    _rowRole;
	
	/**
	 * DataItemSelectorModelOLAPTable constructor that uses the business model
	 * of the given query as the source of the data items.
	 * 
	 * @param businessQuery query whose business model supplies the data items
	 * 
	 */
    public DataItemSelectorModelOLAPTable(BusinessQuery businessQuery)
    {
    	this(businessQuery, null);
    }
    
	/**
	 * DataItemSelectorModelOLAPTable constructor that uses the business model
	 * of the given query as the source of the data items.
	 * 
	 * @param businessQuery query whose business model supplies the data items
	 * @param imap infomap to restrict the hierarchies to, rather than just the businessQuery base model
	 * 
	 */
    public DataItemSelectorModelOLAPTable(BusinessQuery businessQuery, InformationMap imap)
    {
    	super(businessQuery, imap);
    }

	
	/**
	 * Labels from the parent take precedence; only unmatched names are resolved here, ignoring
	 * case, and an unknown name yields null.
	 */
	protected String getRoleLabel(String role) {
		String label = super.getRoleLabel(role);
		if (label != null) return label;

		if(role.equalsIgnoreCase( ROLE_ROW ))
	       	label = RB.getStringResource(RB_KEY, "rows.txt", this._locale);	     	
	    else if(role.equalsIgnoreCase( ROLE_COLUMN ))
	       	label = RB.getStringResource(RB_KEY, "columns.txt", this._locale);
	    
	    return label;
	}

    /**
     * When any selected item is a measure and some target role already holds one, only roles
     * holding measures stay as targets.
     */
    public List getMoveTargetRoles()
    {
    	List rolesList = super.getMoveTargetRoles();
        final String selectedItems[] = this.getSelectedItems();
        
        // check for measures
        int highlightedMeasureCount = 0;
        for( int i = 0; i < selectedItems.length; i++)
        {
            Object item = getItemFromItemMap( selectedItems[i] );
            if( item != null && this.isMeasure(item))
            {
            	highlightedMeasureCount++;
            }
        }
        
        // highlights a measure - if measure already in a role then 
        // remove all move targets except roles with measures
        if( highlightedMeasureCount >= 1)
        {
        	boolean atLeastOneMeasureFound = false;
        	// Size is cached and decreased on each removal so the loop bound follows the shrinking
        	// list.
        	int size = rolesList.size();
        	for( int i=0; i < size; i++)
        	{
        		RoleInterface role = (RoleInterface)rolesList.get(i);
        		List items = role.getRoleItems();
        		int itemsSize = items.size();
        		for( int j=0; j < itemsSize; j++)
        		{
        			if( this.isMeasure(items.get(j)))
        			{
        				atLeastOneMeasureFound = true;
        				break;
        			}
        		}
        		if(atLeastOneMeasureFound)
        			break;
        	}
        	
        	if(atLeastOneMeasureFound)
        	{
	        	for( int i=0; i < size; i++)
	        	{
	        		RoleInterface role = (RoleInterface)rolesList.get(i);
	        		List items = role.getRoleItems();
	        		
	        		boolean measureFound = false;        
	        		int itemsSize = items.size();
	        		for( int j=0; j < itemsSize; j++)
	        		{
	        			if( this.isMeasure(items.get(j)))
	        			{
	        				measureFound = true;
	        				break;
	        			}
	        		}
	        		
	        		if(measureFound == false)
	        		{
	        			// Removing at index i shifts the next role into slot i, and the loop's i++
	        			// then skips it, so the role after a removed one is never checked.
	        			rolesList.remove(role);
	        			size--;
	        		}
	        	}
        	}
        	
        	return rolesList;
        }
        
	    return rolesList;
    }

    protected void createRoles()
	{
        _rolesList = new ArrayList();
        
        // Row comes first, so it is the role used when none is selected.
        _rolesList.add( createRowRole() );
        _rolesList.add( createColumnRole() );
	}
    
    protected RoleInterface createColumnRole()
    {
    	 // The label is used twice, once for each of the two label arguments.
    	 _columnRole = new Role( ROLE_COLUMN, 
    			 				 getRoleLabel(ROLE_COLUMN), 
    			 				 getRoleLabel(ROLE_COLUMN),
    			 				 1, 
    			 				 0 );	
    	 _columnRole.setRoleClosedIcon("crosstab_columns.gif");
    	 return _columnRole;
    }

    protected RoleInterface createRowRole()
    {
    	_rowRole = new Role( ROLE_ROW, 
    					     getRoleLabel(ROLE_ROW), 
    			 			 getRoleLabel(ROLE_ROW),
    			 			 1, 
    			 			 0 );
    	_rowRole.setRoleClosedIcon("crosstab_rows.gif");
    	return _rowRole;
    }
}
