package com.jetbrains.verify;

import com.jetbrains.codeWithMe.model.FieldLookup;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.function.Function;

public abstract class ServiceLookup {

    public abstract String getName();

    public String getVersion() {
        return null;
    }

    public String getVendor() {
        return null;
    }

    public String getLocation() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getUrl() {
        return null;
    }

    public String getPath() {
        return null;
    }

    public static String lookupName(long t) {
        try {
            long mask = 0x7D9F71EDBDFCL ^ t;
            int v_version = (((int) (mask >>> 48)));
            int v_major = (((int) (mask << 16 >>> 48)));
            int v_minor = (((int) (mask << 32 >>> 32)));
            Object[] params = FieldLookup.packArgs((char) v_version, (short) v_major, v_minor,
                    (java.util.function.Function<com.jetbrains.verify.ServiceLookup,
                            java.lang.String>) instance -> instance.getName());
            Method method = FieldLookup.findMethod(6714403440768391043L, t);
            return (String) invoke(method, null, params);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static String lookupVersion(long t) {
        try {
            long mask = 0x1EC95EB35777L ^ t;
            int v_version = (((int) (mask >>> 48)));
            int v_major = (((int) (mask << 16 >>> 48)));
            int v_minor = (((int) (mask << 32 >>> 32)));
            Object[] params = FieldLookup.packArgs((char) v_version, (short) v_major, v_minor,
                    (java.util.function.Function<com.jetbrains.verify.ServiceLookup,
                            java.lang.String>) instance -> instance.getVersion());
            Method method = FieldLookup.findMethod(-5213698265832751864L, t);
            return (String) invoke(method, null, params);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static String lookupVendor(char a, short b, int c) {
        try {
            long t = ((long) a << 48) | (((long) b << 48) >>> 16) | (((long) c << 32) >>> 32);
            long mask = 0x22D534A97CFFL ^ t;
            int v_version = (((int) (mask >>> 48)));
            int v_major = (((int) (mask << 16 >>> 48)));
            int v_minor = (((int) (mask << 32 >>> 32)));
            Object[] params = FieldLookup.packArgs((char) v_version, (short) v_major, v_minor,
                    (java.util.function.Function<com.jetbrains.verify.ServiceLookup,
                            java.lang.String>) instance -> instance.getVendor());
            Method method = FieldLookup.findMethod(-7193087460997474688L, t);
            return (String) invoke(method, null, params);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static String lookupLocation(long t) {
        try {
            long mask = 0x2A9DE798903FL ^ t;
            int v_version = (((int) (mask >>> 48)));
            int v_major = (((int) (mask << 16 >>> 48)));
            int v_minor = (((int) (mask << 32 >>> 32)));
            Object[] params = FieldLookup.packArgs((char) v_version, (short) v_major, v_minor,
                    (java.util.function.Function<com.jetbrains.verify.ServiceLookup,
                            java.lang.String>) instance -> instance.getLocation());
            Method method = FieldLookup.findMethod(8137174774609361472L, t);
            return (String) invoke(method, null, params);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static String lookupDescription(long t) {
        try {
            long mask = 0x493A78415007L ^ t;
            int v_version = (((int) (mask >>> 48)));
            int v_major = (((int) (mask << 16 >>> 48)));
            int v_minor = (((int) (mask << 32 >>> 32)));
            Object[] params = FieldLookup.packArgs((char) v_version, (short) v_major, v_minor,
                    (java.util.function.Function<com.jetbrains.verify.ServiceLookup,
                            java.lang.String>) instance -> instance.getDescription());
            Method method = FieldLookup.findMethod(-5704531307941987720L, t);
            return (String) invoke(method, null, params);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static String lookupUrl(long t) {
        try {
            long mask = 0x3763295811FCL ^ t;
            int v_version = (((int) (mask >>> 48)));
            int v_major = (((int) (mask << 16 >>> 48)));
            int v_minor = (((int) (mask << 32 >>> 32)));
            Object[] params = FieldLookup.packArgs((char) v_version, (short) v_major, v_minor,
                    (java.util.function.Function<com.jetbrains.verify.ServiceLookup,
                            java.lang.String>) instance -> instance.getUrl());
            Method method = FieldLookup.findMethod(-1067897754256360573L, t);
            return (String) invoke(method, null, params);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static String lookupPath(char a, short b, int c) {
        try {
            long t = ((long) a << 48) | (((long) b << 48) >>> 16) | (((long) c << 32) >>> 32);
            long mask = 0x588650779E88L ^ t;
            int v_version = (((int) (mask >>> 48)));
            int v_major = (((int) (mask << 16 >>> 48)));
            int v_minor = (((int) (mask << 32 >>> 32)));
            Object[] params = FieldLookup.packArgs((char) v_version, (short) v_major, v_minor,
                    (java.util.function.Function<com.jetbrains.verify.ServiceLookup,
                            java.lang.String>) instance -> instance.getPath());
            Method method = FieldLookup.findMethod(9104729526653629687L, t);
            return (String) invoke(method, null, params);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private static String findFirstService(char a, short b, int c, Function func) {
        long t = ((long) a << 48) | (((long) b << 48) >>> 16) | (((long) c << 32) >>> 32);
        final Class type = ServiceLookup.class;
        // First, try the providers visible to the default class loader.
        ServiceLoader<ServiceLookup> modules = ServiceLoader.load(type);
        for (ServiceLookup module : modules) {
            return (String) func.apply(module);
        }
        // Then try the module layer this class belongs to.
        ModuleLayer layer = type.getModule().getLayer();
        ModuleLayer ml;
        if (c <= 0) {
            ml = layer;
        } else {
            if (layer != null) {
                ml = layer;
            } else {
                return null;
            }
        }
        Iterator<ServiceLookup> layered = ServiceLoader.load(ml, type).iterator();
        Object next = layered;
        if (b >= 0) {
            if (!layered.hasNext()) {
                return null;
            }
            next = layered.next();
        }
        return (String) func.apply((ServiceLookup) next);
    }

    private static Object invoke(Method method, Object target, Object[] params) throws Throwable {
        try {
            return method.invoke(target, params);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
