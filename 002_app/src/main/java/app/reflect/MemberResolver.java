/*
 * Resolves classes, fields and methods through reflection from keyed slot lookups, and caches each
 * result in a slot table so the descriptor work for a slot happens once. When the class is
 * initialised, a long key is passed to initTables, which fills all 624 slots of argCache. Six of
 * those slots get primitive Class objects, and every other slot gets a string from decodeString. A
 * later getField or getMethod call mixes its two long arguments into a slot number in slotIndex,
 * which XOR-decodes that slot's string into decoded the first time. The decoded text is parsed
 * into base-36 class ids and a member name, the ids are resolved through loadClass, the class
 * hierarchy is searched, and the Field or Method found replaces the string in argCache. The
 * packArgs overloads box primitive values into fresh Object arrays.
 */
package app.reflect;

import com.intellij.ide.cache.c3;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Two static tables that initTables fills by slot number. It writes argCache at every index from 0
 * to 623, and writes decoded only at the indices where argCache gets a primitive Class. So at
 * those indices both tables describe the same entry.
 *
 * Resolves classes, fields and methods from descriptors in the decoded table. Each result replaces
 * the String held in argCache at the same slot, so later calls skip parsing and reflection.
 */
public class MemberResolver {
  /**
   * One entry per slot 0 to 623, matching the 624 slots that initTables writes. An entry starts as
   * a String from decodeString or as a primitive Class. loadClass, getField and getMethod each
   * replace a String entry with the Class, Field or Method it resolves to. slotIndex treats any
   * entry that is not a String as already handled and never decodes it again. The resolvers check
   * with instanceof String to decide whether work is still needed, so a slot holds its text form
   * until it is first resolved.
   */
  private static final Object[] argCache;

  /**
   * Decoded text for each argCache slot. slotIndex fills it lazily, the first time a slot is
   * looked up while its argCache entry is still a String. initTables fills it directly for the six
   * primitive slots. Once an entry here is non-null, the slot is never decoded again, because
   * slotIndex returns at its first check. getField, getMethod and loadClass read the descriptor or
   * class name from this table, never from argCache.
   */
  private static final String[] decoded;
  /**
   * Source strings for decodeString, indexed by a 16-bit slot. The 65536 entries cover every value
   * that the 0xffff mask in decodeString can produce, so the slot computation can never index past
   * the end of this array.
   */
  private static final String[] encoded;
  /**
   * Cache of decodeString results, using the same 65536 indices as encoded. A slot is decoded only
   * while its entry here is null. So the cipher key passed on the first call for a slot decides
   * the text that every later call for that slot gets, even if those later calls pass a different
   * cipher key.
   */
  private static final String[] decoded2;
  /**
   * The value returned by the chained calls on c3 is stored here as the seed for initTables.
   * Static initialisers run in source order, so this field is already set when the static block
   * below runs.
   */
  private static final long key = c3.a(2258489517638270510L, -1152485880168265920L, null).a(98303484320191L);

  // The packed string table is not part of this source: every slot of encoded is empty, so the
  // first decodeString call in initTables throws and the class cannot be initialised.
  static {
    // The four arrays must exist before initTables runs. It writes into argCache and decoded, and
    // each decodeString call it makes reads encoded and writes decoded2. argCache and decoded have
    // 624 entries to match slots 0 to 623. encoded and decoded2 have 65536 entries to match the
    // 16-bit mask in decodeString.
    argCache = new Object[624];
    decoded = new String[624];
    encoded = new String[65536];
    decoded2 = new String[65536];
    // initTables receives the key field and mixes it once more with its own c3 value before using
    // the low 32 bits.
    initTables(key);
  }

  /**
   * Decodes the cached string selected by the two keys in place, XOR-ing it with a
   * six-part key taken from the mixed value, and returns its index in the cache.
   */
  private static int slotIndex(long key, long salt) {
    // Both keys are combined as key XOR (salt shifted left by 48, OR salt), and the top 18 bits of
    // that 64-bit value give the slot. Every loadClass call in this class passes salt 0, so the
    // mix is then the key itself. For example, a key of 5 shifted left by 46 selects slot 5, and
    // any key below 2 to the 46th selects slot 0.
    int index = (int)((key ^ (salt << 48 | salt)) >>> 46);
    // A non-null decoded entry means the slot was decoded on an earlier call, or is one of the
    // primitive slots that initTables filled. That text is reused unchanged, and no key parts are
    // computed.
    if (decoded[index] != null) {
      return index;
    } else if (!(argCache[index] instanceof String)) {
      return index;
    }

    // This local hides the static encoded array for the rest of the method, so the toCharArray
    // call below reads the argCache string and not that table. The string stays in argCache. Only
    // its decoded copy is stored, and the caller decides whether to replace the argCache entry
    // with a resolved member.
    String encoded = (String)argCache[index];

    int shift;
    // Bits 42 to 47 of the same mix, a value from 0 to 63, pick an offset from the table below.
    // For example, a selector of 3 gives offset 1. Every listed offset is also between 0 and 63.
    // Bits 46 and 47 feed both this selector and the slot index.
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
      // Only the selector value 63 reaches the default, since 0 to 62 each have a case, and it
      // gives the offset 57.
      default: shift = 57;
    }

    // The six parts take seven bits each from bits 0 to 41 of the mix. Together with the selector
    // bits 42 to 47 and the slot bits 46 to 63, all 64 bits of the mixed value are used somewhere
    // in the decoding.
    int[] keyParts = new int[6];

    // Split the mixed value into six 7-bit parts, each offset by the shift modulo 128.
    for (int i = 0; i < 6; ++i) {
      // Part i reads the seven bits starting at bit 7*(5-i), so part 0 comes from bits 35 to 41
      // and part 5 from bits 0 to 6. The offset is then subtracted. For example, a raw value of 10
      // with offset 21 gives -11, which the next line wraps to 117.
      int value = (int)((key ^ (salt << 48 | salt)) >>> 7 * (5 - i) & 127L) - shift;
      // Adding 128 once is enough. The raw part is at least 0 and the offset at most 63, so the
      // difference is never below -63, and every part ends between 0 and 127.
      value += value < 0 ? 128 : 0;
      keyParts[i] = value;
    }

    // Decoding works on a copy of the characters, because toCharArray returns a new array. The
    // argCache string itself is left unchanged, which is what lets the resolvers test it with
    // instanceof String later.
    char[] chars = encoded.toCharArray();

    for(int j = 0; j < chars.length; ++j) {
      // Parts repeat every six characters, so the character at position 7 is XORed with part 1 and
      // the one at 12 with part 0. The variable that held the offset is reused here to hold the
      // current part.
      shift = keyParts[j % keyParts.length];
      // A part of 0 ends the loop at that character, leaving it and all later characters as they
      // were. If part 0 is itself 0, the stored text equals the argCache string unchanged.
      if (shift == 0) {
        break;
      }

      // Each part is below 128, so only the low seven bits of a character can change. Applying the
      // same parts a second time would give back the input, because XOR with a fixed value undoes
      // itself.
      chars[j] ^= shift;
    }

