/*
 * Builds the SQL declaration text for one column of the ROLAP derived table and stores it on the
 * column. Fraction-of-total items are rendered whole by the expression generator, while other
 * items get their expression SQL followed by a column suffix.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFromColumn;

/**
 * Class that handles the generation of a SQL column part 
 * for the ROLAP derived table.
 */
public class SQLSASROLAPFromColumn extends SQLSASFromColumn
{

	public void prepareSQL() throws GenerationException {
		
		DataItem item = getItem();
		StringBuffer sql = new StringBuffer();
		
        boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(item);
          
        // The suffix is only added in the else branch, so fraction-of-total output comes solely
        // from the generator call.
        if(isFotTotalItem) {
        	SQLExpressionAbstract sqlExpression = (SQLExpressionAbstract) generateExpression();
            
		    // Fraction-of-total items are generated through the expression generator
			String dbmsString = sqlExpression._generateDataItem(item, EXP_GEN_DECLARATION, null );
			sql.append(dbmsString);
        }else {
        	
           String dbmsString = _generateExpressionSQL( item.getExpression(), EXP_GEN_DECLARATION );
	       sql.append(dbmsString);
           // The suffix is keyed by the item's result set ID.
           createColumnSuffix(sql, item,  item.getResultSetID());	    			
        }
		
		// Both branches end with one trailing space appended to the stored text.
		this.setStrColumn(sql.toString() + " ");
	}
}
