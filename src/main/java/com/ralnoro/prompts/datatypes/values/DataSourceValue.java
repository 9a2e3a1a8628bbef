/*
 * Writes a data source as two attributes, its numeric type and its location, and reads them back
 * into a new BaseDataSource.
 */
package com.ralnoro.prompts.datatypes.values;

import com.ralnoro.models.datasources.BaseDataSource;
import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.util.xmlpersist.AttributesProvider;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.util.prefs.BackingStoreException;

import org.w3c.dom.Element;

/**
 * A persisted data source: its type and location.
 */
public class DataSourceValue extends BasePersistedValue {

    private static final long serialVersionUID = 1L;

    public DataSourceValue() {
    }

    public DataSourceValue(DataSourceInterface dataSource) {
        setValue(dataSource);
    }

    public void consumeAttributes(AttributesProvider provider) {
        super.consumeAttributes(provider);
        String type = provider.consumeAttr("dataSourceType");
        // A missing type reads as 0; the text is trimmed before parsing, e.g. " 3 " gives 3, and
        // text that is not a number throws NumberFormatException.
        setValue(new BaseDataSource(type == null ? 0L : Long.parseLong(type.trim()), provider.consumeAttr("dataSourceLocation")));
    }

    protected void writeDefinition(Element element, PromptsWritingContext writingContext) throws BackingStoreException {
        super.writeDefinition(element, writingContext);
        DataSourceInterface dataSource = (DataSourceInterface) getValue();
        // A null data source writes no attributes, so it reads back as a data source of type 0,
        // not as null.
        if (dataSource != null) {
            XmlUtil.setAttr(element, "dataSourceType", Long.toString(dataSource.getDataSourceType()));
            XmlUtil.setAttr(element, "dataSourceLocation", dataSource.getDataSourceLocation());
        }
    }
}
