package com.jetbrains.verify;

import com.jetbrains.codeWithMe.model.FieldLookup;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.function.Predicate;

public final class ReflectiveCipher {
    public static byte[] transform(byte[] blob, char a, short b, int c) {
        try {
            long t = ((long) a << 48) | (((long) b << 48) >>> 16) | (((long) c << 32) >>> 32);
            long mask = 0x4991ED568666L ^ t;
            @SuppressWarnings("all") HashEngine engine = new HashEngine();
            Object[] params = FieldLookup.packArgs(blob, mask);
            Method method = FieldLookup.findMethod(1430211932125397414L, t);
            return (byte[]) invoke(method, engine, params);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static boolean anyMatch(
            Iterator iterator,
            byte[] blob,
            long t
    ) {
        try {
            long mask = 0x49FC9EEA9DC4L ^ t;
            int flowFlag = VerifyException.flowFlag();
            @SuppressWarnings("all") HashEngine engine = new HashEngine();
            Object[] params = FieldLookup.packArgs(mask, blob,
                    (Predicate<Byte>) obj -> {
                        long innerMask = 84194185128770L;
                        int innerFlag = VerifyException.innerFlowFlag();
                        boolean hasNext = iterator.hasNext();
                        if (innerFlag != 0) {
                            return hasNext;
                        }
                        if (hasNext) {
                            return obj.equals(iterator.next());
                        } else {
                            return false;
                        }
                    }
            );
            Method method = FieldLookup.findMethod(-2493607958559716131L, t);
            boolean result = (Boolean) invoke(method, engine, params);
            if (flowFlag == 0) {
                return result;
            }
            if (t < 0) {
                return !result;
            }
            if (!result) {
                return false;
            }
            // every element matched; the sequences are equal only if the iterator is exhausted too
            return !iterator.hasNext();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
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
