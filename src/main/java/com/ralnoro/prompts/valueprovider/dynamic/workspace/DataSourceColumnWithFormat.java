package com.ralnoro.prompts.valueprovider.dynamic.workspace;

import com.ralnoro.models.datasources.BaseDataSourceColumn;
import com.ralnoro.models.datasources.DataSourceInterface;

/**
 * A column of a data source together with the format its values are shown in.
 */
public class DataSourceColumnWithFormat extends BaseDataSourceColumn {

    /**
     * Null until setFormat is called, since the constructor does not set it.
     */
    private String format;

    public DataSourceColumnWithFormat(DataSourceInterface dataSource, String columnName, String columnLabel, long columnType) {
        super(dataSource, columnName, columnLabel, columnType);
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
