/*
 * Refreshes the locally stored text of an end user agreement by requesting the current content
 * from a service reached through reflective calls. The constructor records the product code,
 * agreement id, a numeric build date and the EAP flag. checkAgreement reads the accepted version,
 * collects two optional strings through a chain of reflective calls and hands them to
 * updateAgreement, which requests the agreement and stores non-empty content with
 * EndUserAgreement.updateContent. Log texts and the logger name come from decodeString, which
 * decodes entries of a table built in the static initializer. That initializer must fill both
 * string arrays before LOG and decodedTag are assigned.
 */
package com.intellij.ide.agreement;

import com.intellij.ide.context.ApplicationContext;
import com.intellij.ide.remote.LicensedAsset;
import com.intellij.ide.context.Binding;
import com.intellij.ide.gdpr.EndUserAgreement;
import com.intellij.ide.gdpr.Version;
import com.intellij.jba.assets.Asset;
import com.intellij.openapi.application.ex.ApplicationInfoEx;
import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.verify.VerifyException;
import com.jetbrains.codeWithMe.model.FieldLookup;
import com.jetbrains.ls.responses.ObtainAgreementResponse;
import com.jetbrains.ls.responses.ResponseCode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Obtains the end user agreement for this product and updates the locally stored agreement content.
 */
public class EndUserAgreementUpdater {
  /**
   * Assigned last in the static initializer, because its name is produced by decodeString and
   * needs both string tables in place.
   */
  private static final Logger LOG;
  /**
   * Assigned once in the static initializer from the decoded string table.
   */
  private static final String decodedTag;
  @NotNull private final String productCode;
  @NotNull private final String agreementId;
  /**
   * The major release build date, formatted with a decoded pattern and parsed as a long, so that
   * pattern must yield only digits. updateAgreement passes it to the service.
   */
  private final long buildDate;
  /**
   * Taken from the application info at construction and sent with every agreement request.
   */
  private final boolean isEap;
  /**
   * Table of 23 encoded entries built by the static initializer and indexed by the slot that
   * decodeString computes.
   */
  private static final String[] encodedStrings;
  /**
   * Cache parallel to encodedStrings; a null slot means that entry has not been decoded yet.
   */
  private static final String[] decodedStrings;

  public EndUserAgreementUpdater(@NotNull String productCode, @NotNull String agreementId) {
    // Only the low 32 bits of this value reach decodeString, through the (int) cast, as its third
    // key.
    long seed = 63574177137591L;
    this.productCode = productCode;
    this.agreementId = agreementId;
    ApplicationInfoEx appInfo = ApplicationInfoImpl.getShadowInstance();
    // Long.parseLong throws NumberFormatException if the formatted date holds any non-digit, so
    // the constructor fails rather than storing a partial value.
    buildDate = Long.parseLong(new SimpleDateFormat(decodeString(-71302080 - -(char) -52, -71171010 + -(char) -1249, (int) seed), Locale.US)
                               .format(appInfo.getMajorReleaseBuildDate().getTime()));
    isEap = appInfo.isEAP();
  }

  @NotNull
  private Version getAcceptedVersion() {
    // Delegates to EndUserAgreement; checkAgreement relies on the result being non-null when it
    // calls isUnknown.
    Version acceptedVersion = EndUserAgreement.getAcceptedVersion(this.agreementId);
    return acceptedVersion;
  }

