package com.ralnoro.swing.models;

import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderValueRetrievalInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * A list (and combo box) model over the values of a value provider. The values are read
 * once and kept; resetCache drops them, so the next use reads them again.
 */
public class ValueProviderModelAdapter extends AbstractListModel implements ComboBoxModel {

    private final ValueProviderValueRetrievalInterface provider;
    private List values;
    private Object selectedItem;

    public ValueProviderModelAdapter(ValueProviderValueRetrievalInterface provider) {
        this.provider = provider;
    }

    public ValueProviderValueRetrievalInterface getValueProvider() {
        return provider;
    }

    /** The values: the elements of a list value, else the value itself; none on an error. */
    private List values() {
        if (values == null) {
            try {
                Object value = provider.getValue();
                if (value instanceof List) {
                    // The provider's list is copied, so later changes to it do not change this
                    // model without a resetCache.
                    values = new ArrayList((List) value);
                } else if (value != null) {
                    values = Collections.singletonList(value);
                } else {
                    // A null value gives an empty model rather than a single null element.
                    values = Collections.EMPTY_LIST;
                }
            } catch (ValueProviderException e) {
                LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
                // After an error the empty list is kept, so the provider is not asked again until
                // resetCache.
                values = Collections.EMPTY_LIST;
            }
        }
        return values;
    }

    /** Drops the kept values and tells the listeners that the list may have changed. */
    public void resetCache() {
        // The size is taken before the values are dropped, so the event covers the old indexes
        // (0..0 when there were none or one).
        int size = values == null ? 0 : values.size();
        values = null;
        fireContentsChanged(this, 0, Math.max(size - 1, 0));
    }

    public int getSize() {
        return values().size();
    }

    public Object getElementAt(int index) {
        return values().get(index);
    }

    public Object getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Object item) {
        // The selection is not checked against the values and is kept across resetCache.
        selectedItem = item;
        // The range -1..-1 reports a selection change, as DefaultComboBoxModel does.
        fireContentsChanged(this, -1, -1);
    }
}
