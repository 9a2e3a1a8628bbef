/*
 * Declares a fixed set of OLAPItemType constants that serve as the keys for
 * OLAPGeneratedItem.getValue and setValue. Each constant passes a resource key of the form
 * "OLAPItemType.<type>.txt" and its type string to AbstractEnumerationObject. registerInstance
 * collects instances into a static array, which enumeration and enumerateSiblings expose.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;

import java.util.Enumeration;

public class OLAPItemType extends AbstractEnumerationObject{

    /**
     * Declared before the constants, so under Java's textual static initialization order it is
     * already an empty array when each constant is created.
     */
    private static AbstractEnumerationObject [] ALL_DEFINED = new AbstractEnumerationObject [0];

    /**
     * There are 24 constants. Three type strings differ from their field names: ISFORMATDIFFERENCE
     * uses "FORMATDIFFERENCE", SLICER uses "ISSLICER" and DDLFILTEREXPRESSIONTOTALED uses
     * "DDLEXPRTOTALED".
     */
    public static final OLAPItemType DIMNAME = new OLAPItemType("DIMNAME");
    public static final OLAPItemType PREFILTERLABEL = new OLAPItemType("PREFILTERLABEL");
    public static final OLAPItemType MEMBERNAME = new OLAPItemType("MEMBERNAME");
    public static final OLAPItemType ISACCESSIBLE = new OLAPItemType("ISACCESSIBLE");
    public static final OLAPItemType ISVISIBLE = new OLAPItemType("ISVISIBLE");
    public static final OLAPItemType FILTER = new OLAPItemType("FILTER");
    public static final OLAPItemType FORMAT = new OLAPItemType("FORMAT");
    public static final OLAPItemType HIERNAME = new OLAPItemType("HIERNAME");
    public static final OLAPItemType RASENAME = new OLAPItemType("RASENAME");
    public static final OLAPItemType UNIQUENAME = new OLAPItemType("UNIQUENAME");
    public static final OLAPItemType MDXVARIABLE = new OLAPItemType("MDXVARIABLE");
    public static final OLAPItemType ALL = new OLAPItemType("ALL");
    public static final OLAPItemType LABEL = new OLAPItemType("LABEL");
    public static final OLAPItemType ISFORMATDIFFERENCE = new OLAPItemType("FORMATDIFFERENCE");
    public static final OLAPItemType ISMEASURE = new OLAPItemType("ISMEASURE");
    public static final OLAPItemType MDXFILTERS = new OLAPItemType("MDXFILTERS");
    public static final OLAPItemType DDLFILTERS = new OLAPItemType("DDLFILTERS");
    public static final OLAPItemType DDLDATAITEMS = new OLAPItemType("DDLDATAITEMS");
    public static final OLAPItemType DDLEXPRESSION= new OLAPItemType("DDLEXPRESSION");
    public static final OLAPItemType SLICER = new OLAPItemType("ISSLICER");
    public static final OLAPItemType PROMPTROOTS = new OLAPItemType("PROMPTROOTS");
    public static final OLAPItemType DDLFILTEREXPRESSIONTOTALED= new OLAPItemType("DDLEXPRTOTALED");
    public static final OLAPItemType DDLDATAITEMTOTALED = new OLAPItemType("DDLDATAITEMTOTALED");
    public static final OLAPItemType RESULTLABELS = new OLAPItemType("RESULTLABELS");

    /**
     * DIMNAME, for example, gets the resource key "OLAPItemType.DIMNAME.txt". The type string is
     * passed twice to the superclass.
     */
    private OLAPItemType(String type) {
        this("OLAPItemType." + type + ".txt", type);
    }

    private OLAPItemType(String visualKey, String type) {
        super(visualKey, type, type);
    }

    /**
     * Appends this instance by copying ALL_DEFINED into an array one slot longer and replacing the
     * field. The array order follows the order of the calls.
     */
    protected void registerInstance() {
        AbstractEnumerationObject[] t = new AbstractEnumerationObject[ALL_DEFINED.length + 1];
        System.arraycopy(ALL_DEFINED, 0, t, 0, ALL_DEFINED.length);
        t[ALL_DEFINED.length] = this;
        ALL_DEFINED = t;
    }

    /**
     * Covers every instance registered so far, in registration order.
     */
    public static Enumeration enumeration() {
        return new AEOEnumerator(ALL_DEFINED);
    }

    /**
     * Siblings are every defined type, the same set that enumeration returns.
     */
    public Enumeration enumerateSiblings() {
        return enumeration();
    }

}
