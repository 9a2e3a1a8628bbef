package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.business.step.StepInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds and orders the steps of a data item or a query: each helper works on the list of
 * steps that its caller keeps, in the order the steps apply.
 */
public class StepManager {

    private StepManager() {}

    /** Appends the step. */
    public static void addStep(StepInterface step, List steps) {
        // A null step is rejected before the list changes.
        if (step == null) {
            throw new IllegalArgumentException("step");
        }
        steps.add(step);
    }

    /** The step at the index (0 is the first step applied). */
    public static StepInterface getStep(int index, List steps) {
        // An index out of range throws IndexOutOfBoundsException.
        return (StepInterface)steps.get(index);
    }

    /** A copy of the steps. */
    public static List getSteps(List steps) {
        // Returns a new list, so changes to it don't reach the caller's steps. Null gives an empty
        // list.
        return steps == null ? new ArrayList() : new ArrayList(steps);
    }

    /** Replaces all steps by the given ones; each must be a step. */
    public static void setSteps(List newSteps, List steps) {
        // Every element is checked before the steps are cleared, so a non-step leaves the old
        // steps in place. Null clears all steps.
        List copy = newSteps == null ? new ArrayList() : new ArrayList(newSteps);
        for (int i = 0; i < copy.size(); i++) {
            if (!(copy.get(i) instanceof StepInterface)) {
                throw new IllegalArgumentException("not a step: " + copy.get(i));
            }
        }
        steps.clear();
        steps.addAll(copy);
    }

    /** Removes and returns the step at the index. */
    public static StepInterface removeStep(int index, List steps) {
        // An index out of range throws and nothing is removed.
        return (StepInterface)steps.remove(index);
    }
}
