package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.BasicResourceReplacementMediator;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one replacement mediator per external (physical) resource of a map, where the user's
 * choice of replacement is noted, and lists them by type or as container hierarchies.
 */
public class MediatedResourceManager {

    private final SessionContextInterface _session;
    private final IntelligentQueryMetadataServiceInterface _service;
    private final RepositoryInterface _repository;
    private final boolean _useGlobalReplacement;
    private final LoggerInterface _logger;
    private final List _mediators = new ArrayList();
    /**
     * Identity map: two distinct resources that are equal still get a mediator each. Lookups must
     * pass the very object given at construction.
     */
    private final Map _bySource = new IdentityHashMap();
    private boolean _relationalData = true;

    public MediatedResourceManager(SessionContextInterface session, IntelligentQueryMetadataServiceInterface service, RepositoryInterface repository,
                                   List externalResources, boolean useGlobalReplacement, LoggerInterface logger) {
        _session = session;
        _service = service;
        _repository = repository;
        _useGlobalReplacement = useGlobalReplacement;
        _logger = logger;
        // A null list gives no mediators. Entries that are not PhysicalResources, and repeats of
        // the same object, are skipped, and the first mediator is kept. _mediators keeps the order
        // of the list.
        for (int i = 0; externalResources != null && i < externalResources.size(); i++) {
            Object obj = externalResources.get(i);
            if (obj instanceof PhysicalResource && !_bySource.containsKey(obj)) {
                BasicResourceReplacementMediator med = new BasicResourceReplacementMediator((PhysicalResource)obj);
                _mediators.add(med);
                _bySource.put(obj, med);
            }
        }
    }

    public void setRelationalData(boolean relational) {
        _relationalData = relational;
    }

    public boolean isRelationalData() {
        return _relationalData;
    }

    public SessionContextInterface getSession() {
        return _session;
    }

    public RepositoryInterface getRepository() {
        return _repository;
    }

    /** The mediator of the resource; null when the map does not refer to it. */
    public BasicResourceReplacementMediator getMediator(PhysicalResource resource) {
        // The lookup is by identity, so an equal but distinct object finds no mediator.
        return (BasicResourceReplacementMediator)_bySource.get(resource);
    }

    /** Notes the user's choice of replacement for a resource of the map. */
    public void setReplacement(PhysicalResource source, PhysicalResource replacement) throws MetadataException {
        BasicResourceReplacementMediator med = getMediator(source);
        // A resource with no mediator cannot take a replacement, and the exception names it.
        if (med == null) {
            throw new MetadataException(com.ralnoro.iquery.metadata.IQMetadataResourceBundle.getMessageFormatter(
                "MediatedResourceManager.NotAResourceOfTheMap.fmt.txt", new Object[]{source}));
        }
        // A null replacement clears an earlier choice.
        med.setReplacementObject(replacement);
        if (_logger != null) {
            _logger.debug("Replacement chosen: " + med);
        }
    }

    /**
     * The mediators, one list per resource type, from the outermost containers (servers) to
     * the innermost items: the later lists are the more important ones.
     */
    public List getIncreasingImportanceMediatedResourceList() {
        List out = new ArrayList();
        // The lists follow the order of ExternalResourceType.enumeration(). Types with no mediator
        // add no empty list.
        for (Enumeration e = ExternalResourceType.enumeration(); e.hasMoreElements();) {
            ExternalResourceType type = (ExternalResourceType)e.nextElement();
            List ofType = ofType(type);
            if (!ofType.isEmpty()) {
                out.add(ofType);
            }
        }
        return out;
    }

    /**
     * For each resource of the type, the mediators of its containers from the outermost down
     * to its own, which is last.
     */
    public List getListOfReplacementHierarchyByLowestType(ExternalResourceType type) throws MetadataException {
        List out = new ArrayList();
        List ofType = ofType(type);
        for (int i = 0; i < ofType.size(); i++) {
            BasicResourceReplacementMediator med = (BasicResourceReplacementMediator)ofType.get(i);
            List chain = new ArrayList();
            chain.add(med);
            // Every ancestor is visited. Ancestors without a mediator are skipped without ending
            // the walk, so a chain can skip levels. Inserting at index 0 puts the outermost
            // mediator first. For example, a column in a table in an unmapped schema gives [table,
            // column].
            for (PhysicalResource p = med.getPhysicalSourceObject().getParentResource(); p != null; p = p.getParentResource()) {
                BasicResourceReplacementMediator parent = getMediator(p);
                if (parent != null) {
                    chain.add(0, parent);
                }
            }
            out.add(chain);
        }
        return out;
    }

    private List ofType(ExternalResourceType type) {
        List out = new ArrayList();
        for (int i = 0; i < _mediators.size(); i++) {
            BasicResourceReplacementMediator med = (BasicResourceReplacementMediator)_mediators.get(i);
            // Types are compared by identity.
            if (med.getType() == type) {
                out.add(med);
            }
        }
        return out;
    }
}
