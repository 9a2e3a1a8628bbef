package com.ralnoro.storage.jdbc;

import com.ralnoro.table.TableException;
import com.ralnoro.util.log.LoggerRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * The rows of a {@link java.sql.ResultSet} as a read-only Swing {@link TableModel}. Values are
 * returned as read, or as text formatted for the format locale when formatted data is used;
 * columns are named by their labels or their names, as the column info used says.
 */
public class JDBCToTableModelAdapter extends JDBCAdapter implements TableModel {

    /** Column info: the name of the column in the result. */
    public static final String NAME = "NAME";

    /** Column info: the label of the column. */
    public static final String LABEL = "LABEL";

    /** Column info: the JDBC type of the column (an Integer of java.sql.Types). */
    public static final String TYPE = "TYPE";

    /** Column info: the format pattern the column's values are formatted with. */
    public static final String FORMAT = "FORMAT";

    /**
     * Returned only as a copy by getColumnInfoNames, so callers cannot change the shared array.
     */
    private static final String[] COLUMN_INFO_NAMES = { NAME, LABEL, TYPE, FORMAT };

    /**
     * Null while the JDBCAdapter constructor reads the first rows, because this initializer runs
     * only after that constructor returns.
     */
    protected EventListenerList listenerList = new EventListenerList();

    protected boolean formattedDataUsed;

    protected String columnInfoUsed = LABEL;

    protected Locale formatLocale = Locale.getDefault();

    public JDBCToTableModelAdapter(ResultSet resultSet) {
        super(resultSet);
    }

    public int getRowCount() {
        return getResultRowCount();
    }

    public int getColumnCount() {
        return getResultColumnCount();
    }

