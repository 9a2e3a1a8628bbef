/*
 * Turns a data selection into MDX text in a fixed order: the optional prefilter comment, then both
 * axes, then the WITH clause, the SELECT, the FROM on the cube and the WHERE slicer. The axes are
 * built before WITH is written because building them is what fills the shared calculated-member
 * buffer, through fraction-of-total items and calculated measures. Each axis is a left-nested
 * cross join of its category sets and one measure set, then goes through axis steps, the query
 * sort and totals. The generation code reads the fields set by the setters without checking them
 * for null.
 */
package com.ralnoro.iquery.strategies.sas.oma.olapv2;

import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.MDXInstruction;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXVariable;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPItemType;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.DataBasedFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.StepManager;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.MetadataInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the MDX query of a data selection on a cube: for each of the column and
 * row axes, the members of its categories (with their steps) crossed with its
 * measures (one set, in the place of its first measure), the axis steps, the query's cell sort and totals applied; filters on dimensions that no
 * axis shows become the slicer. Fraction-of-total items and calculated measures become calculated members of the WITH clause.
 * An axis asks for the DIMENSION PROPERTIES that its categories show.
 */
public class MDXGeneration {

    /**
     * Server that the instruction from generateInstructions runs on; the MDX text itself does not
     * use it.
     */
    private LogicalServerInterface _logicalServer;
    /**
     * Used only to turn a fraction-of-total numerator into an OLAP expression.
     */
    private MetadataInterface _metadataInterface;
    private String _cubeName;
    /**
     * Source of every per-item answer here: whether an item is a measure, and its unique name, all
     * member and MDX variable, plus the filter list that feeds the slicer.
     */
    private OLAPValues _olapValues;
    /**
     * Empty means no comment line is written ahead of the query.
     */
    private String _prefilterString = "";
    /**
     * Calculated-member definitions gathered while the axes are built; it is emptied at the start
     * of each generateMDX, so one instance builds one query at a time.
     */
    private final StringBuffer _withMembers = new StringBuffer();

    public void setLogicalServer(LogicalServerInterface logicalServer) {
        _logicalServer = logicalServer;
    }

    public void setMetadataInterface(MetadataInterface metadataInterface) {
        _metadataInterface = metadataInterface;
    }

    public void setCubeName(String cubeName) {
        _cubeName = cubeName;
    }

    public void setOLAPValues(OLAPValues olapValues) {
        _olapValues = olapValues;
    }

    /** A comment written at the top of the query (the information map's parent filter note). */
    public void setPrefilterString(String prefilterString) {
        // Null maps to the empty string, so the length test in generateMDX never meets null.
        _prefilterString = prefilterString == null ? "" : prefilterString;
    }

    /** The instruction that runs the query's MDX on the cube's logical server. */
    public ExecutionInstructionInterface generateInstructions(DataSelection dataSelection, String id)
            throws GenerationException {
        // The MDX is built in full, WITH clause included, before the instruction is made; a
        // GenerationException leaves no instruction.
        String mdx = generateMDX(dataSelection);
        MDXInstruction instruction = new MDXInstruction(dataSelection, _logicalServer, mdx);
        instruction.setID(id);
        return instruction;
    }

