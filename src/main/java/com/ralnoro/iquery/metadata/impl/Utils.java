package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.NamedObjectInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.impl.AbstractBase;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModel;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * List, argument and resource utilities of the model.
 */
public class Utils {

    private Utils() {}

    /**
     * Merges fromList into intoList; the Object overload sends every list here.
     */
    public static void addButNoDuplicates(List intoList, List fromList) {
        IQModelImplUtilities.addButNoDuplicates(intoList, fromList);
    }

    /** Adds the object unless the list holds it already (or it is null). */
    public static void addButNoDuplicates(List intoList, Object obj) {
        // A list is spread into its entries and is never added as a single element.
        if (obj instanceof List) {
            addButNoDuplicates(intoList, (List)obj);
        }
        else if (obj != null && !intoList.contains(obj)) {
            // contains compares with equals, so an equal but distinct object is also kept out.
            intoList.add(obj);
        }
    }

    /**
     * Keeps the first occurrence of each equal entry, in order. The loop walks backwards so a
     * removal never shifts an index still to be visited, and index 0 is always a first occurrence.
     * Example: [a, b, a, c, b] becomes [a, b, c]. Quadratic in the list size.
     */
    public static void removeDuplicates(List list) {
        for (int i = list.size() - 1; i > 0; i--) {
            if (list.indexOf(list.get(i)) < i) {
                list.remove(i);
            }
        }
    }

    public static void ensureNonNullArgument(Object arg) {
        if (arg == null) {
            throw new IllegalArgumentException(IQModelImplUtilities.getMessage("Utils.NullArgument.txt"));
        }
    }

    /** True when every entry is an instance of one of the types. */
    public static boolean checkObjectTypes(List list, Class[] types) {
        // A null or empty list passes. A null entry fails because isInstance(null) is false. With
        // an empty types array, any non-empty list fails.
        for (int i = 0; list != null && i < list.size(); i++) {
            Object obj = list.get(i);
            boolean ok = false;
            // Stops at the first type that matches.
            for (int j = 0; j < types.length && !ok; j++) {
                ok = types[j].isInstance(obj);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Throws IllegalArgumentException when an entry is of none of the types. */
    public static void ensureProperArgumentTypes(List list, Class[] types) {
        if (!checkObjectTypes(list, types)) {
            throw new IllegalArgumentException(IQModelImplUtilities.getMessage("Utils.WrongArgumentType.txt"));
        }
    }

    /** The objects of the model (and, if asked, of its base models) of the given type. */
    public static List filterObjects(BusinessModel model, boolean includeBaseModels, Class type) {
        return model.getObjects(includeBaseModels, type);
    }

    /** The resource class to search for: BusinessModelResource for null; else it must be one. */
    public static Class verifyResourceClass(Class resourceClass) {
        // Null means any resource, so the common interface is searched for.
        if (resourceClass == null) {
            return BusinessModelResource.class;
        }
        if (!BusinessModelResource.class.isAssignableFrom(resourceClass)) {
            throw new IllegalArgumentException(IQModelImplUtilities.getMessage("Utils.NotAResourceClass.fmt.txt",
                new Object[]{resourceClass.getName()}));
        }
        return resourceClass;
    }

    /**
     * Adds to the list the object itself when it is of the resource class, and the resources
     * of that class which its definition refers to; no entry is added twice.
     */
    public static void addResource(List outList, Object obj, Class resourceClass, int flags) {
        if (obj == null) {
            return;
        }
        // Collected apart first so that one merge skips entries already in outList. The object
        // itself comes ahead of the resources it refers to.
        List found = new ArrayList();
        if (resourceClass.isInstance(obj)) {
            found.add(obj);
        }
        if (obj instanceof AbstractModelItem) {
            // flags pass through unchanged to getResources.
            found.addAll(((AbstractModelItem)obj).getResources(resourceClass, flags));
        }
        addButNoDuplicates(outList, found);
    }

    /**
     * The object to refer to once oldResource is replaced by newResource: newResource when the
     * object is oldResource; otherwise the object itself, which, when recursive, replaces the
     * resource within its own definition.
     */
    public static Object replaceResource(Object current, BusinessModelResource oldResource, BusinessModelResource newResource,
                                         BusinessModel model, boolean recursive) throws MetadataException {
        if (current == null) {
            return null;
        }
        // Compares identity, not equals, so only that very instance is replaced.
        if (current == oldResource) {
            return newResource;
        }
        // The referencer is changed in place, and the caller still gets the same object back.
        if (recursive && current instanceof BusinessModelResourceReferencer) {
            ((BusinessModelResourceReferencer)current).replaceResource(oldResource, newResource, model, recursive);
        }
        return current;
    }

    /**
     * Replaces oldItem by newItem in the model, then each pair of the relink rules (an old
     * resource within oldItem mapped to its counterpart within newItem).
     */
    public static void ruleBasedResourceReplacement(AbstractBusinessModel model, NamedObjectInterface oldItem, NamedObjectInterface newItem,
                                                    Map relinkRules, boolean recursive) throws MetadataException {
        // The item itself is replaced before the relink rules. A rule applies only when both key
        // and value are resources; other entries are skipped silently. A null map means no rules.
        if (oldItem instanceof BusinessModelResource && newItem instanceof BusinessModelResource) {
            model.replaceResource((BusinessModelResource)oldItem, (BusinessModelResource)newItem, recursive);
        }
        if (relinkRules != null) {
            for (Iterator it = relinkRules.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry)it.next();
                if (e.getKey() instanceof BusinessModelResource && e.getValue() instanceof BusinessModelResource) {
                    model.replaceResource((BusinessModelResource)e.getKey(), (BusinessModelResource)e.getValue(), recursive);
                }
            }
        }
    }

    /**
     * A list of clones of the expressions. Business model resources (data items, physical
     * resources) are shared, not cloned, unless cloneResources is true.
     */
    public static List cloneExpressionList(List list, boolean cloneResources) {
        // A null list gives an empty list, never null.
        List out = new ArrayList(list == null ? 0 : list.size());
        for (int i = 0; list != null && i < list.size(); i++) {
            Object obj = list.get(i);
            // Entries that are not AbstractBase are shared as they are.
            if (obj instanceof AbstractBase && (cloneResources || !(obj instanceof BusinessModelResource))) {
                try {
                    obj = ((AbstractBase)obj).clone();
                }
                catch (CloneNotSupportedException e) {
                    // kept shared
                }
            }
            out.add(obj);
        }
        return out;
    }

    /** A debug string: identity strings of model objects, lists element by element. */
    public static String toString(Object obj) {
        // Nested lists recurse, and null gives "null".
        if (obj instanceof List) {
            StringBuffer buf = new StringBuffer("[");
            List list = (List)obj;
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append(toString(list.get(i)));
            }
            return buf.append(']').toString();
        }
        if (obj instanceof AbstractBase) {
            return ((AbstractBase)obj).getIdentityString();
        }
        return String.valueOf(obj);
    }
}
