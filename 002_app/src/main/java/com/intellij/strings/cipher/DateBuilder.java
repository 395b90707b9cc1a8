/*
 * Builds Date values for a year, month and day in a time zone whose id is decrypted once, when the
 * class is initialized. The static block turns the class key into a DES key, decrypts a byte
 * string and decodes it with bytesToString into timeZoneId. The overload taking a long then
 * creates a US-locale Calendar in that zone and hands it to the Calendar overload.
 */
package com.intellij.strings.cipher;

import com.intellij.ide.cache.HashNode;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DateBuilder {
  private static final long key = HashNode.create(-2317613814222262322L, 9187539537939476063L, null).derive(113517683979381L);
  private static final String timeZoneId;

  public static Date dateOf(int year, int month, int day, long key) {
    long mixedKey = DateBuilder.key ^ key;
    return dateOf(year, month, day, Calendar.getInstance(TimeZone.getTimeZone(timeZoneId), Locale.US));
  }

  public static Date dateOf(int year, int month, int day, Calendar calendar) {
    // clear() resets every field, including the time of day, so dateOf(2020, 0, 15, c) gives
    // midnight on January 15 in c's zone. The month is zero-based, and the passed calendar keeps
    // these new fields.
    calendar.clear();
    calendar.set(year, month, day);
    return calendar.getTime();
  }

  // Decodes one-, two- and three-byte sequences into chars.
  private static String bytesToString(byte[] array) {
    int count = 0;
    int length = array.length;
    char[] name = new char[length];
    for (int index = 0; index < length; index++) {
      int c = 0xff & array[index];
      if (c < 192) {
        name[count++] = (char) c;
      } else if (c < 224) {
        name[count++] = (char) (((char) (c & 0x1f) << 6) | ((char) (array[++index] & 0x3f)));
      } else if (index < length - 2) {
        name[count++] = (char) (((char) (c & 0xf) << 12) | (((char) (array[++index] & 0x3f)) << 6) | ((char) (array[++index] & 0x3f)));
      }
    }

    return new String(name, 0, count);
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    try {
      long seed = key ^ 0x2d727ef72925L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (seed >>> 56);
      for (int i = 1; i < 8; i++) {
        // Shifting left by i bytes and then right by 56 keeps the i-th byte from the top, so
        // keyBytes holds the seed in big-endian order.
        keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      timeZoneId = bytesToString(cipher.doFinal(""
          .getBytes("ISO-8859-1"))).intern();
    } catch (Throwable t) {
      // The exception is rethrown with its own type, and the JVM wraps it in
      // ExceptionInInitializerError.
      throw sneakyThrow(t);
    }
  }
}