    public String generateMDX(DataSelection dataSelection) throws GenerationException {
        StringBuffer mdx = new StringBuffer();
        if (_prefilterString.length() > 0) {
            mdx.append(_prefilterString).append(MDXGenerationUtil.NEWLINE);
        }
        // Cleared before the axes run because generateAxis appends to it; without this, members
        // from an earlier call on the same instance would be defined again.
        _withMembers.setLength(0);
        // Columns go first, so their calculated members come before those of the rows in WITH.
        String columns = generateAxis(dataSelection, Role.COLUMN);
        String rows = generateAxis(dataSelection, Role.ROW);
        // Written only now, after both axes, because only then does the buffer hold every member;
        // phrases are appended as MDXVariable gives them, with no separator added here.
        if (_withMembers.length() > 0) {
            mdx.append("WITH").append(_withMembers).append(MDXGenerationUtil.NEWLINE);
        }
        mdx.append("SELECT ");
        // An axis with no items is left out entirely rather than written as an empty set.
        if (columns.length() > 0) {
            mdx.append("NON EMPTY ").append(columns).append(" ON COLUMNS");
        }
        if (rows.length() > 0) {
            // The comma appears only when a column axis comes before; the seven spaces line the
            // rows up under the text after SELECT. Example: columns {a} and rows {b} give SELECT
            // NON EMPTY {a} ON COLUMNS, and then NON EMPTY {b} ON ROWS on the next line.
            if (columns.length() > 0) {
                mdx.append(",").append(MDXGenerationUtil.NEWLINE).append("       ");
            }
            mdx.append("NON EMPTY ").append(rows).append(" ON ROWS");
        }
        mdx.append(MDXGenerationUtil.NEWLINE).append("FROM [").append(_cubeName).append("]");
        // The slicer is built from the OLAP values' filter list after FROM is written, and its
        // cross-joined set is wrapped in WHERE ( ).
        String slicer = generateSlicer(dataSelection);
        if (slicer.length() > 0) {
            mdx.append(MDXGenerationUtil.NEWLINE).append("WHERE (").append(slicer).append(")");
        }
        MDXGenerationUtil.applyDebugStatement("Generated MDX: " + mdx, getClass());
        return mdx.toString();
    }

    /** The set of an axis, or "" when no item is on it. */
    protected String generateAxis(DataSelection dataSelection, Role role) throws GenerationException {
        List items;
        try {
            // Metadata failures surface as GenerationException, as with the other metadata calls
            // in this class.
            items = dataSelection.getResultItems(role);
        }
        catch (MetadataException e) {
            throw new GenerationException(e, null);
        }
        List sets = new ArrayList();
        List measures = new ArrayList();
        List properties = new ArrayList();
        // Stays -1 until the first measure or fraction item, then holds the number of category
        // sets made so far, which is where the single measure set is inserted. Example: items
        // Region, Sales, Year, Profit give measuresAt 1 and sets Region, Year; after the insertion
        // the sets are Region, {Sales, Profit}, Year.
        int measuresAt = -1;
        for (Iterator it = items.iterator(); it.hasNext();) {
            DataItem item = (DataItem) it.next();
            if (measuresAt < 0 && (FractionOfTotalUtilImpl.isFractionOfTotalItem(item) || _olapValues.isMeasure(item))) {
                measuresAt = sets.size();
            }
            // Fraction items are checked first, so they never reach the measure branches below
            // even when the OLAP values class them as measures.
            if (FractionOfTotalUtilImpl.isFractionOfTotalItem(item)) {
                measures.add(addFractionMember(dataSelection, item));
                continue;
            }
            // A calculated measure must be caught before the plain-measure branch, which would
            // name it by a unique name; here its definition goes to WITH, and its trimmed label
            // names it in the measure set.
            if (_olapValues.isMeasure(item) && item.getExpression() instanceof ResourceAwareStringExpression) {
                MDXVariable member = (MDXVariable) _olapValues.getOLAPValue(item, OLAPItemType.MDXVARIABLE);
                _withMembers.append(member.getMDXPhrase());
                measures.add(member.getLabel().trim());
                continue;
            }
            if (_olapValues.isMeasure(item)) {
                measures.add(_olapValues.getOLAPValue(item, OLAPItemType.UNIQUENAME));
                continue;
            }
            // Only category items add member properties; measures have already left the loop
            // through the continue statements above.
            try {
                properties.addAll(item.getMemberProperties());
            }
            catch (MetadataException e) {
                throw new GenerationException(e, null);
            }
            // Item steps run on the braced member set before the item's own sort, so ORDER wraps
            // the already stepped set.
            String set = "{" + MDXGenerationUtil.buildMembersDefinition(item, _olapValues, dataSelection) + "}";
            if (!item.getSteps().isEmpty()) {
                set = applyItemSteps(dataSelection, item, set);
            }
            sets.add(applySort(item, set, dataSelection));
        }
        // Every measure of the axis ends up in one braced, comma-separated set, in item order.
        if (!measures.isEmpty()) {
            StringBuffer measureSet = new StringBuffer("{");
            for (Iterator it = measures.iterator(); it.hasNext();) {
                measureSet.append(it.next());
                if (it.hasNext()) {
                    measureSet.append(", ");
                }
            }
            sets.add(measuresAt, measureSet.append("}").toString());
        }
        // Sets is empty only when the axis has no items, since each item adds either a set or a
        // measure; the empty string makes generateMDX drop the axis.
        if (sets.isEmpty()) {
            return "";
        }
        // Sets are cross joined left to right with nesting: sets A, B and C give XJOIN(XJOIN(A,
        // B), C), where XJOIN is the join name held in MDXGenerationUtil.
        String axis = (String) sets.get(0);
        for (int i = 1; i < sets.size(); i++) {
            axis = MDXGenerationUtil.XJOIN + "(" + axis + ", " + sets.get(i) + ")";
        }
        // Axis steps see the whole cross-joined set and run before the query sort and the totals.
        if (!dataSelection.getSteps(role).isEmpty()) {
            axis = applyAxisSteps(dataSelection, role, axis);
        }
        axis = applyQuerySort(dataSelection, role, axis);
        // Totals wrap the sorted set; DIMENSION PROPERTIES comes last because it follows the set
        // in an axis clause. Example: properties p1 and p2 append DIMENSION PROPERTIES p1, p2.
        axis = new BusinessQueryTotal(dataSelection, role).generateFinalTotal(axis);
        for (int i = 0; i < properties.size(); i++) {
            axis += (i == 0 ? " DIMENSION PROPERTIES " : ", ") + properties.get(i);
        }
        return axis;
    }

