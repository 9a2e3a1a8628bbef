/*
 * Tests the OLAP navigation commands against a small sales cube: by default Amount is on columns
 * and Geography (US, ES) is on rows. Each test builds a BusinessQueryToOLAPDataSetAdapter and
 * points a command at one element of an axis tuple through `at`, which sets the model and element
 * on the command and builds a matching ActionSupportFilter. The test then checks isSupported and
 * getCommandStatus against that filter. It runs execute(null), which relies only on the command's
 * own setters, and inspects the event info, axis labels and cells that result. Status 0
 * accompanies every enabled case here; refused cases return 2, 4 or 8.
 */
package com.ralnoro.commands.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import com.ralnoro.storage.iquery.SalesCube;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OLAPNavigationCommandsTest {

    /** Points the command at an element of an axis, as a Swing host does, and returns the filter it asks with. */
    private static ActionSupportFilter at(BaseTupleElementCommand command, BusinessQueryToOLAPDataSetAdapter dataSet,
            int axis, int tuple) throws Exception {
        // Index 0 is the outermost element of the tuple, e.g. Geography rather than Amount in a
        // (Geography, Amount) column tuple.
        return at(command, dataSet, axis, tuple, 0);
    }

    private static ActionSupportFilter at(BaseTupleElementCommand command, BusinessQueryToOLAPDataSetAdapter dataSet,
            int axis, int tuple, int index) throws Exception {
        // In these tests axis 0 holds the column tuples and axis 1 the row tuples, as the default
        // labels (Amount on 0, US and ES on 1) show.
        TupleElementInterface element = dataSet.getResultSetMetadata().getAxis(axis).getTuple(tuple).getElement(index);
        // Both setters must come before execute(null), which gets no filter and works only from
        // the state set here.
        command.setModel(dataSet);
        command.setTupleElement(element);
        // The filter repeats the same model and element under "model" and "tupleElement", since
        // isSupported and getCommandStatus read them from the filter.
        ActionSupportFilter filter = new ActionSupportFilter();
        filter.setAttribute("model", dataSet);
        filter.setAttribute("tupleElement", element);
        return filter;
    }

    /** The example query with Geography and the measure on columns: tuples (US, Amount), (ES, Amount). */
    private static BusinessQueryToOLAPDataSetAdapter allOnColumns() throws Exception {
        DataSelection query = SalesCube.query();
        DataItem amount = (DataItem) query.getResultItems(Role.COLUMN).get(0);
        DataItem geography = (DataItem) query.getResultItems(Role.ROW).get(0);
        // Both items are removed first, so the order of the two adds below alone fixes the column
        // tuples as (Geography, Amount): element 0 is the country, element 1 the measure.
        query.removeResultItem(amount);
        query.removeResultItem(geography);
        query.addResultItem(geography, Role.COLUMN);
        query.addResultItem(amount, Role.COLUMN);
        return new BusinessQueryToOLAPDataSetAdapter(query);
    }

    @Test
    public void drillDownOnUsShowsItsCustomersAndDrillUpReturns() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        DrillDownCommand drillDown = new DrillDownCommand("drillDown", true);
        // Row tuple 0 is US in the default query.
        ActionSupportFilter filter = at(drillDown, dataSet, 1, 0);
        assertTrue(drillDown.isSupported(filter));
        assertEquals(0, drillDown.getCommandStatus(filter));
        drillDown.execute(null);
        assertTrue(drillDown.isContentsChanged());
        // The ROW key of the event info tells a listener to rebuild the row axis from scratch.
        assertEquals("INITIALIZE", drillDown.getEventInfo().get("ROW"));
        assertEquals(Arrays.asList("Ann Baker", "Bo Chen"), SalesCube.labels(dataSet, 1));
        // These are the amounts of US's two customers; together they make US's total of 235.75.
        assertEquals(Arrays.asList(200.5, 35.25), Arrays.asList(dataSet.getCells(0, 1)));

        // A fresh command on the same data set now points at Ann Baker, a customer with no level
        // below, so drill down is refused with status 4.
        DrillDownCommand onLeaf = new DrillDownCommand("drillDown", true);
        filter = at(onLeaf, dataSet, 1, 0);
        assertFalse(onLeaf.isSupported(filter));
        assertEquals(4, onLeaf.getCommandStatus(filter));

        DrillUpCommand drillUp = new DrillUpCommand("drillUp", true);
        // Drill up starts from the customer Ann Baker and returns the rows to the country level.
        filter = at(drillUp, dataSet, 1, 0);
        assertTrue(drillUp.isSupported(filter));
        assertEquals(0, drillUp.getCommandStatus(filter));
        drillUp.execute(null);
        assertEquals(Arrays.asList("US", "ES"), SalesCube.labels(dataSet, 1));

        DrillToLevelCommand toLevel = new DrillToLevelCommand("drillToLevel", true);
        assertEquals(0, toLevel.getCommandStatus(at(toLevel, dataSet, 1, 0)));
        // Unlike drill down from US, drill to level lists every member of the customer level, so
        // ES's customer Carla Diaz appears as well.
        toLevel.execute(null);
        assertEquals(Arrays.asList("Ann Baker", "Bo Chen", "Carla Diaz"), SalesCube.labels(dataSet, 1));
    }

    @Test
    public void cellSortOnTheMeasureOrdersTheRowsByItsValues() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        SortCommand sort = new SortCommand("sort", true);
        sort.setSortCategory(SortCommand.CELL_SORT);
        sort.setSortType(SortCommand.ASCENDING);
        // Column tuple 0 is the Amount measure, so the rows are sorted by their values under it.
        ActionSupportFilter filter = at(sort, dataSet, 0, 0);
        assertTrue(sort.isSupported(filter));
        assertEquals(0, sort.getCommandStatus(filter));
        sort.execute(null);
        // The statement is also the failure message, so a mismatch shows the full MDX that was
        // produced.
        assertTrue(dataSet.getQueryStatement(), dataSet.getQueryStatement().contains(
            "ORDER({[Geography].[Country].MEMBERS}, ([Measures].[Amount] ), BASC)"));
        // ES (210.0) sorts before US (200.5 + 35.25 = 235.75) in ascending order.
        assertEquals(Arrays.asList("ES", "US"), SalesCube.labels(dataSet, 1));

        PreventLastTupleCellSortCommand onMember = new PreventLastTupleCellSortCommand("sort", true);
        // Pointed at the row member ES rather than at the measure, this sort command refuses with
        // status 4.
        assertEquals(4, onMember.getCommandStatus(at(onMember, dataSet, 1, 0)));
        PreventLastTupleCellSortCommand again = new PreventLastTupleCellSortCommand("sort", true);
        again.setSortType(SortCommand.ASCENDING);
        // The same ascending cell sort on Amount, already in effect, gives status 8 instead of 0.
        assertEquals(8, again.getCommandStatus(at(again, dataSet, 0, 0)));
    }

    /** The labels of the last elements of the tuples of an axis. */
    private static List leaves(BusinessQueryToOLAPDataSetAdapter dataSet, int axis) throws Exception {
        List labels = new java.util.ArrayList();
        // The range (0, -1) is used here to take every tuple of the axis.
        TupleInterface[] tuples = dataSet.getResultSetMetadata().getAxis(axis).getTuples(0, -1);
        for (int i = 0; i < tuples.length; i++) {
            // getTupleDepth() - 1 picks the innermost element: Ann Baker for (US, Ann Baker), but
            // ES for the ES tuple, whose single element spans both levels.
            labels.add(tuples[i].getElement(tuples[i].getTupleDepth() - 1).getLabel());
        }
        return labels;
    }

    @Test
    public void expandCollapseRemoveMemberAndRotateReshapeTheAxes() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        ExpandCommand expand = new ExpandCommand("expand", true);
        // Expand on US, unlike drill down, keeps US and adds its customers beneath it on the same
        // axis.
        assertEquals(0, expand.getCommandStatus(at(expand, dataSet, 1, 0)));
        expand.execute(null);
        // US's customers come after US, the member they are under; ES spans both levels
        assertEquals(Arrays.asList("US", "US", "ES"), SalesCube.labels(dataSet, 1));
        assertEquals(Arrays.asList("Ann Baker", "Bo Chen", "ES"), leaves(dataSet, 1));
        assertEquals(2, dataSet.getResultSetMetadata().getAxis(1).getTuple(2).getElement(0).getSpan());

        // US, repeated before Bo Chen, collapses again
        CollapseCommand collapse = new CollapseCommand("collapse", true);
        assertEquals(0, collapse.getCommandStatus(at(collapse, dataSet, 1, 1)));
        collapse.execute(null);
        assertEquals(Arrays.asList("US", "ES"), leaves(dataSet, 1));

        expand = new ExpandCommand("expand", true);
        // The returned filter is not needed here; the call only sets the model and element on the
        // command.
        at(expand, dataSet, 1, 0);
        expand.execute(null);
        RemoveMemberCommand remove = new RemoveMemberCommand("remove", true);
        // Index 1 of row tuple 0 is Ann Baker, so only that customer is removed and Bo Chen stays
        // under US.
        assertEquals(0, remove.getCommandStatus(at(remove, dataSet, 1, 0, 1)));
        remove.execute(null);
        assertEquals(Arrays.asList("Bo Chen", "ES"), leaves(dataSet, 1));

        RotateCommand rotate = new RotateCommand("rotate", true);
        assertTrue(rotate.isSupported(at(rotate, dataSet, 1, 0)));
        // Rotate swaps the axes, so the measure moves to rows and the expanded geography, with Ann
        // Baker still removed, moves to columns.
        rotate.execute(null);
        assertEquals(Arrays.asList("Amount"), SalesCube.labels(dataSet, 1));
        assertEquals(Arrays.asList("Bo Chen", "ES"), leaves(dataSet, 0));
    }

    @Test
    public void rotateOnADataSetWithNoQueryBehindItReportsTheFailure() throws Exception {
        BusinessQueryToOLAPDataSetAdapter adapter = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        // This data set runs the same statement on the same connection but has no business query
        // behind it.
        OLAPDataSet dataSet = new OLAPDataSet(adapter.getConnection(), adapter.getQueryStatement());
        RotateCommand rotate = new RotateCommand("rotate", true);
        rotate.setModel(dataSet);
        ActionSupportFilter filter = new ActionSupportFilter();
        filter.setAttribute("model", dataSet);
        // The support check passes here, so only execute reveals that the rotation cannot be made.
        assertTrue(rotate.isSupported(filter));
        try {
            rotate.execute(null);
            fail("the rotation was not made, yet reported no failure");
        }
        catch (RuntimeException e) {
            // After the failure the rows are still US and ES, so nothing was rotated part way.
            assertEquals(Arrays.asList("US", "ES"), SalesCube.labels(dataSet, 1));
        }
    }

    @Test
    public void isolateMemberKeepsOnlyTheClickedMember() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        IsolateMemberCommand isolate = new IsolateMemberCommand("isolate", true);
        // Row tuple 1 is ES.
        ActionSupportFilter filter = at(isolate, dataSet, 1, 1);
        assertTrue(isolate.isSupported(filter));
        assertEquals(0, isolate.getCommandStatus(filter));
        isolate.execute(null);
        assertEquals("INITIALIZE", isolate.getEventInfo().get("ROW"));
        assertEquals(Arrays.asList("ES"), SalesCube.labels(dataSet, 1));
        // 210.0 is ES's amount, now the only cell left.
        assertEquals(Arrays.asList(210.0), Arrays.asList(dataSet.getCells(0, 0)));

        IsolateMemberCommand again = new IsolateMemberCommand("isolate", true);
        // Isolating ES, now the only member left, gives status 8.
        assertEquals(8, again.getCommandStatus(at(again, dataSet, 1, 0)));
    }

    @Test
    public void moveTakesALevelOrTheMeasuresToTheOtherAxis() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        MoveCommand alone = new MoveCommand("move", true);
        // In the default query the rows hold only Geography, and moving it is refused with status
        // 4.
        assertEquals(4, alone.getCommandStatus(at(alone, dataSet, 1, 0)));

        dataSet = allOnColumns();
        MoveCommand move = new MoveCommand("move", true);
        // Element 0 of column tuple 0 is Geography, which is moved to the rows while Amount stays
        // on columns.
        ActionSupportFilter filter = at(move, dataSet, 0, 0);
        assertTrue(move.isSupported(filter));
        assertEquals(0, move.getCommandStatus(filter));
        move.execute(null);
        // Both axes change, so the event is reported under ROW_COLUMN rather than ROW or COLUMN
        // alone.
        assertEquals("INITIALIZE", move.getEventInfo().get("ROW_COLUMN"));
        assertEquals(Arrays.asList("Amount"), SalesCube.labels(dataSet, 0));
        assertEquals(Arrays.asList("US", "ES"), SalesCube.labels(dataSet, 1));

        dataSet = allOnColumns();
        MoveCommand moveMeasure = new MoveCommand("move", true);
        // Element 1 is the Amount measure; moving it to rows leaves the countries alone on
        // columns.
        assertEquals(0, moveMeasure.getCommandStatus(at(moveMeasure, dataSet, 0, 0, 1)));
        moveMeasure.execute(null);
        assertEquals(Arrays.asList("US", "ES"), SalesCube.labels(dataSet, 0));
        assertEquals(Arrays.asList("Amount"), SalesCube.labels(dataSet, 1));
    }

    @Test
    public void shiftReordersTheItemsOfAnAxisWithinItsGuards() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = allOnColumns();
        ShiftCommand out = new ShiftCommand("shift", true);
        out.setMoveType(ShiftCommand.MOVE_OUT);
        // Geography is already the outermost item on columns, so moving it out gives status 8.
        assertEquals(8, out.getCommandStatus(at(out, dataSet, 0, 0, 0)));

        PreventMeasureMoveShiftCommand beforeMeasure = new PreventMeasureMoveShiftCommand("shift", true);
        ActionSupportFilter filter = at(beforeMeasure, dataSet, 0, 0, 0);
        // With no move type set, this subclass refuses to shift Geography past the measure, so it
        // is unsupported with status 2.
        assertFalse(beforeMeasure.isSupported(filter));
        assertEquals(2, beforeMeasure.getCommandStatus(filter));
        PreventMeasureMoveShiftCommand measureOut = new PreventMeasureMoveShiftCommand("shift", true);
        measureOut.setMoveType(ShiftCommand.MOVE_OUT);
        // Moving the measure outward past Geography is refused with status 4.
        assertEquals(4, measureOut.getCommandStatus(at(measureOut, dataSet, 0, 0, 1)));

        ShiftMeasureCommand level = new ShiftMeasureCommand("shift", true);
        // ShiftMeasureCommand accepts only a measure; on the Geography level it returns status 4.
        assertEquals(4, level.getCommandStatus(at(level, dataSet, 0, 0, 0)));
        ShiftMeasureCommand onlyMeasure = new ShiftMeasureCommand("shift", true);
        // On Amount, the only measure on the axis, there is nothing to shift it among, giving
        // status 8.
        assertEquals(8, onlyMeasure.getCommandStatus(at(onlyMeasure, dataSet, 0, 0, 1)));

        ShiftCommand in = new ShiftCommand("shift", true);
        // With no move type set, Geography shifts inward past Amount, so the column tuples become
        // (Amount, US) and (Amount, ES).
        filter = at(in, dataSet, 0, 0, 0);
        assertTrue(in.isSupported(filter));
        assertEquals(0, in.getCommandStatus(filter));
        in.execute(null);
        assertEquals("INITIALIZE", in.getEventInfo().get("COLUMN"));
        assertEquals(Arrays.asList("Amount", "Amount"), SalesCube.labels(dataSet, 0));
        // Element 1 of column tuple 1 is now the country, ES.
        assertEquals("ES", dataSet.getResultSetMetadata().getAxis(0).getTuple(1).getElement(1).getLabel());
    }

    @Test
    public void swapPutsAnotherItemOfTheMapInTheClickedItemsPlace() throws Exception {
        DataSelection query = SalesCube.query();
        InformationMapImpl map = (InformationMapImpl) query.getBaseModel();
        // A new data item is built from the query's first data source and added to the map but not
        // to the query, so it can be offered as the incoming item.
        DataItem second = (DataItem) map.newDataItems((DataSource) query.getEffectiveDataSources().get(0)).get(0);
        map.addBusinessItem((BusinessItem) second);
        // Geography is kept so that the test can check afterwards that it has left the query.
        DataItem geography = (DataItem) query.getResultItems(Role.ROW).get(0);
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query);

        SwapDataItemCommand swap = new SwapDataItemCommand("swap", true);
        // The incoming item is named by its result set ID, not by object reference.
        swap.setIncomingDataItemId(second.getResultSetID());
        ActionSupportFilter filter = at(swap, dataSet, 1, 0);
        assertTrue(swap.isSupported(filter));
        assertEquals(0, swap.getCommandStatus(filter));
        swap.execute(null);
        assertEquals("INITIALIZE", swap.getEventInfo().get("ROW"));
        List rows = query.getResultItems(Role.ROW);
        assertEquals(1, rows.size());
        // The row now holds a reference whose base item is the new item, not the item object
        // itself.
        assertSame(second, ((DataItemReference) rows.get(0)).getBaseDataItem());
        assertFalse(query.getResultItems().contains(geography));
        // The row labels after the swap are still US and ES.
        assertEquals(Arrays.asList("US", "ES"), SalesCube.labels(dataSet, 1));
    }

    @Test
    public void collapseAllOnAnExpandedMemberTakesBackTheExpandsOfItsLevel() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        ExpandCommand expand = new ExpandCommand("expand", true);
        at(expand, dataSet, 1, 0);
        // Expanding US sets up the state that collapse all then undoes.
        expand.execute(null);
        assertEquals(Arrays.asList("Ann Baker", "Bo Chen", "ES"), leaves(dataSet, 1));

        CollapseAllCommand collapseAll = new CollapseAllCommand("collapseAll", true);
        // Pointed at US, the expanded member, collapse all takes back the expands of the country
        // level.
        assertEquals(0, collapseAll.getCommandStatus(at(collapseAll, dataSet, 1, 0)));
        collapseAll.execute(null);
        assertEquals("INITIALIZE", collapseAll.getEventInfo().get("ROW"));
        assertEquals(Arrays.asList("US", "ES"), leaves(dataSet, 1));
    }

    @Test
    public void supportOnACubeViewHoldsAfterACommandChecksATableView() throws Exception {
        BusinessQueryToOLAPDataSetAdapter cube = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        DrillDownCommand onCube = new DrillDownCommand("drillDown", true);
        ActionSupportFilter cubeFilter = at(onCube, cube, 1, 0);
        // This first check establishes the cube view's support before a table view is evaluated.
        assertTrue(onCube.isSupported(cubeFilter));

        // a table view of the relational map asks about its Country column
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        DataItemReference country = query.newDataItemReference(ShopMaps.item(map, "Country"));
        // The reference must be registered with the query before it can be made a result item.
        query.addBusinessItem(country);
        query.addResultItem(country, Role.COLUMN);
        ActionSupportFilter tableFilter = new ActionSupportFilter();
        tableFilter.setAttribute("model", new BusinessQueryToTableModelAdapter(query));
        // A table view's filter carries "dataItem" and "uniqueLevelName" instead of a tuple
        // element.
        tableFilter.setAttribute("dataItem", country);
        tableFilter.setAttribute("uniqueLevelName", "Country");
        // A separate drill-down instance refuses the table view.
        assertFalse(new DrillDownCommand("drillDown", true).isSupported(tableFilter));

        // The earlier command, asked again with its own cube filter, still supports drill down, so
        // the table check did not change its answer.
        assertTrue(onCube.isSupported(cubeFilter));
        assertEquals(0, onCube.getCommandStatus(cubeFilter));
    }

    @Test
    public void swapWithABackgroundItemPutsTheClickedItemInTheBackground() throws Exception {
        DataSelection query = SalesCube.query();
        InformationMapImpl map = (InformationMapImpl) query.getBaseModel();
        DataItem second = (DataItem) map.newDataItems((DataSource) query.getEffectiveDataSources().get(0)).get(0);
        map.addBusinessItem((BusinessItem) second);
        // The new item already sits in the background before the swap, so the swap exchanges it
        // with the clicked Geography.
        query.addResultItem(second, Role.BACKGROUND);
        DataItem geography = (DataItem) query.getResultItems(Role.ROW).get(0);
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query);

        SwapDataItemCommand swap = new SwapDataItemCommand("swap", true);
        swap.setIncomingDataItemId(second.getResultSetID());
        at(swap, dataSet, 1, 0);
        swap.execute(null);
        assertSame(second, ((DataItemReference) query.getResultItems(Role.ROW).get(0)).getBaseDataItem());
        List background = query.getResultItems(Role.BACKGROUND);
        // The background holds just one item afterwards: the incoming item left it when Geography
        // took its place.
        assertEquals(1, background.size());
        assertSame(geography, ((DataItemReference) background.get(0)).getBaseDataItem());
    }
}