  /**
   * Runs the whole lookup and update and never throws, because every failure is caught and
   * ignored. Nothing is logged or requested when the accepted version is unknown.
   */
  public void checkAgreement() {
    long seed = 42139142621423L;
    // Each key is the seed XORed with a different constant, giving seven distinct longs; each one
    // picks an argument array from FieldLookup.arguments for one reflective call below.
    long contextKey = seed ^ 0x65286b85840dL;
    long bindingKey = seed ^ 0x5d5d00fc0639L;
    long assetKey = seed ^ 0x3f68dde6f1e4L;
    long sourceKey = seed ^ 0x20a4ddb3941bL;
    long entryKey = seed ^ 0x1349431325feL;
    long versionKey = seed ^ 0x612cbe94ac7aL;
    long dateKey = seed ^ 0xa9913c2e346L;
    Version acceptedVersion = getAcceptedVersion();
    // With no known accepted version there is nothing to compare against, so the method returns
    // before logging or contacting the service.
    if (acceptedVersion.isUnknown()) {
      return;
    }
    LOG.info(decodeString(-1218426720 + -(char) -1717, -1218426720 + -(char) -10700, (int) seed) + this.agreementId
             + decodeString(-1218426720 + -(char) -1718, -1218426720 + -(char) -11515, (int) seed));
    // any failure while looking up or updating the agreement is ignored
    try {
      // Stays null unless the asset turns out to be a LicensedAsset.
      String first = null;
      Object[] contextArgs = FieldLookup.arguments(contextKey);
      Method contextMethod = FieldLookup.findMethod(-8537239548046868685L, seed);
      ApplicationContext context;
      try {
        // A null receiver means the resolved method is invoked as a static method. Unwrapping
        // InvocationTargetException lets the underlying throwable reach the outer catch.
        context = (ApplicationContext) contextMethod.invoke(null, contextArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] bindingArgs = FieldLookup.arguments(bindingKey);
      Method bindingMethod = FieldLookup.findMethod(-8551695883892450006L, seed);
      Binding binding;
      try {
        // The binding is read from the context returned by the previous call, so the calls must
        // stay in this order. If context is null and the method is an instance method, invoke
        // throws NullPointerException, which the outer catch absorbs.
        binding = (Binding) bindingMethod.invoke(context, bindingArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] assetArgs = FieldLookup.arguments(assetKey);
      Method assetMethod = FieldLookup.findMethod(-8543731787043456690L, seed);
      Asset asset;
      try {
        // The asset is obtained from the binding and decides below whether the LicensedAsset
        // branch runs.
        asset = (Asset) assetMethod.invoke(binding, assetArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] sourceArgs = FieldLookup.arguments(sourceKey);
      Method sourceMethod = FieldLookup.findMethod(-8436668459225156508L, seed);
      Object source;
      try {
        // A second static entry point, independent of the context chain; its result is the
        // receiver for the entry lookup.
        source = sourceMethod.invoke(null, sourceArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] entryArgs = FieldLookup.arguments(entryKey);
      Method entryMethod = FieldLookup.findMethod(-8528861825223199137L, seed);
      Object entry;
      try {
        entry = entryMethod.invoke(source, entryArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The getter on entry takes no parameters, so the shared empty argument array is used
      // instead of a keyed one.
      Object[] secondArgs = FieldLookup.noArguments();
      Method secondMethod = FieldLookup.findMethod(-8528723887941056202L, seed);
      String second;
      try {
        // The cast assumes the method returns a String or null; any other type throws
        // ClassCastException, which the outer catch ignores.
        second = (String) secondMethod.invoke(entry, secondArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // instanceof is false for a null asset, so in that case first stays null and second keeps
      // whatever entry returned.
      if (asset instanceof LicensedAsset) {
        LicensedAsset licensedAsset = (LicensedAsset)asset;
        // The licensed asset supplies the version string only when entry gave none, so a non-null
        // value from entry takes precedence.
        if (second == null) {
          Object[] versionArgs = FieldLookup.arguments(versionKey);
          Method versionMethod = FieldLookup.findMethod(-8436479822642188796L, seed);
          try {
            second = (String) versionMethod.invoke(licensedAsset, versionArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        Object[] dateArgs = FieldLookup.arguments(dateKey);
        Method dateMethod = FieldLookup.findMethod(-8546749508885193857L, seed);
        try {
          first = (String) dateMethod.invoke(licensedAsset, dateArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      // This inner catch ignores failures from updateAgreement, including the IOException and
      // VerifyException it rethrows; the outer catch covers the lookup chain above.
      try {
        this.updateAgreement(acceptedVersion, first, second);
      }
      catch (Throwable ignored) {
      }
    }
    catch (Throwable ignored) {
    }
  }

  /**
   * Requests the agreement with a fixed positional argument list and reads the response code. On
   * OK, non-empty text replaces the stored content and empty or null text only logs. Any other
   * code reads the response's message and logs it after the try. IOException and VerifyException
   * are logged with their message and rethrown unchanged.
   */
  private void updateAgreement(@NotNull Version eulaVersion, @Nullable String lastChangeDate, @Nullable String agreementVersion) throws IOException, VerifyException {
    long seed = 29484238103882L;
    long obtainKey = seed ^ 0x322ee6e2866eL;
    // A non-null value is what triggers the failure log, both in the catch block and after normal
    // completion.
    String errorMessage = null;

    try {
      try {
        // The reflective target receives these values by position, so their order must not change.
        // The explicit null fills one slot, and the long and boolean are autoboxed into the Object
        // array.
        Object[] obtainArgs = FieldLookup.arguments(
          this.productCode, this.agreementId, eulaVersion.toString(), obtainKey,
          lastChangeDate,
          agreementVersion,
          null,
          this.buildDate,
          this.isEap);
        // Resolved from the same seed as the key above, so the method and its argument array are
        // chosen together.
        Method obtainMethod = FieldLookup.findMethod(-1970429010414157189L, seed);
        ObtainAgreementResponse response;
        try {
          response = (ObtainAgreementResponse) obtainMethod.invoke(null, obtainArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] codeArgs = FieldLookup.noArguments();
        Method codeMethod = FieldLookup.findMethod(-2212750774405319393L, seed);
        ResponseCode code;
        try {
          code = (ResponseCode) codeMethod.invoke(response, codeArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // ResponseCode values are enum constants, so identity comparison is enough.
        if (code == ResponseCode.OK) {
          Object[] agreementArgs = FieldLookup.noArguments();
          Method agreementMethod = FieldLookup.findMethod(-2212646924134374960L, seed);
          String agreement;
          try {
            agreement = (String) agreementMethod.invoke(response, agreementArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // An empty string is treated like null, so the stored content is never overwritten with
          // nothing.
          if (agreement != null && !agreement.isEmpty()) {
            LOG.info(decodeString(712365450 + 19816, 712365450 + 23866, (int) seed) + this.agreementId
                     + decodeString(712365450 + 19819, -712365450 - 14264, (int) seed));
            // Only reached with non-empty text returned by an OK response.
            EndUserAgreement.updateContent(this.agreementId, agreement);
          } else {
            LOG.info(decodeString(712365450 + 19818, -712365450 + -(char) -32144, (int) seed) + this.agreementId
                     + decodeString(712365450 + 19821, 712365450 + 22752, (int) seed));
          }
        } else {
          // Reached for every non-OK code; the message is logged after the try block completes
          // normally.
          Object[] messageArgs = FieldLookup.noArguments();
          Method messageMethod = FieldLookup.findMethod(-2212708918761226465L, seed);
          try {
            errorMessage = (String) messageMethod.invoke(response, messageArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }
      catch (IOException | VerifyException e) {
        // The message is recorded before rethrowing so the outer catch can log it. Other
        // throwables, such as a ClassCastException from a cast above, skip this handler and leave
        // errorMessage unchanged.
        errorMessage = e.getMessage();
        throw e;
      }
    }
    catch (Throwable e) {
      // Here errorMessage can only be non-null when it was set by the IOException or
      // VerifyException handler, because nothing after the message lookup can throw.
      if (errorMessage != null) {
        LOG.info(decodeString(712365450 + 19822, -712365450 + -(char) -30238, (int) seed) + this.agreementId
                 + decodeString(712365450 + 19825, -712365450 + -(char) -24772, (int) seed) + errorMessage);
      }
      // sneakyThrow rethrows the original throwable, checked or not, without wrapping; writing
      // throw lets the compiler treat this block as never completing.
      throw sneakyThrow(e);
    }
    // Reached only on normal completion, where errorMessage is set only in the non-OK branch.
    if (errorMessage != null) {
      LOG.info(decodeString(712365450 + 19820, 712365450 + (char) -30072, (int) seed) + this.agreementId
               + decodeString(712365450 + 19823, -712365450 - 19529, (int) seed) + errorMessage);
    }
  }

  // Decodes one of the packed strings on first use and caches the result.
  private static String decodeString(int stringIndex, int key1, int key2) {
    // The slot is the low 16 bits of stringIndex XORed with key2 and a constant. It must fall in 0
    // to 22, or the array access throws ArrayIndexOutOfBoundsException.
    int index = (stringIndex ^ key2 ^ 0xffffc7bb) & 0xFFFF;
    // Decoding runs only on the first request for a slot; later calls return the cached string.
    if (EndUserAgreementUpdater.decodedStrings[index] == null) {
      char[] array = EndUserAgreementUpdater.encodedStrings[index].toCharArray();
      int m1, m2;
      // The low byte of the first encoded character selects a start value from this fixed table;
      // default covers byte value 255.
      switch (array[0] & 0xFF) {
        case 0: m1 = 138; break;
        case 1: m1 = 60; break;
        case 2: m1 = 204; break;
        case 3: m1 = 185; break;
        case 4: m1 = 61; break;
        case 5: m1 = 160; break;
        case 6: m1 = 212; break;
        case 7: m1 = 134; break;
        case 8: m1 = 233; break;
        case 9: m1 = 236; break;
        case 10: m1 = 192; break;
        case 11: m1 = 7; break;
        case 12: m1 = 109; break;
        case 13: m1 = 172; break;
        case 14: m1 = 98; break;
        case 15: m1 = 64; break;
        case 16: m1 = 66; break;
        case 17: m1 = 102; break;
        case 18: m1 = 186; break;
        case 19: m1 = 73; break;
        case 20: m1 = 29; break;
        case 21: m1 = 6; break;
        case 22: m1 = 76; break;
        case 23: m1 = 80; break;
        case 24: m1 = 26; break;
        case 25: m1 = 77; break;
        case 26: m1 = 177; break;
        case 27: m1 = 199; break;
        case 28: m1 = 215; break;
        case 29: m1 = 123; break;
        case 30: m1 = 83; break;
        case 31: m1 = 28; break;
        case 32: m1 = 137; break;
        case 33: m1 = 55; break;
        case 34: m1 = 88; break;
        case 35: m1 = 19; break;
        case 36: m1 = 67; break;
        case 37: m1 = 12; break;
        case 38: m1 = 58; break;
        case 39: m1 = 78; break;
        case 40: m1 = 105; break;
        case 41: m1 = 254; break;
        case 42: m1 = 16; break;
        case 43: m1 = 143; break;
        case 44: m1 = 251; break;
        case 45: m1 = 91; break;
        case 46: m1 = 161; break;
        case 47: m1 = 69; break;
        case 48: m1 = 75; break;
        case 49: m1 = 223; break;
        case 50: m1 = 135; break;
        case 51: m1 = 214; break;
        case 52: m1 = 216; break;
        case 53: m1 = 206; break;
        case 54: m1 = 113; break;
        case 55: m1 = 86; break;
        case 56: m1 = 106; break;
        case 57: m1 = 181; break;
        case 58: m1 = 47; break;
        case 59: m1 = 240; break;
        case 60: m1 = 155; break;
        case 61: m1 = 74; break;
        case 62: m1 = 187; break;
        case 63: m1 = 208; break;
        case 64: m1 = 65; break;
        case 65: m1 = 45; break;
        case 66: m1 = 81; break;
        case 67: m1 = 54; break;
        case 68: m1 = 14; break;
        case 69: m1 = 96; break;
        case 70: m1 = 22; break;
        case 71: m1 = 82; break;
        case 72: m1 = 56; break;
        case 73: m1 = 226; break;
        case 74: m1 = 97; break;
        case 75: m1 = 8; break;
        case 76: m1 = 114; break;
        case 77: m1 = 57; break;
        case 78: m1 = 171; break;
        case 79: m1 = 205; break;
        case 80: m1 = 9; break;
        case 81: m1 = 15; break;
        case 82: m1 = 168; break;
        case 83: m1 = 162; break;
        case 84: m1 = 53; break;
        case 85: m1 = 11; break;
        case 86: m1 = 197; break;
        case 87: m1 = 111; break;
        case 88: m1 = 225; break;
        case 89: m1 = 3; break;
        case 90: m1 = 213; break;
        case 91: m1 = 229; break;
        case 92: m1 = 110; break;
        case 93: m1 = 195; break;
        case 94: m1 = 230; break;
        case 95: m1 = 196; break;
        case 96: m1 = 48; break;
        case 97: m1 = 159; break;
        case 98: m1 = 169; break;
        case 99: m1 = 95; break;
        case 100: m1 = 153; break;
        case 101: m1 = 140; break;
        case 102: m1 = 253; break;
        case 103: m1 = 147; break;
        case 104: m1 = 158; break;
        case 105: m1 = 248; break;
        case 106: m1 = 131; break;
        case 107: m1 = 232; break;
        case 108: m1 = 130; break;
        case 109: m1 = 89; break;
        case 110: m1 = 189; break;
        case 111: m1 = 72; break;
        case 112: m1 = 200; break;
        case 113: m1 = 128; break;
        case 114: m1 = 176; break;
        case 115: m1 = 23; break;
        case 116: m1 = 139; break;
        case 117: m1 = 211; break;
        case 118: m1 = 207; break;
        case 119: m1 = 194; break;
        case 120: m1 = 142; break;
        case 121: m1 = 41; break;
        case 122: m1 = 220; break;
        case 123: m1 = 39; break;
        case 124: m1 = 122; break;
        case 125: m1 = 154; break;
        case 126: m1 = 222; break;
        case 127: m1 = 133; break;
        case 128: m1 = 149; break;
        case 129: m1 = 117; break;
        case 130: m1 = 51; break;
        case 131: m1 = 237; break;
        case 132: m1 = 13; break;
        case 133: m1 = 202; break;
        case 134: m1 = 174; break;
        case 135: m1 = 100; break;
        case 136: m1 = 27; break;
        case 137: m1 = 255; break;
        case 138: m1 = 145; break;
        case 139: m1 = 18; break;
        case 140: m1 = 33; break;
        case 141: m1 = 103; break;
        case 142: m1 = 2; break;
        case 143: m1 = 173; break;
        case 144: m1 = 190; break;
        case 145: m1 = 46; break;
        case 146: m1 = 209; break;
        case 147: m1 = 94; break;
        case 148: m1 = 87; break;
        case 149: m1 = 50; break;
        case 150: m1 = 5; break;
        case 151: m1 = 70; break;
        case 152: m1 = 144; break;
        case 153: m1 = 124; break;
        case 154: m1 = 129; break;
        case 155: m1 = 244; break;
        case 156: m1 = 234; break;
        case 157: m1 = 183; break;
        case 158: m1 = 25; break;
        case 159: m1 = 217; break;
        case 160: m1 = 239; break;
        case 161: m1 = 35; break;
        case 162: m1 = 52; break;
        case 163: m1 = 132; break;
        case 164: m1 = 104; break;
        case 165: m1 = 188; break;
        case 166: m1 = 40; break;
        case 167: m1 = 85; break;
        case 168: m1 = 99; break;
        case 169: m1 = 167; break;
        case 170: m1 = 150; break;
        case 171: m1 = 151; break;
        case 172: m1 = 63; break;
        case 173: m1 = 221; break;
        case 174: m1 = 166; break;
        case 175: m1 = 37; break;
        case 176: m1 = 152; break;
        case 177: m1 = 93; break;
        case 178: m1 = 125; break;
        case 179: m1 = 17; break;
        case 180: m1 = 227; break;
        case 181: m1 = 92; break;
        case 182: m1 = 0; break;
        case 183: m1 = 245; break;
        case 184: m1 = 31; break;
        case 185: m1 = 127; break;
        case 186: m1 = 246; break;
        case 187: m1 = 4; break;
        case 188: m1 = 148; break;
        case 189: m1 = 108; break;
        case 190: m1 = 79; break;
        case 191: m1 = 126; break;
        case 192: m1 = 228; break;
        case 193: m1 = 163; break;
        case 194: m1 = 156; break;
        case 195: m1 = 184; break;
        case 196: m1 = 146; break;
        case 197: m1 = 1; break;
        case 198: m1 = 136; break;
        case 199: m1 = 242; break;
        case 200: m1 = 231; break;
        case 201: m1 = 84; break;
        case 202: m1 = 198; break;
        case 203: m1 = 170; break;
        case 204: m1 = 42; break;
        case 205: m1 = 191; break;
        case 206: m1 = 71; break;
        case 207: m1 = 121; break;
        case 208: m1 = 201; break;
        case 209: m1 = 218; break;
        case 210: m1 = 252; break;
        case 211: m1 = 21; break;
        case 212: m1 = 203; break;
        case 213: m1 = 182; break;
        case 214: m1 = 107; break;
        case 215: m1 = 101; break;
        case 216: m1 = 175; break;
        case 217: m1 = 241; break;
        case 218: m1 = 250; break;
        case 219: m1 = 68; break;
        case 220: m1 = 179; break;
        case 221: m1 = 115; break;
        case 222: m1 = 118; break;
        case 223: m1 = 180; break;
        case 224: m1 = 119; break;
        case 225: m1 = 120; break;
        case 226: m1 = 249; break;
        case 227: m1 = 219; break;
        case 228: m1 = 59; break;
        case 229: m1 = 164; break;
        case 230: m1 = 116; break;
        case 231: m1 = 141; break;
        case 232: m1 = 210; break;
        case 233: m1 = 62; break;
        case 234: m1 = 24; break;
        case 235: m1 = 178; break;
        case 236: m1 = 36; break;
        case 237: m1 = 10; break;
        case 238: m1 = 34; break;
        case 239: m1 = 247; break;
        case 240: m1 = 43; break;
        case 241: m1 = 112; break;
        case 242: m1 = 224; break;
        case 243: m1 = 38; break;
        case 244: m1 = 165; break;
        case 245: m1 = 243; break;
        case 246: m1 = 235; break;
        case 247: m1 = 44; break;
        case 248: m1 = 49; break;
        case 249: m1 = 30; break;
        case 250: m1 = 32; break;
        case 251: m1 = 20; break;
        case 252: m1 = 238; break;
        case 253: m1 = 90; break;
        case 254: m1 = 157; break;
        default: m1 = 193; break;
      }
      int n = m1;
      // The low byte of key1 ^ key2, minus the table value modulo 256, seeds the even-position
      // key. The next byte, minus the same value, seeds the odd-position key. For example, a low
      // byte of 10 with table value 138 gives 10 - 138 = -128, corrected to 128.
      m2 = key1 ^ key2;
      m1 = (m2 & 0xFF) - n;
      if (m1 < 0) {
        m1 += 256;
      }
      int n2 = ((m2 & 0xFFFF) >>> 8) - n;
      if (n2 < 0) {
        n2 += 256;
      }
      // Even and odd positions use separate running keys. After each character is XORed, its key
      // is rotated right by three bits within a byte and mixed with the character just produced,
      // so each output depends on every earlier one in its lane. Rotating 1 gives 0 | 32 = 32.
      int count = 0;
      while (count < array.length) {
        if (count % 2 == 0) {
          array[count] = (char)(array[count] ^ m1);
          m1 = (((m1 >>> 3) | (m1 << 5)) ^ array[count]) & 0xFF;
        }
        else {
          array[count] = (char)(array[count] ^ n2);
          n2 = (((n2 >>> 3) | (n2 << 5)) ^ array[count]) & 0xFF;
        }
        ++count;
      }
      // The interned result is cached, so repeated calls for a slot return the same String
      // instance.
      EndUserAgreementUpdater.decodedStrings[index] = new String(array).intern();
    }
    return EndUserAgreementUpdater.decodedStrings[index];
  }

  /**
   * T is inferred as RuntimeException at the call site, so checked exceptions pass without a
   * throws clause. The cast is unchecked and erased, which means the original object is thrown.
   * The RuntimeException return type lets callers write throw sneakyThrow(e).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    long seed = 109226869172117L;
    // Exactly 23 chunks must come out of the two passes below, matching the size of
    // decodedStrings; an extra chunk would overflow this array.
    String[] strings = new String[23];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = 8;
    // Starts at -1 because each iteration first increments it. Later, that increment skips the
    // length character that follows every chunk.
    int position = -1;
    int key = 86;
    boolean lastPart = false;
    // each masked chunk is followed by the length of the next one
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int j = 0;
      do {
        int mask;
        // The mask cycles through seven values, and each is combined with the pass key before the
        // XOR.
        switch (j % 7) {
          case 0: mask = 47; break;
          case 1: mask = 90; break;
          case 2: mask = 118; break;
          case 3: mask = 61; break;
          case 4: mask = 5; break;
          case 5: mask = 117; break;
          default: mask = 18; break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
        j++;
      } while (j < chars.length);
      strings[count++] = new String(chars).intern();
      // Moves past the chunk just read; if data remains, the character there gives the next
      // chunk's length.
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      // The second pass sets lastPart, so the loop ends after that pass runs out of data.
      if (lastPart) {
        break;
      }
      // The second pass starts with its own packed text, initial chunk length and key.
      packed = "";
      packedLength = packed.length();
      chunkLength = 15;
      position = -1;
      key = 99;
      lastPart = true;
    }

    // Both arrays must be assigned before the decodeString calls below, which read and fill them.
    encodedStrings = strings;
    decodedStrings = new String[23];
    decodedTag = decodeString(-1555865544, 1555862299, (int) seed);
    // LOG is assigned last because decodeString supplies its name; decodeString itself never logs,
    // so it is usable before this point.
    LOG = Logger.getInstance(decodeString(-1555800900 + -(char) -873, 1555931970 - (char) -22305, (int) seed));
  }
}
