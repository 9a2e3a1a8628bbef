package com.ralnoro.actionprovider;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeTypeFactory;
import com.ralnoro.entities.AttributeTypeInterface;
import com.ralnoro.entities.Entity;

/**
 * The context that a viewer hands to a command when it asks whether the command is supported
 * and what its status is: an entity whose attributes are the ones the commands read, each
 * null until the viewer sets it. "model" is the data set or query provider the viewer shows,
 * "tupleElement" and "tupleElements" the OLAP elements clicked, "uniqueLevelName" and
 * "dataItem" the level and data item they belong to, "isMeasure" and "columnName" describe
 * a table column, and for a grid cell "rowTuples", "row", "columnTuples" and "column" give the
 * tuples of the axes and the cell's indexes in them.
 */
public class ActionSupportFilter extends Entity {

    private static final long serialVersionUID = 1L;

    /**
     * Each row is {name, type}; the two casts in the constructor fail with ClassCastException if a
     * row holds other types.
     */
    private static final Object[][] ATTRIBUTES = {
        { "model", AttributeTypeFactory.OBJECT_ATTRIBUTE_TYPE },
        { "tupleElement", AttributeTypeFactory.OBJECT_ATTRIBUTE_TYPE },
        { "tupleElements", AttributeTypeFactory.OBJECT_ATTRIBUTE_TYPE },
        { "uniqueLevelName", AttributeTypeFactory.STRING_ATTRIBUTE_TYPE },
        { "dataItem", AttributeTypeFactory.OBJECT_ATTRIBUTE_TYPE },
        { "isMeasure", AttributeTypeFactory.BOOLEAN_ATTRIBUTE_TYPE },
        { "columnName", AttributeTypeFactory.STRING_ATTRIBUTE_TYPE },
        { "rowTuples", AttributeTypeFactory.OBJECT_ATTRIBUTE_TYPE },
        { "row", AttributeTypeFactory.INTEGER_ATTRIBUTE_TYPE },
        { "columnTuples", AttributeTypeFactory.OBJECT_ATTRIBUTE_TYPE },
        { "column", AttributeTypeFactory.INTEGER_ATTRIBUTE_TYPE } };

    public ActionSupportFilter() {
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            // Every attribute starts as null; a viewer sets only those that fit the clicked spot,
            // so commands must expect nulls.
            addAttribute(new AttributeDescriptor((String) ATTRIBUTES[i][0],
                    (AttributeTypeInterface) ATTRIBUTES[i][1]), null);
        }
    }
}
