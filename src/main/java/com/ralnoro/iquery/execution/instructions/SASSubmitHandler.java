/*
 * Submits SAS code to an IOM language service and decides whether it ran cleanly, either with one
 * blocking Submit call or asynchronously through event callbacks. The context-level execute wraps
 * the service-level execute, then reads the SAS log and turns a failed submit into an
 * ExecutionException that carries the error text. In async mode a LanguageEventsListener
 * registered on the service's connection point wraps each callback in an Event, puts it on the
 * shared _events queue and wakes the submitting thread. That thread holds this handler's monitor,
 * drains the queue in processEvents and updates a Status until a SubmitComplete has been handled
 * or the time limit passes. The handler monitor is both the wait/notify channel and the lock of
 * most logging methods, so listener threads can enqueue at any time but block in logging until the
 * submitting thread is inside wait or has left the block.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASEvents.ILanguageEvents_1_1Helper;
import com.ralnoro.iom.SASEvents._ILanguageEvents_1_1ImplBase;
import com.ralnoro.iom.SASIOMDefs.CP_ID;
import com.ralnoro.iom.SASIOMDefs.ConnectionPoint;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointContainer;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointContainerHelper;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.orb.CP_IDConverter;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.util.ChainedException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.ServerRequest;

/** Handler class helps submit SAS code for a SAS language instruction */
public class SASSubmitHandler {
    /**
     * Label passed as the "what changed" argument when the submit-OK flag changes, and reused by
     * logFinalValues for the end-of-submit trace.
     */
    private final MessageFormatter labelSubmitOk = IQDataServicesResourceBundle
            .getMessageFormatter("SASSubmitInstruction.PROPERTY_IS_SUBMIT_OK.txt");

    /**
     * Label for the submit-finished flag, used the same way in status-change and final-value
     * messages.
     */
    private final MessageFormatter labelSubmitFinished = IQDataServicesResourceBundle
            .getMessageFormatter("SASSubmitInstruction.PROPERTY_IS_SUBMIT_FINISHED.txt");

    /**
     * Label for the global-statement-error flag, used the same way in status-change and
     * final-value messages.
     */
    private final MessageFormatter labelSubmitGlobalStmtError = IQDataServicesResourceBundle
            .getMessageFormatter("SASSubmitInstruction.PROPERTY_IS_GLOBAL_STMT_ERROR.txt");
    
    /**
     * Upper bound for one async submit, in milliseconds; waitForCompletion only applies it when it
     * is 0 or more, so -1 means wait without limit.
     */
    private long _maxSubmitMillisecs;

    /**
     * Longest single wait on the handler monitor between queue drains, in milliseconds; a
     * notifyAll from a listener thread can end the wait sooner.
     */
    private long _intervalMillisecs;

    /**
     * Both limits come from system properties read at construction, so setting the properties
     * later only affects handlers created afterwards.
     */
    public SASSubmitHandler() {
        _maxSubmitMillisecs = defaultMaxSubmitMilliseconds();
        _intervalMillisecs = defaultWaitIntervalMilliseconds();
    }
    
    /**
     * Takes both values as given, without the clamping of negatives that the property readers
     * apply.
     */
    public SASSubmitHandler(long maxSubmitMillisecs, long intervalMilliseconds) {
        _maxSubmitMillisecs = maxSubmitMillisecs;
        _intervalMillisecs = intervalMilliseconds;
    }
    
    public long getIntervalMillisecs() {
        return _intervalMillisecs;
    }
    
    /**
     * waitForCompletion reads the interval once at the start of each async submit, so a change
     * applies to the next submit, not to a wait already running.
     */
    public void setIntervalMillisecs(long intervalMillisecs) {
        _intervalMillisecs = intervalMillisecs;
    }

    public long getMaxSubmitMillisecs() {
        return _maxSubmitMillisecs;
    }

    /**
     * Read once per async submit in waitForCompletion; a negative value turns the time limit off
     * for the submits that follow.
     */
    public void setMaxSubmitMillisecs(long maxSubmitMillisecs) {
        _maxSubmitMillisecs = maxSubmitMillisecs;
    }
    
    /**
     * Long.getLong returns null when the property is missing or not a number, which leaves -1 (no
     * limit). A set value is used as is, except that any negative one becomes -1. Example: 30000
     * gives a 30 second limit, -7 gives -1, 0 gives a limit that trips as soon as any time has
     * passed.
     */
    private long defaultMaxSubmitMilliseconds() {
        long maxSubmitMillisecs = -1L;
        Long timeout = Long.getLong("SASQueryServices.sasSubmitTimeout");  // possibly null
        if (timeout != null) {
            maxSubmitMillisecs = timeout.longValue();
            if (maxSubmitMillisecs < 0L) {
                maxSubmitMillisecs = -1L;
            }
        }
        return maxSubmitMillisecs;
    }

    /**
     * Defaults to 50 ms when the property is missing or not a number; a negative setting becomes
     * -1 and 0 is kept unchanged.
     */
    private long defaultWaitIntervalMilliseconds() {
        long intervalMilliseconds = 50L;
        Long interval = Long.getLong("SASQueryServices.sasSubmitInterval");  // possibly null
        if (interval != null) {
            intervalMilliseconds = interval.longValue();
            if (intervalMilliseconds < 0L) {
                intervalMilliseconds = -1L;
            }
        }
        return intervalMilliseconds;
    }
    
    /** Instance method for executing SAS statements */
    public void execute(boolean aSyncState, ExecutionContext context, 
            String sasStatementString, boolean readSASLog) throws ExecutionException {
        // Collects the error text handed to the thrown ExecutionException; it stays empty when the
        // submit succeeds.
        StringBuffer statementErrors = new StringBuffer();
        IWorkspace workspace = context.getWorkspace();
        ILanguageService languageService = workspace.LanguageService();      
        // Status is an inner class bound to this handler. Starting it as not OK means any path
        // that never reaches an accepted Submit counts as a failure.
        Status status = new Status();
        status.setSubmitOk(false);  // default.
        Exception caught = null; // no exception yet.
        try {
            // startTime is 0 unless data-server performance logging is on, and it is only used to
            // report that timing.
            long startTime = logExecutionStarting("execute()", sasStatementString, aSyncState, readSASLog, status, this);
            execute(aSyncState, languageService, sasStatementString, status);
            logExecutionComplete("execute()", status, this, startTime);
            // A submit can fail without an exception, for example through a nonzero SubmitComplete
            // return code or a StepError event; that case is handled here rather than in the
            // catch.
            if (!status.isSubmitOK()) {
                // append log if submit errored
                context.appendRunningLog("/* =================================== */\n");
                // flushLogForError fills statementErrors when it finds error lines in the log.
                // When it finds none, the whole SAS log is used, plus the formatted event log when
                // that is not empty, so the exception still carries detail.
                SASLogReader.flushLogForError(context, statementErrors);
                if (statementErrors.length() == 0) {
                    statementErrors.append(context.getSASLog());
                    if (!status.getEventLog().isEmpty()) {
                        MessageFormatter errorMsg =
                            IQDataServicesResourceBundle.getMessageFormatter(
                                "SASSubmitInstruction.noErrorFoundInLog.txt");
                        MessageFormatter message = Reason.getMessageFormatter(errorMsg, status.getEventLog(), true);
                        statementErrors.append(message.toString());

                    }
                }
            } else if (readSASLog) {
                // flush log if submit was ok.
                context.appendRunningLog("/* =================================== */\n");
                SASLogReader.flushLog(context);
            }
            if (!status.isSubmitOK()) {
                logExecutionFailure("execute()", context, sasStatementString, status, this);
            }
        } catch (Exception e) {
            // The root of the exception chain is what goes to the running log and the error log;
            // the original exception is kept as the cause of the one thrown below.
            Throwable e2 = ChainedException.getRootException(e);
            String msg = IQDataServicesResourceBundle.getStringResource(
                "SASSubmitInstruction.getSubmitLog.GenericError.txt");
            logExecutionException("execute()", e, e2, msg, status, this);
            context.appendRunningLog(msg + "> " + e2);
            // Forces failure even if Submit had already been marked OK, as happens when the time
            // limit is exceeded after Submit returned; the exception below then gets thrown.
            status.setSubmitOk(false);
            SASLogReader.flushLogForError(context, statementErrors);
            if (statementErrors.length() == 0) {
                statementErrors.append(context.getSASLog());
                if (!status.getEventLog().isEmpty()) {
                    MessageFormatter errorMsg =
                        IQDataServicesResourceBundle.getMessageFormatter(
                            "SASSubmitInstruction.noErrorFoundInLog.txt");
                    MessageFormatter message = Reason.getMessageFormatter(errorMsg, status.getEventLog(), true);
                    statementErrors.append(message.toString());
                }
            }
            caught = e;  // capture causality
        }
        // Both failure routes meet here: the failure reported by status alone, and the caught
        // exception, which becomes the cause when present.
        logExecutionCompleteStatus("execute()", status, this);
        if (!status.isSubmitOK()) {
            MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter(
                            "SASSubmitInstruction.submitLanguageInstructions.GenericError.txt");
            ExecutionException e2 = (caught == null) ? new ExecutionException(errorMsg) : new ExecutionException(
                    errorMsg, caught);
            // prepException receives the collected statement errors together with the context
            // before the exception is thrown.
            SASLogReader.prepException(e2, errorMsg, context, statementErrors.toString());
            throw e2;
        }
    }

