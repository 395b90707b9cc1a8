/*
 * Builds a machine identifier string and reads per-platform hardware identifiers, with most steps
 * going through reflected calls and strings produced by decrypt. buildMachineId turns a product
 * code into an anonymized id, optionally reshapes it through two looked-up methods, and then
 * prepends one of two decoded prefixes chosen by a looked-up boolean check. getPlatformIdentifiers
 * indexes an int table with the current OS ordinal and returns a model/serial Pair from a WMI
 * query, an IOKit service or two files. isVirtualEnvironment fetches a Pair through a looked-up
 * method and tests both halves against decoded value groups and prefixes. Each method that takes a
 * long key derives its lookup ids and decode arguments from it, and a null
 * ComponentRegistry.flag() switches most methods onto shorter paths.
 */
package com.intellij.ide.remote;

import com.intellij.internal.statistic.eventLog.fus.MachineIdManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.util.system.OS;
import com.jetbrains.codeWithMe.model.MemberLookup;
import com.sun.jna.Native;
import com.sun.jna.platform.mac.IOKit;
import com.sun.jna.platform.mac.IOKitUtil;
import com.sun.jna.platform.win32.COM.WbemcliUtil;
import com.sun.jna.platform.win32.Ole32;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Builds a machine identifier from the anonymized machine id, prefixed according to the platform identifiers.
 * Most calls go through {@link MemberLookup}, which resolves methods and fields by id and key.
 */
final class MachineIdProvider {

  private static final Logger LOG = Logger.getInstance(MachineIdProvider.class);

