package com.ralnoro.iquery.metadata.expr.parser;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;

/**
 * One identifier found in the text of an expression: either a resource named between double
 * angle brackets, as in &lt;&lt;ID&gt;&gt;, or an OLAP member written as bracketed names, as in
 * [Time].[2004].
 */
public class ExpressionIdentifier {

    private final String _stringValue;

    private final boolean _isResource;

    /**
     * Not final, so the resource can be set after construction. For a member it stays null unless
     * set.
     */
    private BusinessModelResource _resource;

    /** An identifier for a resource, with the text that names it and the resource found. */
    public ExpressionIdentifier(String stringValue, BusinessModelResource resource) {
        _stringValue = stringValue;
        _isResource = true;
        _resource = resource;
    }

    /** An identifier for an OLAP member written in the text. */
    public ExpressionIdentifier(String memberText) {
        _stringValue = memberText;
        // No resource is stored for a member.
        _isResource = false;
    }

    /** The text of the identifier, without the angle brackets of a resource. */
    public String getStringValue() throws MetadataException {
        return _stringValue;
    }

    /** Whether the identifier names a resource of the model. */
    public boolean isResource() {
        return _isResource;
    }

    /** Whether the identifier is an OLAP member written in the text. */
    public boolean isOlapMember() {
        return !_isResource;
    }

    /** The resource that the identifier names, or null for a member. */
    public BusinessModelResource getBusinessModelResource() {
        return _resource;
    }

    public void setBusinessModelResource(BusinessModelResource resource) {
        _resource = resource;
    }

    public String toString() {
        // A resource whose text is ID prints as <<ID>>. A member prints as written, such as
        // [Time].[2004].
        return _isResource ? "<<" + _stringValue + ">>" : _stringValue;
    }
}
