/*
 * Reads fields at fixed positions of a string of at least 20 characters. These are a two-digit
 * number from the first two characters, a date from characters 2 to 9 parsed with a pattern built
 * at class load, and single characters at indices 10, 12 and 20. Several readers depend on
 * FlowToken: without a token they return the length, or the length as a char, instead of the
 * field. resolveSetting reflectively calls two methods located by FieldLookup, whose argument
 * lists match parsePrefix and parseDate. It returns the input only when the count is at least 1
 * and the date is non-null.
 */
package com.intellij.ide.remote;

import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class VersionStringParser {
    private static final String datePattern;

    public static int parsePrefix(final String s, final long l) {
        final String token = FlowToken.get();
        try {
            // A null string always gives -1. When this test does not catch it, s.length() throws
            // and the catch returns -1.
            if (l > 0L && token != null && s == null) {
                return -1;
            }
            final int length = s.length();
            if (token == null) {
                return length;
            }
            int n;
            // Strings shorter than 20 characters are rejected with -1 before any digits are read.
            if (length >= 20) {
                // Parses characters 0 and 1 in base 10, so "07…" gives 7. Non-digits throw
                // NumberFormatException, which is caught as -1.
                n = Integer.parseInt(s, 0, 2, 10);
            }
            else {
                n = -1;
            }
            return n;
        }
        catch (Throwable ex) {
            return -1;
        }
    }

    public static Date parseDate(final char c, final short n2, final String s, final int n) {
        // Packed form of the arguments; not used further here
        final long n3 = (long) c << 48 | (long) n2 << 48 >>> 16 | (long) n << 32 >>> 32;
        final String token = FlowToken.get();
        try {
            if (token != null && s == null) {
                return null;
            }
            if (s.length() < 20) {
                return null;
            }
            // Characters at indices 2 through 9, eight in all, are parsed. Locale.ENGLISH fixes
            // any month or day names, and a ParseException is caught as null.
            return new SimpleDateFormat(VersionStringParser.datePattern, Locale.ENGLISH).parse(s.substring(2, 10));
        }
        catch (Throwable ex) {
            return null;
        }
    }

    public static char getCharAt10(final char c, final String s, final short n, final int n2) {
        final long n3 = (long) c << 48 | (long) n << 48 >>> 16 | (long) n2 << 32 >>> 32;
        final String token = FlowToken.get();
        try {
            if (token != null && s == null) {
                return '-';
            }
            final int length = s.length();
            if (token == null) {
                // Without a token the length itself is returned as a char, so a 25-character
                // string yields the char with code 25.
                return (char) length;
            }
            char char1;
            // Strings under 20 characters give '-', which is also the result for null input and
            // for any caught exception.
            if (length < 20) {
                char1 = '-';
            }
            else {
                char1 = s.charAt(10);
            }
            return char1;
        }
        catch (Throwable ex) {
            return '-';
        }
    }

    public static char getCharAt12(final char c, final short n2, final String s, final int n) {
        final long n3 = (long) c << 48 | (long) n2 << 48 >>> 16 | (long) n << 32 >>> 32;
        final String token = FlowToken.get();
        try {
            if (token != null && s == null) {
                return '-';
            }
            final int length = s.length();
            if (token == null) {
                // Same token rule as getCharAt10: the length cast to char comes back instead of a
                // character.
                return (char) length;
            }
            char char1;
            if (length < 20) {
                char1 = '-';
            }
            else {
                char1 = s.charAt(12);
            }
            return char1;
        }
        catch (Throwable ex) {
            return '-';
        }
    }

    public static char getCharAt20(final char c, final String s, final short n, final int n2) {
        final long n3 = (long) c << 48 | (long) n << 48 >>> 16 | (long) n2 << 32 >>> 32;
        final String token = FlowToken.get();
        try {
            if (token != null && s == null) {
                return '-';
            }
            final int length = s.length();
            if (token == null) {
                return (char) length;
            }
            char char1;
            // Index 20 needs at least 21 characters, one more than the threshold of the other
            // getters.
            if (length < 21) {
                char1 = '-';
            }
            else {
                char1 = s.charAt(20);
            }
            return char1;
        }
        catch (Throwable ex) {
            return '-';
        }
    }

    public static String resolveSetting(final long n, final String s) {
        try {
            final long n2 = n ^ 0x2BD454023D08L;
            final long n3 = n ^ 0x6A9C59B22300L;
            // n3 is split for the date call into its top 16 bits as a char, the next 16 as a short
            // and the low 32 as an int. This matches the packing order in parseDate.
            final int n4 = (int) (n3 >>> 48);
            final int n5 = (int) (n3 << 16 >>> 48);
            final int n6 = (int) (n3 << 32 >>> 32);
            final String token = FlowToken.get();
            // Without a token the string passes through unchanged and no reflective call is made.
            if (token == null) {
                return s;
            }
            final Object[] countArgs = FieldLookup.packArguments(s, n2);
            final Method countMethod = FieldLookup.findMethod(1191466743055516660L, n);
            final int n7;
            try {
                n7 = (Integer) countMethod.invoke(null, countArgs);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // A count below 1 covers the -1 failure results and rejects the string.
            if (n7 < 1) {
                return null;
            }
            final Object[] dateArgs = FieldLookup.packArguments((char) n4, (short) n5, s, n6);
            final Method dateMethod = FieldLookup.findMethod(1714028179990457646L, n);
            final Date date;
            try {
                date = (Date) dateMethod.invoke(null, dateArgs);
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            String s2;
            // Only the date's presence matters here. The string itself is returned, not the parsed
            // date.
            if (date == null) {
                s2 = null;
            }
            else {
                s2 = s;
            }
            return s2;
        }
        catch (Throwable thrown) {
            // Reflective lookup failures and exceptions thrown by the invoked methods reach the
            // caller unchecked.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Decodes the pattern with a position-dependent XOR key
        final char[] value = "".toCharArray();
        int l = 0;
        do {
            int key;
            // The key cycles over seven positions, and each character is XORed with 37 combined
            // with its key.
            switch (l % 7) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 1;
                    break;
                case 4:
                    key = 10;
                    break;
                case 5:
                    key = 86;
                    break;
                default:
                    key = 4;
                    break;
            }
            value[l] ^= (char) (37 ^ key);
            ++l;
        } while (l < value.length);
        datePattern = new String(value).intern();
    }
}
