package com.intellij.ide.remote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.intellij.ide.dialogs.HttpSettings;
import com.jetbrains.codeWithMe.model.FieldLookup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CachedValue {
  private static final Accessor<String> labelAccessor;
  private static final Accessor<String> valueAccessor;
  private static final Accessor<String> urlAccessor;
  private static final Accessor<Number> timeoutAccessor;
  private static final Accessor<String> nameAccessor;
  private static final Accessor<String> titleAccessor;
  private static final Accessor<String> keyAccessor;
  private static final Accessor<String> attributesAccessor;
  private static final Accessor<String> entryAccessor;

  private final long expiryTime;
  @NotNull
  private final Map<String, String> attributes;
  private final String label;
  private final String name;
  private final String title;
  private final String key;
  private final long timeoutSeconds;
  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  static {
    try {
      long seed = 59969857253367L;
      String[] strings = new String[19];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\r';
      int offset = -1;
      int xorKey = 25;
      boolean lastBlock = false;
      // Each chunk is followed by a char holding the length of the next one.
      while (true) {
        offset++;
        char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
        int pos = 0;
        do {
          int mask;
          switch (pos % 7) {
            case 0:
              mask = 15;
              break;
            case 1:
              mask = 26;
              break;
            case 2:
              mask = 71;
              break;
            case 3:
              mask = 63;
              break;
            case 4:
              mask = 43;
              break;
            case 5:
              mask = 75;
              break;
            default:
              mask = 67;
              break;
          }
          chars[pos] = (char) (chars[pos] ^ (xorKey ^ mask));
          pos++;
        } while (pos < chars.length);
        strings[count++] = new String(chars).intern();
        if ((offset += chunkLength) < packedLength) {
          chunkLength = packed.charAt(offset);
          continue;
        }
        if (lastBlock) {
          break;
        }
        packed = "";
        packedLength = "".length();
        chunkLength = '\u000e';
        offset = -1;
        xorKey = 18;
        lastBlock = true;
      }
      encodedStrings = strings;
      decodedStrings = new String[19];

      Object[] lookupArgs = FieldLookup.args(decrypt(-771084810 - 27217, -771084810 + -(char) -30012, (int) seed),
              String.class);
      Method factory = FieldLookup.findPublicRuntime(-1275653252214630962L, seed);
      Accessor accessor;
      try {
        accessor = (Accessor) factory.invoke(null, lookupArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      labelAccessor = accessor;

      lookupArgs = FieldLookup.args(decrypt(-771084810 - 27220, 771084810 + 25571, (int) seed), String.class);
      factory = FieldLookup.findPublicRuntime(-1275653252214630962L, seed);
      try {
        accessor = (Accessor) factory.invoke(null, lookupArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      valueAccessor = accessor;

      lookupArgs = FieldLookup.args(decrypt(-771084810 - 27219, 771084810 + (char) -27177, (int) seed), String.class);
      factory = FieldLookup.findPublicRuntime(-1275653252214630962L, seed);
      try {
        accessor = (Accessor) factory.invoke(null, lookupArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      urlAccessor = accessor;

      lookupArgs = FieldLookup.args(decrypt(-771084810 - 27222, -771084810 + -(char) -21812, (int) seed), Number.class);
      factory = FieldLookup.findPublicRuntime(-1275653252214630962L, seed);
      try {
        accessor = (Accessor) factory.invoke(null, lookupArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      timeoutAccessor = accessor;

      lookupArgs = FieldLookup.args(decrypt(-771084810 - 27221, -771084810 - 28342, (int) seed), String.class);
      factory = FieldLookup.findPublicRuntime(-1275653252214630962L, seed);
      try {
        accessor = (Accessor) factory.invoke(null, lookupArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      nameAccessor = accessor;

      lookupArgs = FieldLookup.args(decrypt(-771084810 - 27208, 771084810 + 26491, (int) seed), String.class);
      factory = FieldLookup.findPublicRuntime(-1275653252214630962L, seed);
      try {
        accessor = (Accessor) factory.invoke(null, lookupArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      titleAccessor = accessor;

      lookupArgs = FieldLookup.args(decrypt(-771084810 - 27207, 771084810 + (char) -31213, (int) seed), String.class);
      factory = FieldLookup.findPublicRuntime(-1275653252214630962L, seed);
      try {
        accessor = (Accessor) factory.invoke(null, lookupArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      keyAccessor = accessor;

      lookupArgs = FieldLookup.args(decrypt(-771084810 - 27210, -771084810 - 28183, (int) seed), String.class);
      factory = FieldLookup.findPublicRuntime(-1275653252214630962L, seed);
      try {
        accessor = (Accessor) factory.invoke(null, lookupArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      attributesAccessor = accessor;

      lookupArgs = FieldLookup.args(decrypt(-771084810 - 27209, -771084810 - 13447, (int) seed), String.class);
      factory = FieldLookup.findPublicRuntime(-1275653252214630962L, seed);
      try {
        accessor = (Accessor) factory.invoke(null, lookupArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      entryAccessor = accessor;
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  CachedValue(long expiryTime, String value, @Nullable String label, String name, long encoded, String title, String key,
                     long timeoutSeconds) {
    this(expiryTime, encoded ^ 0x2c99f2ed2e5L, value == null ? Collections.emptyMap()
            : Map.of(decrypt(1976666670 + 6404, 1976666670 + 28885, (int) encoded), value), label, name, title, key, timeoutSeconds);
  }

  CachedValue(@NotNull char seedHigh, short seedMid, @NotNull Map attributes, int seedLow) {
    this(0L, ((long) seedHigh << 48 | (long) seedMid << 48 >>> 16 | (long) seedLow << 32 >>> 32) ^ 0x18d3d07647c0L,
            Map.copyOf(attributes), null, null, null, null, 3600L);
  }

  private CachedValue(long expiryTime, @NotNull long encoded, @NotNull @Nullable Map attributes, @Nullable String label,
                              String name, String title, String key, long timeoutSeconds) {
    this.expiryTime = Math.max(expiryTime, 0L);
    this.attributes = attributes;
    this.label = label;
    this.name = name;
    this.title = title;
    this.key = key;
    this.timeoutSeconds = timeoutSeconds;
  }

  public boolean isEmpty(long seed) {
    try {
      String flag = ComponentRegistry.value();
      Object value = this;
      if (seed >= 0L) {
        if (flag != null) {
          Object target = FieldLookup.findField(4090717703553198239L, seed).get(this);
          Object[] callArgs = FieldLookup.noArgs();
          Method check = FieldLookup.findPublicRuntime(4214257375197522845L, seed);
          boolean matched;
          try {
            matched = (Boolean) check.invoke(target, callArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (matched) {
            return false;
          }
        }
        value = FieldLookup.findField(4090919036401296057L, seed).get(this);
      }
      String current = (String) value;
      if (seed > 0L && flag != null) {
        if (current != null) {
          return false;
        }
        current = (String) FieldLookup.findField(4090822764947218275L, seed).get(this);
      }
      if (seed >= 0L) {
        if (flag != null) {
          if (current != null) {
            return false;
          }
          current = (String) FieldLookup.findField(4090486970855158326L, seed).get(this);
        }
        if (seed <= 0L) {
          return current == null;
        }
      }
      if (flag != null) {
        if (current != null) {
          return false;
        }
        current = (String) FieldLookup.findField(4090406038002975960L, seed).get(this);
      }
      return current == null;
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  @NotNull
  public Map getAttributes(long seed) {
    try {
      return (Map) FieldLookup.findField(-7746092918328392486L, seed).get(this);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public String getValue(long seed) {
    try {
      Object target = FieldLookup.findField(4174953077024991658L, seed).get(this);
      Object[] callArgs = FieldLookup.args(decrypt(-1718589840 - -(char) -20460, 1718589840 - (char) -25687, (int) seed));
      Method lookup = FieldLookup.findPublicRuntime(4286357099667621169L, seed);
      Object result;
      try {
        result = lookup.invoke(target, callArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      return (String) result;
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  @Nullable
  public String getUrl(char seedHigh, short seedMid, int seedLow) {
    try {
      long seed = (long) seedHigh << 48 | (long) seedMid << 48 >>> 16 | (long) seedLow << 32 >>> 32;
      return (String) FieldLookup.findField(4214717372959694849L, seed).get(this);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public String getName(long seed) {
    try {
      return (String) FieldLookup.findField(3477048276885805030L, seed).get(this);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public String getTitle(long seed) {
    try {
      return (String) FieldLookup.findField(2949868797805093378L, seed).get(this);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public String getLabel(long seed) {
    try {
      return (String) FieldLookup.findField(-1762789042629829739L, seed).get(this);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public long getTimeout(long seed) {
    try {
      return FieldLookup.findField(3847714930438070606L, seed).getLong(this);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public long getRemainingTime(long seed) {
    try {
      TimeUnit unit = TimeUnit.NANOSECONDS;
      Object[] clockArgs = FieldLookup.noArgs();
      Method clock = FieldLookup.findPublicRuntime(75327420958470031L, seed);
      long now;
      try {
        now = (Long) clock.invoke(null, clockArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] convertArgs = FieldLookup.args(now - FieldLookup.findField(254626186193798755L, seed).getLong(this));
      Method convert = FieldLookup.findPublicRuntime(75018636680930184L, seed);
      try {
        return (Long) convert.invoke(unit, convertArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  @Nullable
  public HttpSettings getEntry(long seed) {
    try {
      long parseSeed = seed ^ 0x2175172abde7L;
      Object[] callArgs = FieldLookup.args((char) (int) (parseSeed >>> 48),
              FieldLookup.findField(2842566959509617934L, seed).get(this),
              (short) (int) (parseSeed << 16 >>> 48), (int) (parseSeed << 32 >>> 32));
      Method parser = FieldLookup.findPublicRuntime(2836920527346847903L, seed);
      try {
        return (HttpSettings) parser.invoke(null, callArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  @Nullable
  public static HttpSettings parse(char seedHigh, String entry, short seedMid, int seedLow) {
    long seed = (long) seedHigh << 48 | (long) seedMid << 48 >>> 16 | (long) seedLow << 32 >>> 32;
    long parseSeed = seed ^ 0x15bdacf6b0d5L;
    long readSeed = seed ^ 0x4ff7f4b973feL;
    int readHigh = (int) (readSeed >>> 48);
    int readMid = (int) (readSeed << 16 >>> 48);
    int readLow = (int) (readSeed << 32 >>> 32);

    try {
      if (entry == null) {
        return null;
      }
      // Only the middle one of the three parts carries the claims.
      String[] parts = entry.split(decrypt(-374073780 - -(char) -24682, -374073780 - -(char) -22720, (int) seed));
      if (parts.length != 3) {
        return null;
      }
      Object[] decoderArgs = FieldLookup.noArgs();
      Method decoderFactory = FieldLookup.findPublicRuntime(-7493225307286295757L, seed);
      Object decoder;
      try {
        decoder = decoderFactory.invoke(null, decoderArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] decodeArgs = FieldLookup.args(parts[1].getBytes(StandardCharsets.UTF_8));
      Method decode = FieldLookup.findPublicRuntime(-7493186483139187862L, seed);
      byte[] payload;
      try {
        payload = (byte[]) decode.invoke(decoder, decodeArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] parseArgs = FieldLookup.args(new String(payload, StandardCharsets.UTF_8), parseSeed);
      Method parseClaims = FieldLookup.findPublicRuntime(-7492462371162957794L, seed);
      ClaimSet claims;
      try {
        claims = (ClaimSet) parseClaims.invoke(null, parseArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] readArgs = FieldLookup.args(FieldLookup.findField(-7308669915796523227L, seed).get(null),
              (char) readHigh, (short) readMid, readLow);
      Method read = FieldLookup.findPublicRuntime(-7492352863341325551L, seed);
      Object claim;
      try {
        claim = read.invoke(claims, readArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      String firstClaim = (String) claim;

      Object secondValue = firstClaim;
      if (seedMid >= 0) {
        if (secondValue == null) {
          return null;
        }
        readArgs = FieldLookup.args(FieldLookup.findField(-7308730263066259336L, seed).get(null),
                (char) readHigh, (short) readMid, readLow);
        read = FieldLookup.findPublicRuntime(-7492352863341325551L, seed);
        try {
          secondValue = read.invoke(claims, readArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      String secondClaim = (String) secondValue;

      readArgs = FieldLookup.args(FieldLookup.findField(-7308560114747291063L, seed).get(null),
              (char) readHigh, (short) readMid, readLow);
      read = FieldLookup.findPublicRuntime(-7492352863341325551L, seed);
      try {
        claim = read.invoke(claims, readArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      String thirdClaim = (String) claim;

      readArgs = FieldLookup.args(FieldLookup.findField(-7308624888753671368L, seed).get(null),
              (char) readHigh, (short) readMid, readLow);
      read = FieldLookup.findPublicRuntime(-7492352863341325551L, seed);
      try {
        claim = read.invoke(claims, readArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      String fourthClaim = (String) claim;

      readArgs = FieldLookup.args(FieldLookup.findField(-7307816008371584657L, seed).get(null),
              (char) readHigh, (short) readMid, readLow);
      read = FieldLookup.findPublicRuntime(-7492352863341325551L, seed);
      try {
        claim = read.invoke(claims, readArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      String fifthClaim = (String) claim;
      return new ParsedEntry(firstClaim, entry, thirdClaim, fourthClaim, secondClaim, fifthClaim);
    } catch (Throwable ignored) {
      return null;
    }
  }

  public CachedValue copyWith(String value, long seed, String name, Number timeout) {
    try {
      long valueSeed = seed ^ 0x89784245d95L;
      long encoded = seed ^ 0x492f6864e822L;
      long expiry;
      if (value != null) {
        Object[] clockArgs = FieldLookup.noArgs();
        Method clock = FieldLookup.findPublicRuntime(7415135994472958051L, seed);
        try {
          expiry = (Long) clock.invoke(null, clockArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      } else {
        expiry = FieldLookup.findField(7234146798561747343L, seed).getLong(this);
      }
      String newValue;
      if (value != null) {
        newValue = value;
      } else {
        Object[] valueArgs = FieldLookup.args(valueSeed);
        Method valueGetter = FieldLookup.findPublicRuntime(7420774128824353689L, seed);
        try {
          newValue = (String) valueGetter.invoke(this, valueArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      return new CachedValue(expiry, newValue, (String) FieldLookup.findField(7234357701986123289L, seed).get(this),
              name != null ? name : (String) FieldLookup.findField(7234402305048167363L, seed).get(this),
              encoded, (String) FieldLookup.findField(7233927835222814358L, seed).get(this),
              (String) FieldLookup.findField(7233992315196184696L, seed).get(this),
              timeout != null ? timeout.longValue()
                      : FieldLookup.findField(7234104877046509647L, seed).getLong(this));
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public static CachedValue withValue(CachedValue that, long seed, String nameValue) {
    try {
      long parseSeed = seed ^ 0x7f9ecb25491eL;
      long readSeed = seed ^ 0x25d4936a8a35L;
      int readHigh = (int) (readSeed >>> 48);
      int readMid = (int) (readSeed << 16 >>> 48);
      int readLow = (int) (readSeed << 32 >>> 32);
      long copySeed = seed ^ 0x2c093d2073bL;
      Object[] parseArgs = FieldLookup.args(nameValue, parseSeed);
      Method parseClaims = FieldLookup.findPublicRuntime(7047578201950396885L, seed);
      ClaimSet claims;
      try {
        claims = (ClaimSet) parseClaims.invoke(null, parseArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] readArgs = FieldLookup.args(FieldLookup.findField(7159628002037495180L, seed).get(null),
              (char) readHigh, (short) readMid, readLow);
      Method read = FieldLookup.findPublicRuntime(7047775969246653146L, seed);
      Object claim;
      try {
        claim = read.invoke(claims, readArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      String newValue = (String) claim;

      readArgs = FieldLookup.args(FieldLookup.findField(7159709745752190694L, seed).get(null),
              (char) readHigh, (short) readMid, readLow);
      read = FieldLookup.findPublicRuntime(7047775969246653146L, seed);
      try {
        claim = read.invoke(claims, readArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      String newName = (String) claim;

      readArgs = FieldLookup.args(FieldLookup.findField(7159765059990724379L, seed).get(null),
              (char) readHigh, (short) readMid, readLow);
      read = FieldLookup.findPublicRuntime(7047775969246653146L, seed);
      Object newTimeout;
      try {
        newTimeout = read.invoke(claims, readArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] copyArgs = FieldLookup.args(newValue, copySeed, newName, (Number) newTimeout);
      Method copy = FieldLookup.findPublicRuntime(7159871451134940471L, seed);
      try {
        return (CachedValue) copy.invoke(that, copyArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public static CachedValue create(String label, String name, String title, long seed) {
    try {
      long parseSeed = seed ^ 0x51066cd9d209L;
      long readSeed = seed ^ 0xb4c34961122L;
      int readHigh = (int) (readSeed >>> 48);
      int readMid = (int) (readSeed << 16 >>> 48);
      int readLow = (int) (readSeed << 32 >>> 32);
      long encoded = seed ^ 0x65775c4a740eL;
      Object[] clockArgs = FieldLookup.noArgs();
      Method clock = FieldLookup.findPublicRuntime(-374934846240680881L, seed);
      long now;
      try {
        now = (Long) clock.invoke(null, clockArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      String flag = ComponentRegistry.value();
      Object[] parseArgs = FieldLookup.args(label, parseSeed);
      Method parseClaims = FieldLookup.findPublicRuntime(-371219794454201662L, seed);
      ClaimSet claims;
      try {
        claims = (ClaimSet) parseClaims.invoke(null, parseArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] readArgs = FieldLookup.args(FieldLookup.findField(-555291697385378149L, seed).get(null),
              (char) readHigh, (short) readMid, readLow);
      Method read = FieldLookup.findPublicRuntime(-371102218540568115L, seed);
      Object claim;
      try {
        claim = read.invoke(claims, readArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      String value = (String) claim;

      String claimName = value;
      if (flag != null) {
        if (claimName == null) {
          return null;
        }
        readArgs = FieldLookup.args(FieldLookup.findField(-555270359200647695L, seed).get(null),
                (char) readHigh, (short) readMid, readLow);
        read = FieldLookup.findPublicRuntime(-371102218540568115L, seed);
        try {
          claim = read.invoke(claims, readArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        claimName = (String) claim;
      }

      Object timeoutValue = claimName;
      if (flag != null) {
        if (timeoutValue == null) {
          return null;
        }
        readArgs = FieldLookup.args(FieldLookup.findField(-555148935803665396L, seed).get(null),
                (char) readHigh, (short) readMid, readLow);
        read = FieldLookup.findPublicRuntime(-371102218540568115L, seed);
        try {
          timeoutValue = read.invoke(claims, readArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      Number timeout = (Number) timeoutValue;

      readArgs = FieldLookup.args(FieldLookup.findField(-555601860445559131L, seed).get(null),
              (char) readHigh, (short) readMid, readLow);
      read = FieldLookup.findPublicRuntime(-371102218540568115L, seed);
      try {
        claim = read.invoke(claims, readArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      String claimLabel = (String) claim;
      long timeoutSeconds = timeout != null ? timeout.longValue() : 3600L;
      return new CachedValue(now, value, claimLabel, claimName, encoded, name, title, timeoutSeconds);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  @Override
  public String toString() {
    try {
      long seed = 54722786732915L;
      Object[] callArgs = FieldLookup.args(seed ^ 0x1233bdd291a7L);
      Method valueGetter = FieldLookup.findPublicRuntime(-6140103504619188309L, seed);
      String value;
      try {
        value = (String) valueGetter.invoke(this, callArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      return value + "" + (String) FieldLookup.findField(-6316438510147947989L, seed).get(this) + ""
              + (String) FieldLookup.findField(-6316342229759750159L, seed).get(this) + ""
              + (String) FieldLookup.findField(-6316850783393226076L, seed).get(this) + ""
              + (String) FieldLookup.findField(-6316765723274619830L, seed).get(this) + ""
              + FieldLookup.findField(-6316669378117895043L, seed).getLong(this);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  @Override
  public boolean equals(Object o) {
    try {
      long seed = 25179087890649L;
      String flag = ComponentRegistry.value();
      Object other = this;
      if (flag != null) {
        if (other == o) {
          return true;
        }
        other = o;
      }
      if (other == null) {
        return false;
      }
      Object candidate = getClass();
      if (flag != null) {
        if (candidate != o.getClass()) {
          return false;
        }
        candidate = o;
      }
      CachedValue that = (CachedValue) candidate;
      long ours = FieldLookup.findField(-1442126556420587561L, seed).getLong(this);
      long theirs = FieldLookup.findField(-1442126556420587561L, seed).getLong(that);
      int result = ours < theirs ? -1 : ours == theirs ? 0 : 1;
      if (flag != null) {
        if (result != 0) {
          return false;
        }
        result = ((Map) FieldLookup.findField(-1441894442839016537L, seed).get(this))
                .equals((Map) FieldLookup.findField(-1441894442839016537L, seed).get(that)) ? 1 : 0;
        if (result == 0) {
          return false;
        }

        Object[] callArgs = FieldLookup.args(FieldLookup.findField(-1441812106220539519L, seed).get(this),
                FieldLookup.findField(-1441812106220539519L, seed).get(that));
        Method compare = FieldLookup.findPublicRuntime(-1631199248875460103L, seed);
        try {
          result = ((Boolean) compare.invoke(null, callArgs)).booleanValue() ? 1 : 0;
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (result == 0) {
          return false;
        }

        callArgs = FieldLookup.args(FieldLookup.findField(-1441715834500527013L, seed).get(this),
                FieldLookup.findField(-1441715834500527013L, seed).get(that));
        compare = FieldLookup.findPublicRuntime(-1631199248875460103L, seed);
        try {
          result = ((Boolean) compare.invoke(null, callArgs)).booleanValue() ? 1 : 0;
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (result == 0) {
          return false;
        }

        callArgs = FieldLookup.args(FieldLookup.findField(-1442226595687849714L, seed).get(this),
                FieldLookup.findField(-1442226595687849714L, seed).get(that));
        compare = FieldLookup.findPublicRuntime(-1631199248875460103L, seed);
        try {
          result = ((Boolean) compare.invoke(null, callArgs)).booleanValue() ? 1 : 0;
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (result == 0) {
          return false;
        }

        callArgs = FieldLookup.args(FieldLookup.findField(-1442154457053849632L, seed).get(this),
                FieldLookup.findField(-1442154457053849632L, seed).get(that));
        compare = FieldLookup.findPublicRuntime(-1631199248875460103L, seed);
        try {
          result = ((Boolean) compare.invoke(null, callArgs)).booleanValue() ? 1 : 0;
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        return result != 0;
      }
      return (result & 1) != 0;
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  @Override
  public int hashCode() {
    try {
      long seed = 12249023835310L;
      Object[] callArgs = FieldLookup.args(new Object[]{});
      Method hash = FieldLookup.findPublicRuntime(-1186271933123438716L, seed);
      try {
        return (Integer) hash.invoke(null, callArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // Decodes the string at the slot picked by slot and seed once and caches it.
  private static String decrypt(int slot, int key, int seed) {
    int index = (slot ^ seed ^ 0x2c51) & 0xffff;
    if (CachedValue.decodedStrings[index] == null) {
      char[] chars = CachedValue.encodedStrings[index].toCharArray();
      byte shiftCode;
      switch (chars[0] & 255) {
        case 0:
          shiftCode = 97;
          break;
        case 1:
          shiftCode = -76;
          break;
        case 2:
          shiftCode = 83;
          break;
        case 3:
          shiftCode = -67;
          break;
        case 4:
          shiftCode = -100;
          break;
        case 5:
          shiftCode = 40;
          break;
        case 6:
          shiftCode = 21;
          break;
        case 7:
          shiftCode = -12;
          break;
        case 8:
          shiftCode = -124;
          break;
        case 9:
          shiftCode = -80;
          break;
        case 10:
          shiftCode = 26;
          break;
        case 11:
          shiftCode = -58;
          break;
        case 12:
          shiftCode = 64;
          break;
        case 13:
          shiftCode = 121;
          break;
        case 14:
          shiftCode = 30;
          break;
        case 15:
          shiftCode = -1;
          break;
        case 16:
          shiftCode = -72;
          break;
        case 17:
          shiftCode = 25;
          break;
        case 18:
          shiftCode = -68;
          break;
        case 19:
          shiftCode = -70;
          break;
        case 20:
          shiftCode = -57;
          break;
        case 21:
          shiftCode = -28;
          break;
        case 22:
          shiftCode = 87;
          break;
        case 23:
          shiftCode = -109;
          break;
        case 24:
          shiftCode = -11;
          break;
        case 25:
          shiftCode = -94;
          break;
        case 26:
          shiftCode = 123;
          break;
        case 27:
          shiftCode = 53;
          break;
        case 28:
          shiftCode = 68;
          break;
        case 29:
          shiftCode = -92;
          break;
        case 30:
          shiftCode = 104;
          break;
        case 31:
          shiftCode = -114;
          break;
        case 32:
          shiftCode = -53;
          break;
        case 33:
          shiftCode = 76;
          break;
        case 34:
          shiftCode = -39;
          break;
        case 35:
          shiftCode = -6;
          break;
        case 36:
          shiftCode = 81;
          break;
        case 37:
          shiftCode = -38;
          break;
        case 38:
          shiftCode = -101;
          break;
        case 39:
          shiftCode = 50;
          break;
        case 40:
          shiftCode = -123;
          break;
        case 41:
          shiftCode = 31;
          break;
        case 42:
          shiftCode = -74;
          break;
        case 43:
          shiftCode = -34;
          break;
        case 44:
          shiftCode = 56;
          break;
        case 45:
          shiftCode = 84;
          break;
        case 46:
          shiftCode = -24;
          break;
        case 47:
          shiftCode = 23;
          break;
        case 48:
          shiftCode = 108;
          break;
        case 49:
          shiftCode = 60;
          break;
        case 50:
          shiftCode = -81;
          break;
        case 51:
          shiftCode = 3;
          break;
        case 52:
          shiftCode = -64;
          break;
        case 53:
          shiftCode = 82;
          break;
        case 54:
          shiftCode = -41;
          break;
        case 55:
          shiftCode = 45;
          break;
        case 56:
          shiftCode = -7;
          break;
        case 57:
          shiftCode = -10;
          break;
        case 58:
          shiftCode = -126;
          break;
        case 59:
          shiftCode = 70;
          break;
        case 60:
          shiftCode = 110;
          break;
        case 61:
          shiftCode = -33;
          break;
        case 62:
          shiftCode = 118;
          break;
        case 63:
          shiftCode = 9;
          break;
        case 64:
          shiftCode = 95;
          break;
        case 65:
          shiftCode = 24;
          break;
        case 66:
          shiftCode = -20;
          break;
        case 67:
          shiftCode = -27;
          break;
        case 68:
          shiftCode = 89;
          break;
        case 69:
          shiftCode = 107;
          break;
        case 70:
          shiftCode = 39;
          break;
        case 71:
          shiftCode = -19;
          break;
        case 72:
          shiftCode = -59;
          break;
        case 73:
          shiftCode = -84;
          break;
        case 74:
          shiftCode = -17;
          break;
        case 75:
          shiftCode = 46;
          break;
        case 76:
          shiftCode = -89;
          break;
        case 77:
          shiftCode = -26;
          break;
        case 78:
          shiftCode = 124;
          break;
        case 79:
          shiftCode = 17;
          break;
        case 80:
          shiftCode = -65;
          break;
        case 81:
          shiftCode = -104;
          break;
        case 82:
          shiftCode = -99;
          break;
        case 83:
          shiftCode = 122;
          break;
        case 84:
          shiftCode = -96;
          break;
        case 85:
          shiftCode = -66;
          break;
        case 86:
          shiftCode = -4;
          break;
        case 87:
          shiftCode = 103;
          break;
        case 88:
          shiftCode = 58;
          break;
        case 89:
          shiftCode = 105;
          break;
        case 90:
          shiftCode = -125;
          break;
        case 91:
          shiftCode = -52;
          break;
        case 92:
          shiftCode = 4;
          break;
        case 93:
          shiftCode = 109;
          break;
        case 94:
          shiftCode = -62;
          break;
        case 95:
          shiftCode = -75;
          break;
        case 96:
          shiftCode = 93;
          break;
        case 97:
          shiftCode = -103;
          break;
        case 98:
          shiftCode = 55;
          break;
        case 99:
          shiftCode = 54;
          break;
        case 100:
          shiftCode = 96;
          break;
        case 101:
          shiftCode = -63;
          break;
        case 102:
          shiftCode = -8;
          break;
        case 103:
          shiftCode = 12;
          break;
        case 104:
          shiftCode = -121;
          break;
        case 105:
          shiftCode = 86;
          break;
        case 106:
          shiftCode = -87;
          break;
        case 107:
          shiftCode = 2;
          break;
        case 108:
          shiftCode = 125;
          break;
        case 109:
          shiftCode = -61;
          break;
        case 110:
          shiftCode = 37;
          break;
        case 111:
          shiftCode = -120;
          break;
        case 112:
          shiftCode = 35;
          break;
        case 113:
          shiftCode = -127;
          break;
        case 114:
          shiftCode = 115;
          break;
        case 115:
          shiftCode = -2;
          break;
        case 116:
          shiftCode = 62;
          break;
        case 117:
          shiftCode = -43;
          break;
        case 118:
          shiftCode = -21;
          break;
        case 119:
          shiftCode = 57;
          break;
        case 120:
          shiftCode = -110;
          break;
        case 121:
          shiftCode = 8;
          break;
        case 122:
          shiftCode = 101;
          break;
        case 123:
          shiftCode = -98;
          break;
        case 124:
          shiftCode = 114;
          break;
        case 125:
          shiftCode = 117;
          break;
        case 126:
          shiftCode = -85;
          break;
        case 127:
          shiftCode = -69;
          break;
        case 128:
          shiftCode = -45;
          break;
        case 129:
          shiftCode = 49;
          break;
        case 130:
          shiftCode = -115;
          break;
        case 131:
          shiftCode = -35;
          break;
        case 132:
          shiftCode = 116;
          break;
        case 133:
          shiftCode = -95;
          break;
        case 134:
          shiftCode = 67;
          break;
        case 135:
          shiftCode = -54;
          break;
        case 136:
          shiftCode = -118;
          break;
        case 137:
          shiftCode = 29;
          break;
        case 138:
          shiftCode = 120;
          break;
        case 139:
          shiftCode = -32;
          break;
        case 140:
          shiftCode = -31;
          break;
        case 141:
          shiftCode = -111;
          break;
        case 142:
          shiftCode = 51;
          break;
        case 143:
          shiftCode = -90;
          break;
        case 144:
          shiftCode = -30;
          break;
        case 145:
          shiftCode = -122;
          break;
        case 146:
          shiftCode = -102;
          break;
        case 147:
          shiftCode = -105;
          break;
        case 148:
          shiftCode = 43;
          break;
        case 149:
          shiftCode = -107;
          break;
        case 150:
          shiftCode = 33;
          break;
        case 151:
          shiftCode = 34;
          break;
        case 152:
          shiftCode = -91;
          break;
        case 153:
          shiftCode = 36;
          break;
        case 154:
          shiftCode = -49;
          break;
        case 155:
          shiftCode = -78;
          break;
        case 156:
          shiftCode = -14;
          break;
        case 157:
          shiftCode = -86;
          break;
        case 158:
          shiftCode = 15;
          break;
        case 159:
          shiftCode = -36;
          break;
        case 160:
          shiftCode = -71;
          break;
        case 161:
          shiftCode = 102;
          break;
        case 162:
          shiftCode = -82;
          break;
        case 163:
          shiftCode = 119;
          break;
        case 164:
          shiftCode = -22;
          break;
        case 165:
          shiftCode = -77;
          break;
        case 166:
          shiftCode = 10;
          break;
        case 167:
          shiftCode = 77;
          break;
        case 168:
          shiftCode = -23;
          break;
        case 169:
          shiftCode = 13;
          break;
        case 170:
          shiftCode = -5;
          break;
        case 171:
          shiftCode = 73;
          break;
        case 172:
          shiftCode = 27;
          break;
        case 173:
          shiftCode = -112;
          break;
        case 174:
          shiftCode = -18;
          break;
        case 175:
          shiftCode = 32;
          break;
        case 176:
          shiftCode = 113;
          break;
        case 177:
          shiftCode = -15;
          break;
        case 178:
          shiftCode = 7;
          break;
        case 179:
          shiftCode = 78;
          break;
        case 180:
          shiftCode = 11;
          break;
        case 181:
          shiftCode = 63;
          break;
        case 182:
          shiftCode = -29;
          break;
        case 183:
          shiftCode = 18;
          break;
        case 184:
          shiftCode = -119;
          break;
        case 185:
          shiftCode = 127;
          break;
        case 186:
          shiftCode = 20;
          break;
        case 187:
          shiftCode = -55;
          break;
        case 188:
          shiftCode = -40;
          break;
        case 189:
          shiftCode = -73;
          break;
        case 190:
          shiftCode = 5;
          break;
        case 191:
          shiftCode = -79;
          break;
        case 192:
          shiftCode = 41;
          break;
        case 193:
          shiftCode = 28;
          break;
        case 194:
          shiftCode = -113;
          break;
        case 195:
          shiftCode = 112;
          break;
        case 196:
          shiftCode = 94;
          break;
        case 197:
          shiftCode = -16;
          break;
        case 198:
          shiftCode = -93;
          break;
        case 199:
          shiftCode = 91;
          break;
        case 200:
          shiftCode = 61;
          break;
        case 201:
          shiftCode = 38;
          break;
        case 202:
          shiftCode = 52;
          break;
        case 203:
          shiftCode = -116;
          break;
        case 204:
          shiftCode = 14;
          break;
        case 205:
          shiftCode = -46;
          break;
        case 206:
          shiftCode = -48;
          break;
        case 207:
          shiftCode = 99;
          break;
        case 208:
          shiftCode = 0;
          break;
        case 209:
          shiftCode = 92;
          break;
        case 210:
          shiftCode = 44;
          break;
        case 211:
          shiftCode = 106;
          break;
        case 212:
          shiftCode = -44;
          break;
        case 213:
          shiftCode = 100;
          break;
        case 214:
          shiftCode = 19;
          break;
        case 215:
          shiftCode = 6;
          break;
        case 216:
          shiftCode = -51;
          break;
        case 217:
          shiftCode = -3;
          break;
        case 218:
          shiftCode = -117;
          break;
        case 219:
          shiftCode = 79;
          break;
        case 220:
          shiftCode = 59;
          break;
        case 221:
          shiftCode = -50;
          break;
        case 222:
          shiftCode = -108;
          break;
        case 223:
          shiftCode = 16;
          break;
        case 224:
          shiftCode = 88;
          break;
        case 225:
          shiftCode = -9;
          break;
        case 226:
          shiftCode = 72;
          break;
        case 227:
          shiftCode = -13;
          break;
        case 228:
          shiftCode = -60;
          break;
        case 229:
          shiftCode = 74;
          break;
        case 230:
          shiftCode = -47;
          break;
        case 231:
          shiftCode = 90;
          break;
        case 232:
          shiftCode = 1;
          break;
        case 233:
          shiftCode = 111;
          break;
        case 234:
          shiftCode = -106;
          break;
        case 235:
          shiftCode = 47;
          break;
        case 236:
          shiftCode = 71;
          break;
        case 237:
          shiftCode = -37;
          break;
        case 238:
          shiftCode = -88;
          break;
        case 239:
          shiftCode = -97;
          break;
        case 240:
          shiftCode = -42;
          break;
        case 241:
          shiftCode = 75;
          break;
        case 242:
          shiftCode = 48;
          break;
        case 243:
          shiftCode = 66;
          break;
        case 244:
          shiftCode = 22;
          break;
        case 245:
          shiftCode = 85;
          break;
        case 246:
          shiftCode = -25;
          break;
        case 247:
          shiftCode = -128;
          break;
        case 248:
          shiftCode = -83;
          break;
        case 249:
          shiftCode = 65;
          break;
        case 250:
          shiftCode = 42;
          break;
        case 251:
          shiftCode = -56;
          break;
        case 252:
          shiftCode = 80;
          break;
        case 253:
          shiftCode = 69;
          break;
        case 254:
          shiftCode = 126;
          break;
        default:
          shiftCode = 98;
      }

      int shift = shiftCode & 0xff;
      int mixed = key ^ seed;
      int evenKey = (mixed & 0xff) - shift;
      if (evenKey < 0) {
        evenKey += 256;
      }

      int oddKey = ((mixed & 0xffff) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }

      for (int pos = 0; pos < chars.length; ++pos) {
        int parity = pos % 2;
        char current = chars[pos];
        if (parity == 0) {
          chars[pos] = (char) (current ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
        } else {
          chars[pos] = (char) (current ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
        }
      }

      CachedValue.decodedStrings[index] = (new String(chars)).intern();
    }

    return CachedValue.decodedStrings[index];
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