    public String getColumnName(int columnIndex) {
        try {
            // Columns here are numbered from 0 and in the metadata from 1. Any column info other
            // than NAME names the columns by their labels.
            String name = NAME.equalsIgnoreCase(columnInfoUsed) ? meta.getColumnName(columnIndex + 1)
                    : meta.getColumnLabel(columnIndex + 1);
            // A column with no label is named by its name.
            return name != null ? name : meta.getColumnName(columnIndex + 1);
        } catch (SQLException e) {
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns String for formatted data, else the class of the column's values.
     */
    public Class getColumnClass(int columnIndex) {
        return formattedDataUsed ? String.class : getUnformattedColumnClass(columnIndex);
    }

    /**
     * Returns the class of the column's values as the result reports it.
     */
    public Class getUnformattedColumnClass(int columnIndex) {
        try {
            // A class that cannot be loaded, a missing class name or a metadata failure all give
            // Object.
            return Class.forName(meta.getColumnClassName(columnIndex + 1));
        } catch (Exception e) {
            return Object.class;
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return formattedDataUsed ? getFormattedValueAt(rowIndex, columnIndex)
                : getResultValueAt(rowIndex, columnIndex);
    }

    /**
     * Returns the value as text in the format locale ("" for a missing value).
     */
    public String getFormattedValueAt(int rowIndex, int columnIndex) {
        Object value = getResultValueAt(rowIndex, columnIndex);
        if (value == null) {
            return "";
        }
        Format format = getColumnFormat(columnIndex);
        // Only numbers and dates are formatted. Any other value, or any value in a column without
        // a format, is shown by toString.
        if (format != null && (value instanceof Number || value instanceof java.util.Date)) {
            return format.format(value);
        }
        return value.toString();
    }

    /**
     * Returns the pattern the column's values are formatted with, or null for text columns.
     */
    public String getFormat(int columnIndex) {
        Format format = getColumnFormat(columnIndex);
        if (format instanceof DecimalFormat) {
            return ((DecimalFormat) format).toPattern();
        }
        if (format instanceof SimpleDateFormat) {
            return ((SimpleDateFormat) format).toPattern();
        }
        return null;
    }

    /**
     * A new Format is made on each call. The locale is read each time and no format instance is
     * shared.
     */
    private Format getColumnFormat(int columnIndex) {
        try {
            switch (meta.getColumnType(columnIndex + 1)) {
            case Types.DATE:
                return DateFormat.getDateInstance(DateFormat.MEDIUM, formatLocale);
            case Types.TIME:
                return DateFormat.getTimeInstance(DateFormat.MEDIUM, formatLocale);
            case Types.TIMESTAMP:
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, formatLocale);
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return NumberFormat.getIntegerInstance(formatLocale);
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                NumberFormat format = NumberFormat.getNumberInstance(formatLocale);
                int scale = meta.getScale(columnIndex + 1);
                // A positive scale fixes the fraction digits. With scale 2, 1234.5 shows as
                // "1,234.50" in an English locale. With a scale of 0 or less the locale's default
                // digits are kept.
                if (scale > 0) {
                    format.setMinimumFractionDigits(scale);
                    format.setMaximumFractionDigits(scale);
                }
                return format;
            default:
                return null;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Query results are read-only.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * Query results are read-only: the value is not stored.
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
    }

    public boolean isFormattedDataUsed() {
        return formattedDataUsed;
    }

    public void setFormattedDataUsed(boolean formattedDataUsed) {
        if (this.formattedDataUsed != formattedDataUsed) {
            this.formattedDataUsed = formattedDataUsed;
            // The class of every column changes between String and its own class, so listeners are
            // told that the columns changed, not just the data.
            fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
        }
    }

    public String getColumnInfoUsed() {
        return columnInfoUsed;
    }

    /**
     * Sets which column info names the columns: NAME or LABEL.
     */
    public void setColumnInfoUsed(String columnInfoUsed) {
        // A null value is ignored. Names are compared without regard to case, so "name" after
        // "NAME" fires no event.
        if (columnInfoUsed != null && !columnInfoUsed.equalsIgnoreCase(this.columnInfoUsed)) {
            this.columnInfoUsed = columnInfoUsed;
            fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
        }
    }

    public Locale getFormatLocale() {
        return formatLocale;
    }

    public void setFormatLocale(Locale locale) {
        // A null locale means the default locale.
        Locale newLocale = locale == null ? Locale.getDefault() : locale;
        if (!newLocale.equals(formatLocale)) {
            formatLocale = newLocale;
            // Values that are not formatted do not depend on the locale, so only formatted data
            // needs redrawing.
            if (formattedDataUsed) {
                fireTableChanged(new TableModelEvent(this));
            }
        }
    }

    /**
     * Returns an item of information on a column (from 1): NAME, LABEL, TYPE or FORMAT.
     */
    public Object getColumnInfo(int index, String columnInfoName) throws TableException {
        try {
            if (NAME.equalsIgnoreCase(columnInfoName)) {
                return meta.getColumnName(index);
            } else if (LABEL.equalsIgnoreCase(columnInfoName)) {
                return meta.getColumnLabel(index);
            } else if (TYPE.equalsIgnoreCase(columnInfoName)) {
                return Integer.valueOf(meta.getColumnType(index));
            } else if (FORMAT.equalsIgnoreCase(columnInfoName)) {
                // This method counts columns from 1 and getFormat counts from 0.
                return getFormat(index - 1);
            }
        } catch (SQLException e) {
            // The SQLException is not kept as the cause; only its message is.
            throw new TableException(e.getMessage());
        }
        // An unknown info name is an error, with that name as its message.
        throw new TableException(columnInfoName);
    }

    public String[] getColumnInfoNames() throws TableException {
        return COLUMN_INFO_NAMES.clone();
    }

    public void addTableModelListener(TableModelListener l) {
        listenerList.add(TableModelListener.class, l);
    }

    public void removeTableModelListener(TableModelListener l) {
        listenerList.remove(TableModelListener.class, l);
    }

    /**
     * Tells the listeners of rows read ahead from a forward-only result set.
     */
    protected void rowsAdded(int firstRow, int lastRow) {
        // Rows read ahead reach listeners as inserted rows, in all columns.
        fireTableChanged(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS,
                TableModelEvent.INSERT));
    }

    protected void fireTableChanged(TableModelEvent event) {
        // Rows read while the adapter is being made come before any listener.
        if (listenerList == null) {
            return;
        }
        Object[] listeners = listenerList.getListeners(TableModelListener.class);
        for (int i = 0; i < listeners.length; i++) {
            ((TableModelListener) listeners[i]).tableChanged(event);
        }
    }
}
