/*
 * Parses a string field of this object, read through FieldLookup, in the form number:name:rest. It
 * then runs a check by reflectively invoking a static method that FieldLookup locates. Both
 * lookups use a fixed id plus the caller's long argument. The packed call arguments include a
 * value derived from that argument by XOR. readName returns the middle part and readId the leading
 * number, each only if the invoked method returns without throwing. Any parse or check failure
 * yields null or -1, and throwables escaping the outer block are rethrown unchecked.
 */
package com.intellij.ide.remote;

import com.jetbrains.codeWithMe.model.FieldLookup;
import com.jetbrains.verify.VerifierFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ValueFieldParser
{
    private final String value;
    
    public ValueFieldParser(final String value) {
        this.value = value;
    }
    
    public String readName(final long n) {
        try {
            final long n2 = n ^ 0x6BBFDBBCD757L;
            final String token = FlowToken.get();
            // The stored value is read back through a keyed reflective lookup
            String current = (String) FieldLookup.findField(6659562963264744660L, n).get(this);
            // With a flow token present, a null field stops here with null. Without one, a null
            // field fails at indexOf, and the inner catch also turns that into null.
            if (token != null) {
                if (current == null) {
                    return null;
                }
                try {
                    current = (String) FieldLookup.findField(6659562963264744660L, n).get(this);
                }
                catch (Throwable ex) {
                    return null;
                }
            }
            try {
                // 58 is the code of ':'. With no colon, index is -1 and either the second-colon
                // search or the parse of an empty leading number fails, giving null.
                final int index = current.indexOf(58);
                int index2 = index + 1;
                // The second colon is searched for only when n is not positive or a token exists.
                // Otherwise the name's end stays just after the first colon, which leaves the name
                // empty.
                if (n <= 0L || token != null) {
                    final String probe = n > 0L ? (String) FieldLookup.findField(6659562963264744660L, n).get(this) : token;
                    // A first colon at the last position of the probed string leaves no room for a
                    // name. The probed string is the field when n is positive and the token
                    // otherwise.
                    if (index2 >= probe.length()) {
                        return null;
                    }
                    index2 = ((String) FieldLookup.findField(6659562963264744660L, n).get(this)).indexOf(':', index + 1);
                }
                final int n4 = index2;
                // A missing second colon gives -1, which is not past the first colon, so the input
                // is rejected.
                if (n4 <= index) {
                    return null;
                }
                final String substring = ((String) FieldLookup.findField(6659562963264744660L, n).get(this)).substring(index + 1, n4);
                // For "42:abc:xyz" the packed values are the XORed key, "42abc" (the parsed number
                // followed by the name) and "xyz".
                final Object[] args = FieldLookup.packArguments(n2, Long.parseLong(((String) FieldLookup.findField(6659562963264744660L, n).get(this)).substring(0, index)) + "" + substring, ((String) FieldLookup.findField(6659562963264744660L, n).get(this)).substring(n4 + 1), new VerifierFactory[0]);
                final Method method = FieldLookup.findMethod(6483634709563802227L, n);
                try {
                    // The invoked method acts as the check: its exception is unwrapped and
                    // rethrown, then caught below as a null result.
                    method.invoke(null, args);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                return substring;
            }
            catch (Throwable ex) {
                return null;
            }
        }
        catch (Throwable thrown) {
            // Failures outside the parse block, such as a reflective lookup throwing, propagate to
            // the caller as unchecked throwables.
            throw sneakyThrow(thrown);
        }
    }
    
    public long readId(final long n) {
        try {
            final long n2 = n ^ 0x3CC2603601BL;
            final String token = FlowToken.get();
            String current = (String) FieldLookup.findField(-1501971053771908200L, n).get(this);
            // Same flow as readName, but failures give -1. The second-colon search here runs when
            // n is negative or a token is present.
            if (token != null) {
                if (current == null) {
                    return -1L;
                }
                try {
                    current = (String) FieldLookup.findField(-1501971053771908200L, n).get(this);
                }
                catch (Throwable ex) {
                    return -1L;
                }
            }
            try {
                final int index = current.indexOf(58);
                int index2 = index + 1;
                if (n < 0L || token != null) {
                    final String probe = n >= 0L ? (String) FieldLookup.findField(-1501971053771908200L, n).get(this) : token;
                    if (index2 >= probe.length()) {
                        return -1L;
                    }
                    index2 = ((String) FieldLookup.findField(-1501971053771908200L, n).get(this)).indexOf(':', index + 1);
                }
                final int n5 = index2;
                if (n5 <= index) {
                    return -1L;
                }
                // The leading number must fit a long. For "42:abc:xyz" it is 42, and that value is
                // returned once the check passes.
                final long long1 = Long.parseLong(((String) FieldLookup.findField(-1501971053771908200L, n).get(this)).substring(0, index));
                final Object[] args = FieldLookup.packArguments(n2, long1 + "" + ((String) FieldLookup.findField(-1501971053771908200L, n).get(this)).substring(index + 1, n5), ((String) FieldLookup.findField(-1501971053771908200L, n).get(this)).substring(n5 + 1), new VerifierFactory[0]);
                final Method method = FieldLookup.findMethod(-1245782849281444545L, n);
                try {
                    method.invoke(null, args);
                }
                catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                return long1;
            }
            catch (Throwable ex) {
                return -1L;
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as an unchecked type at call sites, so this throw needs no throws clause.
        // The return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
