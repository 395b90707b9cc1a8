/*
 * Returns messages whose text is encrypted twice and decrypted on first use. Class initialization
 * decrypts chunks from two length-prefixed sources into strings, using a DES key built from the
 * class key. getMessage XORs the caller's long with that key and picks a slot seed and constant
 * for the requested index. decryptString turns these into a slot number and a second DES key, then
 * decrypts and decodes the slot once. Later calls for that slot return the text stored in cache.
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

public class LocalizedMessages {
  private static final long key = HashNode.create(8274094361924288778L, 539790511012027331L, null).derive(155640222510611L);
  private static final String[] strings, cache;
  private static final Map threadCiphers = new HashMap(13);

  static {
    try {
      long seed = key ^ 0x34b226dcbdf5L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (seed >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
      }
      // Cipher mode 2 decrypts, and the same initialized cipher handles every chunk.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      String[] decrypted = new String[9];
      int count = 0;
      // Each encrypted chunk is followed by the length of the next one.
      String codeSource = "";
      int length = ""
          .length();
      char chunkLength = '\u0018';
      int index = -1;
      while (true) {
        index++;
        // With a first length of 24, the first chunk is [0,24). The char at 24 then holds the next
        // length m, and the next chunk is [25, 25+m), because index++ skips that length char.
        String component = bytesToString(cipher.doFinal(codeSource.substring(index, index + chunkLength).getBytes("ISO-8859-1"))).intern();
        decrypted[count++] = component;
        if ((index += chunkLength) >= length) {
          break;
        }
        chunkLength = codeSource.charAt(index);
      }
      // count carries on from the first loop, so this source fills the remaining slots of the
      // nine.
      String secondSource = "";
      int secondLength = ""
          .length();
      char secondChunkLength = '\u0018';
      int secondIndex = -1;
      while (true) {
        secondIndex++;
        String component = bytesToString(cipher.doFinal(secondSource.substring(secondIndex, secondIndex + secondChunkLength).getBytes("ISO-8859-1"))).intern();
        decrypted[count++] = component;
        if ((secondIndex += secondChunkLength) >= secondLength) {
          break;
        }
        secondChunkLength = secondSource.charAt(secondIndex);
      }
      strings = decrypted;
      cache = new String[9];
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static String getMessage(long l, int index) {
    // Mixing l into every case means that both the slot and the key come out right only for the
    // matching caller value.
    l ^= key;
    try {
      switch (index) {
        case 0:
          return decryptString(4541, 0x22c1299ddaa39fd8L ^ l);
        case 1:
          return decryptString(25862, 0x77ad0da24116b60L ^ l);
        case 2:
          return decryptString(4147, 0xc44aa4e978d9e52L ^ l);
        case 3:
          return decryptString(7365, 0x125b08694abe12a1L ^ l);
        case 4:
          return decryptString(1011, 0x6f99f788e0460d93L ^ l);
        case 5:
          return decryptString(14863, 0x4098d600d1043468L ^ l);
        case 6:
          return decryptString(3243, 0x421fd4fd017802c8L ^ l);
        case 7:
          return decryptString(640, 0x75fb476390698ce2L ^ l);
      }
      // An index without a case throws an IllegalArgumentException whose message ends with the
      // index. The catch rethrows it as is.
      throw new IllegalArgumentException(decryptString(20793, 0x45765e0531ef5f54L ^ l) + index);
    } catch (IllegalArgumentException e) {
      throw e;
    }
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
        // For example, bytes 0xC3 0xA9 decode to (3 << 6) | 0x29 = 0xE9.
        name[count++] = (char) (((char) (c & 31) << 6) | ((char) (array[++index] & 63)));
      } else if (index < length - 2) {
        // Three-byte forms need two following bytes. A lead near the end is skipped.
        name[count++] = (char) (((char) (c & 15) << 12) | (((char) (array[++index] & 63)) << 6) | ((char) (array[++index] & 63)));
      }
    }

    return new String(name, 0, count);
  }

  private static String decryptString(int index, long key) {
    try {
      // The slot number is index ^ (key & 32767) ^ 2158, so only the low 15 bits of key matter. An
      // out-of-range slot throws, and the outer catch rethrows it.
      if (cache[index = index ^ (int) (key & 32767) ^ 2158] == null) {
        Object[] ciphers;
        try {
          // Cipher objects hold state between init and doFinal, so each thread gets its own set,
          // looked up by thread id.
          Long id = Thread.currentThread().getId();
          ciphers = (Object[]) threadCiphers.get(id);
          if (ciphers == null) {
            ciphers = new Object[]{ Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
            threadCiphers.put(id, ciphers);
          }
        } catch (Exception e) {
          throw new RuntimeException("com/intellij/O/V/t", e);
        }

        byte[] keys = new byte[8];
        keys[0] = (byte) (int) (key >>> 56);
        for (int index0 = 1; index0 < 8; ++index0) {
          // Each pass keeps one byte, taken from the top down: key 0x0102030405060708 yields bytes
          // 01, 02, through 08.
          keys[index0] = (byte) (int) (key << index0 * 8 >>> 56);
        }

        DESKeySpec spec = new DESKeySpec(keys);
        SecretKey key0 = ((SecretKeyFactory)ciphers[1]).generateSecret(spec);
        ((Cipher)ciphers[0]).init(2, key0, (IvParameterSpec)ciphers[2]);
        // ISO-8859-1 turns each char of the first-layer result back into one byte, which restores
        // the second-layer ciphertext.
        byte[] array = strings[index].getBytes("ISO-8859-1");
        cache[index] = bytesToString(((Cipher)ciphers[0]).doFinal(array));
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
