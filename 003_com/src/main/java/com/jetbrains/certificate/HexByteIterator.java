/*
 * Reads a character sequence two characters at a time and yields one byte for each pair. next()
 * calls readByte reflectively. readByte fetches the sequence and an int position field through
 * FieldLookup and passes the character at the position, then the one after it, to a looked-up
 * digit method. It advances the position by two and joins the two digits as upper * 16 + lower.
 * hasNext() depends on the flags from CertificateValidator.getState(), and readByte writes flags
 * back through FlowState.
 */
package com.jetbrains.certificate;

import com.intellij.ide.flow.FlowState;
import com.jetbrains.codeWithMe.model.FieldLookup;
import com.jetbrains.verify.VerifyException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

class HexByteIterator implements Iterator {
   final CharSequence hexEncodedSigString;
   int i;
   
   /**
    * The position starts at zero, so the first byte comes from characters 0 and 1.
    */
   HexByteIterator(final CharSequence value, long key) {
      try {
         this.hexEncodedSigString = value;
         FieldLookup.field(7525219275048114400L, key).setInt(this, 0);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public boolean hasNext() {
      try {
         long key = 112291735065766L;
         int[] flags = CertificateValidator.getState();
         int result = FieldLookup.field(-3338106188624764638L, key).getInt(this) + 1;
         // without flow flags only the parity of the next position is tested
         if (flags != null) {
            // True only when a character exists at position + 1: for length 5 and position 4 the
            // test is 5 < 5, so a trailing odd character is never read.
            result = result < ((CharSequence) FieldLookup.field(-3337876470067425413L, key).get(this)).length() ? 1 : 0;
         }
         return (result & 1) != 0;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public Byte readByte(long key) {
      try {
         long digitKey = key ^ 0x50e187850b8dL;
         int[] flags = CertificateValidator.getState();
         Byte result;
         try {
            CharSequence sequence = (CharSequence) FieldLookup.field(-940059941861118942L, key).get(this);
            int position = FieldLookup.field(-939583932867231109L, key).getInt(this);
            FieldLookup.field(-939583932867231109L, key).setInt(this, position + 1);
            Object[] upperArgs = FieldLookup.args(digitKey, sequence.charAt(position));
            Method upperDigit = FieldLookup.method(-940017509896007034L, key);
            int upper;
            try {
               upper = (Integer) upperDigit.invoke(null, upperArgs);
            } catch (InvocationTargetException e) {
               throw e.getTargetException();
            }
            // Re-read after the first increment, so this digit comes from position + 1.
            CharSequence nextSequence = (CharSequence) FieldLookup.field(-940059941861118942L, key).get(this);
            int nextPosition = FieldLookup.field(-939583932867231109L, key).getInt(this);
            FieldLookup.field(-939583932867231109L, key).setInt(this, nextPosition + 1);
            Object[] lowerArgs = FieldLookup.args(digitKey, nextSequence.charAt(nextPosition));
            Method lowerDigit = FieldLookup.method(-940017509896007034L, key);
            int lower;
            try {
               lower = (Integer) lowerDigit.invoke(null, lowerArgs);
            } catch (InvocationTargetException e) {
               throw e.getTargetException();
            }
            // Example: digits 10 and 3 give 163, which the byte cast turns into -93.
            result = (byte)((upper << 4) + lower);
         } catch (VerifyException e) {
            throw new RuntimeException(e);
         }
         int[] state = flags;
         // A positive key keeps flags that already exist or installs fresh int[2] flags when there
         // are none; any other key writes back the flags read at entry.
         if (key > 0L) {
            if (state != null) {
               return result;
            }
            state = new int[2];
         }
         FlowState.setFlags(state);
         return result;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public Object next() {
      try {
         long key = 140687289930152L;
         Object[] args = FieldLookup.args(key ^ 0x5eab1bbe2657L);
         Method readByte = FieldLookup.method(-3124414513785114300L, key);
         try {
            return (Byte) readByte.invoke(this, args);
         } catch (InvocationTargetException e) {
            // Unwrapping rethrows readByte's own exception instead of the reflective wrapper.
            throw e.getTargetException();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Rethrows any Throwable, checked or not, without declaring it; the return type lets callers
    * write throw sneakyThrow(...).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