    /**
     * Runs one submit on languageService and leaves the outcome in status for the caller to read.
     * Async and SuspendOnError are changed only for this call and put back in finally blocks, so
     * the service returns to its earlier settings even when Submit or the wait throws.
     */
    public void execute(boolean asyncState, ILanguageService languageService, 
            String sasStatementString, Status status) throws GenericError, RuntimeException, ExecutionException, InterruptedException {
        // Cancel, Reset and Continue run before the submit so it starts from a fresh service
        // state; only a failing Continue propagates from here.
        doReset(languageService);
        // A caller may pass a status it used before; clearing the flag here means a throw from
        // Submit leaves the submit marked failed.
        status.setSubmitOk(false);  // default until submit succeeds
        boolean savedAsyncState = languageService.Async();
        // The service's async mode is switched, and later restored, only when it differs from the
        // requested mode.
        if (asyncState != savedAsyncState) {
            logChangingLanguageServiceSyncState("execute()", asyncState, savedAsyncState, status, this);
            languageService.Async(asyncState);
        }
        try {
            if (!asyncState) {
                logUsingSynchronous("execute(sync)", status, this);
                // In synchronous mode Submit returns once SAS is done; a normal return counts as
                // success and no events are consulted.
                languageService.Submit(sasStatementString);
                status.setSubmitOk(true);
            } else {
                logUsingAsynchronous("execute(async)", status, this);
                // A new listener for each submit, tied to this handler and this status; the
                // finally block below unregisters it.
                LanguageEventsListener listener = new LanguageEventsListener(this, status);
                logLockingObject("execute(async)", status, this, listener);
                // Synchronized on this for entire multi-statement to synch submitting statement. And it let's us wait until
                // the entire submit is complete.
                boolean savedSuspendOnErrorState = languageService.SuspendOnError();
                try {
                	languageService.SuspendOnError(true);
                	try {
	                    // Registered before Submit so that no event of this submit arrives while
	                    // no listener exists; startListening also marks status active, which
	                    // processEvents needs in order to act on events.
	                    listener.startListening(languageService);
	                    logHandlerRequestingLock("execute(async)", status, this, listener);
	                    // Holding this monitor across Submit and the whole wait lets only one
	                    // async submit at a time run on this handler. The wait inside
	                    // waitForCompletion releases it, which is what lets listener threads log
	                    // and notify.
	                    synchronized (this) {
	                    	logHandlerObtainedLock("execute(async)", status, this, listener);
	                        logSasStatmentToSubmit("execute(async)", sasStatementString, status, this, listener);
	                        languageService.Submit(sasStatementString);
	                        // Marked OK once Submit is accepted; StepError, GlobalstmtError or a
	                        // nonzero SubmitComplete can clear it during the wait.
	                        status.setSubmitOk(true);
	                        logStatementSubmitted("execute(async)", status, this, listener);
	                        waitForCompletion(languageService, status, this, listener);
	                        logHandlerReleasingLock("execute(async)", status, this, listener);
	                    }
	
                	} finally {
                        logFinallyStoppingListener("execute(async)", status, this, listener);
	                    // Unadvise runs even when the wait throws, so the service stops calling
	                    // back into a listener whose submit is over.
	                    listener.stopListening();
	                    logFinalValues("execute(async)", status, this, listener);
	                    logFinallyStoppedListener("execute(async)", status, this, listener);
	                }
                } finally {
                    // Restored only after the listener has been removed, so the setting covers
                    // every event of this submit.
                    languageService.SuspendOnError(savedSuspendOnErrorState);
                }
            }
        } finally {
            if (savedAsyncState != asyncState) {
                logRestoringLanguageServiceAsync("execute()", asyncState, savedAsyncState, status, this);
                languageService.Async(savedAsyncState); 
            }
        }
    }

    /**
     * Loops until a SubmitComplete has been handled and the event queue is empty, draining the
     * queue before every wait. The caller must hold the handler's monitor, because this method
     * calls wait on it and processEvents calls notifyAll on it. Status is left inactive however
     * the method exits.
     */
    private void waitForCompletion(ILanguageService languageService, 
    		Status status, SASSubmitHandler handler, LanguageEventsListener listener) throws InterruptedException, ExecutionException, GenericError {
        long maxSubmitMilliSeconds = getMaxSubmitMillisecs();
        long waitIntervalMilliSeconds = getIntervalMillisecs();
        // Example: a limit of 30000 gives 30 seconds, -1 turns the limit off, and 0 fails at the
        // first check made after any millisecond has passed.
        boolean useTimeout = (maxSubmitMilliSeconds >= 0L);
    	long startMillis = System.currentTimeMillis();
        logStartOfProcessing("waitForCompletion()", maxSubmitMilliSeconds, waitIntervalMilliSeconds, startMillis, status, handler, listener);
    	int i = 0;
    	// Makes sure the service is reset at most once per wait, however many error events arrive.
    	boolean hasBeenReset = false;
    	boolean finished = false;
        try {
            while (!finished) {
                ++i;
                // Each pass drains the queue first; the time check that follows still runs on a
                // pass whose drain just finished the submit.
                processEvents(status, handler, listener);
                logIterationOfProcessing("waitForCompletion()", i, status, handler, listener);
                try {
                    checkForExecutionTimeExceeded(useTimeout, startMillis, maxSubmitMilliSeconds, status, handler, listener); 
                    logWaitingForEvent("waitForCompletion()", status, handler, listener);
                    long startWait = System.currentTimeMillis();
                    // released by notifyAll() from listener thread
                    handler.wait(waitIntervalMilliSeconds);
                    logMessageAboutWaiting("waitForCompletion()", startWait, waitIntervalMilliSeconds, status, handler, listener);
                } finally {
                    // Computed in finally so it is also updated when the time check throws. The
                    // loop ends only after a SubmitComplete has been handled and nothing is left
                    // queued; for example, a drained SubmitComplete(0) with OK status ends the
                    // loop after that pass's wait.
                    finished = status.isSubmitFinished() && _events.isEmpty();
                    // The first time status is found failed, the service is cancelled and reset
                    // and one more pass is forced so events caused by the failure get drained.
                    // Example: SubmitComplete(4) sets finished and not OK, the reset runs, and the
                    // next pass ends the loop once the queue is empty.
                    if (!status.isSubmitOK() && !hasBeenReset) {
                        hasBeenReset = true;
                        finished = false; // not finished yet.
                        doReset(languageService);
                    }
                }
            }
        } catch (InterruptedException e) {
            // On interrupt the submit is marked inactive and failed, and any waiters are woken
            // before the interrupt is passed on.
            status.setActive(false);
            status.setSubmitOk(false);
            logHandlerInterruptedNotifyingLock("waitForCompletion()", status, handler, listener);
            handler.notifyAll();
            throw e;
        } finally {
            status.setActive(false);
        }
        logProcessingFinishedStatus("waitForCompletion()", status, handler, listener);
    }

