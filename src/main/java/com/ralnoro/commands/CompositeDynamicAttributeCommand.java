package com.ralnoro.commands;

import com.ralnoro.util.log.LoggerRepository;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

/**
 * Sets attributes by name on the component commands of a composite command, through their
 * bean property setters.
 */
public class CompositeDynamicAttributeCommand {

    private CompositeDynamicAttributeCommand() {
    }

    /**
     * Sets the named attribute on each command of the collection that has a writable bean
     * property of that name taking the value; the other commands are left as they are.
     */
    public static void setCommonAttribute(Collection commands, String attributeName,
            Object attributeValue) {
        // A null collection or name sets nothing and raises no error.
        if (commands == null || attributeName == null) {
            return;
        }
        for (Iterator it = commands.iterator(); it.hasNext(); ) {
            Object command = it.next();
            // Null elements of the collection are skipped.
            if (command != null) {
                setAttribute(command, attributeName, attributeValue);
            }
        }
    }

    private static void setAttribute(Object command, String attributeName, Object attributeValue) {
        try {
            // The Introspector caches bean info per class, so setting many attributes on the same
            // command class does not introspect it anew.
            BeanInfo beanInfo = Introspector.getBeanInfo(command.getClass());
            PropertyDescriptor[] pd = beanInfo.getPropertyDescriptors();
            for (int i = 0; i < pd.length; i++) {
                Method setter = pd[i].getWriteMethod();
                if (setter != null && attributeName.equals(pd[i].getName())) {
                    Object value = convert(setter.getParameterTypes()[0], attributeValue);
                    // A value the setter cannot take leaves the property unchanged, with no error.
                    if (value != NO_VALUE) {
                        setter.invoke(command, new Object[] { value });
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged, not thrown; since each command is handled by its own call, one
            // failing command does not stop the rest.
            LoggerRepository.getLogger(CompositeDynamicAttributeCommand.class.getName(), null)
                    .error(e.getMessage(), e);
        }
    }

    /**
     * A marker distinct from null, because null is a valid value for an object setter.
     */
    private static final Object NO_VALUE = new Object();

    /**
     * Returns the value as the setter's type takes it, or NO_VALUE when it cannot. Request
     * parameters come as String or String[]: a String[] gives its first element to a String
     * setter, a String is wrapped for a String[] setter, and text is parsed for boolean and int
     * setters.
     */
    private static Object convert(Class type, Object value) {
        if (value == null) {
            // A primitive setter cannot take null; invoke would throw IllegalArgumentException.
            return type.isPrimitive() ? NO_VALUE : null;
        }
        // For example {"a", "b"} gives "a" to a String setter; an empty array sets nothing.
        if (value instanceof String[] && !type.isArray()) {
            String[] values = (String[]) value;
            if (values.length == 0) {
                return NO_VALUE;
            }
            value = values[0];
        }
        if (type == String[].class && value instanceof String) {
            return new String[] { (String) value };
        }
        if ((type == boolean.class || type == Boolean.class) && value instanceof String) {
            // Any text other than "true" in any case gives false: "yes" and "1" give false.
            return Boolean.valueOf((String) value);
        }
        if ((type == int.class || type == Integer.class) && value instanceof String) {
            try {
                // " 42 " gives 42; "4.2" or "" sets nothing.
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return NO_VALUE;
            }
        }
        if (type == boolean.class) {
            // Needed because boolean.class.isInstance is false for every object, so the last line
            // would refuse a Boolean.
            return value instanceof Boolean ? value : NO_VALUE;
        }
        if (type == int.class) {
            return value instanceof Integer ? value : NO_VALUE;
        }
        return type.isInstance(value) ? value : NO_VALUE;
    }
}
