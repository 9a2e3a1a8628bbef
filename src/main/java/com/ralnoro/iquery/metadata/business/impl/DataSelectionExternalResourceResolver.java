package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Resolves the external objects that a model refers to: each metadata server resource is
 * fetched again by its ID; each model it is based on is taken
 * from the models offered for reuse, or read from its location; each item of such a model is
 * then found in the resolved model by its intra-model ID. The resolutions are noted in the
 * reading context, which puts the resolved objects in place.
 */
public class DataSelectionExternalResourceResolver {

    private final ReadingContext _context;

    public DataSelectionExternalResourceResolver(ReadingContext context) {
        _context = context;
    }

    public void bindExternalResources() throws MetadataException {
        // Works on a copy of the context's external objects, so the walk does not depend on later
        // changes to that list.
        List externals = new ArrayList(_context.trustedGetExternalObjects());
        // Holds pairs: each unresolved model at an even index, its resolution right after it.
        List resolvedModels = new ArrayList();
        for (int i = 0; i < externals.size(); i++) {
            Object obj = externals.get(i);
            // Models are resolved first, so items of those models can then be looked up in them.
            if (obj instanceof AbstractBusinessModel && ((AbstractBusinessModel)obj).isUnresolved()) {
                AbstractBusinessModel unresolved = (AbstractBusinessModel)obj;
                AbstractModel resolved = resolveModel(unresolved);
                if (resolved != null) {
                    _context.noteResolution(unresolved, resolved);
                    resolvedModels.add(unresolved);
                    resolvedModels.add(resolved);
                }
            }
        }
        // Server resources are resolved after the models and before the items.
        resolveRepositoryResources(externals);
        for (int i = 0; i < externals.size(); i++) {
            Object obj = externals.get(i);
            if (obj instanceof AbstractModelItemWithIdentity) {
                AbstractModelItemWithIdentity item = (AbstractModelItemWithIdentity)obj;
                int at = resolvedModels.indexOf(item.getModel());
                // Only an even index holds an unresolved model. An odd hit is a resolved model,
                // whose items need no matching.
                if (at >= 0 && at % 2 == 0) {
                    AbstractModel resolved = (AbstractModel)resolvedModels.get(at + 1);
                    // Items are matched by intra-model ID. An ID missing from the resolved model
                    // leaves the item unresolved.
                    AbstractModelItemWithIdentity match = resolved.getContainedItemWithID(item.getIntraModelID());
                    if (match != null) {
                        _context.noteResolution(item, match);
                    }
                }
            }
        }
    }

    /**
     * Each unresolved metadata server resource is looked up by the ID it was written with and
     * wrapped again; one that cannot be found stays unresolved.
     */
    private void resolveRepositoryResources(List externals) throws MetadataException {
        AbstractModel model = _context.getModelBeingRead();
        MetadataServerInterface server = _context.getMetadataServer();
        for (int i = 0; i < externals.size(); i++) {
            Object obj = externals.get(i);
            if (!(obj instanceof OMAResourceImpl) || !((OMAResourceImpl)obj).isUnresolved()) {
                continue;
            }
            try {
                // The model's authentication server is looked up only when needed, and only once.
                // Without one, every remaining resource stays unresolved.
                if (server == null) {
                    server = model.getAuthServer();
                    if (server == null) {
                        return;
                    }
                }
                MetadataInterface smart = (MetadataInterface)server.fetch(((OMAResourceImpl)obj).getId());
                Object entity = smart == null ? null : smart.getRepositoryEntity();
                // Only CMetadata entities can be wrapped again; anything else stays unresolved.
                if (entity instanceof CMetadata) {
                    Object resolved = OMAResourceFactory.getReposObject((CMetadata)entity, model.getSession(), server);
                    if (resolved instanceof AbstractBase) {
                        _context.noteResolution((AbstractBase)obj, (AbstractBase)resolved);
                    }
                }
            }
            catch (Exception e) {
                Logger.debug("Could not resolve " + obj, this, e);
            }
        }
    }

    private AbstractModel resolveModel(AbstractBusinessModel unresolved) throws MetadataException {
        Object refInfo = unresolved.getReferenceInfo();
        // Models offered for reuse take precedence; only version 2 contexts carry them.
        if (_context instanceof ReadingContextV2) {
            Map reuse = ((ReadingContextV2)_context).getModelsToReuse();
            if (reuse != null && reuse.get(refInfo) != null) {
                return (AbstractModel)reuse.get(refInfo);
            }
        }
        AbstractModel reader = _context.getModelBeingRead();
        // Reading from the location is the last resort. A failure is logged and gives null, so the
        // model stays unresolved.
        if (reader instanceof AbstractBusinessModel && refInfo instanceof AbstractModelReference) {
            try {
                return ((AbstractBusinessModel)reader).readFromLocationV1((AbstractModelReference)refInfo, _context);
            }
            catch (MetadataException e) {
                Logger.debug("Could not read the model " + unresolved.getIdentityString() + " from its location", this, e);
            }
        }
        return null;
    }
}
