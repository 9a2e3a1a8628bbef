package com.ralnoro.iquery.generation2;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.FilterSetQueryGeneration;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Used for gathering information about the Metadata
 * DataSources used by a DataSelection model.
 */
public class MetadataDataSource {
   private SoftwareServer _serverToUse;

   //Collection of all DataSourceTables used by the query as input.
   //ie a dataSource is a table in the query's FROM clause.
   private List uniqueDataSources = new ArrayList();

   //Collection of all DataSourceTables used by the query as input, plus
   //any nested datasources (such as those generated for a validation filter).
   //ie a dataSource is a table in the query's FROM clause.
   private List uniqueDataSourceWithNested = new ArrayList();

   private List uniqueLibs = new ArrayList();

   /**
    * Does nothing; the data is initialized through initializeDataForModel.
    */
   public void initializeData() throws MetadataException, GenerationException {
   }

   /**
    * Initializes the data sources, libraries and server used by the model.
    * @param model the model to initialize
    */
   public final void initializeDataForModel(DataSelection model) throws MetadataException, GenerationException {
      initializeDataForOneModel(model);
   }


   /**
    * Collects the model's data sources in three stages: tables behind result items, then the
    * model's effective data sources, then tables from join paths and any prefilter query. Each
    * call adds to the lists and never clears them.
    */
   protected final void initializeDataForOneModel(DataSelection model) throws MetadataException, GenerationException {
      List dataItems = model.getEffectiveResultItems();

      for(int j = 0; j < dataItems.size(); j++) {
         DataItem item = (DataItem) dataItems.get(j);

         // The Class object is loaded lazily on first use and then cached in the static field.
         // 0xffff is passed as is to getResources.
         List cols = item.getResources((qualifiedColumnClass == null)?(qualifiedColumnClass = loadClass("com.ralnoro.iquery.metadata.business.QualifiedColumn")):qualifiedColumnClass, 0xffff);
         Iterator it = cols.iterator();

         while(it.hasNext()) {
            Column col = (Column) it.next();

            Table table = col.getOwningTable();

            // Every column behind a result item must belong to a DataSourceTable. Any other owning
            // table ends generation.
            if(table instanceof DataSourceTable) {
               DataSourceTable dataSource = (DataSourceTable) table;

               // A linear contains check keeps first-seen order without duplicates. With n sources
               // the check costs O(n^2), which stays small for typical FROM lists.
               if(!uniqueDataSources.contains(dataSource))
                  uniqueDataSources.add(dataSource);
            }
            else {
              throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MetadataDataSource._initializeDataForModel.InvalidData.txt"));
            }
         }
      }
      //Get the extra tables that aren't mentioned in the dataMap, such as the validation table for a Visual Total model.

      List realDataSources = model.getEffectiveDataSources();
      // Adds tables that no result item references directly, in the order the model returns them.
      for(int i = 0; i < realDataSources.size(); i++) {
         Object obj = realDataSources.get(i);

         if(!uniqueDataSources.contains(obj))
            uniqueDataSources.add(obj);
      }

      // Checked before join generation, so a model with no sources fails here and never reaches
      // the join generator.
      if(uniqueDataSources.size() == 0)
         throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MetadataDataSource.initializeDataForModel.NoData.txt"));

      // LinkedHashSet keeps first-seen order while it merges the explicit, generated and prefilter
      // sources. This works only where equals matches the contains checks above.
      Set uniqueSet = new LinkedHashSet();
      uniqueSet.addAll(uniqueDataSources);

      if(model instanceof ExplicitJoinPathSupport) {
         List explicitJoinPath = ((ExplicitJoinPathSupport) model).getExplicitJoinPath();
         if(explicitJoinPath != null && explicitJoinPath.size() > 0) {
            // Only an explicit join path that is non-null and non-empty contributes sources.
            List explicitJoinDataSources = extractDataSourcesFromJoins(explicitJoinPath);
            uniqueSet.addAll(explicitJoinDataSources);
         }
      }

      JoinGenerationInterface joinGenerator = new JoinGeneration();
      joinGenerator.setDataSelection(model);
      List joinPath = joinGenerator.generateJoinPath();

      List joinDataSources = extractDataSourcesFromJoins(joinPath);
      uniqueSet.addAll(joinDataSources);


      // realDataSources is the effective list from the model, not uniqueDataSources, so the
      // prefilter sees only what the model itself declares.
      if (FilterSetQueryGeneration.canHandle(model, realDataSources)) {
        FilterSetQueryGeneration filteredGen = new FilterSetQueryGeneration();
        filteredGen.setDataSelection(model);
        filteredGen.setEffectiveDataSources(realDataSources);

        DataSelection tmp = null;
        try {
            tmp = filteredGen.getGeneratedDataSelection();
            List prefilteredDataSources = tmp.getEffectiveDataSources();
            uniqueSet.addAll(prefilteredDataSources);
        }
        finally {
            // Only a DataSelection that differs from the model is disposed. Disposing the caller's
            // own model would break it. tmp stays null if generation throws, and then nothing is
            // disposed.
            if (tmp != null && tmp != model)
                tmp.dispose();
        }
      }

      // Only the nested list receives the join and prefilter sources. uniqueDataSources keeps just
      // the direct ones.
      uniqueDataSourceWithNested.addAll(uniqueSet);

      extractLibrariesAndServer(uniqueDataSourceWithNested);
   }

