/*
 * Two independent flags for relational and OLAP data, compared by value, so all four combinations,
 * including neither, can be held.
 */
package com.ralnoro.iquery.metadata;

/**
 * The structure of the data that a model reads: relational tables, OLAP cubes, or both.
 */
public class StructureOfData {

    private boolean _isRelational;
    private boolean _isOLAP;

    /**
     * Both flags start false, which toString shows as "None".
     */
    public StructureOfData() {
    }

    public StructureOfData(boolean isRelational, boolean isOLAP) {
        _isRelational = isRelational;
        _isOLAP = isOLAP;
    }

    public boolean isRelational() {
        return _isRelational;
    }

    /**
     * The flags can change, so an instance stored in a hash set or map must not be changed while
     * it is there.
     */
    public void setIsRelational(boolean isRelational) {
        _isRelational = isRelational;
    }

    public boolean isOLAP() {
        return _isOLAP;
    }

    public void setIsOLAP(boolean isOLAP) {
        _isOLAP = isOLAP;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof StructureOfData)) {
            return false;
        }
        StructureOfData that = (StructureOfData) obj;
        return _isRelational == that._isRelational && _isOLAP == that._isOLAP;
    }

    public int hashCode() {
        // Each of the four combinations gets its own code: none 0, relational 1, OLAP 2, both 3.
        // The code matches equals.
        return (_isRelational ? 1 : 0) + (_isOLAP ? 2 : 0);
    }

    public String toString() {
        // For example, relational true and OLAP true gives "Relational+OLAP".
        return _isOLAP ? (_isRelational ? "Relational+OLAP" : "OLAP") : (_isRelational ? "Relational" : "None");
    }
}