    /**
     * Defines a fraction-of-total item as a calculated member: its numerator divided by the
     * numerator at the all members of the hierarchies on the axes (a query on a cube allows only
     * fractions of the grand total). @return the member's name
     */
    private String addFractionMember(DataSelection dataSelection, DataItem item) throws GenerationException {
        // Example: numerator [Measures].[Sales] with categories Region and Year gives
        // [Measures].[Sales] / ([Measures].[Sales], allRegion, allYear), where each all member
        // comes from the OLAP values.
        String numerator = BusinessQueryOLAPUtil.buildOLAPExpression(
            FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item), _metadataInterface);
        StringBuffer total = new StringBuffer("(").append(numerator);
        List categories;
        try {
            // Rows come before columns here, so the all members appear in the tuple in that order.
            categories = new ArrayList(dataSelection.getResultItems(Role.ROW));
            categories.addAll(dataSelection.getResultItems(Role.COLUMN));
        }
        catch (MetadataException e) {
            throw new GenerationException(e, null);
        }
        for (Iterator it = categories.iterator(); it.hasNext();) {
            DataItem category = (DataItem) it.next();
            // Measures are skipped; every other row or column item adds its all member, which
            // moves the denominator to the grand total across that hierarchy.
            if (!_olapValues.isMeasure(category)) {
                total.append(", ").append(_olapValues.getOLAPValue(category, OLAPItemType.ALL));
            }
        }
        MDXVariable member = (MDXVariable) _olapValues.getOLAPValue(item, OLAPItemType.MDXVARIABLE);
        // The tuple's closing parenthesis is added here, together with the division.
        member.setMDXExpression(numerator + " / " + total + ")");
        _withMembers.append(member.getMDXPhrase());
        // The trimmed label is what the axis's measure set uses to name this member.
        return member.getLabel().trim();
    }

    /** The set of an item's members with the item's steps (filters, ranks, drills) applied. */
    protected String applyItemSteps(DataSelection dataSelection, DataItem item, String set)
            throws GenerationException {
        // A fresh StepManager for the item is given the OLAP values and then turns the set into
        // the stepped set.
        StepManager steps = new StepManager(item);
        steps.setOLAPValue(_olapValues);
        return steps.generateMDX(dataSelection, set);
    }

    /** The set of an axis with the steps of the axis role applied. */
    protected String applyAxisSteps(DataSelection dataSelection, Role role, String set)
            throws GenerationException {
        // Same as for items, but the manager is built from the selection and the role, so it
        // applies the axis steps.
        StepManager steps = new StepManager(dataSelection, role);
        steps.setOLAPValue(_olapValues);
        return steps.generateMDX(dataSelection, set);
    }

    protected OLAPValues getOLAPValues() {
        return _olapValues;
    }

    private String applySort(DataItem item, String set, DataSelection dataSelection) throws GenerationException {
        DataItemActionType direction = item.getSortDirection();
        // No direction, or SORT_NONE, leaves the set unsorted; so does a direction that the
        // sort-type lookup does not know.
        if (direction == null || direction == DataItemActionType.SORT_NONE) {
            return set;
        }
        String sortType = MDXGenerationUtil.getTypeOfSortString(MDXGenerationUtil.DataItemSort, direction.toString());
        if (sortType == null) {
            return set;
        }
        // No closing parenthesis for ORDER is written here; everything after the sort name comes
        // from the sort-type string.
        return "ORDER(" + set + ", " + MDXGenerationUtil.getSortName(item, _olapValues, dataSelection) + sortType;
    }

    /** The set ordered by the cells of the tuple of the query's sort criteria for the role. */
    private String applyQuerySort(DataSelection dataSelection, Role role, String set) throws GenerationException {
        List criteria = dataSelection.getSortCriteria(role);
        BusinessQueryActionType direction = dataSelection.getSortDirection(role);
        // Missing criteria or a missing direction leaves the axis in its generated order.
        if (criteria == null || criteria.isEmpty() || direction == null) {
            return set;
        }
        String sortType = MDXGenerationUtil.getTypeOfSortString(MDXGenerationUtil.BusinessQuerySort, direction.toString());
        if (sortType == null) {
            return set;
        }
        // The axis is ordered by the cells at the criteria tuple, which is built the same way
        // data-based filters build theirs.
        return "ORDER(" + set + ", " + DataBasedFilter.buildTuple(criteria, _olapValues) + sortType;
    }

    /**
     * The members that the slicer filters (filters on items that no axis shows) keep, crossed
     * into one set for the WHERE clause.
     */
    protected String generateSlicer(DataSelection dataSelection) throws GenerationException {
        String slicer = "";
        // Filters come from the OLAP values' list for MDX, not from the selection itself.
        for (Iterator it = _olapValues.getFilterListForMDX().iterator(); it.hasNext();) {
            FilterItem filter = (FilterItem) it.next();
            ExpressionInterface expression = filter.getExpression();
            String set = null;
            // A filter that compares a data item becomes the set of members it keeps; any other
            // expression is written as its own MDX value.
            if (expression instanceof BaseFilterExpression
                    && ((BaseFilterExpression) expression).getWhatToCompare() instanceof DataItem) {
                DataItem filtered = (DataItem) ((BaseFilterExpression) expression).getWhatToCompare();
                set = MDXGenerationUtil.buildAsClauseForOrphanedFilter(filter, filtered, dataSelection, _olapValues);
            }
            else {
                set = MDXGenerationUtil.getExpressionValue(expression, dataSelection);
            }
            // A filter that yields nothing, or only spaces, adds no set, so an empty result means
            // no WHERE clause.
            if (set == null || set.trim().length() == 0) {
                continue;
            }
            set = "{" + set + "}";
            // Kept sets are cross joined left-nested, as on the axes: a, b and c give
            // XJOIN(XJOIN({a}, {b}), {c}).
            slicer = slicer.length() == 0 ? set : MDXGenerationUtil.XJOIN + "(" + slicer + ", " + set + ")";
        }
        return slicer;
    }
}
