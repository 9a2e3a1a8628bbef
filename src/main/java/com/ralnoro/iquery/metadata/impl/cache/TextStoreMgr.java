package com.ralnoro.iquery.metadata.impl.cache;

import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches the text of the maps read from the metadata server, by map entity key. A cached text
 * is used only while the map's modification date is the one it was stored with, so a changed
 * map is read again.
 */
public final class TextStoreMgr {

    /**
     * One store per class loader. Both methods synchronize on it to guard the plain HashMap.
     */
    private static final TextStoreMgr INSTANCE = new TextStoreMgr();

    private final Map _texts = new HashMap();

    private static final class Entry {
        final Date modified;
        final String text;

        Entry(Date modified, String text) {
            this.modified = modified;
            this.text = text;
        }
    }

    private TextStoreMgr() {}

    public static TextStoreMgr instance() {
        return INSTANCE;
    }

    /** The cached text of the map; null when none is cached or the map changed since. */
    public synchronized String getMapText(BriefInformationMap map, RepositoryInterface repository) throws ServiceException, RemoteException {
        Entry e = (Entry)_texts.get(map.getEntityKey());
        if (e == null) {
            return null;
        }
        Date modified = map.getModifyDate();
        // Two null dates count as unchanged. A stale entry is dropped here so it is not checked
        // again.
        if (modified == null ? e.modified != null : !modified.equals(e.modified)) {
            _texts.remove(map.getEntityKey());
            return null;
        }
        return e.text;
    }

    public synchronized void storeMapText(BriefInformationMap map, String text) throws IllegalStateException, ServiceException, RemoteException {
        // A null text clears the cached entry instead of storing null.
        if (text == null) {
            _texts.remove(map.getEntityKey());
        }
        else {
            // The map's date at this moment is the stamp that later reads compare against.
            _texts.put(map.getEntityKey(), new Entry(map.getModifyDate(), text));
        }
    }
}
