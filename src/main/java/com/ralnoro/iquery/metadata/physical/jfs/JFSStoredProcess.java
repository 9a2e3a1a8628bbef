/*
 * Wraps a stored process held in the information service's folder tree, and saves only an external
 * reference holding its name and path. While it has a live StoredProcessInterface and is resolved,
 * the label and location come from the service. Otherwise they come from the fields filled when
 * the reference was read or copied. An unresolved process reports one reason why it cannot be used
 * in a query.
 */
package com.ralnoro.iquery.metadata.physical.jfs;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Stored process known to the information service (a folder-tree object). A saved map refers to
 * it by its path; until it is found again it is unresolved and answers with that path.
 */
public class JFSStoredProcess extends AbstractModelRepositoryResource implements StoredProcess {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized, so it is null after deserialization and the label and location then fall
     * back to the saved fields.
     */
    private transient StoredProcessInterface _storedProcess;
    /**
     * The path that is saved or set; getLocation returns it while unresolved or when there is no
     * handle.
     */
    private String _absolutePathLocation;
    /**
     * Name used as the label while unresolved or when there is no handle.
     */
    private String _nameWhenUnresolved;

    public JFSStoredProcess() {
    }

    public JFSStoredProcess(StoredProcessInterface storedProcess) {
        _storedProcess = storedProcess;
    }

    protected String getDefinitionElementName() {
        return "JFSStoredProcess"; //$NON-NLS-1$
    }

    public StoredProcessInterface getStoredProcessInterface() {
        // The handle is handed out only after unresolvedCheck; getMetadataInterface returns the
        // same object without that check.
        unresolvedCheck();
        return _storedProcess;
    }

    public MetadataInterface getMetadataInterface() {
        return _storedProcess;
    }

    public void setAbsolutePathLocation(String absolutePath) {
        _absolutePathLocation = absolutePath;
    }

    /** The path of the stored process; while unresolved, the path it was saved or set with. */
    public String getLocation() throws MetadataException {
        String location = _absolutePathLocation;
        // The live path is used only when resolved and a handle is present.
        if (!isUnresolved() && _storedProcess != null) {
            try {
                PathUrl path = _storedProcess.getPathUrl();
                // A null path URL gives a null location rather than the saved path.
                location = path == null ? null : path.getAbsolutePath();
            } catch (ServiceException e) {
                // Both service failures are wrapped in MetadataException, with the original as the
                // cause.
                throw new MetadataException(null, e);
            } catch (RemoteException e) {
                throw new MetadataException(null, e);
            }
        }
        return location;
    }

    public String getLabel() {
        String label = _nameWhenUnresolved;
        if (!isUnresolved() && _storedProcess != null) {
            try {
                label = _storedProcess.getName();
            } catch (RemoteException e) {
                Logger.error(e.getMessage(), this, e);
            }
        }
        return label;
    }

    public String getIdentityString() {
        // Shape: class name, then "[label, path]", with ", unresolved" before the closing bracket
        // when unresolved.
        return new StringBuffer(getClass().getName()).append("[").append(getLabel()).append(", ")
            .append(_absolutePathLocation).append(isUnresolved() ? ", unresolved]" : "]").toString();
    }

    public String toString() {
        return getIdentityString();
    }

    public String getType() {
        return getMessage("Type.StoredProcess.txt"); //$NON-NLS-1$
    }

    public ExternalResourceType getResourceType() {
        return ExternalResourceType.StoredProcess;
    }

    public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
        // Two instances are equivalent when their locations match, ignoring case, whatever their
        // labels.
        return this == res
            || (res instanceof JFSStoredProcess && sameIgnoreCase(getLocation(), ((JFSStoredProcess)res).getLocation()));
    }

    public List getChildResources(ExternalResourceType type) throws MetadataException {
        return new ArrayList();
    }

    public PhysicalResource getParentResource() throws MetadataException {
        return null;
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
    }

    public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
    }

    public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
        // Copies the source's current location and label, so a live source passes on the values
        // read from the service.
        if (sourceResource instanceof JFSStoredProcess) {
            _absolutePathLocation = ((JFSStoredProcess)sourceResource).getLocation();
            _nameWhenUnresolved = sourceResource.getLabel();
        }
    }

    public void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
        // Saves the current label and location, which are the live ones when resolved;
        // consumeExternalReferenceAttributes reads them back by the same names.
        setAttr(thisElement, "name", getLabel()); //$NON-NLS-1$
        setAttr(thisElement, "location", getLocation()); //$NON-NLS-1$
    }

    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);
        // The saved values fill only the unresolved fields; the handle stays unset.
        _nameWhenUnresolved = attrsProvider.consumeAttr("name"); //$NON-NLS-1$
        _absolutePathLocation = attrsProvider.consumeAttr("location"); //$NON-NLS-1$
    }

    protected void readDefinitionV1(Element element, ReadingContext readingContext) throws MetadataException {
        // An object read from the older format is marked unresolved before its saved name and path
        // are read.
        setUnresolved();
        _nameWhenUnresolved = getAttr(element, "name"); //$NON-NLS-1$
        _absolutePathLocation = getAttr(element, "location"); //$NON-NLS-1$
    }

    /** An unresolved resource cannot be used: its metadata object was not found. */
    public List getReasonsUnusable() {
        List reasons = new ArrayList();
        // A resolved process gives an empty list.
        if (isUnresolved()) {
            reasons.add(new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_OBJECT_IS_UNRESOLVED, "BusinessModelUnresolvedCheck.txt", null)); //$NON-NLS-1$
        }
        return reasons;
    }
}
