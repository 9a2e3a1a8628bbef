/*
 * Runs FormatSelectorCommand and FindSelectorCommand through SHOW, COMMIT and PROCESS with
 * SelectorCommandsTest.run, using SelectorCommandsTest.Dialog as the selector that receives the
 * command's model. Format tests work on a table adapter, on a bare DataSelection and on an OLAP
 * data set, and check the item's format string, the generated code and the event info. Command
 * status is asked through an ActionSupportFilter whose attributes describe what the viewer points
 * at. Find tests run PROCESS repeatedly on the sales cube, and check the row the command reports
 * and its wrap and not-found actions. They also check that the find follows start-row changes a
 * viewer fires.
 */
package com.ralnoro.commands.dataselectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.actionprovider.ActionSupportFilter;
import com.ralnoro.beans.PropertyChangeSource;
import com.ralnoro.dataselectors.find.FindSelectorInterface;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.storage.iquery.BusinessQueryToOLAPDataSetAdapter;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import com.ralnoro.storage.iquery.SalesCube;
import com.ralnoro.swing.visuals.dataselectors.format.FormatTypeAdapterInterface;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import org.junit.Test;

/**
 * The format and find selector commands as a viewer runs them. The member properties
 * selector is not tested: the OLAP server's stand-in has no member properties.
 */
public class FormatFindSelectorCommandsTest {

    /** A query on the SHOP map with Country and Amount as columns. */
    private static DataSelection shopQuery() throws Exception {
        // A new session and map are made on each call, so the tests never share items or formats.
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        String[] labels = { "Country", "Amount" };
        for (int i = 0; i < labels.length; i++) {
            DataItemReference item = query.newDataItemReference(ShopMaps.item(map, labels[i]));
            query.addBusinessItem(item);
            query.addResultItem(item, Role.COLUMN);
        }
        return query;
    }

    @Test
    public void formatChosenForAmountIsCommittedAndUsedInTheGeneratedCode() throws Exception {
        DataSelection query = shopQuery();
        BusinessQueryToTableModelAdapter table = new BusinessQueryToTableModelAdapter(query);
        table.getColumnCount();
        FormatSelectorCommand command = new FormatSelectorCommand("format");
        // the viewer asks for the command's status on the second column, which finds its item
        ActionSupportFilter filter = new ActionSupportFilter();
        filter.setAttribute("model", table);
        filter.setAttribute("column", Integer.valueOf(2));
        // 0 is the status the test expects when a formattable item is found at that column.
        assertEquals(0, command.getCommandStatus(filter));
        DataItem amount = (DataItem) filter.getAttribute("dataItem");
        assertEquals("Amount", amount.getLabel());

        SelectorCommandsTest.Dialog dialog = new SelectorCommandsTest.Dialog();
        command.setModel(table);
        command.setSelector(dialog);
        command.setDataItem(amount);
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        // SHOW hands the dialog an adapter that starts from the item's current format.
        assertEquals("COMMA12.2", ((FormatTypeAdapterInterface) dialog.model).getFormat());
        // The format is built as name, width, a dot, then decimals: DOLLAR, 12 and 2 give
        // DOLLAR12.2.
        command.setFormat("DOLLAR");
        command.setWidth("12");
        command.setDecimalWidth("2");
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertTrue(command.isContentsChanged());
        assertEquals("DOLLAR12.2", amount.getFormat());
        assertEquals("DOLLAR12.2", command.getEventInfo().get("format"));
        // COMMIT leaves the dialog with no model.
        assertNull(dialog.model);
        String code = new QueryConnector().getPhysicalQuery(query);
        // The generator writes the new format right after the item's label.
        assertTrue(code, code.contains("LABEL='Amount' FORMAT=DOLLAR12.2"));
    }

