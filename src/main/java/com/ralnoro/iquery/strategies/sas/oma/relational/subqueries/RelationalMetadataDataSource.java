/*
 * Gathers the library allocation statements for a relational query and its subqueries.
 * initializeData must run before getLibraryAllocationStatements. It passes every subquery and the
 * main selection to the parent class once each, so the parent can register the libraries they use.
 * It also records libname statements for target SAS libraries of create-table selections that are
 * not preassigned, and it registers each member selection of a set operation.
 * getLibraryAllocationStatements then merges those statements with the parent's and the
 * processor's, drops duplicates and keeps first-seen order.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The data source that creates the library and symbol references for a
 * relational data query.
 * 
 */
public class RelationalMetadataDataSource extends MetadataDataSource {

    private DataSelectionProcessorAbstract _dataSelectionProcessor;
    /**
     * Filled only by initializeData, with the libname statements of create-table target libraries
     * that are not preassigned.
     */
    private Collection _libnameStatements = new ArrayList();


    /**
     * Creates a new data source with the data selection processor.
     * 
     * @param dataSelectionProcessor The data selection processor.
     */
    public RelationalMetadataDataSource(DataSelectionProcessorAbstract dataSelectionProcessor) {
        _dataSelectionProcessor = dataSelectionProcessor;
    }


    /**
     * Initializes the libraries for the query and subqueries.
     * @throws GenerationException
     */
    public void initializeData() throws MetadataException, GenerationException {
        // A LinkedHashSet makes a selection that is both a subquery and the main selection
        // initialize once, and it keeps subqueries ahead of the main selection.
        Collection dsList = new LinkedHashSet();
        dsList.addAll(_dataSelectionProcessor.getAllSubqueries());
        dsList.add(_dataSelectionProcessor.getDataSelection());
        for (Iterator iter = dsList.iterator(); iter.hasNext();) {
            DataSelection dataSelection = (DataSelection) iter.next();
            super.initializeDataForOneModel(dataSelection);
           
            if (dataSelection instanceof CreateTableDataSelection) {
                CreateTableDataSelection createTableDataSelection = (CreateTableDataSelection) dataSelection;
                RelationalSchema accessingSchema = createTableDataSelection.getRelationalSchemaForCreation();
                // A create-table target must be a SAS library; any other schema type stops
                // generation with a resource message.
                if (!(accessingSchema instanceof SASLibrary)) {
                    throw new GenerationException(IQDataServicesResourceBundle
                            .getStringResource("MetadataDataSource.initializeDataForModel.NonSAS.txt"));
                }
                else {
                    // A preassigned library is already allocated, so no libname statement is
                    // recorded for it.
                    if (!((SASLibrary)accessingSchema).isPreassigned()) {
                        _libnameStatements.add(((SASLibrary)accessingSchema).getLibnameStatement());
                    }
                }
            }
            else if (dataSelection instanceof SetOperationDataSelection) { // sets operation
                SetOperationDataSelection setOperationDataSelection = (SetOperationDataSelection) dataSelection;
                List setSelections = setOperationDataSelection.getDataSelections();
                // The loop above does not reach set-operation members by themselves, so each
                // member is initialized here as well.
                for (Iterator iterator = setSelections.iterator(); iterator.hasNext();) {
                    DataSelection setSelection = (DataSelection) iterator.next();
                    super.initializeDataForOneModel(setSelection);
                }
            }
        }
    }
    
    /**
     * Returns the libname and symbol statements for the query or subquery.
     * 
     * @see com.ralnoro.iquery.generation2.MetadataDataSource#getLibraryAllocationStatements()
     * @return A list of libname statements.
     */
    public List getLibraryAllocationStatements() throws MetadataException {
        // Identical statement text from more than one source appears once, at the position of its
        // first source: this data source's own statements, then the parent's, then the
        // processor's.
        Collection allocList = new LinkedHashSet();
        allocList.addAll(_libnameStatements);
        allocList.addAll(super.getLibraryAllocationStatements());
        allocList.addAll(_dataSelectionProcessor.getLibnameStatements());
        return new ArrayList(allocList);
    }
    
}
