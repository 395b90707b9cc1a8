package com.jetbrains.codeWithMe.certpath;

import com.jetbrains.codeWithMe.model.MethodLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a license ticket with its metadata
 */
public class Ticket {
  private static final String EMPTY = "";

  private static final CertPathBuilder primaryFactory;
  private static final CertPathBuilder secondaryFactory;

  ////////////// All the field parsers below

  private static final Function<Map<String, JsonElement>, String> productCode;
  private static final Function<Map<String, JsonElement>, String> userName;
  private static final Function<Map<String, JsonElement>, String> licenseType;
  private static final Function<Map<String, JsonElement>, String> companyName;
  private static final Function<Map<String, JsonElement>, String> customerId;
  private static final Function<Map<String, JsonElement>, Boolean> trial;
  private static final Function<Map<String, JsonElement>, String> licenseNumber;
  private static final Function<Map<String, JsonElement>, String> serverUrl;
  private static final Function<Map<String, JsonElement>, Integer> seats;
  private static final Function<Map<String, JsonElement>, Boolean> autoRenew;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> addons;
  private static final Function<Map<String, JsonElement>, String> planName;
  private static final Function<Map<String, JsonElement>, LocalDate> issueDate;
  private static final Function<Map<String, JsonElement>, LocalDate> expiryDate;
  private static final Function<Map<String, JsonElement>, Boolean> perpetual;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> metadata;
  private static final Function<Map<String, JsonElement>, String> region;
  private static final Function<Map<String, JsonElement>, String> edition;
  private static final Function<Map<String, JsonElement>, String> owner;

  private final String token;
  private final Map<String, JsonElement> payload;

  /////////////////////// String deobfuscation
  private static final String[] encryptedStrings;

  private static final String[] decryptedStrings;

  static {
    try {
      long seed = 66933701821651L;
      // Unpacks the encrypted string table chunk by chunk
      String[] table = new String[24];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\u0015';
      int position = -1;
      unpack:
      while (true) {
        int mask = 38;
        position++;
        String chunk = packed.substring(position, position + chunkLength);
        int stage = -1;
        while (true) {
          char[] chars = chunk.toCharArray();
          int index = 0;
          do {
            int shift;
            switch (index % 7) {
              case 0: shift = 41; break;
              case 1: shift = 38; break;
              case 2: shift = 37; break;
              case 3: shift = 49; break;
              case 4: shift = 24; break;
              case 5: shift = 66; break;
              default: shift = 22; break;
            }
            chars[index] = (char) (chars[index] ^ (mask ^ shift));
            index++;
          } while (index < chars.length);
          String decoded = new String(chars).intern();
          switch (stage) {
            case 0:
              table[count++] = decoded;
              if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                break;
              }
              break unpack;
            default:
              table[count++] = decoded;
              if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue unpack;
              }
              packed = "";
              packedLength = "".length();
              chunkLength = '\u000b';
              position = -1;
              break;
          }
          mask = 118;
          position++;
          chunk = packed.substring(position, position + chunkLength);
          stage = 0;
        }
      }
      encryptedStrings = table;
      decryptedStrings = new String[24];

