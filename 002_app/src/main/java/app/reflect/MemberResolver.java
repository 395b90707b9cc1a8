package app.reflect;

public class MemberResolver {
  private static final Object[] argCache;
  private static final String[] decoded;

  /**
   * Decodes the cached string selected by the two keys in place, XOR-ing it with a
   * six-part key taken from the mixed value, and returns its index in the cache.
   */
  private static int decode(long key, long salt) {
    // The top 18 bits of the mixed value, so the index is always 0 to 262143 and never negative.
    int index = (int)((key ^ (salt << 48 | salt)) >>> 46);
    // Each index is decoded once, and later calls reuse the stored result.
    if (decoded[index] != null) {
      return index;
    } else if (!(argCache[index] instanceof String)) {
      return index;
    }

    String encoded = (String)argCache[index];

    int shift;
    switch ((int)((key ^ (salt << 48 | salt)) >>> 42 & 63L)) {
      case 0: shift = 11; break;
      case 1: shift = 21; break;
      case 2: shift = 39; break;
      case 3: shift = 1; break;
      case 4: shift = 48; break;
      case 5: shift = 31; break;
      case 6: shift = 60; break;
      case 7: shift = 5; break;
      case 8: shift = 55; break;
      case 9: shift = 45; break;
      case 10: shift = 52; break;
      case 11: shift = 41; break;
      case 12: shift = 24; break;
      case 13: shift = 8; break;
      case 14: shift = 32; break;
      case 15: shift = 51; break;
      case 16: shift = 43; break;
      case 17: shift = 37; break;
      case 18: shift = 56; break;
      case 19: shift = 2; break;
      case 20: shift = 18; break;
      case 21: shift = 50; break;
      case 22: shift = 4; break;
      case 23: shift = 47; break;
      case 24: shift = 33; break;
      case 25: shift = 30; break;
      case 26: shift = 26; break;
      case 27: shift = 22; break;
      case 28: shift = 3; break;
      case 29: shift = 42; break;
      case 30: shift = 9; break;
      case 31: shift = 38; break;
      case 32: shift = 44; break;
      case 33: shift = 34; break;
      case 34: shift = 53; break;
      case 35: shift = 46; break;
      case 36: shift = 0; break;
      case 37: shift = 36; break;
      case 38: shift = 14; break;
      case 39: shift = 10; break;
      case 40: shift = 40; break;
      case 41: shift = 49; break;
      case 42: shift = 35; break;
      case 43: shift = 17; break;
      case 44: shift = 54; break;
      case 45: shift = 12; break;
      case 46: shift = 59; break;
      case 47: shift = 63; break;
      case 48: shift = 19; break;
      case 49: shift = 23; break;
      case 50: shift = 20; break;
      case 51: shift = 15; break;
      case 52: shift = 28; break;
      case 53: shift = 13; break;
      case 54: shift = 16; break;
      case 55: shift = 25; break;
      case 56: shift = 7; break;
      case 57: shift = 62; break;
      case 58: shift = 27; break;
      case 59: shift = 58; break;
      case 60: shift = 61; break;
      case 61: shift = 29; break;
      case 62: shift = 6; break;
      default: shift = 57;
    }

    int[] keyParts = new int[6];

    // Split the mixed value into six 7-bit parts, each offset by the shift modulo 128.
    for (int i = 0; i < 6; ++i) {
      int value = (int)((key ^ (salt << 48 | salt)) >>> 7 * (5 - i) & 127L) - shift;
      // Shift is 0 to 63, so one +128 brings any part back into 0..127; for example, raw 5 with
      // shift 11 gives -6, then 122.
      value += value < 0 ? 128 : 0;
      keyParts[i] = value;
    }

    char[] chars = encoded.toCharArray();

    for(int j = 0; j < chars.length; ++j) {
      shift = keyParts[j % keyParts.length];
      // A key part of zero ends decoding, so every later char stays as stored, even where later
      // parts are non-zero.
      if (shift == 0) {
        break;
      }

      // Parts are below 128, so only the low seven bits of each char change.
      chars[j] ^= shift;
    }

    decoded[index] = new String(chars);
    return index;
  }

}
