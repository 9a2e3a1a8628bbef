package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;

import org.w3c.dom.Element;

/**
 * Identity and persistent location of a business model, by which another model (a query)
 * refers to it. The location is a path of the metadata server ("InformationService PathUrl").
 */
public class BusinessModelReferenceInfoImpl extends AbstractModelReference implements BusinessModelReferenceInfo {

    /**
     * The location type whose locations are full paths that must be converted.
     */
    private static final String PATH_URL = "InformationService PathUrl";

    private String _location;
    private String _locationType;

    public BusinessModelReferenceInfoImpl() {}

    public BusinessModelReferenceInfoImpl(AbstractModel model, String businessModelID) {
        this(model, businessModelID, null, null);
    }

    public BusinessModelReferenceInfoImpl(AbstractModel model, String businessModelID, String location, String locationType) {
        super(businessModelID);
        setModel(model);
        _location = location;
        _locationType = locationType;
    }

    protected String getDefinitionElementName() {
        return "BusinessModelReference";
    }

    public String getPersistentLocation() {
        return _location;
    }

    public String getPersistentLocationType() {
        return _locationType;
    }

    /** The location as an absolute path of the metadata server. */
    String getAbsolutePathPersistentLocation() {
        if (_location == null) {
            return null;
        }
        // A missing type counts as a path URL. A location of any other type is returned as stored.
        return _locationType == null || PATH_URL.equals(_locationType) ? fullPathToAbsolutePath(_location) : _location;
    }

    protected void readDefinitionV1(Element thisElement, ReadingContext readingContext) throws MetadataException {
        // The identity is read first, then the location and its type.
        super.readDefinitionV1(thisElement, readingContext);
        _location = getAttr(thisElement, "location");
        _locationType = getAttr(thisElement, "locationType");
    }

    public String toString() {
        // For example, identity "M1" with location "/x/y" prints "M1 (/x/y)"; with no location it
        // prints "M1" alone.
        return getIdentityString() + (_location == null ? "" : " (" + _location + ")");
    }
}
