package com.ralnoro.commands.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.SalesCube;
import com.ralnoro.storage.olap.TupleElementInterface;

import java.util.Arrays;

import org.junit.Test;

public class OLAPNavigationCommandsTest {

    /** Points the command at an element of an axis, as a Swing host does, and returns the filter it asks with. */
    private static ActionSupportFilter at(BaseTupleElementCommand command, BusinessQueryToOLAPDataSetAdapter dataSet,
            int axis, int tuple) throws Exception {
        TupleElementInterface element = dataSet.getResultSetMetadata().getAxis(axis).getTuple(tuple).getElement(0);
        command.setModel(dataSet);
        command.setTupleElement(element);
        ActionSupportFilter filter = new ActionSupportFilter();
        filter.setAttribute("model", dataSet);
        filter.setAttribute("tupleElement", element);
        return filter;
    }

    @Test
    public void drillDownOnUsShowsItsCustomersAndDrillUpReturns() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        DrillDownCommand drillDown = new DrillDownCommand("drillDown", true);
        ActionSupportFilter filter = at(drillDown, dataSet, 1, 0);
        assertTrue(drillDown.isSupported(filter));
        assertEquals(0, drillDown.getCommandStatus(filter));
        drillDown.execute(null);
        assertTrue(drillDown.isContentsChanged());
        assertEquals("INITIALIZE", drillDown.getEventInfo().get("ROW"));
        assertEquals(Arrays.asList("Ann Baker", "Bo Chen"), SalesCube.labels(dataSet, 1));
        assertEquals(Arrays.asList(200.5, 35.25), Arrays.asList(dataSet.getCells(0, 1)));

        DrillDownCommand onLeaf = new DrillDownCommand("drillDown", true);
        filter = at(onLeaf, dataSet, 1, 0);
        assertFalse(onLeaf.isSupported(filter));
        assertEquals(4, onLeaf.getCommandStatus(filter));

        DrillUpCommand drillUp = new DrillUpCommand("drillUp", true);
        filter = at(drillUp, dataSet, 1, 0);
        assertTrue(drillUp.isSupported(filter));
        assertEquals(0, drillUp.getCommandStatus(filter));
        drillUp.execute(null);
        assertEquals(Arrays.asList("US", "ES"), SalesCube.labels(dataSet, 1));

        DrillToLevelCommand toLevel = new DrillToLevelCommand("drillToLevel", true);
        assertEquals(0, toLevel.getCommandStatus(at(toLevel, dataSet, 1, 0)));
        toLevel.execute(null);
        assertEquals(Arrays.asList("Ann Baker", "Bo Chen", "Carla Diaz"), SalesCube.labels(dataSet, 1));
    }

    @Test
    public void cellSortOnTheMeasureOrdersTheRowsByItsValues() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        SortCommand sort = new SortCommand("sort", true);
        sort.setSortCategory(SortCommand.CELL_SORT);
        sort.setSortType(SortCommand.ASCENDING);
        ActionSupportFilter filter = at(sort, dataSet, 0, 0);
        assertTrue(sort.isSupported(filter));
        assertEquals(0, sort.getCommandStatus(filter));
        sort.execute(null);
        assertTrue(dataSet.getQueryStatement(), dataSet.getQueryStatement().contains(
            "ORDER({[Geography].[Country].MEMBERS}, ([Measures].[Amount] ), BASC)"));
        assertEquals(Arrays.asList("ES", "US"), SalesCube.labels(dataSet, 1));
    }

    @Test
    public void expandRemoveMemberAndRotateReshapeTheAxes() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        ExpandCommand expand = new ExpandCommand("expand", true);
        assertEquals(0, expand.getCommandStatus(at(expand, dataSet, 1, 0)));
        expand.execute(null);
        assertEquals(Arrays.asList("Ann Baker", "Bo Chen", "ES"), SalesCube.labels(dataSet, 1));

        RemoveMemberCommand remove = new RemoveMemberCommand("remove", true);
        assertEquals(0, remove.getCommandStatus(at(remove, dataSet, 1, 0)));
        remove.execute(null);
        assertEquals(Arrays.asList("Bo Chen", "ES"), SalesCube.labels(dataSet, 1));

        RotateCommand rotate = new RotateCommand("rotate", true);
        assertTrue(rotate.isSupported(at(rotate, dataSet, 1, 0)));
        rotate.execute(null);
        assertEquals(Arrays.asList("Amount"), SalesCube.labels(dataSet, 1));
        assertEquals(Arrays.asList("Bo Chen", "ES"), SalesCube.labels(dataSet, 0));
    }
}
