package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.TempLibnameGeneration;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * DataSelectionProcessorAbstract provides the base functionality for
 * subquery processing of a multipledataselection.
 * 
 */
public abstract class DataSelectionProcessorAbstract {
    // The dataSelection of processing
    protected DataSelection _dataSelection;
    
    // Collection of cloned dataselections that represent the subqueried mdss
    protected Collection _dsrqSubqueries = new ArrayList();
    
    // Collection of dataselections that represents all the subqueried mdss
    protected Collection _allSubqueries = new ArrayList();
    
    // Formatting variables for temp table naming during generation of sql
    public static final String TEMP_TABLE_PATTERN = "%MA%";
    /**
     * Arguments are {0} the temp libname, {1} the name counter and {2} options; with libname
     * "work" and counter 3 this gives "work.%MA%3" plus the options text.
     */
    public static final String TEMP_TABLE_TEMPLATE = "{0}." + TEMP_TABLE_PATTERN + "{1}{2}";
    
    // Start name count for temp table naming so that it is always unique
    private int _nameCount = 1;
    /**
     * Post-increment hands out 1, 2, 3, ... in call order, so each generated temp table name gets
     * its own number; synchronized keeps two threads from getting the same value.
     */
    public synchronized int getNameCounter() {
    	return _nameCount++;
    }
    private int _aliasCounter = 0;
    /**
     * Starts at 0, unlike the name counter, and is also synchronized so concurrent callers never
     * share an alias number.
     */
    public synchronized int getAliasCounter() {
    	return _aliasCounter++; 
    }
    
    // Map created to associate the unique temporary table name to the dataselection owner
    private Map _tempTableMap = new HashMap();

    // Generation class instances
    protected TempLibnameGeneration tempLibnameGeneration;
    /**
     * Replaceable through setIndependentExpressionGenerator; callers of the getter see whichever
     * instance was set last.
     */
    protected IndependentExpressionGeneration _independentExpressionGenerator = new IndependentExpressionGeneration();

    // Variablename processing for EG
    private boolean _useValidVarNameAny = false;

    // Constructor
    public DataSelectionProcessorAbstract(DataSelection dataSelection) {
    	 // Created before the data selection is unwrapped and handed this processor, so it must
    	 // not rely on _dataSelection being set at construction time.
    	 tempLibnameGeneration = new TempLibnameGeneration(this);
    	// A CreateTableDataSelection is replaced by the selection it wraps, so all later
    	// processing works on the inner selection.
    	_dataSelection = extractCreateTableDataSelection(dataSelection);
    }
    
    public DataSelection getDataSelection() {
    	return _dataSelection;
    }
    
    /**
     * Delegates to the clone factory; the argument itself is not changed here.
     */
    public DataSelection populateClonedDataSelection(
		DataSelection dataSelection) throws GenerationException
    {
    	return CloneDataSelectionFactory
    	    .createCloneDataSelection(dataSelection);
    }
    
    public Collection getDSRQSubqueries() {
    	return _dsrqSubqueries;
    }
    public Collection getLibnameStatements() {
    	return tempLibnameGeneration.getLibnameStatements();
    }
    /**
     * Subqueries must be populated before temp libnames, since the libname pass runs on the same
     * selection afterwards; a null selection fails here rather than deeper in generation.
     */
    public void populate() throws GenerationException {
        if (_dataSelection == null) {
            throw new GenerationException(
        		    IQDataServicesResourceBundle.getStringResource(
    	                "RelationalDataSelectionProcessor.populate.NoDataSelection.txt"));
        }
        _dsrqSubqueries = populateMultipleDataSelections(_dataSelection);
        tempLibnameGeneration.populateTempLibnames(_dataSelection);
    }

    public boolean isSPDS() {
    	return tempLibnameGeneration.isSPDS();
    }
    public String getSPDSConnectStatement() {
    	return tempLibnameGeneration.getSPDSConnectStatement();
    }
    public boolean isTempTable(DataSelection dataSelection) {
    	return tempLibnameGeneration.isTempTable(dataSelection);
    }
    public String getTempLibname() throws GenerationException {
    	return tempLibnameGeneration.getTempLibname();
    }
    /**
     * Caches one name per data selection, so repeat calls for the same selection return the same
     * name and do not use up counter values.
     */
    public String getTempTableName(DataSelection dataSelection) throws GenerationException {
    	if (!_tempTableMap.containsKey(dataSelection)) {
    		_tempTableMap.put(dataSelection, generateTempTableName(dataSelection));
    	}
    	return (String)_tempTableMap.get(dataSelection);
    }
    
