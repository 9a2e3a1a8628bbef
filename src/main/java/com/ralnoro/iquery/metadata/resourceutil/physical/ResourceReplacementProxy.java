package com.ralnoro.iquery.metadata.resourceutil.physical;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stands for a replacement resource while resources are replaced, so that a target that is
 * also a source in the same set of replacements is not replaced twice. The proxy implements
 * every interface of the target and hands each call to it; it is an object of its own, so it
 * is never mistaken (==) for the target.
 */
public class ResourceReplacementProxy implements InvocationHandler {

    private final Object _target;

    private ResourceReplacementProxy(Object target) {
        _target = target;
    }

    public static Object createProxy(Object target) {
        Set interfaces = new LinkedHashSet();
        // getInterfaces gives only the interfaces a class declares itself, so the superclasses are
        // walked too.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            addInterfaces(c, interfaces);
        }
        // The target's class loader must see every collected interface, or Proxy throws
        // IllegalArgumentException.
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
            (Class[])interfaces.toArray(new Class[interfaces.size()]), new ResourceReplacementProxy(target));
    }

    private static void addInterfaces(Class c, Set into) {
        Class[] is = c.getInterfaces();
        for (int i = 0; i < is.length; i++) {
            // The set drops repeats, which Proxy rejects. Superinterfaces are followed only the
            // first time an interface is seen.
            if (into.add(is[i])) {
                addInterfaces(is[i], into);
            }
        }
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals and hashCode use the proxy's identity and are not handed on. A proxy never equals
        // its target, and two proxies of one target differ.
        if (method.getName().equals("equals") && args != null && args.length == 1) {
            return Boolean.valueOf(proxy == args[0]);
        }
        if (method.getName().equals("hashCode") && (args == null || args.length == 0)) {
            return new Integer(System.identityHashCode(proxy));
        }
        try {
            return method.invoke(_target, args);
        }
        catch (InvocationTargetException e) {
            // Unwraps the exception so callers see the target's own exception rather than a
            // reflection wrapper.
            throw e.getTargetException();
        }
    }
}
