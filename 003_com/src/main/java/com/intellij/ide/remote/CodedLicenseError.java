/*
 * Builds a LicenseError subclass that carries a code string derived from a license-server
 * response, and exposes that code and a detail string through accessors that take a long key.
 * create gets the code from a reflectively resolved static method whose argument list has the same
 * shape as resolveReason's parameters. It returns a CodedLicenseError when that code is non-null
 * and a plain LicenseError otherwise. resolveReason reads the rejection reason of an
 * ObtainTrialResponse, or, for an ObtainLicenseResponse, calls a check shaped like isLicenseValid
 * and returns a table string. Keys travel between methods split into char, short and int pieces
 * and are rejoined on arrival. The static initializer fills encodedStrings before decodeString
 * reads it, and decoded entries are cached in decodeStrings.
 */
package com.intellij.ide.remote;

import com.intellij.ide.licensing.LicenseError;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.codeWithMe.model.FieldLookup;
import com.jetbrains.ls.responses.AbstractResponse;
import com.jetbrains.ls.responses.ObtainLicenseResponse;
import com.jetbrains.ls.responses.ObtainTrialResponse;
import com.jetbrains.ls.responses.TrialRejectedReason;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Fields and methods are resolved reflectively through FieldLookup from an id and the call key.
public final class CodedLicenseError extends LicenseError {
  /**
   * Set once by the constructor; getCode reads a field through reflection rather than returning it
   * directly.
   */
  @NotNull private final String code;