    // Storing the result makes later calls for this slot return at the first check. This holds
    // even while argCache still holds the string, before a resolver replaces it.
    decoded[index] = new String(chars);
    return index;
  }

  // Fills the constant table with primitive classes and decrypted entries; the primitive
  // slots also get their decrypted names in the string table. The key comes from the seed.
  private static void initTables(long seed) {
    // The int casts below keep only the low 32 bits of this value for decodeString. decodeString
    // then uses only the low 16 bits of it, through the 0xffff slot mask and the two byte-wide key
    // halves, so the higher bits of this key have no effect on any table entry.
    long key = c3.a(-1080709726747310272L, -8818379957925471020L, null).a(177297259372926L) ^ seed;
    // Each slotKey argument is a sum in which the char cast maps a negative literal to 65536 minus
    // its magnitude. Here (char) -879 is 64657, so the first argument is -1522378050 - 64657 =
    // -1522442707. Only the low 16 bits of that sum reach the slot mask in decodeString.
    argCache[0] = decodeString(-1522378050 + -(char) -879, -1522378050 + -(char) -3026, (int) key);
    // The cipher-key argument uses several forms of sum. For this one, (char) -3723 is 61813, so
    // 1522378050 + 61813 gives 1522439863. As with the slot key, only its low 16 bits matter once
    // decodeString XORs it with the salt.
    argCache[1] = decodeString(-1522378050 + -(char) -878, 1522378050 + (char) -3723, (int) key);
    // Slots 2, 4, 5, 8, 9 and 14 hold the Class objects for boolean, long, int, char, short and
    // void instead of strings. Class.forName cannot load primitive types by name, so loadClass
    // must find these already resolved. Because argCache is not a String there, loadClass returns
    // the Class unchanged.
    argCache[2] = boolean.class;
    // The decoded entry for a primitive slot is written here, not by slotIndex. slotIndex never
    // decodes a slot whose argCache entry is not a String, so without this line the entry would
    // stay null.
    decoded[2] = decodeString(-1522378050 + -(char) -881, -1522378050 + -(char) -1281, (int) key);
    // An ordinary slot stores decodeString's result as a String in argCache. slotIndex later
    // decodes it a second time, using key parts derived from the caller's two longs, before the
    // result is parsed as a descriptor or class name.
    argCache[3] = decodeString(-1522378050 + -(char) -880, 1522509120 - (char) -5085, (int) key);
    argCache[4] = long.class;
    decoded[4] = decodeString(-1522378050 + -(char) -875, 1522509120 - (char) -8359, (int) key);
    argCache[5] = int.class;
    decoded[5] = decodeString(-1522378050 + -(char) -874, -1522378050 + -(char) -3901, (int) key);
    argCache[6] = decodeString(-1522378050 + -(char) -877, 1522509120 - (char) -1354, (int) key);
    argCache[7] = decodeString(-1522378050 + -(char) -876, 1522509120 - (char) -3997, (int) key);
    argCache[8] = char.class;
    decoded[8] = decodeString(-1522378050 + -(char) -871, -1522378050 + -(char) -7208, (int) key);
    argCache[9] = short.class;
    decoded[9] = decodeString(-1522378050 + -(char) -870, 1522509120 - (char) -9869, (int) key);
    // From slot 10 onward every slot is a decodeString result. The calls run in slot order, so the
    // first one that throws stops initTables and leaves every later argCache slot null.
    argCache[10] = decodeString(-1522378050 + -(char) -873, -1522378050 + -(char) -5055, (int) key);
    argCache[11] = decodeString(-1522378050 + -(char) -872, -1522378050 + -(char) -3362, (int) key);
    argCache[12] = decodeString(-1522378050 + -(char) -867, -1522509120 - -(char) -5876, (int) key);
    argCache[13] = decodeString(-1522378050 + -(char) -866, -1522509120 - -(char) -16086, (int) key);
    // void.class is stored like the other primitives. findMethod compares return types by
    // identity, and getReturnType gives void.class for a method declared void, so a descriptor
    // whose last type id resolves to this slot can match such methods.
    argCache[14] = void.class;
    decoded[14] = decodeString(-1522378050 + -(char) -869, 1522509120 - (char) -4262, (int) key);
    argCache[15] = decodeString(-1522378050 + -(char) -868, -1522509120 - -(char) -2918, (int) key);
    argCache[16] = decodeString(-1522378050 + -(char) -895, -1522509120 - -(char) -7666, (int) key);
    argCache[17] = decodeString(-1522378050 + -(char) -894, -1522509120 - -(char) -22760, (int) key);
    argCache[18] = decodeString(-1522378050 + -(char) -897, -1522509120 - -(char) -1050, (int) key);
    argCache[19] = decodeString(-1522378050 + -(char) -896, -1522509120 - -(char) -6116, (int) key);
    argCache[20] = decodeString(-1522378050 + -(char) -891, -1522378050 + -(char) -1096, (int) key);
    argCache[21] = decodeString(-1522378050 + -(char) -890, -1522378050 + -(char) -7549, (int) key);
    argCache[22] = decodeString(-1522378050 + -(char) -893, 1522509120 - (char) -5531, (int) key);
    argCache[23] = decodeString(-1522378050 + -(char) -892, -1522509120 - -(char) -2252, (int) key);
    argCache[24] = decodeString(-1522378050 + -(char) -887, -1522378050 + -(char) -558, (int) key);
    argCache[25] = decodeString(-1522378050 + -(char) -886, 1522509120 - (char) -87, (int) key);
    argCache[26] = decodeString(-1522378050 + -(char) -889, -1522509120 - -(char) -18864, (int) key);
    argCache[27] = decodeString(-1522378050 + -(char) -888, 1522509120 - (char) -6815, (int) key);
    argCache[28] = decodeString(-1522378050 + -(char) -883, 1522509120 - (char) -1573, (int) key);
    argCache[29] = decodeString(-1522378050 + -(char) -882, -1522509120 - -(char) -15926, (int) key);
    argCache[30] = decodeString(-1522378050 + -(char) -885, 1522509120 - (char) -11415, (int) key);
    argCache[31] = decodeString(-1522378050 + -(char) -884, 1522509120 - (char) -15918, (int) key);
    argCache[32] = decodeString(-1522378050 + -(char) -847, -1522509120 - -(char) -10292, (int) key);
    argCache[33] = decodeString(-1522378050 + -(char) -846, -1522378050 + -(char) -3697, (int) key);
    argCache[34] = decodeString(-1522378050 + -(char) -849, 1522378050 + (char) -4846, (int) key);
    argCache[35] = decodeString(-1522378050 + -(char) -848, 1522509120 - (char) -4592, (int) key);
    argCache[36] = decodeString(-1522378050 + -(char) -843, 1522509120 - (char) -21669, (int) key);
    argCache[37] = decodeString(-1522378050 + -(char) -842, 1522509120 - (char) -13468, (int) key);
    argCache[38] = decodeString(-1522378050 + -(char) -845, -1522509120 - -(char) -21968, (int) key);
    argCache[39] = decodeString(-1522378050 + -(char) -844, -1522509120 - -(char) -4198, (int) key);
    argCache[40] = decodeString(-1522378050 + -(char) -839, 1522378050 + (char) -2016, (int) key);
    argCache[41] = decodeString(-1522378050 + -(char) -838, 1522509120 - (char) -1078, (int) key);
    argCache[42] = decodeString(-1522378050 + -(char) -841, 1522378050 + (char) -5520, (int) key);
    argCache[43] = decodeString(-1522378050 + -(char) -840, -1522509120 - -(char) -5610, (int) key);
    argCache[44] = decodeString(-1522378050 + -(char) -835, 1522509120 - (char) -22064, (int) key);
    argCache[45] = decodeString(-1522378050 + -(char) -834, -1522509120 - -(char) -2658, (int) key);
    argCache[46] = decodeString(-1522378050 + -(char) -837, -1522509120 - -(char) -9976, (int) key);
    argCache[47] = decodeString(-1522378050 + -(char) -836, 1522378050 + (char) -5895, (int) key);
    argCache[48] = decodeString(-1522378050 + -(char) -863, -1522378050 + -(char) -4721, (int) key);
    argCache[49] = decodeString(-1522378050 + -(char) -862, -1522509120 - -(char) -18946, (int) key);
    argCache[50] = decodeString(-1522378050 + -(char) -865, 1522509120 - (char) -568, (int) key);
    argCache[51] = decodeString(-1522378050 + -(char) -864, 1522509120 - (char) -12441, (int) key);
    argCache[52] = decodeString(-1522378050 + -(char) -859, 1522378050 + (char) -5622, (int) key);
    argCache[53] = decodeString(-1522378050 + -(char) -858, 1522378050 + (char) -2609, (int) key);
    argCache[54] = decodeString(-1522378050 + -(char) -861, -1522378050 + -(char) -3666, (int) key);
    argCache[55] = decodeString(-1522378050 + -(char) -860, 1522509120 - (char) -21609, (int) key);
    argCache[56] = decodeString(-1522378050 + -(char) -855, -1522509120 - -(char) -2372, (int) key);
    argCache[57] = decodeString(-1522378050 + -(char) -854, 1522509120 - (char) -10594, (int) key);
    argCache[58] = decodeString(-1522378050 + -(char) -857, 1522509120 - (char) -7302, (int) key);
    argCache[59] = decodeString(-1522378050 + -(char) -856, 1522509120 - (char) -8081, (int) key);
    argCache[60] = decodeString(-1522378050 + -(char) -851, 1522378050 + (char) -4615, (int) key);
    argCache[61] = decodeString(-1522378050 + -(char) -850, -1522509120 - -(char) -10596, (int) key);
    argCache[62] = decodeString(-1522378050 + -(char) -853, -1522509120 - -(char) -2555, (int) key);
    argCache[63] = decodeString(-1522378050 + -(char) -852, 1522509120 - (char) -1358, (int) key);
    argCache[64] = decodeString(-1522378050 + -(char) -943, -1522509120 - -(char) -13538, (int) key);
    argCache[65] = decodeString(-1522378050 + -(char) -942, -1522509120 - -(char) -1282, (int) key);
    argCache[66] = decodeString(-1522378050 + -(char) -945, -1522378050 + -(char) -4916, (int) key);
    argCache[67] = decodeString(-1522378050 + -(char) -944, -1522509120 - -(char) -7716, (int) key);
    argCache[68] = decodeString(-1522378050 + -(char) -939, -1522509120 - -(char) -11625, (int) key);
    argCache[69] = decodeString(-1522378050 + -(char) -938, -1522509120 - -(char) -2511, (int) key);
    argCache[70] = decodeString(-1522378050 + -(char) -941, -1522378050 + -(char) -6842, (int) key);
    argCache[71] = decodeString(-1522378050 + -(char) -940, 1522509120 - (char) -15224, (int) key);
    argCache[72] = decodeString(-1522378050 + -(char) -935, 1522509120 - (char) -17165, (int) key);
    argCache[73] = decodeString(-1522378050 + -(char) -934, -1522509120 - -(char) -20137, (int) key);
    argCache[74] = decodeString(-1522378050 + -(char) -937, 1522509120 - (char) -14920, (int) key);
    argCache[75] = decodeString(-1522378050 + -(char) -936, 1522509120 - (char) -13191, (int) key);
    argCache[76] = decodeString(-1522378050 + -(char) -931, 1522509120 - (char) -2906, (int) key);
    argCache[77] = decodeString(-1522378050 + -(char) -930, 1522378050 + (char) -1067, (int) key);
    argCache[78] = decodeString(-1522378050 + -(char) -933, -1522378050 + -(char) -1710, (int) key);
    argCache[79] = decodeString(-1522378050 + -(char) -932, -1522509120 - -(char) -1487, (int) key);
    argCache[80] = decodeString(-1522378050 + -(char) -959, -1522509120 - -(char) -14861, (int) key);
    argCache[81] = decodeString(-1522378050 + -(char) -958, -1522509120 - -(char) -1778, (int) key);
    argCache[82] = decodeString(-1522378050 + -(char) -961, -1522509120 - -(char) -22384, (int) key);
    argCache[83] = decodeString(-1522378050 + -(char) -960, 1522509120 - (char) -15013, (int) key);
    argCache[84] = decodeString(-1522378050 + -(char) -955, 1522509120 - (char) -1261, (int) key);
    argCache[85] = decodeString(-1522378050 + -(char) -954, -1522509120 - -(char) -14565, (int) key);
    argCache[86] = decodeString(-1522378050 + -(char) -957, -1522509120 - -(char) -8955, (int) key);
    argCache[87] = decodeString(-1522378050 + -(char) -956, 1522509120 - (char) -22310, (int) key);
    argCache[88] = decodeString(-1522378050 + -(char) -951, 1522509120 - (char) -10551, (int) key);
    argCache[89] = decodeString(-1522378050 + -(char) -950, -1522509120 - -(char) -7792, (int) key);
    argCache[90] = decodeString(-1522378050 + -(char) -953, -1522509120 - -(char) -7013, (int) key);
    argCache[91] = decodeString(-1522378050 + -(char) -952, -1522509120 - -(char) -3714, (int) key);
    argCache[92] = decodeString(-1522378050 + -(char) -947, -1522378050 + -(char) -2569, (int) key);
    argCache[93] = decodeString(-1522378050 + -(char) -946, 1522378050 + (char) -8499, (int) key);
    argCache[94] = decodeString(-1522378050 + -(char) -949, 1522509120 - (char) -7020, (int) key);
    argCache[95] = decodeString(-1522378050 + -(char) -948, 1522509120 - (char) -10925, (int) key);
    argCache[96] = decodeString(-1522378050 + -(char) -911, 1522378050 + (char) -1729, (int) key);
    argCache[97] = decodeString(-1522378050 + -(char) -910, -1522509120 - -(char) -3187, (int) key);
    argCache[98] = decodeString(-1522378050 + -(char) -913, 1522378050 + (char) -2484, (int) key);
    argCache[99] = decodeString(-1522378050 + -(char) -912, 1522509120 - (char) -13927, (int) key);
    argCache[100] = decodeString(-1522378050 + -(char) -907, -1522509120 - -(char) -7239, (int) key);
    argCache[101] = decodeString(-1522378050 + -(char) -906, -1522509120 - -(char) -14824, (int) key);
    argCache[102] = decodeString(-1522378050 + -(char) -909, -1522509120 - -(char) -3438, (int) key);
    argCache[103] = decodeString(-1522378050 + -(char) -908, -1522509120 - -(char) -13683, (int) key);
    argCache[104] = decodeString(-1522378050 + -(char) -903, 1522509120 - (char) -14417, (int) key);
    argCache[105] = decodeString(-1522378050 + -(char) -902, 1522509120 - (char) -11103, (int) key);
    argCache[106] = decodeString(-1522378050 + -(char) -905, -1522378050 + -(char) -7481, (int) key);
    argCache[107] = decodeString(-1522378050 + -(char) -904, -1522378050 + -(char) -7807, (int) key);
    argCache[108] = decodeString(-1522378050 + -(char) -899, -1522509120 - -(char) -9216, (int) key);
    argCache[109] = decodeString(-1522378050 + -(char) -898, -1522509120 - -(char) -17756, (int) key);
    argCache[110] = decodeString(-1522378050 + -(char) -901, 1522509120 - (char) -5704, (int) key);
    argCache[111] = decodeString(-1522378050 + -(char) -900, 1522378050 + (char) -3445, (int) key);
    argCache[112] = decodeString(-1522378050 + -(char) -927, 1522509120 - (char) -16042, (int) key);
    argCache[113] = decodeString(-1522378050 + -(char) -926, -1522509120 - -(char) -3124, (int) key);
    argCache[114] = decodeString(-1522378050 + -(char) -929, 1522509120 - (char) -5996, (int) key);
    argCache[115] = decodeString(-1522378050 + -(char) -928, -1522509120 - -(char) -12041, (int) key);
    argCache[116] = decodeString(-1522378050 + -(char) -923, -1522509120 - -(char) -7890, (int) key);
    argCache[117] = decodeString(-1522378050 + -(char) -922, 1522509120 - (char) -9865, (int) key);
    argCache[118] = decodeString(-1522378050 + -(char) -925, -1522509120 - -(char) -11827, (int) key);
    argCache[119] = decodeString(-1522378050 + -(char) -924, -1522509120 - -(char) -2030, (int) key);
    argCache[120] = decodeString(-1522378050 + -(char) -919, -1522509120 - -(char) -1410, (int) key);
    argCache[121] = decodeString(-1522378050 + -(char) -918, -1522378050 + -(char) -3063, (int) key);
    argCache[122] = decodeString(-1522378050 + -(char) -921, -1522378050 + -(char) -8256, (int) key);
    argCache[123] = decodeString(-1522378050 + -(char) -920, -1522509120 - -(char) -17203, (int) key);
    argCache[124] = decodeString(-1522378050 + -(char) -915, 1522509120 - (char) -20500, (int) key);
    argCache[125] = decodeString(-1522378050 + -(char) -914, -1522378050 + -(char) -8039, (int) key);
    argCache[126] = decodeString(-1522378050 + -(char) -917, -1522509120 - -(char) -5568, (int) key);
    argCache[127] = decodeString(-1522378050 + -(char) -916, -1522509120 - -(char) -8200, (int) key);
    argCache[128] = decodeString(-1522378050 + -(char) -1007, -1522378050 + -(char) -8339, (int) key);
    argCache[129] = decodeString(-1522378050 + -(char) -1006, 1522509120 - (char) -7664, (int) key);
    argCache[130] = decodeString(-1522378050 + -(char) -1009, 1522509120 - (char) -19260, (int) key);
    argCache[131] = decodeString(-1522378050 + -(char) -1008, 1522378050 + (char) -3193, (int) key);
    argCache[132] = decodeString(-1522378050 + -(char) -1003, -1522509120 - -(char) -1728, (int) key);
    argCache[133] = decodeString(-1522378050 + -(char) -1002, -1522509120 - -(char) -6880, (int) key);
    argCache[134] = decodeString(-1522378050 + -(char) -1005, 1522509120 - (char) -4836, (int) key);
    argCache[135] = decodeString(-1522378050 + -(char) -1004, 1522378050 + (char) -5927, (int) key);
    argCache[136] = decodeString(-1522378050 + -(char) -999, 1522509120 - (char) -18305, (int) key);
    argCache[137] = decodeString(-1522378050 + -(char) -998, -1522509120 - -(char) -10487, (int) key);
    argCache[138] = decodeString(-1522378050 + -(char) -1001, 1522509120 - (char) -18532, (int) key);
    argCache[139] = decodeString(-1522378050 + -(char) -1000, -1522509120 - -(char) -10093, (int) key);
    argCache[140] = decodeString(-1522378050 + -(char) -995, 1522509120 - (char) -4150, (int) key);
    argCache[141] = decodeString(-1522378050 + -(char) -994, 1522378050 + (char) -5478, (int) key);
    argCache[142] = decodeString(-1522378050 + -(char) -997, 1522509120 - (char) -15562, (int) key);
    argCache[143] = decodeString(-1522378050 + -(char) -996, 1522509120 - (char) -22361, (int) key);
    argCache[144] = decodeString(-1522378050 + -(char) -1023, 1522509120 - (char) -4946, (int) key);
    argCache[145] = decodeString(-1522378050 + -(char) -1022, 1522509120 - (char) -10939, (int) key);
    argCache[146] = decodeString(-1522378050 + -(char) -1025, -1522378050 + -(char) -4612, (int) key);
    argCache[147] = decodeString(-1522378050 + -(char) -1024, 1522509120 - (char) -5476, (int) key);
    argCache[148] = decodeString(-1522378050 + -(char) -1019, -1522509120 - -(char) -22167, (int) key);
    argCache[149] = decodeString(-1522378050 + -(char) -1018, 1522509120 - (char) -10554, (int) key);
    argCache[150] = decodeString(-1522378050 + -(char) -1021, 1522509120 - (char) -20435, (int) key);
    argCache[151] = decodeString(-1522378050 + -(char) -1020, 1522378050 + (char) -4100, (int) key);
    argCache[152] = decodeString(-1522378050 + -(char) -1015, 1522509120 - (char) -18992, (int) key);
    argCache[153] = decodeString(-1522378050 + -(char) -1014, -1522378050 + -(char) -4413, (int) key);
    argCache[154] = decodeString(-1522378050 + -(char) -1017, -1522509120 - -(char) -7069, (int) key);
    argCache[155] = decodeString(-1522378050 + -(char) -1016, 1522509120 - (char) -11518, (int) key);
    argCache[156] = decodeString(-1522378050 + -(char) -1011, -1522378050 + -(char) -6064, (int) key);
    argCache[157] = decodeString(-1522378050 + -(char) -1010, -1522509120 - -(char) -14880, (int) key);
    argCache[158] = decodeString(-1522378050 + -(char) -1013, -1522378050 + -(char) -4487, (int) key);
    argCache[159] = decodeString(-1522378050 + -(char) -1012, 1522509120 - (char) -9115, (int) key);
    argCache[160] = decodeString(-1522378050 + -(char) -975, -1522509120 - -(char) -11728, (int) key);
    argCache[161] = decodeString(-1522378050 + -(char) -974, 1522509120 - (char) -18118, (int) key);
    argCache[162] = decodeString(-1522378050 + -(char) -977, 1522509120 - (char) -2390, (int) key);
    argCache[163] = decodeString(-1522378050 + -(char) -976, -1522509120 - -(char) -7018, (int) key);
    argCache[164] = decodeString(-1522378050 + -(char) -971, -1522509120 - -(char) -12343, (int) key);
    argCache[165] = decodeString(-1522378050 + -(char) -970, -1522378050 + -(char) -7245, (int) key);
    argCache[166] = decodeString(-1522378050 + -(char) -973, -1522509120 - -(char) -19061, (int) key);
    argCache[167] = decodeString(-1522378050 + -(char) -972, 1522509120 - (char) -6910, (int) key);
    argCache[168] = decodeString(-1522378050 + -(char) -967, 1522509120 - (char) -3612, (int) key);
    argCache[169] = decodeString(-1522378050 + -(char) -966, 1522509120 - (char) -21513, (int) key);
    argCache[170] = decodeString(-1522378050 + -(char) -969, -1522509120 - -(char) -7187, (int) key);
    argCache[171] = decodeString(-1522378050 + -(char) -968, -1522509120 - -(char) -9962, (int) key);
    argCache[172] = decodeString(-1522378050 + -(char) -963, 1522509120 - (char) -10215, (int) key);
    argCache[173] = decodeString(-1522378050 + -(char) -962, 1522509120 - (char) -11624, (int) key);
    argCache[174] = decodeString(-1522378050 + -(char) -965, -1522509120 - -(char) -4444, (int) key);
    argCache[175] = decodeString(-1522378050 + -(char) -964, 1522509120 - (char) -8188, (int) key);
    argCache[176] = decodeString(-1522378050 + -(char) -991, 1522509120 - (char) -1768, (int) key);
    argCache[177] = decodeString(-1522378050 + -(char) -990, 1522378050 + (char) -2986, (int) key);
    argCache[178] = decodeString(-1522378050 + -(char) -993, -1522378050 + -(char) -8464, (int) key);
    argCache[179] = decodeString(-1522378050 + -(char) -992, -1522509120 - -(char) -20234, (int) key);
    argCache[180] = decodeString(-1522378050 + -(char) -987, 1522509120 - (char) -4089, (int) key);
    argCache[181] = decodeString(-1522378050 + -(char) -986, -1522378050 + -(char) -8306, (int) key);
    argCache[182] = decodeString(-1522378050 + -(char) -989, -1522509120 - -(char) -79, (int) key);
    argCache[183] = decodeString(-1522378050 + -(char) -988, 1522509120 - (char) -4025, (int) key);
    argCache[184] = decodeString(-1522378050 + -(char) -983, 1522378050 + (char) -1362, (int) key);
    argCache[185] = decodeString(-1522378050 + -(char) -982, 1522509120 - (char) -21553, (int) key);
    argCache[186] = decodeString(-1522378050 + -(char) -985, -1522509120 - -(char) -3081, (int) key);
    argCache[187] = decodeString(-1522378050 + -(char) -984, 1522509120 - (char) -6457, (int) key);
    argCache[188] = decodeString(-1522378050 + -(char) -979, 1522509120 - (char) -23099, (int) key);
    argCache[189] = decodeString(-1522378050 + -(char) -978, 1522509120 - (char) -12653, (int) key);
    argCache[190] = decodeString(-1522378050 + -(char) -981, -1522378050 + -(char) -139, (int) key);
    argCache[191] = decodeString(-1522378050 + -(char) -980, -1522509120 - -(char) -7259, (int) key);
    argCache[192] = decodeString(-1522378050 + -(char) -1071, 1522509120 - (char) -12881, (int) key);
    argCache[193] = decodeString(-1522378050 + -(char) -1070, -1522509120 - -(char) -11408, (int) key);
    argCache[194] = decodeString(-1522378050 + -(char) -1073, 1522509120 - (char) -18837, (int) key);
    argCache[195] = decodeString(-1522378050 + -(char) -1072, -1522378050 + -(char) -6844, (int) key);
    argCache[196] = decodeString(-1522378050 + -(char) -1067, 1522378050 + (char) -3388, (int) key);
    argCache[197] = decodeString(-1522378050 + -(char) -1066, 1522378050 + (char) -1535, (int) key);
    argCache[198] = decodeString(-1522378050 + -(char) -1069, -1522509120 - -(char) -10370, (int) key);
    argCache[199] = decodeString(-1522378050 + -(char) -1068, -1522378050 + -(char) -7833, (int) key);
    argCache[200] = decodeString(-1522378050 + -(char) -1063, -1522509120 - -(char) -14299, (int) key);
    argCache[201] = decodeString(-1522378050 + -(char) -1062, -1522509120 - -(char) -18872, (int) key);
    argCache[202] = decodeString(-1522378050 + -(char) -1065, -1522509120 - -(char) -16608, (int) key);
    argCache[203] = decodeString(-1522378050 + -(char) -1064, -1522509120 - -(char) -15773, (int) key);
    argCache[204] = decodeString(-1522378050 + -(char) -1059, 1522509120 - (char) -16460, (int) key);
    argCache[205] = decodeString(-1522378050 + -(char) -1058, 1522509120 - (char) -23045, (int) key);
    argCache[206] = decodeString(-1522378050 + -(char) -1061, -1522509120 - -(char) -9900, (int) key);
    argCache[207] = decodeString(-1522378050 + -(char) -1060, 1522509120 - (char) -15409, (int) key);
    argCache[208] = decodeString(-1522378050 + -(char) -1087, 1522509120 - (char) -12805, (int) key);
    argCache[209] = decodeString(-1522378050 + -(char) -1086, -1522509120 - -(char) -13373, (int) key);
    argCache[210] = decodeString(-1522378050 + -(char) -1089, 1522509120 - (char) -18057, (int) key);
    argCache[211] = decodeString(-1522378050 + -(char) -1088, 1522509120 - (char) -17024, (int) key);
    argCache[212] = decodeString(-1522378050 + -(char) -1083, 1522509120 - (char) -7590, (int) key);
    argCache[213] = decodeString(-1522378050 + -(char) -1082, 1522509120 - (char) -6757, (int) key);
    argCache[214] = decodeString(-1522378050 + -(char) -1085, -1522509120 - -(char) -19765, (int) key);
    argCache[215] = decodeString(-1522378050 + -(char) -1084, 1522509120 - (char) -21239, (int) key);
    argCache[216] = decodeString(-1522378050 + -(char) -1079, -1522378050 + -(char) -7502, (int) key);
    argCache[217] = decodeString(-1522378050 + -(char) -1078, 1522378050 + (char) -2518, (int) key);
    argCache[218] = decodeString(-1522378050 + -(char) -1081, -1522378050 + -(char) -5429, (int) key);
    argCache[219] = decodeString(-1522378050 + -(char) -1080, -1522509120 - -(char) -5128, (int) key);
    argCache[220] = decodeString(-1522378050 + -(char) -1075, 1522378050 + (char) -5750, (int) key);
    argCache[221] = decodeString(-1522378050 + -(char) -1074, -1522509120 - -(char) -15646, (int) key);
    argCache[222] = decodeString(-1522378050 + -(char) -1077, 1522509120 - (char) -21989, (int) key);
    argCache[223] = decodeString(-1522378050 + -(char) -1076, 1522509120 - (char) -16918, (int) key);
    argCache[224] = decodeString(-1522378050 + -(char) -1039, -1522378050 + -(char) -7801, (int) key);
    argCache[225] = decodeString(-1522378050 + -(char) -1038, -1522509120 - -(char) -21971, (int) key);
    argCache[226] = decodeString(-1522378050 + -(char) -1041, 1522378050 + (char) -1331, (int) key);
    argCache[227] = decodeString(-1522378050 + -(char) -1040, -1522378050 + -(char) -9414, (int) key);
    argCache[228] = decodeString(-1522378050 + -(char) -1035, 1522509120 - (char) -7411, (int) key);
    argCache[229] = decodeString(-1522378050 + -(char) -1034, 1522509120 - (char) -19220, (int) key);
    argCache[230] = decodeString(-1522378050 + -(char) -1037, 1522509120 - (char) -11411, (int) key);
    argCache[231] = decodeString(-1522378050 + -(char) -1036, 1522509120 - (char) -14286, (int) key);
    argCache[232] = decodeString(-1522378050 + -(char) -1031, -1522509120 - -(char) -4847, (int) key);
    argCache[233] = decodeString(-1522378050 + -(char) -1030, -1522509120 - -(char) -19807, (int) key);
    argCache[234] = decodeString(-1522378050 + -(char) -1033, -1522378050 + -(char) -5024, (int) key);
    argCache[235] = decodeString(-1522378050 + -(char) -1032, -1522509120 - -(char) -9884, (int) key);
    argCache[236] = decodeString(-1522378050 + -(char) -1027, 1522378050 + (char) -1580, (int) key);
    argCache[237] = decodeString(-1522378050 + -(char) -1026, 1522378050 + (char) -1076, (int) key);
    argCache[238] = decodeString(-1522378050 + -(char) -1029, 1522509120 - (char) -4144, (int) key);
    argCache[239] = decodeString(-1522378050 + -(char) -1028, -1522509120 - -(char) -3518, (int) key);
    argCache[240] = decodeString(-1522378050 + -(char) -1055, -1522378050 + -(char) -7533, (int) key);
    argCache[241] = decodeString(-1522378050 + -(char) -1054, -1522509120 - -(char) -15024, (int) key);
    argCache[242] = decodeString(-1522378050 + -(char) -1057, -1522509120 - -(char) -18361, (int) key);
    argCache[243] = decodeString(-1522378050 + -(char) -1056, 1522509120 - (char) -16825, (int) key);
    argCache[244] = decodeString(-1522378050 + -(char) -1051, 1522509120 - (char) -22088, (int) key);
    argCache[245] = decodeString(-1522378050 + -(char) -1050, -1522378050 + -(char) -1180, (int) key);
    argCache[246] = decodeString(-1522378050 + -(char) -1053, 1522509120 - (char) -15050, (int) key);
    argCache[247] = decodeString(-1522378050 + -(char) -1052, -1522378050 + -(char) -5427, (int) key);
    argCache[248] = decodeString(-1522378050 + -(char) -1047, -1522509120 - -(char) -16539, (int) key);
    argCache[249] = decodeString(-1522378050 + -(char) -1046, -1522509120 - -(char) -22776, (int) key);
    argCache[250] = decodeString(-1522378050 + -(char) -1049, 1522509120 - (char) -12049, (int) key);
    argCache[251] = decodeString(-1522378050 + -(char) -1048, -1522378050 + -(char) -7920, (int) key);
    argCache[252] = decodeString(-1522378050 + -(char) -1043, 1522509120 - (char) -8419, (int) key);
    argCache[253] = decodeString(-1522378050 + -(char) -1042, -1522509120 - -(char) -9396, (int) key);
    argCache[254] = decodeString(-1522378050 + -(char) -1045, 1522509120 - (char) -735, (int) key);
    argCache[255] = decodeString(-1522378050 + -(char) -1044, 1522509120 - (char) -10623, (int) key);
    argCache[256] = decodeString(-1522378050 + -(char) -1135, 1522509120 - (char) -21112, (int) key);
    argCache[257] = decodeString(-1522378050 + -(char) -1134, 1522378050 + (char) -760, (int) key);
    argCache[258] = decodeString(-1522378050 + -(char) -1137, -1522509120 - -(char) -318, (int) key);
    argCache[259] = decodeString(-1522378050 + -(char) -1136, 1522378050 + (char) -8521, (int) key);
    argCache[260] = decodeString(-1522378050 + -(char) -1131, 1522378050 + (char) -59, (int) key);
    argCache[261] = decodeString(-1522378050 + -(char) -1130, 1522509120 - (char) -12487, (int) key);
    argCache[262] = decodeString(-1522378050 + -(char) -1133, -1522509120 - -(char) -10770, (int) key);
    argCache[263] = decodeString(-1522378050 + -(char) -1132, -1522509120 - -(char) -18743, (int) key);
    argCache[264] = decodeString(-1522378050 + -(char) -1127, -1522509120 - -(char) -18841, (int) key);
    argCache[265] = decodeString(-1522378050 + -(char) -1126, -1522509120 - -(char) -7959, (int) key);
    argCache[266] = decodeString(-1522378050 + -(char) -1129, 1522509120 - (char) -11034, (int) key);
    argCache[267] = decodeString(-1522378050 + -(char) -1128, -1522509120 - -(char) -16790, (int) key);
    argCache[268] = decodeString(-1522378050 + -(char) -1123, 1522378050 + (char) -8893, (int) key);
    argCache[269] = decodeString(-1522378050 + -(char) -1122, -1522509120 - -(char) -244, (int) key);
    argCache[270] = decodeString(-1522378050 + -(char) -1125, 1522509120 - (char) -6871, (int) key);
    argCache[271] = decodeString(-1522378050 + -(char) -1124, 1522509120 - (char) -21620, (int) key);
    argCache[272] = decodeString(-1522378050 + -(char) -1151, 1522509120 - (char) -18349, (int) key);
    argCache[273] = decodeString(-1522378050 + -(char) -1150, 1522378050 + (char) -2860, (int) key);
    argCache[274] = decodeString(-1522378050 + -(char) -1153, 1522509120 - (char) -15024, (int) key);
    argCache[275] = decodeString(-1522378050 + -(char) -1152, -1522509120 - -(char) -17696, (int) key);
    argCache[276] = decodeString(-1522378050 + -(char) -1147, 1522509120 - (char) -8913, (int) key);
    argCache[277] = decodeString(-1522378050 + -(char) -1146, 1522509120 - (char) -20029, (int) key);
    argCache[278] = decodeString(-1522378050 + -(char) -1149, 1522509120 - (char) -18677, (int) key);
    argCache[279] = decodeString(-1522378050 + -(char) -1148, -1522509120 - -(char) -7700, (int) key);
    argCache[280] = decodeString(-1522378050 + -(char) -1143, 1522509120 - (char) -13166, (int) key);
    argCache[281] = decodeString(-1522378050 + -(char) -1142, -1522509120 - -(char) -5645, (int) key);
    argCache[282] = decodeString(-1522378050 + -(char) -1145, 1522378050 + (char) -7688, (int) key);
    argCache[283] = decodeString(-1522378050 + -(char) -1144, 1522509120 - (char) -22469, (int) key);
    argCache[284] = decodeString(-1522378050 + -(char) -1139, 1522509120 - (char) -2322, (int) key);
    argCache[285] = decodeString(-1522378050 + -(char) -1138, -1522509120 - -(char) -18210, (int) key);
    argCache[286] = decodeString(-1522378050 + -(char) -1141, 1522509120 - (char) -6330, (int) key);
    argCache[287] = decodeString(-1522378050 + -(char) -1140, -1522509120 - -(char) -15648, (int) key);
    argCache[288] = decodeString(-1522378050 + -(char) -1103, -1522509120 - -(char) -12259, (int) key);
    argCache[289] = decodeString(-1522378050 + -(char) -1102, 1522509120 - (char) -9203, (int) key);
    argCache[290] = decodeString(-1522378050 + -(char) -1105, 1522509120 - (char) -12525, (int) key);
    argCache[291] = decodeString(-1522378050 + -(char) -1104, -1522509120 - -(char) -14246, (int) key);
    argCache[292] = decodeString(-1522378050 + -(char) -1099, 1522509120 - (char) -8404, (int) key);
    argCache[293] = decodeString(-1522378050 + -(char) -1098, -1522509120 - -(char) -21325, (int) key);
    argCache[294] = decodeString(-1522378050 + -(char) -1101, 1522509120 - (char) -7665, (int) key);
    argCache[295] = decodeString(-1522378050 + -(char) -1100, -1522509120 - -(char) -12418, (int) key);
    argCache[296] = decodeString(-1522378050 + -(char) -1095, 1522509120 - (char) -14401, (int) key);
    argCache[297] = decodeString(-1522378050 + -(char) -1094, 1522378050 + (char) -4756, (int) key);
    argCache[298] = decodeString(-1522378050 + -(char) -1097, 1522509120 - (char) -1982, (int) key);
    argCache[299] = decodeString(-1522378050 + -(char) -1096, -1522378050 + -(char) -1567, (int) key);
    argCache[300] = decodeString(-1522378050 + -(char) -1091, 1522509120 - (char) -14629, (int) key);
    argCache[301] = decodeString(-1522378050 + -(char) -1090, 1522378050 + (char) -4998, (int) key);
    argCache[302] = decodeString(-1522378050 + -(char) -1093, 1522509120 - (char) -11136, (int) key);
    argCache[303] = decodeString(-1522378050 + -(char) -1092, 1522509120 - (char) -13709, (int) key);
    argCache[304] = decodeString(-1522378050 + -(char) -1119, -1522509120 - -(char) -6409, (int) key);
    argCache[305] = decodeString(-1522378050 + -(char) -1118, 1522509120 - (char) -22786, (int) key);
    argCache[306] = decodeString(-1522378050 + -(char) -1121, 1522378050 + (char) -6392, (int) key);
    argCache[307] = decodeString(-1522378050 + -(char) -1120, -1522509120 - -(char) -13260, (int) key);
    argCache[308] = decodeString(-1522378050 + -(char) -1115, -1522509120 - -(char) -4087, (int) key);
    argCache[309] = decodeString(-1522378050 + -(char) -1114, -1522509120 - -(char) -1824, (int) key);
    argCache[310] = decodeString(-1522378050 + -(char) -1117, -1522509120 - -(char) -14784, (int) key);
    argCache[311] = decodeString(-1522378050 + -(char) -1116, -1522509120 - -(char) -12218, (int) key);
    argCache[312] = decodeString(-1522378050 + -(char) -1111, -1522378050 + -(char) -1053, (int) key);
    argCache[313] = decodeString(-1522378050 + -(char) -1110, -1522509120 - -(char) -9238, (int) key);
    argCache[314] = decodeString(-1522378050 + -(char) -1113, -1522509120 - -(char) -17266, (int) key);
    argCache[315] = decodeString(-1522378050 + -(char) -1112, 1522509120 - (char) -12283, (int) key);
    argCache[316] = decodeString(-1522378050 + -(char) -1107, 1522509120 - (char) -8876, (int) key);
    argCache[317] = decodeString(-1522378050 + -(char) -1106, -1522509120 - -(char) -12204, (int) key);
    argCache[318] = decodeString(-1522378050 + -(char) -1109, 1522509120 - (char) -20790, (int) key);
    argCache[319] = decodeString(-1522378050 + -(char) -1108, 1522509120 - (char) -4150, (int) key);
    argCache[320] = decodeString(-1522378050 + -(char) -1199, -1522509120 - -(char) -7595, (int) key);
    argCache[321] = decodeString(-1522378050 + -(char) -1198, -1522509120 - -(char) -6966, (int) key);
    argCache[322] = decodeString(-1522378050 + -(char) -1201, -1522509120 - -(char) -18929, (int) key);
    argCache[323] = decodeString(-1522378050 + -(char) -1200, 1522509120 - (char) -10189, (int) key);
    argCache[324] = decodeString(-1522378050 + -(char) -1195, 1522378050 + (char) -9136, (int) key);
    argCache[325] = decodeString(-1522378050 + -(char) -1194, 1522509120 - (char) -20662, (int) key);
    argCache[326] = decodeString(-1522378050 + -(char) -1197, 1522509120 - (char) -581, (int) key);
    argCache[327] = decodeString(-1522378050 + -(char) -1196, -1522509120 - -(char) -17817, (int) key);
    argCache[328] = decodeString(-1522378050 + -(char) -1191, 1522509120 - (char) -11204, (int) key);
    argCache[329] = decodeString(-1522378050 + -(char) -1190, -1522378050 + -(char) -6804, (int) key);
    argCache[330] = decodeString(-1522378050 + -(char) -1193, -1522509120 - -(char) -8964, (int) key);
    argCache[331] = decodeString(-1522378050 + -(char) -1192, 1522509120 - (char) -4417, (int) key);
    argCache[332] = decodeString(-1522378050 + -(char) -1187, 1522378050 + (char) -6339, (int) key);
    argCache[333] = decodeString(-1522378050 + -(char) -1186, 1522509120 - (char) -5921, (int) key);
    argCache[334] = decodeString(-1522378050 + -(char) -1189, -1522509120 - -(char) -1313, (int) key);
    argCache[335] = decodeString(-1522378050 + -(char) -1188, 1522378050 + (char) -5708, (int) key);
    argCache[336] = decodeString(-1522378050 + -(char) -1215, 1522509120 - (char) -179, (int) key);
    argCache[337] = decodeString(-1522378050 + -(char) -1214, 1522509120 - (char) -18324, (int) key);
    argCache[338] = decodeString(-1522378050 + -(char) -1217, 1522509120 - (char) -4903, (int) key);
    argCache[339] = decodeString(-1522378050 + -(char) -1216, 1522509120 - (char) -5445, (int) key);
    argCache[340] = decodeString(-1522378050 + -(char) -1211, 1522509120 - (char) -7991, (int) key);
    argCache[341] = decodeString(-1522378050 + -(char) -1210, -1522509120 - -(char) -19170, (int) key);
    argCache[342] = decodeString(-1522378050 + -(char) -1213, 1522378050 + (char) -6354, (int) key);
    argCache[343] = decodeString(-1522378050 + -(char) -1212, -1522509120 - -(char) -14828, (int) key);
    argCache[344] = decodeString(-1522378050 + -(char) -1207, -1522378050 + -(char) -3665, (int) key);
    argCache[345] = decodeString(-1522378050 + -(char) -1206, 1522509120 - (char) -20824, (int) key);
    argCache[346] = decodeString(-1522378050 + -(char) -1209, 1522378050 + (char) -3874, (int) key);
    argCache[347] = decodeString(-1522378050 + -(char) -1208, 1522509120 - (char) -19694, (int) key);
    argCache[348] = decodeString(-1522378050 + -(char) -1203, -1522509120 - -(char) -18956, (int) key);
    argCache[349] = decodeString(-1522378050 + -(char) -1202, 1522509120 - (char) -3244, (int) key);
    argCache[350] = decodeString(-1522378050 + -(char) -1205, 1522509120 - (char) -3796, (int) key);
    argCache[351] = decodeString(-1522378050 + -(char) -1204, -1522509120 - -(char) -14589, (int) key);
    argCache[352] = decodeString(-1522378050 + -(char) -1167, 1522509120 - (char) -17291, (int) key);
    argCache[353] = decodeString(-1522378050 + -(char) -1166, 1522378050 + (char) -6252, (int) key);
    argCache[354] = decodeString(-1522378050 + -(char) -1169, -1522509120 - -(char) -1528, (int) key);
    argCache[355] = decodeString(-1522378050 + -(char) -1168, 1522509120 - (char) -19798, (int) key);
    argCache[356] = decodeString(-1522378050 + -(char) -1163, 1522509120 - (char) -21877, (int) key);
    argCache[357] = decodeString(-1522378050 + -(char) -1162, -1522509120 - -(char) -18323, (int) key);
    argCache[358] = decodeString(-1522378050 + -(char) -1165, 1522378050 + (char) -9106, (int) key);
    argCache[359] = decodeString(-1522378050 + -(char) -1164, -1522378050 + -(char) -6746, (int) key);
    argCache[360] = decodeString(-1522378050 + -(char) -1159, -1522509120 - -(char) -19925, (int) key);
    argCache[361] = decodeString(-1522378050 + -(char) -1158, 1522509120 - (char) -19734, (int) key);
    argCache[362] = decodeString(-1522378050 + -(char) -1161, -1522509120 - -(char) -22451, (int) key);
    argCache[363] = decodeString(-1522378050 + -(char) -1160, -1522378050 + -(char) -5009, (int) key);
    argCache[364] = decodeString(-1522378050 + -(char) -1155, -1522378050 + -(char) -8625, (int) key);
    argCache[365] = decodeString(-1522378050 + -(char) -1154, 1522378050 + (char) -537, (int) key);
    argCache[366] = decodeString(-1522378050 + -(char) -1157, 1522509120 - (char) -17773, (int) key);
    argCache[367] = decodeString(-1522378050 + -(char) -1156, -1522509120 - -(char) -17136, (int) key);
    argCache[368] = decodeString(-1522378050 + -(char) -1183, -1522378050 + -(char) -4818, (int) key);
    argCache[369] = decodeString(-1522378050 + -(char) -1182, 1522378050 + (char) -3918, (int) key);
    argCache[370] = decodeString(-1522378050 + -(char) -1185, -1522509120 - -(char) -3439, (int) key);
    argCache[371] = decodeString(-1522378050 + -(char) -1184, 1522509120 - (char) -21687, (int) key);
    argCache[372] = decodeString(-1522378050 + -(char) -1179, -1522509120 - -(char) -7264, (int) key);
    argCache[373] = decodeString(-1522378050 + -(char) -1178, 1522509120 - (char) -11311, (int) key);
    argCache[374] = decodeString(-1522378050 + -(char) -1181, 1522378050 + (char) -8861, (int) key);
    argCache[375] = decodeString(-1522378050 + -(char) -1180, -1522509120 - -(char) -8558, (int) key);
    argCache[376] = decodeString(-1522378050 + -(char) -1175, 1522509120 - (char) -22453, (int) key);
    argCache[377] = decodeString(-1522378050 + -(char) -1174, 1522509120 - (char) -13726, (int) key);
    argCache[378] = decodeString(-1522378050 + -(char) -1177, 1522509120 - (char) -17620, (int) key);
    argCache[379] = decodeString(-1522378050 + -(char) -1176, -1522509120 - -(char) -16664, (int) key);
    argCache[380] = decodeString(-1522378050 + -(char) -1171, -1522378050 + -(char) -4143, (int) key);
    argCache[381] = decodeString(-1522378050 + -(char) -1170, 1522509120 - (char) -11718, (int) key);
    argCache[382] = decodeString(-1522378050 + -(char) -1173, 1522509120 - (char) -11706, (int) key);
    argCache[383] = decodeString(-1522378050 + -(char) -1172, -1522378050 + -(char) -2960, (int) key);
    argCache[384] = decodeString(-1522378050 + -(char) -1263, 1522509120 - (char) -5953, (int) key);
    argCache[385] = decodeString(-1522378050 + -(char) -1262, -1522509120 - -(char) -15551, (int) key);
    argCache[386] = decodeString(-1522378050 + -(char) -1265, -1522378050 + -(char) -2301, (int) key);
    argCache[387] = decodeString(-1522378050 + -(char) -1264, 1522509120 - (char) -21221, (int) key);
    argCache[388] = decodeString(-1522378050 + -(char) -1259, 1522509120 - (char) -9233, (int) key);
    argCache[389] = decodeString(-1522378050 + -(char) -1258, 1522378050 + (char) -8370, (int) key);
    argCache[390] = decodeString(-1522378050 + -(char) -1261, -1522509120 - -(char) -10673, (int) key);
    argCache[391] = decodeString(-1522378050 + -(char) -1260, 1522509120 - (char) -3913, (int) key);
    argCache[392] = decodeString(-1522378050 + -(char) -1255, -1522509120 - -(char) -11058, (int) key);
    argCache[393] = decodeString(-1522378050 + -(char) -1254, 1522509120 - (char) -16418, (int) key);
    argCache[394] = decodeString(-1522378050 + -(char) -1257, -1522509120 - -(char) -17569, (int) key);
    argCache[395] = decodeString(-1522378050 + -(char) -1256, 1522509120 - (char) -5190, (int) key);
    argCache[396] = decodeString(-1522378050 + -(char) -1251, -1522509120 - -(char) -13781, (int) key);
    argCache[397] = decodeString(-1522378050 + -(char) -1250, 1522509120 - (char) -7507, (int) key);
    argCache[398] = decodeString(-1522378050 + -(char) -1253, -1522509120 - -(char) -19919, (int) key);
    argCache[399] = decodeString(-1522378050 + -(char) -1252, -1522509120 - -(char) -14379, (int) key);
    argCache[400] = decodeString(-1522378050 + -(char) -1279, -1522509120 - -(char) -17060, (int) key);
    argCache[401] = decodeString(-1522378050 + -(char) -1278, 1522509120 - (char) -20682, (int) key);
    argCache[402] = decodeString(-1522378050 + -(char) -1281, 1522378050 + (char) -8099, (int) key);
    argCache[403] = decodeString(-1522378050 + -(char) -1280, -1522378050 + -(char) -4672, (int) key);
    argCache[404] = decodeString(-1522378050 + -(char) -1275, -1522509120 - -(char) -19601, (int) key);
    argCache[405] = decodeString(-1522378050 + -(char) -1274, 1522509120 - (char) -4343, (int) key);
    argCache[406] = decodeString(-1522378050 + -(char) -1277, -1522378050 + -(char) -3952, (int) key);
    argCache[407] = decodeString(-1522378050 + -(char) -1276, 1522378050 + (char) -4205, (int) key);
    argCache[408] = decodeString(-1522378050 + -(char) -1271, -1522378050 + -(char) -1164, (int) key);
    argCache[409] = decodeString(-1522378050 + -(char) -1270, 1522378050 + (char) -5691, (int) key);
    argCache[410] = decodeString(-1522378050 + -(char) -1273, 1522509120 - (char) -1254, (int) key);
    argCache[411] = decodeString(-1522378050 + -(char) -1272, 1522378050 + (char) -4139, (int) key);
    argCache[412] = decodeString(-1522378050 + -(char) -1267, 1522509120 - (char) -22352, (int) key);
    argCache[413] = decodeString(-1522378050 + -(char) -1266, 1522509120 - (char) -14382, (int) key);
    argCache[414] = decodeString(-1522378050 + -(char) -1269, -1522509120 - -(char) -22254, (int) key);
    argCache[415] = decodeString(-1522378050 + -(char) -1268, -1522378050 + -(char) -9343, (int) key);
    argCache[416] = decodeString(-1522378050 + -(char) -1231, -1522509120 - -(char) -2922, (int) key);
    argCache[417] = decodeString(-1522378050 + -(char) -1230, 1522378050 + (char) -4690, (int) key);
    argCache[418] = decodeString(-1522378050 + -(char) -1233, 1522509120 - (char) -23157, (int) key);
    argCache[419] = decodeString(-1522378050 + -(char) -1232, -1522378050 + -(char) -918, (int) key);
    argCache[420] = decodeString(-1522378050 + -(char) -1227, -1522509120 - -(char) -8593, (int) key);
    argCache[421] = decodeString(-1522378050 + -(char) -1226, 1522509120 - (char) -18032, (int) key);
    argCache[422] = decodeString(-1522378050 + -(char) -1229, 1522509120 - (char) -19929, (int) key);
    argCache[423] = decodeString(-1522378050 + -(char) -1228, 1522509120 - (char) -11521, (int) key);
    argCache[424] = decodeString(-1522378050 + -(char) -1223, -1522509120 - -(char) -19380, (int) key);
    argCache[425] = decodeString(-1522378050 + -(char) -1222, -1522509120 - -(char) -17167, (int) key);
    argCache[426] = decodeString(-1522378050 + -(char) -1225, 1522509120 - (char) -13170, (int) key);
    argCache[427] = decodeString(-1522378050 + -(char) -1224, -1522378050 + -(char) -699, (int) key);
    argCache[428] = decodeString(-1522378050 + -(char) -1219, -1522378050 + -(char) -4408, (int) key);
    argCache[429] = decodeString(-1522378050 + -(char) -1218, -1522509120 - -(char) -14624, (int) key);
    argCache[430] = decodeString(-1522378050 + -(char) -1221, 1522509120 - (char) -15764, (int) key);
    argCache[431] = decodeString(-1522378050 + -(char) -1220, 1522509120 - (char) -15960, (int) key);
    argCache[432] = decodeString(-1522378050 + -(char) -1247, 1522509120 - (char) -9289, (int) key);
    argCache[433] = decodeString(-1522378050 + -(char) -1246, -1522509120 - -(char) -16164, (int) key);
    argCache[434] = decodeString(-1522378050 + -(char) -1249, 1522509120 - (char) -16857, (int) key);
    argCache[435] = decodeString(-1522378050 + -(char) -1248, -1522509120 - -(char) -16835, (int) key);
    argCache[436] = decodeString(-1522378050 + -(char) -1243, -1522509120 - -(char) -13148, (int) key);
    argCache[437] = decodeString(-1522378050 + -(char) -1242, -1522509120 - -(char) -3315, (int) key);
    argCache[438] = decodeString(-1522378050 + -(char) -1245, -1522509120 - -(char) -21864, (int) key);
    argCache[439] = decodeString(-1522378050 + -(char) -1244, 1522509120 - (char) -14432, (int) key);
    argCache[440] = decodeString(-1522378050 + -(char) -1239, 1522378050 + (char) -4705, (int) key);
    argCache[441] = decodeString(-1522378050 + -(char) -1238, -1522509120 - -(char) -12192, (int) key);
    argCache[442] = decodeString(-1522378050 + -(char) -1241, -1522378050 + -(char) -8556, (int) key);
    argCache[443] = decodeString(-1522378050 + -(char) -1240, 1522509120 - (char) -5056, (int) key);
    argCache[444] = decodeString(-1522378050 + -(char) -1235, -1522378050 + -(char) -6288, (int) key);
    argCache[445] = decodeString(-1522378050 + -(char) -1234, 1522378050 + (char) -4522, (int) key);
    argCache[446] = decodeString(-1522378050 + -(char) -1237, -1522509120 - -(char) -16412, (int) key);
    argCache[447] = decodeString(-1522378050 + -(char) -1236, 1522509120 - (char) -12101, (int) key);
    argCache[448] = decodeString(-1522378050 + -(char) -1327, 1522509120 - (char) -20911, (int) key);
    argCache[449] = decodeString(-1522378050 + -(char) -1326, 1522509120 - (char) -2218, (int) key);
    argCache[450] = decodeString(-1522378050 + -(char) -1329, 1522509120 - (char) -21587, (int) key);
    argCache[451] = decodeString(-1522378050 + -(char) -1328, 1522509120 - (char) -21778, (int) key);
    argCache[452] = decodeString(-1522378050 + -(char) -1323, 1522509120 - (char) -4637, (int) key);
    argCache[453] = decodeString(-1522378050 + -(char) -1322, 1522378050 + (char) -6314, (int) key);
    argCache[454] = decodeString(-1522378050 + -(char) -1325, 1522378050 + (char) -3642, (int) key);
    argCache[455] = decodeString(-1522378050 + -(char) -1324, 1522509120 - (char) -12535, (int) key);
    argCache[456] = decodeString(-1522378050 + -(char) -1319, -1522378050 + -(char) -393, (int) key);
    argCache[457] = decodeString(-1522378050 + -(char) -1318, 1522509120 - (char) -12705, (int) key);
    argCache[458] = decodeString(-1522378050 + -(char) -1321, -1522378050 + -(char) -2692, (int) key);
    argCache[459] = decodeString(-1522378050 + -(char) -1320, 1522509120 - (char) -20503, (int) key);
    argCache[460] = decodeString(-1522378050 + -(char) -1315, 1522378050 + (char) -2724, (int) key);
    argCache[461] = decodeString(-1522378050 + -(char) -1314, -1522509120 - -(char) -4355, (int) key);
    argCache[462] = decodeString(-1522378050 + -(char) -1317, 1522509120 - (char) -6624, (int) key);
    argCache[463] = decodeString(-1522378050 + -(char) -1316, 1522378050 + (char) -9322, (int) key);
    argCache[464] = decodeString(-1522378050 + -(char) -1343, -1522509120 - -(char) -5007, (int) key);
    argCache[465] = decodeString(-1522378050 + -(char) -1342, -1522509120 - -(char) -10261, (int) key);
    argCache[466] = decodeString(-1522378050 + -(char) -1345, 1522378050 + (char) -1103, (int) key);
    argCache[467] = decodeString(-1522378050 + -(char) -1344, -1522509120 - -(char) -10386, (int) key);
    argCache[468] = decodeString(-1522378050 + -(char) -1339, -1522509120 - -(char) -17281, (int) key);
    argCache[469] = decodeString(-1522378050 + -(char) -1338, 1522509120 - (char) -17724, (int) key);
    argCache[470] = decodeString(-1522378050 + -(char) -1341, 1522378050 + (char) -845, (int) key);
    argCache[471] = decodeString(-1522378050 + -(char) -1340, 1522378050 + (char) -161, (int) key);
    argCache[472] = decodeString(-1522378050 + -(char) -1335, 1522509120 - (char) -5707, (int) key);
    argCache[473] = decodeString(-1522378050 + -(char) -1334, 1522509120 - (char) -1219, (int) key);
    argCache[474] = decodeString(-1522378050 + -(char) -1337, -1522509120 - -(char) -10696, (int) key);
    argCache[475] = decodeString(-1522378050 + -(char) -1336, 1522509120 - (char) -22093, (int) key);
    argCache[476] = decodeString(-1522378050 + -(char) -1331, -1522378050 + -(char) -3816, (int) key);
    argCache[477] = decodeString(-1522378050 + -(char) -1330, 1522378050 + (char) -6297, (int) key);
    argCache[478] = decodeString(-1522378050 + -(char) -1333, 1522509120 - (char) -10191, (int) key);
    argCache[479] = decodeString(-1522378050 + -(char) -1332, -1522509120 - -(char) -10079, (int) key);
    argCache[480] = decodeString(-1522378050 + -(char) -1295, 1522509120 - (char) -6423, (int) key);
    argCache[481] = decodeString(-1522378050 + -(char) -1294, 1522509120 - (char) -12181, (int) key);
    argCache[482] = decodeString(-1522378050 + -(char) -1297, 1522509120 - (char) -14971, (int) key);
    argCache[483] = decodeString(-1522378050 + -(char) -1296, -1522378050 + -(char) -2035, (int) key);
    argCache[484] = decodeString(-1522378050 + -(char) -1291, -1522509120 - -(char) -5925, (int) key);
    argCache[485] = decodeString(-1522378050 + -(char) -1290, -1522509120 - -(char) -11485, (int) key);
    argCache[486] = decodeString(-1522378050 + -(char) -1293, -1522509120 - -(char) -8337, (int) key);
    argCache[487] = decodeString(-1522378050 + -(char) -1292, 1522509120 - (char) -1760, (int) key);
    argCache[488] = decodeString(-1522378050 + -(char) -1287, 1522509120 - (char) -4433, (int) key);
    argCache[489] = decodeString(-1522378050 + -(char) -1286, 1522378050 + (char) -3743, (int) key);
    argCache[490] = decodeString(-1522378050 + -(char) -1289, -1522378050 + -(char) -4634, (int) key);
    argCache[491] = decodeString(-1522378050 + -(char) -1288, 1522509120 - (char) -14238, (int) key);
    argCache[492] = decodeString(-1522378050 + -(char) -1283, 1522509120 - (char) -13996, (int) key);
    argCache[493] = decodeString(-1522378050 + -(char) -1282, 1522509120 - (char) -11129, (int) key);
    argCache[494] = decodeString(-1522378050 + -(char) -1285, -1522378050 + -(char) -6104, (int) key);
    argCache[495] = decodeString(-1522378050 + -(char) -1284, 1522509120 - (char) -16641, (int) key);
    argCache[496] = decodeString(-1522378050 + -(char) -1311, -1522378050 + -(char) -2343, (int) key);
    argCache[497] = decodeString(-1522378050 + -(char) -1310, -1522509120 - -(char) -1018, (int) key);
    argCache[498] = decodeString(-1522378050 + -(char) -1313, -1522509120 - -(char) -21266, (int) key);
    argCache[499] = decodeString(-1522378050 + -(char) -1312, 1522378050 + (char) -1707, (int) key);
    argCache[500] = decodeString(-1522378050 + -(char) -1307, 1522378050 + (char) -238, (int) key);
    argCache[501] = decodeString(-1522378050 + -(char) -1306, -1522378050 + -(char) -8870, (int) key);
    argCache[502] = decodeString(-1522378050 + -(char) -1309, 1522378050 + (char) -2705, (int) key);
    argCache[503] = decodeString(-1522378050 + -(char) -1308, -1522509120 - -(char) -16735, (int) key);
    argCache[504] = decodeString(-1522378050 + -(char) -1303, 1522509120 - (char) -2341, (int) key);
    argCache[505] = decodeString(-1522378050 + -(char) -1302, -1522509120 - -(char) -13620, (int) key);
    argCache[506] = decodeString(-1522378050 + -(char) -1305, -1522509120 - -(char) -14625, (int) key);
    argCache[507] = decodeString(-1522378050 + -(char) -1304, 1522509120 - (char) -9972, (int) key);
    argCache[508] = decodeString(-1522378050 + -(char) -1299, -1522509120 - -(char) -1448, (int) key);
    argCache[509] = decodeString(-1522378050 + -(char) -1298, -1522509120 - -(char) -1130, (int) key);
    argCache[510] = decodeString(-1522378050 + -(char) -1301, 1522509120 - (char) -8429, (int) key);
    argCache[511] = decodeString(-1522378050 + -(char) -1300, 1522509120 - (char) -22906, (int) key);
    argCache[512] = decodeString(-1522378050 + -(char) -367, -1522378050 + -(char) -4799, (int) key);
    argCache[513] = decodeString(-1522378050 + -(char) -366, 1522509120 - (char) -21246, (int) key);
    argCache[514] = decodeString(-1522378050 + -(char) -369, -1522378050 + -(char) -4895, (int) key);
    argCache[515] = decodeString(-1522378050 + -(char) -368, 1522378050 + (char) -643, (int) key);
    argCache[516] = decodeString(-1522378050 + -(char) -363, -1522509120 - -(char) -17592, (int) key);
    argCache[517] = decodeString(-1522378050 + -(char) -362, 1522509120 - (char) -13921, (int) key);
    argCache[518] = decodeString(-1522378050 + -(char) -365, 1522509120 - (char) -16425, (int) key);
    argCache[519] = decodeString(-1522378050 + -(char) -364, -1522509120 - -(char) -5411, (int) key);
    argCache[520] = decodeString(-1522378050 + -(char) -359, -1522378050 + -(char) -3671, (int) key);
    argCache[521] = decodeString(-1522378050 + -(char) -358, 1522378050 + (char) -1812, (int) key);
    argCache[522] = decodeString(-1522378050 + -(char) -361, 1522378050 + (char) -4131, (int) key);
    argCache[523] = decodeString(-1522378050 + -(char) -360, -1522509120 - -(char) -20191, (int) key);
    argCache[524] = decodeString(-1522378050 + -(char) -355, -1522509120 - -(char) -4125, (int) key);
    argCache[525] = decodeString(-1522378050 + -(char) -354, -1522378050 + -(char) -5914, (int) key);
    argCache[526] = decodeString(-1522378050 + -(char) -357, -1522378050 + -(char) -359, (int) key);
    argCache[527] = decodeString(-1522378050 + -(char) -356, -1522509120 - -(char) -22779, (int) key);
    argCache[528] = decodeString(-1522378050 + -(char) -383, -1522509120 - -(char) -8998, (int) key);
    argCache[529] = decodeString(-1522378050 + -(char) -382, 1522509120 - (char) -3753, (int) key);
    argCache[530] = decodeString(-1522378050 + -(char) -385, -1522509120 - -(char) -6252, (int) key);
    argCache[531] = decodeString(-1522378050 + -(char) -384, 1522509120 - (char) -2362, (int) key);
    argCache[532] = decodeString(-1522378050 + -(char) -379, 1522509120 - (char) -20245, (int) key);
    argCache[533] = decodeString(-1522378050 + -(char) -378, 1522509120 - (char) -15302, (int) key);
    argCache[534] = decodeString(-1522378050 + -(char) -381, 1522509120 - (char) -17172, (int) key);
    argCache[535] = decodeString(-1522378050 + -(char) -380, 1522509120 - (char) -18764, (int) key);
    argCache[536] = decodeString(-1522378050 + -(char) -375, 1522509120 - (char) -158, (int) key);
    argCache[537] = decodeString(-1522378050 + -(char) -374, 1522378050 + (char) -4728, (int) key);
    argCache[538] = decodeString(-1522378050 + -(char) -377, 1522509120 - (char) -20286, (int) key);
    argCache[539] = decodeString(-1522378050 + -(char) -376, 1522509120 - (char) -19672, (int) key);
    argCache[540] = decodeString(-1522378050 + -(char) -371, -1522509120 - -(char) -4725, (int) key);
    argCache[541] = decodeString(-1522378050 + -(char) -370, 1522378050 + (char) -7495, (int) key);
    argCache[542] = decodeString(-1522378050 + -(char) -373, -1522509120 - -(char) -2875, (int) key);
    argCache[543] = decodeString(-1522378050 + -(char) -372, 1522378050 + (char) -9424, (int) key);
    argCache[544] = decodeString(-1522378050 + -(char) -335, -1522378050 + -(char) -8327, (int) key);
    argCache[545] = decodeString(-1522378050 + -(char) -334, 1522509120 - (char) -7676, (int) key);
    argCache[546] = decodeString(-1522378050 + -(char) -337, -1522509120 - -(char) -19891, (int) key);
    argCache[547] = decodeString(-1522378050 + -(char) -336, -1522509120 - -(char) -1894, (int) key);
    argCache[548] = decodeString(-1522378050 + -(char) -331, 1522509120 - (char) -11218, (int) key);
    argCache[549] = decodeString(-1522378050 + -(char) -330, -1522509120 - -(char) -18075, (int) key);
    argCache[550] = decodeString(-1522378050 + -(char) -333, 1522509120 - (char) -22524, (int) key);
    argCache[551] = decodeString(-1522378050 + -(char) -332, 1522378050 + (char) -5126, (int) key);
    argCache[552] = decodeString(-1522378050 + -(char) -327, -1522509120 - -(char) -12160, (int) key);
    argCache[553] = decodeString(-1522378050 + -(char) -326, 1522509120 - (char) -13545, (int) key);
    argCache[554] = decodeString(-1522378050 + -(char) -329, -1522509120 - -(char) -9347, (int) key);
    argCache[555] = decodeString(-1522378050 + -(char) -328, 1522509120 - (char) -12596, (int) key);
    argCache[556] = decodeString(-1522378050 + -(char) -323, 1522509120 - (char) -17400, (int) key);
    argCache[557] = decodeString(-1522378050 + -(char) -322, 1522509120 - (char) -4219, (int) key);
    argCache[558] = decodeString(-1522378050 + -(char) -325, -1522509120 - -(char) -6360, (int) key);
    argCache[559] = decodeString(-1522378050 + -(char) -324, -1522378050 + -(char) -6212, (int) key);
    argCache[560] = decodeString(-1522378050 + -(char) -351, 1522378050 + (char) -762, (int) key);
    argCache[561] = decodeString(-1522378050 + -(char) -350, 1522509120 - (char) -8163, (int) key);
    argCache[562] = decodeString(-1522378050 + -(char) -353, -1522509120 - -(char) -19281, (int) key);
    argCache[563] = decodeString(-1522378050 + -(char) -352, 1522509120 - (char) -20871, (int) key);
    argCache[564] = decodeString(-1522378050 + -(char) -347, 1522378050 + (char) -9055, (int) key);
    argCache[565] = decodeString(-1522378050 + -(char) -346, -1522378050 + -(char) -7238, (int) key);
    argCache[566] = decodeString(-1522378050 + -(char) -349, -1522509120 - -(char) -97, (int) key);
    argCache[567] = decodeString(-1522378050 + -(char) -348, -1522509120 - -(char) -9611, (int) key);
    argCache[568] = decodeString(-1522378050 + -(char) -343, 1522378050 + (char) -8098, (int) key);
    argCache[569] = decodeString(-1522378050 + -(char) -342, 1522509120 - (char) -395, (int) key);
    argCache[570] = decodeString(-1522378050 + -(char) -345, 1522378050 + (char) -6359, (int) key);
    argCache[571] = decodeString(-1522378050 + -(char) -344, 1522378050 + (char) -5934, (int) key);
    argCache[572] = decodeString(-1522378050 + -(char) -339, -1522509120 - -(char) -3548, (int) key);
    argCache[573] = decodeString(-1522378050 + -(char) -338, 1522509120 - (char) -15979, (int) key);
    argCache[574] = decodeString(-1522378050 + -(char) -341, -1522509120 - -(char) -15064, (int) key);
    argCache[575] = decodeString(-1522378050 + -(char) -340, 1522509120 - (char) -13185, (int) key);
    argCache[576] = decodeString(-1522378050 + -(char) -431, 1522509120 - (char) -19529, (int) key);
    argCache[577] = decodeString(-1522378050 + -(char) -430, -1522378050 + -(char) -4811, (int) key);
    argCache[578] = decodeString(-1522378050 + -(char) -433, -1522509120 - -(char) -13876, (int) key);
    argCache[579] = decodeString(-1522378050 + -(char) -432, 1522378050 + (char) -8481, (int) key);
    argCache[580] = decodeString(-1522378050 + -(char) -427, 1522509120 - (char) -5736, (int) key);
    argCache[581] = decodeString(-1522378050 + -(char) -426, -1522378050 + -(char) -4589, (int) key);
    argCache[582] = decodeString(-1522378050 + -(char) -429, 1522509120 - (char) -528, (int) key);
    argCache[583] = decodeString(-1522378050 + -(char) -428, 1522378050 + (char) -1865, (int) key);
    argCache[584] = decodeString(-1522378050 + -(char) -423, -1522509120 - -(char) -3589, (int) key);
    argCache[585] = decodeString(-1522378050 + -(char) -422, 1522509120 - (char) -17305, (int) key);
    argCache[586] = decodeString(-1522378050 + -(char) -425, -1522509120 - -(char) -9261, (int) key);
    argCache[587] = decodeString(-1522378050 + -(char) -424, 1522509120 - (char) -13539, (int) key);
    argCache[588] = decodeString(-1522378050 + -(char) -419, -1522378050 + -(char) -1951, (int) key);
    argCache[589] = decodeString(-1522378050 + -(char) -418, -1522509120 - -(char) -16093, (int) key);
    argCache[590] = decodeString(-1522378050 + -(char) -421, -1522509120 - -(char) -16494, (int) key);
    argCache[591] = decodeString(-1522378050 + -(char) -420, 1522509120 - (char) -13731, (int) key);
    argCache[592] = decodeString(-1522378050 + -(char) -447, -1522509120 - -(char) -12511, (int) key);
    argCache[593] = decodeString(-1522378050 + -(char) -446, 1522509120 - (char) -9625, (int) key);
    argCache[594] = decodeString(-1522378050 + -(char) -449, -1522509120 - -(char) -6383, (int) key);
    argCache[595] = decodeString(-1522378050 + -(char) -448, -1522509120 - -(char) -2335, (int) key);
    argCache[596] = decodeString(-1522378050 + -(char) -443, 1522378050 + (char) -4727, (int) key);
    argCache[597] = decodeString(-1522378050 + -(char) -442, -1522509120 - -(char) -2582, (int) key);
    argCache[598] = decodeString(-1522378050 + -(char) -445, -1522378050 + -(char) -5616, (int) key);
    argCache[599] = decodeString(-1522378050 + -(char) -444, -1522378050 + -(char) -9010, (int) key);
    argCache[600] = decodeString(-1522378050 + -(char) -439, 1522378050 + (char) -1691, (int) key);
    argCache[601] = decodeString(-1522378050 + -(char) -438, 1522509120 - (char) -15556, (int) key);
    argCache[602] = decodeString(-1522378050 + -(char) -441, 1522378050 + (char) -4980, (int) key);
    argCache[603] = decodeString(-1522378050 + -(char) -440, -1522509120 - -(char) -17124, (int) key);
    argCache[604] = decodeString(-1522378050 + -(char) -435, -1522509120 - -(char) -18798, (int) key);
    argCache[605] = decodeString(-1522378050 + -(char) -434, 1522378050 + (char) -1940, (int) key);
    argCache[606] = decodeString(-1522378050 + -(char) -437, 1522378050 + (char) -3414, (int) key);
    argCache[607] = decodeString(-1522378050 + -(char) -436, -1522509120 - -(char) -15983, (int) key);
    argCache[608] = decodeString(-1522378050 + -(char) -399, 1522509120 - (char) -14398, (int) key);
    argCache[609] = decodeString(-1522378050 + -(char) -398, -1522509120 - -(char) -6447, (int) key);
    argCache[610] = decodeString(-1522378050 + -(char) -401, 1522509120 - (char) -4513, (int) key);
    argCache[611] = decodeString(-1522378050 + -(char) -400, -1522509120 - -(char) -23036, (int) key);
    argCache[612] = decodeString(-1522378050 + -(char) -395, 1522509120 - (char) -11346, (int) key);
    argCache[613] = decodeString(-1522378050 + -(char) -394, -1522509120 - -(char) -21055, (int) key);
    argCache[614] = decodeString(-1522378050 + -(char) -397, 1522509120 - (char) -6996, (int) key);
    argCache[615] = decodeString(-1522378050 + -(char) -396, 1522509120 - (char) -10247, (int) key);
    argCache[616] = decodeString(-1522378050 + -(char) -391, -1522509120 - -(char) -2344, (int) key);
    argCache[617] = decodeString(-1522378050 + -(char) -390, 1522509120 - (char) -23193, (int) key);
    argCache[618] = decodeString(-1522378050 + -(char) -393, 1522509120 - (char) -9132, (int) key);
    argCache[619] = decodeString(-1522378050 + -(char) -392, -1522509120 - -(char) -20106, (int) key);
    argCache[620] = decodeString(-1522378050 + -(char) -387, -1522509120 - -(char) -7144, (int) key);
    argCache[621] = decodeString(-1522378050 + -(char) -386, 1522378050 + (char) -5264, (int) key);
    argCache[622] = decodeString(-1522378050 + -(char) -389, -1522378050 + -(char) -6325, (int) key);
    // This is the last slot written, and its index equals argCache.length - 1. Adding a slot means
    // growing both 624-entry arrays in the static block, or the write throws
    // ArrayIndexOutOfBoundsException during class initialisation.
    argCache[623] = decodeString(-1522378050 + -(char) -388, -1522509120 - -(char) -11373, (int) key);
  }

  /**
   * Resolves the class named by a slot. slotIndex makes sure the slot's text is in decoded. If
   * argCache still holds a String, Class.forName loads the decoded name and the Class replaces the
   * string, so later calls skip the lookup. A slot already holding a Class, including the
   * primitive ones, is returned as it is. Class.forName(String) also initialises the class it
   * loads. The final cast throws ClassCastException if the slot holds a Field or Method.
   */
  private static Class loadClass(long seed, long salt) {
    int slot = slotIndex(seed, salt);
    Object cached = argCache[slot];

    try {
      if (cached instanceof String) {
        // The class name comes from the decoded table, not from the argCache string. The argCache
        // string is only the input that slotIndex decoded.
        cached = Class.forName(decoded[slot]);
        argCache[slot] = cached;
      }
    } catch (Exception e) {
      // Any failure, such as ClassNotFoundException, is rethrown unchecked with only its toString
      // text, so callers need no throws clause. The caught exception is not attached as a cause.
      // The slot keeps its string, so a later call tries again.
      throw new RuntimeException(e.toString());
    }

    return (Class) cached;
  }

  /**
   * Looks only at fields declared by owner itself, of any access, and returns the first whose name
   * and type both match. The type is compared by identity, so a field declared with a subclass
   * type, a superclass type or the boxed form of a primitive does not match. Returns null when
   * nothing matches.
   */
  private static Field findField(Class owner, String name, Class type) {
    int index = 0;

    for (Field[] fields = owner.getDeclaredFields(); index < fields.length; ++index) {
      Field field = fields[index];
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }

    return null;
  }

  /**
   * Searches owner first, then each interface it directly implements or extends, in the order
   * getInterfaces lists them, recursing depth-first into superinterfaces. Superclasses are not
   * visited here, because getField walks them itself. This is how constants declared in interfaces
   * are found.
   */
  private static Field findInheritedField(Class owner, String name, Class type) {
    Field field = findField(owner, name, type);
    if (field != null) {
      return field;
    } else {
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
        for (int index = 0; index < interfaces.length; ++index) {
          field = findInheritedField(interfaces[index], name, type);
          if (field != null) {
            return field;
          }
        }
      }

      return null;
    }
  }

  /**
   * Returns the Field for a slot, resolving it only once. The first call decodes the descriptor
   * and loads the owner and field type through loadClass. It then searches owner and each of its
   * superclasses, together with their interfaces, and caches the Field in argCache. Every later
   * call returns the cached Field. If the chain up to java.lang.Object has no match, a
   * RuntimeException naming the owner, type and field is thrown and the slot keeps its string, so
   * the next call searches again.
   */
  public static Field getField(long seed, long salt) {
    int slot = slotIndex(seed, salt);
    Object cached = argCache[slot];
    if (cached instanceof String) {
      // descriptor: base-36 owner id, field name and base-36 type id, separated by '\b'
      String descriptor = decoded[slot];
      // indexOf(8) finds the backspace character that separates the parts of the descriptor. The
      // owner id is everything before it, read as base 36; for example, "zz" parses to 35 times 36
      // plus 35, which is 1295.
      int start = descriptor.indexOf(8);
      // The parsed id is used directly as the key for loadClass, with salt 0, so the slot it
      // resolves is given by the id's top 18 bits, as slotIndex computes them.
      Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
      ++start;
      // If there is no second separator, end is -1 and the substring call on the next line throws
      // StringIndexOutOfBoundsException before any class search starts.
      int end = descriptor.indexOf(8, start);
      String name = descriptor.substring(start, end);
      Class type = loadClass(Long.parseLong(descriptor.substring(end + 1), 36), 0L);
      // current walks up the superclass chain while owner stays fixed, so the error message still
      // names the class the search began from.
      Class current = owner;

      while (true) {
        Field field;
        int index;
        // Own declared fields are checked before interface fields at each level. So a field
        // declared in a class is returned ahead of one with the same name and type from an
        // interface that class implements.
        if ((field = findField(current, name, type)) != null) {
          argCache[slot] = field;
          return field;
        }

        Class[] interfaces;
        // Interfaces are searched at every level of the chain. So a field from an interface
        // implemented only by a superclass is still found once the walk reaches that superclass.
        if ((interfaces = current.getInterfaces()) != null) {
          for (index = 0; index < interfaces.length; ++index) {
            field = findInheritedField(interfaces[index], name, type);
            if (field != null) {
              argCache[slot] = field;
              return field;
            }
          }
        }

        // The name test ends the walk only after java.lang.Object's own fields and interfaces have
        // been checked. The exception message has the form owner name, type name and field name,
        // separated by single spaces.
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer message;
          (message = new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ')
            .append(type.getName()).append(' ').append(name);
          throw new RuntimeException(message.toString());
        }

        // getSuperclass returns null for interfaces, primitive types and java.lang.Object. Object
        // never gets here because of the test above. So for an interface or primitive owner, the
        // walk continues from the class loaded with the fixed key, which loadClass resolves once
        // and then serves from its slot.
        if ((current = current.getSuperclass()) == null) {
          current = loadClass(1640790676058230L, 0L);
        }
      }
    } else {
      // A non-String entry is returned as a Field without a check, so a slot that holds a Class or
      // Method would fail here with ClassCastException.
      return (Field) cached;
    }
  }

  /**
   * Scans only the methods declared by owner, of any access. It looks for one whose name, return
   * type, parameter count and each parameter type all match exactly. Types compare by identity, so
   * no widening, boxing or subtype match is applied. Returns the first match in getDeclaredMethods
   * order, or null if none matches.
   */
  private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    int index = 0;

    for (Method[] methods = owner.getDeclaredMethods(); index < methods.length; ++index) {
      Method method;
      if ((method = methods[index]).getName().equals(name) && method.getReturnType() == returnType) {
        Class[] declaredTypes = method.getParameterTypes();
        // Checking the length first keeps the per-parameter loop below from reading past the end
        // of either array.
        if (declaredTypes.length == parameterCount) {
          int parameter = 0;

          // The loop advances while the types match. Reaching parameterCount returns the method,
          // and the first mismatch falls through to the break, which moves on to the next declared
          // method. With parameterCount 0, a method with the right name, return type and no
          // parameters is returned at once.
          while (true) {
            if (parameter < parameterCount) {
              if (declaredTypes[parameter] == parameterTypes[parameter]) {
                ++parameter;
                continue;
              }
            } else {
              return method;
            }

            parameter = 0;
            break;
          }
        }
      }
    }

    return null;
  }

  /**
   * Uses the same depth-first order as findInheritedField: owner's declared methods first, then
   * each direct interface and its superinterfaces in getInterfaces order. getMethod calls it only
   * on interfaces, so default and abstract interface methods can be matched.
   */
  private static Method findInheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
    if (method != null) {
      return method;
    } else {
      Class[] interfaces;
      if ((interfaces = owner.getInterfaces()) != null) {
        for (int index = 0; index < interfaces.length; ++index) {
          method = findInheritedMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
          if (method != null) {
            return method;
          }
        }
      }

      return null;
    }
  }

  /**
   * Returns the Method for a slot, resolving and caching it on first use in the same way as
   * getField. The descriptor holds an owner id, a name and a run of type ids, and the last type id
   * is the return type. Resolution first walks owner and its superclasses looking only at declared
   * methods. It then walks the same chain again looking only at interfaces, so a class method is
   * chosen over an interface method with the same signature. On failure, a RuntimeException spells
   * out the signature and the slot keeps its string.
   */
  public static Method getMethod(long seed, long salt) {
    int slot = slotIndex(seed, salt);
    Object cached = argCache[slot];
    if (cached instanceof String) {
      String descriptor = decoded[slot];
      int start = descriptor.indexOf(8);
      Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
      ++start;
      int nameEnd = descriptor.indexOf(8, start);
      String name = descriptor.substring(start, nameEnd);
      // typeCount starts at -1 because the do-while increments before its first test. It ends one
      // above the number of separators found after the separator that closes the name.
      int typeCount = -1;
      int position = nameEnd;

      do {
        ++typeCount;
        ++position;
      } while ((position = descriptor.indexOf(8, position)) > -1);

      // the last type id is the return type, the ones before it are the parameter types
      Class[] parameterTypes = new Class[typeCount - 1];
      // returnType is overwritten by every loaded type, so after the loop it holds the last one.
      // With typeCount 1 the parameter array is empty, and that single type is the return type.
      Class returnType = null;
      int typeStart = nameEnd + 1;

      int index;
      for (index = 0; index < typeCount; ++index) {
        int typeEnd;
        // Each type id runs from typeStart to the next separator and is resolved through
        // loadClass. loadClass also caches the Class in its own slot, so a type shared by many
        // descriptors is loaded only once.
        returnType = loadClass(Long.parseLong(descriptor.substring(typeStart, typeEnd = descriptor.indexOf(8, typeStart)), 36), 0L);
        // Only the first typeCount - 1 types are stored as parameters, in descriptor order,
        // because findMethod compares them position by position against the declared parameter
        // types.
        if (index < parameterTypes.length) {
          parameterTypes[index] = returnType;
        }

        typeStart = typeEnd + 1;
      }

      Method method;
      Class current = owner;

      while (true) {
        // First pass: at each level of the class chain, only methods declared by that class are
        // checked. Interfaces are left to the second pass.
        if ((method = findMethod(current, name, returnType, parameterTypes.length, parameterTypes)) != null) {
          argCache[slot] = method;
          return method;
        }

        // The first pass stops after java.lang.Object itself has been searched.
        if (current.getName().equals("java.lang.Object")) {
          break;
        }

        // A null superclass, as for an interface owner, ends the first pass.
        if ((current = current.getSuperclass()) == null) {
          current = loadClass(1640790676058230L, 0L);
          break;
        }
      }

      // The second pass restarts from owner and checks only interfaces at each level. So an
      // interface method is returned only if no class in the chain declares a matching method.
      Class searched = owner;

      while (true) {
        Class[] interfaces;
        if ((interfaces = searched.getInterfaces()) != null) {
          for (index = 0; index < interfaces.length; ++index) {
            method = findInheritedMethod(interfaces[index], name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
              argCache[slot] = method;
              return method;
            }
          }
        }

        if (searched.getName().equals("java.lang.Object")) {
          break;
        }

        // In this pass, a null superclass continues the walk from the class loaded with the fixed
        // key. The pass ends without a match only after java.lang.Object's interfaces have been
        // checked.
        if ((searched = searched.getSuperclass()) == null) {
          searched = loadClass(1640790676058230L, 0L);
        }
      }

      // The message lists the owner, return type, name and parameters. For parameters int and long
      // it ends in "(int, long)", and for a method with no parameters it ends in "()".
      StringBuffer message;
      (message = new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ')
        .append(returnType.getName()).append(' ').append(name).append('(');
      index = 0;

      // After a parameter name is appended, the index advances. If that was the last parameter,
      // the loop goes back to the test, which now fails and closes the list; otherwise a comma and
      // a space come before the next name.
      while (true) {
        if (index < parameterTypes.length) {
          message.append(parameterTypes[index].getName());
          if (++index >= parameterTypes.length) {
            continue;
          }

          message.append(", ");
          continue;
        }

        message.append(')');
        throw new RuntimeException(message.toString());
      }
    } else {
      // A non-String entry is returned as a Method without a check, so a slot that holds a Class
      // or Field would fail here with ClassCastException.
      return (Method) cached;
    }
  }

  /**
   * Returns a new empty array on each call, so a caller may keep or change it without affecting
   * any other caller.
   */
  public static Object[] packArgs() {
    return new Object[0];
  }

  /**
   * Boxes the long with the Long constructor, which always creates a new object rather than
   * reusing a cached one as Long.valueOf may.
   */
  public static Object[] packArgs(long value) {
    return new Object[]{new Long(value)};
  }

  /**
   * Keeps the declared order and boxes each value with its own wrapper type: Character, Short and
   * Integer. The short is therefore not widened to an Integer in the array.
   */
  public static Object[] packArgs(char first, short second, int third) {
    return new Object[]{new Character(first), new Short(second), new Integer(third)};
  }

  /**
   * The object goes in as it is, null included, and the long is boxed. Overloads are chosen at
   * compile time by the static argument types, so a call with an Object and an int literal picks
   * packArgs(Object, int), not this one.
   */
  public static Object[] packArgs(Object first, long second) {
    return new Object[]{first, new Long(second)};
  }

  /**
   * Both references are stored in order without copying or null checks.
   */
  public static Object[] packArgs(Object first, Object second) {
    return new Object[]{first, second};
  }

  /**
   * Wraps a single reference. An array passed as value becomes the one element rather than being
   * spread out, because the parameter type is Object and not Object[].
   */
  public static Object[] packArgs(Object value) {
    return new Object[]{value};
  }

  /**
   * new Boolean gives a fresh instance, so its identity differs from Boolean.TRUE or Boolean.FALSE
   * even when the value is equal. Code that compares the element with == will see that difference.
   */
  public static Object[] packArgs(boolean value) {
    return new Object[]{new Boolean(value)};
  }

  /**
   * The result has three elements, and only the middle value is boxed, as a Long.
   */
  public static Object[] packArgs(Object first, long second, Object third) {
    return new Object[]{first, new Long(second), third};
  }

  /**
   * A single char argument, such as 'a', picks this overload by widening, because widening is
   * tried before boxing. The array then holds Integer 97 rather than a Character.
   */
  public static Object[] packArgs(int value) {
    return new Object[]{new Integer(value)};
  }

  /**
   * Four values in order: the first three are boxed as Boolean and the last as Integer.
   */
  public static Object[] packArgs(boolean first, boolean second, boolean third, int fourth) {
    return new Object[]{new Boolean(first), new Boolean(second), new Boolean(third), new Integer(fourth)};
  }

  /**
   * The boxed Integer goes second. Argument order is kept exactly as passed, which distinguishes
   * this overload from packArgs(int, Object).
   */
  public static Object[] packArgs(Object first, int second) {
    return new Object[]{first, new Integer(second)};
  }

  /**
   * Both longs are boxed separately, so the array holds four elements: the two objects at indices
   * 0 and 3 and the Long values at 1 and 2.
   */
  public static Object[] packArgs(Object first, long second, long third, Object fourth) {
    return new Object[]{first, new Long(second), new Long(third), fourth};
  }

  /**
   * The Integer goes first and the reference second. A call with an int literal first, such as
   * packArgs(1, x), picks this overload over packArgs(long, Object) because int is the more
   * specific type.
   */
  public static Object[] packArgs(int first, Object second) {
    return new Object[]{new Integer(first), second};
  }

  /**
   * Two separate Boolean instances are created, even when both values are equal.
   */
  public static Object[] packArgs(boolean first, boolean second) {
    return new Object[]{new Boolean(first), new Boolean(second)};
  }

  /**
   * The long is boxed as a Long in the first position. An int argument reaches this overload only
   * through an explicit long cast or a long-typed variable.
   */
  public static Object[] packArgs(long first, Object second) {
    return new Object[]{new Long(first), second};
  }

  /**
   * Three references stored in order, with no boxing.
   */
  public static Object[] packArgs(Object first, Object second, Object third) {
    return new Object[]{first, second, third};
  }

  /**
   * Four references stored in order, with no boxing.
   */
  public static Object[] packArgs(Object first, Object second, Object third, Object fourth) {
    return new Object[]{first, second, third, fourth};
  }

  /**
   * Two Integers. Two char arguments also land here, by widening, since no two-char overload
   * exists.
   */
  public static Object[] packArgs(int first, int second) {
    return new Object[]{new Integer(first), new Integer(second)};
  }

  /**
   * The int in the middle is boxed as Integer, and the references at either end are stored
   * unchanged.
   */
  public static Object[] packArgs(Object first, int second, Object third) {
    return new Object[]{first, new Integer(second), third};
  }

  /**
   * The largest overload: six references in order, with no boxing.
   */
  public static Object[] packArgs(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
    return new Object[]{first, second, third, fourth, fifth, sixth};
  }

  /**
   * The boolean goes second and is boxed with new Boolean, so it is a fresh instance, as in the
   * single-boolean form.
   */
  public static Object[] packArgs(Object first, boolean second) {
    return new Object[]{first, new Boolean(second)};
  }

  // decodes and caches the encoded string at the slot picked by slotKey and salt
  private static String decodeString(int slotKey, int cipherKey, int salt) {
    // XOR with the salt and the constant 0x3865, then masking to 16 bits, gives a slot from 0 to
    // 65535, the size of encoded and decoded2. Only the low 16 bits of slotKey and salt affect
    // which slot is chosen.
    int slot = 0xffff & (slotKey ^ salt ^ 0x3865);
    // A slot that was decoded before returns its stored text at once, whatever cipherKey is passed
    // this time.
    if (decoded2[slot] == null) {
      // A null entry in encoded makes toCharArray throw NullPointerException before anything is
      // cached, so the slot stays null and a later call throws again.
      char[] chars = encoded[slot].toCharArray();
      int shift;
      // The low byte of the still-encoded first character picks a base from the table below, and
      // all listed bases lie in 0 to 255. The first character is decoded in the loop further down,
      // so the selector is read before any character changes.
      switch (chars[0] & 255) {
        case 0:
          shift = 162;
          break;
        case 1:
          shift = 178;
          break;
        case 2:
          shift = 168;
          break;
        case 3:
          shift = 30;
          break;
        case 4:
          shift = 79;
          break;
        case 5:
          shift = 252;
          break;
        case 6:
          shift = 165;
          break;
        case 7:
          shift = 155;
          break;
        case 8:
          shift = 244;
          break;
        case 9:
          shift = 154;
          break;
        case 10:
          shift = 53;
          break;
        case 11:
          shift = 223;
          break;
        case 12:
          shift = 36;
          break;
        case 13:
          shift = 156;
          break;
        case 14:
          shift = 80;
          break;
        case 15:
          shift = 54;
          break;
        case 16:
          shift = 198;
          break;
        case 17:
          shift = 109;
          break;
        case 18:
          shift = 159;
          break;
        case 19:
          shift = 127;
          break;
        case 20:
          shift = 68;
          break;
        case 21:
          shift = 214;
          break;
        case 22:
          shift = 139;
          break;
        case 23:
          shift = 135;
          break;
        case 24:
          shift = 140;
          break;
        case 25:
          shift = 238;
          break;
        case 26:
          shift = 63;
          break;
        case 27:
          shift = 134;
          break;
        case 28:
          shift = 129;
          break;
        case 29:
          shift = 69;
          break;
        case 30:
          shift = 172;
          break;
        case 31:
          shift = 98;
          break;
        case 32:
          shift = 107;
          break;
        case 33:
          shift = 232;
          break;
        case 34:
          shift = 200;
          break;
        case 35:
          shift = 92;
          break;
        case 36:
          shift = 37;
          break;
        case 37:
          shift = 249;
          break;
        case 38:
          shift = 41;
          break;
        case 39:
          shift = 58;
          break;
        case 40:
          shift = 217;
          break;
        case 41:
          shift = 233;
          break;
        case 42:
          shift = 77;
          break;
        case 43:
          shift = 114;
          break;
        case 44:
          shift = 70;
          break;
        case 45:
          shift = 52;
          break;
        case 46:
          shift = 218;
          break;
        case 47:
          shift = 182;
          break;
        case 48:
          shift = 25;
          break;
        case 49:
          shift = 82;
          break;
        case 50:
          shift = 145;
          break;
        case 51:
          shift = 22;
          break;
        case 52:
          shift = 219;
          break;
        case 53:
          shift = 1;
          break;
        case 54:
          shift = 6;
          break;
        case 55:
          shift = 126;
          break;
        case 56:
          shift = 216;
          break;
        case 57:
          shift = 4;
          break;
        case 58:
          shift = 148;
          break;
        case 59:
          shift = 9;
          break;
        case 60:
          shift = 164;
          break;
        case 61:
          shift = 78;
          break;
        case 62:
          shift = 89;
          break;
        case 63:
          shift = 93;
          break;
        case 64:
          shift = 0;
          break;
        case 65:
          shift = 254;
          break;
        case 66:
          shift = 179;
          break;
        case 67:
          shift = 112;
          break;
        case 68:
          shift = 42;
          break;
        case 69:
          shift = 102;
          break;
        case 70:
          shift = 176;
          break;
        case 71:
          shift = 106;
          break;
        case 72:
          shift = 166;
          break;
        case 73:
          shift = 119;
          break;
        case 74:
          shift = 195;
          break;
        case 75:
          shift = 248;
          break;
        case 76:
          shift = 19;
          break;
        case 77:
          shift = 21;
          break;
        case 78:
          shift = 177;
          break;
        case 79:
          shift = 29;
          break;
        case 80:
          shift = 14;
          break;
        case 81:
          shift = 196;
          break;
        case 82:
          shift = 144;
          break;
        case 83:
          shift = 11;
          break;
        case 84:
          shift = 91;
          break;
        case 85:
          shift = 212;
          break;
        case 86:
          shift = 142;
          break;
        case 87:
          shift = 175;
          break;
        case 88:
          shift = 131;
          break;
        case 89:
          shift = 250;
          break;
        case 90:
          shift = 193;
          break;
        case 91:
          shift = 65;
          break;
        case 92:
          shift = 174;
          break;
        case 93:
          shift = 186;
          break;
        case 94:
          shift = 227;
          break;
        case 95:
          shift = 87;
          break;
        case 96:
          shift = 183;
          break;
        case 97:
          shift = 105;
          break;
        case 98:
          shift = 103;
          break;
        case 99:
          shift = 40;
          break;
        case 100:
          shift = 153;
          break;
        case 101:
          shift = 128;
          break;
        case 102:
          shift = 237;
          break;
        case 103:
          shift = 245;
          break;
        case 104:
          shift = 231;
          break;
        case 105:
          shift = 163;
          break;
        case 106:
          shift = 8;
          break;
        case 107:
          shift = 192;
          break;
        case 108:
          shift = 17;
          break;
        case 109:
          shift = 101;
          break;
        case 110:
          shift = 18;
          break;
        case 111:
          shift = 236;
          break;
        case 112:
          shift = 45;
          break;
        case 113:
          shift = 240;
          break;
        case 114:
          shift = 88;
          break;
        case 115:
          shift = 44;
          break;
        case 116:
          shift = 76;
          break;
        case 117:
          shift = 96;
          break;
        case 118:
          shift = 197;
          break;
        case 119:
          shift = 50;
          break;
        case 120:
          shift = 184;
          break;
        case 121:
          shift = 23;
          break;
        case 122:
          shift = 56;
          break;
        case 123:
          shift = 47;
          break;
        case 124:
          shift = 31;
          break;
        case 125:
          shift = 64;
          break;
        case 126:
          shift = 75;
          break;
        case 127:
          shift = 133;
          break;
        case 128:
          shift = 241;
          break;
        case 129:
          shift = 20;
          break;
        case 130:
          shift = 136;
          break;
        case 131:
          shift = 169;
          break;
        case 132:
          shift = 137;
          break;
        case 133:
          shift = 201;
          break;
        case 134:
          shift = 118;
          break;
        case 135:
          shift = 160;
          break;
        case 136:
          shift = 43;
          break;
        case 137:
          shift = 202;
          break;
        case 138:
          shift = 222;
          break;
        case 139:
          shift = 57;
          break;
        case 140:
          shift = 226;
          break;
        case 141:
          shift = 125;
          break;
        case 142:
          shift = 149;
          break;
        case 143:
          shift = 120;
          break;
        case 144:
          shift = 94;
          break;
        case 145:
          shift = 3;
          break;
        case 146:
          shift = 181;
          break;
        case 147:
          shift = 207;
          break;
        case 148:
          shift = 115;
          break;
        case 149:
          shift = 73;
          break;
        case 150:
          shift = 116;
          break;
        case 151:
          shift = 225;
          break;
        case 152:
          shift = 173;
          break;
        case 153:
          shift = 246;
          break;
        case 154:
          shift = 55;
          break;
        case 155:
          shift = 242;
          break;
        case 156:
          shift = 59;
          break;
        case 157:
          shift = 74;
          break;
        case 158:
          shift = 71;
          break;
        case 159:
          shift = 132;
          break;
        case 160:
          shift = 234;
          break;
        case 161:
          shift = 255;
          break;
        case 162:
          shift = 13;
          break;
        case 163:
          shift = 84;
          break;
        case 164:
          shift = 28;
          break;
        case 165:
          shift = 67;
          break;
        case 166:
          shift = 185;
          break;
        case 167:
          shift = 190;
          break;
        case 168:
          shift = 90;
          break;
        case 169:
          shift = 188;
          break;
        case 170:
          shift = 209;
          break;
        case 171:
          shift = 39;
          break;
        case 172:
          shift = 110;
          break;
        case 173:
          shift = 2;
          break;
        case 174:
          shift = 167;
          break;
        case 175:
          shift = 243;
          break;
        case 176:
          shift = 123;
          break;
        case 177:
          shift = 46;
          break;
        case 178:
          shift = 66;
          break;
        case 179:
          shift = 16;
          break;
        case 180:
          shift = 194;
          break;
        case 181:
          shift = 224;
          break;
        case 182:
          shift = 208;
          break;
        case 183:
          shift = 72;
          break;
        case 184:
          shift = 151;
          break;
        case 185:
          shift = 152;
          break;
        case 186:
          shift = 187;
          break;
        case 187:
          shift = 49;
          break;
        case 188:
          shift = 10;
          break;
        case 189:
          shift = 5;
          break;
        case 190:
          shift = 35;
          break;
        case 191:
          shift = 180;
          break;
        case 192:
          shift = 189;
          break;
        case 193:
          shift = 122;
          break;
        case 194:
          shift = 235;
          break;
        case 195:
          shift = 85;
          break;
        case 196:
          shift = 199;
          break;
        case 197:
          shift = 141;
          break;
        case 198:
          shift = 86;
          break;
        case 199:
          shift = 191;
          break;
        case 200:
          shift = 12;
          break;
        case 201:
          shift = 121;
          break;
        case 202:
          shift = 157;
          break;
        case 203:
          shift = 100;
          break;
        case 204:
          shift = 104;
          break;
        case 205:
          shift = 221;
          break;
        case 206:
          shift = 51;
          break;
        case 207:
          shift = 108;
          break;
        case 208:
          shift = 32;
          break;
        case 209:
          shift = 158;
          break;
        case 210:
          shift = 83;
          break;
        case 211:
          shift = 60;
          break;
        case 212:
          shift = 228;
          break;
        case 213:
          shift = 26;
          break;
        case 214:
          shift = 97;
          break;
        case 215:
          shift = 34;
          break;
        case 216:
          shift = 150;
          break;
        case 217:
          shift = 211;
          break;
        case 218:
          shift = 171;
          break;
        case 219:
          shift = 229;
          break;
        case 220:
          shift = 253;
          break;
        case 221:
          shift = 61;
          break;
        case 222:
          shift = 203;
          break;
        case 223:
          shift = 81;
          break;
        case 224:
          shift = 206;
          break;
        case 225:
          shift = 38;
          break;
        case 226:
          shift = 239;
          break;
        case 227:
          shift = 215;
          break;
        case 228:
          shift = 15;
          break;
        case 229:
          shift = 99;
          break;
        case 230:
          shift = 117;
          break;
        case 231:
          shift = 27;
          break;
        case 232:
          shift = 213;
          break;
        case 233:
          shift = 220;
          break;
        case 234:
          shift = 33;
          break;
        case 235:
          shift = 143;
          break;
        case 236:
          shift = 130;
          break;
        case 237:
          shift = 48;
          break;
        case 238:
          shift = 205;
          break;
        case 239:
          shift = 204;
          break;
        case 240:
          shift = 161;
          break;
        case 241:
          shift = 111;
          break;
        case 242:
          shift = 230;
          break;
        case 243:
          shift = 95;
          break;
        case 244:
          shift = 210;
          break;
        case 245:
          shift = 7;
          break;
        case 246:
          shift = 113;
          break;
        case 247:
          shift = 146;
          break;
        case 248:
          shift = 147;
          break;
        case 249:
          shift = 24;
          break;
        case 250:
          shift = 247;
          break;
        case 251:
          shift = 124;
          break;
        case 252:
          shift = 251;
          break;
        case 253:
          shift = 62;
          break;
        case 254:
          shift = 138;
          break;
        // Only the byte value 255 reaches the default, since the selector is masked to a byte and
        // 0 to 254 each have a case; it gives 170.
        default:
          shift = 170;
      }

      // base is subtracted from each byte of the mixed key, and the result wraps into 0 to 255.
      // For example, a low byte of 52 with base 162 gives -110, which becomes 146 after adding
      // 256.
      int base = shift;
      int mixed;
      // mixed is cipherKey XOR salt, and its low byte seeds the key for characters at even
      // positions.
      int evenKey = ((mixed = cipherKey ^ salt) & 255) - base;
      if (evenKey < 0) {
        evenKey += 256;
      }

      // Bits 8 to 15 of the same mix seed the key for odd positions, so positions 0, 2, 4 and
      // positions 1, 3, 5 start from different values.
      int oddKey = ((mixed & 65535) >>> 8) - base;
      if (oddKey < 0) {
        oddKey += 256;
      }

      // even and odd positions use separate rolling keys fed by the decoded characters
      for (int index = 0; index < chars.length; ++index) {
        char c = chars[index];
        if (index % 2 == 0) {
          // evenKey stays below 256, so only the low byte of each character changes and the higher
          // bits pass through unchanged.
          chars[index] = (char) (c ^ evenKey);
          // The key is rotated left by five bits within one byte and then XORed with the low byte
          // of the character just decoded. So each key depends on every earlier character of the
          // same parity. For evenKey 146, binary 10010010, the rotation gives 01010010, which is
          // 82, before the XOR.
          evenKey = ((evenKey << 5 | evenKey >>> 3) ^ chars[index]) & 255;
        } else {
          chars[index] = (char) (c ^ oddKey);
          // The odd key follows the same rotate-and-XOR rule, separately from the even one. A
          // change in one even character alters every later even character but none of the odd
          // ones.
          oddKey = ((oddKey << 5 | oddKey >>> 3) ^ chars[index]) & 255;
        }
      }

      // intern makes equal results share one instance from the JVM string pool. Storing the value
      // here makes later calls for this slot skip decoding.
      decoded2[slot] = (new String(chars)).intern();
    }

    return decoded2[slot];
  }
}
