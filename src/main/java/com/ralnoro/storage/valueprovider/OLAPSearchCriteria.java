/*
 * Extends the text search of SearchCriteria with the unique name of an OLAP member, so a search
 * can be aimed at that member's children. The name counts in equality and hashing beside the
 * inherited text, operator and case setting.
 */
package com.ralnoro.storage.valueprovider;

import com.ralnoro.util.Util;

/**
 * A search among OLAP members for the children of one member, given by its unique name.
 */
public class OLAPSearchCriteria extends SearchCriteria {

    private static final long serialVersionUID = 1L;

    private String uniqueMemberName;

    public OLAPSearchCriteria() {
    }

    public OLAPSearchCriteria(String uniqueMemberName) {
        this.uniqueMemberName = uniqueMemberName;
    }

    public String getUniqueMemberName() {
        return uniqueMemberName;
    }

    public void setUniqueMemberName(String uniqueMemberName) {
        this.uniqueMemberName = uniqueMemberName;
    }

    public boolean equals(Object o) {
        // super.equals already rejects null and any other class, so o is an OLAPSearchCriteria
        // when the cast runs; two null names count as equal through Util.equal.
        return super.equals(o) && Util.equal(uniqueMemberName, ((OLAPSearchCriteria) o).uniqueMemberName);
    }

    public int hashCode() {
        return super.hashCode() ^ (uniqueMemberName == null ? 0 : uniqueMemberName.hashCode());
    }
}