  /**
   * The three key pieces are interleaved with the message arguments in high, middle, low order,
   * which must match how callers split a key, as create does with errorKey.
   */
  public CodedLicenseError(char keyHigh, short keyMiddle, @NlsContexts.DetailedDescription @NotNull String message, int keyLow,
                           @NlsContexts.DetailedDescription @Nullable String details, @NotNull String code) {
    // Rejoins the pieces: keyHigh fills bits 48 to 63, keyMiddle is shifted to the top and back
    // down 16 so its sign extension is cleared and it lands in bits 32 to 47, and keyLow's sign
    // bits are cleared into bits 0 to 31. For example 0x1, 0x2, 0x3 give 0x0001000200000003, which
    // is then XORed with the constant.
    super(message, details, ((long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ 0x4da09452a385L);
    this.code = code;
  }

  /**
   * Reads a field resolved from a fixed id and the caller's key; any Throwable from the lookup or
   * the read is rethrown unwrapped through sneakyThrow, so no checked exception needs declaring.
   */
  @NotNull
  public String getCode(long key) {
    try {
      return (String) FieldLookup.field(6773787904538836405L, key).get(this);
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Derives a second key by XOR, passes it split into char, short and int pieces to a method
   * resolved from the original key, and invokes that method on this instance.
   */
  @NlsContexts.DetailedDescription
  @Nullable
  public String getDetail(long key) {
    try {
      long detailKey = key ^ 0x273ea919ff1dL;
      Object[] args = FieldLookup.args((char) (detailKey >>> 48), (short) (detailKey << 16 >>> 48), (int) (detailKey << 32 >>> 32));
      Method method = FieldLookup.method(-95281018140243837L, key);
      try {
        return (String) method.invoke(this, args);
      }
      catch (InvocationTargetException e) {
        // Unwraps the reflective wrapper so the invoked method's own exception, not
        // InvocationTargetException, reaches the outer catch and is rethrown.
        throw e.getTargetException();
      }
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Chooses between a coded and a plain error from the response; the message parameter becomes the
   * error message in both cases.
   */
  @NotNull
  public static LicenseError create(long key, @NlsContexts.DetailedDescription @NotNull String message, @NotNull AbstractResponse response) {
    try {
      // All three keys come from the one caller key: reasonKey feeds the code lookup, errorKey
      // becomes the CodedLicenseError key pieces, and fallbackKey goes straight to the plain
      // LicenseError.
      long reasonKey = key ^ 0x66f6e7367d68L;
      long errorKey = key ^ 0x4e389b201380L;
      long fallbackKey = key ^ 0x3980f72b005L;
      // A blank or whitespace-only response message becomes null, so details are either real text
      // or absent.
      String responseMessage = StringUtil.isEmptyOrSpaces(response.getMessage()) ? null : response.getMessage();
      // The top 16, middle 16 and low 32 bits of reasonKey follow the response, the same layout
      // the constructor and resolveReason rejoin.
      Object[] args = FieldLookup.args(response, (char) (reasonKey >>> 48), (short) (reasonKey << 16 >>> 48), (int) (reasonKey << 32 >>> 32));
      Method method = FieldLookup.method(-4471237819916386179L, key);
      String code;
      try {
        // The receiver is null, so the resolved method must be static.
        code = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // A null code selects the plain LicenseError path.
      if (code != null) {
        // The constructor rejoins these pieces losslessly, so super receives errorKey XORed with
        // the constructor's constant.
        return new CodedLicenseError((char) (errorKey >>> 48), (short) (errorKey << 16 >>> 48), message,
                                     (int) (errorKey << 32 >>> 32), responseMessage, code);
      }
      else {
        return new LicenseError(message, responseMessage, fallbackKey);
      }
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Rejoins the key like the constructor, then branches on response type: a trial response yields
   * the name of its rejection reason, a license response yields a table string only when the check
   * passes, and any other type yields null.
   */
  @Nullable
  private static String resolveReason(@NotNull AbstractResponse response, char keyHigh, short keyMiddle, int keyLow) {
    try {
      long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long licenseKey = key ^ 0x7dedcfb080a5L;
      if (response instanceof ObtainTrialResponse) {
        ObtainTrialResponse trialResponse = (ObtainTrialResponse) response;
        Object[] args = FieldLookup.noArgs();
        // A no-argument method invoked on the trial response; its result is cast to
        // TrialRejectedReason.
        Method method = FieldLookup.method(-4856168018443762159L, key);
        TrialRejectedReason reason;
        try {
          reason = (TrialRejectedReason) method.invoke(trialResponse, args);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // A null reason gives null; otherwise name() returns the enum constant's declared name.
        return reason != null ? reason.name() : null;
      }
      if (!(response instanceof ObtainLicenseResponse)) {
        return null;
      }
      // Arguments match isLicenseValid's parameters, a long key followed by the response;
      // licenseKey is the rejoined key XORed with a constant.
      Object[] args = FieldLookup.args(licenseKey, (ObtainLicenseResponse) response);
      Method method = FieldLookup.method(-4856276315769709400L, key);
      boolean valid;
      try {
        // Unboxing a null result here would throw NullPointerException, which the outer catch
        // rethrows.
        valid = ((Boolean) method.invoke(null, args)).booleanValue();
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (!valid) {
        return null;
      }
      // The int cast keeps only the low 32 bits of key, which feed both the slot index and the
      // unmasking in decodeString.
      return decodeString(-746050440 - -22169, -746050440 - -(char) -30043, (int) key);
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Runs three reflective steps in order. A static call with a table string yields a checker
   * object. A method on the checker, applied to the response message, yields a result. A
   * no-argument method on that result yields the Boolean. A failure in any step is logged and
   * turns into false.
   */
  private static boolean isLicenseValid(long key, ObtainLicenseResponse response) {
    try {
      try {
        Object[] args = FieldLookup.args(decodeString(473424840 + 8173, 473424840 + 21168, (int) key));
        Method method = FieldLookup.method(4341241367046807613L, key);
        Object checker;
        try {
          checker = method.invoke(null, args);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] args1 = FieldLookup.args(response.getMessage());
        Method method1 = FieldLookup.method(4211570453448571333L, key);
        Object result;
        try {
          result = method1.invoke(checker, args1);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] args2 = FieldLookup.noArgs();
        Method method2 = FieldLookup.method(4211697665138806262L, key);
        try {
          // The Boolean is unboxed inside the inner try, so a null return throws
          // NullPointerException there and is logged as false rather than escaping.
          return (Boolean) method2.invoke(result, args2);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      catch (Throwable e) {
        ((Logger) FieldLookup.field(4155673821868017440L, key).get(null)).error(e);
        // Any failure in the chain counts as not valid; only an error while fetching or calling
        // the logger reaches the outer sneakyThrow.
        return false;
      }
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Decodes the string table entry selected by id and key, caching the result.
  private static String decodeString(int id, int salt, int key) {
    // The slot is the low 16 bits of id XOR key XOR 0x3bef; with 13 slots, callers must supply id
    // and key pairs that land in 0 to 12. For example id 0x3bef with key 0 gives slot 0.
    var index = (id ^ key ^ 0x3bef) & 0xffff;
    // Each slot is decoded at most once per cached value; later calls return the stored string.
    if (decodeStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();

      // The low byte of the first encoded char selects sk. Cases 0 to 254 are listed and 255 falls
      // to the default, so every byte value maps to some sk.
      var c = chars[0] & 0xff;
      int sk;
      switch (c) {
        case 0: sk = 33; break;
        case 1: sk = 2; break;
        case 2: sk = 176; break;
        case 3: sk = 147; break;
        case 4: sk = 6; break;
        case 5: sk = 167; break;
        case 6: sk = 216; break;
        case 7: sk = 154; break;
        case 8: sk = 66; break;
        case 9: sk = 237; break;
        case 10: sk = 44; break;
        case 11: sk = 178; break;
        case 12: sk = 70; break;
        case 13: sk = 39; break;
        case 14: sk = 196; break;
        case 15: sk = 190; break;
        case 16: sk = 186; break;
        case 17: sk = 187; break;
        case 18: sk = 166; break;
        case 19: sk = 218; break;
        case 20: sk = 12; break;
        case 21: sk = 131; break;
        case 22: sk = 173; break;
        case 23: sk = 22; break;
        case 24: sk = 98; break;
        case 25: sk = 21; break;
        case 26: sk = 222; break;
        case 27: sk = 137; break;
        case 28: sk = 236; break;
        case 29: sk = 69; break;
        case 30: sk = 240; break;
        case 31: sk = 81; break;
        case 32: sk = 185; break;
        case 33: sk = 97; break;
        case 34: sk = 51; break;
        case 35: sk = 225; break;
        case 36: sk = 172; break;
        case 37: sk = 92; break;
        case 38: sk = 34; break;
        case 39: sk = 36; break;
        case 40: sk = 43; break;
        case 41: sk = 48; break;
        case 42: sk = 213; break;
        case 43: sk = 184; break;
        case 44: sk = 191; break;
        case 45: sk = 143; break;
        case 46: sk = 220; break;
        case 47: sk = 233; break;
        case 48: sk = 18; break;
        case 49: sk = 207; break;
        case 50: sk = 232; break;
        case 51: sk = 111; break;
        case 52: sk = 224; break;
        case 53: sk = 42; break;
        case 54: sk = 20; break;
        case 55: sk = 90; break;
        case 56: sk = 123; break;
        case 57: sk = 231; break;
        case 58: sk = 228; break;
        case 59: sk = 91; break;
        case 60: sk = 149; break;
        case 61: sk = 247; break;
        case 62: sk = 202; break;
        case 63: sk = 82; break;
        case 64: sk = 209; break;
        case 65: sk = 169; break;
        case 66: sk = 229; break;
        case 67: sk = 106; break;
        case 68: sk = 180; break;
        case 69: sk = 253; break;
        case 70: sk = 255; break;
        case 71: sk = 245; break;
        case 72: sk = 109; break;
        case 73: sk = 159; break;
        case 74: sk = 61; break;
        case 75: sk = 37; break;
        case 76: sk = 45; break;
        case 77: sk = 112; break;
        case 78: sk = 1; break;
        case 79: sk = 183; break;
        case 80: sk = 80; break;
        case 81: sk = 17; break;
        case 82: sk = 114; break;
        case 83: sk = 174; break;
        case 84: sk = 29; break;
        case 85: sk = 93; break;
        case 86: sk = 140; break;
        case 87: sk = 195; break;
        case 88: sk = 102; break;
        case 89: sk = 163; break;
        case 90: sk = 95; break;
        case 91: sk = 188; break;
        case 92: sk = 146; break;
        case 93: sk = 19; break;
        case 94: sk = 56; break;
        case 95: sk = 250; break;
        case 96: sk = 113; break;
        case 97: sk = 107; break;
        case 98: sk = 156; break;
        case 99: sk = 144; break;
        case 100: sk = 129; break;
        case 101: sk = 141; break;
        case 102: sk = 40; break;
        case 103: sk = 77; break;
        case 104: sk = 135; break;
        case 105: sk = 76; break;
        case 106: sk = 78; break;
        case 107: sk = 227; break;
        case 108: sk = 249; break;
        case 109: sk = 15; break;
        case 110: sk = 83; break;
        case 111: sk = 5; break;
        case 112: sk = 101; break;
        case 113: sk = 73; break;
        case 114: sk = 139; break;
        case 115: sk = 127; break;
        case 116: sk = 108; break;
        case 117: sk = 148; break;
        case 118: sk = 94; break;
        case 119: sk = 84; break;
        case 120: sk = 214; break;
        case 121: sk = 136; break;
        case 122: sk = 13; break;
        case 123: sk = 161; break;
        case 124: sk = 7; break;
        case 125: sk = 150; break;
        case 126: sk = 24; break;
        case 127: sk = 145; break;
        case 128: sk = 62; break;
        case 129: sk = 160; break;
        case 130: sk = 53; break;
        case 131: sk = 118; break;
        case 132: sk = 55; break;
        case 133: sk = 50; break;
        case 134: sk = 239; break;
        case 135: sk = 67; break;
        case 136: sk = 58; break;
        case 137: sk = 117; break;
        case 138: sk = 23; break;
        case 139: sk = 27; break;
        case 140: sk = 168; break;
        case 141: sk = 9; break;
        case 142: sk = 63; break;
        case 143: sk = 41; break;
        case 144: sk = 157; break;
        case 145: sk = 179; break;
        case 146: sk = 238; break;
        case 147: sk = 252; break;
        case 148: sk = 0; break;
        case 149: sk = 14; break;
        case 150: sk = 110; break;
        case 151: sk = 212; break;
        case 152: sk = 170; break;
        case 153: sk = 32; break;
        case 154: sk = 210; break;
        case 155: sk = 26; break;
        case 156: sk = 254; break;
        case 157: sk = 122; break;
        case 158: sk = 75; break;
        case 159: sk = 194; break;
        case 160: sk = 87; break;
        case 161: sk = 133; break;
        case 162: sk = 74; break;
        case 163: sk = 4; break;
        case 164: sk = 103; break;
        case 165: sk = 88; break;
        case 166: sk = 193; break;
        case 167: sk = 99; break;
        case 168: sk = 31; break;
        case 169: sk = 211; break;
        case 170: sk = 155; break;
        case 171: sk = 171; break;
        case 172: sk = 64; break;
        case 173: sk = 59; break;
        case 174: sk = 201; break;
        case 175: sk = 177; break;
        case 176: sk = 152; break;
        case 177: sk = 10; break;
        case 178: sk = 125; break;
        case 179: sk = 192; break;
        case 180: sk = 219; break;
        case 181: sk = 153; break;
        case 182: sk = 243; break;
        case 183: sk = 104; break;
        case 184: sk = 3; break;
        case 185: sk = 198; break;
        case 186: sk = 79; break;
        case 187: sk = 221; break;
        case 188: sk = 105; break;
        case 189: sk = 47; break;
        case 190: sk = 128; break;
        case 191: sk = 96; break;
        case 192: sk = 151; break;
        case 193: sk = 246; break;
        case 194: sk = 215; break;
        case 195: sk = 16; break;
        case 196: sk = 35; break;
        case 197: sk = 89; break;
        case 198: sk = 49; break;
        case 199: sk = 138; break;
        case 200: sk = 142; break;
        case 201: sk = 38; break;
        case 202: sk = 197; break;
        case 203: sk = 235; break;
        case 204: sk = 208; break;
        case 205: sk = 57; break;
        case 206: sk = 234; break;
        case 207: sk = 54; break;
        case 208: sk = 132; break;
        case 209: sk = 162; break;
        case 210: sk = 130; break;
        case 211: sk = 158; break;
        case 212: sk = 251; break;
        case 213: sk = 165; break;
        case 214: sk = 120; break;
        case 215: sk = 71; break;
        case 216: sk = 30; break;
        case 217: sk = 244; break;
        case 218: sk = 134; break;
        case 219: sk = 223; break;
        case 220: sk = 86; break;
        case 221: sk = 100; break;
        case 222: sk = 181; break;
        case 223: sk = 121; break;
        case 224: sk = 182; break;
        case 225: sk = 46; break;
        case 226: sk = 205; break;
        case 227: sk = 217; break;
        case 228: sk = 65; break;
        case 229: sk = 230; break;
        case 230: sk = 8; break;
        case 231: sk = 164; break;
        case 232: sk = 241; break;
        case 233: sk = 206; break;
        case 234: sk = 124; break;
        case 235: sk = 175; break;
        case 236: sk = 25; break;
        case 237: sk = 204; break;
        case 238: sk = 226; break;
        case 239: sk = 72; break;
        case 240: sk = 126; break;
        case 241: sk = 116; break;
        case 242: sk = 242; break;
        case 243: sk = 52; break;
        case 244: sk = 60; break;
        case 245: sk = 199; break;
        case 246: sk = 85; break;
        case 247: sk = 119; break;
        case 248: sk = 11; break;
        case 249: sk = 248; break;
        case 250: sk = 68; break;
        case 251: sk = 200; break;
        case 252: sk = 115; break;
        case 253: sk = 189; break;
        case 254: sk = 203; break;
        default: sk = 28;
      }
      // Both running keys start from the same sk.
      var skey1 = sk;
      var skey2 = sk;

      // key1 is the low byte of salt XOR key minus sk, and key2 is the second byte minus sk, each
      // wrapped into 0 to 255. For example a low byte of 16 with sk 33 gives -17, corrected to
      // 239.
      var setup = salt ^ key;
      var key1 = (setup & 0xff) - skey1;
      if (key1 < 0) key1 += 256;
      var key2 = ((setup & 0xffff) >>> 8) - skey2;
      if (key2 < 0) key2 += 256;
      // Even positions use key1 and odd positions key2. After each char is unmasked, its key is
      // rotated right by 3 within 8 bits and mixed with that char, so each char depends on all
      // earlier ones of the same parity and decoding must run from index 0. For example key1 = 1
      // rotates to 0x20 before the mix.
      for (var i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] ^= key1;
          key1 = (((key1 >>> 3) | (key1 << 5)) ^ chars[i]) & 0xff;
        } else {
          chars[i] ^= key2;
          key2 = (((key2 >>> 3) | (key2 << 5)) ^ chars[i]) & 0xff;
        }
      }

      // Interning makes repeated decodes of equal text share one String instance.
      decodeStrings[index] = new String(chars).intern();
    }
    return decodeStrings[index];
  }

  /**
   * The cast to T is unchecked and T is erased, so the throwable is thrown as-is without a checked
   * declaration. Because the declared return type is RuntimeException, callers can write throw
   * sneakyThrow(t) and end the branch.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * The masked table filled once by the static initializer; decodeString indexes into it.
   */
  private static final String[] encodedStrings;
  /**
   * A lazily filled cache with the same length as encodedStrings, so slot numbers line up.
   */
  private static final String[] decodeStrings;

  // Splits two length-prefixed blocks into chunks and unmasks each chunk into the string table.
  static {
    // Chunks from both blocks are stored in order into these 13 slots.
    String[] strings = new String[13];
    String d =
      "";
    int s = 0;
    int e = d.length();
    // The first block's first chunk length is given here rather than read from the data. o starts
    // at -1 because the loop increments it before each read.
    char c = (char)30;
    int o = -1;
    int start = 117;
    boolean lastBlock = false;
    while (true) {
      o++;
      // Takes the next c chars as one chunk. After the first chunk, o sits on a length char that
      // the o++ at the top of the loop steps past.
      char[] _charArr = d.substring(o, o + c).toCharArray();
      int _charArrIndex = 0;
      do {
        char _char = _charArr[_charArrIndex];
        // The mask repeats every seven positions; each one XORs with the block seed start combined
        // with a per-position constant, so the same text masks differently in each block.
        switch (_charArrIndex % 7) {
          case 0: _char = (char)(_char ^ (start ^ 45)); break;
          case 1: _char = (char)(_char ^ (start ^ 107)); break;
          case 2: _char = (char)(_char ^ (start ^ 77)); break;
          case 3: _char = (char)(_char ^ (start ^ 92)); break;
          case 4: _char = (char)(_char ^ (start ^ 32)); break;
          case 5: _char = (char)(_char ^ (start ^ 7)); break;
          default:  _char = (char)(_char ^ (start ^ 91));
        }
        _charArr[_charArrIndex] = _char;
        _charArrIndex++;
      } while (_charArrIndex < _charArr.length);
      String decodedString = new String(_charArr);
      decodedString = decodedString.intern();
      strings[s++] = decodedString;
      o += c;
      // When data remains, the char at o gives the next chunk's length.
      if (o < e) {
        c = d.charAt(o);
        continue;
      }
      // The second pass sets lastBlock, so running out of data a second time ends the loop.
      if (lastBlock) {
        break;
      }
      // Resets the cursor state for the second block, with its own first-chunk length of 17 and a
      // seed of 105.
      d = "";
      e = d.length();
      c = (char)17;
      o = -1;
      start = 105;
      lastBlock = true;
    }
    encodedStrings = strings;
    // Every cache entry starts null, which decodeString treats as not yet decoded.
    decodeStrings = new String[13];
  }
}
