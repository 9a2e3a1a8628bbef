/*
 * Builds loggers for a category by asking a logging service, found through the default discovery
 * service and cached, for a logger and wrapping it in ServicesLogAdapter. A factory built with a
 * session context asks for a session-bound logger, and one built without asks for a plain one.
 * Remote and IllegalStateException failures are printed to standard output or as a stack trace and
 * give a null result instead of an exception. A failed service lookup is retried on the next
 * request.
 */
package com.ralnoro.util.log.fs;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.logging.LoggingServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;

import java.rmi.RemoteException;

/**
 * Factory that creates loggers backed by the logging service found through the discovery service.
 */
public final class ServicesLogFactory implements LoggerFactoryInterface {

    /**
     * Static, so every instance shares this lock, while each instance caches its own service
     * reference.
     */
    private static Object semaphore = new Object();

    /**
     * Stays null until a discovery lookup succeeds.
     */
    private LoggingServiceInterface loggingService = null;

    private SessionContextInterface sessionContext;


    /**
     * Creates a new ServicesLogFactory instance where no sessionContext is provided.
     */
    public ServicesLogFactory() {
    }

    /**
     * Creates a new ServicesLogFactory in the passed SessionContextInterface;
     * @param sessionContext the session context to use.
     */
    public ServicesLogFactory(SessionContextInterface sessionContext) {
        this.sessionContext = sessionContext;
    }

    /**
     * Returns the <code>CommonLoggerInterface</code> object, or null if no logger is available.
     * @param category the category refering to the logger.
     */
    public CommonLoggerInterface makeNewLoggerInstance(String category) {
        CommonLoggerInterface returnValue = null;
        LoggerInterface loggerInterface = null;

        try {
            // getLoggingService is called again below, but by then it returns the cached
            // reference.
            if ((getLoggingService() != null)) {
                // Chooses the getLogger overload by whether a session context was given at
                // construction.
                if (null != sessionContext){
                    loggerInterface = getLoggingService().getLogger(category, sessionContext);
                }
                else{
                    loggerInterface = getLoggingService().getLogger(category);
                }

                if (loggerInterface != null) {
                    returnValue = new ServicesLogAdapter(loggerInterface);
                }
            }
         }
         catch(RemoteException remoteException) {
              // A RemoteException from getLogger is printed and null is returned; runtime
              // exceptions other than IllegalStateException propagate to the caller.
              remoteException.printStackTrace();
         }
         catch(java.lang.IllegalStateException ex) {
              System.out.println("WARN: ServiceException in com.ralnoro.util.log.fs.ServicesLogFactory.makeNewLogger()");
              System.out.println("WARN: " + ex.getMessage());
         }
        return returnValue;
   }


    private LoggingServiceInterface getLoggingService() {
        if (loggingService == null){
            // Discovery runs under the shared lock, so factory instances do not query it at the
            // same time.
            synchronized (semaphore) {
                try {
                    DiscoveryService discoveryService = DiscoveryService.defaultInstance();
                    // The template asks for a service implementing LoggingServiceInterface; that
                    // Class object is loaded on first use and kept in the static field.
                    ServiceTemplate serviceTemplate = new ServiceTemplate(new Class[] {loggingServiceInterfaceClass == null ? (loggingServiceInterfaceClass = classForName("com.ralnoro.services.logging.LoggingServiceInterface")) : loggingServiceInterfaceClass});
                    loggingService = (LoggingServiceInterface)  discoveryService.findService(serviceTemplate);

                }
                catch(RemoteException remoteException) {
                     // On either failure the field stays null, so the next call repeats the
                     // lookup.
                     remoteException.printStackTrace();
                }
                catch(ServiceException ex) {
                     System.out.println("WARN: ServiceException in com.ralnoro.util.log.fs.ServicesLogFactory.getLoggingService()");
                     System.out.println("WARN: " + ex.getMessage());
                }
            }
        }
        return loggingService;
    }

    /**
     * Set lazily the first time getLoggingService builds its template.
     */
    static Class loggingServiceInterfaceClass;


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
