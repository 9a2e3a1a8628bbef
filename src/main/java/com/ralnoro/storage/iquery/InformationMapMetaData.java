package com.ralnoro.storage.iquery;

/**
 * What is cached about an information map without loading it: whether its data is OLAP or
 * relational.
 */
public class InformationMapMetaData {

    /**
     * The two flags are set separately and are both false until set, so neither kind of data is
     * assumed.
     */
    private boolean olap;

    private boolean relational;

    public boolean isOLAP() {
        return olap;
    }

    public void setOLAP(boolean olap) {
        this.olap = olap;
    }

    public boolean isRelational() {
        return relational;
    }

    public void setRelational(boolean relational) {
        this.relational = relational;
    }
}
