/*
 * Builds one set-operation query text from its member selections. prepareSQL creates a child
 * component for each member selection through the SQL factory, gives it this component's processor
 * and prepares it. writeSQL then joins the members' SQL with the operator. prepareSQL must run
 * before writeSQL, because writeSQL reads only the prepared members.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The query of a set operation: the queries of its data selections combined by
 * UNION, UNION ALL, INTERSECT or EXCEPT.
 */
public class SQLSASSetOperation extends SQLComponentAbstract {

    private List _members = new ArrayList();

    public void prepareSQL() throws GenerationException {
        // Clearing first lets prepareSQL run again without repeating members from an earlier call.
        _members.clear();
        List selections = ((SetOperationDataSelection) _dataSelection).getDataSelections();
        for (Iterator it = selections.iterator(); it.hasNext();) {
            SQLComponentAbstract member = getSQLFactory().createSQLChildComposite((DataSelection) it.next());
            // The child gets the processor before its own prepareSQL runs, so its generation can
            // use the same processor as this component.
            member.setDataSelectionProcessor(getDataSelectionProcessor());
            member.prepareSQL();
            _members.add(member);
        }
    }

    public String writeSQL() {
        SetOperationType type = ((SetOperationDataSelection) _dataSelection).getSetOperation();
        // A null operation type defaults to UNION. Otherwise underscores in the persistent form
        // become spaces, so a form of UNION_ALL would give "UNION ALL". Newlines put the operator
        // on its own line.
        String operator = "\n" + (type == null ? "UNION" : type.getPersistentForm().replace('_', ' ')) + "\n";
        StringBuffer sql = new StringBuffer();
        for (Iterator it = _members.iterator(); it.hasNext();) {
            sql.append(((SQLComponentAbstract) it.next()).writeSQL());
            // The operator goes only between members, so three members get two operators. With no
            // members the result is "".
            if (it.hasNext()) {
                sql.append(operator);
            }
        }
        return sql.toString();
    }
}
