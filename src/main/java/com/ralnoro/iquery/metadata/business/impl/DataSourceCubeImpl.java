/*
 * Wraps a cube together with an optional access path of OLAP server and schema, and exposes the
 * cube's name, type, dimensions, measures and owning schema. Lookups that fail with a
 * MetadataException give null or an empty list instead of throwing. The cube, server and schema
 * are the items this data source refers to: they are listed for reference walks, swapped on
 * replacement, written as related objects named Cube, Server and Schema, and read back under those
 * names.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.physical.AccessPathToOlapData;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.OlapServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A cube data source: a cube reached through an OLAP server and schema.
 */
public class DataSourceCubeImpl extends DataSourceImpl implements DataSourceCube {

    private AccessPathToOlapData _accessPath;
    private Cube _cube;

    public DataSourceCubeImpl() {}

    DataSourceCubeImpl(AbstractBusinessModel model) {
        super(model);
    }

    DataSourceCubeImpl(AbstractBusinessModel model, AccessPathToOlapData accessPath, Cube cube) {
        super(model);
        _accessPath = accessPath;
        _cube = cube;
        // Only this constructor calls listenTo; the others leave _cube null until related objects
        // are consumed.
        listenTo(cube);
    }

    protected String getDefaultIDPrefix() {
        return "DataSourceCube";
    }

    protected String getDefinitionElementName() {
        return "DataSourceCube";
    }

    public AccessPathToOlapData getAccessPath() {
        return _accessPath;
    }

    public Cube getCube() {
        return _cube;
    }

    public String getCubeName() {
        try {
            return _cube == null ? null : _cube.getCubeName();
        }
        catch (MetadataException e) {
            return null;
        }
    }

    /** The kind of cube: the type of its metadata object. */
    public String getCubeType() {
        return _cube == null ? null : _cube.getType();
    }

    public List getDimensions() {
        try {
            return _cube == null ? new ArrayList() : _cube.getDimensions();
        }
        catch (MetadataException e) {
            return new ArrayList();
        }
    }

    public List getMeasures() {
        try {
            return _cube == null ? new ArrayList() : _cube.getMeasures();
        }
        catch (MetadataException e) {
            return new ArrayList();
        }
    }

    public OlapSchema getOwningOlapSchema() {
        // A schema on the access path wins; only without one is the cube asked for the schema that
        // owns it.
        if (_accessPath != null && _accessPath.getOlapSchema() != null) {
            return _accessPath.getOlapSchema();
        }
        try {
            return _cube == null ? null : _cube.getOwningOlapSchema();
        }
        catch (MetadataException e) {
            return null;
        }
    }

    public SoftwareServer getServer() {
        // With no access path there is no server, even when a cube is set.
        return _accessPath == null ? null : _accessPath.getServer();
    }

    public StructureOfData getStructure() {
        // The same structure is returned for every cube, whatever it holds.
        return new StructureOfData(false, true);
    }

    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
        intoList.add(_cube);
        // Server and schema are listed only through the access path, so without one the cube alone
        // is added.
        if (_accessPath != null) {
            intoList.add(_accessPath.getServer());
            intoList.add(_accessPath.getOlapSchema());
        }
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        _cube = (Cube)replace(_cube, oldObject, newObject);
        // A new access path is built, passing both parts through replace, only when the server or
        // the schema is the object being replaced; otherwise the existing path is kept.
        if (_accessPath != null && (_accessPath.getServer() == oldObject || _accessPath.getOlapSchema() == oldObject)) {
            // The casts need a replacement server to be an OlapServer and a replacement schema to
            // be an OlapSchema.
            _accessPath = new AccessPathToOlapData((OlapServer)replace(_accessPath.getServer(), oldObject, newObject),
                (OlapSchema)replace(_accessPath.getOlapSchema(), oldObject, newObject));
        }
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        writeRelatedObject(_cube, thisElement, writingContext, "Cube");
        if (_accessPath != null) {
            writeRelatedObject(_accessPath.getServer(), thisElement, writingContext, "Server");
            writeRelatedObject(_accessPath.getOlapSchema(), thisElement, writingContext, "Schema");
        }
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
        super.consumeRelatedObjects(riHolder);
        _cube = (Cube)riHolder.consumeObject("Cube");
        Object server = riHolder.consumeObject("Server");
        Object schema = riHolder.consumeObject("Schema");
        // A path is made when either part was stored, so a missing part is null inside it; with
        // neither stored, _accessPath keeps its current value.
        if (server != null || schema != null) {
            _accessPath = new AccessPathToOlapData((OlapServer)server, (OlapSchema)schema);
        }
    }
}
