package com.ralnoro.prompts.definitions;

import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.ResourceReferencesInterface;
import com.ralnoro.util.log.ComponentLogFactoryInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The value provider part of a definition: holds the provider that lists the prompt's choices.
 * A definition holds one and passes its calls on.
 */
public class ValueProviderDefinitionSupport implements ComponentLogFactoryInterface, Serializable {

    private static final long serialVersionUID = 1L;

    private ValueProviderInterface valueProvider;
    /**
     * Transient, so it is null after deserializing until setLoggerFactory is called again.
     */
    private transient LoggerFactoryInterface loggerFactory;

    public ValueProviderInterface getValueProvider() {
        return valueProvider;
    }

    /** Sets the provider and hands it the logger factory of the definition. */
    public void setValueProvider(ValueProviderInterface valueProvider) {
        this.valueProvider = valueProvider;
        // A null factory is not passed on, so the new provider keeps whatever factory it had.
        if (valueProvider instanceof ComponentLogFactoryInterface && loggerFactory != null) {
            ((ComponentLogFactoryInterface) valueProvider).setLoggerFactory(loggerFactory);
        }
    }

    public void setLoggerFactory(LoggerFactoryInterface factory) {
        this.loggerFactory = factory;
        // The factory is passed on even when it is null, unlike in setValueProvider.
        if (valueProvider instanceof ComponentLogFactoryInterface) {
            ((ComponentLogFactoryInterface) valueProvider).setLoggerFactory(factory);
        }
    }

    /** The resources of the type that the provider refers to. */
    public List getReferencedResources(Class type, boolean recursive) {
        if (valueProvider instanceof ResourceReferencesInterface) {
            return ((ResourceReferencesInterface) valueProvider).getReferencedResources(type, recursive);
        }
        // This is an immutable empty list, so callers must not add to it.
        return Collections.EMPTY_LIST;
    }
}
