/*
 * Wraps remote metadata objects (CMetadata implementations and their _Stub proxies) in local
 * OMAWrapper objects and reuses those wrappers within a session. Callers go through
 * getReposObject, getReposObjects or getOMAServerObject. Each one fetches the session's
 * OMAWrapperPool via getPool and returns the pooled wrapper stored under the object's store
 * identifier and FQID, or else builds a wrapper and pools it. newOMAWrapper picks the wrapper
 * class from a static map keyed by the remote object's runtime class and calls its public
 * three-argument constructor by reflection, taking the first parameter type from a second map of
 * remote interfaces. Server contexts and logical servers go instead through a class-identifier
 * check that picks a workspace or OLAP server wrapper. A pool stays in the shared session cache
 * until its session ends, and freeOMAWrappers can drop just the entries of one object store.
 */
package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCache;
import com.ralnoro.iquery.metadata.impl.SessionContextDependentCacheException;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.metadata.remote.ServiceType;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Only static members are used here. getMessageFormatter, which the nested pool calls unqualified,
 * is not declared in this class and is inherited through IQModelImplUtilities.
 */
public class OMAResourceFactory extends IQModelImplUtilities {
	
	/**
	 * Maps a remote implementation class, and its _Stub counterpart, to the wrapper class that
	 * newOMAWrapper instantiates. A key present with a null value (the logical server and server
	 * context classes) sends newOMAWrapper down its class-identifier path. A class absent from the
	 * map gets no wrapper at all.
	 */
	private static final Map jomaImplToOurClassMappings;
	/**
	 * Maps the same remote classes to the remote interface that wrapper constructors declare as
	 * their first parameter. newOMAWrapper needs it because getConstructor matches exact parameter
	 * types, so a runtime class such as ColumnImpl_Stub would not find a constructor declared to
	 * take Column.
	 */
	private static final Map jomaImplToJomaInterfaceMappings;

	/**
	 * Key under which each session's OMAWrapperPool is stored in _sessionCache; getPool reads it
	 * and sessionEnd removes it.
	 */
	private static final String POOL_KEY = OMAResourceFactory.OMAWrapperPool.class.getName();
	/**
	 * Holds one OMAWrapperPool per session context; it is created in the static initializer and
	 * shared by every method of this factory.
	 */
	private static final SessionContextDependentCache _sessionCache;

	/**
	 * Class objects used as map keys, map values and constructor parameter types. Each field stays
	 * null until the first expression needing it calls loadClass, and later null checks reuse the
	 * stored value.
	 */
	static Class logicalServerImplClass;
	static Class logicalServerImplStubClass;
	static Class serverContextImplClass;
	static Class serverContextImplStubClass;
	static Class columnImplClass;
	static Class omaColumnClass;
	static Class columnImplStubClass;
	static Class tcpipConnectionImplClass;
	static Class omaConnectionClass;
	static Class tcpipConnectionImplStubClass;
	static Class loginImplClass;
	static Class omaLoginClass;
	static Class loginImplStubClass;
	static Class physicalTableImplClass;
	static Class omaTableClass;
	static Class physicalTableImplStubClass;
	static Class sasLibraryImplClass;
	static Class omaSasLibraryClass;
	static Class sasLibraryImplStubClass;
	static Class databaseSchemaImplClass;
	static Class omaDatabaseSchemaClass;
	static Class databaseSchemaImplStubClass;
	static Class cubeImplClass;
	static Class omaCubeClass;
	static Class cubeImplStubClass;
	static Class olapSchemaImplClass;
	static Class omaOlapSchemaClass;
	static Class olapSchemaImplStubClass;
	static Class dimensionImplClass;
	static Class omaDimensionClass;
	static Class dimensionImplStubClass;
	static Class hierarchyImplClass;
	static Class omaHierarchyClass;
	static Class hierarchyImplStubClass;
	static Class levelImplClass;
	static Class omaLevelClass;
	static Class levelImplStubClass;
	static Class measureImplClass;
	static Class omaMeasureClass;
	static Class measureImplStubClass;
	static Class calculatedMeasureImplClass;
	static Class omaCalculatedMeasureClass;
	static Class calculatedMeasureImplStubClass;
	static Class indexImplClass;
	static Class omaIndexClass;
	static Class indexImplStubClass;
	static Class uniqueKeyImplClass;
	static Class omaUniqueKeyClass;
	static Class uniqueKeyImplStubClass;
	static Class foreignKeyImplClass;
	static Class omaForeignKeyClass;
	static Class foreignKeyImplStubClass;
	static Class logicalServerClass;
	static Class columnClass;
	static Class tcpipConnectionClass;
	static Class loginClass;
	static Class physicalTableClass;
	static Class machineImplClass;
	static Class machineClass;
	static Class machineImplStubClass;
	static Class sasLibraryClass;
	static Class databaseSchemaClass;
	static Class cubeClass;
	static Class olapSchemaClass;
	static Class dimensionClass;
	static Class hierarchyClass;
	static Class levelClass;
	static Class measureClass;
	static Class textStoreImplClass;
	static Class textStoreClass;
	static Class textStoreImplStubClass;
	static Class calculatedMeasureClass;
	static Class indexClass;
	static Class uniqueKeyClass;
	static Class foreignKeyClass;
	static Class omaResourceFactoryClass;
	static Class omaPrimaryKeyClass;
	static Class sessionContextInterfaceClass;
	static Class metadataServerInterfaceClass;
	static Class omaSasWorkspaceServerClass;
	static Class omaSasOlapServerClass;

