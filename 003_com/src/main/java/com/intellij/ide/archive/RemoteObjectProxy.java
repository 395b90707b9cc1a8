/*
 * Keeps an Asset in a field of this object and reads, replaces and clears it through reflective
 * lookups from FieldLookup rather than by naming the field. Every lookup takes a fixed constant
 * plus a long key, which the FileStore methods build by packing their char, short and int
 * arguments into one long. Any Throwable from those lookups or from a reflectively invoked method
 * leaves through rethrow unwrapped and unchecked.
 */
package com.intellij.ide.archive;

import com.intellij.assets.model.Asset;
import com.intellij.assets.util.errors.CryptoException;
import com.intellij.ide.remote.AssetRef;
import com.intellij.ide.remote.AssetWriteException;
import com.intellij.ide.remote.FileStore;
import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

public class RemoteObjectProxy implements FileStore {
    private Asset delegate;

    public RemoteObjectProxy() {
        // Starts with no asset; the key is formed from two constants.
        this(null, 0x4abac0be56d5L ^ 0x798ae436ce10L);
    }

    public RemoteObjectProxy(@Nullable Asset asset, long key) {
        try {
            FieldLookup.c(-7142206083650523023L, key).set(this, asset);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public boolean isBound(char c, short key, int delta) {
        // the three parts are packed back into one lookup key
        long key3 = ((long) (c) << 48) | ((long) (key) << 48 >>> 16) | ((long) (delta) << 32 >>> 32);

        try {
            try {
                // True when the looked-up field currently holds a non-null value.
                return FieldLookup.c(8220140522907410051L, key3).get(this) != null;
            } catch (CryptoException t) {
                throw passThrough(t);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public boolean invokeAndReset(char c, short key, int delta) {
        try {
            long key3 = ((long) (c) << 48) | ((long) (key) << 48 >>> 16) | ((long) (delta) << 32 >>> 32);
            // The packed key is XORed with a fixed mask and split back into char, short and int
            // parts; FieldLookup.a turns these into the argument array for the invoke below.
            Object[] args = FieldLookup.a((char) ((key3 ^ 0x927e389bcdaL) >>> 48), (short) ((key3 ^ 0x927e389bcdaL) << 16 >>> 48), (int) ((key3 ^ 0x927e389bcdaL) << 32 >>> 32));
            Method method = FieldLookup.d(-3546584041793219688L, key3);

            boolean result;
            try {
                result = (boolean) method.invoke(this, args);
            } catch (InvocationTargetException e) {
                // Unwrapping lets the invoked method's own exception reach the caller instead of
                // the reflective wrapper.
                throw e.getTargetException();
            }

            // The field is cleared only after the invoke returned normally; a thrown exception
            // leaves it set.
            FieldLookup.c(-3546083985371618727L, key3).set(this, null);
            return result;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public void bind(char c, short key, int delta, Asset asset) throws AssetWriteException {
        long key3 = ((long) (c) << 48) | ((long) (key) << 48 >>> 16) | ((long) (delta) << 32 >>> 32);

        try {
            FieldLookup.c(2461106640920497847L, key3).set(this, asset);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    @Nullable
    public Asset getDelegate(long key) {
        try {
            return (Asset) FieldLookup.c(-2264768888579421183L, key).get(this);

        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    @Nullable
    public AssetRef getHandler(long key) {
        try {
            String token = Token.l();
            Asset asset = (Asset) FieldLookup.c(-261524574190432050L, key).get(this);
            // With a non-null token the asset is cast without a type check, so null stays null and
            // a non-AssetRef value throws ClassCastException.
            if (token != null) return (AssetRef) asset;
            if (asset instanceof AssetRef) return (AssetRef) asset;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }

        // Reached when no token exists and the asset is null or not an AssetRef.
        return null;
    }

    private static CryptoException passThrough(CryptoException exception) {
        // Returning the exception lets the caller write throw passThrough(t) and keep the
        // CryptoException type.
        return exception;
    }

    // throws any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked exceptions escape without a throws clause; callers
        // write throw rethrow(...) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
