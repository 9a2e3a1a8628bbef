package com.ralnoro.entities.persist;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValues;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.util.log.CommonLoggerInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.log.LoggerRepository;

import java.rmi.RemoteException;
import java.util.prefs.BackingStoreException;

/**
 * Turns an entity of prompts into prompt values: each attribute whose descriptor is a prompt
 * definition becomes a prompt of the group, with the attribute's value as its value.
 */
public class EntityConverter {

    public static final EntityConverter DEFAULT_INSTANCE = new EntityConverter();

    /**
     * The prompt values of the entity's attributes whose names begin with the prefix.
     * @throws BackingStoreException when the entity cannot be read or a value does not suit its prompt
     */
    public PromptValuesInterface newPromptValues(EntityInterface entity, LoggerFactoryInterface loggerFactory, String prefix)
            throws BackingStoreException {
        CommonLoggerInterface log = LoggerRepository.getLogger(EntityConverter.class.getName(), loggerFactory);
        // A new group each call, so results never share prompts.
        PromptValuesInterface values = new PromptValues(new PromptGroup());
        if (entity == null) {
            // A null entity gives empty prompt values, not an error.
            return values;
        }
        try {
            AttributeDescriptorInterface[] descriptors = entity.getAttributeDescriptors();
            for (int i = 0; i < descriptors.length; i++) {
                AttributeDescriptorInterface d = descriptors[i];
                // A null prefix takes every attribute; the prefix match is case-sensitive.
                if (prefix != null && !d.getName().startsWith(prefix)) {
                    continue;
                }
                // Plain descriptors are skipped, not an error.
                if (!(d instanceof PromptDefinitionInterface)) {
                    log.debug("Not a prompt, skipped:", d.getName());
                    continue;
                }
                PromptDefinitionInterface definition = (PromptDefinitionInterface) d;
                // The prompt is added even when the attribute has no value.
                values.getPromptGroup().addPromptDefinition(definition);
                Object value = entity.getAttribute(d.getName());
                // A null value is not set on the prompt.
                if (value != null) {
                    values.setPromptValue(definition, value);
                }
            }
        } catch (RemoteException e) {
            // Both the message and the remote cause are kept.
            BackingStoreException bse = new BackingStoreException(e.getMessage());
            bse.initCause(e);
            throw bse;
        } catch (InvalidPromptValueException e) {
            // A value its prompt rejects stops the whole conversion; no partial values are
            // returned.
            BackingStoreException bse = new BackingStoreException(e.getMessage());
            bse.initCause(e);
            throw bse;
        }
        return values;
    }
}
