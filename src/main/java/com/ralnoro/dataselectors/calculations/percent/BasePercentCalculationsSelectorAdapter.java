package com.ralnoro.dataselectors.calculations.percent;

import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The percent calculations selector model over a data source: it holds the items the
 * user has chosen and, on commit, removes, renames and adds the query's percent of total
 * items so that they match.
 */
public class BasePercentCalculationsSelectorAdapter implements PercentCalculationsSelectorInterface {

    /**
     * Null after the no-argument constructor; set it before getNumerators, getDenominators or
     * commit, which use it without a check.
     */
    private PercentCalculationsSelectorDataSourceInterface dataSource;
    /**
     * Null means nothing was chosen, and commit then leaves the query's items as they are.
     */
    private List fractionalItems;

    public BasePercentCalculationsSelectorAdapter() {
        this(null);
    }

    public BasePercentCalculationsSelectorAdapter(PercentCalculationsSelectorDataSourceInterface dataSource) {
        setDataSource(dataSource);
    }

    public void setDataSource(PercentCalculationsSelectorDataSourceInterface dataSource) {
        this.dataSource = dataSource;
    }

    public PercentCalculationsSelectorDataSourceInterface getDataSource() {
        return dataSource;
    }

    /**
     * Always false here, whatever the data source reports.
     */
    public boolean isOLAP() {
        return false;
    }

    public Map getNumerators() {
        return dataSource.getNumerators();
    }

    public Map getDenominators() {
        return dataSource.getDenominators();
    }

    /** Keeps a copy: the list handed in may be the data source's own list of the query's items. */
    public void setFractionalItems(List items) {
        // Null returns the model to the state where nothing was chosen.
        this.fractionalItems = items == null ? null : new ArrayList(items);
    }

    /** @return the chosen items, or the query's items while none were chosen */
    public List getFractionalItems() {
        // While nothing is chosen, each call reads the data source again.
        if (fractionalItems == null && dataSource != null) {
            return dataSource.getFractionalItems();
        }
        return fractionalItems;
    }

    public Map commit() {
        // The map is filled before any change, so it is returned even when a step below fails,
        // with the exception added.
        Map infoMap = new HashMap();
        updateEventInfo(infoMap);
        try {
            if (fractionalItems == null) {
                // nothing was chosen: the query keeps its items
                dataSource.commit();
                return infoMap;
            }
            // The list is copied because removeItem may change the data source's list while it is
            // walked below. For example, with query items A and B and chosen items B (relabelled)
            // and C (no id), A is removed, B is updated and C is added.
            List current = new ArrayList(dataSource.getFractionalItems());
            // Entries given by id or label become the query's own objects; entries that match
            // nothing are dropped.
            List wanted = chosenItems(current);
            Map wantedById = new HashMap();
            for (Iterator it = wanted.iterator(); it.hasNext();) {
                FractionalItemInfo item = (FractionalItemInfo) it.next();
                // Items without an id cannot match a query item; they are added below.
                if (item.getId() != null) {
                    wantedById.put(item.getId(), item);
                }
            }
            // the query's items: the ones no longer chosen go, renamed ones get their new label
            Map currentById = new HashMap();
            for (Iterator it = current.iterator(); it.hasNext();) {
                FractionalItemInfo item = (FractionalItemInfo) it.next();
                // A query item with a null id never matches, because wantedById holds no null key,
                // so it is removed.
                currentById.put(item.getId(), item);
                FractionalItemInfo chosen = (FractionalItemInfo) wantedById.get(item.getId());
                if (chosen == null) {
                    dataSource.removeItem(item);
                } else if (chosen.getLabel() != null && !chosen.getLabel().equals(item.getLabel())) {
                    // A kept item is updated only when its label changed; a null chosen label
                    // keeps the old label.
                    dataSource.updateItem(item, chosen);
                }
            }
            // the chosen items that the query does not have yet are added
            for (Iterator it = wanted.iterator(); it.hasNext();) {
                FractionalItemInfo item = (FractionalItemInfo) it.next();
                // Ids that are already in the query were handled above, so they are not added
                // twice.
                if (item.getId() == null || !currentById.containsKey(item.getId())) {
                    dataSource.addItem(item);
                }
            }
            // Commits even when nothing changed.
            dataSource.commit();
        } catch (Exception e) {
            // Failures are logged and reported in the map, not thrown; changes made before the
            // failure are not undone here.
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            infoMap.put("EXCEPTION_OCCURRED", e);
        }
        return infoMap;
    }

    /**
     * The chosen items as FractionalItemInfo objects. A chosen item may also be given by the
     * id (or label) of one of the query's items, as a web page lists the items it keeps.
     */
    private List chosenItems(List current) {
        List chosen = new ArrayList();
        for (Iterator it = fractionalItems.iterator(); it.hasNext();) {
            Object item = it.next();
            // Kept as given, even when it is not one of the query's items.
            if (item instanceof FractionalItemInfo) {
                chosen.add(item);
            } else if (item != null) {
                for (Iterator c = current.iterator(); c.hasNext();) {
                    FractionalItemInfo info = (FractionalItemInfo) c.next();
                    // Each entry's text is compared with the id and the label of each query item;
                    // the first query item that matches either one wins.
                    if (item.toString().equals(info.getId()) || item.toString().equals(info.getLabel())) {
                        chosen.add(info);
                        break;
                    }
                }
            }
        }
        return chosen;
    }

    /**
     * Fills the event information that the commit returns; this model adds none.
     * @param infoMap the map to fill
     */
    protected void updateEventInfo(Map infoMap) {
    }
}
