package com.ralnoro.storage.olap;

import java.util.HashMap;
import java.util.Map;

/** Paging options of an OLAP data set, by axis type: buffer size, page size, page count. */
public class PerformanceTuning {

    /**
     * These equal the column and row axis numbers of ResultSetMetadataInterface.
     */
    public static final int COLUMNS_AXIS_TYPE = 0;
    public static final int ROWS_AXIS_TYPE = 1;

    /**
     * Values are keyed by axis type, and any int is accepted as a key.
     */
    private final Map bufferSizes = new HashMap();
    private final Map pageSizes = new HashMap();
    private final Map pageCounts = new HashMap();

    public void setBufferSize(int axisType, int size) {
        bufferSizes.put(Integer.valueOf(axisType), Integer.valueOf(size));
    }

    /** @return the buffer size of the axis type, -1 when unset. */
    public int getBufferSize(int axisType) {
        return get(bufferSizes, axisType);
    }

    public void setPageSize(int axisType, int size) {
        pageSizes.put(Integer.valueOf(axisType), Integer.valueOf(size));
    }

    public int getPageSize(int axisType) {
        return get(pageSizes, axisType);
    }

    public void setPageCount(int axisType, int count) {
        pageCounts.put(Integer.valueOf(axisType), Integer.valueOf(count));
    }

    public int getPageCount(int axisType) {
        return get(pageCounts, axisType);
    }

    private static int get(Map map, int axisType) {
        Integer value = (Integer) map.get(Integer.valueOf(axisType));
        // -1 marks an unset value, so a stored -1 reads back the same as one never set.
        return value == null ? -1 : value.intValue();
    }
}
