package com.ralnoro.iquery.metadata.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.dataselectors.filters.BaseFilterObjectFactory;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.business.impl.ShopMaps;
import com.ralnoro.storage.iquery.BusinessQueryToTableModelAdapter;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;

public class StringExpressionUtilTest {

    /** A filter condition written as text restricts the rows; text that is no condition is refused. */
    @Test
    public void conditionTextFiltersRows() throws Exception {
        InformationMapImpl map = ShopMaps.newShopMap(ShopMaps.newSession(), "Shop");
        StringExpressionUtil util = StringExpressionUtil.getInstance();
        DataSelection query = DataSelectionFactory.newDataSelection(map);
        query.addResultItem(ShopMaps.item(map, "Name"), Role.COLUMN);
        FilterItem filter = query.newFilterItem();
        // Country holds only ES and US, so GB matches nothing; Bo Chen comes in through the OR.
        filter.setExpression(util.newExpression(map, "<<Country>> IN ('ES', 'GB') OR <<Name>> = 'Bo Chen'", 9));
        query.setFilters(Collections.singletonList(filter));
        BusinessQueryToTableModelAdapter rows = new BusinessQueryToTableModelAdapter(query);
        assertEquals(2, rows.getRowCount());
        assertEquals("Bo Chen Carla Diaz", rows.getValueAt(0, 0) + " " + rows.getValueAt(1, 0));
        try {
            // An IN with no value list is a parse error.
            util.newExpression(map, "<<Country>> IN", 9);
            fail();
        } catch (ParseExpressionException expected) {
        }
    }

    /**
     * A date or datetime typed for a filter is read in GMT, as the filter factory asks, whatever the
     * default zone: 01JAN2024 stays 1 January, and a time that the default zone skips is read.
     */
    @Test
    public void filterDateTextIsReadInGmt() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is restored in finally for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Date date = BaseFilterObjectFactory.getDateOrNullFromNative("01JAN2024", 4, Locale.US);
            // This is midnight GMT in milliseconds; read in the Berlin zone it would be 3600000
            // less.
            assertEquals(1704067200000L, date.getTime());
            Date dateTime = BaseFilterObjectFactory.getDateOrNullFromNative("31MAR2024:02:30:00", 6, Locale.US);
            // This is 02:30 GMT; in Berlin the clocks jump from 02:00 to 03:00 that night, so that
            // local time does not exist.
            assertEquals(1711852200000L, dateTime.getTime());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
