package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.util.ChainedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Obtains the data from the embedded XML document<br>
 * Parses the embedded data (XML data) and returns it as a result set to the client <br>
 */
public class XMLStrategy implements StrategyInterface {
   
  /**
   * Constructor for XMLStrategy
   */    
   public XMLStrategy() {
   }

  /**
   * retrieve the result set from the embedded data XML
   *
   * @param bq The intelligent query interface
   * @param policy The retrieval policy for data retrieval
   * @return The actual result set
   * @throws DataRetrievalException Any exception encountered during the retrieval of the results
  **/  
  @Override
public ResultSetInterface retrieveResultSet (BusinessQuery bq, RetrievalPolicy policy) 
                                               throws DataRetrievalException 
   {
     ResultSetInterface returnResultSetInterface = null;
     XMLIntelligentQuery xmlIQI =(XMLIntelligentQuery) bq;
     
     List reasons = xmlIQI.getReasonsNotValid();
     
     // A non-empty list of reasons stops retrieval before any data is read; the reasons go into
     // the exception's message and are also attached to it for the caller.
     if (reasons!=null && reasons.isEmpty()==false){
      
      //
      // Use the Reasons to create the exception
      //
      MessageFormatter baseMessage = IQDataServicesResourceBundle.getMessageFormatter("XMLStrategy.retrieveResultSet.IsValid.txt");
      MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, reasons, false);  
      DataRetrievalException dse = new DataRetrievalException(reasonListFormatter);      
      dse.setReasons(reasons);
      throw dse;
     }
     
  
     // The input structure alone decides whether the embedded data is read as OLAP or as
     // relational.
     if(xmlIQI.getInputStructure().isOLAP())
       returnResultSetInterface = createOLAPResultSetInterface(xmlIQI);
     else
       returnResultSetInterface = createRelationalResultSetInterface(xmlIQI);
     
     return returnResultSetInterface;                   
                                                   
  }
  
   private ResultSetInterface createOLAPResultSetInterface(XMLIntelligentQuery xmlIQI) throws DataRetrievalException {
     ResultSetInterface returnResultSetInterface = null;
     
     
    // The OLAP result set is built once and cached on the query, so later calls return the same
    // object without parsing the element again.
    if(xmlIQI.getEmbeddedOLAPData() != null) { // OLAP Data has already been created for this object
           returnResultSetInterface = xmlIQI.getEmbeddedOLAPData();
    }
    else { // OLAP Data has to be created
         Element embeddedDataElement = null;
         
         // With no cached data and no element there is nothing to parse, so the call fails here.
         if(xmlIQI.getElement() == null)
           throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("XMLStrategy.createOLAPResultSetInterface.OLAPDataSetInterface.txt"));
     
         embeddedDataElement = xmlIQI.getElement();
         
         EmbeddedOLAPDataReadROM embeddedOLAPDataReadROM = null;
         try {
            embeddedOLAPDataReadROM = new EmbeddedOLAPDataReadROM(embeddedDataElement);
         }
         catch(ExecutionException e) {
           throw new DataRetrievalException(e,IQDataServicesResourceBundle.getStringResource("XMLStrategy.createOLAPResultSetInterface.EmbeddedOLAPDataReadROM.txt"));
         }

         OLAPDataSetInterface returnOLAPDataSetInterface = embeddedOLAPDataReadROM.getOLAPDataSet();

         EmbeddedOLAPDataResultSet embeddedOLAPDataResultSet = new EmbeddedOLAPDataResultSet();
         // The result set is cached on the query before its data set, date and element are filled
         // in; if one of those setters throws, the cache holds a partly filled object.
         xmlIQI.setEmbeddedOLAPData(embeddedOLAPDataResultSet);
         embeddedOLAPDataResultSet.setResultSet(returnOLAPDataSetInterface);
         embeddedOLAPDataResultSet.setResultSetDate(embeddedOLAPDataReadROM.getResultSetDate());
         embeddedOLAPDataResultSet.setElement(embeddedDataElement);
         returnResultSetInterface = embeddedOLAPDataResultSet;
    }
         
     return returnResultSetInterface;
  
   }
   
    private ResultSetInterface createRelationalResultSetInterface(XMLIntelligentQuery xmlIQI) throws DataRetrievalException{
       ResultSetInterface returnResultSetInterface = null;
       EmbeddedData embeddedData = null;
       
       // Unlike the OLAP path, a new relational result set is built on every call; only the
       // EmbeddedData is reused once it exists.
       if(xmlIQI.isEmbeddedDataCreated())
         embeddedData = xmlIQI.getEmbeddedData();
       else{
         if(xmlIQI.getElement() == null)              
            throw new DataRetrievalException(IQDataServicesResourceBundle.getStringResource("XMLStrategy.createRelationalResultSetInterface.DataRetrievalException.txt"));
            
        embeddedData = new EmbeddedData(xmlIQI.getElement() );
       }
       
        ResultSet resultSet = null;
       try{
         resultSet = new XMLResultSet(embeddedData);
       }
       catch(SQLException e){
         // The root cause is logged when there is one, otherwise the SQLException itself; the
         // exception that is thrown wraps the original SQLException.
         Throwable t = ChainedException.getRootException(e);
         if(t == null)
           t = e;
           
         Logger.error(e.getMessage(), this, t );
         
         throw new DataRetrievalException(e,IQDataServicesResourceBundle.getStringResource("XMLStrategy.createRelationalResultSetInterface.SQLException.txt"));
       }
             
       EmbeddedDataResultSet embeddedDataResultSet = new EmbeddedDataResultSet(); 
       embeddedDataResultSet.setResultSet(resultSet);
       embeddedDataResultSet.setResultSetDate(embeddedData.getResultSetDate());
       returnResultSetInterface = embeddedDataResultSet;
        
       return returnResultSetInterface;
         
    }
    
   
   static boolean isOLAPEmbedded(Element embeddedDataElement){
      return EmbeddedOLAPDataReadROM.isValidEmbeddedDataElement(embeddedDataElement);
   }
   
   /**
    * get the physical query; for embedded data this is a fixed description
    *
    * @param businessQuery     The intelligent query interface
    * @return <b>java.lang.String</b> String containing the physical query
    * @throws IntelligentQueryException Any exception encountered during the retrieval of the query
   **/       
   @Override
public String getPhysicalQuery(BusinessQuery businessQuery) throws IntelligentQueryException {
     // Embedded data has no physical query, so a fixed label is returned whatever query is passed
     // in.
     return "Embedded Data";
   }
  
  /**
   * get the result set structure - tabular or multi-dimensional
   * @param businessQuery The intelligent query interface
   * @param policy The retrieval policy for data retrieval
   * @return <b>java.lang.String</b> containing the result set structure - tabular or multi-dimensional
   * @throws IntelligentQueryException if the result set structure cannot be determined
  **/
  @Override
public String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy policy) throws IntelligentQueryException {
    String returnValue = null;
    
    XMLIntelligentQuery xmlIQI = (XMLIntelligentQuery)businessQuery;
    
    // Returned result set is a relational result set or an OLAP result set
    ResultSetInterface resultSet = retrieveResultSet(xmlIQI, null);
    
    // Only a relational EmbeddedDataResultSet counts as tabular; every other result set is
    // reported as multidimensional.
    if(resultSet instanceof EmbeddedDataResultSet)
        returnValue = "Tabular";
    else
        returnValue = "MultiDimensional";
    
    return returnValue;
  }
}