  /**
   * Returns a decoded prefix followed by an id derived from productCode. productVersion is the
   * lookup key for every reflected call here and, cast to int so only its low 32 bits remain, the
   * third argument to each decrypt call, so a different version resolves different members and
   * strings. Any Throwable, checked or not, leaves through sneakyThrow unchanged.
   */
  static String buildMachineId(String productCode, long productVersion) {
    try {
      // Derived up front because the closing check runs on every path, whatever produced
      // machineId.
      long checkKey = productVersion ^ 0x5565254265dfL;
      String flag = ComponentRegistry.flag();
      String anonymizedMachineId = productCode;
      if (flag != null) {
        // With the flag set, an empty product code is rejected before the anonymized lookup; with
        // it unset, productCode becomes the id as it stands, even when empty.
        if (anonymizedMachineId.isEmpty()) {
          throw new IllegalArgumentException(decrypt(161085030 - (char) -16357, 161085030 - (char) -12736,
                                                     (int)productVersion));
        }
        // Replaces the raw product code; a null result is handled below by a decoded fallback id.
        anonymizedMachineId = MachineIdManager.INSTANCE.getAnonymizedMachineId(productCode);
      }

      String machineId = anonymizedMachineId;
      if (flag != null) {
        if (machineId == null) {
          machineId = decrypt(161085030 - (char) -16356, -161085030 - -(char) -5016, (int)productVersion);
        }
        else {
          // The anonymized id is encoded as UTF-8 bytes and passed to a static factory found by
          // lookup; the created object is then asked, through a no-argument instance method, for
          // the final string.
          Object[] bytesArgs = MemberLookup.args(anonymizedMachineId.getBytes(StandardCharsets.UTF_8));
          Method createMethod = MemberLookup.method(-5277074704649040278L, productVersion);
          Object created;
          try {
            // Static call, hence the null receiver. Unwrapping InvocationTargetException rethrows
            // the invoked method's own exception rather than the reflection wrapper, and the outer
            // catch passes it on unchecked.
            created = createMethod.invoke(null, bytesArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          Object[] noArgs = MemberLookup.noArgs();
          Method formatMethod = MemberLookup.method(-5231224920154335897L, productVersion);
          try {
            // Instance call on the object just created; the cast throws ClassCastException if the
            // looked-up method returns anything but a String.
            machineId = (String)formatMethod.invoke(created, noArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }

      // The check key is the version xored with a constant, so for a fixed version the boolean
      // depends only on what the looked-up method does with that number.
      Object[] checkArgs = MemberLookup.args(checkKey);
      Method checkMethod = MemberLookup.method(-5276857028910708352L, productVersion);
      boolean matched;
      try {
        // Unboxing throws NullPointerException if the invoked method returns null.
        matched = (Boolean)checkMethod.invoke(null, checkArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      String prefix;
      // The two branches differ only in which decoded prefix is prepended; the id part is the same
      // either way.
      if (matched) {
        prefix = decrypt(161085030 - (char) -16355, 161085030 - (char) -31440, (int)productVersion);
      }
      else {
        prefix = decrypt(161085030 - (char) -16354, 161085030 - 30533, (int)productVersion);
      }
      return prefix + machineId;
    }
    catch (Throwable thrown) {
      // sneakyThrow never returns; writing it as a throw statement tells the compiler this branch
      // ends, so no return value is needed.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Fetches a model/serial Pair through a looked-up static method and reports whether its halves
   * match decoded values: first the model against a six-value group, then the serial against a
   * four-value group, then a chain of decoded prefix and substring tests. The key selects the
   * lookups and, cast to int, every decode argument.
   */
  private static boolean isVirtualEnvironment(long key) {
    try {
      long platformKey = key ^ 0x452e15943a68L;
      String flag = ComponentRegistry.flag();
      Object[] platformArgs = MemberLookup.args(platformKey);
      Method platformMethod = MemberLookup.method(-3178245794316565937L, key);
      Pair id;
      try {
        id = (Pair)platformMethod.invoke(null, platformArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // With the flag set, a null Pair ends the method with false before either half is read.
      Object first = id;
      if (flag != null) {
        if (first == null) {
          return false;
        }
        first = id.first;
      }
      String deviceModel = (String)first;
      String serialNumber = (String)id.second;

      // Six decoded strings go to a static factory; the returned object is then queried with the
      // device model through an instance method.
      Object[] firstValues = MemberLookup.args(decrypt(752603940 - 32660, -752603940 - -29738, (int)key),
                                               decrypt(752603940 - 32659, -752603940 - -(char) -15606, (int)key),
                                               decrypt(752603940 - 32658, -752603940 - -(char) -23011, (int)key),
                                               decrypt(752603940 - 32657, 752603940 - 23556, (int)key),
                                               decrypt(752603940 - 32648, -752603940 - -(char) -31718, (int)key),
                                               decrypt(752603940 - 32647, -752603940 - -25050, (int)key));
      Method firstFactory = MemberLookup.method(-3178138516980285460L, key);
      Object firstGroup;
      try {
        firstGroup = firstFactory.invoke(null, firstValues);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] modelArgs = MemberLookup.args(deviceModel);
      // The same lookup id serves this test and the serial test below, so both groups are checked
      // by one method.
      Method firstTest = MemberLookup.method(-3269139468839383500L, key);
      boolean matched;
      try {
        matched = (Boolean)firstTest.invoke(firstGroup, modelArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // With the flag unset, the outcome is the model test alone and the serial is never examined.
      if (flag == null) {
        return matched;
      }
      if (matched) {
        return true;
      }

      // Reached only when the model matched nothing: the serial is tested against a second group
      // built from four decoded strings.
      Object[] secondValues = MemberLookup.args(decrypt(752603940 - 32646, -752603940 - -(char) -31653, (int)key),
                                                decrypt(752603940 - 32645, -752603940 - -(char) -23664, (int)key),
                                                decrypt(752603940 - 32652, 752603940 - 29721, (int)key),
                                                decrypt(752603940 - 32651, -752603940 - -(char) -21090, (int)key));
      Method secondFactory = MemberLookup.method(-3234927986197870101L, key);
      Object secondGroup;
      try {
        secondGroup = secondFactory.invoke(null, secondValues);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] serialArgs = MemberLookup.args(serialNumber);
      Method secondTest = MemberLookup.method(-3269139468839383500L, key);
      try {
        matched = (Boolean)secondTest.invoke(secondGroup, serialArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (flag == null) {
        return matched;
      }
      if (matched) {
        return true;
      }

      // Prefix chain, run only with the flag set. For key > 0 both blocks below run, for key == 0
      // only the second, and for a negative key neither, so the result is this first startsWith
      // test. Example: key = 5 with a model failing both model prefixes skips the inner checks and
      // returns whether the serial starts with the last decoded prefix.
      matched = deviceModel.startsWith(decrypt(752603940 - 32650, -752603940 - -(char) -14051, (int)key));
      if (key > 0L && flag != null) {
        // A model prefix counts only together with its paired serial prefix; on a mismatch the
        // next model prefix is tried.
        if (matched) {
          matched = serialNumber.startsWith(decrypt(752603940 - 32649, -752603940 - -(char) -31289, (int)key));
          if (matched) {
            return true;
          }
        }
        // Overwrites the earlier result, so the second block below tests this prefix, not the
        // first one.
        matched = deviceModel.startsWith(decrypt(752603940 - 32672, -752603940 - -31864, (int)key));
      }
      // With key > 0 the matched value arriving here comes from the second model prefix; with key
      // == 0 it still comes from the first.
      if (key >= 0L && flag != null) {
        if (matched) {
          matched = serialNumber.startsWith(decrypt(752603940 - 32671, -752603940 - -(char) -32351, (int)key));
          if (matched) {
            return true;
          }
          // Substring test rather than prefix test: the decoded value may sit anywhere in the
          // serial.
          matched = serialNumber.contains(decrypt(752603940 - 32670, -752603940 - -24908, (int)key));
          if (matched) {
            return true;
          }
        }
        // Whatever the model prefixes gave, the final answer falls back to this serial-only prefix
        // test.
        matched = serialNumber.startsWith(decrypt(752603940 - 32669, -752603940 - -(char) -24858, (int)key));
      }
      return matched;
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Picks one platform query from an int table indexed by the running OS and returns its Pair, or
   * null for an unknown platform or for any failure inside the query, which is logged at debug
   * level instead of thrown.
   */
  private static Pair getPlatformIdentifiers(long key) {
    try {
      // The three parts split index's 64 bits: offset takes bits 48 to 63, length bits 32 to 47
      // and bits the low 32. Example: index 0x0001000200000003 gives offset 1, length 2 and bits
      // 3.
      long index = key ^ 0x411e76630a4bL;
      int offset = (int)(index >>> 48);
      int length = (int)(index << 16 >>> 48);
      int bits = (int)(index << 32 >>> 32);
      // Each branch gets its own key, derived from the caller's key with a different constant.
      long secondKey = key ^ 0x507017ede7bfL;
      long thirdKey = key ^ 0x75ce65b70a1bL;

      try {
        int platform;
        try {
          // Table values 1, 2 and 3 select the branches below; any other value gives null, and an
          // ordinal past the table's end also gives null through the logging catch.
          platform = ((int[])MemberLookup.field(-1624783763965050530L, key).get(null))[OS.CURRENT.ordinal()];
        }
        catch (Throwable e) {
          // Rethrown unchanged so the enclosing catch logs it and returns null.
          throw passThrough(e);
        }
        switch (platform) {
          case 1: {
            // the key is handed over split into char, short and int
            Object[] splitArgs = MemberLookup.args((char)offset, (short)length, bits);
            Method method = MemberLookup.method(-1625121621091419051L, key);
            try {
              // queryWindowsIdentifiers reassembles a key split this way: the char keeps 16
              // unsigned bits, and the short and int are masked back after sign extension.
              return (Pair)method.invoke(null, splitArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          case 2: {
            Object[] keyArgs = MemberLookup.args(secondKey);
            Method method = MemberLookup.method(-1625189451219204600L, key);
            try {
              return (Pair)method.invoke(null, keyArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          case 3: {
            Object[] keyArgs = MemberLookup.args(thirdKey);
            Method method = MemberLookup.method(-1624984754848839280L, key);
            try {
              return (Pair)method.invoke(null, keyArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          default:
            // Platform codes other than 1, 2 and 3 yield no identifiers.
            return null;
        }
      }
      catch (Throwable e) {
        ((Logger)MemberLookup.field(-1625072800403736189L, key).get(null)).debug(e);
        // The Logger comes from a looked-up field and the failure is logged at debug level only;
        // callers see just null.
        return null;
      }
    }
    catch (Throwable thrown) {
      // Reached only if the logging step itself fails, such as its field lookup; those errors
      // still propagate.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Reassembles the 64-bit key and runs a decoded WMI query, returning the first row's model and
   * serial values.
   */
  private static Pair queryWindowsIdentifiers(char offset, short length, int bits) throws Exception {
    // Shifting left 48 and then right 16 without sign keeps the short's 16 bits in positions 32 to
    // 47 even when it is negative; the int is masked the same way. Example: offset 1, length -1,
    // bits 3 gives 0x0001FFFF00000003.
    long index = (long)offset << 48 | (long)length << 48 >>> 16 | (long)bits << 32 >>> 32;
    String flag = ComponentRegistry.flag();

    // COM must be initialised on this thread before a WMI query; 2 selects the apartment-threaded
    // mode.
    Ole32.INSTANCE.CoInitializeEx(null, 2);
    // The query waits up to 2000 milliseconds for results; its columns come from WmiProperty.
    WbemcliUtil.WmiResult result = new WbemcliUtil.WmiQuery(decrypt(1328263380 + (char) -19761, -1328263380 - 20690,
                                                                    (int)index), WmiProperty.class).execute(2000);
    Object model = result;
    if (flag != null) {
      // With no rows there is no row 0 to read, so the flag path returns null first.
      if (result.getResultCount() <= 0) {
        return null;
      }
      model = result.getValue((WmiProperty)MemberLookup.field(-2073328104535355837L, index).get(null), 0);
    }
    Object serial = result.getValue((WmiProperty)MemberLookup.field(-2073210712779512957L, index).get(null), 0);
    // With the flag set, a non-String value in either column gives null instead of a failing cast.
    if (flag != null && !(model instanceof String)) {
      return null;
    }
    String deviceModel = (String)model;
    if (flag != null && !(serial instanceof String)) {
      return null;
    }
    String serialNumber = (String)serial;
    return new Pair<>(deviceModel, serialNumber);
  }

  /**
   * Reads two byte-array properties from a decoded IOKit service and returns them as strings.
   */
  private static Pair queryMacIdentifiers(long key) {
    String flag = ComponentRegistry.flag();
    IOKit.IOService types = IOKitUtil.getMatchingService(decrypt(782356830 + (char) -17160, 782356830 + (char) -13193,
                                                                 (int)key));
    String propertyName = flag;
    // Only a positive key reaches the null-service check and the decoded property name.
    if (key > 0L) {
      if (flag != null && types == null) {
        return null;
      }
      propertyName = decrypt(782356830 + (char) -17161, -782356830 + -(char) -8103, (int)key);
    }
    // Each property is read as bytes and turned into text by Native.toString, which stops at the
    // first zero byte; with the flag set a missing property becomes null.
    byte[] temp1 = types.getByteArrayProperty(propertyName);
    String deviceModel;
    if (flag != null && temp1 == null) {
      deviceModel = null;
    }
    else {
      deviceModel = Native.toString(temp1, StandardCharsets.UTF_8);
    }
    byte[] temp2 = types.getByteArrayProperty(decrypt(782356830 + (char) -17162, -782356830 + -(char) -18831, (int)key));
    String modelNumber;
    if (flag != null && temp2 == null) {
      modelNumber = null;
    }
    else {
      modelNumber = Native.toString(temp2, StandardCharsets.UTF_8);
    }

    // Released only after both properties have been read from the service.
    types.release();
    String present = deviceModel;
    // For a positive key with the flag set, both strings must be present; otherwise the device
    // model alone decides whether a Pair is returned.
    if (key > 0L && flag != null) {
      if (present == null) {
        return null;
      }
      present = modelNumber;
    }

    if (present != null) {
      return new Pair<>(deviceModel, modelNumber);
    }
    else {
      return null;
    }
  }

  /**
   * Reads two files under a decoded directory and returns their trimmed contents; a missing or
   * unreadable file surfaces as an IOException.
   */
  private static Pair queryLinuxIdentifiers(long key) throws Exception {
    Path base = Path.of(decrypt(1559733000 + (char) -16137, 1559733000 + (char) -18752, (int)key));
    // trim drops surrounding whitespace such as a trailing newline, so the values compare as plain
    // strings.
    String deviceModel = Files.readString(base.resolve(decrypt(1559733000 + (char) -16138, 1559733000 + (char) -28055,
                                                               (int)key))).trim();
    String model = Files.readString(base.resolve(decrypt(1559733000 + (char) -16139, -1559733000 + -(char) -29759,
                                                         (int)key))).trim();
    return new Pair<>(deviceModel, model);
  }

  /**
   * Returns its argument as it is, so a catch block can throw the same Throwable with no wrapping.
   */
  private static Throwable passThrough(Throwable e) {
    return e;
  }

  /**
   * Decodes one string from the encoded table, caches it, and returns the cached copy on later
   * calls. offset and length choose the slot, while block and length seed the keys; the slot must
   * fall within the 27 entries, or the array access throws.
   */
  private static String decrypt(int offset, int block, int length) {
    // The xor with a constant and the 16-bit mask turn the two ints into a slot, so a given call
    // with a given key always hits the same slot.
    int index = ((offset ^ length) ^ 0xffff830f) & 0xffff;
    if (decodedStrings[index] == null) {
      char[] string = encodedStrings[index].toCharArray();
      int value;
      // The low byte of the first encoded char picks the base key from this 256-case table.
      switch (string[0] & 255) {
        case 0:
          value = 227;
          break;
        case 1:
          value = 200;
          break;
        case 2:
          value = 123;
          break;
        case 3:
          value = 32;
          break;
        case 4:
          value = 55;
          break;
        case 5:
          value = 157;
          break;
        case 6:
          value = 3;
          break;
        case 7:
          value = 9;
          break;
        case 8:
          value = 70;
          break;
        case 9:
          value = 255;
          break;
        case 10:
          value = 159;
          break;
        case 11:
          value = 192;
          break;
        case 12:
          value = 199;
          break;
        case 13:
          value = 14;
          break;
        case 14:
          value = 195;
          break;
        case 15:
          value = 142;
          break;
        case 16:
          value = 190;
          break;
        case 17:
          value = 83;
          break;
        case 18:
          value = 172;
          break;
        case 19:
          value = 222;
          break;
        case 20:
          value = 156;
          break;
        case 21:
          value = 5;
          break;
        case 22:
          value = 64;
          break;
        case 23:
          value = 110;
          break;
        case 24:
          value = 37;
          break;
        case 25:
          value = 242;
          break;
        case 26:
          value = 47;
          break;
        case 27:
          value = 185;
          break;
        case 28:
          value = 65;
          break;
        case 29:
          value = 131;
          break;
        case 30:
          value = 240;
          break;
        case 31:
          value = 205;
          break;
        case 32:
          value = 174;
          break;
        case 33:
          value = 147;
          break;
        case 34:
          value = 17;
          break;
        case 35:
          value = 35;
          break;
        case 36:
          value = 7;
          break;
        case 37:
          value = 239;
          break;
        case 38:
          value = 144;
          break;
        case 39:
          value = 253;
          break;
        case 40:
          value = 245;
          break;
        case 41:
          value = 121;
          break;
        case 42:
          value = 96;
          break;
        case 43:
          value = 148;
          break;
        case 44:
          value = 44;
          break;
        case 45:
          value = 50;
          break;
        case 46:
          value = 228;
          break;
        case 47:
          value = 84;
          break;
        case 48:
          value = 166;
          break;
        case 49:
          value = 125;
          break;
        case 50:
          value = 53;
          break;
        case 51:
          value = 21;
          break;
        case 52:
          value = 134;
          break;
        case 53:
          value = 165;
          break;
        case 54:
          value = 182;
          break;
        case 55:
          value = 63;
          break;
        case 56:
          value = 197;
          break;
        case 57:
          value = 54;
          break;
        case 58:
          value = 57;
          break;
        case 59:
          value = 31;
          break;
        case 60:
          value = 244;
          break;
        case 61:
          value = 176;
          break;
        case 62:
          value = 41;
          break;
        case 63:
          value = 105;
          break;
        case 64:
          value = 225;
          break;
        case 65:
          value = 162;
          break;
        case 66:
          value = 143;
          break;
        case 67:
          value = 188;
          break;
        case 68:
          value = 198;
          break;
        case 69:
          value = 43;
          break;
        case 70:
          value = 243;
          break;
        case 71:
          value = 252;
          break;
        case 72:
          value = 108;
          break;
        case 73:
          value = 59;
          break;
        case 74:
          value = 116;
          break;
        case 75:
          value = 115;
          break;
        case 76:
          value = 141;
          break;
        case 77:
          value = 45;
          break;
        case 78:
          value = 126;
          break;
        case 79:
          value = 60;
          break;
        case 80:
          value = 224;
          break;
        case 81:
          value = 194;
          break;
        case 82:
          value = 79;
          break;
        case 83:
          value = 120;
          break;
        case 84:
          value = 98;
          break;
        case 85:
          value = 127;
          break;
        case 86:
          value = 124;
          break;
        case 87:
          value = 89;
          break;
        case 88:
          value = 111;
          break;
        case 89:
          value = 90;
          break;
        case 90:
          value = 251;
          break;
        case 91:
          value = 196;
          break;
        case 92:
          value = 250;
          break;
        case 93:
          value = 16;
          break;
        case 94:
          value = 139;
          break;
        case 95:
          value = 99;
          break;
        case 96:
          value = 145;
          break;
        case 97:
          value = 113;
          break;
        case 98:
          value = 161;
          break;
        case 99:
          value = 164;
          break;
        case 100:
          value = 153;
          break;
        case 101:
          value = 191;
          break;
        case 102:
          value = 62;
          break;
        case 103:
          value = 29;
          break;
        case 104:
          value = 235;
          break;
        case 105:
          value = 216;
          break;
        case 106:
          value = 215;
          break;
        case 107:
          value = 223;
          break;
        case 108:
          value = 178;
          break;
        case 109:
          value = 24;
          break;
        case 110:
          value = 58;
          break;
        case 111:
          value = 11;
          break;
        case 112:
          value = 177;
          break;
        case 113:
          value = 80;
          break;
        case 114:
          value = 73;
          break;
        case 115:
          value = 34;
          break;
        case 116:
          value = 130;
          break;
        case 117:
          value = 107;
          break;
        case 118:
          value = 82;
          break;
        case 119:
          value = 246;
          break;
        case 120:
          value = 233;
          break;
        case 121:
          value = 118;
          break;
        case 122:
          value = 76;
          break;
        case 123:
          value = 33;
          break;
        case 124:
          value = 173;
          break;
        case 125:
          value = 146;
          break;
        case 126:
          value = 56;
          break;
        case 127:
          value = 217;
          break;
        case 128:
          value = 39;
          break;
        case 129:
          value = 1;
          break;
        case 130:
          value = 101;
          break;
        case 131:
          value = 168;
          break;
        case 132:
          value = 137;
          break;
        case 133:
          value = 234;
          break;
        case 134:
          value = 226;
          break;
        case 135:
          value = 52;
          break;
        case 136:
          value = 15;
          break;
        case 137:
          value = 187;
          break;
        case 138:
          value = 230;
          break;
        case 139:
          value = 221;
          break;
        case 140:
          value = 204;
          break;
        case 141:
          value = 229;
          break;
        case 142:
          value = 158;
          break;
        case 143:
          value = 117;
          break;
        case 144:
          value = 28;
          break;
        case 145:
          value = 97;
          break;
        case 146:
          value = 69;
          break;
        case 147:
          value = 209;
          break;
        case 148:
          value = 220;
          break;
        case 149:
          value = 218;
          break;
        case 150:
          value = 94;
          break;
        case 151:
          value = 91;
          break;
        case 152:
          value = 206;
          break;
        case 153:
          value = 122;
          break;
        case 154:
          value = 48;
          break;
        case 155:
          value = 203;
          break;
        case 156:
          value = 22;
          break;
        case 157:
          value = 68;
          break;
        case 158:
          value = 38;
          break;
        case 159:
          value = 238;
          break;
        case 160:
          value = 212;
          break;
        case 161:
          value = 202;
          break;
        case 162:
          value = 186;
          break;
        case 163:
          value = 27;
          break;
        case 164:
          value = 208;
          break;
        case 165:
          value = 150;
          break;
        case 166:
          value = 30;
          break;
        case 167:
          value = 18;
          break;
        case 168:
          value = 109;
          break;
        case 169:
          value = 214;
          break;
        case 170:
          value = 46;
          break;
        case 171:
          value = 236;
          break;
        case 172:
          value = 180;
          break;
        case 173:
          value = 102;
          break;
        case 174:
          value = 20;
          break;
        case 175:
          value = 133;
          break;
        case 176:
          value = 51;
          break;
        case 177:
          value = 61;
          break;
        case 178:
          value = 140;
          break;
        case 179:
          value = 106;
          break;
        case 180:
          value = 100;
          break;
        case 181:
          value = 19;
          break;
        case 182:
          value = 136;
          break;
        case 183:
          value = 171;
          break;
        case 184:
          value = 42;
          break;
        case 185:
          value = 132;
          break;
        case 186:
          value = 211;
          break;
        case 187:
          value = 81;
          break;
        case 188:
          value = 163;
          break;
        case 189:
          value = 149;
          break;
        case 190:
          value = 67;
          break;
        case 191:
          value = 74;
          break;
        case 192:
          value = 247;
          break;
        case 193:
          value = 169;
          break;
        case 194:
          value = 152;
          break;
        case 195:
          value = 189;
          break;
        case 196:
          value = 151;
          break;
        case 197:
          value = 138;
          break;
        case 198:
          value = 4;
          break;
        case 199:
          value = 249;
          break;
        case 200:
          value = 254;
          break;
        case 201:
          value = 219;
          break;
        case 202:
          value = 26;
          break;
        case 203:
          value = 213;
          break;
        case 204:
          value = 71;
          break;
        case 205:
          value = 135;
          break;
        case 206:
          value = 155;
          break;
        case 207:
          value = 103;
          break;
        case 208:
          value = 210;
          break;
        case 209:
          value = 85;
          break;
        case 210:
          value = 66;
          break;
        case 211:
          value = 40;
          break;
        case 212:
          value = 12;
          break;
        case 213:
          value = 179;
          break;
        case 214:
          value = 128;
          break;
        case 215:
          value = 36;
          break;
        case 216:
          value = 175;
          break;
        case 217:
          value = 0;
          break;
        case 218:
          value = 160;
          break;
        case 219:
          value = 248;
          break;
        case 220:
          value = 207;
          break;
        case 221:
          value = 193;
          break;
        case 222:
          value = 6;
          break;
        case 223:
          value = 167;
          break;
        case 224:
          value = 183;
          break;
        case 225:
          value = 114;
          break;
        case 226:
          value = 201;
          break;
        case 227:
          value = 78;
          break;
        case 228:
          value = 2;
          break;
        case 229:
          value = 86;
          break;
        case 230:
          value = 8;
          break;
        case 231:
          value = 170;
          break;
        case 232:
          value = 75;
          break;
        case 233:
          value = 25;
          break;
        case 234:
          value = 10;
          break;
        case 235:
          value = 93;
          break;
        case 236:
          value = 72;
          break;
        case 237:
          value = 129;
          break;
        case 238:
          value = 77;
          break;
        case 239:
          value = 231;
          break;
        case 240:
          value = 95;
          break;
        case 241:
          value = 88;
          break;
        case 242:
          value = 184;
          break;
        case 243:
          value = 23;
          break;
        case 244:
          value = 237;
          break;
        case 245:
          value = 13;
          break;
        case 246:
          value = 49;
          break;
        case 247:
          value = 241;
          break;
        case 248:
          value = 92;
          break;
        case 249:
          value = 154;
          break;
        case 250:
          value = 112;
          break;
        case 251:
          value = 87;
          break;
        case 252:
          value = 232;
          break;
        case 253:
          value = 119;
          break;
        case 254:
          value = 104;
          break;
        default:
          value = 181;
          break;
      }

      int key1 = value;
      int mixed;
      // Both rolling keys start from a byte of block ^ length minus the base key, wrapped into 0
      // to 255. Example: low byte 10 with base key 30 gives -20, which wraps to 236.
      int evenKey = ((mixed = (block ^ length)) & 255) - key1;
      if (evenKey < 0) {
        evenKey = evenKey + 256;
      }

      // The odd key uses the second byte of the same mix: masking to 16 bits and shifting right by
      // 8 keeps bits 8 to 15.
      int high = (mixed & 0xffff) >>> 8;
      int oddKey = high - key1;
      if (oddKey < 0) {
        oddKey = oddKey + 256;
      }

      // even and odd positions use separate rolling keys
      for (int i = 0; i < string.length; i++) {
        if (i % 2 == 0) {
          string[i] = (char)(string[i] ^ evenKey);
          // After each char its key is rotated right by 3 within 8 bits and xored with the decoded
          // char, so chars must be decoded in order. Example: key 1 rotates to 32 before the xor.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ string[i]) & 255;
        }
        else {
          string[i] = (char)(string[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ string[i]) & 255;
        }
      }

      // Interning makes equal decoded strings share one instance; the slot is filled once and
      // reused.
      decodedStrings[index] = new String(string).intern();
    }

    return decodedStrings[index];
  }

  /**
   * Encoded strings built by the static initializer and read by decrypt through a computed slot.
   */
  private static final String[] encodedStrings;

  /**
   * Lazy cache with the same 27 slots; a null entry means that slot has not been decoded yet.
   */
  private static final String[] decodedStrings;

  static {
    // Splits the source strings into length-prefixed segments and unmasks each one into temp, in
    // order.
    String[] temp = new String[27];
    int index = 0;
    String string = "";
    int length = "".length();
    // Length of the first segment; each later segment's length is read from the char stored just
    // before it.
    char block = '\u0019';
    int prev = -1;
    int key = 126;
    boolean lastString = false;

    while (true) {
      prev++;
      // prev was just moved past the length char, so the segment starts right after it.
      String part = string.substring(prev, prev + block);
      char[] chars = part.toCharArray();
      int position = 0;
      // each character is xored with the string key and a seven-step pattern
      do {
        int mask;
        switch (position % 7) {
          case 0:
            mask = 57;
            break;
          case 1:
            mask = 20;
            break;
          case 2:
            mask = 72;
            break;
          case 3:
            mask = 75;
            break;
          case 4:
            mask = 88;
            break;
          case 5:
            mask = 8;
            break;
          default:
            mask = 23;
            break;
        }
        // Each char is xored with key ^ mask, the mask cycling through seven values by position,
        // so position 7 reuses the mask of position 0.
        chars[position] = (char)(chars[position] ^ (key ^ mask));
        position++;
      }
      while (position < chars.length);
      temp[index++] = new String(chars).intern();

      // Moves to the char after the segment; if one remains it is the next length, otherwise the
      // current source is finished.
      prev += block;
      if (prev < length) {
        block = string.charAt(prev);
        continue;
      }
      // Two sources are read in turn: after the first, the state resets with its own start length
      // and key, and lastString stops the loop after the second.
      if (lastString) {
        break;
      }
      string = "";
      length = "".length();
      block = '\n';
      prev = -1;
      key = 71;
      lastString = true;
    }

    // The arrays are assigned only after every segment has been unmasked.
    encodedStrings = temp;
    decodedStrings = new String[27];
  }

  /**
   * The generic cast lets a checked Throwable escape undeclared: callers bind T to an unchecked
   * type and the cast is erased, so the original Throwable is thrown as it is.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
