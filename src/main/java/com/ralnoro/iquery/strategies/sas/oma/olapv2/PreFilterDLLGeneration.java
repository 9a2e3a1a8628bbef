/*
 * Builds MDX parent-filter (prefilter) commands for an OLAP data selection and sends them to, and
 * later withdraws them from, an MDX session. Call setOLAPValues before applyFilter, because filter
 * generation reads its filter list, labels and totals from that OLAPValues. applyFilter stores the
 * model and calls generateFullFilterMDX, which turns each distinct filtered data item into one ADD
 * body and one REMOVE body. applyFilter then sends every ADD command, and removeFilter later sends
 * every REMOVE command and clears the lists. Member filters and time filters go through
 * generateFilterExpression, which may wrap them with totals, negation, prompt tuples or time
 * descendants.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.CommandFlag;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberTuple;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class will build the parent filters for OLAP queries in MDX
 */
public class PreFilterDLLGeneration {

    // Constants
    private static final String PREFILTER_PREFIX = " FILTERED_TOTAL ";
    // Output of the query
    private StringBuilder _FILTERADDClause = new StringBuilder();
    /**
     * One ADD command body per distinct filtered data item, in filter-list order; applyFilter
     * prefixes each with the FILTERED_TOTAL ADD keywords.
     */
    private List _filterMDXList = new ArrayList();
    /**
     * REMOVE command bodies built alongside the ADD bodies, so each added filter has a matching
     * remove; removeFilter drains this list and then clears it.
     */
    private List _filterRemoveList = new ArrayList();
    // Input required for generation
    private DataSelection _model;
    /**
     * Source of the filter list, prefilter labels, dimension and unique names and total labels; it
     * must be set before applyFilter runs.
     */
    private OLAPValues _olapValues;
    /**
     * Labels of data items whose filters were resolved from prompt answers, refilled on each
     * generation and exposed by getPromptList.
     */
    private List _promptedDataItems = new ArrayList();

    /**
     * Build the filter MDX from the model in the OlapValues on the remote SAS
     * server. Apply it to the OLAP server.
     * 
     * Generate the filters. Apply the filters to the OLAP cube using the filter
     * session.
     * 
     * @param remoteSASServer
     * @param model
     * @throws GenerationException
     */

    public void applyFilter(ISession remoteSASServer, BusinessModel model)
            throws GenerationException {
        // Only a DataSelection carries the cube connection data; any other model is logged and
        // rejected with a GenerationException.
        if (model instanceof DataSelection) {
            _model = (DataSelection) model;
            // The cube name is bracketed and padded with spaces, for example " [Sales] ", so it
            // can be joined directly to the prefilter label in each clause.
            StringBuffer olapCubeNameUniqueStr = new StringBuffer(" [");
            olapCubeNameUniqueStr.append(OLAPConnectionInfoUtil
                    .getCubeName(_model));
            olapCubeNameUniqueStr.append("] ");
            String cubeName = olapCubeNameUniqueStr.toString();
            // Generation fills the ADD, REMOVE and summary buffers before anything is sent, so a
            // generation error leaves the server untouched.
            generateFullFilterMDX(cubeName);
            // The summary buffer stays empty when no filter was generated, and in that case no
            // session is needed and nothing is sent.
            if (_FILTERADDClause.length() > 0) { // filter MDX Exists
                // A session is required only once there is MDX to send, so a null session fails
                // here rather than at the first command.
                if (remoteSASServer == null) {
                    GenerationException ee = new GenerationException(
                            IQDataServicesResourceBundle
                                    .getStringResource("OLAPConnectionInfoUtilBadISession.txt"));
                    throw ee;
                }
                // With cube Sales, label L and filter MDX M, each command reads " FILTERED_TOTAL
                // ADD " followed by a newline, " [Sales] L '{ M} '".
                Iterator mdxIterator = _filterMDXList.iterator();
                while (mdxIterator.hasNext()) { // add each filter MDX to the
                    // server
                    StringBuffer buildString = new StringBuffer(
                            PREFILTER_PREFIX + " ADD ");
                    buildString.append(mdxIterator.next().toString());
                    String mdxQuery = buildString.toString();
                    // The session object is the lock, so other code that also synchronizes on it
                    // cannot interleave commands with this ADD and its debug trace.
                    synchronized (remoteSASServer) {
                        try {
                            remoteSASServer.MDXCommand(mdxQuery,
                                    CommandFlag.CommandFlagExecute);
                            MDXGenerationUtil
                                    .applyDebugStatement(
                                            new StringBuffer(
                                                    "Added parent filter:").append(
                                                    mdxQuery).toString(),
                                            this.getClass());
                        } catch (GenericError ge) {
                            // The first failed ADD stops the loop. Filters sent before it stay on
                            // the server, and the remove list still holds entries for every
                            // generated filter.
                            Logger.error(buildString.toString(), this);
                            GenerationException ee = new GenerationException(
                                    ge,
                                    IQDataServicesResourceBundle
                                            .getStringResource("PreFilterDLLGenerationAddFilter.txt"));
                            throw ee;
                        }
                    }
                }
            }
        } else {
            // A non-DataSelection model has no cube to filter, so the model text is logged before
            // the exception is raised.
            Logger.error(model.toString(), this);
            GenerationException ee = new GenerationException(
                    IQDataServicesResourceBundle
                            .getStringResource("PreFilterDLLBadModel.txt"));
            throw ee;
        }
    }

