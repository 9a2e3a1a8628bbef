package com.ralnoro.dataselectors.dataitems;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.util.RoleInterface;

import java.util.ArrayList;

/**
 * DataItemSelectorModelRelationalTable 
 * <p>
 * This class serves as a model for the relational Table widget.
 * 
 */
public class DataItemSelectorModelRelationalTable extends DataItemSelectorModel
{
	public static final String ROLE_COLUMN = "Column";
	public static final String RB_KEY = "DataItemSelectorModelRelationalTable.";
	
    protected Role    _columnRole;
    
	/**
	 * DataItemSelectorModelRelationalTable constructor that uses the business model
	 * of the given query as the source of the data items.
	 * 
	 * @param businessQuery query whose business model supplies the data items
	 * 
	 */
    public DataItemSelectorModelRelationalTable(BusinessQuery businessQuery)
    {
    	this(businessQuery, null);
    }
    
	/**
	 * DataItemSelectorModelRelationalTable constructor that uses the business model
	 * of the given query as the source of the data items.
	 * 
	 * @param businessQuery query whose business model supplies the data items
	 * @param imap infomap to restrict the hierarchies to, rather than just the businessQuery base model
	 * 
	 */
    public DataItemSelectorModelRelationalTable(BusinessQuery businessQuery, InformationMap imap)
    {
    	super(businessQuery, imap);
    }
    
	/**
	 * The parent's label wins; only the column name is resolved here, ignoring case, and any other
	 * name yields null.
	 */
	protected String getRoleLabel(String role) {
		String label = super.getRoleLabel(role);
		if (label != null) return label;

		if(role.equalsIgnoreCase( ROLE_COLUMN ))
	       	label = RB.getStringResource(RB_KEY, "columns.txt", this._locale);
	    
	    return label;
	}

    protected void createRoles()
	{
        // A single column role, which is therefore also the default when no role is selected.
        _rolesList = new ArrayList();
        
        _rolesList.add( createColumnRole() );
	}

    
    protected RoleInterface createColumnRole()
    {
    	 // Built like the column role of the multi dimensional table, with the same icon.
    	 _columnRole = new Role( ROLE_COLUMN, 
    			 				 getRoleLabel(ROLE_COLUMN), 
    			 				 getRoleLabel(ROLE_COLUMN),
    			 				 1, 
    			 				 0 );	
    	 _columnRole.setRoleClosedIcon("crosstab_columns.gif");
    	 return _columnRole;
    }

}
