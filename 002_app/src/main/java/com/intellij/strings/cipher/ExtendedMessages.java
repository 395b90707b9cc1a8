/*
 * Serves messages that are stored under two layers of encryption and are decrypted only when asked
 * for. The static block decrypts length-prefixed chunks from two sources into strings, using a DES
 * key derived from the class key. getMessage maps a message index to a slot seed and a key
 * constant, each mixed with the caller's long. decryptString uses them to decrypt that slot's
 * string a second time and keeps the text in cache. After the first successful decryption, a slot
 * is served from cache.
 */
package com.intellij.strings.cipher;

import com.intellij.ide.cache.HashNode;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ExtendedMessages {
  private static final long key = HashNode.create(8825905201452324332L, 1583650885032759207L, null).derive(258278126640058L);
  private static final String[] strings, cache;
  private static final Map threadCiphers = new HashMap(13);

  static {
    try {
      long seed = key ^ 0x46c45097c60fL;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (seed >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, and this one cipher decrypts every chunk of both sources.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      String[] decrypted = new String[10];
      int pos = 0;
      // Each encrypted chunk is followed by the length of the next one.
      String source = "";
      int length = ""
          .length();
      char interval = '\u0010';
      int index = -1;
      while (true) {
        index++;
        // The first chunk spans [0,16). index then becomes 16, and the char there gives the next
        // length n. The next pass reads [17, 17+n), because index++ steps over each length char.
        String string = bytesToString(cipher.doFinal(source.substring(index, index + interval).getBytes("ISO-8859-1"))).intern();
        decrypted[pos++] = string;
        if ((index += interval) >= length) {
          break;
        }
        interval = source.charAt(index);
      }
      // This loop keeps filling decrypted from where pos stopped, so both sources share the 10
      // slots in order.
      String secondSource = "";
      int secondLength = ""
          .length();
      char secondInterval = '\u0010';
      int secondIndex = -1;
      while (true) {
        secondIndex++;
        String string = bytesToString(cipher.doFinal(secondSource.substring(secondIndex, secondIndex + secondInterval).getBytes("ISO-8859-1"))).intern();
        decrypted[pos++] = string;
        if ((secondIndex += secondInterval) >= secondLength) {
          break;
        }
        secondInterval = secondSource.charAt(secondIndex);
      }
      strings = decrypted;
      cache = new String[10];
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static String getMessage(long l, int index) {
    // Each case's slot seed and DES key both depend on l, so a different caller value selects
    // another slot and key.
    l ^= key;
    try {
      switch (index) {
        case 1:
          return decryptString(23852, 0xb59a74c11f91341L ^ l);
        case 4:
          return decryptString(11465, 0x1e860f7556762a5L ^ l);
        case 5:
          return decryptString(13686, 0x217e93de8a5d7b19L ^ l);
        case 6:
          return decryptString(1826, 0x5c5012ac3fb1c94cL ^ l);
        case 7:
          return decryptString(4681, 0x32c49123b256dc20L ^ l);
        case 8:
          return decryptString(27522, 0x3af13e258f2425eaL ^ l);
        case 9:
          return decryptString(21737, 0x6ae660f8ecc99a82L ^ l);
        case 10:
          return decryptString(5654, 0x5e0bad69f718d87cL ^ l);
        case 11:
          return decryptString(18041, 0x47d0a5974791881cL ^ l);
      }
      // An index with no case throws with a decrypted text followed by the index. The catch below
      // passes it on unchanged.
      throw new IllegalArgumentException(decryptString(14482, 0x38d5dc4d5eeaf6f6L ^ l) + index);
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  // Decodes one-, two- and three-byte sequences into chars.
  private static String bytesToString(byte[] array) {
    int length = array.length, count = 0;
    char[] name = new char[length];
    for (int index = 0; index < length; index++) {
      int c = 0xff & array[index];
      if (c < 192) {
        name[count++] = (char) c;
      } else if (c < 224) {
        // Two-byte form: lead 0xC3 and follower 0xA9 give (3 << 6) | 0x29 = 0xE9.
        name[count++] = (char) (((char) (c & 31) << 6) | ((char) (array[++index] & 63)));
      } else if (index < length - 2) {
        // A three-byte lead is kept only when two more bytes follow it. Otherwise it yields no
        // char.
        name[count++] = (char) (((char) (c & 15) << 12) | (((char) (array[++index] & 63)) << 6) | ((char) (array[++index] & 63)));
      }
    }

    return new String(name, 0, count);
  }

  private static String decryptString(int index, long K) {
    try {
      // The slot is index ^ (K & 32767) ^ 24246, which uses only the low 15 bits of K. A slot
      // outside the array throws, and the outer catch rethrows that.
      if (cache[index = index ^ (int)(K & 32767) ^ 24246] == null) {
        Object[] ciphers;
        try {
          // The map is keyed by thread id, so each thread reuses its own Cipher, factory and IV. A
          // Cipher carries state from init to doFinal.
          Long id = Thread.currentThread().getId();
          ciphers = (Object[]) threadCiphers.get(id);
          if (ciphers == null) {
            ciphers = new Object[]{ Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
            threadCiphers.put(id, ciphers);
          }
        } catch (Exception e) {
          throw new RuntimeException("com/intellij/O/V/v", e);
        }

        byte[] arr = new byte[8];
        arr[0] = (byte) (int) (K >>> 56);
        for (int i = 1; i < 8; ++i) {
          // This is the same big-endian split as in the static block: K = 0x0102030405060708 gives
          // key bytes 01 through 08.
          arr[i] = (byte) (int) (K << i * 8 >>> 56);
        }

        DESKeySpec spec = new DESKeySpec(arr);
        SecretKey skey = ((SecretKeyFactory)ciphers[1]).generateSecret(spec);
        ((Cipher)ciphers[0]).init(2, skey, (IvParameterSpec)ciphers[2]);
        // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, which turns the first-layer text
        // back into ciphertext bytes.
        byte[] allBytesInBlocks = strings[index].getBytes("ISO-8859-1");
        cache[index] = bytesToString(((Cipher)ciphers[0]).doFinal(allBytesInBlocks));
      }

      return cache[index];
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