    /**
     * Builds the Wrapped Prompted Item
     * 
     * @param promptAnswersList
     * @param member
     * @return the comma separated MDX of the prompted tuples
     * @throws GenerationException
     */
    private String buildWrappedPromptMember(List promptAnswersList,
            MemberFilterExpression member) throws GenerationException {
        // Passed to buildResultSet together with the prompt answers, and then used by
        // getFilterTupleList to pick the tuples out of the data set.
        List filterTupleNameList = new ArrayList();
        OLAPDataSet olapDataSet = null;
        StringBuilder MDXExpression = new StringBuilder();
        GenerationException ge = null;
        try {
            // Runs a query for the prompt answers against the business model; the data set it
            // returns is closed in the finally block whatever the outcome.
            olapDataSet = MDXGenerationUtil.buildResultSet(promptAnswersList,
                    _model.getBusinessModel(), filterTupleNameList);
            // A null data set means the prompt answers could not be resolved, so generation stops
            // with an error.
            if (olapDataSet == null) {
                Object[] msgArgs = new Object[1];
                msgArgs[0] = IQDataServicesResourceBundle
                        .getStringResource("MDXGenerationUtilNoOLAPDataSet.txt");
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
                        msgArgs);
                Logger.error(member.toString(), this);
                ge = new GenerationException(msF);
                throw ge;
            }
            OLAPServerUtilities olapServerUtil = OLAPServerUtilities
                    .getInstance();
            // The boolean argument is passed as true; the tuples returned here become the
            // comma-separated member list of the filter.
            List tupleList = olapServerUtil.getFilterTupleList(olapDataSet,
                    filterTupleNameList, true);
            Iterator tupleIterator = tupleList.iterator();
            // An empty tuple list would produce an empty set in the filter, so it is reported as
            // an error together with the query text.
            if (!tupleIterator.hasNext()) {
                Object[] msgArgs = new Object[1];
                msgArgs[0] = IQDataServicesResourceBundle
                        .getStringResource("MemberFilterNoTuplesPrompts.txt");
                Logger.error(olapDataSet.getQueryStatement(), this);
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
                        msgArgs);
                ge = new GenerationException(msF);
                throw ge;
            }
            // The compared item is needed to record which data item was prompted; without it the
            // prompt cannot be linked to a hierarchy.
            Object whatToCompareItem = member.getWhatToCompare();
            if (whatToCompareItem == null) {
                Object[] msgArgs = new Object[1];
                msgArgs[0] = IQDataServicesResourceBundle
                        .getStringResource("MemberFilterNoWhatToCompare.txt");
                Logger.error(olapDataSet.getQueryStatement(), this);
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
                        msgArgs);
                ge = new GenerationException(msF);
                throw ge;
            }
            // Only DataItem targets are recorded. The level root comes from the ancestor that the
            // singleton utility kept from the getFilterTupleList call above, so this must run
            // after that call.
            if (whatToCompareItem instanceof DataItem) {
                String unqiueDataItemName = ((DataItem) whatToCompareItem)
                        .getLabel();
                _promptedDataItems.add(unqiueDataItemName);
                // Stores the prompted root in OLAPValues, shared state that later generation can
                // read for this data item.
                _olapValues
                        .setPromptMemberLevelRoot(unqiueDataItemName,
                                olapServerUtil.getFilterTupleAncestor());
            }
            Object objectMember;
            while (tupleIterator.hasNext()) {
                objectMember = tupleIterator.next();
                MemberTuple element = (MemberTuple) objectMember;
                String valueString = element.getName();
                MDXGenerationUtil.applyDebugStatement(new StringBuffer(
                        "Prompted tuple name: ").append(valueString).toString(),
                        this.getClass());
                // Orphan repair happens only when the server reported orphaned member names and
                // the expression asks for orphans to be fixed. The repair text is appended before
                // the tuple value.
                if (olapServerUtil.isFilterMemberNamesOrphaned()
                        && member.isOrphanMembersInFilterFixed()) {
                    MDXExpression.append(MDXGenerationUtil
                            .fixOrphanFilterMember(element));
                }
                // Each tuple name is rewritten with its filter attributes before it is appended,
                // so the debug line below shows the final value.
                valueString = MDXGenerationUtil.applyFilterAttributes(
                        valueString, element);
                MDXGenerationUtil.applyDebugStatement(new StringBuffer(
                        "Actual value entered").append(valueString).toString(),
                        this.getClass());
                MDXExpression.append(valueString);
                // A comma goes between tuples but not after the last one; tuples A and B give
                // "A,B".
                if (tupleIterator.hasNext()) {
                    MDXExpression.append(",");
                }
            }
        } catch (MetadataException ge2) {
            Object[] msgArgs = new Object[1];
            msgArgs[0] = IQMetadataResourceBundle
                    .getStringResource("MDXGenerationUtilMetaEStr.txt");
            Logger.error(MDXExpression.toString(), this);
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
            ge = new GenerationException(ge2, msF.toString());
            throw ge;
        } catch (OLAPException oe) {
            Object[] msgArgs = new Object[1];
            msgArgs[0] = IQMetadataResourceBundle
                    .getStringResource("MemberFitlerExpressionGenerationExcp.txt");
            Logger.error(MDXExpression.toString(), this);
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
            ge = new GenerationException(oe, msF.toString());
            throw ge;
        } finally {
            // A failure to close the data set is logged at debug level and swallowed, so it never
            // hides the result or the original exception.
            try {
                if (olapDataSet != null) {
                    olapDataSet.close();
                }
            } catch (OLAPException oe) {
                Logger.debug(new StringBuffer(
                        "Error while closing the OlapDataSet, just continue: ")
                        .append(oe.getLocalizedMessage()).toString(), this);
            }
        }
        return MDXExpression.toString();
    }

    /**
     * Applies *ALL Filter <br>
     * 
     * @param filterExpression
     * @param mdx
     * @return the MDX, prefixed with the ALL total label when a total applies
     */
    private String generateAllForTotals(ExpressionInterface filterExpression,
            String mdx) {
        // The input MDX is returned unchanged unless a total applies to this filter.
        String returnValue = mdx;
        // When OLAPValues reports a total for this filter, the All-total label is put in front of
        // the set. With total label T and MDX M the result is "T, M".
        if (_olapValues.doesFilterDDLHaveTotal(filterExpression)) {
            StringBuilder wrapperWithTotal = new StringBuilder();
            // Only member, time and time-range expressions get the prefix; other expressions with
            // a total keep the plain MDX.
            if (filterExpression instanceof MemberFilterExpression
                    || filterExpression instanceof TimeFilterExpression
                    || filterExpression instanceof TimeRangeFilterExpression) {
                wrapperWithTotal.append(
                        _olapValues.getAllTotalLabelForDDL(filterExpression))
                        .append(", ").append(mdx);
                returnValue = wrapperWithTotal.toString();
                Object[] msgArgs = new Object[2];
                msgArgs[0] = "Total is applied and therefore, ALL is added to string: ";
                msgArgs[1] = wrapperWithTotal.toString();
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
                MDXGenerationUtil.applyDebugStatement(msF.toString(), this
                        .getClass());
            }
        }
        return returnValue;
    }

    /**
     * 
     * Generates the Filter MDX expression <br>
     * 
     * @param filterExpression
     * @param mdx
     * @return the filter MDX expression
     * @throws GenerationException
     */
    private String generateFilterExpression(
            ExpressionInterface filterExpression, String mdx)
            throws GenerationException {
        // The expression text is kept for the debug traces that each branch writes.
        String logInfo = filterExpression.toString();
        String returnValue = mdx;

        boolean isNegated = false;
        DataItem whatToCompare = null;
        String root = null;
        // Root, negation and compared item are read from the three expression families. The time
        // branches below use them to decide on the descendants wrapping.
        if (filterExpression instanceof MemberFilterExpression
                || filterExpression instanceof TimeFilterExpression
                || filterExpression instanceof TimeRangeFilterExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, this.getClass());
            if (filterExpression instanceof MemberFilterExpression) {
                MemberFilterExpression mfe = (MemberFilterExpression) filterExpression;
                root = mfe.getMemberLevelRoot();
                isNegated = mfe.isNegated();
                Object whatToCompareObject = mfe.getWhatToCompare();
                if (whatToCompareObject instanceof DataItem)
                    whatToCompare = (DataItem) whatToCompareObject;
            } else if (filterExpression instanceof TimeFilterExpression) {
                TimeFilterExpression tme = (TimeFilterExpression) filterExpression;
                isNegated = tme.isNegated();
                root = tme.getMemberLevelRoot();
                Object whatToCompareObject = tme.getWhatToCompare();
                if (whatToCompareObject instanceof DataItem)
                    whatToCompare = (DataItem) whatToCompareObject;
            } else if (filterExpression instanceof TimeRangeFilterExpression) {
                TimeRangeFilterExpression tre = (TimeRangeFilterExpression) filterExpression;
                isNegated = tre.isNegated();
                root = tre.getMemberLevelRoot();
                Object whatToCompareObject = tre.getWhatToCompare();
                if (whatToCompareObject instanceof DataItem)
                    whatToCompare = (DataItem) whatToCompareObject;
            }
            // A negated filter on a DataItem turns the member definition into an EXCEPT over the
            // descendants of the dimension's default member united with the original set. Only the
            // member-filter path below takes this rewritten MDX.
            if (isNegated && whatToCompare != null) {
                String dimName = (String) _olapValues.getOLAPValue(
                        whatToCompare, OLAPItemType.DIMNAME);
                StringBuilder exceptBuilder = new StringBuilder(900);
                // The builder is pre-sized for the fixed EXCEPT and UNION text plus the member
                // definition.
                exceptBuilder.append("EXCEPT({UNION(  {DESCENDANTS (  [")
                        .append(dimName)
                        .append("].DEFAULTMEMBER)}, {")
                        .append(MDXGenerationUtil.NEWLINE)
                        .append(mdx)
                        .append("} )   }")
                        .append(MDXGenerationUtil.NEWLINE);
                mdx = exceptBuilder.toString();
            }

        }
        // Starts empty so that an empty MemberFilter or prompt result leads to an empty return,
        // not the raw member definition.
        String filterExpressionString = "";
        if (filterExpression instanceof MemberFilterExpression) {

            // Get resources
            if (((MemberFilterExpression) filterExpression).getResources(
                    Prompt.class, 65535).size() > 0) {
                // then the expression contains prompts
                List promptList = new ArrayList();
                // MemberFilter fills promptList with the prompt answers it finds in the
                // expression.
                String memberFilterString = MemberFilter
                        .getMDXExpression(_model, mdx,
                                (MemberFilterExpression) filterExpression,
                                promptList);
                // When prompt answers exist, the tuples resolved from them replace the
                // MemberFilter output entirely; otherwise the MemberFilter string is used as it
                // is.
                if (promptList.size() > 0) {
                    filterExpressionString = buildWrappedPromptMember(
                            promptList,
                            (MemberFilterExpression) filterExpression);
                } else {
                    filterExpressionString = memberFilterString;
                }
            } // end prompt resources check
            else {
                // Without prompts, the three-argument form builds the member filter directly from
                // the model and the possibly negated member definition.
                filterExpressionString = MemberFilter.getMDXExpression(_model,
                        mdx, (MemberFilterExpression) filterExpression);
            }
            // Totals are added only on the member-filter path; the time branches never call this.
            String temp = generateAllForTotals(filterExpression,
                    filterExpressionString);
            // generateAllForTotals returns either its input or a longer string, so this check
            // keeps the current value when the result is null or empty.
            if (temp != null && temp.length() > 0)
                filterExpressionString = temp;
            returnValue = filterExpressionString;
        } else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, this.getClass());
            // Time generators work only from the expression and model and do not use the member
            // definition or its negated form.
            returnValue = TimeFirstLastPeriodsFilter.getMDXExpression(
                    (TimeFilterFirstLastPeriodsExpression) filterExpression,
                    _model);
            // Each time result may be widened with the descendants of the current hierarchy member
            // below the root level, unless the filter is negated.
            returnValue = applyTimeDescendants(returnValue, isNegated,
                    whatToCompare, root);
        } else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, this.getClass());
            returnValue = TimeNParallelPeriodsFilter.getMDXExpression(
                    (TimeFilterNParallelPeriodsExpression) filterExpression,
                    _model);
            returnValue = applyTimeDescendants(returnValue, isNegated,
                    whatToCompare, root);
        } else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, this.getClass());
            returnValue = TimeNPeriodsFilter.getMDXExpression(
                    (TimeFilterNPeriodsExpression) filterExpression, _model);
            returnValue = applyTimeDescendants(returnValue, isNegated,
                    whatToCompare, root);
        }

        else if (filterExpression instanceof TimeRangeFilterExpression) {
            MDXGenerationUtil.applyDebugStatement(logInfo, this.getClass());
            returnValue = TimeRangeFilter.getMDXExpression(
                    (TimeRangeFilterExpression) filterExpression, _model);
            returnValue = applyTimeDescendants(returnValue, isNegated,
                    whatToCompare, root);
        } else {
            // Any expression type matching none of the branches above cannot become a prefilter,
            // so generation fails here.
            Object[] msgArgs = new Object[1];
            msgArgs[0] = IQDataServicesResourceBundle
                    .getStringResource("PreFilterDLLGenerationBadFilter.txt");
            Logger.error(filterExpression.toString(), this);
            ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
            GenerationException ee = new GenerationException(msF);
            throw ee;
        }
        // Every branch result passes through repairQuotes before return, because the caller puts
        // it between single quotes in the ADD clause.
        returnValue = MDXGenerationUtil.repairQuotes(returnValue);
        return returnValue;
    }

    /**
     * Apply the time descendants to the filter
     * 
     * @param MDXExpression
     * @param isNegate
     * @param whatToCompare
     * @param root
     * @return the expression, wrapped with the descendants when applicable
     */
    private String applyTimeDescendants(String MDXExpression, boolean isNegate,
            DataItem whatToCompare, String root) {
        // The expression is returned unchanged when there is no root, no DataItem, or the filter
        // is negated.
        String returnValue = MDXExpression;
        // wrap expression in:
        // UNION({expression},{Descendants(hierarchy.currentMember, root, AFTER)})
        if (root != null && whatToCompare != null && !isNegate) {
            // Wrapping joins the time set with all descendants of the hierarchy's current member
            // after the root level, so lower levels stay visible.
            StringBuilder wrapperDescendent = new StringBuilder();
            String dimName = (String) _olapValues.getOLAPValue(whatToCompare,
                    OLAPItemType.UNIQUENAME);
            // The hierarchy is the unique name cut at its last dot, so "[Time].[Time].[Year]"
            // gives "[Time].[Time]". A name without a dot makes substring(0, -1) throw
            // StringIndexOutOfBoundsException.
            String hierarchyName = dimName.substring(0,
                    dimName.lastIndexOf("."));
            // For expression E and root R the result is a newline followed by
            // "UNION({E},{Descendants([Time].[Time].currentMember,R,AFTER)})".
            wrapperDescendent.append(MDXGenerationUtil.NEWLINE)
                    .append("UNION({")
                    .append(MDXExpression)
                    .append("},{Descendants(")
                    .append(hierarchyName)
                    .append(".currentMember,")
                    .append(root)
                    .append(",")
                    .append("AFTER)})");
            returnValue = wrapperDescendent.toString();
        }
        return returnValue;
    }

    /**
     * Gets the Prompted List
     * 
     * @return the List of Data Items that are prompted. This is returned.
     */
    public List getPromptList() {
        // Returns the internal list itself, which the next generation clears and refills.
        return _promptedDataItems;
    }

    /**
     * This will generate the Full Filter MDX String <br>
     * 
     * @param cubequery
     * @throws GenerationException
     */
    private void generateFullFilterMDX(String cubequery)
            throws GenerationException {
        // An empty filter list returns before the lists and summary are cleared, so entries from
        // an earlier generation remain.
        Iterator filterInterator = _olapValues.getFilterListForDDL()
                .iterator();
        if (!filterInterator.hasNext())
            return; // no iterator list
        // Vars
        List dataItemFilter = new ArrayList();
        // Init the filter lists
        _filterMDXList.clear();
        // State is reset only once at least one filter exists, so the ADD, REMOVE and prompt lists
        // describe only this run.
        _filterRemoveList.clear();
        _FILTERADDClause.delete(0, _FILTERADDClause.length());
        _promptedDataItems.clear();
        // Each FilterItem is resolved to its DataItem, and an unknown ID is wrapped into a
        // GenerationException that keeps the cause.
        while (filterInterator.hasNext()) {
            FilterItem filter = (FilterItem) filterInterator.next();
            DataItem filterDataItem = null;
            try {
                filterDataItem = _olapValues.getDataItemForDDLFilter(filter
                        .getID());
            } catch (InvalidIDException ie) {
                Object[] msgArgs = new Object[1];
                msgArgs[0] = IQDataServicesResourceBundle
                        .getStringResource("OLAPValuesBadId.txt");
                Logger.error(filter.toString(), this);
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
                        msgArgs);
                GenerationException e = new GenerationException(ie, msF
                        .toString());
                throw e;
            }
            // Only the first filter seen for a data item becomes a parent filter; later filters on
            // the same item are skipped.
            if (dataItemFilter.contains(filterDataItem))
                continue; // each data item needs only 1 parent filter entry
            // A data item with an empty prefilter label ends the whole method, keeping the filters
            // already built and skipping the rest.
            String preFilterLabel = _olapValues.getOLAPValue(filterDataItem,
                    OLAPItemType.PREFILTERLABEL).toString();
            if (preFilterLabel == null)
                return;
            if (preFilterLabel.length() == 0)
                return;
            // The member definition of the data item is the base set that generateFilterExpression
            // filters, negates or replaces.
            String mdxValue = this.generateFilterExpression(
                    filter.getExpression(), MDXGenerationUtil
                            .buildMembersDefinition(filterDataItem,
                                    _olapValues, _model));
            StringBuilder filterClause = new StringBuilder();
            // The filter MDX goes inside braces and single quotes after the cube and label, for
            // example " [Sales] L '{ M} '".
            filterClause.append(MDXGenerationUtil.NEWLINE)
                    .append(cubequery)
                    .append(preFilterLabel)
                    .append(" '")
                    .append("{ ")
                    .append(mdxValue).append("} ").append("'");
            _filterMDXList.add(filterClause.toString());
            // The summary text is for display through getPreFilterClause, and applyFilter also
            // uses its length as the has-filters test.
            _FILTERADDClause.append(MDXGenerationUtil.NEWLINE)
                    .append("     ").append(" for Hierarchy: ").append(
                            "     ").append(preFilterLabel).append(
                            " are filtered by: ").append("     ").append(
                            mdxValue);
            StringBuilder filterRemoveClause = new StringBuilder();
            // A remove needs only the cube and the label, followed by a newline.
            filterRemoveClause.append(cubequery).append(preFilterLabel)
                    .append(MDXGenerationUtil.NEWLINE);
            _filterRemoveList.add(filterRemoveClause.toString());
            // Recorded after a successful build, so a failed item throws before it can block later
            // duplicates.
            dataItemFilter.add(filterDataItem);
        } // while
    } // end method

    /**
     * Get the OLAPValues structure to be used
     * 
     * @return the OLAPValues
     */
    public OLAPValues getOLAPValues() {
        // Returns the same OLAPValues instance that was set, including the prompt roots written
        // during generation.
        return _olapValues;
    }

    /**
     * Gets the Filter ADD Clause
     * 
     * @return the Filter Clause ADD
     */
    public String getPreFilterClause() {
        // Empty before generation and after removeFilter; otherwise one summary line per applied
        // hierarchy.
        return _FILTERADDClause.toString();
    }

    /**
     * Sends " FILTERED_TOTAL  REMOVE " plus each stored remove body, then empties both lists.
     * remoteSASServer must be non-null because the method synchronizes on it.
     */
    public void removeFilter(ISession remoteSASServer)
            throws GenerationException {
        // The summary is reset first, so getPreFilterClause is empty even if a REMOVE later fails.
        _FILTERADDClause.delete(0, _FILTERADDClause.length()); // reset the
        // clause
        if (_filterRemoveList == null) { // there are no filters, end the method
            MDXGenerationUtil.applyDebugStatement(
                    "The parent filter remove list was empty. ", this
                            .getClass());
            return;
        }
        // With cube Sales and label L the command is " FILTERED_TOTAL  REMOVE  [Sales] L" followed
        // by a newline.
        Iterator mdxIterator = _filterRemoveList.iterator();
        while (mdxIterator.hasNext()) { // each filter needs remove statement
            StringBuffer buildString = new StringBuffer(PREFILTER_PREFIX
                    + " REMOVE ");
            buildString.append(mdxIterator.next().toString());
            String mdxQuery = buildString.toString();
            // Now, remove the filter
            try {
                // Only the command itself is inside the lock here, unlike applyFilter, which also
                // holds the lock while writing its debug trace.
                synchronized (remoteSASServer) {
                    remoteSASServer.MDXCommand(mdxQuery,
                            CommandFlag.CommandFlagExecute);
                }
                MDXGenerationUtil.applyDebugStatement(new StringBuffer(
                        "Filter removed: ").append(mdxQuery).toString(), this
                        .getClass());
            } catch (GenericError ge) {
                // A failed REMOVE stops the loop before the lists are cleared, so calling again
                // resends every REMOVE, including those that already succeeded.
                Object[] msgArgs = new Object[1];
                msgArgs[0] = IQDataServicesResourceBundle
                        .getStringResource("PreFilterDLLGenerationRemoveFilter.txt");
                Logger.error(buildString.toString(), this);
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2,
                        msgArgs);
                throw new GenerationException(ge, msF.toString());
            }
        }
        // The lists are cleared only after every REMOVE succeeded, so a second call sends nothing.
        _filterRemoveList.clear();
        if (_filterMDXList != null)
            _filterMDXList.clear();
    }

    /**
     * Set the OLAP Values for the pre-filter class
     * 
     * @param olapVals
     */
    public void setOLAPValues(OLAPValues olapVals) {
        // Must be called before applyFilter; the same instance is read during generation and
        // updated with prompt roots.
        _olapValues = olapVals;
    }
}
