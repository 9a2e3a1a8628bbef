/*
 * Tests OLAPTimeBasedFilterCommand on the MONTHLY example cube. query builds a fresh map on that
 * cube and puts Units on columns and every other item on rows, remembering the last such item in
 * the field time. show must therefore run after query: it runs SHOW and sets time on the returned
 * adapter. The tests then set the period options on the command and COMMIT. They check the MDX,
 * the month labels on the rows, and whether the item's filter steps changed.
 */
package com.ralnoro.commands.dataselectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.dataselectors.filters.timebased.olap.OLAPTimeBasedFilterAdapterInterface;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataService;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.SalesCube;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The time based filter on the example cube MONTHLY (Time: Year > Month), as a viewer runs it. */
public class OLAPTimeBasedFilterCommandTest {

    /**
     * Set by query and read by show and the assertions; it stays null if no query was built first.
     */
    private DataItem time;

    /** A query with the Time hierarchy on rows and the measure Units on columns. */
    private DataSelection query() throws Exception {
        InformationMapImpl map = (InformationMapImpl) InformationMapImpl.newInformationMap(
            new IntelligentQueryMetadataService(), new UserContext("tester", Locale.US).getSessionContext());
        // The cube is named by server, schema and cube name.
        DataSourceCube cube = map.newDataSourceCube("ExampleApp - Logical OLAP Server", "ExampleSchema", "MONTHLY");
        map.addDataSource(cube);
        List items = map.newDataItems(cube);
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        for (Iterator it = items.iterator(); it.hasNext();) {
            DataItem item = (DataItem) it.next();
            // Each item is added to the map as a business item before the query uses it.
            map.addBusinessItem((BusinessItem) item);
            boolean measure = "Units".equals(item.getLabel());
            // Only the item labelled Units goes on columns; every other item is placed on rows and
            // remembered as the Time item.
            query.addResultItem(item, measure ? Role.COLUMN : Role.ROW);
            if (!measure) {
                time = item;
            }
        }
        return query;
    }

    /** SHOW, then the user picks the Time item and the month level. */
    private OLAPTimeBasedFilterAdapterInterface show(OLAPTimeBasedFilterCommand command) throws Exception {
        SelectorCommandsTest.Dialog dialog = new SelectorCommandsTest.Dialog();
        command.setSelector(dialog);
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        OLAPTimeBasedFilterAdapterInterface adapter = (OLAPTimeBasedFilterAdapterInterface) dialog.model;
        // The adapter needs the Time item before a period type can be chosen.
        adapter.setDataItem(time);
        return adapter;
    }

    @Test
    public void lastTwoMonthsThenARangeOfMonths() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query());
        OLAPTimeBasedFilterCommand command = new OLAPTimeBasedFilterCommand("timeFilter", true);
        command.setModel(dataSet);
        OLAPTimeBasedFilterAdapterInterface adapter = show(command);
        // the period type offered first is the first level below (All), known by its server type
        assertEquals("[Time].[Year]", adapter.getPeriodType());
        adapter.setPeriodType("[Time].[Month]");
        // The last two months of the month level: TAIL of its members by 2, which gives Jan and
        // Feb.
        command.setShowOption("NPERIODS");
        command.setSelectOption("ENDINGPERIOD");
        command.setEndingPeriodOption("LASTPERIOD");
        command.setNumberOfPeriods("2");
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertTrue(command.isContentsChanged());
        assertTrue(dataSet.getQueryStatement(), dataSet.getQueryStatement().contains("TAIL({[Time].[Month].MEMBERS}, 2)"));
        assertEquals(Arrays.asList("Jan", "Feb"), SalesCube.labels(dataSet, 1));

        // shown again: a range from Dec 2024 to Jan 2025 replaces the last two months
        show(command);
        command.setShowOption("RANGE");
        command.setStartingPeriodOption("SELECTEDPERIOD");
        command.setEndingPeriodOption("SELECTEDPERIOD");
        // Periods are given by member unique name, All Time, then year, then month.
        command.setSelectedStartingPeriod("[Time].[All Time].[2024].[Dec]");
        command.setSelectedEndingPeriod("[Time].[All Time].[2025].[Jan]");
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertEquals(Arrays.asList("Dec", "Jan"), SalesCube.labels(dataSet, 1));

        // a range open at the start runs from the first month of the level
        show(command);
        // Only the start option changes; RANGE and the selected ending option stay on the command,
        // so the range runs from the first month, Nov, to Dec.
        command.setStartingPeriodOption("FIRSTPERIOD");
        command.setSelectedEndingPeriod("[Time].[All Time].[2024].[Dec]");
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertEquals(Arrays.asList("Nov", "Dec"), SalesCube.labels(dataSet, 1));
    }

    @Test
    public void aCountThatIsNotAPositiveNumberBuildsNoFilter() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(query());
        OLAPTimeBasedFilterCommand command = new OLAPTimeBasedFilterCommand("timeFilter", true);
        command.setModel(dataSet);
        show(command).setPeriodType("[Time].[Month]");
        command.setShowOption("NPERIODS");
        // The first 1 month from the start of the level is Nov.
        command.setSelectOption("STARTINGPERIOD");
        command.setNumberOfPeriods("1");
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertEquals(Arrays.asList("Nov"), SalesCube.labels(dataSet, 1));

        // "0" and "abc" make no step: the first month stays the filter
        String[] counts = { "0", "abc" };
        for (int i = 0; i < counts.length; i++) {
            command.setModel(dataSet);
            show(command);
            command.setNumberOfPeriods(counts[i]);
            SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
            assertFalse(command.isContentsChanged());
            // The single step from the first COMMIT is still the only one, so neither count
            // replaced or added a filter.
            assertEquals(1, time.getSteps().size());
            assertEquals(Arrays.asList("Nov"), SalesCube.labels(dataSet, 1));
        }
    }
}