    /**
     * Throws once the limit is in use and more than maxSubmitMilliSeconds have passed since
     * startMillis. The message carries the limit, the OK and finished flags and the event log.
     * Example: with start 1000 and limit 5000, a check at 6000 passes and one at 6001 throws.
     */
    private void checkForExecutionTimeExceeded(boolean useTimeout, long startMillis, 
            long maxSubmitMilliSeconds, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) throws ExecutionException {
        long tickMillis = System.currentTimeMillis();
        long elaspedMillis = (tickMillis - startMillis);
        if (useTimeout && (elaspedMillis > maxSubmitMilliSeconds)) {
            MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
                    "SASSubmitHandler.ExecutionTimeExceeded.fmt.txt",
                    (new Object[] { new Long(maxSubmitMilliSeconds), new Boolean(status.isSubmitOK()), new Boolean(status.isSubmitFinished()) })); 
            MessageFormatter message = Reason.getMessageFormatter(msg, status.getEventLog(), true);
            ExecutionException e = new ExecutionException(message);
            throw e;
        }
    }

    /**
     * Events queued by listener callbacks and removed only by processEvents. It belongs to the
     * handler, so every submit this handler runs shares it.
     */
    private ConcurrentLinkedQueue _events = new ConcurrentLinkedQueue();
    
    /** Encapsulates the current state of events */
    public class Status
    {
    	/**
    	 * Set true by startListening and false when waitForCompletion exits; processEvents ignores
    	 * events while it is false.
    	 */
    	private boolean _active = false;
        /**
         * execute sets it false before submitting and true once Submit is accepted; after that,
         * events can only lower it.
         */
        private boolean _submitOk = true;
        /**
         * One-way flag set by the first handled SubmitComplete; waitForCompletion uses it to
         * decide when to stop.
         */
        private boolean _submitFinished = false; 
        /**
         * One-way flag set by a GlobalstmtError event and reported among the final values.
         */
        private boolean _globalstmtError = false; 
        /**
         * Grows with the formatted messages the handler logs for this submit; timeout and failure
         * messages use it as detail.
         */
        private List _eventLog = Collections.synchronizedList(new ArrayList()); 

        private Status() {
            super();
        }

        private Status(boolean submitOk, boolean submitFinished) {
            _submitOk = submitOk;
            _submitFinished = submitFinished;
        }

        /**
         * Returns a read-only view of the live list rather than a copy, so messages added later
         * show through.
         */
        public synchronized List getEventLog() {
            return Collections.unmodifiableList(_eventLog);
        }

        private synchronized void addToEventLog(Object obj) {
            _eventLog.add(obj);   
        }

        public boolean isActive() {
            return _active;
        }

        private synchronized void setActive(boolean active) {
            _active = active;
        }

        public boolean isSubmitOK() {
            return _submitOk;
        }

        public boolean isSubmitFinished() {
            return _submitFinished;
        }

        public boolean isGlobalStmtError() {
            return _globalstmtError;
        }

        /**
         * Only the first call logs and sets the flag; later calls do nothing, so the change is
         * logged once.
         */
        private synchronized void setGlobalstmtErrored(SASSubmitHandler handler, LanguageEventsListener listener) {
            if (!_globalstmtError) {
                logStatusChanged(SASSubmitHandler.this.labelSubmitGlobalStmtError, _globalstmtError, true, this, handler, listener);
                _globalstmtError = true;
            }
        }

        /**
         * Only the first call logs and sets the flag, so repeated SubmitComplete events log just
         * one change.
         */
        private synchronized void setAsyncFinished(SASSubmitHandler handler, LanguageEventsListener listener) {
            if (!_submitFinished) {
                logStatusChanged(SASSubmitHandler.this.labelSubmitFinished, _submitFinished, true, this, handler, listener);
                _submitFinished = true;
            }
        }

        /**
         * Logs only when the value actually changes, then uses the plain setter. Example: true to
         * false is logged, false to false is silent.
         */
        private synchronized void setSubmitOk(boolean newSubmitOk, SASSubmitHandler handler, LanguageEventsListener listener) {
            if (_submitOk != newSubmitOk) {
                logStatusChanged(SASSubmitHandler.this.labelSubmitOk, _submitOk, newSubmitOk, this, handler, listener);
                setSubmitOk(newSubmitOk);
            }
        }

        /**
         * Plain setter with no logging, used by execute and waitForCompletion.
         */
        private synchronized void setSubmitOk(boolean newSubmitOk) {
            _submitOk = newSubmitOk;
        }

    }  
    

    /**
     * Event listener for language service events.
     */
    class LanguageEventsListener extends _ILanguageEvents_1_1ImplBase {
        /**
         * Status of the submit this listener was created for; every trace message reads its active
         * flag.
         */
        private Status _status = null;
        /**
         * Connection point found on the language service; stopListening needs it again for
         * Unadvise.
         */
        private ConnectionPoint _cp;
        /**
         * Null until startListening. Advise writes the registration handle into it, and the
         * message helpers show that handle as the listener number.
         */
        private IntHolder _handleHolder;
        private SASSubmitHandler _handler = null;
        
        public LanguageEventsListener(SASSubmitHandler handler, Status status)
        {
            _handler = handler;
            _status = status;
        }
        

        /**
         * @return Returns the _handleHolder.
         */
        public IntHolder getHandleHolder()
        {
            return _handleHolder;
        }


        public ConnectionPoint getConnectionPoint()
        {
            return _cp;
        }


        /**
         * Entry point for every incoming request. The request is logged with its operation name
         * before the base class dispatches it to one of the callbacks below.
         */
        public void invoke(ServerRequest _request)
        {
            logReceivedEvent(_request, _status, _handler, this);
            super.invoke(_request);
        }

        /**
         * Each callback only wraps its arguments in an Event and queues it; all status decisions
         * are made later on the submitting thread.
         */
        public void ProcStart(String procname)
        {
            addEvent(new EventProcStart(procname));
        }

        public void SubmitComplete(int sasrc)
        {
            // The SAS return code travels inside the event; processEvents turns a nonzero value
            // into failure.
            addEvent(new EventSubmitComplete(sasrc));
        }

        public void ProcComplete(String procname)
        {
            addEvent(new EventProcComplete(procname));
        }

        public void DatastepStart()
        {
            addEvent(new EventDatastepStart());
        }

        public void DatastepComplete()
        {
            addEvent(new EventDatastepComplete());
        }

        public void StepError() {
            addEvent(new EventStepError());            
        }

        public void GlobalstmtComplete(String stmt) {
            addEvent(new EventGlobalstmtComplete(stmt));            
        }

        public void GlobalstmtError(String stmt) {
            addEvent(new EventGlobalstmtError(stmt));            
        }

        /**
         * Synchronized on the listener, so concurrent callbacks enqueue one at a time; the
         * handler's addEvent then blocks in logging until it can take the handler monitor.
         */
        public synchronized void addEvent(Event event) {
            _handler.addEvent(event, _status, _handler, this);
        }

        /* *******    Support for starting and stopping event _listener ********** */

        void startListening(ILanguageService sasLanguage)
        {
            // Marks status active and registers this object with Advise. The handle written into
            // _handleHolder is what stopListening later needs, so this must run before
            // stopListening.
            _cp = getConnectionPoint(sasLanguage);
            logConnectionPoint("startListening()", _status, _handler, this);
            _handleHolder = new IntHolder();
            logStartingListener("startListening()", _status, _handler, this);
            _status.setActive(true);
            _cp.Advise(this, _handleHolder);
            logListenerStarted("startListening()", _status, _handler, this);
        }

        private ConnectionPoint getConnectionPoint(ILanguageService sasLanguage)
        {
            // Finds the connection point for the language events interface by its id, through the
            // container interface narrowed from the language service; the result comes back
            // through the holder.
            CP_ID cpid = CP_IDConverter.stringToCP_ID(ILanguageEvents_1_1Helper.id()); 
            ConnectionPointContainer cpContainer = ConnectionPointContainerHelper.narrow(sasLanguage);
            ConnectionPointHolder cpHolder = new ConnectionPointHolder();
            cpContainer.FindConnectionPoint(cpid, cpHolder);
            ConnectionPoint  cp = cpHolder.value;
            return cp; 
        }

        /**
         * Precondition: startListening has run, since both the handle and the connection point it
         * stored are used here.
         */
        void stopListening()
        {
            int handle = _handleHolder.value;
            logStoppingListener("stopListening()", _status, _handler, this);
            _cp.Unadvise(handle);
            logListenerStopped("stopListening()", _status, _handler, this);
        }
    }
    
    /** Encapsulates a single language service event */
    private abstract class Event {
        /**
         * Each subclass gives its resource key and message arguments; getText renders the result
         * as plain text.
         */
        public abstract MessageFormatter getMessageFormatter();
        
        public String getText() {
            return getMessageFormatter().toString();
        }
    }
    
    private final class EventSubmitComplete extends Event {
        /**
         * SAS return code; processEvents keeps the submit OK only when this is 0.
         */
        int _sasrc;

        EventSubmitComplete(int sasrc) {
            super();
            _sasrc = sasrc;
        }

        int getSasrc() {
            return _sasrc;
        }

        public MessageFormatter getMessageFormatter()
        {
            return IQDataServicesResourceBundle.getMessageFormatter(
                    "SASSubmitInstruction.EVENT_SUBMITCOMPLETE.fmt.txt",
                    (new Object[] { Integer.valueOf(_sasrc)   }));
        }
    }
    
    private final class EventGlobalstmtComplete extends Event {
        /**
         * Statement text reported by the service; it is the only argument of the message.
         */
        String _stmt;

        EventGlobalstmtComplete(String stmt) {
            super();
            _stmt = stmt;
        }

        String getStmt() {
            return _stmt;
        }

        public MessageFormatter getMessageFormatter()
        {
            return IQDataServicesResourceBundle.getMessageFormatter(
                    "SASSubmitInstruction.EVENT_GLOBALSTMTCOMPLETE.fmt.txt",
                    (new Object[] { _stmt   }));
        }
    }

    private final class EventGlobalstmtError extends Event {
        /**
         * Statement text reported with the error; it is the only argument of the message.
         */
        String _stmt;

        EventGlobalstmtError(String stmt) {
            super();
            _stmt = stmt;
        }

        String getStmt() {
            return _stmt;
        }

        public MessageFormatter getMessageFormatter()
        {
            return IQDataServicesResourceBundle.getMessageFormatter(
                    "SASSubmitInstruction.EVENT_GLOBALSTMTERROR.fmt.txt",
                    (new Object[] { _stmt   }));
        }
    }

    private final class EventProcStart extends Event {
        /**
         * Procedure name reported by the service, the only message argument.
         */
        String _procname;

        EventProcStart(String procname) {
            super();
            _procname = procname;
        }

        String getProcname() {
            return _procname;
        }

        public MessageFormatter getMessageFormatter()
        {
            return IQDataServicesResourceBundle.getMessageFormatter(
                    "SASSubmitInstruction.EVENT_PROCSTART.fmt.txt",
                    (new Object[] { _procname   }));
        }
    }
    
    private final class EventProcComplete extends Event {
        String _procname;

        EventProcComplete(String procname) {
            super();
            _procname = procname;
        }

        String getProcname() {
            return _procname;
        }

        public MessageFormatter getMessageFormatter()
        {
            return IQDataServicesResourceBundle.getMessageFormatter(
                    "SASSubmitInstruction.EVENT_PROCCOMPLETE.fmt.txt",
                    (new Object[] { _procname   }));
        }
    }

    private final class EventDatastepStart extends Event {
        /**
         * No arguments, so the message is the resource text alone.
         */
        public MessageFormatter getMessageFormatter()
        {
            return IQDataServicesResourceBundle.getMessageFormatter(
                    "SASSubmitInstruction.EVENT_DATASTEPSTART.fmt.txt",
                    new Object[]{});
        }
    }
    
    private final class EventDatastepComplete extends Event {
        public MessageFormatter getMessageFormatter()
        {
            return IQDataServicesResourceBundle.getMessageFormatter(
                    "SASSubmitInstruction.EVENT_DATASTEPCOMPLETE.fmt.txt",
                    new Object[]{});
        }
    }

    private final class EventStepError extends Event {
        public MessageFormatter getMessageFormatter()
        {
            return IQDataServicesResourceBundle.getMessageFormatter(
                    "SASSubmitInstruction.EVENT_STEPERROR.fmt.txt",
                    new Object[]{});
        }
    }

    /**
     * Argument order: listener handle or "-", active as 1/0, the label of what changed, then old
     * and new values as 1/0. Example: handle 7, active, submit-OK going from true to false gives
     * 7, 1, label, 1, 0.
     */
    private MessageFormatter getStatusChangeMessage(String format, Object whatChanged, boolean oldValue, boolean newValue, Status status, 
            SASSubmitHandler handler, LanguageEventsListener listener) {
        Integer isActive = status.isActive() ? Integer.valueOf(1) : Integer.valueOf(0);
        IntHolder handleHolder = listener.getHandleHolder();
        // "-" stands for the listener before startListening has created the holder.
        Object listenerValue = (handleHolder == null) ? (Object)"-" : (Object)Integer.valueOf(handleHolder.value);
        Integer oldAsNumber = oldValue ? Integer.valueOf(1) : Integer.valueOf(0);
        Integer newAsNumber = newValue ? Integer.valueOf(1) : Integer.valueOf(0);
        MessageFormatter messageFormatter = IQDataServicesResourceBundle.getMessageFormatter(
                format,
                (new Object[]{ listenerValue, isActive, whatChanged, oldAsNumber, newAsNumber }));  // unused arg is handler
        return messageFormatter;
    }
    
    /**
     * Same leading arguments as the status-change message, followed by the label and one value as
     * 1/0.
     */
    private MessageFormatter getFinalValueMessage(String format, Object what, boolean value, Status status, 
            SASSubmitHandler handler, LanguageEventsListener listener) {
        Integer isActive = status.isActive() ? Integer.valueOf(1) : Integer.valueOf(0);
        IntHolder handleHolder = listener.getHandleHolder();
        Object listenerValue = (handleHolder == null) ? (Object)"-" : (Object)Integer.valueOf(handleHolder.value);
        Integer valueAsNumber = value ? Integer.valueOf(1) : Integer.valueOf(0);
        MessageFormatter messageFormatter = IQDataServicesResourceBundle.getMessageFormatter(
                format,
                (new Object[]{ listenerValue, isActive, what, valueAsNumber }));  // unused arg is handler
        return messageFormatter;
    }

    /**
     * The third argument is the request's operation name, or null when there is no request.
     */
    private MessageFormatter getRequestMessage(String format, ServerRequest request, 
            Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        Integer isActive = status.isActive() ? Integer.valueOf(1) : Integer.valueOf(0);
        IntHolder handleHolder = listener.getHandleHolder();
        Object listenerValue = (handleHolder == null) ? (Object)"-" : (Object)Integer.valueOf(handleHolder.value);
        MessageFormatter messageFormatter = IQDataServicesResourceBundle.getMessageFormatter(
                format,
                (new Object[]{ listenerValue, isActive, (request == null) ? null : request.operation()  }));  // unused arg is handler
        return messageFormatter;
    }

    /**
     * The third argument is the event's own message, so the trace line nests the event text.
     */
    private MessageFormatter getEventMessage(String format, Event event, 
            Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        Integer isActive = status.isActive() ? Integer.valueOf(1) : Integer.valueOf(0);
        IntHolder handleHolder = listener.getHandleHolder();
        Object listenerValue = (handleHolder == null) ? (Object)"-" : (Object)Integer.valueOf(handleHolder.value);
        MessageFormatter messageFormatter = IQDataServicesResourceBundle.getMessageFormatter(
                format,
                (new Object[]{ listenerValue, isActive, (event == null) ? null : event.getMessageFormatter()  }));  // unused arg is handler
        return messageFormatter;
    }
    
    /**
     * Resource keys for the trace messages built by the helper methods below.
     */
    private static final String HANDLER_CONNECTIONPOINT = "SASSubmitInstruction.HANDLER_CONNECTIONPOINT.fmt.txt";
    private static final String HANDLER_STARTINGLISTENER = "SASSubmitInstruction.HANDLER_STARTINGLISTENER.fmt.txt";
    private static final String HANDLER_LISTENERSTARTED = "SASSubmitInstruction.HANDLER_LISTENERSTARTED.fmt.txt";
    private static final String HANDLER_SUBMITTEDSTATEMENT = "SASSubmitInstruction.HANDLER_SUBMITTEDSTATEMENT.fmt.txt";
    private static final String STATUS_CHANGED = "SASSubmitInstruction.STATUS_CHANGED.fmt.txt";
    private static final String HANDLER_FINISHED_EVENT = "SASSubmitInstruction.HANDLER_FINISHED_EVENT.fmt.txt";
    private static final String HANDLER_PROCESSING_EVENT = "SASSubmitInstruction.HANDLER_PROCESSING_EVENT.fmt.txt";
    private static final String HANDLER_UNKNOWN_EVENT = "SASSubmitInstruction.HANDLER_UNKNOWN_EVENT.fmt.txt";
    private static final String HANDLER_ENCOUNTERED_EXCEPTION = "SASSubmitInstruction.HANDLER_ENCOUNTERED_EXCEPTION.fmt.txt"; 
    private static final String HANDLER_EXCEPTION_TEXT = "SASSubmitInstruction.HANDLER_EXCEPTION_TEXT.fmt.txt";
    private static final String HANDLER_CAUSED_BY_TEXT = "SASSubmitInstruction.HANDLER_CAUSED_BY_TEXT.fmt.txt";
    private static final String HANDLER_STOPPINGLISTENER = "SASSubmitInstruction.HANDLER_STOPPINGLISTENER.fmt.txt";
    private static final String HANDLER_LISTENERSTOPPED = "SASSubmitInstruction.HANDLER_LISTENERSTOPPED.fmt.txt";
    private static final String HANDLER_FINALVALUE = "SASSubmitInstruction.HANDLER_FINALVALUE.fmt.txt"; 
    private static final String HANDLER_IGNORED_EVENT_AND_AFTER_OK = "SASSubmitInstruction.HANDLER_IGNORED_EVENT_AND_AFTER_OK.fmt.txt"; 
    private static final String HANDLER_IGNORED_EVENT_AND_AFTER_ERROR = "SASSubmitInstruction.HANDLER_IGNORED_EVENT_AND_AFTER_ERROR.fmt.txt"; 

    private static final String LISTENER_RECV_EVENT = "SASSubmitInstruction.LISTENER_RECV_EVENT.fmt.txt";
    private static final String LISTENER_QUEUED_EVENT = "SASSubmitInstruction.LISTENER_QUEUED_EVENT.fmt.txt";

    /**
     * The log methods synchronize on the handler, so a listener thread calling them waits while
     * the submitting thread holds the monitor outside of wait.
     */
    private synchronized void logReceivedEvent(ServerRequest request, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getRequestMessage(LISTENER_RECV_EVENT, request, status, handler, listener);
        if (Logger.isDebugEnabled(listener)) {
            Logger.debug(addDebugInfo(message, request, handler, listener), listener);
        }
        status.addToEventLog(message);
    }

    private synchronized void logQueuedEvent(Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getEventMessage(LISTENER_QUEUED_EVENT, event, status, handler, listener);
        if (Logger.isDebugEnabled(listener)) {
            Logger.debug(addDebugInfo(message, event, handler, listener), listener);
        }
        status.addToEventLog(message);
    }

    /**
     * Logs once, against the first of status, listener and handler that has debug enabled; the
     * message is added to the event log either way.
     */
    private synchronized void logStatusChanged(MessageFormatter whatChanged, 
            boolean oldValue, boolean newValue, 
            Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getStatusChangeMessage(STATUS_CHANGED, whatChanged, oldValue, newValue, status, handler, listener);
        // log against the first object that is debug enabled
        if (Logger.isDebugEnabled(status)) {
            Logger.debug(addDebugInfo(message, handler, listener), status);
        } else if (Logger.isDebugEnabled(listener)) {
            Logger.debug(addDebugInfo(message, handler, listener), listener);
        } else if (Logger.isDebugEnabled(handler)) {
            Logger.debug(addDebugInfo(message, handler, listener), handler);
        }
        status.addToEventLog(message);
    }

    private synchronized void logConnectionPoint(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getWhereMessage(HANDLER_CONNECTIONPOINT, status, handler, listener);
        if (Logger.isDebugEnabled(listener)) {
            Logger.debug(addDebugInfo(message, where, handler, listener), listener);
        }
        status.addToEventLog(message);
    }

    private synchronized void logStartingListener(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getWhereMessage(HANDLER_STARTINGLISTENER, status, handler, listener);
        if (Logger.isDebugEnabled(listener)) {
            Logger.debug(addDebugInfo(message, where, handler, listener), listener);
        }
        status.addToEventLog(message);
    }

    private synchronized void logListenerStarted(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getWhereMessage(HANDLER_LISTENERSTARTED, status, handler, listener);
        if (Logger.isDebugEnabled(listener)) {
            Logger.debug(addDebugInfo(message, where, handler, listener), listener);
        }
        status.addToEventLog(message);
    }

    private synchronized void logStatementSubmitted(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getWhereMessage(HANDLER_SUBMITTEDSTATEMENT, status, handler, listener);
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(addDebugInfo(message, where, handler, listener), handler);
        }
        status.addToEventLog(message);
    }

    private synchronized void logProcessingEvent(Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getEventMessage(HANDLER_PROCESSING_EVENT, event, status, handler, listener);
        if (Logger.isDebugEnabled(listener)) {
            Logger.debug(addDebugInfo(message, handler, listener), listener);
        }
        status.addToEventLog(message);
    }
    
    private synchronized void logUnknownEventType(Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getEventMessage(HANDLER_UNKNOWN_EVENT, event, status, handler, listener);
        if (Logger.isDebugEnabled(listener)) {
            Logger.debug(addDebugInfo(message, handler, listener), listener);
        }
        status.addToEventLog(message);
    }

    private synchronized void logFinishedEvent(Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getEventMessage(HANDLER_FINISHED_EVENT, event, status, handler, listener);
        if (Logger.isDebugEnabled(listener)) {
            Logger.debug(addDebugInfo(message, handler, listener), listener);
        }
        status.addToEventLog(message);
    }


    /**
     * Used for events drained while status is inactive. The wording depends on whether the submit
     * is still OK. After an OK submit, SubmitComplete, StepError and GlobalstmtError are logged as
     * warnings and all other events as debug; after a failure every ignored event is debug.
     */
    private synchronized void logIgnoringEvent(String where, Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = null;
        boolean afterOk = status.isSubmitOK();
        if (afterOk) {
            message = getEventMessage(HANDLER_IGNORED_EVENT_AND_AFTER_OK, event, status, handler, listener);
            // ignored completion and error events are logged as warnings, all others as debug
            boolean isImportantOperation = (event instanceof EventSubmitComplete) || (event instanceof EventStepError) 
                || (event instanceof EventGlobalstmtError);
            if (isImportantOperation) {
                if (Logger.isEnabled(listener, 30000)) {
                    Logger.warn(addDebugInfo(message, event, handler, listener), listener);
                }
            } else if (Logger.isDebugEnabled(listener)) {
                Logger.debug(addDebugInfo(message, event, handler, listener), listener);
            }
        } else {
            message = getEventMessage(HANDLER_IGNORED_EVENT_AND_AFTER_ERROR, event, status, handler, listener);
            if (Logger.isDebugEnabled(listener)) {
                Logger.debug(addDebugInfo(message, event, handler, listener), listener);
            }
        }
        status.addToEventLog(message);
    }

    /**
     * Logs at error level with no level check, then adds the message, the exception text and, when
     * it differs from the exception, the root cause to the event log.
     */
    private synchronized void logExceptionDuringEvent(Event event, RuntimeException e, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        Integer isActive = status.isActive() ? Integer.valueOf(1) : Integer.valueOf(0);
        IntHolder handleHolder = listener.getHandleHolder();
        Object listenerValue = (handleHolder == null) ? (Object)"-" : (Object)Integer.valueOf(handleHolder.value);
        ConnectionPoint connectionPoint = listener.getConnectionPoint();
        MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter(HANDLER_ENCOUNTERED_EXCEPTION, (new Object[]{
                listenerValue, isActive, event.getText(), event, handleHolder, connectionPoint, handler
            }));
        Logger.error(message.toString(), listener, e); // Always log errors.
        status.addToEventLog(message);
        status.addToEventLog(IQDataServicesResourceBundle.getMessageFormatter(HANDLER_EXCEPTION_TEXT, (new Object[]{
                listenerValue, isActive, e
            })));
        Throwable rootCause = ChainedException.getRootException(e);
        if ((rootCause != null) && (rootCause != e)) {
            status.addToEventLog(IQDataServicesResourceBundle.getMessageFormatter(HANDLER_CAUSED_BY_TEXT, (new Object[]{
                    listenerValue, isActive, rootCause
                })));
        }
    }

    private synchronized void logStoppingListener(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getWhereMessage(HANDLER_STOPPINGLISTENER, status, handler, listener);
        if (Logger.isDebugEnabled(listener)) {
            Logger.debug(addDebugInfo(message, where, handler, listener), listener);
        }
        status.addToEventLog(message);
    }

    /**
     * Only writes a debug line; the event log is not touched here.
     */
    private synchronized void logListenerStopped(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        MessageFormatter message = getWhereMessage(HANDLER_LISTENERSTOPPED, status, handler, listener);
        if (Logger.isDebugEnabled(listener)) {
            Logger.debug(addDebugInfo(message, where, handler, listener), listener);
        }
    }
    
    /**
     * Adds the three end-of-submit flags to the event log, and logs them at debug against the
     * first of handler, listener and status that has debug enabled.
     */
    private synchronized void logFinalValues(String where, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        boolean isSubmitOK = status.isSubmitOK();
        boolean isFinished = status.isSubmitFinished();
        boolean isGlobalError = status.isGlobalStmtError();
        MessageFormatter messageSubmitOk = getFinalValueMessage(HANDLER_FINALVALUE, labelSubmitOk, isSubmitOK, status, handler, listener);
        MessageFormatter messageFinished = getFinalValueMessage(HANDLER_FINALVALUE, labelSubmitFinished, isFinished, status, handler, listener);
        MessageFormatter messageGlobalError = getFinalValueMessage(HANDLER_FINALVALUE, labelSubmitGlobalStmtError, isGlobalError, status, handler, listener);
        Object hint = null;
        if (Logger.isDebugEnabled(handler)) {
            hint = handler;
        } else if (Logger.isDebugEnabled(listener)) {
            hint = listener;
        } else if (Logger.isDebugEnabled(status)) {
            hint = status;
        }
        if (hint != null) {
            Logger.debug(addDebugInfo(messageSubmitOk, where, handler, listener), hint);
            Logger.debug(addDebugInfo(messageFinished, where, handler, listener), hint);
            Logger.debug(addDebugInfo(messageGlobalError, where, handler, listener), hint);
        }
        status.addToEventLog(messageSubmitOk);
        status.addToEventLog(messageFinished);
        status.addToEventLog(messageGlobalError);
    }
    
    /**
     * The debug suffix variants share one shape: the message, then the handle holder, connection
     * point and handler in parentheses; this one also names the request.
     */
    private String addDebugInfo(MessageFormatter message, ServerRequest request, 
            SASSubmitHandler handler, LanguageEventsListener listener) {
        IntHolder handleHolder = listener.getHandleHolder();
        ConnectionPoint connectionPoint = listener.getConnectionPoint();
        StringBuffer buffer = new StringBuffer(message.toString());
        buffer.append(" (")
            .append("request=").append(request)
            .append(", handleHolder=").append(handleHolder)
            .append(", cp=").append(connectionPoint)
            .append(", handler=").append(handler)
            .append(")");
        return buffer.toString();
    }
    
    private String addDebugInfo(MessageFormatter message, Event event, 
            SASSubmitHandler handler, LanguageEventsListener listener) {
        IntHolder handleHolder = listener.getHandleHolder();
        ConnectionPoint connectionPoint = listener.getConnectionPoint();
        StringBuffer buffer = new StringBuffer(message.toString());
        buffer.append(" (")
            .append("event=").append(event)
            .append(", handleHolder=").append(handleHolder)
            .append(", cp=").append(connectionPoint)
            .append(", handler=").append(handler)
            .append(")");
        return buffer.toString();
    }
    
    /**
     * Message for the location-style trace keys, whose only arguments are the listener handle and
     * the active flag.
     */
    private MessageFormatter getWhereMessage(String format, Status status, 
            SASSubmitHandler handler, LanguageEventsListener listener) {
        Integer isActive = status.isActive() ? Integer.valueOf(1) : Integer.valueOf(0);
        IntHolder handleHolder = listener.getHandleHolder();
        Object listenerValue = (handleHolder == null) ? (Object)"-" : (Object)Integer.valueOf(handleHolder.value);
        MessageFormatter messageFormatter = IQDataServicesResourceBundle.getMessageFormatter(
                format,
                (new Object[]{ listenerValue, isActive })); 
        return messageFormatter;
    }
    
    /**
     * This variant puts the calling method first, giving "startListening(): message
     * (handleHolder=..., cp=..., handler=...)".
     */
    private String addDebugInfo(MessageFormatter message, String where, 
            SASSubmitHandler handler, LanguageEventsListener listener) {
        IntHolder handleHolder = listener.getHandleHolder();
        ConnectionPoint connectionPoint = listener.getConnectionPoint();
        StringBuffer buffer = new StringBuffer(where);
        buffer.append(": ")
            .append(message)
            .append(" (")
            .append("handleHolder=").append(handleHolder)
            .append(", cp=").append(connectionPoint)
            .append(", handler=").append(handler)
            .append(")");
        return buffer.toString();
    }

    private String addDebugInfo(MessageFormatter message, 
            SASSubmitHandler handler, LanguageEventsListener listener) {
        IntHolder handleHolder = listener.getHandleHolder();
        ConnectionPoint connectionPoint = listener.getConnectionPoint();
        StringBuffer buffer = new StringBuffer(message.toString());
        buffer.append(" (")
            .append("handleHolder=").append(handleHolder)
            .append(", cp=").append(connectionPoint)
            .append(", handler=").append(handler)
            .append(")");
        return buffer.toString();
    }
    
    /**
     * The full exception goes to debug; the error log receives only the root cause with the
     * generic message.
     */
    private void logExecutionException(String where, Exception e, Throwable e2, String msg,
            Status status, SASSubmitHandler handler) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(
                    where + ": ==== Exception Submitting SAS Statements ====", handler, e);
        }
        Logger.error(msg, this, e2);
    }

    private void logLanguageServiceContinue(String where, SASSubmitHandler handler) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": Continue...", handler);
        }
    }

    private void logLanguageServiceReset(String where, SASSubmitHandler handler) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": Reset...", handler);
        }
    }

    private void logLanguageServiceCancel(String where, SASSubmitHandler handler) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": Cancel...", handler);
        }
    }

    /**
     * Reports the final OK flag at the end of the context-level execute, after any failure
     * handling.
     */
    private void logExecutionCompleteStatus(String where, Status status, SASSubmitHandler handler) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": Summit OK = " + status.isSubmitOK(), handler);
        }
    }
    
    private void logExecutionFailure(String where, ExecutionContext context, String sasStatementString, Status status,
            SASSubmitHandler handler) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": An error occurred while attempting to submit statements to SAS.  " +
                        "SAS Statement: " + sasStatementString + "\n" +
                        context.getSASLog(),
                    handler);
        }
    }

    /**
     * Elapsed time is measured only when performance logging is on, against the start time
     * returned by logExecutionStarting.
     */
    private void logExecutionComplete(String where, Status status, SASSubmitHandler handler, long start) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": ==== Submit complete" + " (_submitOk=" + status.isSubmitOK() + ") ====",
                    handler);
        }
        if (ExtraLoggingContexts._debugLogDataServerPerformance)
        {
            long end = System.currentTimeMillis();
            ExtraLoggingContexts.debugLogDataServerPerformance(
                    "< done (" + (end-start) + "ms)");
        }
    }

    /**
     * Returns the start time for the performance log, or 0 when that log is off.
     */
    private long logExecutionStarting(String where, String sasStatementString, 
            boolean aSyncState, boolean readSASLog,
            Status status, SASSubmitHandler handler) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": ==== Submitting SAS Statements" + " (aSync=" + aSyncState + ", readLogAfter="
                    + readSASLog + ") ====", handler);
            Logger.debug(sasStatementString, handler);
        }
        long startTime = 0L;
        if (ExtraLoggingContexts._debugLogDataServerPerformance) {
            ExtraLoggingContexts.debugLogDataServerPerformance("> "
                    + "Submitting relational SAS code.  " + "(aSync=" + aSyncState + ", readLogAfter="
                    + readSASLog + ") "+" code=" + sasStatementString);
            startTime = System.currentTimeMillis();
        }
        return startTime;
    }
    
    private void logChangingLanguageServiceSyncState(String where, 
            boolean asyncState, boolean savedAsyncState,
            Status status, SASSubmitHandler handler) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": <start>" + " ASYNC = " + asyncState + "(will restore ASYNC to "
                    + savedAsyncState + ")", handler);
        }
    }
    
    private void logRestoringLanguageServiceAsync(String where, 
            boolean asyncState, boolean savedAsyncState,
            Status status, SASSubmitHandler handler) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": <end>" + " ASYNC = " + asyncState + "(restoring ASYNC to " + savedAsyncState
                    + ")", handler);
        }
    }
    
    private void logFinallyStoppingListener(String where, Status status, SASSubmitHandler handler, 
        LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": finally{} - stop listening", handler);
        }
    }


    private void logFinallyStoppedListener(String where, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
            if (Logger.isDebugEnabled(handler)) {
                Logger.debug(where + ": finally{} - stopped listening", handler);
            }
        }

    private void logSasStatmentToSubmit(String where, String sasStatementString, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(handler)) {
            // The statement is printed in brackets with its length, so leading and trailing blanks
            // stay visible in the debug log.
            int len = sasStatementString.length();
            Logger.debug("----------------------------------------------------------", handler);
            Logger.debug("[" + sasStatementString + "] len=" + len, handler);
        }
    }

    private void logLockingObject(String where, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": lock event processing and handling on " + handler, handler);
        }
    }

    private void logUsingAsynchronous(String where, Status status, SASSubmitHandler handler) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": asynchronous submit being used", handler);
        }
    }

    private void logUsingSynchronous(String where, Status status, SASSubmitHandler handler) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": synchronous submit being used", handler);
        }
    }

    private void logProcessingFinishedStatus(String where, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (status.isSubmitFinished()) {
            if (Logger.isDebugEnabled(handler)) {
                Logger.debug(
                        where + ": Submit looks finished (_submitOk=" + status.isSubmitOK() + ")", handler);
            }
        } else {
            if (Logger.isDebugEnabled(handler)) {
                Logger.debug(
                        where + ": Submit does not look finished (_submitOk=" + status.isSubmitOK() + ")", handler);
            }
        }
    }

    private void logWaitingForEvent(String where, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(where + ": suspending lock on " + handler + " to wait for an event...", handler);
        }
    }

    private void logIterationOfProcessing(String where, int i, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        // Logged once per pass, so it is also gated on the verbose-logging property.
        if (Logger.isDebugEnabled(handler) && IQSystemProperties.isVerboseLoggingEnabled()) {
            Logger.debug(
                    where + ": Listener state after iteration=" + i + ", _submitOk=" + status.isSubmitOK()
                            + ", _submitFinished=" + status.isSubmitFinished(), handler);
        }
    }

    private void logStartOfProcessing(String where, long maxSubmitMilliSeconds, long waitIntervalMilliSeconds, long startMillis, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(handler)) {
            Logger.debug(
                    where + ": timeout interval=" + waitIntervalMilliSeconds + " ms, maxWait="
                            + maxSubmitMilliSeconds + " ms, startMillis=" + startMillis + " ms", handler);
        }
    }

    /**
     * Guesses whether the wait ended through a notify or through its timeout from the time waited:
     * at least 10 ms less than the interval counts as a notify. Example: with an interval of 50,
     * waking after 12 ms is a notify, and waking after 45 ms is treated as a timeout.
     */
    private long logMessageAboutWaiting(String where, long startWait, long waitIntervalMilliSeconds, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(this)) {
            Logger.debug(where + ":regained lock on " + handler + " after waiting on an event.", this);
        }
        long waited = System.currentTimeMillis() - startWait;
        if (waited <= (waitIntervalMilliSeconds - 10L)) {
            if (Logger.isDebugEnabled(handler)) {
                Logger.debug(where + ":awoke to a notify after " + waited + "ms (timeout="
                        + waitIntervalMilliSeconds + "ms)", handler);
            }
        } else {
            if (Logger.isDebugEnabled(handler)) {
                Logger.debug(where + ":timed out while waiting for event (timeout=" + waitIntervalMilliSeconds
                        + "ms)", handler);
            }
        }
        return waited;
    }

    /**
     * Formats with MessageFormat directly instead of the resource bundle; the arguments are
     * listener handle, active as 1/0, location and lock object.
     */
    private String getLockMessage(String msgFormat, String lockLocation, Object lockObject, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        Integer isActive = status.isActive() ? Integer.valueOf(1) : Integer.valueOf(0);
        IntHolder handleHolder = listener.getHandleHolder();
        Object listenerValue = (handleHolder == null) ? (Object)"-" : (Object)Integer.valueOf(handleHolder.value);
        return MessageFormat.format(msgFormat, listenerValue, isActive, lockLocation, lockObject);
    }

    // internal lock logging messages
    private static final String HANDLER_REQUESTING_HANDLER_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - Requesting lock on {3} to start processing events...";
    /**
     * In these patterns {1,choice,0#(inactive)|1#} prints "(inactive)" for 0 and nothing for 1, so
     * handle 7 while active gives "Handler #7: ...".
     */
    private static final String HANDLER_OBTAINED_HANDLER_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - Obtained lock on {3} to start processing events.";
    private static final String HANDLER_NOTIFYING_THREADS_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - After processing event, notify all threads waiting on lock {3}.";
    private static final String HANDLER_INTERRUPTED_NOTIFYING_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - After handler interrupted, notify all threads waiting on lock {3}.";
    private static final String HANDLER_RELEASING_HANDLER_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - After finished processing events, releasing lock on {3}.";
    private static final String LISTENER_REQUESTING_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - Requesting lock on {3} to process request...";
    private static final String LISTENER_OBTAINED_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - Obtained lock on {3} to process request.";
    private static final String LISTENER_NOTIFYING_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - After processing of request, notify all threads waiting on lock {3}.";
    private static final String LISTENER_RELEASING_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - After processing of request, release lock on {3}.";
    
    /**
     * The lock trace methods build the message only when debug is enabled for the logging object.
     */
    private synchronized void logHandlerRequestingLock(String lockLocation, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(handler)) {
            final String message = getLockMessage(HANDLER_REQUESTING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
            Logger.debug(message, handler);
        }
    }

    private synchronized void logHandlerObtainedLock(String lockLocation, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(handler)) {
            final String message = getLockMessage(HANDLER_OBTAINED_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
            Logger.debug(message, handler);
        }
    }

    private synchronized void logHandlerInterruptedNotifyingLock(String lockLocation, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(handler)) {
            final String message = getLockMessage(HANDLER_INTERRUPTED_NOTIFYING_LOCK, lockLocation, handler, status, handler, listener);
            Logger.debug(message, handler);
        }
    }

    private synchronized void logHandlerNotifyingLock(String lockLocation, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(handler)) {
            final String message = getLockMessage(HANDLER_NOTIFYING_THREADS_LOCK, lockLocation, handler, status, handler, listener);
            Logger.debug(message, handler);
        }
    }

    private synchronized void logHandlerReleasingLock(String lockLocation, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(handler)) {
            final String message = getLockMessage(HANDLER_RELEASING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
            Logger.debug(message, handler);
        }
    }

    private synchronized void logListenerRequestingLock(String lockLocation, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(listener)) {
            final String message = getLockMessage(LISTENER_REQUESTING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
            Logger.debug(message, listener);
        }
    }

    private synchronized void logListenerObtainedLock(String lockLocation, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(listener)) {
            final String message = getLockMessage(LISTENER_OBTAINED_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
            Logger.debug(message, listener);
        }
    }

    private synchronized void logListenerNotifyingLock(String lockLocation, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(listener)) {
            final String message = getLockMessage(LISTENER_NOTIFYING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
            Logger.debug(message, listener);
        }
    }

    private synchronized void logListenerReleasingLock(String lockLocation, Status status, SASSubmitHandler handler, 
            LanguageEventsListener listener) {
        if (Logger.isDebugEnabled(listener)) {
            final String message = getLockMessage(LISTENER_RELEASING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
            Logger.debug(message, listener);
        }
    }

    /**
     * Called from listener threads. The event is queued first, with no lock held, and the handler
     * monitor is taken only to call notifyAll, which wakes the submitting thread from its wait.
     * ConcurrentLinkedQueue.add always returns true, so this does too.
     */
    public boolean addEvent(Event event, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        final boolean added = _events.add(event);
        logQueuedEvent(event, status, handler, listener);
        logListenerRequestingLock("addEvent()", status, handler, listener);
        synchronized (this) {
        	logListenerObtainedLock("addEvent()", status, handler, listener);
            logListenerNotifyingLock("addEvent()", status, handler, listener);
            notifyAll();
            logListenerReleasingLock("addEvent()", status, handler, listener);
        }
        return added;
    }

    /**
     * Drains every queued event on the submitting thread. The caller must hold the handler's
     * monitor, because each handled event ends with handler.notifyAll. While status is inactive,
     * events are only logged as ignored and change nothing.
     */
    void processEvents(Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
        for (Event event = (Event)_events.poll(); event != null; event = (Event)_events.poll()) {
        	if (!status.isActive()) {
        		logIgnoringEvent("processEvents()", event, status, handler, listener);
        	} else {
                try {
                    if (event instanceof EventSubmitComplete) {
                        logProcessingEvent(event, status, handler, listener);
                        int sasrc = ((EventSubmitComplete)event).getSasrc();
                        // Example: OK with sasrc 0 stays OK; OK with sasrc 4 becomes failed; a
                        // submit already failed stays failed even with sasrc 0.
                        boolean newSubmitOk = status.isSubmitOK() && (sasrc == 0);
                        // Finished is set before the OK flag changes, so the trace shows the
                        // finished change first.
                        status.setAsyncFinished(handler, listener);
                        status.setSubmitOk(newSubmitOk, handler, listener);
                    } else if (event instanceof EventGlobalstmtError) {
                        logProcessingEvent(event, status, handler, listener);
                        // A global statement error fails the submit and also sets the one-way
                        // global-statement flag.
                        status.setSubmitOk(false, handler, listener);
                        status.setGlobalstmtErrored(handler, listener);
                    } else if (event instanceof EventStepError) {
                        // A step error fails the submit but leaves the finished flag alone, so the
                        // wait goes on until SubmitComplete.
                        logProcessingEvent(event, status, handler, listener);
                        status.setSubmitOk(false, handler, listener);
                    } else if (event instanceof EventProcStart) {
                        // Start and complete notifications only leave a trace and do not change
                        // status.
                        logProcessingEvent(event, status, handler, listener);
                    } else if (event instanceof EventProcComplete) {
                        logProcessingEvent(event, status, handler, listener);
                    } else if (event instanceof EventDatastepStart) {
                        logProcessingEvent(event, status, handler, listener);
                    } else if (event instanceof EventDatastepComplete) {
                        logProcessingEvent(event, status, handler, listener);
                    } else if (event instanceof EventGlobalstmtComplete) {
                        logProcessingEvent(event, status, handler, listener);
                    } else {
                        // Not yet handled
                        logUnknownEventType(event, status, handler, listener);
                    }
                } catch (RuntimeException e) {
                    // The failure is recorded in the event log and rethrown, which ends
                    // waitForCompletion; events still queued stay in the queue.
                    logExceptionDuringEvent(event, e, status, handler, listener);
                    throw e;
                } finally {
                    // Every handled event is logged as finished and waiters are woken, even when
                    // handling threw.
                    logFinishedEvent(event, status, handler, listener);
                    logHandlerNotifyingLock("processEvents()", status, handler, listener);
                    handler.notifyAll();
                }
        	}
        }
    }

    /**
     * Runs Cancel, Reset and Continue in that order. Failures of the first two are logged and
     * ignored, so the later steps still run; a Continue failure is logged and rethrown to the
     * caller.
     */
    void doReset(ILanguageService languageService) throws GenericError {
        try {
            logLanguageServiceCancel("doReset()", this);
            languageService.Cancel();
        } catch (GenericError e) {
            Logger.error(e.getLocalizedMessage(), this, e);
        }
        try {
            logLanguageServiceReset("doReset()", this);
            languageService.Reset();
        } catch (GenericError e) {
            Logger.error(e.getLocalizedMessage(), this, e);
        }
        try {
            logLanguageServiceContinue("doReset()", this);
            languageService.Continue();
        } catch (GenericError e) {
            Logger.error(e.getLocalizedMessage(), this, e);
            throw e; // it's OK if one of the above two commands throw exceptions
        }
    }

}
