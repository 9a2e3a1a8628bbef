/*
 * Parses the service's XML reply once, in the constructor, into fixed fields: an authorization
 * flag, an optional filter, an optional error and the column list. The getters only read these
 * fields, and getColumns hands out a copy so callers cannot change the held list.
 */
package com.ralnoro.iquery.metadata.business.impl.security.ses;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The table-info service's answer, read from its XML form:
 * &lt;TableInfoServiceResponse authorized="true" filter="..." error="..."&gt;
 * &lt;Column name="..."/&gt;...&lt;/TableInfoServiceResponse&gt;.
 */
public class TableInfoServiceResponse implements Serializable {

    private final boolean _authorized;
    private final String _filter;
    private final String _error;
    private final List _columns = new ArrayList();

    public TableInfoServiceResponse(String xml) throws MetadataException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            // Boolean.valueOf accepts "true" in any case. A missing attribute reads as an empty
            // string, so the response then counts as unauthorized.
            _authorized = Boolean.valueOf(root.getAttribute("authorized")).booleanValue();
            // hasAttribute keeps an absent filter apart from an empty one: an absent filter gives
            // null, and filter="" gives the empty string.
            _filter = root.hasAttribute("filter") ? root.getAttribute("filter") : null;
            _error = root.hasAttribute("error") ? root.getAttribute("error") : null;
            List columns = IQModelImplUtilities.getSubelementsNamed(root, "Column");
            for (int i = 0; i < columns.size(); i++) {
                _columns.add(new ColumnTO(((Element)columns.get(i)).getAttribute("name")));
            }
        }
        catch (Exception e) {
            // Every failure, from a null string through malformed XML to a bad column element, is
            // reported as this one MetadataException with the cause attached.
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("SolutionsSecurityImpl.ErrorCannotParseResponse.txt"), e);
        }
    }

    public boolean isAuthorized() {
        return _authorized;
    }

    public String getFilter() {
        return _filter;
    }

    /** The readable columns (ColumnTO). */
    public List getColumns() {
        return new ArrayList(_columns);
    }

    public boolean isInError() {
        // An error attribute that is present but empty counts as no error.
        return _error != null && _error.length() > 0;
    }

    public String getError() {
        return _error;
    }
}
