package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iom.SASIOMCommon.IServerStatus;
import com.ralnoro.iom.SASIOMCommon.IServerStatusHelper;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StoredProcessHandler;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.StoredProcessInstruction;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.strategies.sas.oma.AbstractStrategy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPValues;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.PreFilterDLLGeneration;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.MetadataInterface;

import java.lang.module.ModuleDescriptor;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OLAPStrategy extends AbstractStrategy implements StrategyInterface {

	/**
	 * Server versions from this one on use the DLL-based MDX generation.
	 * It is also the assumed version when the server version cannot be read.
	 */
	private static final String VERSION_NEW_MDXGENERATION_BEGAN = "9.02";

	/*
	 * This is a helper to get the information map from a <code>BusinessModel</code>.
	 */
	private static InformationMapImpl getInformationMap(BusinessModel businessModel) {
		// Returns null when neither the model nor any ancestor is an InformationMapImpl.
		InformationMapImpl informationMap = null;
		if (businessModel instanceof InformationMapImpl) {
			informationMap = (InformationMapImpl) businessModel;
		} else {
			// Traverse up the chain of parent business models to find the information map.
			BusinessModel parent = businessModel.getParentBusinessModel();
			while (parent != null) {
				if (parent instanceof InformationMapImpl) {
					informationMap = (InformationMapImpl) parent;
					// Setting parent to null ends the walk at the nearest information map found.
					parent = null;
				} else {
					parent = parent.getParentBusinessModel();
				}
			}
		}
		return informationMap;
	}
	
	/**
	 * Constructor
	 */
	public OLAPStrategy() throws DataRetrievalException {
	}

	/**
	 * Creates instruction blocks for the OLAP retrieval.
	 */
	public ExecutionInstructionInterface createInstructions(DataSelection model, EntityInterface entity) throws GenerationException {
		ExecutionBlock block = new ExecutionBlock();

        DataSourceCube dataCube = OLAPConnectionInfoUtil.getCube(model);        
    	// Report errors if data source is not usable.  
        List reasonsForCube = dataCube.getReasonsUnusable();
        // An unusable cube stops generation before any connection is opened; the cube's own
        // reasons are attached to the exception for callers.
        if (reasonsForCube.size() > 0) {
            MessageFormatter baseMessage = IQDataServicesResourceBundle
                .getMessageFormatter("OLAPConnectionInfoUtilBadDataSource.txt"); //$NON-NLS-1$
            // No need to append the standard reasons 
            MessageFormatter reasonListFormatter = Reason
                .getMessageFormatter(baseMessage, reasonsForCube, false);
            GenerationException e = new GenerationException(
                reasonListFormatter);
            e.setReasons(reasonsForCube);
            throw e;
        }
        
        OLAPConnectionResource olapConnection = null;
        String cubeName = null;
		try {
			cubeName = dataCube.getCubeName();
		} catch (MetadataException me) {
			Object[] msgArgs = { dataCube.toString(),
					IQDataServicesResourceBundle
							.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt")}; //$NON-NLS-1$
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
			GenerationException e = new GenerationException(msF, me);
			throw e;			
		}
		// getCubeName can return null without throwing, so both outcomes are turned into the same
		// bad-data-source error.
		if (null == cubeName) {
			Object[] msgArgs = { dataCube.toString(),
				IQDataServicesResourceBundle
					.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt")}; //$NON-NLS-1$
			ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
			GenerationException e = new GenerationException(msF);
			throw e;
		}
		try {
			olapConnection = OLAPConnectionInfoUtil.getConnection(model);
			if (null == olapConnection) {
				Object[] msgArgs = { IQDataServicesResourceBundle
						.getStringResource("OLAPConnectionInfoUtilBadDataSource.txt")}; //$NON-NLS-1$
				// The formatter is sized for two arguments but only one is supplied here, unlike
				// the other two-argument messages in this method.
				ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
				GenerationException e = new GenerationException(msF);
				throw e;
			} else {
				// Reached only with a non-null connection; unused connection objects are cleared
				// before the connection is used for status and metadata calls below.
				olapConnection.closeUnusedConnectionObjects( );
			}
		} catch (IQueryServicesException e1) {
			throw new GenerationException(e1, e1.getLocalizedMessage());
		}

        // Get useful server info
        // Goal here is to pick the appropriate MDX generation scheme
        String version = ( VERSION_NEW_MDXGENERATION_BEGAN );
        org.omg.CORBA.Object corbaObject = olapConnection.getObject();
        try {
	        IServerStatus isHelper = IServerStatusHelper.narrow( corbaObject );
	        
	        StringSeqHolder holderInfo = new StringSeqHolder();
	        isHelper.ServerStatusGetInfo( holderInfo );
	        String[] holderString = holderInfo.value;
	        // An empty info array leaves the default version in place rather than indexing past
	        // the end.
	        if( holderString.length > 0 ) {
	            // OLAP server version is returned in first element of the array...
	            version = holderString[0];
	        }   
		} catch ( GenericError e ) {
		    Object[] msgArgs = { cubeName,
		            IQDataServicesResourceBundle
		                    .getStringResource( "OLAPStrategyRemoteExceptionGetServVer.txt" ) }; //$NON-NLS-1$        
		    Logger.error(e.getLocalizedMessage(), this);
		    ArrayMessageFormatter msF = new ArrayMessageFormatter( 2, msgArgs );
		    Logger.error(msF.toString(), this);
		    // continue with the default version
		} catch ( Exception e ) {
		    Object[] msgArgs = { cubeName,
		            IQDataServicesResourceBundle
		                    .getStringResource( "OLAPStrategyRemoteExceptionGetServVer.txt" ) }; //$NON-NLS-1$        
		    Logger.error(e.getLocalizedMessage(), this);
		    ArrayMessageFormatter msF = new ArrayMessageFormatter( 2, msgArgs );
		    Logger.error(msF.toString(), this);

		    // continue with the default version
		}

        // The leading release numbers compare part by part, so "9.02" and any later version,
        // such as "9.03.01" or "10.1", take the DLL-based path; an earlier one, such as "9.1",
        // and info that starts with no version fall through to the original MDX generation.
        String release = version.replaceFirst("^(\\d+(\\.\\d+)*).*$", "$1");
        if (release.matches("\\d+(\\.\\d+)*") && ModuleDescriptor.Version.parse(release).compareTo(ModuleDescriptor.Version.parse(VERSION_NEW_MDXGENERATION_BEGAN)) >= 0) {
            BusinessModel businessModel = model.getParentBusinessModel();
            if (null == businessModel) {
            	Object[] msgArgs = { cubeName,
                        IQDataServicesResourceBundle
                                .getStringResource( "OLAPStrategyMapNotAccess.txt" ) }; //$NON-NLS-1$        
                ArrayMessageFormatter msF = new ArrayMessageFormatter( 2, msgArgs );
                GenerationException e = new GenerationException(msF);
                throw e;
            }

			// Check permissions of the information map where the query data item was defined from.
            determineMapAccessible( businessModel, model );
            
            // Every reason is logged individually before a single exception carrying all of them
            // is thrown.
            List reasons = model.getReasonsNotValid();
			if( reasons.size() > 0 ) {
				Iterator iterator = reasons.iterator();
				while( iterator.hasNext() ) {
					Reason reason = (Reason) iterator.next();
					String reasonMessage = reason.getReasonString();
					Logger.error(reasonMessage, this);
				}

				MessageFormatter baseMessage = IQDataServicesResourceBundle
				.getMessageFormatter( "SQLGeneration.checkValid.invalid.txt" ); //$NON-NLS-1$
				// no need to append standard reasons for why the query is invalid
				MessageFormatter reasonListFormatter = Reason.getMessageFormatter(baseMessage, reasons, false);
				GenerationException e = new GenerationException( reasonListFormatter );
				e.setReasons(reasons);
				throw e;
			}
			
//			OLAPv2 - see if we need to create a stored process execution instruction
	        StoredProcessHandler storedProcessHandler = null;
            try {
                storedProcessHandler = new StoredProcessHandler(model);
            } catch (GenerationException e) {
                // storedProcessHandler is still null whenever the constructor threw, so this stays
                // an empty string and the logged and formatted value is empty.
                String valueOfString = "";
                if (storedProcessHandler != null) {
                    valueOfString = storedProcessHandler.toString() ;
                }
                Object[] msgArgs = { valueOfString,
                    IQDataServicesResourceBundle
                            .getStringResource("MDXGenerationUtilMetaExcHier.txt") }; //$NON-NLS-1$                  
                Logger.error(valueOfString, this);
                ArrayMessageFormatter msF = new ArrayMessageFormatter(2, msgArgs);
                GenerationException ee = new GenerationException(msF, e);
                throw ee;                
            }
        
            // A stored process instruction, when present, is added ahead of the MDX instruction,
            // so the block runs it first.
            if (storedProcessHandler.hasStoredProcess()){ 
                StoredProcessInstruction storedProcessInstruction = new StoredProcessInstruction(storedProcessHandler);
                block.addInstruction( storedProcessInstruction ); 
            }
            
// Now we begin the process of invoking the MDXGeneration which uses DLLs    		
    		String prefilterComments = "";
    		OLAPValues olapValues = null;
            MetadataInterface metaI = null;
            try {
            	// Get a MetadataInterface first
                metaI = olapConnection.createMetadataInterface( model, "GENERATION" ); //$NON-NLS-1$
                if (null != metaI) {
                    // Get the OLAPValues
                    olapValues = new OLAPValues( metaI, model.getResultItems(), model );
                   
                    // Next - deal with any parent filters
                    String cacheKey = MDXGenerationUtil.buildCacheKey( model, "GENERATION" ); //$NON-NLS-1$
                    // Apply the filter state on the cube if required
                    if (olapConnection.isFilterToBeApplied( cacheKey) ) {
						olapConnection.applyFilterStateOnCube( model, cacheKey, olapValues );
                    }

                    // Get the prefilter generator for the parent business model of the cube.
                    PreFilterDLLGeneration prefilter = olapConnection.getFullParentFilterObjectForBusinessModel( model.getBusinessModel( ), cacheKey );
					// Without a parent filter the prefilter clause stays empty and no prompt roots
					// are copied.
					if( prefilter != null ) {
						prefilterComments = prefilter.getPreFilterClause();
						
						// Copy the prompted level roots of the prefilter into the query's OLAPValues
						List prompts = prefilter.getPromptList();
						Iterator ipromp = prompts.iterator( );
						OLAPValues olapValuPre = prefilter.getOLAPValues( );
						// Each prompt's level root is taken from the prefilter's own OLAPValues
						// and stored under the same prompt name in the query's OLAPValues.
						while( ipromp.hasNext( )) {
							String dataItemPrompt = (String) ipromp.next();
							String rootDataItemPrompt = olapValuPre.getPromptMemberLevelRoot( dataItemPrompt );							
							olapValues.setPromptMemberLevelRoot( dataItemPrompt, rootDataItemPrompt);
						}
					}
					
					// Now that we have the prefilterComments and olapValues, lets get the generator
					com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration generatorMDX = new com.ralnoro.iquery.strategies.sas.oma.olapv2.MDXGeneration();
					generatorMDX.setLogicalServer(OLAPConnectionInfoUtil.getLogicalServer(dataCube));
					generatorMDX.setMetadataInterface(metaI);
					generatorMDX.setCubeName(cubeName);

					generatorMDX.setOLAPValues(olapValues);
										
					// Only a fixed marker comment is passed to the generator, never the clause
					// itself; the clause text is used solely to decide whether a parent filter
					// exists.
					if (prefilterComments.length() > 0) {
						generatorMDX.setPrefilterString( "/*Information Map has a parent filter, to see filter values in log then apply DEBUG in Logger file for com.ralnoro.iquery.strategies.sas.oma.olapv2*/" ); //$NON-NLS-1$						
					}
					
					ExecutionInstructionInterface mdxInst = generatorMDX.generateInstructions( model, _generateUniqueID( ) );
					block.addInstruction( mdxInst );
                } else {
                        Object[] msgArgs = { cubeName,
                                IQDataServicesResourceBundle
                                        .getStringResource( "OLAPStrategyNoMetadataI.txt" ) }; //$NON-NLS-1$        
                        ArrayMessageFormatter msF = new ArrayMessageFormatter( 2, msgArgs );
                        GenerationException ee = new GenerationException(msF);
                        throw ee;
                }
            } catch (IQueryServicesException e ) {
                // When olapValues was never built, report the cannot-get-server message
                // and keep the original exception as the cause.
                if (olapValues == null) {
                    Object[] msgArgs = { cubeName,
                            IQDataServicesResourceBundle
                                    .getStringResource( "MDXGenerationCantGetServer.txt" ) }; //$NON-NLS-1$        
                    ArrayMessageFormatter msF = new ArrayMessageFormatter( 2, msgArgs );
                    GenerationException ee = new GenerationException(msF, e);
                    throw ee;
                }
            	 throw new GenerationException(e.getLocalizedMessage());
            } finally {
                // Release olapValues when it was built, then hand back the metadata
                // interface, whether generation succeeded or threw.
                if (olapValues != null) {
                    olapValues.release();
                }
                if (metaI != null) {
                	// needs to return it to the metadata interface cache for the next user
                   	BusinessQueryOLAPUtil.releaseMetadataInterface( metaI );
                }
            }
		}
		else {
// Older servers use the original MDX generation
		    MDXGeneration generator = new MDXGeneration();
			ExecutionInstructionInterface mdxInst = generator.generateInstructions( model, _generateUniqueID() );
			block.addInstruction( mdxInst );
		}			
        
        // Debug logging for this set of block instructions
        MDXGenerationUtil.applyDebugStatement( "Instruction block: " + block.toString(), this.getClass() );	
		
		return block;
	}
    
    // Checks that the user has read authorization, without permission conditions,
    // for the information map the data item maps to; otherwise a GenerationException is thrown.
    private void determineMapAccessible(BusinessModel businessModel, DataSelection model) throws GenerationException  {

        InformationMapImpl map = getInformationMap( businessModel );
        SessionContextInterface sessionI = model.getSession();
  
        try {
            UserContextInterface userI = sessionI.getUserContext( );
            List permConds = new ArrayList( );
            boolean canAccess = map.getOmrPermissionForUser(sessionI, userI, permConds);
            // User can access map if they have read permissions and no permission conditions.
            if ( canAccess ) {        	
        	    // Any permission condition denies access even when read permission is granted.
        	    if ( permConds.size() > 0 ) {
        	        canAccess = false;
        	    }
            }
            if( !canAccess ) {
                // If there is no access be sure we will get something to report before we toss the exception
                String userName = userI.getName();
                BriefInformationMap _mBr = map.getBriefMap();
                String mapName = _mBr.getName();
                String[] logMsgArgs = null;
                // If the path lookup fails, the exception message takes the path's place in the
                // message arguments, so the error below is still built with three values.
                try {
                    logMsgArgs = new String[]{userName, mapName, _mBr.getPathUrl().getAbsolutePath()};
                } catch (ServiceException ex) {
                    logMsgArgs = new String[]{userName, mapName, ex.getLocalizedMessage()};
                    String logMsg = IQDataServicesResourceBundle
                            .getMessageString( "InformationMapImpl.ErrorMissingReadFlag.fmt.txt", logMsgArgs );
                    Logger.warn(logMsg, this, sessionI);
                    Logger.warn(IQDataServicesResourceBundle
                            .getStringResource("OLAPStrategyServiceExceptionGettingMessage.txt"), getClass(), ex);
                }
                String logMsg = IQDataServicesResourceBundle
                        .getMessageString( "InformationMapImpl.ErrorMissingReadFlag.fmt.txt", logMsgArgs );
                Logger.error(logMsg, this, sessionI);
                // The same formatted message is logged and carried by the exception, so a denial
                // always reports the user and map names.
                throw new GenerationException(logMsg);
            }
        } catch (MetadataException e) {   
            GenerationException e2 = new GenerationException(e, IQDataServicesResourceBundle
                    .getStringResource( "OLAPStrategyRemoteExceptionCheckAccess.txt" ));              //$NON-NLS-1$        
            throw e2;                    	
        } catch( RemoteException e ) {
            GenerationException e2 = new GenerationException(e, IQDataServicesResourceBundle
                    .getStringResource( "OLAPStrategyRemoteExceptionCheckAccess.txt" ));              //$NON-NLS-1$        
            throw e2;                    	
        } 
    }
	
	/**
	 * Indicates the result set structure for this DataRetrievalStrategy for the given BusinessQuery.
	 * Always returns the multidimensional structure.
	 */
	public String getResultSetStructure(BusinessQuery businessQuery, RetrievalPolicy retrievalPolicy)
					throws IntelligentQueryException {
		// Constant result regardless of query or policy.
		return "MultiDimensional";
	}

}