      Object[] primaryArgs = MethodLookup.noArgs();
      Method primaryMethod = MethodLookup.method(5153056982301340974L, seed);
      CertPathBuilder primary;
      try {
        primary = (CertPathBuilder) primaryMethod.invoke(null, primaryArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      primaryFactory = primary;

      Object[] secondaryArgs = MethodLookup.noArgs();
      Method secondaryMethod = MethodLookup.method(5153122911782300517L, seed);
      CertPathBuilder secondary;
      try {
        secondary = (CertPathBuilder) secondaryMethod.invoke(null, secondaryArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      secondaryFactory = secondary;

      productCode = stringField(decrypt(931514490 - (char) -20803, 931514490 - 22308, (int) seed));
      userName = stringField(decrypt(931514490 - (char) -20802, -931514490 - -31528, (int) seed));
      licenseType = stringField(decrypt(931514490 - (char) -20793, -931514490 - -(char) -26978, (int) seed));
      companyName = stringField(decrypt(931514490 - (char) -20792, -931514490 - -(char) -15234, (int) seed));
      customerId = stringField(decrypt(931514490 - (char) -20791, 931514490 - 29358, (int) seed));
      trial = booleanField(decrypt(931514490 - (char) -20790, -931514490 - -(char) -22698, (int) seed));
      licenseNumber = stringField(decrypt(931514490 - (char) -20797, 931514490 - (char) -30764, (int) seed));
      serverUrl = stringField(decrypt(931514490 - (char) -20796, 931514490 - (char) -16856, (int) seed));
      seats = integerField(decrypt(931514490 - (char) -20795, 931514490 - (char) -17722, (int) seed));
      autoRenew = booleanField(decrypt(931514490 - (char) -20794, 931514490 - (char) -21344, (int) seed));
      addons = objectListField(decrypt(931514490 - (char) -20785, 931514490 - 19929, (int) seed));
      planName = stringField(decrypt(931514490 - (char) -20784, 931514490 - (char) -28076, (int) seed));
      issueDate = dateField(decrypt(931514490 - (char) -20783, 931514490 - 27003, (int) seed));
      expiryDate = dateField(decrypt(931514490 - (char) -20782, -931514490 - -(char) -14300, (int) seed));
      perpetual = booleanField(decrypt(931514490 - (char) -20789, 931514490 - 18850, (int) seed));
      metadata = mapField(decrypt(931514490 - (char) -20788, -931514490 - -24173, (int) seed),
                          (Function<JsonElement, Map<String, JsonElement>>) element ->
                            element instanceof JsonObject ? (JsonObject) element : Collections.emptyMap());
      region = stringField(decrypt(931514490 - (char) -20805, 931514490 - 28983, (int) seed));
      edition = stringField(decrypt(931514490 - (char) -20787, 931514490 - 29094, (int) seed));
      owner = stringField(decrypt(931514490 - (char) -20786, -931514490 - -29483, (int) seed));
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  /**
   * Creates a new Ticket from a license token
   */
  public Ticket(String token) throws Exception {
    this(token, false);
  }

  /**
   * Creates a new Ticket from a license token
   * @param token The license token
   * @param allowOfflineTickets Selects which of the two certificate path builders verifies the signature
   */
  public Ticket(String token, boolean allowOfflineTickets) throws Exception {
    try {
      long seed = 9729141064491L;
      this.token = token;
      String[] parts = token.split("");
      if (parts.length != 4) {
        throw new CertPathException(decrypt(1040171520 - (char) -23619, -1040171520 - -18093, (int) seed));
      }
      JsonElement je = Json.Default.parseToJsonElement(
          decodeAndVerify(parts[1], parts[2], parts[3], allowOfflineTickets));
      if (!(je instanceof JsonObject)) {
        throw new CertPathException(decrypt(1040171520 - (char) -23618, 1040171520 - 27119, (int) seed));
      }
      this.payload = (JsonObject)je;
      Object[] idArgs = MethodLookup.noArgs();
      Method idMethod = MethodLookup.method(4639744822632292102L, seed);
      String expectedId;
      try {
        expectedId = (String) idMethod.invoke(this, idArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (!parts[0].equals(expectedId)) {
        throw new CertPathException(decrypt(1040171520 - (char) -23617, 1040171520 - (char) -32270, (int) seed));
      }
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  /**
   * Parses the ticket and returns it if one of its add-on codes is among the given filters, otherwise null
   */
  public static Ticket find(String ticket, Iterable<String> allValidFilters) {
    try {
      long seed = 88603304945113L;
      try {
        if (ticket != null) {
          // Check if the ticket contains any of the valid filters
          Object[] collectArgs = MethodLookup.args(allValidFilters, new HashSet<String>());
          Method collectMethod = MethodLookup.method(7390836666879755082L, seed);
          Object collected;
          try {
            collected = collectMethod.invoke(null, collectArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          HashSet<?> filterSet = (HashSet<?>) collected;
          if (!filterSet.isEmpty()) {
            Ticket object = new Ticket(ticket);
            for (String productCode : object.getAddonCodes()) {
              if (filterSet.contains(productCode)) {
                return object;
              }
            }
          }
        }
        return null;
      }
      catch (Exception e) {
        return null;
      }
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }


  // GETTERS


  public String getToken() { return token; }

  @Nullable
  public String getUserName() {
    try {
      long seed = 79441093241248L;
      return (String) ((Function) MethodLookup.field(-6131102444430225246L, seed).get(null)).apply(payload);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Nullable
  public String getLicenseType() {
    try {
      long seed = 4225824688224L;
      return (String) ((Function) MethodLookup.field(-8418862907660597154L, seed).get(null)).apply(payload);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Nullable
  public String getProductCode() {
    try {
      long seed = 77163512415483L;
      return (String) ((Function) MethodLookup.field(5165954879595334362L, seed).get(null)).apply(payload);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Nullable
  public String getPlanName() {
    try {
      long seed = 110937892133524L;
      return (String) ((Function) MethodLookup.field(1864198685360081258L, seed).get(null)).apply(payload);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Nullable
  public String getOwner() {
    try {
      long seed = 134719608376334L;
      return (String) ((Function) MethodLookup.field(-3511538637546130057L, seed).get(null)).apply(payload);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  public boolean isPerpetual() {
    try {
      long seed = 34015152394922L;
      return Boolean.TRUE.equals(((Function) MethodLookup.field(5900001538321638290L, seed).get(null)).apply(payload));
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  public boolean isAutoRenew() {
    try {
      long seed = 88773048905978L;
      return Boolean.TRUE.equals(((Function) MethodLookup.field(-5498578584805514725L, seed).get(null)).apply(payload));
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Nullable
  public String getRegion() {
    try {
      long seed = 129354991965981L;
      return (String) ((Function) MethodLookup.field(-7757753004200688755L, seed).get(null)).apply(payload);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Nullable
  public String getEdition() {
    try {
      long seed = 21638142561534L;
      return (String) ((Function) MethodLookup.field(1132059786687343725L, seed).get(null)).apply(payload);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  public int getSeats() {
    final Integer seats = Ticket.seats.apply(payload);
    return seats == null ? 0 : seats;
  }

  @NotNull
  public Iterable<String> getAddonCodes() {
    try {
      long seed = 128922057033010L;
      Object[] mapArgs = MethodLookup.args(addons.apply(payload), MethodLookup.field(-4143623133148686701L, seed).get(null));
      Method mapMethod = MethodLookup.method(-4143732769499016994L, seed);
      Object codes;
      try {
        codes = mapMethod.invoke(null, mapArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] filterArgs = MethodLookup.args(codes, (Predicate<String>) Objects::nonNull);
      Method filterMethod = MethodLookup.method(-4143453692826193578L, seed);
      try {
        return (Iterable) filterMethod.invoke(null, filterArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Nullable
  public LocalDate getDateValue(String key) {
    try {
      long seed = 5971845439373L;
      Function function = (Function) MethodLookup.field(-2539890841577833721L, seed).get(null);
      Map<String, JsonElement> addon = findAddon(key);
      return (LocalDate) function.apply(addon);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Nullable
  public LocalDate getOptionalDate(String key) {
    try {
      long seed = 15647999907869L;
      Function function = (Function) MethodLookup.field(-2643399993605051588L, seed).get(null);
      Map<String, JsonElement> addon = findAddon(key);
      return (LocalDate) function.apply(addon);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  public boolean isFlagSet(String key) {
    try {
      long seed = 73344271343391L;
      Boolean expected = Boolean.TRUE;
      Function function = (Function) MethodLookup.field(6652231044144486835L, seed).get(null);
      Map<String, JsonElement> addon = findAddon(key);
      return expected.equals(function.apply(addon));
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  /**
   * True if there is no add-on for the filter, or if the add-on's date plus the seat count in days
   * already lies in the past; false if the add-on has no date
   */
  public boolean isValid(String filter) {
    try {
      long seed = 84447381800985L;
      Map<String, JsonElement> addon = findAddon(filter);
      if (addon.isEmpty())
        return true;
      final LocalDate date = (LocalDate) ((Function) MethodLookup.field(-3795264272235316424L, seed).get(null)).apply(addon);
      if (date == null) return false;
      final LocalDate today = LocalDate.now();
      return date.isBefore(today)
             && date.plusDays(1 + this.getSeats()).isBefore(today);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  public int getIntValue(String key) {
    long seed = 138071594525115L;
    try {
      String stringValue = this.lookupValue(key, decrypt(1280816040 + (char) -30424, 1280816040 + (char) -24998, (int) seed));
      if (stringValue == null) return -1;
      return Integer.parseInt(stringValue);
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  @Nullable
  public Boolean getBooleanValue(String key) {
    try {
      long seed = 79236516561784L;
      final Map<String, JsonElement> addon = findAddon(key);
      final Map<String, JsonElement> customFields = metadata.apply(addon);
      final String stringValue = (String) ((Function) MethodLookup.field(4627096182470671337L, seed).get(null)).apply(customFields);
      if (stringValue == null) return null;
      return Boolean.parseBoolean(stringValue);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Nullable
  public String getStringValue(String key) {
    try {
      long seed = 71507636176252L;
      final Map<String, JsonElement> addon = findAddon(key);
      final Map<String, JsonElement> customFields = metadata.apply(addon);
      return (String) ((Function) MethodLookup.field(-4164884280500882979L, seed).get(null)).apply(customFields);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Nullable
  public String lookupValue(String addonKey, String fieldName) {
    try {
      long seed = 9289271838809L;
      Function function;
      if (decrypt(-742380480 - 22283, -742380480 + -(char) -28553, (int) seed).equals(fieldName)) {
        function = (Function) MethodLookup.field(-8424437629519021004L, seed).get(null);
      }
      else {
        Object[] fieldArgs = MethodLookup.args(fieldName);
        Method fieldMethod = MethodLookup.method(-8424337480060001913L, seed);
        try {
          function = (Function) fieldMethod.invoke(null, fieldArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      Map<String, JsonElement> addon = findAddon(addonKey);
      Map<String, JsonElement> customFields = metadata.apply(addon);
      return (String) function.apply(customFields);
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  /////////////////////// Miscellaneous stuff

  @NotNull
  private Map<String, JsonElement> findAddon(String key) {
    try {
      long seed = 87720406331284L;
      for (Map<String, JsonElement> map : addons.apply(payload)) {
        if (key.equals(((Function) MethodLookup.field(-5991795005816718283L, seed).get(null)).apply(map))) {
          return map;
        }
      }
      return Collections.emptyMap();
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  private static String decodeAndVerify(String data, String signature, String certificate, boolean allowChallenge) throws Exception {
    try {
      long seed = 117366568096150L;
      SignatureVerifier ver = new SignatureVerifier();
      CertPathBuilder od;
      if (allowChallenge) {
        od = (CertPathBuilder) MethodLookup.field(-7867588943938153551L, seed).get(null);
      }
      else {
        od = (CertPathBuilder) MethodLookup.field(-7867406679671464114L, seed).get(null);
      }

      Object[] certificateArgs = MethodLookup.args(certificate);
      Method decodeCertificate = MethodLookup.method(-7867504937016136380L, seed);
      byte[] certificateBytes;
      try {
        certificateBytes = (byte[]) decodeCertificate.invoke(null, certificateArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] validateArgs = MethodLookup.args(certificateBytes, Collections.emptySet(), false);
      Method validateMethod = MethodLookup.method(-7844859823749520708L, seed);
      MessageChannel channel;
      try {
        channel = (MessageChannel) validateMethod.invoke(od, validateArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] entryArgs = MethodLookup.noArgs();
      Method entryMethod = MethodLookup.method(-7844929123430493591L, seed);
      Object entry;
      try {
        entry = entryMethod.invoke(channel, entryArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] keyArgs = MethodLookup.noArgs();
      Method keyMethod = MethodLookup.method(-7823264218386295135L, seed);
      Object verificationKey;
      try {
        verificationKey = keyMethod.invoke(entry, keyArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] initArgs = MethodLookup.args(verificationKey);
      Method initMethod = MethodLookup.method(-7867291142023094295L, seed);
      try {
        initMethod.invoke(ver, initArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] dataArgs = MethodLookup.args(data);
      Method decodeData = MethodLookup.method(-7867504937016136380L, seed);
      byte[] bp;
      try {
        bp = (byte[]) decodeData.invoke(null, dataArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] updateArgs = MethodLookup.args(bp, 0, bp.length);
      Method updateMethod = MethodLookup.method(-7867348684744545382L, seed);
      try {
        updateMethod.invoke(ver, updateArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] signatureArgs = MethodLookup.args(signature);
      Method decodeSignature = MethodLookup.method(-7867504937016136380L, seed);
      byte[] signatureBytes;
      try {
        signatureBytes = (byte[]) decodeSignature.invoke(null, signatureArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] verifyArgs = MethodLookup.args(signatureBytes);
      Method verifyMethod = MethodLookup.method(-7863715494432920772L, seed);
      boolean verified;
      try {
        verified = (Boolean) verifyMethod.invoke(ver, verifyArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (verified) {
        return new String(bp, StandardCharsets.UTF_8);
      }
      throw new CertPathException(decrypt(-2003142810 + -(char) -21909, -2003142810 + -(char) -7032, (int) seed));
    }
    catch (Throwable error) {
      throw rethrow(error);
    }
  }

  /**
   * Creates a mapping function that extracts an integer value from a JsonElement
   *
   * @param key The key to extract the integer value from
   * @return A function that takes a map of key-value pairs and returns an integer value
   *         associated with the key, or null if the value is not a number
   */
  private static Function<Map<String, JsonElement>, Integer> integerField(String key) {
    return mapField(key, oneOf -> {
      if (!(oneOf instanceof JsonPrimitive)) return null;
      final JsonPrimitive js = (JsonPrimitive)oneOf;
      if (js.isString()) return null;
      try {
        return Integer.parseInt(js.getContent());
      }
      catch (NumberFormatException e) {
        return null;
      }
    });
  }

  private static Function<Map<String, JsonElement>, String> stringField(String key) {
    return mapField(key, oneOf -> {
      if (!(oneOf instanceof JsonPrimitive)) return null;
      final JsonPrimitive js = (JsonPrimitive)oneOf;
      if (!js.isString()) return null;
      return js.getContent();
    });
  }

  private static Function<Map<String, JsonElement>, Boolean> booleanField(String key) {
    return mapField(key, oneOf -> {
      if (!(oneOf instanceof JsonPrimitive)) return null;
      final JsonPrimitive js = (JsonPrimitive)oneOf;
      if (js.isString()) return null;
      return Boolean.parseBoolean(js.getContent());
    });
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateField(String key) {
    return mapField(key, oneOf -> {
      if (!(oneOf instanceof JsonPrimitive)) return null;
      final JsonPrimitive js = (JsonPrimitive)oneOf;
      if (!js.isString()) return null;
      return parseDate(js.getContent());
    });
  }

  @Nullable
  public static LocalDate parseDate(@NotNull String s) {
    try {
      return java.time.LocalDate.parse(s);
    }
    catch (DateTimeParseException e) {
      return null;
    }
  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> objectListField(String key) {
    return mapField(key, (Function<JsonElement, Iterable<Map<String, JsonElement>>>) oneOf -> {
      try {
        long seed = 81703854894492L;
        if (!(oneOf instanceof JsonArray)) {
          return Collections.emptyList();
        }
        Object[] mapArgs = MethodLookup.args((JsonArray)oneOf,
                                             (Function<JsonElement, JsonObject>) l -> l instanceof JsonObject ? (JsonObject)l : null);
        Method mapMethod = MethodLookup.method(7985091106893936752L, seed);
        Object mapped;
        try {
          mapped = mapMethod.invoke(null, mapArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] filterArgs = MethodLookup.args(mapped, (Predicate<Map>) Objects::nonNull);
        Method filterMethod = MethodLookup.method(7985236042880309752L, seed);
        try {
          return (Iterable) filterMethod.invoke(null, filterArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      catch (Throwable error) {
        throw rethrow(error);
      }
    });
  }

  private static <T> Function<Map<String, JsonElement>, T> mapField(String key, Function<JsonElement, T> initializer) {
    return jsonObject -> initializer.apply(jsonObject.get(key));
  }

  private static String decrypt(int first, int second, int seed) {
    int index = (first ^ seed ^ 0x5d68) & 0xffff;
    if (decryptedStrings[index] == null) {
      char[] chars = encryptedStrings[index].toCharArray();
      int offset;
      switch (chars[0] & 0xff) {
        case 0: offset = 100; break;
        case 1: offset = 104; break;
        case 2: offset = 248; break;
        case 3: offset = 62; break;
        case 4: offset = 178; break;
        case 5: offset = 193; break;
        case 6: offset = 252; break;
        case 7: offset = 29; break;
        case 8: offset = 148; break;
        case 9: offset = 198; break;
        case 10: offset = 232; break;
        case 11: offset = 180; break;
        case 12: offset = 75; break;
        case 13: offset = 236; break;
        case 14: offset = 176; break;
        case 15: offset = 114; break;
        case 16: offset = 20; break;
        case 17: offset = 189; break;
        case 18: offset = 37; break;
        case 19: offset = 154; break;
        case 20: offset = 149; break;
        case 21: offset = 239; break;
        case 22: offset = 74; break;
        case 23: offset = 165; break;
        case 24: offset = 122; break;
        case 25: offset = 49; break;
        case 26: offset = 168; break;
        case 27: offset = 89; break;
        case 28: offset = 131; break;
        case 29: offset = 156; break;
        case 30: offset = 126; break;
        case 31: offset = 24; break;
        case 32: offset = 2; break;
        case 33: offset = 56; break;
        case 34: offset = 57; break;
        case 35: offset = 14; break;
        case 36: offset = 35; break;
        case 37: offset = 157; break;
        case 38: offset = 202; break;
        case 39: offset = 185; break;
        case 40: offset = 44; break;
        case 41: offset = 245; break;
        case 42: offset = 112; break;
        case 43: offset = 141; break;
        case 44: offset = 76; break;
        case 45: offset = 240; break;
        case 46: offset = 90; break;
        case 47: offset = 18; break;
        case 48: offset = 6; break;
        case 49: offset = 142; break;
        case 50: offset = 162; break;
        case 51: offset = 68; break;
        case 52: offset = 210; break;
        case 53: offset = 67; break;
        case 54: offset = 52; break;
        case 55: offset = 216; break;
        case 56: offset = 140; break;
        case 57: offset = 98; break;
        case 58: offset = 106; break;
        case 59: offset = 175; break;
        case 60: offset = 134; break;
        case 61: offset = 66; break;
        case 62: offset = 121; break;
        case 63: offset = 246; break;
        case 64: offset = 243; break;
        case 65: offset = 218; break;
        case 66: offset = 211; break;
        case 67: offset = 71; break;
        case 68: offset = 224; break;
        case 69: offset = 115; break;
        case 70: offset = 208; break;
        case 71: offset = 214; break;
        case 72: offset = 173; break;
        case 73: offset = 200; break;
        case 74: offset = 102; break;
        case 75: offset = 111; break;
        case 76: offset = 54; break;
        case 77: offset = 125; break;
        case 78: offset = 235; break;
        case 79: offset = 161; break;
        case 80: offset = 223; break;
        case 81: offset = 191; break;
        case 82: offset = 43; break;
        case 83: offset = 237; break;
        case 84: offset = 151; break;
        case 85: offset = 155; break;
        case 86: offset = 50; break;
        case 87: offset = 164; break;
        case 88: offset = 220; break;
        case 89: offset = 72; break;
        case 90: offset = 87; break;
        case 91: offset = 58; break;
        case 92: offset = 209; break;
        case 93: offset = 79; break;
        case 94: offset = 251; break;
        case 95: offset = 99; break;
        case 96: offset = 187; break;
        case 97: offset = 244; break;
        case 98: offset = 194; break;
        case 99: offset = 167; break;
        case 100: offset = 118; break;
        case 101: offset = 181; break;
        case 102: offset = 51; break;
        case 103: offset = 128; break;
        case 104: offset = 254; break;
        case 105: offset = 231; break;
        case 106: offset = 170; break;
        case 107: offset = 233; break;
        case 108: offset = 225; break;
        case 109: offset = 124; break;
        case 110: offset = 196; break;
        case 111: offset = 150; break;
        case 112: offset = 105; break;
        case 113: offset = 195; break;
        case 114: offset = 160; break;
        case 115: offset = 183; break;
        case 116: offset = 101; break;
        case 117: offset = 25; break;
        case 118: offset = 127; break;
        case 119: offset = 206; break;
        case 120: offset = 253; break;
        case 121: offset = 247; break;
        case 122: offset = 188; break;
        case 123: offset = 13; break;
        case 124: offset = 32; break;
        case 125: offset = 40; break;
        case 126: offset = 92; break;
        case 127: offset = 192; break;
        case 128: offset = 34; break;
        case 129: offset = 197; break;
        case 130: offset = 119; break;
        case 131: offset = 152; break;
        case 132: offset = 19; break;
        case 133: offset = 222; break;
        case 134: offset = 27; break;
        case 135: offset = 113; break;
        case 136: offset = 172; break;
        case 137: offset = 7; break;
        case 138: offset = 61; break;
        case 139: offset = 123; break;
        case 140: offset = 4; break;
        case 141: offset = 55; break;
        case 142: offset = 241; break;
        case 143: offset = 174; break;
        case 144: offset = 184; break;
        case 145: offset = 221; break;
        case 146: offset = 234; break;
        case 147: offset = 45; break;
        case 148: offset = 15; break;
        case 149: offset = 5; break;
        case 150: offset = 96; break;
        case 151: offset = 153; break;
        case 152: offset = 163; break;
        case 153: offset = 201; break;
        case 154: offset = 117; break;
        case 155: offset = 93; break;
        case 156: offset = 242; break;
        case 157: offset = 215; break;
        case 158: offset = 229; break;
        case 159: offset = 146; break;
        case 160: offset = 83; break;
        case 161: offset = 3; break;
        case 162: offset = 46; break;
        case 163: offset = 139; break;
        case 164: offset = 82; break;
        case 165: offset = 21; break;
        case 166: offset = 132; break;
        case 167: offset = 59; break;
        case 168: offset = 116; break;
        case 169: offset = 64; break;
        case 170: offset = 42; break;
        case 171: offset = 158; break;
        case 172: offset = 60; break;
        case 173: offset = 103; break;
        case 174: offset = 86; break;
        case 175: offset = 97; break;
        case 176: offset = 133; break;
        case 177: offset = 95; break;
        case 178: offset = 137; break;
        case 179: offset = 212; break;
        case 180: offset = 177; break;
        case 181: offset = 26; break;
        case 182: offset = 22; break;
        case 183: offset = 226; break;
        case 184: offset = 78; break;
        case 185: offset = 182; break;
        case 186: offset = 207; break;
        case 187: offset = 30; break;
        case 188: offset = 73; break;
        case 189: offset = 16; break;
        case 190: offset = 8; break;
        case 191: offset = 23; break;
        case 192: offset = 12; break;
        case 193: offset = 166; break;
        case 194: offset = 69; break;
        case 195: offset = 143; break;
        case 196: offset = 39; break;
        case 197: offset = 9; break;
        case 198: offset = 28; break;
        case 199: offset = 238; break;
        case 200: offset = 217; break;
        case 201: offset = 186; break;
        case 202: offset = 33; break;
        case 203: offset = 88; break;
        case 204: offset = 110; break;
        case 205: offset = 199; break;
        case 206: offset = 77; break;
        case 207: offset = 108; break;
        case 208: offset = 81; break;
        case 209: offset = 138; break;
        case 210: offset = 205; break;
        case 211: offset = 0; break;
        case 212: offset = 250; break;
        case 213: offset = 169; break;
        case 214: offset = 204; break;
        case 215: offset = 255; break;
        case 216: offset = 53; break;
        case 217: offset = 17; break;
        case 218: offset = 107; break;
        case 219: offset = 230; break;
        case 220: offset = 31; break;
        case 221: offset = 144; break;
        case 222: offset = 120; break;
        case 223: offset = 147; break;
        case 224: offset = 136; break;
        case 225: offset = 70; break;
        case 226: offset = 11; break;
        case 227: offset = 171; break;
        case 228: offset = 47; break;
        case 229: offset = 10; break;
        case 230: offset = 84; break;
        case 231: offset = 145; break;
        case 232: offset = 179; break;
        case 233: offset = 63; break;
        case 234: offset = 91; break;
        case 235: offset = 80; break;
        case 236: offset = 135; break;
        case 237: offset = 38; break;
        case 238: offset = 249; break;
        case 239: offset = 227; break;
        case 240: offset = 48; break;
        case 241: offset = 36; break;
        case 242: offset = 129; break;
        case 243: offset = 41; break;
        case 244: offset = 190; break;
        case 245: offset = 94; break;
        case 246: offset = 213; break;
        case 247: offset = 85; break;
        case 248: offset = 203; break;
        case 249: offset = 1; break;
        case 250: offset = 130; break;
        case 251: offset = 159; break;
        case 252: offset = 65; break;
        case 253: offset = 109; break;
        case 254: offset = 228; break;
        default: offset = 219; break;
      }

      int keyBits = second ^ seed;
      int evenKey = (keyBits & 0xff) - offset;
      if (evenKey < 0) {
        evenKey += 256;
      }

      int oddKey = ((keyBits & 0xffff) >>> 8) - offset;
      if (oddKey < 0) {
        oddKey += 256;
      }

      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        }
        else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      decryptedStrings[index] = new String(chars).intern();
    }
    return decryptedStrings[index];
  }

  static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    throw (T)e;
  }
}