    private String generateTempTableName(DataSelection dataSelection)
			throws GenerationException {
        String tempLibName = tempLibnameGeneration.getTempLibname();
        // Options are always empty here, so {2} adds nothing to the name.
        String options = "";
        Object[] tableNameArgs = {tempLibName, Integer.toString(this.getNameCounter()), options};
        return MessageFormat.format(TEMP_TABLE_TEMPLATE, tableNameArgs);
    }
    
    // BEGIN this section provides functionality to extract and populate all the dataselections
    protected DataSelection extractCreateTableDataSelection(DataSelection dataSelection) {
        // Unwraps only one level; any other selection type, or null, passes through unchanged.
        if (dataSelection instanceof CreateTableDataSelection) {
            dataSelection = ((CreateTableDataSelection)dataSelection).getDataSelection();
        }
        return dataSelection;
    }

    public abstract Collection populateMultipleDataSelections(
            DataSelection dataSelection) throws GenerationException;
    
    // 1 is the SAS language id, 2 the SPDS (SQL) language id
    public int getLanguageID() {
        // Defaults to the SAS language id; switches to the SPDS id only when the temp libname
        // generation reports SPDS.
        int langID = 1;
        if (isSPDS()) { langID = 2; }
        return langID;  	
    }
    public String[] getSQLReservedWords() {
        String[] values = null;
        int langID = getLanguageID();            
        values = GenerationUtil.getReservedWords(langID);
        return values;  	
    }

    public IndependentExpressionGeneration getIndependentExpressionGenerator() {
        return _independentExpressionGenerator;
    }

    public void setIndependentExpressionGenerator(
            IndependentExpressionGeneration independentExpressionGenerator) {
        this._independentExpressionGenerator = independentExpressionGenerator;
    }

    public Collection getAllSubqueries() {
        return _allSubqueries;
    }

    public boolean getUseValidVarNameAny() {
        return _useValidVarNameAny;
    }

    public void setUseValidVarNameAny(boolean useValidVarNameAny) {
        this._useValidVarNameAny = useValidVarNameAny;
    }

    /**
     * Formats an expression and if necessary quotes or isf depending on the
     * language (EG special formatting)
     */
    public String generateIdentifier(String rsid) throws GenerationException {
        return generateIdentifier(rsid, null);
    }
    
    /**
     * Identifiers are escaped when the language rules require it or when the table allows
     * case-sensitive or special-character column names; a null table counts as not requiring
     * quotes.
     */
    public String generateIdentifier(String identifier, Table table) throws GenerationException {
        String id = identifier;
        int langID = getLanguageID();
        boolean mustQuoteTableColumns = false;
        // if langID is the SPDS (SQL) id, ISF does not need to quote
        if (langID != 2) {
            mustQuoteTableColumns = mustQuoteTableColumns(table);
        }
        boolean needsEscaping = mustQuoteTableColumns
                || GenerationUtil.needsEscaping(id, langID);
        if (needsEscaping) {
            id = GenerationUtil.generateEscapedIdentifier(id, langID);
            // Once any non-SPDS identifier is escaped the flag is set and never cleared here, so
            // later generation can emit the matching variable-name handling.
            if (langID != 2)
                setUseValidVarNameAny(true);
        }
        return id;
    }
    
    /**
     * gets whether table could contain column names that need to be quoted
     * @param table to check
     * @return true if table should be quoted
     * @throws GenerationException
     */
    protected boolean mustQuoteTableColumns(Table table) throws GenerationException {
        boolean mustQuoteTableColumns = false;
        // Only DataSourceTableImpl exposes these properties; every other table type, including
        // null, returns false.
        if (table instanceof DataSourceTableImpl) {
            DataSourceTableImpl tableImp = (DataSourceTableImpl) table;
            // The table will have column names with special characters if 
            // special character enabled in table property
            // The table will have column names with case sensitive if case 
            // sensitive enabled in table property
            try {
                if (tableImp.isCaseEnabled() || tableImp.isSpecialCharEnabled()) {
                    // The table will have column names with special characters
                    mustQuoteTableColumns = true;
                }
            } catch (MetadataException e) {
                // Metadata failures reading the table properties are rethrown as generation
                // errors.
                throw new GenerationException(getMessageFormatter("DataSelectionProcessorAbstract.generateQuotedIdentifier.MetadataException.txt"), e);
            }
        }
        return mustQuoteTableColumns;
    }

    public abstract boolean isNeededForPostProcess(DataSelection dataSelection,
            DataItem item, Role role) throws GenerationException;

    protected static String getMessage(String key, Object[] args) {
        return IQDataServicesResourceBundle.getMessageString(key, args);
    }

    protected static MessageFormatter getMessageFormatter(String key) {
        return IQDataServicesResourceBundle.getMessageFormatter(key);
    }

    protected static MessageFormatter getMessageFormatter(String key,
            Object[] args) {
        return IQDataServicesResourceBundle.getMessageFormatter(key, args);
    }
}
