/*
 * Prepares one MDX generation run against a cube, then hands the generation itself to the parent
 * class. generateInstructions resolves the cube, its logical server and the cube name. It opens a
 * metadata interface through the data selection's connection, builds OLAP values from the result
 * items and applies the connection's filter state when the cache key calls for it. It then stores
 * the interface and values on the parent and delegates. Both are released once that call returns
 * or fails. The two step hooks build a fresh StepManager on each call: per data item, or per role
 * axis.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.MetadataInterface;

/**
 * The MDX generation for older OLAP servers: it gathers the cube's metadata
 * itself and applies the steps through the original step manager.
 */
public class MDXGeneration extends com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration {

    public ExecutionInstructionInterface generateInstructions(DataSelection model, String id)
            throws GenerationException {
        // The logical server and cube name are set on the parent before anything is opened, so
        // they are in place even when opening the metadata interface fails.
        DataSourceCube cube = OLAPConnectionInfoUtil.getCube(model);
        setLogicalServer(OLAPConnectionInfoUtil.getLogicalServer(cube));
        setCubeName(OLAPConnectionInfoUtil.getCubeName(model));
        // Declared outside the try so the finally block can release whichever was created; each
        // stays null if its creation threw.
        MetadataInterface metaI = null;
        OLAPValues olapValues = null;
        try {
            OLAPConnectionResource connection = OLAPConnectionInfoUtil.getConnection(model);
            metaI = connection.createMetadataInterface(model, MDXGenerationUtil.IQ_INTERNAL_GENERATION);
            olapValues = new OLAPValues(metaI, model.getResultItems(), model);
            // the member and time filters of the DDL list go to the session as its filters
            String cacheKey = MDXGenerationUtil.buildCacheKey(model, MDXGenerationUtil.IQ_INTERNAL_GENERATION);
            // The filter state is applied only when the connection reports it for this cache key,
            // which is built with the same internal generation flag as the metadata interface.
            if (connection.isFilterToBeApplied(cacheKey)) {
                connection.applyFilterStateOnCube(model, cacheKey, olapValues);
            }
            // Stored on the parent before delegating; applyItemSteps reads the values back through
            // getOLAPValues.
            setMetadataInterface(metaI);
            setOLAPValues(olapValues);
            return super.generateInstructions(model, id);
        }
        catch (GenerationException e) {
            // Rethrown unchanged; any other IQueryServicesException is wrapped below with its
            // localized message.
            throw e;
        }
        catch (IQueryServicesException e) {
            throw new GenerationException(e, e.getLocalizedMessage());
        }
        finally {
            // Runs after the parent has finished, on success or failure: the values first, then
            // the metadata interface they were built on.
            if (olapValues != null) {
                olapValues.release();
            }
            if (metaI != null) {
                BusinessQueryOLAPUtil.releaseMetadataInterface(metaI);
            }
        }
    }

    protected String applyItemSteps(DataSelection dataSelection, DataItem item, String set)
            throws GenerationException {
        // Depends on the OLAP values that generateInstructions stores before delegating and
        // releases after; the step manager gets this item and their metadata interface.
        return new StepManager(item, getOLAPValues().getMetadataInterface()).generateMDX(dataSelection, set);
    }

    protected String applyAxisSteps(DataSelection dataSelection, Role role, String set)
            throws GenerationException {
        // Axis steps need no metadata interface; the step manager is built from the selection and
        // the role alone.
        return new StepManager(dataSelection, role).generateMDX(dataSelection, set);
    }
}
