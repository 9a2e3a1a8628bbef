/*
 * Fetches metadata for an entity key from a user context: the repository part of the key picks a
 * repository from the user context, and that repository then fetches the entity. Each step is
 * logged at debug level through a logger tied to the user's session. A missing repository or
 * entity gives null, while null arguments raise NullPointerException.
 */
package com.ralnoro.util.log.fs;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.util.ISEntityKey;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.rmi.RemoteException;

/**
 * Helper methods for working with SAS services.
 */
public final class ServicesUtil {

    /**
     * Private, so the class is used only through its static methods.
     */
    private ServicesUtil(){
    }


    /**
     * <p>If you have an entity key, that you know can exist somewhere in an {@link UserContextInterface} object, 
     * this method can simply be called to retrieve the metadata that the entity represents.
     * Returns null if the repository or the metadata is not found.
     */
    
    public static MetadataInterface fetchEntityByKey(
                    UserContextInterface userContext, String entityKey)
            throws ServiceException, RemoteException {

        if (null == userContext) {
            throw new NullPointerException("userContext cannot be null");
        }
        if (null == entityKey) {
            throw new NullPointerException("entityKey cannot be null");
        }

        // The category is this class's package name, and each call passes a new ServicesLogFactory
        // that carries the user's session context.
        CommonLoggerInterface logger = LoggerRepository.getLogger((servicesUtilClass == null ? (servicesUtilClass = classForName("com.ralnoro.util.log.fs.ServicesUtil")) : servicesUtilClass).getPackage().getName(), new ServicesLogFactory(userContext.getSessionContext()));
        
        logger.debug("Entity key is:", entityKey);
        
        ISEntityKey ise = new ISEntityKey(entityKey);
        // Only the parsed repository part selects the repository; the full key string is still
        // what fetch receives.
        String reposKey = ise.getRepository();

        logger.debug("Repository is:", reposKey);
        
        RepositoryInterface repos = userContext.getRepository(reposKey);
        MetadataInterface m = null;
        // A repository the user context cannot supply leaves m null and skips the fetch.
        if (null != repos) {
            m = repos.fetch(entityKey, false);
            if (null != m) {
                logger.debug("Found metadata:", m.getEntityKey());
            } else {
                logger.debug("Metadata was not found.");
            }
        } else {
            logger.debug("Repository was not found.");
        }
        return m;
    }

    /**
     * Holds this class's Class object once fetchEntityByKey first needs its package name.
     */
    static Class servicesUtilClass;


    static Class classForName(String s) {
        try {
            try {
                return Class.forName(s);
            } catch(ClassNotFoundException e) {
                // initCause returns a plain Throwable, so the outer catch and rethrow let this
                // compile without a throws clause.
                throw (new NoClassDefFoundError()).initCause(e);
            }
        } catch(Throwable exc) {
            throw rethrow(exc);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast is erased, so the throwable propagates unchanged; the return type
        // only lets callers write throw rethrow(t).
        throw (T)t;
    }
}
