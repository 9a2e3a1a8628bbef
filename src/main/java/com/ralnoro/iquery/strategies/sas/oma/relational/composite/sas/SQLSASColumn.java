/*
 * Rebuilds the column text after the base preparation so that a sort direction is appended, and
 * wraps formatted character columns in a PUT call so they sort by their formatted value.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLColumnAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

public class SQLSASColumn extends SQLColumnAbstract {
    
    protected int getInitialDeclareOrReference() {
        return EXP_GEN_REFERENCE;
    }
    
    public void prepareSQL() throws GenerationException {
        super.prepareSQL();

        // Process sort direction
        DataItem item = getItem();
        // The sort direction component comes from the data item; a null result means the branch
        // below is skipped entirely.
        SQLComponentAbstract sqlSortDirection = _generateSortDirection(item);
        StringBuffer strColumn = new StringBuffer();
        if (sqlSortDirection != null) {

            String oldStrColumn = getStrColumn();
            String format = item.getFormat();
            // A format counts only when it is non-null and non-empty.
            boolean isFormatted = (format != null && format.length() > 0);
            // expression type 3 is a character expression
            boolean isCharacter = item.getExpression().getExpressionType() == 3;
            String sqlSortDirectionString = sqlSortDirection.writeSQL();
            // An empty direction string blocks the PUT wrapping even for a formatted character
            // column.
            boolean hasSortDirection = sqlSortDirectionString.length() > 0;
            // Items for which isPUTFunctionApplicable holds keep their existing text with the
            // direction appended, so the format branch is reached only for the others.
            if (isPUTFunctionApplicable(item)) {
                strColumn.append(oldStrColumn).append(sqlSortDirectionString);
            } else if (isCharacter && isFormatted && hasSortDirection) {
                // Sort formatted character columns by their formatted value
                String putSql = GenerationUtil
                        .generatePut(item.getBusinessModel(), oldStrColumn,
                                format);
                strColumn.append(putSql).append(sqlSortDirectionString);
            } else {
                strColumn.append(oldStrColumn).append(sqlSortDirectionString);
            }
        }
        // The buffer is written back in every case, including when no sort direction component was
        // produced and the buffer is still empty.
        setStrColumn(strColumn.toString());
    }

}
