/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.iom.SASEvents;

import org.omg.CORBA.ServerRequest;

/**
 * Base of a language events listener. The in-process servers call the event methods directly;
 * invoke dispatches a request that carries no arguments to the method of its name.
 */
public abstract class _ILanguageEvents_1_1ImplBase extends org.omg.CORBA.DynamicImplementation
        implements ILanguageEvents_1_1 {
    public String[] _ids() {
        return new String[] { ILanguageEvents_1_1Helper.id() };
    }

    /**
     * Only these three events dispatch; a generated skeleton dispatches every operation, but here
     * the rest throw BAD_OPERATION.
     */
    public void invoke(ServerRequest request) {
        String op = request.operation();
        if ("DatastepStart".equals(op)) {
            DatastepStart();
        } else if ("DatastepComplete".equals(op)) {
            DatastepComplete();
        } else if ("StepError".equals(op)) {
            StepError();
        } else {
            throw new org.omg.CORBA.BAD_OPERATION(op);
        }
    }
}
