/*
 * Holds one save record of a model (an optional timestamp, a user name and a note) and maps it to
 * and from the attributes of a "Change" element. writeDefinition lets the superclass write first
 * and then adds the three attributes. consumeAttributes reads them back and turns the stored
 * millisecond count into a Date.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;

import java.beans.PropertyChangeEvent;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * One entry of the change history of an information map: when it was saved, by whom, and the
 * note given with the save.
 */
public class ChangeHistoryItem extends AbstractModelItem {

    /**
     * Null when the item was built with the no-argument constructor and never given a timestamp,
     * or when a stored timestamp failed to parse.
     */
    private Date _date;
    private String _userName;
    private String _description;

    /** For reading back a saved map. */
    public ChangeHistoryItem() {
    }

    public ChangeHistoryItem(Date date) {
        _date = date;
    }

    public Date getDate() {
        return _date;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getIdentityString() {
        return "Change[" + _date + ", " + _userName + "]";
    }

    protected String getDefinitionElementName() {
        return "Change";
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
        super.writeDefinition(thisElement, writingContext);
        // With a null date no timestamp is written; a Date 1500 ms after the epoch is stored as
        // "1500".
        if (_date != null) {
            setAttr(thisElement, "timestamp", Long.toString(_date.getTime()));
        }
        setAttr(thisElement, "user", _userName);
        setAttr(thisElement, "desc", _description);
    }

    public void consumeAttributes(AttributesProvider attrsProvider) {
        String timestamp = attrsProvider.consumeAttr("timestamp");
        // An absent timestamp keeps whatever date the item already held, while a malformed one
        // such as "12a" clears it to null; user and desc are overwritten either way.
        if (timestamp != null) {
            try {
                _date = new Date(Long.parseLong(timestamp));
            } catch (NumberFormatException e) {
                _date = null;
            }
        }
        _userName = attrsProvider.consumeAttr("user");
        _description = attrsProvider.consumeAttr("desc");
    }

    /** Changes of the objects it refers to change nothing in it. */
    public void propertyChange(PropertyChangeEvent event) {
    }
}
