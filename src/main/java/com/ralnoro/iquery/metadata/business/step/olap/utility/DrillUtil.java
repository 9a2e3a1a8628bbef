package com.ralnoro.iquery.metadata.business.step.olap.utility;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.step.StepFilterInterface;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;

import java.util.List;

/**
 * Drill helpers for an OLAP data item's navigation steps. A drill down is a navigation step
 * with action type 0: type 4 drills into a member, type 7 shows a level.
 */
public final class DrillUtil {

    /**
     * Action type of every step these helpers add, and the only one drillUp removes.
     */
    private static final int DRILL_ACTION = 0;
    private static final int NAVIGATE_MEMBER = 4;
    private static final int NAVIGATE_LEVEL = 7;

    private DrillUtil() {}

    /** Drills into the member: adds a member navigation step. */
    public static void drillToMember(DataItem dataItem, String uniqueMemberName, Object model) throws MetadataException {
        StepFilterInterface step = new DataItemNavigationFilter(NAVIGATE_MEMBER, uniqueMemberName);
        step.setActionType(DRILL_ACTION);
        dataItem.addStep(step);
    }

    /** Undoes the last drill down: removes the last step when it is a drill navigation step. */
    public static void drillUp(DataItem dataItem) throws MetadataException {
        // On an empty list, last is -1 and nothing is removed.
        List steps = dataItem.getSteps();
        int last = steps.size() - 1;
        if (last >= 0) {
            StepInterface step = (StepInterface)steps.get(last);
            // Only a drill navigation step is undone, member or level alike; any other last step
            // stays.
            if (step instanceof DataItemNavigationFilter && ((StepFilterInterface)step).getActionType() == DRILL_ACTION) {
                dataItem.removeStep(last);
            }
        }
    }

    /**
     * Shows the next level of the data item's hierarchy: the level below the one the last
     * level step shows (below the top shown level when there is none). The steps are replaced by
     * that level's navigation step; at the lowest level nothing changes.
     */
    public static void drillToLevel(DataItem dataItem) throws MetadataException {
        // An expression that is not a hierarchy has no levels to show, so the steps stay as they
        // are.
        if (!(dataItem.getExpression() instanceof Hierarchy)) {
            return;
        }
        List levels = ((Hierarchy)dataItem.getExpression()).getLevels();
        String current = null;
        List steps = dataItem.getSteps();
        // Scans from the end and stops at the first level step found, so the latest level step
        // decides the current level.
        for (int i = steps.size() - 1; i >= 0 && current == null; i--) {
            Object step = steps.get(i);
            if (step instanceof DataItemNavigationFilter && ((DataItemNavigationFilter)step).getNavigationFilterType() == NAVIGATE_LEVEL) {
                current = ((DataItemNavigationFilter)step).getNavigationName();
            }
        }
        // the all level heading the levels is never shown: the default level is the one below it
        int next = !levels.isEmpty() && levels.get(0) instanceof AllLevel ? 2 : 1;
        // If the current level is not among the levels, the default next level is kept.
        for (int i = 0; current != null && i < levels.size(); i++) {
            if (current.equals(((Level)levels.get(i)).getLevelUniqueName())) {
                // Example: with levels All, Year, Quarter, Month and no level step, next is 2, so
                // Quarter is shown. If the last level step is Quarter, next is 3 (Month). If it is
                // Month, next is 4, which equals the size, so nothing changes.
                next = i + 1;
            }
        }
        // The steps are removed only when a lower level exists, so at the lowest level the steps,
        // member drills included, stay.
        if (next < levels.size()) {
            // Removes from the end so the remaining indices stay valid while removing.
            for (int i = steps.size() - 1; i >= 0; i--) {
                dataItem.removeStep(i);
            }
            StepFilterInterface step = new DataItemNavigationFilter(NAVIGATE_LEVEL, ((Level)levels.get(next)).getLevelUniqueName());
            step.setActionType(DRILL_ACTION);
            dataItem.addStep(step);
        }
    }
}