   /**
    * Each path element is either a single DataSourceTable or a Join. A Join contributes both of
    * its sides, so duplicates are possible here and are removed by the caller's set.
    */
   private static List extractDataSourcesFromJoins(List joinPath) {
      List joinDataSources = new ArrayList();
      Iterator iter = joinPath.iterator();

      while(iter.hasNext()) {
         Object element = iter.next();

         if(element instanceof DataSourceTable) {
            joinDataSources.add(element);
         } else {
            joinDataSources.add(((Join) element).getLeftDataSource());
            joinDataSources.add(((Join) element).getRightDataSource());
         }
      }
      return joinDataSources;
   }

   /**
    * Runs the server check over all sources before collecting libraries. A mix of servers
    * therefore fails before any library is recorded.
    */
   private void extractLibrariesAndServer(List dataSources) throws GenerationException {
      if(dataSources.size() == 0)
         return;

      extractServer(dataSources);

      Iterator it = dataSources.iterator();

      while(it.hasNext()) {
         DataSourceTable dataSource = (DataSourceTable) it.next();
         //A DataSourceRelationalQuery has no SASLibrary to collect.
         if (dataSource instanceof DataSourceRelationalQuery) {
             continue;
         }
            RelationalSchema accessingSchema = dataSource.getAccessPath().getRelationalSchema();
            // Every remaining source must be accessed through a SASLibrary. The libname statements
            // that follow depend on this.
            if(!(accessingSchema instanceof SASLibrary))
               throw new GenerationException(IQDataServicesResourceBundle.getStringResource("MetadataDataSource.initializeDataForModel.NonSAS.txt"));

            if(!uniqueLibs.contains(accessingSchema))
               uniqueLibs.add(accessingSchema);
      }
   }


   /**
    * All sources must share one server. A source with a null server is accepted and leaves
    * _serverToUse as the server of the other sources.
    */
   private void extractServer(List dataSources) throws GenerationException {
      if(dataSources == null)
          return;

      for(int i = 0; i < dataSources.size(); i++) {
        Object obj = dataSources.get(i);
        if(!(obj instanceof DataSourceTable)) {
            // Each non-DataSourceTable element is reported through its runtime class, wrapped as
            // an IllegalArgumentException whose cause is an ExecutionException.
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter("MetadataDataSource.extractServer.fmt.txt", new Object[] { obj.getClass() });
            IllegalArgumentException e = new IllegalArgumentException(msg.toString());
            e.initCause(new ExecutionException(msg));
            throw e;
        }

        DataSourceTable dataSource = (DataSourceTable) obj;

        SoftwareServer server = dataSource.getServer();
        if(_serverToUse != null && server != null && !_serverToUse.equals(server)) {
          List servers = new ArrayList();

          servers.add(server);
          servers.add(_serverToUse);

          Object[] msgArgs = { servers.toString() };
          String msg = IQDataServicesResourceBundle.getMessageString("MetadataDataSource.extractServer.MultipleServersFound.fmt.txt", msgArgs);


          throw new GenerationException(msg);
        }

        if(server != null)
          _serverToUse = server;
      }
   }


   /**
    *
    * @return the LogicalServer of the server used by the data sources
    */
   public LogicalServer getLogicalServer() throws RemoteException, MdException, MetadataException {
     // _serverToUse is null until initialization finds a server. Calling this before then throws
     // NullPointerException.
     LogicalServer logicalServer = _serverToUse.getLogicalServer();
     return logicalServer;
   }


   /**
    *
    * @return the LogicalServerInterface of the server used by the data sources
    */
   public LogicalServerInterface getLogicalServerInterface() throws MetadataException {
     return _serverToUse.getLogicalServerInterface();

   }

   public List getLibraryList() {
      // Returns the live internal list, not a copy.
      return uniqueLibs;
   }

   /*
    * Get a list of library allocation statements (libname a b)
    * that are needed by those libraries that are not preassigned
    */
   public List getLibraryAllocationStatements() throws MetadataException {
      List allocList = new ArrayList();
      Iterator it = uniqueLibs.iterator();

      while(it.hasNext()) {
         SASLibrary lib = (SASLibrary) it.next();

         // Preassigned libraries need no libname statement. The result holds one statement for
         // each remaining library, in first-seen order.
         if(!lib.isPreassigned()) {
             String statement = lib.getLibnameStatement();
             allocList.add(statement);
         }
      }

      return allocList;
   }

   /**
    * Method to return a List of DataSourceTables used in the model as
    * directly referenced in the model's DataMap.
    * This excludes extra datasources added by the query generation process.
    * Ie, the returned DataSourceTables are those in the query's FROM clause.
    */
   public List getUniqueDataSources() {
      return getUniqueDataSources(false);
   }

   /**
    * Method to return a List of DataSourceTables used in the model as
    * directly referenced in the model's DataMap.
    *
    * @param includeNested If true, get the directly referenced data sources
    *                as well as any data sources from nested models
    *                (such as validation tables).
    */
   public List getUniqueDataSources(boolean includeNested) {
      if (includeNested) {
          return uniqueDataSourceWithNested;
      } else {
          return uniqueDataSources;
      }
   }

	/**
	 * Utility method to load classes.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException e) {
			// A missing class is rethrown as an Error that keeps the original exception as its
			// cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
   
   static Class qualifiedColumnClass;
}