	static {
		
		// Set up mappings from OMR classes to classes implemented in this package.
		jomaImplToOurClassMappings = new HashMap();
		// Logical server classes map to null so that newOMAWrapper takes its class-identifier
		// path. Both the implementation and its _Stub are listed because lookups use the exact
		// runtime class, and the object seen at runtime may be either.
		jomaImplToOurClassMappings.put(logicalServerImplClass == null ? (logicalServerImplClass = 
				loadClass("com.ralnoro.metadata.remote.impl.LogicalServerImpl")) : logicalServerImplClass, null);
		jomaImplToOurClassMappings.put(logicalServerImplStubClass == null ? (logicalServerImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.LogicalServerImpl_Stub")) : logicalServerImplStubClass, null);
		// Server contexts also map to null; newOMAWrapper replaces them with the logical server
		// they use before it chooses a wrapper.
		jomaImplToOurClassMappings.put(serverContextImplClass == null ? (serverContextImplClass = loadClass("com.ralnoro.metadata.remote.impl.ServerContextImpl")) :
				serverContextImplClass, null);
		jomaImplToOurClassMappings.put(serverContextImplStubClass == null ? (serverContextImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.ServerContextImpl_Stub")) :
				serverContextImplStubClass, null);
		// The implementation and its stub share one wrapper class, here OMAColumn, and the same
		// pairing repeats in every entry below; the second entry finds omaColumnClass already set
		// by the first.
		jomaImplToOurClassMappings.put(columnImplClass == null ? (columnImplClass = loadClass("com.ralnoro.metadata.remote.impl.ColumnImpl")) : columnImplClass,
				omaColumnClass == null ? (omaColumnClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAColumn")) : omaColumnClass);
		jomaImplToOurClassMappings.put(columnImplStubClass == null ? (columnImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.ColumnImpl_Stub")) : columnImplStubClass,
				omaColumnClass == null ? (omaColumnClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAColumn")) : omaColumnClass);
		jomaImplToOurClassMappings.put(tcpipConnectionImplClass == null ? (tcpipConnectionImplClass = 
				loadClass("com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl")) : tcpipConnectionImplClass, 
				omaConnectionClass == null ? (omaConnectionClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAConnection")) : 
						omaConnectionClass);
		jomaImplToOurClassMappings.put(tcpipConnectionImplStubClass == null ? (tcpipConnectionImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl_Stub")) : tcpipConnectionImplStubClass, 
				omaConnectionClass == null ? (omaConnectionClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAConnection")) : 
					omaConnectionClass);		
		jomaImplToOurClassMappings.put(loginImplClass == null ? (loginImplClass = loadClass("com.ralnoro.metadata.remote.impl.LoginImpl")) : loginImplClass,
				omaLoginClass == null ? (omaLoginClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMALogin")) : omaLoginClass);
		jomaImplToOurClassMappings.put(loginImplStubClass == null ? (loginImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.LoginImpl_Stub")) : loginImplStubClass,
				omaLoginClass == null ? (omaLoginClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMALogin")) : 
						omaLoginClass);
		jomaImplToOurClassMappings.put(physicalTableImplClass == null ? (physicalTableImplClass = 
				loadClass("com.ralnoro.metadata.remote.impl.PhysicalTableImpl")) : physicalTableImplClass,
				omaTableClass == null ? (omaTableClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMATable")) : omaTableClass);		
		jomaImplToOurClassMappings.put(physicalTableImplStubClass == null ? (physicalTableImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.PhysicalTableImpl_Stub")) : physicalTableImplStubClass,
				omaTableClass == null ? (omaTableClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMATable")) : 
						omaTableClass);
		jomaImplToOurClassMappings.put(sasLibraryImplClass == null ? (sasLibraryImplClass = 
				loadClass("com.ralnoro.metadata.remote.impl.SASLibraryImpl")) : sasLibraryImplClass,
				omaSasLibraryClass == null ? (omaSasLibraryClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary")) : omaSasLibraryClass);
		jomaImplToOurClassMappings.put(sasLibraryImplStubClass == null ? (sasLibraryImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.SASLibraryImpl_Stub")) : sasLibraryImplStubClass,
				omaSasLibraryClass == null ? (omaSasLibraryClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary")) : 
						omaSasLibraryClass);
		jomaImplToOurClassMappings.put(databaseSchemaImplClass == null ? (databaseSchemaImplClass = 
				loadClass("com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl")) : databaseSchemaImplClass,
				omaDatabaseSchemaClass == null ? (omaDatabaseSchemaClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema")) : omaDatabaseSchemaClass);
		jomaImplToOurClassMappings.put(databaseSchemaImplStubClass == null ? (databaseSchemaImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl_Stub")) : databaseSchemaImplStubClass,
				omaDatabaseSchemaClass == null ? (omaDatabaseSchemaClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMADatabaseSchema")) : 
						omaDatabaseSchemaClass);
		jomaImplToOurClassMappings.put(cubeImplClass == null ? (cubeImplClass = 
				loadClass("com.ralnoro.metadata.remote.impl.CubeImpl")) : cubeImplClass,
				omaCubeClass == null ? (omaCubeClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMACube")) : omaCubeClass);
		jomaImplToOurClassMappings.put(cubeImplStubClass == null ? (cubeImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.CubeImpl_Stub")) : cubeImplStubClass,
				omaCubeClass == null ? (omaCubeClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMACube")) : 
						omaCubeClass);
		jomaImplToOurClassMappings.put(olapSchemaImplClass == null ? (olapSchemaImplClass = 
				loadClass("com.ralnoro.metadata.remote.impl.OLAPSchemaImpl")) : olapSchemaImplClass,
				omaOlapSchemaClass == null ? (omaOlapSchemaClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema")) : omaOlapSchemaClass);
		jomaImplToOurClassMappings.put(olapSchemaImplStubClass == null ? (olapSchemaImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.OLAPSchemaImpl_Stub")) : olapSchemaImplStubClass,
				omaOlapSchemaClass == null ? (omaOlapSchemaClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema")) : 
						omaOlapSchemaClass);
		jomaImplToOurClassMappings.put(dimensionImplClass == null ? (dimensionImplClass = 
				loadClass("com.ralnoro.metadata.remote.impl.DimensionImpl")) : dimensionImplClass,
				omaDimensionClass == null ? (omaDimensionClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMADimension")) : omaDimensionClass);
		jomaImplToOurClassMappings.put(dimensionImplStubClass == null ? (dimensionImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.DimensionImpl_Stub")) : dimensionImplStubClass,
				omaDimensionClass == null ? (omaDimensionClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMADimension")) : 
						omaDimensionClass);
		jomaImplToOurClassMappings.put(hierarchyImplClass == null ? (hierarchyImplClass = 
				loadClass("com.ralnoro.metadata.remote.impl.HierarchyImpl")) : hierarchyImplClass,
				omaHierarchyClass == null ? (omaHierarchyClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy")) : omaHierarchyClass);
		jomaImplToOurClassMappings.put(hierarchyImplStubClass == null ? (hierarchyImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.HierarchyImpl_Stub")) : hierarchyImplStubClass,
				omaHierarchyClass == null ? (omaHierarchyClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy")) : 
					omaHierarchyClass);
		jomaImplToOurClassMappings.put(levelImplClass == null ? (levelImplClass = 
				loadClass("com.ralnoro.metadata.remote.impl.LevelImpl")) : levelImplClass,
				omaLevelClass == null ? (omaLevelClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMALevel")) : omaLevelClass);
		jomaImplToOurClassMappings.put(levelImplStubClass == null ? (levelImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.LevelImpl_Stub")) : levelImplStubClass,
				omaLevelClass == null ? (omaLevelClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.oma.OMALevel")) : 
						omaLevelClass);
	    jomaImplToOurClassMappings.put(measureImplClass == null ? (measureImplClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.MeasureImpl")) : measureImplClass,
	    		omaMeasureClass == null ? (omaMeasureClass = 
	    			loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAMeasure")) : omaMeasureClass);
	    jomaImplToOurClassMappings.put(measureImplStubClass == null ? (measureImplStubClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.MeasureImpl_Stub")) : measureImplStubClass,
	    		omaMeasureClass == null ? (omaMeasureClass = 
	    			loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAMeasure")) : 
	    				omaMeasureClass);
	    jomaImplToOurClassMappings.put(calculatedMeasureImplClass == null ? (calculatedMeasureImplClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.CalculatedMeasureImpl")) : calculatedMeasureImplClass,
	    		omaCalculatedMeasureClass == null ? (omaCalculatedMeasureClass = 
	    			loadClass("com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure")) : omaCalculatedMeasureClass);	    
	    jomaImplToOurClassMappings.put(calculatedMeasureImplStubClass == null ? (calculatedMeasureImplStubClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.CalculatedMeasureImpl_Stub")) : calculatedMeasureImplStubClass,
	    		omaCalculatedMeasureClass == null ? (omaCalculatedMeasureClass = 
	    			loadClass("com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure")) : 
	    				omaCalculatedMeasureClass);	    
	    jomaImplToOurClassMappings.put(indexImplClass == null ? (indexImplClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.IndexImpl")) : indexImplClass,
	    		omaIndexClass == null ? (omaIndexClass = 
	    			loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAIndex")) : omaIndexClass);	    
	    jomaImplToOurClassMappings.put(indexImplStubClass == null ? (indexImplStubClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.IndexImpl_Stub")) : indexImplStubClass,
	    		omaIndexClass == null ? (omaIndexClass = 
	    			loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAIndex")) : 
	    				omaIndexClass);
	    jomaImplToOurClassMappings.put(uniqueKeyImplClass == null ? (uniqueKeyImplClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.UniqueKeyImpl")) : uniqueKeyImplClass,
	    		omaUniqueKeyClass == null ? (omaUniqueKeyClass = 
	    			loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAUniqueKey")) : omaUniqueKeyClass);	    
	    jomaImplToOurClassMappings.put(uniqueKeyImplStubClass == null ? (uniqueKeyImplStubClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.UniqueKeyImpl_Stub")) : uniqueKeyImplStubClass,
	    		omaUniqueKeyClass == null ? (omaUniqueKeyClass = 
	    			loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAUniqueKey")) : 
	    				omaUniqueKeyClass);
	    jomaImplToOurClassMappings.put(foreignKeyImplClass == null ? (foreignKeyImplClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.ForeignKeyImpl")) : foreignKeyImplClass,
	    		omaForeignKeyClass == null ? (omaForeignKeyClass = 
	    			loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAForeignKey")) : omaForeignKeyClass);	    
	    jomaImplToOurClassMappings.put(foreignKeyImplStubClass == null ? (foreignKeyImplStubClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.ForeignKeyImpl_Stub")) : foreignKeyImplStubClass,
	    		omaForeignKeyClass == null ? (omaForeignKeyClass = 
	    			loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAForeignKey")) : 
	    				omaForeignKeyClass);
		
		// Set up mappings from OMR classes to JOMA interfaces.
		jomaImplToJomaInterfaceMappings = new HashMap();
		// This map has no ServerContext entry. newOMAWrapper reads it only after a server
		// context's class has been replaced by its logical server's class.
		jomaImplToJomaInterfaceMappings.put(logicalServerImplClass == null ? (logicalServerImplClass = 
				loadClass("com.ralnoro.metadata.remote.impl.LogicalServerImpl")) : logicalServerImplClass,
				logicalServerClass == null ? (logicalServerClass = 
					loadClass("com.ralnoro.metadata.remote.LogicalServer")) : logicalServerClass);
		jomaImplToJomaInterfaceMappings.put(logicalServerImplStubClass == null ? (logicalServerImplStubClass = 
				loadClass("com.ralnoro.metadata.remote.impl.LogicalServerImpl_Stub")) : logicalServerImplStubClass,
				logicalServerClass == null ? (logicalServerClass = 
					loadClass("com.ralnoro.metadata.remote.LogicalServer")) : logicalServerClass);
	    jomaImplToJomaInterfaceMappings.put(columnImplClass == null ? (columnImplClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.ColumnImpl")) : columnImplClass,
	    		columnClass == null ? (columnClass = 
	    			loadClass("com.ralnoro.metadata.remote.Column")) : columnClass);
	    jomaImplToJomaInterfaceMappings.put(columnImplStubClass == null ? (columnImplStubClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.ColumnImpl_Stub")) : columnImplStubClass,
	    		columnClass == null ? (columnClass = 
	    			loadClass("com.ralnoro.metadata.remote.Column")) : columnClass);
	    jomaImplToJomaInterfaceMappings.put(tcpipConnectionImplClass == null ? (tcpipConnectionImplClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl")) : tcpipConnectionImplClass,
	    		tcpipConnectionClass == null ? (tcpipConnectionClass = 
	    			loadClass("com.ralnoro.metadata.remote.TCPIPConnection")) : tcpipConnectionClass);
	    jomaImplToJomaInterfaceMappings.put(tcpipConnectionImplStubClass == null ? (tcpipConnectionImplStubClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl_Stub")) : tcpipConnectionImplStubClass,
	    		tcpipConnectionClass == null ? (tcpipConnectionClass = 
	    			loadClass("com.ralnoro.metadata.remote.TCPIPConnection")) : tcpipConnectionClass);
	    jomaImplToJomaInterfaceMappings.put(loginImplClass == null ? (loginImplClass = loadClass("com.ralnoro.metadata.remote.impl.LoginImpl")) : loginImplClass,
				loginClass == null ? (loginClass = loadClass("com.ralnoro.metadata.remote.Login")) : loginClass);
	    jomaImplToJomaInterfaceMappings.put(loginImplStubClass == null ? (loginImplStubClass = 
	    		loadClass("com.ralnoro.metadata.remote.impl.LoginImpl_Stub")) : loginImplStubClass,
	    		loginClass == null ? (loginClass = loadClass("com.ralnoro.metadata.remote.Login")) : loginClass);
	    jomaImplToJomaInterfaceMappings.put(physicalTableImplClass == null ? (physicalTableImplClass = loadClass("com.ralnoro.metadata.remote.impl.PhysicalTableImpl")) : physicalTableImplClass,
	    		physicalTableClass == null ? (physicalTableClass = loadClass("com.ralnoro.metadata.remote.PhysicalTable")) : physicalTableClass);
	    jomaImplToJomaInterfaceMappings.put(physicalTableImplStubClass == null ? (physicalTableImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.PhysicalTableImpl_Stub")) : physicalTableImplStubClass,
	    		physicalTableClass == null ? (physicalTableClass = loadClass("com.ralnoro.metadata.remote.PhysicalTable")) : physicalTableClass);
	    // MachineImpl and TextStoreImpl appear only in this map and not in
	    // jomaImplToOurClassMappings, so newOMAWrapper returns null for them and the list methods
	    // drop them.
	    jomaImplToJomaInterfaceMappings.put(machineImplClass == null ? (machineImplClass = loadClass("com.ralnoro.metadata.remote.impl.MachineImpl")) : machineImplClass,
	    		machineClass == null ? (machineClass = loadClass("com.ralnoro.metadata.remote.Machine")) : machineClass);	    
	    jomaImplToJomaInterfaceMappings.put(machineImplStubClass == null ? (machineImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.MachineImpl_Stub")) : machineImplStubClass,
	    		machineClass == null ? (machineClass = loadClass("com.ralnoro.metadata.remote.Machine")) : machineClass);
	    jomaImplToJomaInterfaceMappings.put(sasLibraryImplClass == null ? (sasLibraryImplClass = loadClass("com.ralnoro.metadata.remote.impl.SASLibraryImpl")) : sasLibraryImplClass,
	    		sasLibraryClass == null ? (sasLibraryClass = loadClass("com.ralnoro.metadata.remote.SASLibrary")) : sasLibraryClass);
	    jomaImplToJomaInterfaceMappings.put(sasLibraryImplStubClass == null ? (sasLibraryImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.SASLibraryImpl_Stub")) : sasLibraryImplStubClass,
	    		sasLibraryClass == null ? (sasLibraryClass = loadClass("com.ralnoro.metadata.remote.SASLibrary")) : sasLibraryClass);
	    jomaImplToJomaInterfaceMappings.put(databaseSchemaImplClass == null ? (databaseSchemaImplClass = loadClass("com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl")) : databaseSchemaImplClass,
	    		databaseSchemaClass == null ? (databaseSchemaClass = loadClass("com.ralnoro.metadata.remote.DatabaseSchema")) : databaseSchemaClass);
	    jomaImplToJomaInterfaceMappings.put(databaseSchemaImplStubClass == null ? (databaseSchemaImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.DatabaseSchemaImpl_Stub")) : databaseSchemaImplStubClass,
	    		databaseSchemaClass == null ? (databaseSchemaClass = loadClass("com.ralnoro.metadata.remote.DatabaseSchema")) : databaseSchemaClass);
	    jomaImplToJomaInterfaceMappings.put(cubeImplClass == null ? (cubeImplClass = loadClass("com.ralnoro.metadata.remote.impl.CubeImpl")) : cubeImplClass,
	    		cubeClass == null ? (cubeClass = loadClass("com.ralnoro.metadata.remote.Cube")) : cubeClass);
	    jomaImplToJomaInterfaceMappings.put(cubeImplStubClass == null ? (cubeImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.CubeImpl_Stub")) : cubeImplStubClass,
	    		cubeClass == null ? (cubeClass = loadClass("com.ralnoro.metadata.remote.Cube")) : cubeClass);	    
	    jomaImplToJomaInterfaceMappings.put(olapSchemaImplClass == null ? (olapSchemaImplClass = loadClass("com.ralnoro.metadata.remote.impl.OLAPSchemaImpl")) : olapSchemaImplClass,
	    		olapSchemaClass == null ? (olapSchemaClass = loadClass("com.ralnoro.metadata.remote.OLAPSchema")) : olapSchemaClass);
	    jomaImplToJomaInterfaceMappings.put(olapSchemaImplStubClass == null ? (olapSchemaImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.OLAPSchemaImpl_Stub")) : olapSchemaImplStubClass,
	    		olapSchemaClass == null ? (olapSchemaClass = loadClass("com.ralnoro.metadata.remote.OLAPSchema")) : olapSchemaClass);	    	    
	    jomaImplToJomaInterfaceMappings.put(dimensionImplClass == null ? (dimensionImplClass = loadClass("com.ralnoro.metadata.remote.impl.DimensionImpl")) : dimensionImplClass,
	    		dimensionClass == null ? (dimensionClass = loadClass("com.ralnoro.metadata.remote.Dimension")) : dimensionClass);
	    jomaImplToJomaInterfaceMappings.put(dimensionImplStubClass == null ? (dimensionImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.DimensionImpl_Stub")) : dimensionImplStubClass,
	    		dimensionClass == null ? (dimensionClass = loadClass("com.ralnoro.metadata.remote.Dimension")) : dimensionClass);	    
	    jomaImplToJomaInterfaceMappings.put(hierarchyImplClass == null ? (hierarchyImplClass = loadClass("com.ralnoro.metadata.remote.impl.HierarchyImpl")) : hierarchyImplClass,
	    		hierarchyClass == null ? (hierarchyClass = loadClass("com.ralnoro.metadata.remote.Hierarchy")) : hierarchyClass);
	    jomaImplToJomaInterfaceMappings.put(hierarchyImplStubClass == null ? (hierarchyImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.HierarchyImpl_Stub")) : hierarchyImplStubClass,
	    		hierarchyClass == null ? (hierarchyClass = loadClass("com.ralnoro.metadata.remote.Hierarchy")) : hierarchyClass);
	    jomaImplToJomaInterfaceMappings.put(levelImplClass == null ? (levelImplClass = loadClass("com.ralnoro.metadata.remote.impl.LevelImpl")) : levelImplClass,
	    		levelClass == null ? (levelClass = loadClass("com.ralnoro.metadata.remote.Level")) : levelClass);
	    jomaImplToJomaInterfaceMappings.put(levelImplStubClass == null ? (levelImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.LevelImpl_Stub")) : levelImplStubClass,
	    		levelClass == null ? (levelClass = loadClass("com.ralnoro.metadata.remote.Level")) : levelClass);	    
	    jomaImplToJomaInterfaceMappings.put(measureImplClass == null ? (measureImplClass = loadClass("com.ralnoro.metadata.remote.impl.MeasureImpl")) : measureImplClass,
	    		measureClass == null ? (measureClass = loadClass("com.ralnoro.metadata.remote.Measure")) : measureClass);
	    jomaImplToJomaInterfaceMappings.put(measureImplStubClass == null ? (measureImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.MeasureImpl_Stub")) : measureImplStubClass,
	    		measureClass == null ? (measureClass = loadClass("com.ralnoro.metadata.remote.Measure")) : measureClass);	    
	    jomaImplToJomaInterfaceMappings.put(textStoreImplClass == null ? (textStoreImplClass = loadClass("com.ralnoro.metadata.remote.impl.TextStoreImpl")) : textStoreImplClass,
	    		textStoreClass == null ? (textStoreClass = loadClass("com.ralnoro.metadata.remote.TextStore")) : textStoreClass);
	    jomaImplToJomaInterfaceMappings.put(textStoreImplStubClass == null ? (textStoreImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.TextStoreImpl_Stub")) : textStoreImplStubClass,
	    		textStoreClass == null ? (textStoreClass = loadClass("com.ralnoro.metadata.remote.TextStore")) : textStoreClass);	    	    
	    jomaImplToJomaInterfaceMappings.put(calculatedMeasureImplClass == null ? (calculatedMeasureImplClass = loadClass("com.ralnoro.metadata.remote.impl.CalculatedMeasureImpl")) : calculatedMeasureImplClass,
	    		calculatedMeasureClass == null ? (calculatedMeasureClass = loadClass("com.ralnoro.metadata.remote.CalculatedMeasure")) : calculatedMeasureClass);
	    jomaImplToJomaInterfaceMappings.put(calculatedMeasureImplStubClass == null ? (calculatedMeasureImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.CalculatedMeasureImpl_Stub")) : calculatedMeasureImplStubClass,
	    		calculatedMeasureClass == null ? (calculatedMeasureClass = loadClass("com.ralnoro.metadata.remote.CalculatedMeasure")) : calculatedMeasureClass);	    
	    jomaImplToJomaInterfaceMappings.put(indexImplClass == null ? (indexImplClass = loadClass("com.ralnoro.metadata.remote.impl.IndexImpl")) : indexImplClass,
	    		indexClass == null ? (indexClass = loadClass("com.ralnoro.metadata.remote.Index")) : indexClass);
	    jomaImplToJomaInterfaceMappings.put(indexImplStubClass == null ? (indexImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.IndexImpl_Stub")) : indexImplStubClass,
	    		indexClass == null ? (indexClass = loadClass("com.ralnoro.metadata.remote.Index")) : indexClass);	    
	    jomaImplToJomaInterfaceMappings.put(uniqueKeyImplClass == null ? (uniqueKeyImplClass = loadClass("com.ralnoro.metadata.remote.impl.UniqueKeyImpl")) : uniqueKeyImplClass,
	    		uniqueKeyClass == null ? (uniqueKeyClass = loadClass("com.ralnoro.metadata.remote.UniqueKey")) : uniqueKeyClass);
	    jomaImplToJomaInterfaceMappings.put(uniqueKeyImplStubClass == null ? (uniqueKeyImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.UniqueKeyImpl_Stub")) : uniqueKeyImplStubClass,
	    		uniqueKeyClass == null ? (uniqueKeyClass = loadClass("com.ralnoro.metadata.remote.UniqueKey")) : uniqueKeyClass);
	    jomaImplToJomaInterfaceMappings.put(foreignKeyImplClass == null ? (foreignKeyImplClass = loadClass("com.ralnoro.metadata.remote.impl.ForeignKeyImpl")) : foreignKeyImplClass,
	    		foreignKeyClass == null ? (foreignKeyClass = loadClass("com.ralnoro.metadata.remote.ForeignKey")) : foreignKeyClass);
	    jomaImplToJomaInterfaceMappings.put(foreignKeyImplStubClass == null ? (foreignKeyImplStubClass = loadClass("com.ralnoro.metadata.remote.impl.ForeignKeyImpl_Stub")) : foreignKeyImplStubClass,
	    		foreignKeyClass == null ? (foreignKeyClass = loadClass("com.ralnoro.metadata.remote.ForeignKey")) : foreignKeyClass);		

		/* Initialize session-dependent cache. */
		_sessionCache = SessionContextDependentCache.getNewInstance();
	};
	
	/**
	 * Per-session cache from "storeIdentifier.FQID" strings to wrappers. Its sessionEnd callback
	 * empties it and removes it from _sessionCache.
	 */
	private static class OMAWrapperPool implements SessionContextDependentCache.SessionContextEndListener {
		
		/**
		 * Session handed to newOMAWrapper, through getSession, for every wrapper built for this
		 * pool.
		 */
		private final SessionContextInterface _session;
		
		/**
		 * Synchronized so that callers sharing a session can get and put single entries
		 * concurrently; iterating still needs the map's own lock, as freeOMAWrappers shows.
		 */
		private Map _jomaObjectKeyToOMAWrapper = Collections.synchronizedMap(new HashMap());

		public OMAWrapperPool(SessionContextInterface session) {
			_session = session;
		}
		
		public OMAWrapper getOMAObject(CMetadata jomaObject) throws MetadataException, RemoteException {
			return (OMAWrapper)this._jomaObjectKeyToOMAWrapper.get(getMappingKey(jomaObject));
		}

		/**
		 * Adding under a key that already exists replaces the earlier wrapper.
		 */
		public void addOMAObject(CMetadata jomaObject, OMAWrapper omaObject) throws MetadataException, RemoteException {
			this._jomaObjectKeyToOMAWrapper.put(getMappingKey(jomaObject), omaObject);
		}
		
		/**
		 * Builds the pool key from the object's store identifier and FQID. For example, store
		 * identifier "S1" and FQID "T9" give "S1.T9", and the same FQID in store "S2" gives a
		 * distinct key "S2.T9".
		 */
		private static String getMappingKey(CMetadata jomaObject) throws MetadataException, RemoteException {
			String fqid = jomaObject.getFQID();
			MdObjectStore store = (MdObjectStore)jomaObject.getObjectStore();
			// An object with no store cannot be keyed, so it fails with a formatted message naming
			// its type and FQID instead of failing later in getKeyPrefix.
			if (store == null) {
				MessageFormatter error = 
					getMessageFormatter("OMAResourceFactory.ObjectHasNoObjectStore.fmt.txt", new Object[]{jomaObject.getCMetadataType(), jomaObject.getFQID()});
				throw new MetadataException(error);
			}
			return getKeyPrefix(store)+fqid;
		}
		
		/**
		 * The trailing dot makes store matching exact in freeOMAWrappers. With prefix "S1.", a key
		 * "S12.T9" does not match, whereas a bare "S1" prefix would match it.
		 */
		private static String getKeyPrefix(MdObjectStore store) throws RemoteException {
			return store.getIdentifier()+".";
		}
		
		/**
		 * Removes every wrapper whose key starts with the store's prefix, and leaves the wrappers
		 * of other stores in place.
		 */
		private void freeOMAWrappers(MdObjectStore store) throws RemoteException {
			String keyPrefix = getKeyPrefix(store);
			List allKeys;
			// Iterating a synchronizedMap's key set requires holding the map's lock. The keys are
			// therefore copied under the lock, and the removals then run one at a time on the
			// unlocked map.
			synchronized (_jomaObjectKeyToOMAWrapper) {
				allKeys = new ArrayList(_jomaObjectKeyToOMAWrapper.keySet());
			}
			for (Iterator it = allKeys.iterator(); it.hasNext();) {
				String key = (String)it.next();
				// Removing a key that another thread has already removed does nothing.
				if (key.startsWith(keyPrefix))
					_jomaObjectKeyToOMAWrapper.remove(key);
			}
		}
		
		/** 
		 * Called when the associated session context's session ends; clears the pool. */
		public void sessionEnd(SessionContextInterface session) {
			// The map is cleared first, so any caller still holding this pool finds it empty.
			_jomaObjectKeyToOMAWrapper.clear();
			// Once this entry is removed, the next getPool for the session creates a fresh pool.
			_sessionCache.removeCachedValue(session, POOL_KEY);
			if (Logger.isDebugEnabled(this)) {
				String sessionKey = null;
				try {
					// The entity key is read only for the debug message. A RemoteException is
					// swallowed, and the message then shows null.
					sessionKey = session.getEntityKey();
				} catch (RemoteException e) {}
				Logger.debug("OMAWrapperPool cleared for logged off session key: \""+sessionKey+"\"", this);				
			}
		}
		
		/**
		 * Lets getReposObject pass newOMAWrapper the session this pool was created for.
		 */
		public SessionContextInterface getSession() {
			return _session;
		}
	};

	/**
	 * Returns the session's wrapper for a remote object, creating and pooling it on the first
	 * request. It returns null for a null object or for a class that has no wrapper.
	 */
	public static OMAWrapper getReposObject(CMetadata omrObject, SessionContextInterface session,
			MetadataServerInterface metadataServer)
	throws MetadataException {
		// getPool creates and registers a pool if the session does not have one yet.
		OMAWrapperPool pool = getPool(session);
		return getReposObject(omrObject, pool, metadataServer);
	}

	/**
	 * Shared by the single and list forms, so a whole list is served from one pool lookup.
	 */
	private static OMAWrapper getReposObject(CMetadata omrObject, OMAWrapperPool pool,
			MetadataServerInterface metadataServer)
		throws MetadataException {

		// A null object returns null before any key is built from it.
		if (omrObject == null) {
			return null;
		}
		
		/* Check if repository object exists in the pool. */
		OMAWrapper reposObj;
		try {
			// Keys come from the store identifier and FQID, so two remote references with the same
			// store and FQID share one wrapper.
			reposObj = pool.getOMAObject(omrObject);
			if (reposObj == null) {
				
				/* Construct new repository object. */
				reposObj = newOMAWrapper(omrObject, pool.getSession(), metadataServer);
				// A null result (unmapped class or unresolvable server) is not pooled, so the next
				// request tries to build it again.
				if (reposObj != null) {
					pool.addOMAObject(omrObject, reposObj);
				}
			}
			else {
				// Reuse is logged only when verbose logging is on and debug logging is enabled for
				// this class.
				if (IQSystemProperties.isVerboseLoggingEnabled() &&
						Logger.isDebugEnabled(omaResourceFactoryClass == null	? (omaResourceFactoryClass = 
				loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass))
					Logger.debug("Returning existing repository object: " + reposObj, omaResourceFactoryClass == null ? 
							(omaResourceFactoryClass = loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass);
			}
		} catch (RemoteException e) {
			// Remote failures while building the key surface as MetadataException; a
			// MetadataException thrown by newOMAWrapper passes through unchanged.
			throw new MetadataException(null, e);
		}

		return reposObj;
	}
	
	/**
	 * Runs the unfiltered form, then keeps only results that are instances of c. For example,
	 * wrappers [OMATable, OMAColumn] with c = OMATable.class give a list holding just the OMATable
	 * wrapper.
	 */
	public static List getReposObjects(List omrObjects, Class c, SessionContextInterface session, 
			MetadataServerInterface metadataServer) throws MetadataException {
		List list = getReposObjects(omrObjects, session, metadataServer);
		List outList = null;
		if (c != null) {
			outList = new ArrayList();
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (c.isInstance(obj)) { 
					outList.add(obj);
				}
			}
		}
		else {
			// With no filter, the list from the unfiltered call is returned itself rather than
			// copied.
			outList = list;
		}
		return outList;		
	}

	/**
	 * Converts each CMetadata element to its session wrapper and keeps the input order.
	 */
	public static List getReposObjects(List omrObjects, SessionContextInterface session,
			 MetadataServerInterface metadataServer)
		throws MetadataException {
		// A null list gives a new empty list, so this method never returns null.
		if (omrObjects == null) {
			return new ArrayList();
		}
		OMAWrapperPool pool = getPool(session);
		// Iteration runs over a copy, not over the caller's list.
		List inputList = new ArrayList(omrObjects);
		List outputList = new ArrayList();
		for (Iterator it = inputList.iterator(); it.hasNext();) { Object obj = it.next();				
			// Elements that are not CMetadata, including nulls, are skipped silently.
			if (obj instanceof CMetadata) {					
				CMetadata omrObject = (CMetadata)obj;
				OMAWrapper reposObj = getReposObject(omrObject, pool, metadataServer);
				// Objects without a wrapper are dropped, so the output can be shorter than the
				// input. For example, [PhysicalTableImpl, MachineImpl] yields a single wrapper.
				if (reposObj != null) {
					outputList.add(reposObj);
				}
			}
		}
		return outputList;
	}

	/**
	 * Builds a server wrapper when the caller already has both the logical server and its server
	 * context. It shares the session pool with getReposObject, keyed by the logical server. Unlike
	 * newOMAWrapper, it calls the two server constructors directly with four arguments.
	 */
	public static OMASoftwareServer getOMAServerObject(LogicalServer logicalServer, ServerContext serverContext,
				SessionContextInterface session, MetadataServerInterface metadataServer) 
			throws MetadataException, RemoteException {
		
		OMAWrapperPool pool = getPool(session);
		OMASoftwareServer omaServer = 
			(OMASoftwareServer) pool.getOMAObject(logicalServer);
		if (omaServer == null) {

			/* Construct new OMASoftwareServer object. */
			String classId = null;
			// A failure to read the class identifier is logged, not thrown. classId then stays
			// null, and the method returns null without pooling anything.
			try {
				classId = logicalServer.getClassIdentifier();
			} catch (RemoteException e) {
				String errorMsg = IQMetadataResourceBundle.getStringResource("RepositoryObjectFactory.FailedToMapServerContext.txt");
				Logger.error(errorMsg, (omaResourceFactoryClass == null	? (omaResourceFactoryClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass), e);
			}
			if (classId != null) {
				// Identifiers are compared ignoring case, and any identifier other than these two
				// leaves omaServer null. mapLogicalServer pairs the same two identifiers with the
				// same two wrapper types.
				if (classId.equalsIgnoreCase("440196d4-90f0-11d0-9f41-00a024bb830c")) {
					/* OMASASWorkspaceServer */
					omaServer = new OMASASWorkspaceServer(logicalServer, serverContext, session, metadataServer);
				} 
				else if (classId.equalsIgnoreCase("f3f46472-1e31-11d5-87c2-00c04f38f9f6")) {
					/* OMASASOlapServer */
					omaServer = new OMASASOlapServer(logicalServer, serverContext, session, metadataServer);
				}												
			}
			// Only servers that were actually built are pooled, so an unsupported server is
			// checked again on every call.
			if (omaServer != null) {
				pool.addOMAObject(logicalServer, omaServer);
			}						
		}
		else {
			// Unlike getReposObject, this reuse message needs only debug logging, not verbose
			// logging.
			if (Logger.isDebugEnabled(omaResourceFactoryClass == null	? (omaResourceFactoryClass = 
				loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass))
				Logger.debug("Returning existing repository object: " + omaServer, omaResourceFactoryClass == null ? 
						(omaResourceFactoryClass = loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass);
		}
		
		return omaServer;
	}
	
	/**
	 * Builds a new wrapper and never consults the pool. First it looks up the wrapper class by the
	 * object's runtime class. For null-mapped server classes it then resolves a logical server and
	 * chooses the class by identifier. A unique key flagged as primary switches to OMAPrimaryKey.
	 * Finally the public constructor (interface, SessionContextInterface, MetadataServerInterface)
	 * is invoked by reflection. It returns null when no wrapper class applies.
	 */
	private static OMAWrapper newOMAWrapper(CMetadata omrObject, SessionContextInterface session,
			MetadataServerInterface metadataServer) throws MetadataException {
		OMAWrapper reposObject = null;
		
		/* Construct repository object of corresponding class. */
		Class omrClass = omrObject.getClass();
		// The lookup uses the exact runtime class, so only the listed implementation and stub
		// classes match, not their subclasses.
		Class ourClass = (Class) jomaImplToOurClassMappings.get(omrClass);
		// containsKey tells the null-valued server entries apart from classes that are not listed
		// at all.
		if (ourClass == null	&& jomaImplToOurClassMappings.containsKey(omrClass)) {
			/* Handle LogicalServer creation through ServerContext mapping. */
			LogicalServer logicalServer = null;

			/* If ServerContext, map to contained logical server. */
			if (omrObject instanceof ServerContext) {
				try {
					// Exceptions while finding the logical server are logged, not thrown.
					// logicalServer and ourClass then stay null, and the method returns null.
					logicalServer = getIomLogicalServer((ServerContext) omrObject);
				} catch (MdException e) {
					String errorMsg = IQMetadataResourceBundle.getStringResource("RepositoryObjectFactory.FailedToMapServerContext.txt");
					Logger.error(errorMsg, (omaResourceFactoryClass == null	? (omaResourceFactoryClass = 
						loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass), e);
				} catch (RemoteException e) {
					String errorMsg = IQMetadataResourceBundle.getStringResource("RepositoryObjectFactory.FailedToMapServerContext.txt");
					Logger.error(errorMsg, (omaResourceFactoryClass == null ? (omaResourceFactoryClass = 
					loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass), e);
				}
			}
			/* Otherwise, logical server passed directly. */
			else if (omrObject instanceof LogicalServer) {
				logicalServer = (LogicalServer) omrObject;
			} else {
				// Reached only if an instance of a null-mapped class is neither a ServerContext
				// nor a LogicalServer. The exception is unchecked, so the callers' RemoteException
				// handling does not catch it.
				throw new IQueryServicesRuntimeException(
						IQMetadataResourceBundle.getStringResource("OMAResourceFactoryUnexpectedCodePathError.txt"));
			}

			/* Map logical server to repository object class. */
			if (logicalServer != null) {
				// Null for an unrecognized class identifier or a failed identifier read, in which
				// case no wrapper is built.
				ourClass = mapLogicalServer(logicalServer);
				
				/* Use mapped logical server object in construction of omadata object. */
				omrClass = logicalServer.getClass();
				// Reassigning the parameter affects only this method. The caller still pools the
				// result under the key of the object it passed, so a server context's wrapper is
				// keyed by the server context's FQID even though it wraps the logical server.
				omrObject = logicalServer;
			}
		}
		// A non-null ourClass means either a direct map hit or a server class resolved by
		// identifier.
		if (ourClass != null) {
			try {
				/* Get class corresponding to OMR class. */
				Class parm1Type = (Class) jomaImplToJomaInterfaceMappings.get(omrClass);

				/* If repository object is a unique key, further determine correct class of this object. */
				if (omrObject instanceof com.ralnoro.metadata.remote.UniqueKey
						&& ((com.ralnoro.metadata.remote.UniqueKey)omrObject).getIsPrimary() != 0) {
					// A unique key whose getIsPrimary is non-zero uses OMAPrimaryKey, while
					// parm1Type stays the UniqueKey interface. OMAPrimaryKey therefore needs a
					// public constructor taking UniqueKey, SessionContextInterface and
					// MetadataServerInterface.
					ourClass = 
						omaPrimaryKeyClass == null ? (omaPrimaryKeyClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMAPrimaryKey")) : omaPrimaryKeyClass;
				}
			
				/* Define object construction signature. */
				Class[] parmTypes;
				// Every wrapper class reached here needs a public constructor with exactly these
				// parameter types, because getConstructor does not match supertypes or subtypes of
				// them.
				parmTypes = new Class[] 
				              { parm1Type 
						,  sessionContextInterfaceClass == null ? 
								(sessionContextInterfaceClass = loadClass("com.ralnoro.services.session.SessionContextInterface")) : sessionContextInterfaceClass,
								metadataServerInterfaceClass == null ?
										(metadataServerInterfaceClass = loadClass("com.ralnoro.services.information.MetadataServerInterface")) : metadataServerInterfaceClass    	                  		                  
						};
				// The arguments follow the order of parmTypes; omrObject is the logical server
				// when a server context was passed in.
				Object[] parms = new Object[] { 
							 omrObject
						   , session
						   , metadataServer
							};
				// getConstructor finds only public constructors; a missing one throws
				// NoSuchMethodException, which the catch below handles.
				Constructor constructor = ourClass.getConstructor(parmTypes);
		
				/* Construct repository object. */
				reposObject = (OMAWrapper) constructor.newInstance(parms);
				
				// Logging a newly created wrapper needs both verbose and debug logging.
				// OMAResourceImpl wrappers are logged by their identity string and other wrappers
				// by their class.
				if (IQSystemProperties.isVerboseLoggingEnabled() &&
						Logger.isDebugEnabled(omaResourceFactoryClass == null ? (omaResourceFactoryClass = 
								loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass)) {

					if(reposObject instanceof OMAResourceImpl)
						Logger.debug("Returning *new* repository object: "+((OMAResourceImpl)reposObject).getIdentityString(), 
							omaResourceFactoryClass == null ? (omaResourceFactoryClass = 
								loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass);
					else
						Logger.debug("Returning *new* wrapped object: "+reposObject.getClass(), 
								omaResourceFactoryClass == null ? (omaResourceFactoryClass = 
								loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass);
				}

			} catch (Exception e) {
				// Catches lookup failures, exceptions from the wrapper constructor (wrapped in
				// InvocationTargetException), a failed cast and remote errors from getIsPrimary.
				// Each one is logged and rethrown as a MetadataException carrying the original.
				String errorMsg = IQMetadataResourceBundle.getStringResource("RepositoryObjectFactory.ExceptionCreatingReposObj.txt");
				Logger.error(
						errorMsg, (omaResourceFactoryClass == null ? (omaResourceFactoryClass = 
						loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass), e);
				throw new MetadataException(null,	e);
			}
		}
		else if (Logger.isDebugEnabled(omaResourceFactoryClass == null ? (omaResourceFactoryClass = 
		loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass)) {
			// An unmapped class is not treated as an error: it is logged at debug level and null
			// is returned.
			Logger.debug("No class mapped for OMR class: " + omrClass.toString(), 
					omaResourceFactoryClass == null ? (omaResourceFactoryClass = 
						loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass);
		}
		
		return reposObject;
	}

	/**
	 * Maps a JOMA LogicalServer object to an OMA wrapper class based on the
	 * logical server's class identifier.
	 * 
	 * @param logicalServer
	 * @return OMA wrapper class to represent classIdentifier type, else null. 
	 */
	private static Class mapLogicalServer(LogicalServer logicalServer) {
		// Stays null for an unsupported identifier and when reading the identifier fails.
		Class ourClass = null;
		try {
			String classId = logicalServer.getClassIdentifier();
			if (classId != null) {
				// A match only selects the class; newOMAWrapper then looks up that class's
				// three-argument public constructor.
				if (classId.equalsIgnoreCase("440196d4-90f0-11d0-9f41-00a024bb830c")) {
					ourClass = omaSasWorkspaceServerClass == null ? 
							(omaSasWorkspaceServerClass = 
								loadClass("com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer")) :
								omaSasWorkspaceServerClass;
				} else if (classId.equalsIgnoreCase("f3f46472-1e31-11d5-87c2-00c04f38f9f6")) {
					ourClass = omaSasOlapServerClass == null ? 
							(omaSasOlapServerClass = 
								loadClass("com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer")) :
								omaSasOlapServerClass;							
				}
				else {
					// Unsupported identifiers are reported only at debug level.
					if (Logger.isDebugEnabled(omaResourceFactoryClass == null ? (omaResourceFactoryClass = 
							loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass)) {
						Logger.debug("Unsupported type of logical server found.  Has classId:" + classId,
								omaResourceFactoryClass == null ? (omaResourceFactoryClass = 
									loadClass("com.ralnoro.iquery.metadata.physical.OMAResourceFactory")) : omaResourceFactoryClass);
					}
				}
			}
		} catch (RemoteException e) {}
		// A RemoteException from getClassIdentifier is swallowed above, so callers see the same
		// null as for an unsupported server.
		return ourClass;
	}

	/**
	 * Gets logical server associated with a 'Logical IOM Server' of a specified server context.
	 * 
	 * @param serverContext
	 * @return Logical server.
	 * @throws MdException
	 * @throws RemoteException
	 */
	private static LogicalServer getIomLogicalServer(ServerContext serverContext) throws MdException, RemoteException {
		// Returns the first LogicalServer among the context's using components that lists a
		// service type named exactly "Logical IOM Server", or null if none does.
		LogicalServer outServer = null;
		// Both remote collections are copied into local ArrayLists before they are walked.
		List usingComponents = new ArrayList(serverContext.getUsingComponents());
		// The outServer == null test in both loop conditions stops the scan at the first match, so
		// with two qualifying servers the earlier one in component order wins.
		for (Iterator it = usingComponents.iterator(); it.hasNext() && outServer == null;) { Object obj = it.next();
			if (obj instanceof LogicalServer) {
				LogicalServer logicalServer = (LogicalServer) obj;
				List serviceTypes = new ArrayList(logicalServer.getServiceTypes());
				for (Iterator itServiceTypes = serviceTypes.iterator(); itServiceTypes.hasNext() && outServer == null;) { 
					ServiceType serviceType = (ServiceType) itServiceTypes.next();
					String name = serviceType.getName();
					// The name comparison is exact and case-sensitive; a service type with a null
					// name is skipped.
					if (name != null	&& name.equals("Logical IOM Server")) {
						outServer = logicalServer;
					}
				}
			}
		}
		return outServer;
	}
	
	/**
	 * Gets the repository object pool for the specified repository session.
	 * 
	 * @param session Application's repository session context.
	 * @return Pool of repository objects.
	 */
	private static OMAWrapperPool getPool(SessionContextInterface session) throws MetadataException {
		// Returns the session's existing pool, or creates and registers one, so that every factory
		// call on one session shares a pool.
		OMAWrapperPool pool = (OMAWrapperPool) _sessionCache.get(session, POOL_KEY);
		if (pool == null) {
			pool = new OMAWrapperPool(session);
			try {
				// The pool is passed again as the last argument. It implements
				// SessionContextEndListener, whose sessionEnd empties the pool and removes this
				// entry.
				_sessionCache.put(session, POOL_KEY, pool, pool);
			} catch (SessionContextDependentCacheException e) {
				// If registration fails, the new pool is not returned and the caller gets a
				// MetadataException, so nothing is pooled.
				throw new MetadataException(null, e);
			}
		}
		return pool;
	}
	
	/**
	 * Frees all objects associated with the given store.
	 * 
	 * @param session Session used to retrieve object pool.
	 * @param store Store in which freed/released OMAWrapper objects exist.
	 * @throws MetadataException
	 * @throws RemoteException
	 */
	public static void freeOMAWrappers(SessionContextInterface session, MdObjectStore store) throws MetadataException,
			RemoteException {
		// If the session had no pool yet, getPool creates an empty one here and nothing is
		// removed.
		OMAWrapperPool pool = getPool(session);
		pool.freeOMAWrappers(store);
	}

	/**
	 * Loads a class by name; a missing class is reported as a NoClassDefFoundError.
	 */
	static Class loadClass(String className) {
		try {
			// Class.forName uses this class's defining loader and initializes the loaded class.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// NoClassDefFoundError is unchecked, so loadClass can sit inside field-initializing
			// expressions with no try block. Being an Error, it propagates unchanged out of the
			// static initializer and leaves OMAResourceFactory unusable.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
