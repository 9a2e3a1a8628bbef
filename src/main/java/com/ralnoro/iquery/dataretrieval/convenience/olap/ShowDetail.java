/*
 * Builds and runs MDX DRILLTHROUGH queries that return the detail records behind a selected OLAP
 * cell, handing them back as a flat JDBC ResultSet. The tuple-element entry point gets the model's
 * business query and axes, collects the total and subtotal members of each dimension, and maps
 * every dimension to a member set through getMemberElementMap. getQuery nests those sets in
 * CROSSJOIN calls, and applyAxisFilter may wrap the result in a Filter or rank expression.
 * getFlatResultSet then runs the text. A second entry point builds the query straight from unique
 * names the caller supplies, and isShowDetailValid gates total cells through two system
 * properties; every member is static and keeps no state between calls.
 */
package com.ralnoro.iquery.dataretrieval.convenience.olap;

import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.BusinessQueryProviderInterface;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryTotalModeType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPServerUtilities;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.storage.flattened.sasmdx.FlattenResultSet;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShowDetail {
    /**
     * Shared prefix of the two system property names below; each full property name is this prefix
     * followed by its own suffix.
     */
    private static final String DESIRED_PREFIX = "SASQueryServices.";

    /**
     * Format codes handed unchanged to the FlattenResultSet constructor to pick raw values,
     * formatted values or both, each with a NOEMPTY variant; the three-argument getDetailData
     * accepts exactly these six ints and rejects any other value with IllegalArgumentException
     * before building a query.
     */
    public static final int FORMAT_FORMATTED = 1;
    public static final int FORMAT_FORMATTEDNOEMPTY = 4;
    public static final int FORMAT_RAW = 0;
    public static final int FORMAT_RAWANDFORMATTED = 2;
    public static final int FORMAT_RAWANDFORMATTEDNOEMPTY = 5;
    public static final int FORMAT_RAWNOEMPTY = 3;

    /**
     * Property names read by isShowDetailValid through System.getProperty; a value whose
     * upper-cased form starts with Y or T counts as on, so "yes", "True" and "t" all enable it,
     * while an unset property or a value such as "No" or "1" leaves it off.
     */
    public static final String PROPERTY_ACTIVATE_SHOWDETAIL_ALWAYS_ON_TOTAL_CELL = DESIRED_PREFIX + "ShowDetailAlwaysOnTotalCell";
    public static final String PROPERTY_ACTIVATE_SHOWDETAIL_SELECTIVE_ON_TOTAL_CELL = DESIRED_PREFIX + "ShowDetailSelectiveOnTotalCell";

    /**
     * Returns the member-set text unchanged unless a total or subtotal is selected in
     * visual-totals mode; in that case the first ROW step that is a data-based or rank filter, or
     * failing that the first such COLUMN step, decides the wrapping. A grand total with any step
     * present, a filter operand that is a calculated or time-expression measure, or a
     * GenerationException also leave the set as it is.
     */
    private static String applyAxisFilter(TupleElementInterface[] tupleElems, 
            BusinessQuery bq, 
            StringBuilder query, 
            MetadataInterface metaI) {
        try {
            // Without a selected total or subtotal, none of the step handling below runs and the
            // plain set text is returned at the end.
            if (isTotalSelected(tupleElems, bq)) {
                Iterator rowFilter = bq.getSteps(Role.ROW).iterator();
                Iterator colFilter = bq.getSteps(Role.COLUMN).iterator();
                // A grand total under any row or column step skips filtering entirely; for
                // example, a selection whose first and last elements are both TOTAL, with one ROW
                // step, yields the bare CROSSJOIN set.
                if (isGrandTotalSelected(tupleElems)
                        && (rowFilter.hasNext() || colFilter.hasNext())) {
                    return query.toString();
                }
                // The first step of either filter kind ends the method with its own result, so
                // later steps are never applied; steps of any other type are passed over and the
                // loop continues.
                while (rowFilter.hasNext()) {
                    Object step = rowFilter.next();
                    if (step instanceof BusinessQueryDataBasedFilter) {
                        // Left operands that are time-expression measures or string expressions
                        // cannot be rendered by buildExpression, so the set is returned without
                        // the filter.
                        if (hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(((BusinessQueryDataBasedFilter) step)
                                .getLeftExpression())) {
                            return query.toString();
                        }
                        return getDataBaseMDXExpression((DataSelection) bq,
                                query.toString(),
                                (BusinessQueryDataBasedFilter) step,
                                metaI);
                        
                    } else if (step instanceof BusinessQueryRankFilter) {
                        // The same calculated-measure test is run on the rank qualifiers; a match
                        // returns the unwrapped set instead of a rank expression.
                        if (hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(((BusinessQueryRankFilter) step)
                                .getRankQualifiers())) {
                            return query.toString();
                        }
                        return getRankMDXExpression(query.toString(),
                                (BusinessQueryRankFilter) step,
                                metaI,
                                tupleElems);
                        
                    }
                }
                // COLUMN steps are reached only when no ROW step was a data-based or rank filter,
                // since either kind in the row loop returns directly.
                while (colFilter.hasNext()) {
                    Object step = colFilter.next();
                    if (step instanceof BusinessQueryDataBasedFilter) {
                        if (hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(((BusinessQueryDataBasedFilter) step)
                                .getLeftExpression())) {
                            return query.toString();
                        }
                        return getDataBaseMDXExpression((DataSelection) bq,
                                query.toString(),
                                (BusinessQueryDataBasedFilter) step,
                                metaI);
                        
                    } else if (step instanceof BusinessQueryRankFilter) {
                        if (hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(((BusinessQueryRankFilter) step)
                                .getRankQualifiers())) {
                            return query.toString();
                        }
                        return getRankMDXExpression(query.toString(),
                                (BusinessQueryRankFilter) step,
                                metaI,
                                tupleElems);
                    
                    }
                }
            }
        } catch (GenerationException e) {
            // A failure while building the filter is logged and the set falls through unfiltered,
            // so the drillthrough still runs, just without the axis filter.
            Logger.error(e.getLocalizedMessage(), ShowDetail.class);
        }
        return query.toString();
    }

    /**
     * Renders one filter operand as MDX measure text: a Measure gives its unique name, and a
     * DataItem must have measure structure and wrap either a Measure or a
     * ResourceAwareStringExpression, the latter rendered by getCoreExpression from the item's
     * starting level. Any other operand type, or a DataItem of another structure, throws
     * GenerationException with a resource-bundle message.
     */
    private static String buildExpression(ExpressionInterface expression,
            MetadataInterface metaI) throws GenerationException {
        StringBuffer coreExpression = new StringBuffer();
        if (expression instanceof Measure) {
            String measure = getMeasureExpression((Measure) expression);
            coreExpression.append(measure);
        } else {
            if (!(expression instanceof DataItem)) {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadTypeForDataItem.txt")); //$NON-NLS-1$
            }
            DataItem da = (DataItem) expression;

            // From here the type tests look at what the DataItem wraps, not at the item itself, so
            // a measure item wrapping a Measure takes the branch below.
            expression = da.getExpression();
            StructureOfDataItem struct = da.getStructure();
            if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedDataItemMustBeMeasure.txt")); //$NON-NLS-1$
            }
            if (expression instanceof Measure) {
                String measure = getMeasureExpression((Measure) expression);
                coreExpression.append(measure);
                
            } else if (expression instanceof ResourceAwareStringExpression) {
                // A MetadataException raised while reading the starting level or rendering is
                // rethrown as GenerationException, keeping the original as cause so callers see
                // one exception type.
                try {
                    String expressionString = getCoreExpression(expression, metaI, da.getStartingLevelName());
                    coreExpression.append(expressionString);
                    
                } catch (MetadataException e) {
                    throw new GenerationException(
                            e,
                            e.getLocalizedMessage());
                }
            } else {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getStringResource("BusinessQueryDataBasedBadStringTypeForDataItem.txt")); //$NON-NLS-1$
            }
        }

        return coreExpression.toString();
    }

    /**
     * Renders a metadata expression as MDX text after unwrapping a DataItem: Dimension, Hierarchy
     * and Level become ".MEMBERS" sets through the helpers below, and a Measure becomes its unique
     * name. A string expression becomes the unique names of its referenced resources joined with
     * no separator, recursing into nested data items. Any other type gives an empty string, and
     * metadata failures are logged and give null.
     */
    private static String getCoreExpression(ExpressionInterface expression,
            MetadataInterface metaI, String startingLevel) {
        StringBuffer coreExpression = new StringBuffer();
        try {
            if (expression instanceof DataItem) {
                expression = ((DataItem) expression).getExpression();
            }

            if (expression instanceof Dimension) {
                String dimension = getDimensionExpression((Dimension) expression);
                coreExpression.append(dimension);
                
            } else if (expression instanceof Hierarchy) {
                String hierarchy = getHierarchyExpression((Hierarchy) expression, startingLevel, metaI);
                coreExpression.append(hierarchy);
                
            } else if (expression instanceof Level) {
                String level = getLevelExpression((Level) expression);
                coreExpression.append(level);
                
            } else if (expression instanceof Measure) {
                String measure = getMeasureExpression((Measure) expression);
                coreExpression.append(measure);
                
            } else if (expression instanceof ResourceAwareStringExpression) {
                ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
                Dimension physDimension;
                Hierarchy physHierarchy;
                Level physLevel;
                Measure physMeasure;
                try {
                    // Resources are appended in list order with no separator; for example a level
                    // [Geo].[City] followed by a measure [Measures].[Sales] produces
                    // [Geo].[City][Measures].[Sales].
                    List resources = resourceExp
                            .getResources(
                                    BusinessModelResource.class,
                                    65535);
                    for (int i = 0; i < resources.size(); i++) {
                        BusinessModelResource bmaResource = (BusinessModelResource) resources
                                .get(i);
                        // A nested data item is rendered by a recursive call with its own starting
                        // level, so its text is spliced in where it appears in the list.
                        if (bmaResource instanceof DataItem) {
                            DataItem di = (DataItem) bmaResource;
                            coreExpression.append(getCoreExpression(di, metaI, di
                                    .getStartingLevelName()));
                            
                        } else if (bmaResource instanceof Dimension) {
                            physDimension = (Dimension) bmaResource;
                            String dimName = physDimension.getUniqueName();
                            coreExpression.append(dimName);
                            
                        } else if (bmaResource instanceof Hierarchy) {
                            physHierarchy = (Hierarchy) bmaResource;
                            String hierName = physHierarchy.getUniqueName();
                            coreExpression.append(hierName);
                            
                        } else if (bmaResource instanceof Level) {
                            physLevel = (Level) bmaResource;
                            coreExpression.append(physLevel.getUniqueName());
                            
                        } else if (bmaResource instanceof Measure) {
                            physMeasure = (Measure) bmaResource;
                            coreExpression.append(physMeasure.getUniqueName());
                            // Stopping at the first measure drops every resource listed after it,
                            // including further dimensions or levels.
                            break;
                            // use first found measure.
                        }
                    }
                } catch (MetadataException me) {
                    // A failure while listing the resources returns null at once and discards
                    // whatever text was already appended.
                    Logger.error(me.getLocalizedMessage(), ShowDetail.class);
                    return null;
                }
            }
            // Types that match none of the branches reach here with an empty buffer, so callers
            // get an empty string rather than null.
            return coreExpression.toString();
        } catch (MetadataUnresolvedException mdue) {
            // Unresolved-metadata errors are logged with the plain message and other metadata
            // errors with the localized one; both end in the null return below.
            Logger.error(mdue.getMessage(), ShowDetail.class, mdue);
        } catch (MetadataException me) {
            Logger.error(me.getLocalizedMessage(), ShowDetail.class, me);
        }
        return null;
    }

    /**
     * Wraps the set in MDX Filter(set,(left op right)). For example, set S, a left measure
     * [Measures].[Sales], an operator whose text is >, and a constant 100 give
     * Filter(S,(([Measures].[Sales]) > 100)). Only the first right-hand value is used, and a null
     * operand text returns the incoming set unchanged.
     */
    private static String getDataBaseMDXExpression(DataSelection dataSelection,
            String currentExpression,
            BusinessQueryDataBasedFilter step,
            MetadataInterface metaI) throws GenerationException {
        try {
            StringBuffer MDXExpression = new StringBuffer();
            List memberNames = step.getLeftExpression();
            List memberValues = step.getRightExpression();

            // An empty left or right side throws; applyAxisFilter catches that, logs it, and falls
            // back to the unfiltered set.
            if (memberNames.size() == 0) {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getStringResource("DataBasedFilterNoLeft.txt")); //$NON-NLS-1$
            }
            if (memberValues.size() == 0) {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getStringResource("DataBasedFilterNoRight.txt")); //$NON-NLS-1$
            }
            // start the expression
            MDXExpression.append("Filter(").append(currentExpression).append( //$NON-NLS-1$
                    ",("); //$NON-NLS-1$
            // add left expression
            if (memberNames.size() == 1) {
                Object obj = memberNames.get(0);
                if (obj instanceof StringExpression) {
                    StringExpression memberName = (StringExpression) memberNames.get(0);
                    MDXExpression.append(memberName.getText());
                    
                } else if (obj instanceof ExpressionInterface) {
                    ExpressionInterface da = (ExpressionInterface) memberNames.get(0);
                    String daCore = buildExpression(da, metaI);
                    if (daCore == null) {
                        return currentExpression;
                    }
                    MDXExpression.append("(").append(daCore).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else {
                // Several left operands are listed in one pair of parentheses separated by ", ",
                // so two measures M1 and M2 become (M1, M2) before the operator.
                MDXExpression.append("("); //$NON-NLS-1$
                for (Iterator iterator = memberNames.iterator(); iterator
                        .hasNext();) {
                    Object obj = iterator.next();
                    if (obj instanceof StringExpression) {
                        StringExpression memberName = (StringExpression) obj;
                        MDXExpression.append(memberName.getText());                       
                    } else if (obj instanceof ExpressionInterface) {
                        ExpressionInterface da = (ExpressionInterface) obj;
                        String daCore = buildExpression(da, metaI);
                        if (daCore == null) {
                            return currentExpression;
                        }
                        MDXExpression.append(daCore);
                        
                    }
                    // The separator is added only while more operands remain, so the list never
                    // ends with a trailing comma.
                    if (iterator.hasNext()) {
                        MDXExpression.append(", "); //$NON-NLS-1$
                    }
                }
                MDXExpression.append(")"); //$NON-NLS-1$
            }
            // add operator
            MDXExpression.append(" ").append(step.getOperator().toString()).//$NON-NLS-1$
                    append(" "); //$NON-NLS-1$
            // add value
            ExpressionInterface value = (ExpressionInterface) memberValues.get(0);
            // A string value that references a DataItem is replaced by that item's measure text in
            // parentheses, and nothing is appended when the item is not a measure; a string with
            // no DataItem reference goes in as its literal text.
            if (value instanceof StringExpression) {
                StringExpression s = (StringExpression) value;
                String eo = s.getText();
                // searching for dataItem, dataValue or expression value
                List daList = value.getResources(DataItem.class, 0); 
                if (daList.size() > 0) {
                    DataItem da = (DataItem) daList.get(0);
                    StructureOfDataItem st = da.getStructure();
                    
                    if (st == StructureOfDataItem.STRUCTURE_MEASURE) {
                        String daCore = buildExpression(da, metaI);
                        if (daCore == null) {
                            return currentExpression;
                        }
                        MDXExpression.append("(").append(daCore).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
                        
                    }
                } else {
                    MDXExpression.append(eo);
                    
                }
            } else if (value instanceof ConstantExpression) {
                // Constants are appended through the string form of getValue, so a number such as
                // 100 appears bare.
                MDXExpression.append(((ConstantExpression) value).getValue());
                
            } else {
                // Any other value type is logged with its class name and aborts the filter with an
                // empty GenerationException.
                Logger.error(IQDataServicesResourceBundle
                        .getMessageString(
                                "BusinessQueryDataBasedFilterBadLeftExpression.fmt.txt", //$NON-NLS-1$
                                new Object[] { value.getClass().getName() }),
                        ShowDetail.class);
                throw new GenerationException();
            }
            // Closes both the comparison group opened after the set and the Filter call itself.
            MDXExpression.append("))"); //$NON-NLS-1$
            return MDXExpression.toString();
        } catch (MetadataException ex) {
            // Metadata failures surface as GenerationException with the original as cause, the one
            // type applyAxisFilter handles.
            throw new GenerationException(ex, ex.getMessage());
        }
    }

    /**
     * Builds DRILLTHROUGH SELECT FROM [cube] WHERE (id1, id2, ...) from unique names the caller
     * already has and runs it with FORMAT_FORMATTED. For example cube Sales and ids [Time].[2001]
     * and [Geo].[East] give DRILLTHROUGH SELECT FROM [Sales] WHERE ([Time].[2001], [Geo].[East]).
     * A missing cube name or an empty array throws IllegalStateException, and OLAP or metadata
     * errors are logged with the query and rethrown the same way.
     */
    public static ResultSet getDetailData(OLAPDataSetInterface model,
            String[] uniqueIdentifiers) {
        StringBuilder query = new StringBuilder();
        try {
            String cubeName = OLAPUtilities.getCubeNameFromOLAPModel(model);
            // Both offending values are logged through ArrayMessageFormatter in the model's locale
            // before the exception, so the log shows which check failed.
            if ((null == cubeName) || (0 == uniqueIdentifiers.length)) {
                Object[] msgArgs = {
                        "CubeName == " + cubeName,
                        "UniqueIdentifier size == " + uniqueIdentifiers.length };
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
                Logger.error(msF.getMessage(model.getLocale()), ShowDetail.class);
                IllegalStateException ise = new IllegalStateException(
                        IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailNullException.Message.txt")); //$NON-NLS-1$
                throw ise;
            }

            query = new StringBuilder();

            if (uniqueIdentifiers.length > 0) {
                query.append(
                        "DRILLTHROUGH SELECT FROM ").append( //$NON-NLS-1$
                        "[" + cubeName + "]").append(" WHERE ("); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // The separator is written only between ids, so the WHERE tuple never has a
                // trailing comma.
                for (int i = 0; i < uniqueIdentifiers.length; i++) {
                    query.append(uniqueIdentifiers[i]);
                    if (i < uniqueIdentifiers.length - 1) {
                        query.append(", "); //$NON-NLS-1$
                    }
                }
                query.append(")"); //$NON-NLS-1$
            }

            // getFlatResultSet accepts only an IMDXServer or ISession connection and throws
            // IllegalStateException for anything else.
            return getFlatResultSet(model.getConnection(),
                    query.toString(),
                    FORMAT_FORMATTED);
        } catch (OLAPException se) {
            Logger.error(se.getLocalizedMessage(), ShowDetail.class, se);
            // The query text built so far goes to the debug output, which helps when the failure
            // came from the connection rather than the query.
            MDXGenerationUtil.applyDebugStatement(query.toString(), ShowDetail.class);
            IllegalStateException ise = new IllegalStateException(
                    IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailException.Message.txt"), //$NON-NLS-1$
                    se);
            throw ise;
        } catch (MetadataException se) {
            Logger.error(se.getLocalizedMessage(), ShowDetail.class, se);
            MDXGenerationUtil.applyDebugStatement(query.toString(), ShowDetail.class);
            IllegalStateException ise = new IllegalStateException(
                    IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailException.Message.txt"), //$NON-NLS-1$
                    se);
            throw ise;
        }
    }

    /**
     * Static method that takes an OLAP model and the selected tuple elements
     * and returns the detail records behind them, retrieved with a
     * DRILLTHROUGH query on the model's connection.
     * 
     * @param model  OLAPDataSetImpl still attached to the OLAP server.
     * @param tupleElements Array of TupleElementInterface members
     * @return The result set in a ResultSet object
     */

    public static ResultSet getDetailData(OLAPDataSetInterface model,
            TupleElementInterface[] tupleElements) {
        // Uses FORMAT_FORMATTED as the format code.
        return getDetailData(model,
                tupleElements,
                FORMAT_FORMATTED);
    }

    /**
     * Static method that takes an OLAP model and the selected tuple elements
     * and returns the detail records behind them, retrieved with a
     * DRILLTHROUGH query on the model's connection.
     * 
     * @param model  OLAPDataSetImpl still attached to the OLAP server.
     * @param tupleElements Array of TupleElementInterface members
     * @param formatType return the FormattedValue or RawValue as per the given formatting type
     * @return The result set in a ResultSet object
     */

    public static ResultSet getDetailData(OLAPDataSetInterface model,
            TupleElementInterface[] tupleElements,
            int formatType) {
        // Starts empty so the catch block can log whatever text exists; it stays empty if getQuery
        // itself throws.
        String query = ""; //$NON-NLS-1$
        // The format code is checked before any query work, so a bad code never touches the
        // server.
        if ((formatType == FORMAT_FORMATTED)
                || (formatType == FORMAT_FORMATTEDNOEMPTY)
                || (formatType == FORMAT_RAW)
                || (formatType == FORMAT_RAWANDFORMATTED)
                || (formatType == FORMAT_RAWANDFORMATTEDNOEMPTY)
                || (formatType == FORMAT_RAWNOEMPTY)) {

            try {
                // getQuery throws IllegalStateException itself for a missing cube name, a model
                // that is not a business-query provider, null axes, or an empty member map; those
                // are not caught here and reach the caller unchanged.
                query = getQuery(model, tupleElements);
                MDXGenerationUtil.applyDebugStatement(query.toString(), ShowDetail.class);
                return getFlatResultSet(model.getConnection(), query, formatType);
            } catch (OLAPException se) {
                // OLAP failures are logged with the query text and rethrown as
                // IllegalStateException carrying only the resource-bundle message.
                Logger.error(se.getLocalizedMessage(), ShowDetail.class);
                Logger.error(query, ShowDetail.class);
                IllegalStateException ise = new IllegalStateException(
                        IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailException.Message.txt")); //$NON-NLS-1$
                throw ise;
            }
        } else {
            IllegalArgumentException ise = new IllegalArgumentException(
                    IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailIllegalFormatArgument.Message.txt")); //$NON-NLS-1$
            throw ise;
        }
    }

    /**
     * Returns the member set of the dimension's top level, choosing the first hierarchy whose
     * unique name matches the default hierarchy name ignoring case, or the first hierarchy when no
     * default is named. A leading level whose name starts with "All" is skipped when a second
     * level exists, so levels [All Products, Category, Item] yield Category's unique name followed
     * by .MEMBERS.
     */
    private static String getDimensionExpression(Dimension dimension)
            throws MetadataException {
        StringBuilder buildExpression = new StringBuilder();
        String defaultHierarchyName = dimension.getDefaultHierarchy();
        List hierarchies = dimension.getHierarchies();
        Iterator iterator = hierarchies.iterator();
        Hierarchy hierarchy = null;
        // When no hierarchy matches the default name, the loop ends holding the last hierarchy in
        // the list, and that hierarchy is used.
        while (iterator.hasNext()) {
            hierarchy = (Hierarchy) iterator.next();
            /* use default Hierarchy if possible */
            String uniqueName = hierarchy.getHierarchyUniqueName();
            if ((defaultHierarchyName == null)
                    || defaultHierarchyName.equalsIgnoreCase(uniqueName)) {
                break;
            }
        }
        // No hierarchies, or a hierarchy without levels, leaves the buffer empty and returns an
        // empty string.
        if (hierarchy != null) {
            List levels = hierarchy.getLevels();
            if (levels.size() > 0) {
                Level topLevel = (Level) levels.get(0);
                String levelName = topLevel.getLevelName();
                if (levelName.startsWith("All") && levels.size() > 1) { //$NON-NLS-1$
                    topLevel = (Level) levels.get(1);
                }
                buildExpression.append(topLevel.getUniqueName()).append(".") //$NON-NLS-1$
                        .append("MEMBERS"); //$NON-NLS-1$
            }
        }
        return buildExpression.toString();
    }

    /**
     * Takes the text before the first dot and strips the surrounding brackets, so [Time].[Year]
     * gives Time; the input must contain a dot, otherwise substring receives -1 and throws
     * StringIndexOutOfBoundsException.
     */
    private static String getDimNameFromUniqueLevelName(String uniqueLevelName) {
        String key = uniqueLevelName.substring(0, uniqueLevelName.indexOf(".")); //$NON-NLS-1$
        // Brackets become spaces and trim removes only the outer ones, so [Time] turns into " Time
        // " and then Time.
        key = key.replace('[', ' ');
        key = key.replace(']', ' ');
        key = key.trim();
        return key;
    }

    /*
     * Static method that takes a connection object, which must be an
     * IMDXServer or an ISession, runs the query on it and returns the result
     * to the caller in the form of a FlattenResultSet object.
     */
    private static FlattenResultSet getFlatResultSet(Object connection,
            String query, int formatType) {
        FlattenResultSet flatResultSet = null;
        try {
            // Only these two connection kinds are supported; in both the second constructor
            // argument is null and the format code is passed straight through.
            if (connection instanceof IMDXServer) {
                flatResultSet = new FlattenResultSet((IMDXServer) connection, null, formatType);
            } else if (connection instanceof ISession) {
                flatResultSet = new FlattenResultSet((ISession) connection, null, formatType);
            } else {
                // Any other connection object is logged through its toString along with the query,
                // then rejected.
                Logger.error(query, ShowDetail.class);
                Logger.error(connection.toString(), ShowDetail.class);
                IllegalStateException ise = new IllegalStateException(
                        IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailNoConnectionException.Message.txt")); //$NON-NLS-1$
                throw ise;
            }
            // The same FlattenResultSet is returned only after executeQuery succeeds, so callers
            // never receive an unexecuted set.
            flatResultSet.executeQuery(query);
            return flatResultSet;
        } catch (SQLException ge) {
            Logger.error(query, ShowDetail.class);
            Logger.error(ge.getLocalizedMessage(), ShowDetail.class);
            IllegalStateException ise = new IllegalStateException(
                    IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailNoConnectionException.Message.txt"), ge); //$NON-NLS-1$
            throw ise;
        }
    }

    /**
     * Gets the hierarchy expression from the starting level through OLAPServerUtilities and adds
     * .MEMBERS; a null answer is logged and turned into MetadataException.
     */
    private static String getHierarchyExpression(Hierarchy hierarchy,
            String startingLevelName, MetadataInterface metaI)
            throws MetadataException {
        StringBuilder buildExpression = new StringBuilder();
        OLAPServerUtilities olapServerUtil = OLAPServerUtilities.getInstance();
        // The metadata interface is set on the instance from getInstance before the lookup so the
        // lookup works against the caller's metadata; the two calls must stay in this order.
        olapServerUtil.setMetadataInterace(metaI);
        String hierName = null;
        hierName = olapServerUtil.getHierarchyExpression(hierarchy, startingLevelName);
        if (hierName == null) {
            Logger.error(hierarchy.toString() ,BusinessQueryOLAPUtil.class);
            throw new MetadataException(
            getMessageFormatter("BusinessqueryOLAPNullHier.txt"));
        }
        buildExpression.append(hierName).append(".MEMBERS"); //$NON-NLS-1$
        return buildExpression.toString();
    }

    /**
     * Appends .MEMBERS to the level's unique name, so [Time].[Year] becomes [Time].[Year].MEMBERS.
     */
    private static String getLevelExpression(Level level)
            throws MetadataException {
        StringBuilder buildExpression = new StringBuilder();
        buildExpression.append(level.getLevelUniqueName()).append(".MEMBERS");//$NON-NLS-1$
        return buildExpression.toString();
    }

    /**
     * Returns the measure's unique name; on failure it logs the error and a resource-bundle
     * message and returns null instead of throwing.
     */
    private static String getMeasureExpression(Measure measure) {
        String measureName = null;
        try {
            measureName = measure.getUniqueName();
        } catch (MetadataException e) {
            Logger.error(e.getLocalizedMessage(), ShowDetail.class, e);
            Logger.error(
                    IQDataServicesResourceBundle.getStringResource("MDXGenerationMeasureLevelNameException.txt"), //$NON-NLS-1$
                    ShowDetail.class);

            return null;
        }
        return measureName;
    }

    /*
     * Builds a map from dimension name to the list of members (or filter
     * expressions) that restrict the detail data. The result items of the
     * business query are inspected for filters, and the elements of the
     * selected tuples are mapped to their dimensions.
     */

    private static Map getMemberElementMap(OLAPDataSetInterface model, 
            MetadataInterface olapMeta, 
            TupleElementInterface[] tupleElementsForAllAxis, 
            BusinessQuery businessQuery, 
            String cubeName, 
            Map totalTupleMembers, 
            TupleElementInterface[] selectedTupleElements) {
        
        // Keys are plain dimension names and values are lists of member names or MDX set
        // expressions; because this is a HashMap, its key order, and so the CROSSJOIN nesting
        // order in getQuery, follows hash order rather than axis order.
        Map elementMap = new HashMap(5);
        // Holds bracketed names of dimensions that have a HIDDEN or BACKGROUND result item; only
        // for these does a step filter replace a selected member name below.
        List hiddenDataItems = new ArrayList();
        
        try {
            // These three maps are keyed by bracketed dimension name: step-generated filter MDX,
            // plain hierarchy set expressions, and string-expression texts. The total branch looks
            // them up by the part of a unique level name before its first dot, which matches only
            // when that part is the bracketed dimension name.
            Map possibleListOfFilterConditions = new HashMap();
            Map listOfDataLocators = new HashMap();
            Map listOfRASEValues = new HashMap();
            Iterator iterItems;
            List resultItemsInBusinessQuery = businessQuery.getResultItems();
            for (iterItems = resultItemsInBusinessQuery.iterator(); iterItems.hasNext();) {
                DataItem dataItem = (DataItem) iterItems.next();                
                // A later result item of the same dimension writes under the same key, so it
                // overwrites earlier entries in the maps below.
                String dimensionNameKey = "[" + BusinessQueryOLAPUtil.getDimensionName(dataItem.getBusinessModel(), dataItem) + "]";              
                Role role = businessQuery.getResultItemRole(dataItem);
                
                if( role.equals(Role.HIDDEN) || role.equals(Role.BACKGROUND)) {
                    /*
                     * Keeps track of All the Hidden DataItems in the Query
                     */
                    hiddenDataItems.add(dimensionNameKey);
                    
                }
                
                ExpressionInterface exp = dataItem.getExpression();
                if (exp instanceof ResourceAwareStringExpression) {
                    ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) exp;
                    
                    List resources = resourceExp.getResources(BusinessModelResource.class, 65535);
                    
                    // A string expression with no resource references is used as literal text,
                    // with the item's steps applied through StepManager only for a DataSelection
                    // query.
                    if (resources.size() == 0) {
                        /*
                         * No resources are referenced, therefore we just use
                         * the text from the ResourceAwareStringExpression.
                         */
                        String value = resourceExp.getText();
                        
                        List stepForDataItem = dataItem.getSteps(); // Apply any filter within the DataItem as well as query.

                        if( ( stepForDataItem.size() > 0 ) && ( businessQuery instanceof DataSelection )) {                           
                            StepManager stepManager = new StepManager(dataItem, olapMeta);
                            value = stepManager.generateMDX( (DataSelection) businessQuery, value);
                            Logger.debug("  Filter found in ShowDetail with RASE: " + value, ShowDetail.class);
                        }
                        Logger.debug("  RASE in ShowDetail Found: " + value, ShowDetail.class);
                        listOfRASEValues.put(dimensionNameKey, value);
                    } else {
                        String value = null;
                        Logger.debug("  RASE in ShowDetail Found: " + resourceExp.getText(), ShowDetail.class);
                        // Only Hierarchy, Level and Dimension resources are used; other resource
                        // types are skipped.
                        for (int i = 0; i < resources.size(); i++) {
                            BusinessModelResource bmaResource = (BusinessModelResource) resources.get(i);
                            if (bmaResource instanceof Hierarchy || 
                                    bmaResource instanceof Level ||
                                    bmaResource instanceof Dimension)
                            {
                                String definitionOfExpression = " ";
                                if (bmaResource instanceof Hierarchy) {
                                    definitionOfExpression = getHierarchyExpression((Hierarchy)bmaResource, dataItem.getStartingLevelName(), model.getDatabaseMetadata());
                                } else if (bmaResource instanceof Dimension) {
                                    definitionOfExpression = getDimensionExpression((Dimension)bmaResource);
                                    i = resources.size();  // a Dimension ends the scan of the remaining resources
                                } else if (bmaResource instanceof Level) {
                                    definitionOfExpression = getLevelExpression((Level)bmaResource);
                                }
                                
                                // With steps on a DataSelection query, the step MDX built around
                                // this resource's set becomes the filter condition; otherwise the
                                // on-the-fly expression of the whole data item is stored, and a
                                // later resource of the same item overwrites it.
                                List stepForDataItem = dataItem.getSteps();
                                if( ( stepForDataItem.size() > 0 ) && ( businessQuery instanceof DataSelection )) {                          
                                    StepManager stepManager = new StepManager(dataItem, olapMeta);
                                    if( definitionOfExpression.length() > 0 ) {
                                        String valueOfStep = stepManager.generateMDX( (DataSelection) businessQuery, definitionOfExpression);
                                        possibleListOfFilterConditions.put(dimensionNameKey, valueOfStep);
                                        Logger.debug("  Filter found in ShowDetail with RASE: " + valueOfStep, ShowDetail.class);  
                                    }
                                } else {
                                    value = MDXGenerationUtil.buildMDXOnFlyExpression(dataItem);
                                    listOfRASEValues.put(dimensionNameKey, value);                                    
                                }
                            }
                        }                       
                    }
                } else if (exp instanceof Hierarchy) {
                    // A hierarchy item always records its set expression as a data locator, and
                    // records a step filter as well when it has steps in a DataSelection query.
                    Hierarchy hierarchyOfDataItem = (Hierarchy) exp;
                    String hieraryExpression = getHierarchyExpression(hierarchyOfDataItem, dataItem.getStartingLevelName(), olapMeta);
                    listOfDataLocators.put(dimensionNameKey, hieraryExpression);
                    
                    if( ( dataItem.getSteps().size() > 0 ) && ( businessQuery instanceof DataSelection )) {                           
                        StepManager stepManager = new StepManager(dataItem, olapMeta);
                        String valueOfStep = stepManager.generateMDX( (DataSelection) businessQuery, hieraryExpression);
                        possibleListOfFilterConditions.put(dimensionNameKey, valueOfStep);
                        MDXGenerationUtil.applyDebugStatement("  Filter found in ShowDetail: " + valueOfStep, ShowDetail.class);  
                    }
                }                
            }
          
            /*
            * For each element in the tuple, corresponding to the selected 
            * element, we find the dimension it belongs to, and add that 
            * member's name to a list to create the MDX String 
            */
            for (int index = 0; index < tupleElementsForAllAxis.length; index++) {
                
                // The cube name and the element's unique level name serve as the lookup key that
                // getLevel uses to find the level, and through it the owning dimension.
                Filter filter1 = new Filter();
                filter1.setCubeName(cubeName);
                
                String uniqueLevelName;
                uniqueLevelName = tupleElementsForAllAxis[index].getUniqueLevelName();
                
                filter1.setUniqueLevelName(uniqueLevelName);
                List tupleL = null;
                
                LevelInterface level = olapMeta.getLevel(filter1);
                DimensionInterface dimension = level.getHierarchy().getDimension();
                
                // The plain name keys the result map, while the bracketed form keys the three item
                // maps built above.
                String dimName = dimension.getName();
                String dimNameKey = "[" + dimName + "]";   
                
                // Member elements add their name, or for a hidden or background dimension with a
                // step filter, the filter expression; TOTAL, SUBTOTAL and MEASURE elements take
                // the else branch instead.
                if (tupleElementsForAllAxis[index].getType() != TupleElementType.TOTAL
                        && tupleElementsForAllAxis[index].getType() != TupleElementType.SUBTOTAL
                        && tupleElementsForAllAxis[index].getType() != TupleElementType.MEASURE) {
                    
                    if (elementMap.containsKey(dimName)) {
                        tupleL = (ArrayList) elementMap.get(dimName);
                    } else {
                        tupleL = new ArrayList();
                    }
                    
                    /*
                     * Only a value that is not in the list yet is added, so
                     * the list holds unique values.
                     */
                  
                    if (!tupleL.contains(tupleElementsForAllAxis[index].getName())) {
                        // The duplicate check above looks for the element's name, while the value
                        // added here may be the dimension's filter expression instead.
                        if (possibleListOfFilterConditions.containsKey(dimNameKey) 
                                && hiddenDataItems.contains(dimNameKey)) {
                            Object obj = possibleListOfFilterConditions.get(dimNameKey);
                            if( obj != null ) {
                                String filterValue = (String)obj;
                                tupleL.add(filterValue);
                            } else {
                                tupleL.add(tupleElementsForAllAxis[index].getName());
                            }
                        } else {
                            /*
                             * Adds the Tuple Name and not the Value Expressions 
                             */
                            tupleL.add(tupleElementsForAllAxis[index].getName());
                        }
                    }
                    // Stored on every pass, since a newly created list is not yet in the map.
                    elementMap.put(dimName, tupleL);
                } else {
                    /*
                    * Total is selected so we are supposed to trim the last Level
                    * Off the Unique Name
                    */
                    String key = uniqueLevelName.substring(0, uniqueLevelName.indexOf(".")); //$NON-NLS-1$
                
                    // A step filter takes precedence: an existing list is kept as it is, or a new
                    // list is seeded with the filter. Without a filter and without a hierarchy
                    // locator, a string-expression value is appended when one exists, which may
                    // leave an empty list. A dimension that has only a locator gets no entry here.
                    if (possibleListOfFilterConditions.containsKey(key)) {
                        if (elementMap.containsKey(dimName)) {
                            tupleL = (ArrayList) elementMap.get(dimName);
                        } else {
                            tupleL = new ArrayList();
                            tupleL.add(possibleListOfFilterConditions.get(key));
                        }
                        elementMap.put(dimName, tupleL);                       
                    } else if (!listOfDataLocators.containsKey(key)) {
                        if (elementMap.containsKey(dimName)) {
                            tupleL = (ArrayList) elementMap.get(dimName);
                        } else {
                            tupleL = new ArrayList();
                        }
                            
                        if (listOfRASEValues.containsKey(key)) {
                            tupleL.add((String)listOfRASEValues.get(key));
                        }
                            
                        elementMap.put(dimName, tupleL);
                    }
                }
                // total members replace the members collected for the dimension
                if( totalTupleMembers.containsKey( dimName ) ) {
                    List listOfTotalMembers = (List)totalTupleMembers.get( dimName );
                    if( ! listOfTotalMembers.isEmpty() ) {
                        Iterator iter = listOfTotalMembers.iterator();
                        List tupleMember = new ArrayList();
                        while( iter.hasNext() ) {
                            String member = (String) iter.next();
                            tupleMember.add(member);
                        }
                        elementMap.put(dimName, tupleMember);
                    } 
                }
            }
            // A dimension with no non-empty member would write no set into the query, so it is
            // left out of the map.
            for (Iterator it = elementMap.values().iterator(); it.hasNext();) {
                // The join concatenates the entries, so a list holding only empty strings is
                // removed as well as an empty list.
                if (String.join("", (List) it.next()).length() == 0) {
                    it.remove();
                }
            }
            MDXGenerationUtil.applyDebugStatement("  DimList: " + elementMap, ShowDetail.class);
            return elementMap;           
        } catch (OLAPException oe) {
            Logger.error(oe.getLocalizedMessage(), ShowDetail.class);
            IllegalStateException ise = new IllegalStateException(
                    IQDataServicesResourceBundle
                            .getStringResource("ShowDetail.ShowDetailException.Message.txt"),
                    oe);
            throw ise;
        } catch (MetadataException oe) {
            Logger.error(oe.getLocalizedMessage(), ShowDetail.class);
            IllegalStateException ise = new IllegalStateException(
                    IQDataServicesResourceBundle
                            .getStringResource("ShowDetail.ShowDetailException.Message.txt"),
                    oe);
            throw ise;
        } catch (GenerationException oe) {
            Logger.error(oe.getLocalizedMessage(), ShowDetail.class);
            IllegalStateException ise = new IllegalStateException(
                    IQDataServicesResourceBundle
                            .getStringResource("ShowDetail.ShowDetailException.Message.txt"),
                    oe);
            throw ise;
        }
    }

    /**
     * Looks up a message formatter in the metadata resource bundle under the given key.
     */
    private static MessageFormatter getMessageFormatter(String key) {
        return IQMetadataResourceBundle.getMessageFormatter(key);
    }

    /**
     * Assembles DRILLTHROUGH SELECT <set> ON COLUMNS FROM [cube]. For example a map
     * {Time=[[2001]], Geo=[[East], [West]]}, in that iteration order, gives
     * CROSSJOIN({[2001]},{[East], [West]}); three dimensions nest to the right as
     * CROSSJOIN({a},CROSSJOIN({b},{c})). The set may then be wrapped by applyAxisFilter.
     */
    private static String getQuery(OLAPDataSetInterface model, TupleElementInterface[] selectedTupleElements) {

        StringBuilder query = new StringBuilder();

        try {
            StringBuilder temporaryQueryString = new StringBuilder();
            String cubeName = OLAPUtilities.getCubeNameFromOLAPModel(model);
            // Nothing has been built yet, so the logged query is empty; the exception carries the
            // resource-bundle message.
            if ((null == cubeName)) {
                Logger.error(query.toString(), ShowDetail.class);
                IllegalStateException ise = new IllegalStateException(
                        IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailNullException.Message.txt")); //$NON-NLS-1$
                throw ise;
            }

            BusinessQuery businessQuery = null; 

            // Only models that expose a business query can be drilled, because the member map
            // depends on its result items and steps.
            if ( ! (model instanceof BusinessQueryProviderInterface ) ) {
                MDXGenerationUtil.applyDebugStatement(model.toString(), ShowDetail.class);
                IllegalStateException ise = new IllegalStateException(
                        IQDataServicesResourceBundle
                                .getStringResource("ShowDetail.ShowDetailBadModelException.Message.txt")); //$NON-NLS-1$
                throw ise;
            }

            businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
            MetadataInterface olapMeta = model.getDatabaseMetadata();

            AxisInterface[] axes = OLAPUtilities.getAxisDefinition(model);
            if (axes == null) {
                IllegalStateException ise = new IllegalStateException("Axes is null for " + cubeName);
                throw ise;
            }
            
            /*
             * Collects the Total Members (TupleElementType.TOTAL or
             * TupleElementType.SUBTOTAL) of the Dimensions in the selected tuples.
            */
            Map totalTupleMembers = getTotalMembersInTuples(axes, selectedTupleElements);
            
            /*
             * Replaces them by the members underneath a selected subtotal.
            */
            totalTupleMembers = getSubtotalElements(selectedTupleElements, totalTupleMembers);

            // OLAPUtilities derives the tuple elements for all axes from the selection; the member
            // map uses them, while the selected elements are passed on separately.
            TupleElementInterface[] tupleElementForAllAxis = OLAPUtilities.getTupleElements(axes, 
                    selectedTupleElements, 
                    cubeName, 
                    olapMeta, 
                    businessQuery);
            
            Map elementMap = getMemberElementMap(model, 
                    olapMeta, 
                    tupleElementForAllAxis, 
                    businessQuery, 
                    cubeName, 
                    totalTupleMembers, 
                    selectedTupleElements);
            
            // An empty map is retried with total members that include top-level (depth 0)
            // elements; if that is still empty, the query cannot be formed and
            // IllegalStateException is thrown.
            if( elementMap.size() == 0 ) {
                Map totalAllTupleMembers = getAllTotalMembersInTuples(axes, selectedTupleElements);               
                elementMap = getMemberElementMap(model, olapMeta, tupleElementForAllAxis, businessQuery, cubeName, totalAllTupleMembers, selectedTupleElements);
                if( elementMap.size() == 0 ) {
                    IllegalStateException ise = new IllegalStateException(
                            IQDataServicesResourceBundle.getStringResource("ShowDetail.ShowDetailNullException.Message.txt")); //$NON-NLS-1$
                    throw ise;
                }
            }
            // Counts down as sets are written; a CROSSJOIN is opened only while at least two
            // dimensions remain, so the last set closes the nesting.
            int numberOfDimensions = elementMap.size();
            
            /* Once there's a list of list of the required MDX members, 
            * the query is generated of the form: 
            * DRILLTHROUGH SELECT CROSSJOIN( { <MEMBER1>,<MEMBER2>, ... } , 
            * CROSSJOIN ( { <MEMBER1>,<MEMBER2>, ... } , 
            * { <MEMBER1>,<MEMBER2>, ... } ...)) ON COLUMNS FROM [Cube_Name] 
            */
            Set dimensionNames = elementMap.keySet();
            Iterator iter = dimensionNames.iterator();
            int countOfCrossjoins = 0;
            while (iter.hasNext()) {             
                if (numberOfDimensions >= 2) {
                    temporaryQueryString.append("CROSSJOIN("); //$NON-NLS-1$
                    countOfCrossjoins++;
                }
                List elementList = (List) elementMap.get(iter.next());
                temporaryQueryString.append("{");
                int count = 0;
  
                for (int i = 0; i < elementList.size(); i++) {
                    String elementString = elementList.get(i).toString();
                    // Empty entries are skipped and each kept entry is followed by ", "; the
                    // trailing two characters are cut once the loop ends.
                    if (elementString.length() > 0) {
                        temporaryQueryString.append(elementString).append(", "); //$NON-NLS-1$
                        count++;
                    }
                }
                // Clearing the buffer for an empty set also drops the CROSSJOIN( text opened for
                // it, which is why the counter goes down together with it.
                if (count > 0) {
                    temporaryQueryString.setLength(temporaryQueryString.length() - 2);
                    temporaryQueryString.append("}"); //$NON-NLS-1$
                    query.append(temporaryQueryString.toString());
                    temporaryQueryString.setLength(0);
                } else {
                    // reduce crossjoin        
                    countOfCrossjoins--;
                    temporaryQueryString.setLength(0);
                }
                // The separating comma follows only a set that was written, while dimensions
                // remain.
                --numberOfDimensions;
                // The comma follows only a set that was actually written, so an empty set in the
                // middle does not leave a doubled separator.
                if (numberOfDimensions > 0 && count > 0) {
                    query.append(","); //$NON-NLS-1$
                }
            }

            // Writes one closing parenthesis for each CROSSJOIN that was kept.
            for( int i=0; i<countOfCrossjoins; i++) {
                query.append(")");
            }

            StringBuilder lastQuery = new StringBuilder();
            // applyAxisFilter receives the builder itself and returns either its text unchanged or
            // that text wrapped in a Filter or rank expression.
            lastQuery.append(
                    "DRILLTHROUGH SELECT ").append( //$NON-NLS-1$
                            applyAxisFilter(selectedTupleElements, businessQuery, query, olapMeta)).append( //$NON-NLS-1$
                            " ON COLUMNS FROM" + //$NON-NLS-1$ 
                            " [" + cubeName + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            Logger.debug("query===" + lastQuery, ShowDetail.class);
            return lastQuery.toString();
        } catch (OLAPException se) {
            Logger.error(query.toString(), ShowDetail.class);
            Logger.error(se.getLocalizedMessage(), ShowDetail.class);
            IllegalStateException ise = new IllegalStateException(
                    IQDataServicesResourceBundle
                            .getStringResource("ShowDetail.ShowDetailException.Message.txt"), //$NON-NLS-1$
                    se);
            throw ise;
        } catch (MetadataException se) {
            Logger.error(query.toString(), ShowDetail.class);
            Logger.error(se.getLocalizedMessage(), ShowDetail.class);
            IllegalStateException ise = new IllegalStateException(
                    IQDataServicesResourceBundle
                            .getStringResource("ShowDetail.ShowDetailException.Message.txt"), se); //$NON-NLS-1$
            throw ise;
        }
    }

    /**
     * Builds <order><type>({set}, value[, by][, TRUE]), for example TopCount({S}, 5,
     * [Measures].[Sales]) for order Top, type Count, value 5 and one measure qualifier. An
     * unsupported combination is logged and the incoming set is returned unchanged.
     */
    private static String getRankMDXExpression(String currentExpression, 
            BusinessQueryRankFilter step,
            MetadataInterface metaI, 
            TupleElementInterface[] tupleElements) {
        String includeTiesError = IQDataServicesResourceBundle.getStringResource("RankFilterIncludeTiesError.txt"); //$NON-NLS-1$
        String rankOrderError = IQDataServicesResourceBundle.getStringResource("RankFilterRankOrderError.txt"); //$NON-NLS-1$
        String rankTypeError = IQDataServicesResourceBundle.getStringResource("RankFilterRankTypeError.txt"); //$NON-NLS-1$

        // Ties are accepted only with the Count type, compared ignoring case here; any other type
        // with ties returns the set unranked.
        if (step.isIncludeTies() && !step.getRankType().equalsIgnoreCase("Count")) {//$NON-NLS-1$
            Logger.error(includeTiesError, ShowDetail.class);
            return currentExpression;
        }

        StringBuffer MDXExpression = new StringBuffer();
        // The order must be exactly "Top" or "Bottom", compared case-sensitively, and becomes the
        // prefix of the MDX function name.
        if (step.getRankOrder().equals("Top")) {//$NON-NLS-1$
            MDXExpression.append("Top");//$NON-NLS-1$
        } else if (step.getRankOrder().equals("Bottom")) {//$NON-NLS-1$
            MDXExpression.append("Bottom");//$NON-NLS-1$
        } else {
            Logger.error(rankOrderError, ShowDetail.class);
            return currentExpression;
        }

        // The type is appended to the order, giving names such as TopCount, BottomPercent or
        // TopSum; any other type is logged and returns the set.
        if (step.getRankType().equals("Count")) {//$NON-NLS-1$
            MDXExpression.append("Count(");//$NON-NLS-1$
        } else if (step.getRankType().equals("Percent")) {//$NON-NLS-1$
            MDXExpression.append("Percent(");//$NON-NLS-1$
        } else if (step.getRankType().equals("Sum")) {//$NON-NLS-1$
            MDXExpression.append("Sum(");//$NON-NLS-1$
        } else {
            Logger.error(rankTypeError, ShowDetail.class);
            return currentExpression;
        }

        MDXExpression.append("{").append(currentExpression).append("}").//$NON-NLS-3$
                append(", "); //$NON-NLS-1$

        List byNames = null;
        List byRankQualifier = step.getRankQualifiers();
        
        // Qualifier texts are collected from readable string expressions and from other
        // expressions rendered as measures; any that fail are skipped, so ranking proceeds on the
        // rest.
        if (byRankQualifier != null) {
            byNames = new ArrayList();
            for (int i = 0; i < byRankQualifier.size(); i++) {
                Object obj = byRankQualifier.get(i);
                if (obj instanceof StringExpression) {
                    StringExpression s = (StringExpression) obj;
                    String ss = null;
                    try {
                        ss = s.getText();
                    } catch (MetadataException e) {
                        // ignored, the text stays null and is skipped.
                    }
                    if (ss != null) {
                        byNames.add(ss);
                    }
                } else if (obj instanceof ExpressionInterface) {
                    ExpressionInterface da = (ExpressionInterface) obj;
                    String daCore = null;
                    try {
                        daCore = buildExpression(da, metaI);
                    } catch (GenerationException e) {
                        //we couldn't build da, so rank on the rest of them
                        Logger.error(e.getLocalizedMessage(), ShowDetail.class);
                    }
                    if (daCore != null) {
                        byNames.add(daCore); // even as expression, the name of
                                             // dataItem will work.
                    }
                }
            }
        }
        // The rank value goes in through its string form, right after the set.
        MDXExpression.append(step.getValue());
        // A null qualifier list means there is no by-clause; only the ties flag may follow the
        // value.
        if (byNames == null) { // if no name on by, add True, if include is on
            if (step.isIncludeTies()) {
                MDXExpression.append(", TRUE"); //$NON-NLS-1$
            }
            MDXExpression.append(")"); //$NON-NLS-1$
            return MDXExpression.toString();
        }
        
        // A single qualifier is appended after ", " without parentheses.
        if (byNames.size() == 1) {
            String itemByNames = (byNames.get(0)).toString();
            if (itemByNames != null) {
                MDXExpression.append(", ").append(itemByNames);//$NON-NLS-1$
            }
        } else {
            // Several names are joined with ", " and wrapped in parentheses when more than one is
            // kept, so M1 and M2 give ", (M1, M2)"; an empty list adds nothing.
            StringBuffer RankNameBuf = new StringBuffer();
            int numOfRankNames = 0;
            for (int i = 0; i < byNames.size(); i++) {
                if (i == 0) {
                    MDXExpression.append(", "); //$NON-NLS-1$
                }
                String rankName = (String) byNames.get(i);
                if (rankName != null) {
                    if (i > 0) {
                        RankNameBuf.append(", "); //$NON-NLS-1$
                    }
                    RankNameBuf.append(byNames.get(i));
                    numOfRankNames++;
                } else {
                    i = byNames.size(); // end at the first null name
                }
            }
            if (numOfRankNames > 1) {
                MDXExpression.append("(");
            }
            MDXExpression.append(RankNameBuf.toString());
            if (numOfRankNames > 1) {
                MDXExpression.append(")");
            }
        }
        // Ties add TRUE as the last argument; because of the check at the top, this is reached
        // only with the Count type.
        if (step.isIncludeTies()) {
            MDXExpression.append(", TRUE"); //$NON-NLS-1$
        }
        MDXExpression.append(")"); //$NON-NLS-1$
        return MDXExpression.toString();
    }
     
    
    /**
     * For each selected SUBTOTAL element that is not contextual and has level depth above zero, it
     * walks back along the axis from the element's maximum coordinate and collects the innermost
     * member names of consecutive tuples that share the subtotal's member. A non-empty result
     * replaces that dimension's entry in the map passed in, which is changed in place and
     * returned.
     */
    private static Map getSubtotalElements( TupleElementInterface[] selectedTuples, Map totalMembers) throws OLAPException  {
        
        /*
         * For each selected subtotal, the members underneath it on the same
         * axis are collected and replace the total members of its dimension.
        */
        
        for( int aSingleTupleIndex = 0; aSingleTupleIndex <selectedTuples.length; aSingleTupleIndex++ ) {
            if( selectedTuples[aSingleTupleIndex].getType() == TupleElementType.SUBTOTAL && 
                    selectedTuples[aSingleTupleIndex].getLevelDepth() > 0 && 
                    !selectedTuples[aSingleTupleIndex].isContextual() ) {
                String dimName = getDimNameFromUniqueLevelName(selectedTuples[aSingleTupleIndex].getUniqueLevelName());
                
                TupleInterface singleTupleFromSelection = selectedTuples[aSingleTupleIndex].getTuple();
                int tupleDepthIndex = singleTupleFromSelection.getTupleDepth();
                
                tupleDepthIndex--;  // index of the last TupleElement of the tuple
                TupleInterface[] allMemberElementsOnAxisForTuple = singleTupleFromSelection.getAxis().getTuples(-12, -18);
              
                // The element's index within its tuple picks the subtotal member's name from the
                // elements of that tuple.
                int lastIndex = selectedTuples[aSingleTupleIndex].getTupleElementIndex();
                int maxCoord = selectedTuples[aSingleTupleIndex].getMaximumCoordinate();
                TupleElementInterface[] elems = singleTupleFromSelection.getElement(tupleDepthIndex).getTuple().getElements(0,-1);
                
                // Tuples with a single element, or axes with a single tuple, are left as they are.
                if( elems.length > 1 ) {
                    String subTotalElement = elems[lastIndex].getName();
                    if( allMemberElementsOnAxisForTuple.length > 1 ) {
                       
                        List insideMembers = new ArrayList();
                        
                        // The subtotal name is searched for, ignoring case, in the tuple at the
                        // maximum coordinate; if it is not found, the position stays 0.
                        TupleElementInterface[] maxCoordTupleElements = allMemberElementsOnAxisForTuple[maxCoord].getElements(0,-1);
                        
                        int subTotalElementIndex =0;
                        for(int a=0; a<maxCoordTupleElements.length; a++ ) {
                            if( maxCoordTupleElements[a].getName().equalsIgnoreCase(subTotalElement) ) {
                                subTotalElementIndex = a;
                                break;
                            }
                        }
                        // walk back from the subtotal while the tuples still belong to it
                        for(int b=maxCoord; b>=0; b-- ) {
                            if( allMemberElementsOnAxisForTuple[b].getTupleDepth()>subTotalElementIndex ) {
                                String singleTupleElementName = allMemberElementsOnAxisForTuple[b].getElement(subTotalElementIndex).getName();
                                if( singleTupleElementName.equalsIgnoreCase(subTotalElement)) {
                                    TupleElementInterface insideElements = allMemberElementsOnAxisForTuple[b].getElement(allMemberElementsOnAxisForTuple[b].getTupleDepth()-1);
                                    if( insideElements.getType() != TupleElementType.SUBTOTAL ) {                            
                                        String dimNameFromTuple = getDimNameFromUniqueLevelName(insideElements.getUniqueLevelName());
                                        if( dimNameFromTuple.equals(dimName) ) {
                                            insideMembers.add(insideElements.getName());
                                        } 
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                        // An empty collection leaves the existing total members of the dimension
                        // untouched.
                        if( ! insideMembers.isEmpty()) {
                            totalMembers.put(dimName, insideMembers);
                        }
                    }
                } 
            }
        }       
        return totalMembers;
    }
    
    /**
     * Collects, per dimension, the names of TOTAL and SUBTOTAL elements found in the tuples of
     * selected total or subtotal elements that are not contextual and lie on an axis whose number
     * is not -1. Only elements of the selected element's dimension (compared ignoring case), not
     * contextual and with level depth above zero, are kept, and duplicates are dropped in
     * first-seen order. An OLAPException is logged and the entries gathered so far are returned.
     */
    private static Map getTotalMembersInTuples( AxisInterface[] axes, TupleElementInterface[] tupleSelected) {
        
        Map totalTupleMembers = new HashMap();
        
        try {
            for( int indexOfTupleSelected=0; indexOfTupleSelected<tupleSelected.length; indexOfTupleSelected++) {
                /* The dimension name is taken from the unique level name. */
                 String uniqueLevelName = tupleSelected[indexOfTupleSelected].getUniqueLevelName();
                 String dimNameFromUniqueLevel = getDimNameFromUniqueLevelName(uniqueLevelName);
                 TupleInterface singleTuple = tupleSelected[indexOfTupleSelected].getTuple();
                 if( singleTuple.getAxis().getAxisNumber() != -1 && 
                         ! tupleSelected[indexOfTupleSelected].isContextual() &&
                         (   tupleSelected[indexOfTupleSelected].getType() == TupleElementType.TOTAL || 
                             tupleSelected[indexOfTupleSelected].getType() == TupleElementType.SUBTOTAL)) {
                     TupleElementInterface[] elementsOfSingleTuple = singleTuple.getElements(0,-1);
                     for( int indexOfElements=0; indexOfElements<elementsOfSingleTuple.length; indexOfElements++ ) {
                         String uniqueLevelNameEI = elementsOfSingleTuple[indexOfElements].getUniqueLevelName();
                         String dimNameFromTupleElement = getDimNameFromUniqueLevelName(uniqueLevelNameEI);
                         
                         if( dimNameFromUniqueLevel.equalsIgnoreCase(dimNameFromTupleElement) ) {
                             if( ! elementsOfSingleTuple[indexOfElements].isContextual() &&
                                     elementsOfSingleTuple[indexOfElements].getLevelDepth()>0 ){
                                 if(  elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.TOTAL || 
                                         elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.SUBTOTAL ) {
                                     List membersOfTotalDimension = (List) totalTupleMembers.get( dimNameFromTupleElement );
                                     if( membersOfTotalDimension == null ) {
                                         membersOfTotalDimension = new ArrayList();
                                     }
                                     String subTotalNAme = elementsOfSingleTuple[indexOfElements].getName();
                                     if( ! membersOfTotalDimension.contains(subTotalNAme)) {
                                         membersOfTotalDimension.add(subTotalNAme);
                                         // Putting the list after each addition also stores a list
                                         // created on this pass.
                                         totalTupleMembers.put(dimNameFromTupleElement, membersOfTotalDimension);
                                     }                                   
                                 }
                             }
                         }
                     }
                 }
            }
        } catch (OLAPException e) {
            Logger.error(e.getLocalizedMessage(), ShowDetail.class, e);
        }
        return totalTupleMembers;
    }
    
    private static Map getAllTotalMembersInTuples( AxisInterface[] axes, TupleElementInterface[] tupleSelected) {
        /*
        * Like getTotalMembersInTuples, but the Top Level members are
        * included as well.
        */
        Map totalTupleMembers = new HashMap();
        
        try {
            for( int indexOfTupleSelected=0; indexOfTupleSelected<tupleSelected.length; indexOfTupleSelected++) {
                /* The dimension name is taken from the unique level name. */
                 String uniqueLevelName = tupleSelected[indexOfTupleSelected].getUniqueLevelName();
                 String dimNameFromUniqueLevel = getDimNameFromUniqueLevelName(uniqueLevelName);
                 TupleInterface singleTuple = tupleSelected[indexOfTupleSelected].getTuple();
                 if( singleTuple.getAxis().getAxisNumber() != -1 && 
                         ! tupleSelected[indexOfTupleSelected].isContextual() &&
                         (   tupleSelected[indexOfTupleSelected].getType() == TupleElementType.TOTAL || 
                             tupleSelected[indexOfTupleSelected].getType() == TupleElementType.SUBTOTAL)) {
                     TupleElementInterface[] elementsOfSingleTuple = singleTuple.getElements(0,-1);
                     for( int indexOfElements=0; indexOfElements<elementsOfSingleTuple.length; indexOfElements++ ) {
                         String uniqueLevelNameEI = elementsOfSingleTuple[indexOfElements].getUniqueLevelName();
                         String dimNameFromTupleElement = getDimNameFromUniqueLevelName(uniqueLevelNameEI);
                         
                         if( dimNameFromUniqueLevel.equalsIgnoreCase(dimNameFromTupleElement) ) {
                             // Unlike getTotalMembersInTuples, there is no level-depth check here,
                             // so depth-0 total elements count too; getQuery uses this only when
                             // the first member map is empty.
                             if( ! elementsOfSingleTuple[indexOfElements].isContextual()){
                                 if(  elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.TOTAL || 
                                         elementsOfSingleTuple[indexOfElements].getType() == TupleElementType.SUBTOTAL ) {
                                     List membersOfTotalDimension = (List) totalTupleMembers.get( dimNameFromTupleElement );
                                     if( membersOfTotalDimension == null ) {
                                         membersOfTotalDimension = new ArrayList();
                                     }
                                     String subTotalNAme = elementsOfSingleTuple[indexOfElements].getName();
                                     if( ! membersOfTotalDimension.contains(subTotalNAme)) {
                                         membersOfTotalDimension.add(subTotalNAme);
                                         totalTupleMembers.put(dimNameFromTupleElement, membersOfTotalDimension);
                                     }                                   
                                 }
                             }
                         }
                     }
                 }
            }
        } catch (OLAPException e) {
            Logger.error(e.getLocalizedMessage(), ShowDetail.class, e);
        }
        return totalTupleMembers;
    }
    
    /**
     * Returns true for the first TimeExpressionMeasure or string expression found, either directly
     * in the list or as a DataItem's expression; other objects are ignored, and an empty list
     * gives false.
     */
    private static boolean hasCalculatedMeasureOrTimeExpressionMeasureInAxisFilter(List listOfMeasures) {
        boolean returnValue = false;
        Iterator objectIterator = listOfMeasures.iterator();
        Object object;
        Object expression;
        
        while(objectIterator.hasNext()){
            object = objectIterator.next();            
            
            if(object instanceof TimeExpressionMeasure || object instanceof ResourceAwareStringExpression) {
                returnValue = true;
                break;
            }            
            
            if(! (object instanceof DataItem)) continue;
            
            expression = ((DataItem)object).getExpression(); // a calculated measure shows in the data item's expression
            
            if(expression instanceof TimeExpressionMeasure || expression instanceof ResourceAwareStringExpression){
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }
    
    /**
     * Treats the selection as a grand total when its first and last elements are both TOTAL, or
     * when the first is TOTAL and the last is SUBTOTAL and the last element's own tuple starts
     * with TOTAL and ends with SUBTOTAL or TOTAL. The array must hold at least one element, and an
     * OLAPException is logged and gives false.
     */
    private static boolean isGrandTotalSelected(TupleElementInterface[] tupleElems) {
        boolean returnValue = false;
        try {
            TupleElementType firstType = tupleElems[0].getType();
            TupleElementType lastType = tupleElems[tupleElems.length-1].getType();
            
            if (firstType == TupleElementType.TOTAL && lastType == TupleElementType.TOTAL) {
                returnValue = true;
            } else if (firstType == TupleElementType.TOTAL && lastType == TupleElementType.SUBTOTAL) {
                TupleInterface tuplesOnLastTupleElement = tupleElems[tupleElems.length-1].getTuple();
                TupleElementInterface[] tuplesInStackOnLast = tuplesOnLastTupleElement.getElements(0,-1);
                
                TupleElementType firstTypeLastTuple = tuplesInStackOnLast[0].getType();
                TupleElementType lastTypeLastTuple = tuplesInStackOnLast[tuplesInStackOnLast.length-1].getType();
                if (firstTypeLastTuple == TupleElementType.TOTAL && (lastTypeLastTuple == TupleElementType.SUBTOTAL || lastTypeLastTuple == TupleElementType.TOTAL)) {
                    returnValue = true;
                }
            }
            
        } catch (OLAPException e) {
            Logger.error(e.getLocalizedMessage(), ShowDetail.class, e);
        }
        return returnValue;
    }
    
    /**
     * Reads the named system property on each call, so a change to the property takes effect at
     * the next check.
     */
    private static boolean isShowDetailAlwaysOnTotalCell(String showDetailAlwaysOnTotalCell ) {
        boolean returnValue = false;
        String value = System.getProperty( showDetailAlwaysOnTotalCell );
        if( value == null ) {
            return returnValue;
        } else {
            if( value.toUpperCase().startsWith("Y") || value.toUpperCase().startsWith("T") ) {
                returnValue=true;
            }
        }
        return returnValue;
    }
    
    /**
     * Uses the same Y or T test as isShowDetailAlwaysOnTotalCell, applied to the selective
     * property.
     */
    private static boolean isShowDetailSelectiveOnTotalCell( String showDetailSelectiveOnTotalCell ) {
        boolean returnValue = false;
        String value = System.getProperty( showDetailSelectiveOnTotalCell );
        
        if( value == null ) {
            return returnValue;
        } else {
            if( value.toUpperCase().startsWith("Y") || value.toUpperCase().startsWith("T") ) {
                returnValue=true;
            }
        }
        
        return returnValue;        
    }
    
    /**
     * Non-total selections are always valid, and a model with no business query is not. For a
     * total cell, selective on with always off and any ROW or COLUMN step gives false; otherwise
     * the cell is valid only when at least one property is on. For example, selective=Y with one
     * row step gives false, and adding always=Y makes it true.
     */
    public static boolean isShowDetailValid(OLAPDataSetInterface model, TupleElementInterface[] tupleElements) {
        boolean returnValue = true;
        BusinessQuery businessQuery = null;
        
        if( model instanceof BusinessQueryProviderInterface ) {
            businessQuery = ((BusinessQueryProviderInterface) model).getBusinessQuery();
        }
        
        if( businessQuery == null ) { 
            Logger.error("This is not a businessQuery. ", ShowDetail.class);
            return false;
        }        
        
        if( isTotalSelected( tupleElements, businessQuery)) {
            Iterator rowFilter = businessQuery.getSteps(Role.ROW).iterator();
            Iterator colFilter = businessQuery.getSteps(Role.COLUMN).iterator();                      
            
            if( isShowDetailSelectiveOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_SELECTIVE_ON_TOTAL_CELL ) && 
                    ! isShowDetailAlwaysOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_ALWAYS_ON_TOTAL_CELL) &&
                    ( rowFilter.hasNext() || colFilter.hasNext() ) ) {
                return false;
            } else {                                    
                // The empty branch leaves the result true when either property is on; with both
                // off, total cells are refused.
                if( isShowDetailAlwaysOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_ALWAYS_ON_TOTAL_CELL) || 
                        isShowDetailSelectiveOnTotalCell(PROPERTY_ACTIVATE_SHOWDETAIL_SELECTIVE_ON_TOTAL_CELL )) {
                }else {
                    return false;
                }
                
            }
        } 
        return returnValue;        
    }
    
    /**
     * Only visual-values total mode can report a total, returning true at the first TOTAL or
     * SUBTOTAL element; an element whose type cannot be read is logged and skipped, and in any
     * other mode the result is false.
     */
    private static boolean isTotalSelected(TupleElementInterface[] tupleElems, BusinessQuery model) {
        boolean returnValue = false;
        
        if (model.getTotalMode().equals(BusinessQueryTotalModeType.VISUAL_VALUES)) {
            for (int index = 0; index < tupleElems.length; index++) {
                try {
                    TupleElementType type = tupleElems[index].getType();
                    
                    if (type == TupleElementType.TOTAL || type == TupleElementType.SUBTOTAL) {
                        returnValue = true;
                        break;
                    }                    
                } catch (OLAPException e) {
                    Logger.error(e.getLocalizedMessage(), ShowDetail.class, e);
                }
            }        
        }
        return returnValue;
    }
}