    @Test
    public void userDefinedAndBlankFormatsAndStatusOnACube() throws Exception {
        DataSelection query = shopQuery();
        DataItem amount = (DataItem) query.getResultItems().get(1);
        FormatSelectorCommand command = new FormatSelectorCommand("format");
        // The model here is the query itself, not an adapter over it.
        command.setModel(query);
        command.setSelector(new SelectorCommandsTest.Dialog());
        command.setDataItem(amount);
        // a user-defined format takes no width
        command.setUserDefinedFormat("true");
        // With a user-defined format the width of 12 is dropped and only a dot is appended, giving
        // "myfmt.".
        command.setFormat("myfmt");
        command.setWidth("12");
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertEquals("myfmt.", amount.getFormat());
        // a blank format clears it
        command.setUserDefinedFormat(null);
        // A format of only blanks counts as none: the item's format becomes null and no format is
        // put in the event info.
        command.setFormat(" ");
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        assertNull(amount.getFormat());
        assertNull(command.getEventInfo().get("format"));

        // on a cube only measures can be formatted; without a query nothing can
        DataSelection sales = SalesCube.query();
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(sales);
        ActionSupportFilter filter = new ActionSupportFilter();
        filter.setAttribute("model", dataSet);
        filter.setAttribute("isMeasure", Boolean.FALSE);
        // The test expects 4 for a non-measure on a cube, 0 for a measure and 2 once the model
        // attribute is gone.
        assertEquals(4, command.getCommandStatus(filter));
        filter.setAttribute("isMeasure", Boolean.TRUE);
        assertEquals(0, command.getCommandStatus(filter));
        // a new format of a measure has the viewer lay out its rows and columns again
        command.setModel(dataSet);
        // The cube query's first column item is its measure.
        command.setDataItem((DataItem) sales.getResultItems(Role.COLUMN).get(0));
        // Width stays 12 from the earlier call and no decimal width was ever set on this command,
        // so the result is DOLLAR12. with nothing after the dot.
        command.setFormat("DOLLAR");
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        SelectorCommandsTest.run(command, BaseSelectorCommand.COMMIT);
        // the width set above stays, with no decimals
        assertEquals("DOLLAR12.", ((DataItem) sales.getResultItems(Role.COLUMN).get(0)).getFormat());
        // For a measure on a cube, COMMIT also asks the viewer, through ROW_COLUMN, to rebuild its
        // rows and columns.
        assertEquals("INITIALIZE", command.getEventInfo().get("ROW_COLUMN"));
        filter.setAttribute("model", null);
        assertEquals(2, command.getCommandStatus(filter));
    }

    @Test
    public void findInRowHeadingsGoesToTheRowAndReportsNotFoundAndWrap() throws Exception {
        BusinessQueryToOLAPDataSetAdapter dataSet = new BusinessQueryToOLAPDataSetAdapter(SalesCube.query());
        FindSelectorCommand command = new FindSelectorCommand("find");
        command.setModel(dataSet);
        command.setSelector(new SelectorCommandsTest.Dialog());
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);

        // The find looks in row headings for a label equal to the value, moving forward from the
        // current row.
        command.setFindType(FindSelectorInterface.FIND_ROWS);
        command.setFindCondition(FindSelectorInterface.CONDITION_EQUALS);
        command.setFindDirection(FindSelectorInterface.DIRECTION_NEXT);
        // "es" matches the row labelled ES at row 1 although the case differs, so the comparison
        // here ignores case.
        command.setFindValue("es");
        SelectorCommandsTest.run(command, BaseSelectorCommand.PROCESS);
        assertEquals("GOTO", command.getEventInfo().get("ROW"));
        assertEquals(1, command.getEventInfo().get("ROW_NUMBER"));

        // the same find again comes back to the first row found: the search wrapped
        SelectorCommandsTest.run(command, BaseSelectorCommand.PROCESS);
        assertEquals("searchwrapped", command.getEventInfo().get("action"));
        assertEquals(1, command.getEventInfo().get("ROW_NUMBER"));

        command.setFindValue("FR");
        SelectorCommandsTest.run(command, BaseSelectorCommand.PROCESS);
        assertEquals("notfound", command.getEventInfo().get("action"));
        // On notfound no row number is left in the event info.
        assertNull(command.getEventInfo().get("ROW_NUMBER"));
    }

    /** The find follows the row the viewer reports as its start row, and ignores the viewer's other property changes. */
    @Test
    public void findFollowsTheViewersStartRowAndIgnoresItsOtherProperties() throws Exception {
        // Plays the viewer: properties fired here reach whatever listener the command registers
        // through the source below.
        final PropertyChangeSupport changes = new PropertyChangeSupport(this);
        FindSelectorCommand command = new FindSelectorCommand("find");
        SelectorCommandsTest.Dialog dialog = new SelectorCommandsTest.Dialog();
        command.setModel(new BusinessQueryToOLAPDataSetAdapter(SalesCube.query()));
        command.setSelector(dialog);
        // The anonymous source only forwards listener registration to the support object, so the
        // command listens to the changes fired after SHOW.
        command.setViewerComponent(new PropertyChangeSource() {
            public void addPropertyChangeListener(PropertyChangeListener l) { changes.addPropertyChangeListener(l); }
            public void removePropertyChangeListener(PropertyChangeListener l) { changes.removePropertyChangeListener(l); }
        });
        SelectorCommandsTest.run(command, BaseSelectorCommand.SHOW);
        // A title change must not move the find, while startRow 1 must become the selector's
        // current row.
        changes.firePropertyChange("title", null, "Sales");
        changes.firePropertyChange("startRow", null, Integer.valueOf(1));
        assertEquals(1, ((FindSelectorInterface) dialog.model).getCurrentRow());
    }
}
