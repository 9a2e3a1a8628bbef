/*
 * Declares a business query that can be copied, nested under a parent selection, examined for its
 * effective join path and rules, and written out as XML. Selected items can be fetched by role and
 * inserted at an index. The reason lists say why a selection cannot be saved or used.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import java.util.List;
import org.w3c.dom.Element;

/**
 * A business query over an information map or another data selection.
 */
public interface DataSelection extends BusinessQuery {

    DataSelection copy() throws MetadataException;

    List getEffectiveJoinPath() throws MetadataException;

    List getEffectiveRules(Class type);

    String getEmptyDataFormat();

    DataSelection getParentDataSelection();

    List getReasonsNotPersistable();

    List getReasonsUnusable();

    List getRelevantRules(Class type);

    List getResources(Class resourceClass, int flags);

    String retrieveStrategyClassName();

    List getSelectedItems(Role withThisRole) throws MetadataException;

    List getSolveOrderPrecedence();

    List getSortItems();

    StepInterface getStep(int stepNumber, Role stepRole);

    void insertSelectedItemAt(SelectedItem item, int index) throws MetadataException;

    RequiredDataSources newRequiredDataSources() throws MetadataException;

    void removeSelectedItem(SelectedItem item) throws MetadataException;

    void setID(String ID) throws MetadataException;

    void setResultItems(List dataItems) throws MetadataException;

    /**
     * DataSelectionFactory reads selections back only from elements tagged "DataSelection" or
     * "LookThroughDataSelection".
     */
    Element write(Element parentElement) throws MetadataException;
}
