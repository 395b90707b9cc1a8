/*
 * Implements a JsonVisitor whose callbacks keep counters, flags and slot arrays on this object,
 * reading and writing them by reflection through fields that MemberResolver.field resolves from a
 * constant and the call's long key. Every callback first calls Flags.vBits(). When that token is
 * null, most callbacks take a short path that only reports a value; otherwise they also update the
 * state. Callbacks compare names against strings that unwrapKey decodes from a static table, and
 * each one rethrows any throwable unchecked through sneakyThrow.
 */
package com.intellij.ide.remote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.intellij.security.crypto.errors.CryptoException;
import com.jetbrains.codeWithMe.model.MemberResolver;
import org.jetbrains.annotations.Nullable;

/**
 * Every public callback here returns a boolean. Most of them also change an int counter, a boolean
 * flag or an array slot held in one of the fields that MemberResolver.field resolves from the key.
 */
class ArgsHolder implements JsonVisitor {
  /**
   * Its length comes from an ObjectHandle array that is looked up in the constructor, so the size
   * is fixed once construction ends.
   */
  private final Object[] slots;
  private boolean ready;
  private int depth;
  private int count;
  final ObjectHandle[] properties;
  final ObjectHandle productCode;

  ArgsHolder(long key, ObjectHandle[] properties, ObjectHandle productCode) {
    try {
      // Both handles are stored before the reflective read below, so if the resolved field is one
      // of these two it is already set.
      this.properties = properties;
      this.productCode = productCode;
      Object raw = MemberResolver.field(1168746347844234442L, key).get(this);
      // The resolved value must be an ObjectHandle array. A null value or one of another type
      // fails here, and that failure leaves the constructor through sneakyThrow.
      this.slots = new Object[((ObjectHandle[])raw).length];
    }
    catch (Throwable undeclared) {
      // Any failure from the reflective lookup, including checked exceptions, leaves the
      // constructor unchanged and unwrapped.
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Returns the resolved slot array, its first element, or null, based on the token and a resolved
   * validity flag. An empty array on a path that reads element 0 ends in an index exception
   * rethrown by sneakyThrow.
   */
  Object fetchSlots(char streamId, short offset, int lane) {
    try {
      // Packs the three arguments into one long: streamId fills bits 48 to 63, the low 16 bits of
      // offset fill bits 32 to 47, and lane fills bits 0 to 31. For example, 1, 2, 3 gives
      // 0x0001000200000003. The shift pair keeps a negative offset such as -1 inside its own 16
      // bits (0xFFFF) so its sign does not spill into the streamId bits.
      long key = (long)streamId << 48 | (long)offset << 48 >>> 16 | (long)lane << 32 >>> 32;
      String token = Flags.vBits();
      boolean valid = MemberResolver.field(-202748229677295331L, key).getBoolean(this);
      if (token != null) {
        // With a token present, an invalid flag returns null before the array is touched at all.
        if (!valid) {
          return null;
        }
        if (lane > 0) {
          return (Object[])(Object)this;
        }
        // A single slot is returned unwrapped, otherwise the whole array.
        if (((Object[])MemberResolver.field(-202686004700099800L, key).get(this)).length == 1) {
          return ((Object[])MemberResolver.field(-202686004700099800L, key).get(this))[0];
        }
      }
      else if (valid) {
        return ((Object[])MemberResolver.field(-202686004700099800L, key).get(this))[0];
      }
      // Reached with a token when the array does not hold exactly one element, or with no token
      // when the flag is false.
      return (Object[])MemberResolver.field(-202686004700099800L, key).get(this);
    }
    catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Without a token, reports the low bit of a state field. With a token, the deeper work runs only
   * when state is 1, methodName is non-null and a second counter equals 2; every other case
   * returns true unchanged.
   */
  @Override
  public boolean invokeOnMatch(long key, String methodName, String nestedExpr) {
    try {
      String token = Flags.vBits();
      int state = MemberResolver.field(-1757781998133476725L, key).getInt(this);
      if (token == null) {
        return (state & 1) != 0;
      }
      if (state != 1 || methodName == null) {
        return true;
      }
      if (MemberResolver.field(-1757671155178813465L, key).getInt(this) != 2) {
        return true;
      }
      // The key's low 32 bits feed unwrapKey, so the decoded name depends on the key that was
      // passed.
      if (methodName.equals(unwrapKey(883018590 - 12994, 883018590 + 8021, (int)key))) {
        Object target = MemberResolver.field(-1757637469807250397L, key).get(this);
        // Arguments for the matcher are built from nestedExpr here, but from methodName in the
        // loop below.
        Object[] args = MemberResolver.args(nestedExpr);
        Method matcher = MemberResolver.method(-2236147987223492298L, key);
        boolean matched;
        try {
          matched = ((Boolean)matcher.invoke(target, args)).booleanValue();
        }
        catch (InvocationTargetException e) {
          // Reflection wraps the matcher's own exception. Rethrowing the target passes the real
          // cause to sneakyThrow instead of the wrapper.
          throw e.getTargetException();
        }
        if (matched) {
          // The flag is only ever set to true here, never cleared.
          MemberResolver.field(-1759634981592317018L, key).setBoolean(this, true);
        }
      }
      int index = 0;
      // The do-while condition is fixed for each call because token is already non-null here. The
      // loop therefore ends only through the length check below.
      do {
        // The array is fetched again by reflection on each pass, so its current length is checked
        // every time.
        if (index >= ((ObjectHandle[])MemberResolver.field(-1759688440690271386L, key).get(this)).length) {
          break;
        }
        Object[] sink = (ObjectHandle[])MemberResolver.field(-1759688440690271386L, key).get(this);
        if (key <= 0L) {
          sink[index] = token;
        }
        else {
          ObjectHandle handle = (ObjectHandle)sink[index];
          Object[] handleArgs = MemberResolver.args(methodName);
          Method matcher = MemberResolver.method(-2236147987223492298L, key);
          boolean matched;
          try {
            matched = ((Boolean)matcher.invoke(handle, handleArgs)).booleanValue();
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // On a match, nestedExpr is written at the same index of a second resolved array, so
          // that array must be at least as long as the handle array.
          if (matched) {
            sink = (Object[])MemberResolver.field(-1759536472353910381L, key).get(this);
            sink[index] = nestedExpr;
          }
        }
        ++index;
      }
      while (token != null);
      // Once the state checks pass, the method returns true whether or not anything matched.
      return true;
    }
    catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Returns whether expected equals a decoded table string. With a token, a match also adds one to
   * a resolved int counter.
   */
  @Override
  public boolean incrementIfEqual(String expected, long key) {
    try {
      String token = Flags.vBits();
      // equals is called on the decoded string, so a null expected simply gives false.
      boolean result = unwrapKey(-969786930 - -4214, 969786930 - 2165, (int)key).equals(expected);
      if (token != null && result) {
        int value = MemberResolver.field(3837751307204972626L, key).getInt(this) + 1;
        MemberResolver.field(3837751307204972626L, key).setInt(this, value);
        return true;
      }
      return result;
    }
    catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Mirror of incrementIfEqual. With a token it subtracts one on a match and returns true even on
   * a mismatch. Without a token it only returns the comparison.
   */
  @Override
  public boolean decrementIfEqual(long key, String expected) {
    try {
      String token = Flags.vBits();
      boolean result = unwrapKey(-1491183390 + -(char) -11604, -1491183390 + -(char) -20866, (int)key).equals(expected);
      if (token == null) {
        return result;
      }
      if (result) {
        int value = MemberResolver.field(-489957287372153821L, key).getInt(this) - 1;
        MemberResolver.field(-489957287372153821L, key).setInt(this, value);
      }
      // Callers with a token therefore cannot tell a match from a mismatch by the return value.
      return true;
    }
    catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Increments an open counter first when limit is non-negative and a token exists. It then
   * reports whether a level stays at most 1 and, with a token, whether the counter stays at most
   * 2.
   */
  @Override
  public boolean isAtMost(long limit, String context) {
    try {
      String token = Flags.vBits();
      if (limit >= 0L && token != null) {
        int opened = MemberResolver.field(1196573396096594151L, limit).getInt(this) + 1;
        MemberResolver.field(1196573396096594151L, limit).setInt(this, opened);
        // A non-null context returns false after the increment, so the count still goes up.
        if (context != null) {
          return false;
        }
      }
      int level = MemberResolver.field(1196674205944739211L, limit).getInt(this);
      if (token == null) {
        // Without a token the open counter is not consulted.
        return level <= 1;
      }
      if (level > 1) {
        return false;
      }
      // For example, with level 1 and a counter that reaches 3 after the increment, the result is
      // false. At 2 it is true.
      return MemberResolver.field(1196573396096594151L, limit).getInt(this) <= 2;
    }
    catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Nulls every element of a resolved slot array once the state and counter checks pass. It
   * returns false when a resolved boolean flag is already set.
   */
  @Override
  public boolean clearSlots(@Nullable String context, long tag) {
    try {
      String token = Flags.vBits();
      try {
        if (context != null) {
          // An early return still runs the finally block below, so the counter drops even here.
          return true;
        }
        int state = MemberResolver.field(6219003737996211038L, tag).getInt(this);
        if (token == null) {
          return (state & 1) != 0;
        }
        if (state != 1) {
          return true;
        }
        // This is the same counter that the finally block decrements. It is read before that
        // decrement, so the check sees the value from before the call.
        if (MemberResolver.field(6218964224885356082L, tag).getInt(this) != 2) {
          return true;
        }
        // The flag checked here blocks the clearing step.
        if (MemberResolver.field(6215470136253248115L, tag).getBoolean(this)) {
          return false;
        }
        int i = 0;
        // The array is re-read each pass, as in invokeOnMatch. Only its elements are set to null;
        // the array itself stays in place.
        while (i < ((Object[])MemberResolver.field(6215410040555888710L, tag).get(this)).length) {
          ((Object[])MemberResolver.field(6215410040555888710L, tag).get(this))[i] = null;
          ++i;
        }
        return true;
      }
      finally {
        // Runs on every exit, including thrown exceptions, so each call lowers the counter by
        // exactly one.
        int count = MemberResolver.field(6218964224885356082L, tag).getInt(this);
        MemberResolver.field(6218964224885356082L, tag).setInt(this, count - 1);
      }
    }
    catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  private static CryptoException unwrap(CryptoException ce) {
    return ce;
  }

  /**
   * Holds the masked strings built by the static block. They are indexed by the slot that
   * unwrapKey computes.
   */
  private static final String[] encodedTable;
  /**
   * Starts all null. unwrapKey fills an entry the first time it is asked for, and that entry is
   * reused afterwards.
   */
  private static final String[] decodedCache;
  // Length-prefixed chunks, each masked with a repeating 7-char key.
  static {
    // Three entries. The packed data must hold exactly this many chunks, or filling the table runs
    // out of bounds.
    String[] table = new String[0x03];
    int filled = 0;
    final String packed = "";
    final int packedLength = packed.length();
    // The first chunk's length is fixed at 4. Each later length is read from the char that follows
    // the chunk before it.
    char chunkLength = 0x04;
    int pos = -1;
    while (true) {
      // The pre-increment moves pos past the length char, or from -1 to 0 on the first pass.
      char[] arr = packed.substring(++pos, pos + chunkLength).toCharArray();
      int mask = 0x4f;
      int i = 0;
      do {
        // Each char is XORed with 0x4f and with the key char at position i modulo 7, so the key
        // repeats every seven chars.
        arr[i] ^= mask ^
          ("\u003c*$\u0011\u0056\u0017=".charAt(i % 0x07));
        i++;
      } while (i < arr.length);
      table[filled++] = new String(arr).intern();
      // The loop ends when pos reaches the end of the packed data. Otherwise the char at pos is
      // the next chunk's length.
      if ((pos += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(pos);
    }
    encodedTable = table;
    decodedCache = new String[0x03];
  }
  // Decodes a table entry on first use and caches it.
  private static String unwrapKey(int id, int salt, int key) {
    // Only the low 16 bits of id ^ key ^ 0x7b5f are kept. The result must be 0, 1 or 2, or the
    // array reads below throw.
    int slotIdx = (id^key^0x7b5f)&0xFFFF;
    if (decodedCache[slotIdx] == null) {
      char[] buf = encodedTable[slotIdx].toCharArray();
      // The first char's low byte picks a seed from a fixed table of 256 cases. Because the value
      // is always masked to 0 to 255, every possible value has a case.
      int seed; switch(buf[0]&0xFF) {
        case 0x00: seed = 0x97; break; case 0x01: seed = 0xf9; break; case 0x02: seed = 0x93; break; case 0x03: seed = 0x3a; break;
        case 0x04: seed = 0x04; break; case 0x05: seed = 0xfb; break; case 0x06: seed = 0x05; break; case 0x07: seed = 0x9d; break;
        case 0x08: seed = 0xa6; break; case 0x09: seed = 0x8b; break; case 0x0a: seed = 0x72; break; case 0x0b: seed = 0x61; break;
        case 0x0c: seed = 0x90; break; case 0x0d: seed = 0xdd; break; case 0x0e: seed = 0x3e; break; case 0x0f: seed = 0x85; break;
        case 0x10: seed = 0xfa; break; case 0x11: seed = 0x47; break; case 0x12: seed = 0x33; break; case 0x13: seed = 0x1f; break;
        case 0x14: seed = 0x66; break; case 0x15: seed = 0x50; break; case 0x16: seed = 0xfd; break; case 0x17: seed = 0x2f; break;
        case 0x18: seed = 0x40; break; case 0x19: seed = 0x7a; break; case 0x1a: seed = 0x8c; break; case 0x1b: seed = 0x2d; break;
        case 0x1c: seed = 0x4a; break; case 0x1d: seed = 0x23; break; case 0x1e: seed = 0xb1; break; case 0x1f: seed = 0xcc; break;
        case 0x20: seed = 0xdf; break; case 0x21: seed = 0x54; break; case 0x22: seed = 0xf6; break; case 0x23: seed = 0x1a; break;
        case 0x24: seed = 0xcb; break; case 0x25: seed = 0xda; break; case 0x26: seed = 0x7e; break; case 0x27: seed = 0x6a; break;
        case 0x28: seed = 0x9a; break; case 0x29: seed = 0x36; break; case 0x2a: seed = 0xcf; break; case 0x2b: seed = 0x7f; break;
        case 0x2c: seed = 0x17; break; case 0x2d: seed = 0x11; break; case 0x2e: seed = 0x14; break; case 0x2f: seed = 0x1d; break;
        case 0x30: seed = 0xc3; break; case 0x31: seed = 0x38; break; case 0x32: seed = 0xc5; break; case 0x33: seed = 0xd5; break;
        case 0x34: seed = 0xd7; break; case 0x35: seed = 0x25; break; case 0x36: seed = 0x49; break; case 0x37: seed = 0xe1; break;
        case 0x38: seed = 0x83; break; case 0x39: seed = 0x13; break; case 0x3a: seed = 0x12; break; case 0x3b: seed = 0xe3; break;
        case 0x3c: seed = 0x1b; break; case 0x3d: seed = 0x7d; break; case 0x3e: seed = 0x5a; break; case 0x3f: seed = 0xa9; break;
        case 0x40: seed = 0xd4; break; case 0x41: seed = 0x45; break; case 0x42: seed = 0xa8; break; case 0x43: seed = 0x51; break;
        case 0x44: seed = 0xb3; break; case 0x45: seed = 0xb8; break; case 0x46: seed = 0xba; break; case 0x47: seed = 0x46; break;
        case 0x48: seed = 0x06; break; case 0x49: seed = 0x82; break; case 0x4a: seed = 0xbc; break; case 0x4b: seed = 0xa7; break;
        case 0x4c: seed = 0x55; break; case 0x4d: seed = 0x65; break; case 0x4e: seed = 0x29; break; case 0x4f: seed = 0xc4; break;
        case 0x50: seed = 0x4e; break; case 0x51: seed = 0xfc; break; case 0x52: seed = 0x27; break; case 0x53: seed = 0xf5; break;
        case 0x54: seed = 0x18; break; case 0x55: seed = 0x35; break; case 0x56: seed = 0x88; break; case 0x57: seed = 0xfe; break;
        case 0x58: seed = 0x53; break; case 0x59: seed = 0xa2; break; case 0x5a: seed = 0x3d; break; case 0x5b: seed = 0x4b; break;
        case 0x5c: seed = 0x09; break; case 0x5d: seed = 0x5b; break; case 0x5e: seed = 0x81; break; case 0x5f: seed = 0x98; break;
        case 0x60: seed = 0xe0; break; case 0x61: seed = 0xc0; break; case 0x62: seed = 0xdc; break; case 0x63: seed = 0xf4; break;
        case 0x64: seed = 0xe2; break; case 0x65: seed = 0x43; break; case 0x66: seed = 0x3c; break; case 0x67: seed = 0xff; break;
        case 0x68: seed = 0xac; break; case 0x69: seed = 0xf0; break; case 0x6a: seed = 0xc6; break; case 0x6b: seed = 0xf7; break;
        case 0x6c: seed = 0x94; break; case 0x6d: seed = 0x21; break; case 0x6e: seed = 0x74; break; case 0x6f: seed = 0xa3; break;
        case 0x70: seed = 0x87; break; case 0x71: seed = 0x52; break; case 0x72: seed = 0xe7; break; case 0x73: seed = 0x7b; break;
        case 0x74: seed = 0x07; break; case 0x75: seed = 0x77; break; case 0x76: seed = 0x84; break; case 0x77: seed = 0x5f; break;
        case 0x78: seed = 0x20; break; case 0x79: seed = 0x5e; break; case 0x7a: seed = 0x67; break; case 0x7b: seed = 0x02; break;
        case 0x7c: seed = 0x0a; break; case 0x7d: seed = 0x8f; break; case 0x7e: seed = 0x0b; break; case 0x7f: seed = 0xa1; break;
        case 0x80: seed = 0xcD; break; case 0x81: seed = 0xef; break; case 0x82: seed = 0xec; break; case 0x83: seed = 0x26; break;
        case 0x84: seed = 0x8d; break; case 0x85: seed = 0xd1; break; case 0x86: seed = 0xde; break; case 0x87: seed = 0x08; break;
        case 0x88: seed = 0xaf; break; case 0x89: seed = 0x71; break; case 0x8a: seed = 0x57; break; case 0x8b: seed = 0x99; break;
        case 0x8c: seed = 0xb4; break; case 0x8d: seed = 0x22; break; case 0x8e: seed = 0x15; break; case 0x8f: seed = 0x63; break;
        case 0x90: seed = 0x19; break; case 0x91: seed = 0xae; break; case 0x92: seed = 0x9f; break; case 0x93: seed = 0x6b; break;
        case 0x94: seed = 0x91; break; case 0x95: seed = 0x4c; break; case 0x96: seed = 0xab; break; case 0x97: seed = 0x28; break;
        case 0x98: seed = 0xa4; break; case 0x99: seed = 0x6f; break; case 0x9a: seed = 0xd2; break; case 0x9b: seed = 0x64; break;
        case 0x9c: seed = 0x68; break; case 0x9d: seed = 0xbe; break; case 0x9e: seed = 0xe5; break; case 0x9f: seed = 0x58; break;
        case 0xa0: seed = 0x9c; break; case 0xa1: seed = 0x0e; break; case 0xa2: seed = 0x1e; break; case 0xa3: seed = 0xc1; break;
        case 0xa4: seed = 0x03; break; case 0xa5: seed = 0x39; break; case 0xa6: seed = 0x30; break; case 0xa7: seed = 0x2e; break;
        case 0xa8: seed = 0xc2; break; case 0xa9: seed = 0xdb; break; case 0xaa: seed = 0xaa; break; case 0xab: seed = 0xd6; break;
        case 0xac: seed = 0x01; break; case 0xad: seed = 0xa5; break; case 0xae: seed = 0xe8; break; case 0xaf: seed = 0x8e; break;
        case 0xb0: seed = 0xed; break; case 0xb1: seed = 0x70; break; case 0xb2: seed = 0x62; break; case 0xb3: seed = 0x3b; break;
        case 0xb4: seed = 0x95; break; case 0xb5: seed = 0xea; break; case 0xb6: seed = 0x60; break; case 0xb7: seed = 0x96; break;
        case 0xb8: seed = 0x2c; break; case 0xb9: seed = 0xc9; break; case 0xba: seed = 0xc8; break; case 0xbb: seed = 0x31; break;
        case 0xbc: seed = 0x0c; break; case 0xbd: seed = 0x92; break; case 0xbe: seed = 0x41; break; case 0xbf: seed = 0xe6; break;
        case 0xc0: seed = 0x6d; break; case 0xc1: seed = 0xbb; break; case 0xc2: seed = 0xf3; break; case 0xc3: seed = 0x16; break;
        case 0xc4: seed = 0x59; break; case 0xc5: seed = 0xb2; break; case 0xc6: seed = 0x73; break; case 0xc7: seed = 0x4f; break;
        case 0xc8: seed = 0x8a; break; case 0xc9: seed = 0x32; break; case 0xca: seed = 0x4d; break; case 0xcb: seed = 0xb7; break;
        case 0xcc: seed = 0xbf; break; case 0xcd: seed = 0xad; break; case 0xce: seed = 0x42; break; case 0xcf: seed = 0x10; break;
        case 0xd0: seed = 0x76; break; case 0xd1: seed = 0x6e; break; case 0xd2: seed = 0xb9; break; case 0xd3: seed = 0x2b; break;
        case 0xd4: seed = 0xee; break; case 0xd5: seed = 0x80; break; case 0xd6: seed = 0xa0; break; case 0xd7: seed = 0xeb; break;
        case 0xd8: seed = 0xe9; break; case 0xd9: seed = 0x79; break; case 0xda: seed = 0xf1; break; case 0xdb: seed = 0xd0; break;
        case 0xdc: seed = 0x5c; break; case 0xdd: seed = 0x89; break; case 0xde: seed = 0x9e; break; case 0xdf: seed = 0x0f; break;
        case 0xe0: seed = 0x5d; break; case 0xe1: seed = 0xb5; break; case 0xe2: seed = 0xd8; break; case 0xe3: seed = 0x69; break;
        case 0xe4: seed = 0x7c; break; case 0xe5: seed = 0x44; break; case 0xe6: seed = 0x0d; break; case 0xe7: seed = 0xb0; break;
        case 0xe8: seed = 0x24; break; case 0xe9: seed = 0x2a; break; case 0xea: seed = 0x56; break; case 0xeb: seed = 0xbd; break;
        case 0xec: seed = 0x00; break; case 0xed: seed = 0x34; break; case 0xee: seed = 0x78; break; case 0xef: seed = 0xe4; break;
        case 0xf0: seed = 0x37; break; case 0xf1: seed = 0xca; break; case 0xf2: seed = 0xf8; break; case 0xf3: seed = 0xd3; break;
        case 0xf4: seed = 0xb6; break; case 0xf5: seed = 0x6c; break; case 0xf6: seed = 0xf2; break; case 0xf7: seed = 0xd9; break;
        case 0xf8: seed = 0x86; break; case 0xf9: seed = 0x3f; break; case 0xfa: seed = 0x48; break; case 0xfb: seed = 0x75; break;
        case 0xfc: seed = 0x1c; break; case 0xfd: seed = 0x9b; break; case 0xfe: seed = 0xc7; break; case 0xff: seed = 0xce; break;
        // Needed so that seed is definitely assigned for the compiler, since the masked byte
        // always matches a case above.
        default:   throw new AssertionError(Integer.toString(buf[0]));
      }
      // Both masks start from salt ^ key, minus the seed modulo 256. For example, a low byte of
      // 0x10 with seed 0x20 gives a lowMask of (0x10 - 0x20) & 0xFF = 0xF0.
      int xorPair = salt^key;
      int lowMask = ((xorPair&0xFF) - seed)&0xFF;
      int highMask = (((xorPair&0xFFFF)>>8) - seed)&0xFF;
      for (int i = 0; i < buf.length; i++) {
        // Even and odd positions use separate masks. After each char, its mask is rotated right by
        // 3 within 8 bits and XORed with the char it just produced; for example, 0x01 rotates to
        // 0x20. Each output therefore depends on the chars before it at the same parity.
        if ((i%0x02) == 0) { buf[i] ^= lowMask; lowMask = ((lowMask>>>0x03|lowMask<<0x05) ^ buf[i])&0xFF; }
        else               { buf[i] ^= highMask; highMask = ((highMask>>>0x03|highMask<<0x05) ^ buf[i])&0xFF; }
      }
      // Interned and cached, so later calls for the same slot return the same instance without
      // decoding again.
      decodedCache[slotIdx] = new String(buf).intern();
    }
    return decodedCache[slotIdx];
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast is erased, so any throwable, checked or not, leaves without a throws
    // clause. The RuntimeException return type only lets callers write throw sneakyThrow(e) so the
    // compiler sees the path end; the method never returns normally.
    throw (T) thrown;
  }
}
