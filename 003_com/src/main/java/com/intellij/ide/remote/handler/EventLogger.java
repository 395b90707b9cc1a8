package com.intellij.ide.remote.handler;

import com.intellij.ide.remote.ApplicationContext;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.FusInputEvent;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Fields and methods are reached reflectively through FieldLookup keys.
public class EventLogger {
  private static final AtomicInteger instanceCounter;
  private final long timestamp;
  protected final int eventCount;
  protected volatile EventHandler handler;
  protected volatile EventListener listener;
  private static ApplicationContext[] handlers;
  private static final String[] encryptedStrings;
  private static final String[] decryptedStrings;

  // Decodes the packed string table.
  static {
    String[] parts = new String[16];
    int count = 0;
    String source = "";
    int sourceLength = ""
        .length();
    char chunkLength = '*';
    setHandlers(null);
    int offset = -1;
    chunks: while (true) {
      int mode = 1;
      offset++;
      String chunk = source.substring(offset, offset + chunkLength);
      int stage = -1;
      while (true) {
        int currentStage = stage;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int position = 0;
        int limit = charCount;
        char[] decoded = chars;
        int salt = mode;
        int ready;
        if (charCount <= 1) {
          ready = 0;
        } else {
          ready = 1;
        }
        while (true) {
          if (ready != 0) {
            if (limit <= position) {
              String value = new String(decoded).intern();
              switch (currentStage) {
                case 0:
                  parts[count++] = value;
                  if ((offset += chunkLength) < sourceLength) {
                    chunkLength = source.charAt(offset);
                    break;
                  }
                  encryptedStrings = parts;
                  decryptedStrings = new String[16];
                  instanceCounter = new AtomicInteger(0);
                  break chunks;
                default:
                  parts[count++] = value;
                  if ((offset += chunkLength) < sourceLength) {
                    chunkLength = source.charAt(offset);
                    continue chunks;
                  }
                  source = "";
                  sourceLength = ""
                      .length();
                  chunkLength = '\u000f';
                  offset = -1;
                  break;
              }
              mode = 3;
              offset++;
              chunk = source.substring(offset, offset + chunkLength);
              stage = 0;
              break;
            }
            ready = 0;
            continue;
          }
          int mask = salt;
          char[] target = decoded;
          int index = position;
          while (true) {
            char current = target[index];
            int shift;
            switch (position % 7) {
              case 0:
                shift = 74;
                break;
              case 1:
                shift = 83;
                break;
              case 2:
                shift = 78;
                break;
              case 3:
                shift = 38;
                break;
              case 4:
                shift = 8;
                break;
              case 5:
                shift = 68;
                break;
              default:
                shift = 83;
                break;
            }
            target[index] = (char) (current ^ (mask ^ shift));
            position++;
            if (salt != 0) {
              ready = 1;
              break;
            }
            mask = salt;
            target = decoded;
            index = salt;
          }
        }
      }
    }
  }

  EventLogger() {
    try {
      long key = 35280620500294L;
      Object[] timeArgs = FieldLookup.noArgs();
      Method timeMethod = FieldLookup.method(3786409259694338455L, key);
      long time;
      try {
        time = (Long) timeMethod.invoke(null, timeArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      timestamp = time;
      Object counter = FieldLookup.field(4007878049324150459L, key).get(null);
      Object[] countArgs = FieldLookup.noArgs();
      Method countMethod = FieldLookup.method(4007797802200083731L, key);
      int count;
      try {
        count = (Integer) countMethod.invoke(counter, countArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      eventCount = count;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  protected void logVarargs(VarargEventId id, List list, long key) {
    try {
      Object[] args = FieldLookup.args((Runnable) () -> id.log(list), key ^ 0x353cd7e148faL);
      Method method = FieldLookup.method(6292316753601436683L, key);
      try {
        method.invoke(null, args);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @NotNull
  protected EventRecord createRecord(long key) {
    try {
      long fieldKey = key ^ 0x11843ae55d14L;
      try {
        EventRecord record = new EventRecord();
        Object[] countArgs = FieldLookup.args(FieldLookup.field(685770776683137520L, key).get(null), fieldKey,
            Integer.valueOf(FieldLookup.field(685941288196772696L, key).getInt(this)));
        Method addCount = FieldLookup.method(685822790029805649L, key);
        Object withCount;
        try {
          withCount = addCount.invoke(record, countArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        EventField durationField = (EventField) FieldLookup.field(685682392554087764L, key).get(null);
        Object[] timeArgs = FieldLookup.noArgs();
        Method timeMethod = FieldLookup.method(763209874851205004L, key);
        long now;
        try {
          now = (Long) timeMethod.invoke(null, timeArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] durationArgs = FieldLookup.args(durationField, fieldKey,
            Long.valueOf(now - FieldLookup.field(686650472936900895L, key).getLong(this)));
        Method addDuration = FieldLookup.method(685822790029805649L, key);
        EventRecord result;
        try {
          result = (EventRecord) addDuration.invoke(withCount, durationArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (key > 0L && result == null) {
          Object[] failArgs = FieldLookup.args(0);
          Method failMethod = FieldLookup.method(686580628192530737L, key);
          try {
            failMethod.invoke(null, failArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        return result;
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void flushLog(long key) {
    try {
      Object[] args = FieldLookup.args(key ^ 0x2632d664fc41L);
      Method method = FieldLookup.method(-4312011350068676930L, key);
      try {
        method.invoke(null, args);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logThreeFlags(boolean firstFlag, boolean secondFlag, boolean thirdFlag, long key) {
    try {
      long recordKey = key ^ 0x2179e7807c4L;
      long fieldKey = key ^ 0x1393a49d5ad0L;
      long packedKey = key ^ 0x4783043231b0L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x2854ec8e5998L;
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(1027418243906670388L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] firstArgs = FieldLookup.args(FieldLookup.field(1027932354575449602L, key).get(null), fieldKey,
          Boolean.valueOf(firstFlag));
      Method firstAdd = FieldLookup.method(1026972611875180437L, key);
      Object withFirst;
      try {
        withFirst = firstAdd.invoke(record, firstArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] secondArgs = FieldLookup.args(FieldLookup.field(1027846698914884820L, key).get(null), fieldKey,
          Boolean.valueOf(secondFlag));
      Method secondAdd = FieldLookup.method(1026972611875180437L, key);
      Object withSecond;
      try {
        withSecond = secondAdd.invoke(withFirst, secondArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] thirdArgs = FieldLookup.args(FieldLookup.field(1027469134795173278L, key).get(null), fieldKey,
          Boolean.valueOf(thirdFlag));
      Method thirdAdd = FieldLookup.method(1026972611875180437L, key);
      Object withThird;
      try {
        withThird = thirdAdd.invoke(withSecond, thirdArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(1027635888162267439L, key);
      List fields;
      try {
        fields = (List) buildMethod.invoke(withThird, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(FieldLookup.field(1027560258497141315L, key).get(null), fields, logKey);
      Method logMethod = FieldLookup.method(1028331000600987953L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logFlagsWithCode(boolean firstFlag, char keyHigh, boolean secondFlag, short keyMiddle, int keyLow) {
    try {
      long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long recordKey = key ^ 0x101a1aaa0296L;
      long fieldKey = key ^ 0x19e204f5f82L;
      long packedKey = key ^ 0x558e80e034e2L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x3a59685c5ccaL;
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(797151971059567206L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] firstArgs = FieldLookup.args(FieldLookup.field(798758394407380196L, key).get(null), fieldKey,
          Boolean.valueOf(firstFlag));
      Method firstAdd = FieldLookup.method(797867397539302087L, key);
      Object withFirst;
      try {
        withFirst = firstAdd.invoke(record, firstArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] secondArgs = FieldLookup.args(FieldLookup.field(798747586628143176L, key).get(null), fieldKey,
          Boolean.valueOf(secondFlag));
      Method secondAdd = FieldLookup.method(797867397539302087L, key);
      Object withSecond;
      try {
        withSecond = secondAdd.invoke(withFirst, secondArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(797409163524760701L, key);
      List fields;
      try {
        fields = (List) buildMethod.invoke(withSecond, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(FieldLookup.field(798377755718281955L, key).get(null), fields, logKey);
      Method logMethod = FieldLookup.method(799194961433726051L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logNamedValue(long key) {
    try {
      long recordKey = key ^ 0x657680f5f6bdL;
      long packedKey = key ^ 0x20e21abfc0c9L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x4f35f203a8e1L;
      Object eventId = FieldLookup.field(-71190323045939844L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(-55318551281664435L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(-55307615263584170L, key);
      Object built;
      try {
        built = buildMethod.invoke(record, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(-55104250609010616L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logDuration(long key) {
    try {
      long recordKey = key ^ 0x1804f9fc5debL;
      long packedKey = key ^ 0x5d9063b66b9fL;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x32478b0a03b7L;
      Object eventId = FieldLookup.field(6076807895599679688L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(6083524583138546971L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(6083799554721757952L, key);
      Object built;
      try {
        built = buildMethod.invoke(record, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(6082752911825982238L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logTwoFlags(long key, boolean firstFlag, boolean secondFlag) {
    try {
      long recordKey = key ^ 0x4e785a08bc88L;
      long fieldKey = key ^ 0x5ffc60ede19cL;
      long packedKey = key ^ 0xbecc0428afcL;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x643b28fee2d4L;
      Object eventId = FieldLookup.field(-5401248543899739623L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(-5400287520164367240L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] firstArgs = FieldLookup.args(FieldLookup.field(-5401368603260282399L, key).get(null), fieldKey,
          Boolean.valueOf(firstFlag));
      Method firstAdd = FieldLookup.method(-5400723832118922023L, key);
      Object withFirst;
      try {
        withFirst = firstAdd.invoke(record, firstArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] secondArgs = FieldLookup.args(FieldLookup.field(-5401319560266603042L, key).get(null), fieldKey,
          Boolean.valueOf(secondFlag));
      Method secondAdd = FieldLookup.method(-5400723832118922023L, key);
      Object withSecond;
      try {
        withSecond = secondAdd.invoke(withFirst, secondArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(-5400193040404293021L, key);
      Object built;
      try {
        built = buildMethod.invoke(withSecond, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(-5401766525396274563L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logFlag(boolean flag, long key) {
    try {
      long recordKey = key ^ 0x2546daefedd4L;
      long fieldKey = key ^ 0x34c2e00ab0c0L;
      long packedKey = key ^ 0x60d240a5dba0L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0xf05a819b388L;
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(-1994469965162879708L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] flagArgs = FieldLookup.args(FieldLookup.field(-1994016739950701550L, key).get(null), fieldKey,
          Boolean.valueOf(flag));
      Method flagAdd = FieldLookup.method(-1994903906291292795L, key);
      Object withFlag;
      try {
        withFlag = flagAdd.invoke(record, flagArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(-1994318156162856129L, key);
      List fields;
      try {
        fields = (List) buildMethod.invoke(withFlag, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(FieldLookup.field(-1993630544342916414L, key).get(null), fields, logKey);
      Method logMethod = FieldLookup.method(-1993552254072790239L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logWithContext(@NotNull EventTarget target, @Nullable long key, @Nullable EventContext context) {
    try {
      long recordKey = key ^ 0x2fbe1afd1110L;
      long fieldKey = key ^ 0x3e3a20184c04L;
      long packedKey = key ^ 0x6a2a80b72764L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x5fd680b4f4cL;
      try {
        if (target == null) {
          Object[] failArgs = FieldLookup.args(1);
          Method failMethod = FieldLookup.method(1771910059122065441L, key);
          try {
            failMethod.invoke(null, failArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
      Object eventId = FieldLookup.field(1778176934829682443L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(1771659417504520672L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] targetArgs = FieldLookup.args(FieldLookup.field(1770468374987798472L, key).get(null), fieldKey, target);
      Method targetAdd = FieldLookup.method(1771224789179242817L, key);
      Object withTarget;
      try {
        withTarget = targetAdd.invoke(record, targetArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] contextArgs = FieldLookup.args(FieldLookup.field(1770882824838466436L, key).get(null), fieldKey, context);
      Method contextAdd = FieldLookup.method(1771224789179242817L, key);
      Object withContext;
      try {
        withContext = contextAdd.invoke(withTarget, contextArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(1771824285352982523L, key);
      Object built;
      try {
        built = buildMethod.invoke(withContext, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(1770319485477920741L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logTarget(@NotNull EventTarget target, long key) {
    try {
      long recordKey = key ^ 0x3ec1c9a86e8bL;
      long fieldKey = key ^ 0x2f45f34d339fL;
      long packedKey = key ^ 0x7b5553e258ffL;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x1482bb5e30d7L;
      try {
        if (target == null) {
          Object[] failArgs = FieldLookup.args(2);
          Method failMethod = FieldLookup.method(7425318339678633914L, key);
          try {
            failMethod.invoke(null, failArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
      Object eventId = FieldLookup.field(7437187755102601302L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(7425630553522595451L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] targetArgs = FieldLookup.args(FieldLookup.field(7425000804787980371L, key).get(null), fieldKey, target);
      Method targetAdd = FieldLookup.method(7426355454263977690L, key);
      Object withTarget;
      try {
        withTarget = targetAdd.invoke(record, targetArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(7425830723955361888L, key);
      Object built;
      try {
        built = buildMethod.invoke(withTarget, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(7424853925817770110L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logTargetContext(@NotNull char keyHigh, @NotNull @Nullable EventTarget target,
                               @Nullable EventContext context, short keyMiddle, int keyLow) {
    try {
      long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long recordKey = key ^ 0xe52e588ada3L;
      long fieldKey = key ^ 0x1fd6df6df0b7L;
      long packedKey = key ^ 0x4bc67fc29bd7L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x2411977ef3ffL;
      try {
        if (target == null) {
          Object[] failArgs = FieldLookup.args(3);
          Method failMethod = FieldLookup.method(-6619104926975116142L, key);
          try {
            failMethod.invoke(null, failArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
      Object eventId = FieldLookup.field(-6620584648972768387L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(-6618862952619399853L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] targetArgs = FieldLookup.args(FieldLookup.field(-6619492692768306309L, key).get(null), fieldKey, target);
      Method targetAdd = FieldLookup.method(-6618173366445496846L, key);
      Object withTarget;
      try {
        withTarget = targetAdd.invoke(record, targetArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] contextArgs = FieldLookup.args(FieldLookup.field(-6620201949173909705L, key).get(null), fieldKey, context);
      Method contextAdd = FieldLookup.method(-6618173366445496846L, key);
      Object withContext;
      try {
        withContext = contextAdd.invoke(withTarget, contextArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(-6618627752836052152L, key);
      Object built;
      try {
        built = buildMethod.invoke(withContext, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(-6619638489536748714L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logEventDetails(@Nullable FusInputEvent event, @Nullable EventContext context, @NotNull long key,
                              @NotNull EventTarget target) {
    try {
      long recordKey = key ^ 0x293aecdf96dcL;
      long fieldKey = key ^ 0x38bed63acbc8L;
      long packedKey = key ^ 0x6cae7695a0a8L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x3799e29c880L;
      try {
        if (target == null) {
          Object[] failArgs = FieldLookup.args(4);
          Method failMethod = FieldLookup.method(-6963954482446399507L, key);
          try {
            failMethod.invoke(null, failArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
      Object eventId = FieldLookup.field(-6962448635292796936L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(-6964196293472707028L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] eventArgs = FieldLookup.args(FieldLookup.field(-6962073198630744574L, key).get(null), fieldKey, event);
      Method eventAdd = FieldLookup.method(-6964639753798443379L, key);
      Object withEvent;
      try {
        withEvent = eventAdd.invoke(record, eventArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] contextArgs = FieldLookup.args(FieldLookup.field(-6962716691969815480L, key).get(null), fieldKey, context);
      Method contextAdd = FieldLookup.method(-6964639753798443379L, key);
      Object withContext;
      try {
        withContext = contextAdd.invoke(withEvent, contextArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] targetArgs = FieldLookup.args(FieldLookup.field(-6963144330595307516L, key).get(null), fieldKey, target);
      Method targetAdd = FieldLookup.method(-6964639753798443379L, key);
      Object withTarget;
      try {
        withTarget = targetAdd.invoke(withContext, targetArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(-6964027064152395721L, key);
      Object built;
      try {
        built = buildMethod.invoke(withTarget, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(-6963278926114219991L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void notifyHandler(char keyHigh, short keyMiddle, int keyLow) {
    try {
      long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long callKey = key ^ 0x576bc4dd1fbbL;
      ApplicationContext[] contexts = ComponentRegistry.getContexts();
      EventHandler current;
      lookup: {
        IllegalStateException failure;
        try {
          current = (EventHandler) FieldLookup.field(-5164296118529852507L, key).get(this);
          if (contexts == null) {
            break lookup;
          }
          if (current == null) {
            return;
          }
        } catch (IllegalStateException caught) {
          try {
            throw passThrough(caught);
          } catch (IllegalStateException rethrown) {
            failure = rethrown;
            throw passThrough(failure);
          }
        }
        try {
          current = (EventHandler) FieldLookup.field(-5164296118529852507L, key).get(this);
          break lookup;
        } catch (IllegalStateException caught) {
          failure = caught;
        }
        throw passThrough(failure);
      }
      Object[] args = FieldLookup.args(callKey);
      Method method = FieldLookup.method(-5165246170518851790L, key);
      try {
        method.invoke(current, args);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void registerHandler(@NotNull long key, @NotNull EventTarget target, @NotNull @Nullable EventContext context,
                              @Nullable String name, @Nullable FusInputEvent event) {
    try {
      long handlerKey = key ^ 0x599b023c9563L;
      long recordKey = key ^ 0x58df2288573aL;
      long fieldKey = key ^ 0x495b186d0a2eL;
      long packedKey = key ^ 0x1d4bb8c2614eL;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x729c507e0966L;
      ComponentRegistry.getContexts();
      try {
        if (target == null) {
          Object[] failArgs = FieldLookup.args(5);
          Method failMethod = FieldLookup.method(6826720013196248587L, key);
          try {
            failMethod.invoke(null, failArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
      Object record;
      setup: {
        try {
          record = context;
          if (key <= 0L) {
            break setup;
          }
          if (record == null) {
            Object[] failArgs = FieldLookup.args(6);
            Method failMethod = FieldLookup.method(6826720013196248587L, key);
            try {
              failMethod.invoke(null, failArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
        } catch (IllegalStateException e) {
          throw passThrough(e);
        }
        EventHandler created = new EventHandler(this, target, context, name, handlerKey, event);
        FieldLookup.field(6811327651964558711L, key).set(this, created);
        Object[] createArgs = FieldLookup.args(recordKey);
        Method createMethod = FieldLookup.method(6826407807787491274L, key);
        try {
          record = createMethod.invoke(this, createArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      Object[] contextArgs = FieldLookup.args(FieldLookup.field(6825495415234956718L, key).get(null), fieldKey, context);
      Method contextAdd = FieldLookup.method(6827123807909601131L, key);
      Object withContext;
      try {
        withContext = contextAdd.invoke(record, contextArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] nameArgs = FieldLookup.args(FieldLookup.field(6811243842108736421L, key).get(null), fieldKey, name);
      Method nameAdd = FieldLookup.method(6827123807909601131L, key);
      Object withName;
      try {
        withName = nameAdd.invoke(withContext, nameArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] eventArgs = FieldLookup.args(FieldLookup.field(6811640191783997412L, key).get(null), fieldKey, event);
      Method eventAdd = FieldLookup.method(6827123807909601131L, key);
      Object withEvent;
      try {
        withEvent = eventAdd.invoke(withName, eventArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] targetArgs = FieldLookup.args(FieldLookup.field(6826191473206145506L, key).get(null), fieldKey, target);
      Method targetAdd = FieldLookup.method(6827123807909601131L, key);
      Object withTarget;
      try {
        withTarget = targetAdd.invoke(withEvent, targetArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(6826541889041904081L, key);
      List fields;
      try {
        fields = (List) buildMethod.invoke(withTarget, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      try {
        Object[] logArgs = FieldLookup.args(FieldLookup.field(6811346488949010899L, key).get(null), fields, logKey);
        Method logMethod = FieldLookup.method(6826057702513859023L, key);
        try {
          logMethod.invoke(this, logArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (key > 0L && ApplicationContext.current() != null) {
          ComponentRegistry.setContexts(new ApplicationContext[2]);
        }
        return;
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void resetHandler(char keyHigh, boolean flag, short keyMiddle, int keyLow) {
    try {
      long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long packedKey = key ^ 0x46b868c9dfb0L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      ApplicationContext[] contexts = ComponentRegistry.getContexts();
      EventLogger owner;
      clear: {
        notify: {
          IllegalStateException failure;
          try {
            owner = this;
            if (contexts == null) {
              break clear;
            }
            if ((EventHandler) FieldLookup.field(3768915295068223420L, key).get(owner) == null) {
              break notify;
            }
          } catch (IllegalStateException caught) {
            try {
              throw passThrough(caught);
            } catch (IllegalStateException rethrown) {
              failure = rethrown;
              throw passThrough(failure);
            }
          }
          try {
            Object current = FieldLookup.field(3768915295068223420L, key).get(this);
            Object[] args = FieldLookup.args((char) partHigh, (short) partMiddle, partLow, flag);
            Method method = FieldLookup.method(3767504726232709878L, key);
            try {
              method.invoke(current, args);
              break notify;
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          } catch (IllegalStateException caught) {
            failure = caught;
          }
          throw passThrough(failure);
        }
        owner = this;
      }
      FieldLookup.field(3768915295068223420L, key).set(owner, null);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void closeListener(long key) {
    try {
      long packedKey = key ^ 0x33a266615a1fL;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      ApplicationContext[] contexts = ComponentRegistry.getContexts();
      EventListener current;
      lookup: {
        IllegalStateException failure;
        try {
          current = (EventListener) FieldLookup.field(-7157420409522318399L, key).get(this);
          if (contexts == null) {
            break lookup;
          }
          if (current == null) {
            return;
          }
        } catch (IllegalStateException caught) {
          try {
            throw passThrough(caught);
          } catch (IllegalStateException rethrown) {
            failure = rethrown;
            throw passThrough(failure);
          }
        }
        try {
          current = (EventListener) FieldLookup.field(-7157420409522318399L, key).get(this);
          break lookup;
        } catch (IllegalStateException caught) {
          failure = caught;
        }
        throw passThrough(failure);
      }
      Object[] args = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method method = FieldLookup.method(-7157796435362404826L, key);
      try {
        method.invoke(current, args);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void updateListener(char keyHigh, boolean flag, short keyMiddle, int keyLow) {
    try {
      long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long callKey = key ^ 0x57532c0fa924L;
      ApplicationContext[] contexts = ComponentRegistry.getContexts();
      EventListener current;
      lookup: {
        IllegalStateException failure;
        try {
          current = (EventListener) FieldLookup.field(2638152531645901814L, key).get(this);
          if (contexts == null) {
            break lookup;
          }
          if (current == null) {
            return;
          }
        } catch (IllegalStateException caught) {
          try {
            throw passThrough(caught);
          } catch (IllegalStateException rethrown) {
            failure = rethrown;
            throw passThrough(failure);
          }
        }
        try {
          current = (EventListener) FieldLookup.field(2638152531645901814L, key).get(this);
          break lookup;
        } catch (IllegalStateException caught) {
          failure = caught;
        }
        throw passThrough(failure);
      }
      Object[] args = FieldLookup.args(callKey, flag);
      Method method = FieldLookup.method(2638309510412030517L, key);
      try {
        method.invoke(current, args);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void disposeListener(long key) {
    try {
      long packedKey = key ^ 0x722ec7eb686L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      ApplicationContext[] contexts = ComponentRegistry.getContexts();
      EventListener current;
      lookup: {
        IllegalStateException failure;
        try {
          current = (EventListener) FieldLookup.field(-4191808984774358343L, key).get(this);
          if (contexts == null) {
            break lookup;
          }
          if (current == null) {
            return;
          }
        } catch (IllegalStateException caught) {
          try {
            throw passThrough(caught);
          } catch (IllegalStateException rethrown) {
            failure = rethrown;
            throw passThrough(failure);
          }
        }
        try {
          current = (EventListener) FieldLookup.field(-4191808984774358343L, key).get(this);
          break lookup;
        } catch (IllegalStateException caught) {
          failure = caught;
        }
        throw passThrough(failure);
      }
      Object[] args = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method method = FieldLookup.method(-4192020666189728631L, key);
      try {
        method.invoke(current, args);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void initListener(long key) {
    try {
      EventListener created = new EventListener(this, key ^ 0xb515063163dL);
      FieldLookup.field(6115246989641735095L, key).set(this, created);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void clearListener(boolean flag, long key) {
    try {
      long callKey = key ^ 0x3b82a286af24L;
      ApplicationContext[] contexts = ComponentRegistry.getContexts();
      EventLogger owner;
      clear: {
        notify: {
          IllegalStateException failure;
          try {
            owner = this;
            if (contexts == null) {
              break clear;
            }
            if ((EventListener) FieldLookup.field(3460042214754238318L, key).get(owner) == null) {
              break notify;
            }
          } catch (IllegalStateException caught) {
            try {
              throw passThrough(caught);
            } catch (IllegalStateException rethrown) {
              failure = rethrown;
              throw passThrough(failure);
            }
          }
          try {
            Object current = FieldLookup.field(3460042214754238318L, key).get(this);
            Object[] args = FieldLookup.args(callKey, flag);
            Method method = FieldLookup.method(3460343355427603575L, key);
            try {
              method.invoke(current, args);
              break notify;
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          } catch (IllegalStateException caught) {
            failure = caught;
          }
          throw passThrough(failure);
        }
        owner = this;
      }
      FieldLookup.field(3460042214754238318L, key).set(owner, null);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logWithTarget(boolean flag, @NotNull EventTarget target, @NotNull EventTag tag, @Nullable long key,
                            @Nullable ActionHandler action) {
    try {
      long recordKey = key ^ 0x2885010578d7L;
      long fieldKey = key ^ 0x39013be025c3L;
      long packedKey = key ^ 0x6d119b4f4ea3L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x2c673f3268bL;
      try {
        if (target == null) {
          Object[] failArgs = FieldLookup.args(7);
          Method failMethod = FieldLookup.method(8165045866576603622L, key);
          try {
            failMethod.invoke(null, failArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
      try {
        if (key > 0L && tag == null) {
          Object[] failArgs = FieldLookup.args(8);
          Method failMethod = FieldLookup.method(8165045866576603622L, key);
          try {
            failMethod.invoke(null, failArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
      Object eventId = FieldLookup.field(8167065089668662426L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(8165366842444836903L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] flagArgs = FieldLookup.args(FieldLookup.field(8165265358947926289L, key).get(null), fieldKey,
          Boolean.valueOf(flag));
      Method flagAdd = FieldLookup.method(8166047247052402822L, key);
      Object withFlag;
      try {
        withFlag = flagAdd.invoke(record, flagArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] targetArgs = FieldLookup.args(FieldLookup.field(8166979545523396111L, key).get(null), fieldKey, target);
      Method targetAdd = FieldLookup.method(8166047247052402822L, key);
      Object withTarget;
      try {
        withTarget = targetAdd.invoke(withFlag, targetArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] tagArgs = FieldLookup.args(FieldLookup.field(8166892080306252014L, key).get(null), fieldKey, tag);
      Method tagAdd = FieldLookup.method(8166047247052402822L, key);
      Object withTag;
      try {
        withTag = tagAdd.invoke(withTarget, tagArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] actionArgs = FieldLookup.args(FieldLookup.field(8167130011257716166L, key).get(null), fieldKey, action);
      Method actionAdd = FieldLookup.method(8166047247052402822L, key);
      Object withAction;
      try {
        withAction = actionAdd.invoke(withTag, actionArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(8165536262772989500L, key);
      Object built;
      try {
        built = buildMethod.invoke(withAction, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(8166845860679087650L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logWithTarget(boolean flag, @NotNull EventTarget target, long key) {
    try {
      long recordKey = key ^ 0x5209e7f95534L;
      long fieldKey = key ^ 0x438ddd1c0820L;
      long packedKey = key ^ 0x179d7db36340L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x784a950f0b68L;
      try {
        if (target == null) {
          Object[] failArgs = FieldLookup.args(9);
          Method failMethod = FieldLookup.method(6679800837389009925L, key);
          try {
            failMethod.invoke(null, failArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
      Object eventId = FieldLookup.field(6680140507685357635L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(6679488529033158084L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] flagArgs = FieldLookup.args(FieldLookup.field(6679862003413609714L, key).get(null), fieldKey,
          Boolean.valueOf(flag));
      Method flagAdd = FieldLookup.method(6679078182607478117L, key);
      Object withFlag;
      try {
        withFlag = flagAdd.invoke(record, flagArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] targetArgs = FieldLookup.args(FieldLookup.field(6680397546746131436L, key).get(null), fieldKey, target);
      Method targetAdd = FieldLookup.method(6679078182607478117L, key);
      Object withTarget;
      try {
        withTarget = targetAdd.invoke(withFlag, targetArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(6679600738065953759L, key);
      Object built;
      try {
        built = buildMethod.invoke(withTarget, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(6680260494602361793L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logWithTag(boolean flag, long key, EventTag tag) {
    try {
      long recordKey = key ^ 0x52fb96bc4d55L;
      long fieldKey = key ^ 0x437fac591041L;
      long packedKey = key ^ 0x176f0cf67b21L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x78b8e44a1309L;
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(4959395159236429221L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] flagArgs = FieldLookup.args(FieldLookup.field(4959206372477367443L, key).get(null), fieldKey,
          Boolean.valueOf(flag));
      Method flagAdd = FieldLookup.method(4958985226704667908L, key);
      Object withFlag;
      try {
        withFlag = flagAdd.invoke(record, flagArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] tagArgs = FieldLookup.args(FieldLookup.field(4959830351412452716L, key).get(null), fieldKey, tag);
      Method tagAdd = FieldLookup.method(4958985226704667908L, key);
      EventRecord withTag;
      try {
        withTag = (EventRecord) tagAdd.invoke(withFlag, tagArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object eventId = FieldLookup.field(4960106689348840682L, key).get(null);
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(4959507215764335550L, key);
      Object built;
      try {
        built = buildMethod.invoke(withTag, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(4959603884908364704L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logTagged(boolean flag, long key, @Nullable EventTag tag, @Nullable EventContext context) {
    try {
      long recordKey = key ^ 0x5471fc1f0701L;
      long fieldKey = key ^ 0x45f5c6fa5a15L;
      long packedKey = key ^ 0x11e566553175L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x7e328ee9595dL;
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(1046885794636566513L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] flagArgs = FieldLookup.args(FieldLookup.field(1046705803165089479L, key).get(null), fieldKey,
          Boolean.valueOf(flag));
      Method flagAdd = FieldLookup.method(1046484657455435600L, key);
      Object withFlag;
      try {
        withFlag = flagAdd.invoke(record, flagArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] tagArgs = FieldLookup.args(FieldLookup.field(1045079098973525816L, key).get(null), fieldKey, tag);
      Method tagAdd = FieldLookup.method(1046484657455435600L, key);
      Object withTag;
      try {
        withTag = tagAdd.invoke(withFlag, tagArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] contextArgs = FieldLookup.args(FieldLookup.field(1045410450586754453L, key).get(null), fieldKey, context);
      Method contextAdd = FieldLookup.method(1046484657455435600L, key);
      EventRecord withContext;
      try {
        withContext = (EventRecord) contextAdd.invoke(withTag, contextArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object eventId = FieldLookup.field(1045513198462409343L, key).get(null);
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(1047002264561902058L, key);
      Object built;
      try {
        built = buildMethod.invoke(withContext, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(1044848301788039668L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void updateRecord(char keyHigh, short keyMiddle, int keyLow) {
    try {
      long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long recordKey = key ^ 0x648aea19e754L;
      long packedKey = key ^ 0x211e7053d120L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x4ec998efb908L;
      Object eventId = FieldLookup.field(-1230984476353011941L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(-1237792882523246684L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(-1237781845387836993L, key);
      Object built;
      try {
        built = buildMethod.invoke(record, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(-1237017626925209183L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void resetRecord(long key) {
    try {
      long recordKey = key ^ 0x3042c78f9efaL;
      long packedKey = key ^ 0x75d65dc5a88eL;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x1a01b579c0a6L;
      Object eventId = FieldLookup.field(-7546703682695288662L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(-7531094834058652150L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(-7530907875415328751L, key);
      Object built;
      try {
        built = buildMethod.invoke(record, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(-7531303022976069617L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void finishRecord(char keyHigh, short keyMiddle, int keyLow) {
    try {
      long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long recordKey = key ^ 0x3730814f83c3L;
      long packedKey = key ^ 0x72a41b05b5b7L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x1d73f3b9dd9fL;
      Object eventId = FieldLookup.field(-8468352175763902007L, key).get(null);
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(-8483327782399014093L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(-8483145339729255128L, key);
      Object built;
      try {
        built = buildMethod.invoke(record, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(eventId, built, logKey);
      Method logMethod = FieldLookup.method(-8484103574749475530L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logGroup(long key, ErrorLevel level) {
    try {
      long recordKey = key ^ 0x3f632af2cf7dL;
      long fieldKey = key ^ 0x2ee710179269L;
      long packedKey = key ^ 0x7af7b0b8f909L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x152058049121L;
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(-4108652818576259187L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] levelArgs = FieldLookup.args(FieldLookup.field(-4124694987628942867L, key).get(null), fieldKey, level);
      Method levelAdd = FieldLookup.method(-4109051619894966484L, key);
      Object withLevel;
      try {
        withLevel = levelAdd.invoke(record, levelArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(-4108452663277901418L, key);
      List fields;
      try {
        fields = (List) buildMethod.invoke(withLevel, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(FieldLookup.field(-4124494312564927892L, key).get(null), fields, logKey);
      Method logMethod = FieldLookup.method(-4108302191346663032L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public void logSession(@Nullable EventContext context, long key) {
    try {
      long recordKey = key ^ 0x2387dfae9aadL;
      long fieldKey = key ^ 0x3203e54bc7b9L;
      long packedKey = key ^ 0x661345e4acd9L;
      int partHigh = (int) (packedKey >>> 48);
      int partMiddle = (int) (packedKey << 16 >>> 48);
      int partLow = (int) (packedKey << 32 >>> 32);
      long logKey = key ^ 0x9c4ad58c4f1L;
      Object[] createArgs = FieldLookup.args(recordKey);
      Method createMethod = FieldLookup.method(-7842105180282252707L, key);
      Object record;
      try {
        record = createMethod.invoke(this, createArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] contextArgs = FieldLookup.args(FieldLookup.field(-7841192796386639815L, key).get(null), fieldKey, context);
      Method contextAdd = FieldLookup.method(-7842548475815881988L, key);
      Object withContext;
      try {
        withContext = contextAdd.invoke(record, contextArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] buildArgs = FieldLookup.args((char) partHigh, (short) partMiddle, partLow);
      Method buildMethod = FieldLookup.method(-7841957769429353402L, key);
      List fields;
      try {
        fields = (List) buildMethod.invoke(withContext, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] logArgs = FieldLookup.args(FieldLookup.field(-7849113112383358101L, key).get(null), fields, logKey);
      Method logMethod = FieldLookup.method(-7841756475150134184L, key);
      try {
        logMethod.invoke(this, logArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Builds the message for a failed argument or state check and throws it.
  private static void fail(int code) {
    long seed = 126741888587533L;
    ApplicationContext[] contexts = ComponentRegistry.getContexts();
    String format;
    formatChosen: {
      try {
        switch (code) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
            break;
          default:
            format = decryptString(1698667200 - 16860, -1698667200 - -(char) -29310, (int) seed);
            break formatChosen;
        }
      } catch (IllegalStateException error) {
        throw passThrough(error);
      }
      format = decryptString(1698667200 - 16859, 1698667200 - (char) -29209, (int) seed);
    }
    int size;
    sizeChosen: {
      IllegalStateException error;
      try {
        size = code;
        if (contexts == null) {
          break sizeChosen;
        }
        switch (size) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
            size = 3;
            break sizeChosen;
          default:
            break;
        }
      } catch (IllegalStateException fault) {
        try {
          throw passThrough(fault);
        } catch (IllegalStateException problem) {
          error = problem;
          throw passThrough(error);
        }
      }
      try {
        size = 2;
        break sizeChosen;
      } catch (IllegalStateException fault) {
        error = fault;
      }
      throw passThrough(error);
    }
    Object[] formatArgs;
    firstSet: {
      IllegalStateException error;
      firstFifth: {
        IllegalStateException fault;
        firstFourthFailed: {
          firstFourth: {
            IllegalStateException problem;
            firstThirdFailed: {
              firstThird: {
                IllegalStateException issue;
                firstSecondFailed: {
                  firstSecond: {
                    IllegalStateException defect;
                    firstFirstFailed: {
                      try {
                        formatArgs = new Object[size];
                        if (contexts == null) {
                          break firstSet;
                        }
                        switch (code) {
                          case 1:
                          case 4:
                          case 5:
                          case 7:
                          case 9:
                            break firstSecond;
                          case 2:
                          case 3:
                            break firstThird;
                          case 6:
                            break firstFourth;
                          case 8:
                            break firstFifth;
                          default:
                            break;
                        }
                      } catch (IllegalStateException caught) {
                        try {
                          throw passThrough(caught);
                        } catch (IllegalStateException rethrown) {
                          defect = rethrown;
                          break firstFirstFailed;
                        }
                      }
                      try {
                        try {
                          formatArgs[0] = decryptString(1698667200 - 16858, 1698667200 - (char) -26711, (int) seed);
                          if (contexts == null) {
                            break firstSecond;
                          }
                          break firstSet;
                        } catch (IllegalStateException caught) {
                          defect = caught;
                        }
                      } catch (IllegalStateException caught) {
                        issue = caught;
                        break firstSecondFailed;
                      }
                    }
                    try {
                      throw passThrough(defect);
                    } catch (IllegalStateException caught) {
                      issue = caught;
                      break firstSecondFailed;
                    }
                  }
                  try {
                    try {
                      formatArgs[0] = decryptString(1698667200 - 16857, 1698667200 - 7584, (int) seed);
                      if (contexts == null) {
                        break firstThird;
                      }
                      break firstSet;
                    } catch (IllegalStateException defect) {
                      issue = defect;
                    }
                  } catch (IllegalStateException defect) {
                    problem = defect;
                    break firstThirdFailed;
                  }
                }
                try {
                  throw passThrough(issue);
                } catch (IllegalStateException defect) {
                  problem = defect;
                  break firstThirdFailed;
                }
              }
              try {
                try {
                  formatArgs[0] = decryptString(1698667200 - 16864, -1698667200 - -10501, (int) seed);
                  if (contexts == null) {
                    break firstFourth;
                  }
                  break firstSet;
                } catch (IllegalStateException issue) {
                  problem = issue;
                }
              } catch (IllegalStateException issue) {
                fault = issue;
                break firstFourthFailed;
              }
            }
            try {
              throw passThrough(problem);
            } catch (IllegalStateException issue) {
              fault = issue;
              break firstFourthFailed;
            }
          }
          try {
            try {
              formatArgs[0] = decryptString(1698667200 - 16863, 1698667200 - 19803, (int) seed);
              if (contexts == null) {
                break firstFifth;
              }
              break firstSet;
            } catch (IllegalStateException problem) {
              fault = problem;
            }
          } catch (IllegalStateException problem) {
            error = problem;
            throw passThrough(error);
          }
        }
        try {
          throw passThrough(fault);
        } catch (IllegalStateException problem) {
          error = problem;
          throw passThrough(error);
        }
      }
      try {
        formatArgs[0] = decryptString(1698667200 - 16862, -1698667200 - -27063, (int) seed);
        break firstSet;
      } catch (IllegalStateException fault) {
        error = fault;
      }
      throw passThrough(error);
    }
    secondSet: {
      IllegalStateException error;
      try {
        switch (code) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
            break;
          default:
            formatArgs[1] = decryptString(1698667200 - 16861, -1698667200 - -24943, (int) seed);
            if (contexts == null) {
              break;
            }
            break secondSet;
        }
      } catch (IllegalStateException fault) {
        try {
          throw passThrough(fault);
        } catch (IllegalStateException problem) {
          error = problem;
          throw passThrough(error);
        }
      }
      try {
        formatArgs[1] = decryptString(1698667200 - 16852, 1698667200 - 32092, (int) seed);
        break secondSet;
      } catch (IllegalStateException fault) {
        error = fault;
      }
      throw passThrough(error);
    }
    thirdSet: {
      IllegalStateException error;
      thirdSeventh: {
        IllegalStateException fault;
        thirdSixthFailed: {
          thirdSixth: {
            IllegalStateException problem;
            thirdFifthFailed: {
              thirdFifth: {
                IllegalStateException issue;
                thirdFourthFailed: {
                  thirdFourth: {
                    IllegalStateException defect;
                    thirdThirdFailed: {
                      thirdThird: {
                        IllegalStateException caught;
                        thirdSecondFailed: {
                          thirdSecond: {
                            IllegalStateException rethrown;
                            thirdFirstFailed: {
                              try {
                                switch (code) {
                                  case 1:
                                    break;
                                  case 2:
                                    break thirdSecond;
                                  case 3:
                                    break thirdThird;
                                  case 4:
                                    break thirdFourth;
                                  case 5:
                                  case 6:
                                    break thirdFifth;
                                  case 7:
                                  case 8:
                                    break thirdSixth;
                                  case 9:
                                    break thirdSeventh;
                                  default:
                                    if (contexts == null) {
                                      break;
                                    }
                                    break thirdSet;
                                }
                              } catch (IllegalStateException raised) {
                                try {
                                  throw passThrough(raised);
                                } catch (IllegalStateException forwarded) {
                                  rethrown = forwarded;
                                  break thirdFirstFailed;
                                }
                              }
                              try {
                                try {
                                  formatArgs[2] = decryptString(1698667200 - 16851,
                                      -1698667200 - -(char) -32586, (int) seed);
                                  if (contexts == null) {
                                    break thirdSecond;
                                  }
                                  break thirdSet;
                                } catch (IllegalStateException raised) {
                                  rethrown = raised;
                                }
                              } catch (IllegalStateException raised) {
                                caught = raised;
                                break thirdSecondFailed;
                              }
                            }
                            try {
                              throw passThrough(rethrown);
                            } catch (IllegalStateException raised) {
                              caught = raised;
                              break thirdSecondFailed;
                            }
                          }
                          try {
                            try {
                              formatArgs[2] = decryptString(1698667200 - 16850, -1698667200 - -31989,
                                  (int) seed);
                              if (contexts == null) {
                                break thirdThird;
                              }
                              break thirdSet;
                            } catch (IllegalStateException rethrown) {
                              caught = rethrown;
                            }
                          } catch (IllegalStateException rethrown) {
                            defect = rethrown;
                            break thirdThirdFailed;
                          }
                        }
                        try {
                          throw passThrough(caught);
                        } catch (IllegalStateException rethrown) {
                          defect = rethrown;
                          break thirdThirdFailed;
                        }
                      }
                      try {
                        try {
                          formatArgs[2] = decryptString(1698667200 - 16849, -1698667200 - -18966, (int) seed);
                          if (contexts == null) {
                            break thirdFourth;
                          }
                          break thirdSet;
                        } catch (IllegalStateException caught) {
                          defect = caught;
                        }
                      } catch (IllegalStateException caught) {
                        issue = caught;
                        break thirdFourthFailed;
                      }
                    }
                    try {
                      throw passThrough(defect);
                    } catch (IllegalStateException caught) {
                      issue = caught;
                      break thirdFourthFailed;
                    }
                  }
                  try {
                    try {
                      formatArgs[2] = decryptString(1698667200 - 16856, 1698667200 - 20405, (int) seed);
                      if (contexts == null) {
                        break thirdFifth;
                      }
                      break thirdSet;
                    } catch (IllegalStateException defect) {
                      issue = defect;
                    }
                  } catch (IllegalStateException defect) {
                    problem = defect;
                    break thirdFifthFailed;
                  }
                }
                try {
                  throw passThrough(issue);
                } catch (IllegalStateException defect) {
                  problem = defect;
                  break thirdFifthFailed;
                }
              }
              try {
                try {
                  formatArgs[2] = decryptString(1698667200 - 16855, 1698667200 - 19913, (int) seed);
                  if (contexts == null) {
                    break thirdSixth;
                  }
                  break thirdSet;
                } catch (IllegalStateException issue) {
                  problem = issue;
                }
              } catch (IllegalStateException issue) {
                fault = issue;
                break thirdSixthFailed;
              }
            }
            try {
              throw passThrough(problem);
            } catch (IllegalStateException issue) {
              fault = issue;
              break thirdSixthFailed;
            }
          }
          try {
            try {
              formatArgs[2] = decryptString(1698667200 - 16854, -1698667200 - -11370, (int) seed);
              if (contexts == null) {
                break thirdSeventh;
              }
              break thirdSet;
            } catch (IllegalStateException problem) {
              fault = problem;
            }
          } catch (IllegalStateException problem) {
            error = problem;
            throw passThrough(error);
          }
        }
        try {
          throw passThrough(fault);
        } catch (IllegalStateException problem) {
          error = problem;
          throw passThrough(error);
        }
      }
      try {
        formatArgs[2] = decryptString(1698667200 - 16853, -1698667200 - -24112, (int) seed);
        break thirdSet;
      } catch (IllegalStateException fault) {
        error = fault;
      }
      throw passThrough(error);
    }
    RuntimeException exception;
    exceptionChosen: {
      String message;
      try {
        message = String.format(format, formatArgs);
        switch (code) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
            break;
          default:
            exception = new IllegalStateException(message);
            break exceptionChosen;
        }
      } catch (IllegalStateException error) {
        throw passThrough(error);
      }
      exception = new IllegalArgumentException(message);
    }
    throw exception;
  }

  public static void setHandlers(ApplicationContext[] handlers) {
    EventLogger.handlers = handlers;
  }

  public static ApplicationContext[] getHandlers() {
    return handlers;
  }

  // Returns the given exception unchanged.
  private static IllegalStateException passThrough(IllegalStateException e) {
    return e;
  }

  // Decodes an entry of the string table once and caches it.
  private static String decryptString(int id, int salt, int seed) {
    int index = (id ^ seed ^ 0xfe9) & 0xffff;
    if (decryptedStrings[index] == null) {
      char[] chars = encryptedStrings[index].toCharArray();
      int shift;
      switch (chars[0] & 0xff) {
        case 0:
          shift = 227;
          break;
        case 1:
          shift = 252;
          break;
        case 2:
          shift = 122;
          break;
        case 3:
          shift = 132;
          break;
        case 4:
          shift = 254;
          break;
        case 5:
          shift = 247;
          break;
        case 6:
          shift = 99;
          break;
        case 7:
          shift = 183;
          break;
        case 8:
          shift = 93;
          break;
        case 9:
          shift = 149;
          break;
        case 10:
          shift = 147;
          break;
        case 11:
          shift = 20;
          break;
        case 12:
          shift = 158;
          break;
        case 13:
          shift = 65;
          break;
        case 14:
          shift = 160;
          break;
        case 15:
          shift = 243;
          break;
        case 16:
          shift = 235;
          break;
        case 17:
          shift = 184;
          break;
        case 18:
          shift = 119;
          break;
        case 19:
          shift = 131;
          break;
        case 20:
          shift = 165;
          break;
        case 21:
          shift = 58;
          break;
        case 22:
          shift = 181;
          break;
        case 23:
          shift = 208;
          break;
        case 24:
          shift = 53;
          break;
        case 25:
          shift = 57;
          break;
        case 26:
          shift = 78;
          break;
        case 27:
          shift = 125;
          break;
        case 28:
          shift = 182;
          break;
        case 29:
          shift = 87;
          break;
        case 30:
          shift = 45;
          break;
        case 31:
          shift = 41;
          break;
        case 32:
          shift = 36;
          break;
        case 33:
          shift = 194;
          break;
        case 34:
          shift = 198;
          break;
        case 35:
          shift = 142;
          break;
        case 36:
          shift = 190;
          break;
        case 37:
          shift = 8;
          break;
        case 38:
          shift = 114;
          break;
        case 39:
          shift = 77;
          break;
        case 40:
          shift = 153;
          break;
        case 41:
          shift = 123;
          break;
        case 42:
          shift = 255;
          break;
        case 43:
          shift = 98;
          break;
        case 44:
          shift = 237;
          break;
        case 45:
          shift = 251;
          break;
        case 46:
          shift = 127;
          break;
        case 47:
          shift = 215;
          break;
        case 48:
          shift = 188;
          break;
        case 49:
          shift = 167;
          break;
        case 50:
          shift = 146;
          break;
        case 51:
          shift = 218;
          break;
        case 52:
          shift = 55;
          break;
        case 53:
          shift = 50;
          break;
        case 54:
          shift = 103;
          break;
        case 55:
          shift = 88;
          break;
        case 56:
          shift = 118;
          break;
        case 57:
          shift = 228;
          break;
        case 58:
          shift = 220;
          break;
        case 59:
          shift = 49;
          break;
        case 60:
          shift = 95;
          break;
        case 61:
          shift = 116;
          break;
        case 62:
          shift = 240;
          break;
        case 63:
          shift = 217;
          break;
        case 64:
          shift = 7;
          break;
        case 65:
          shift = 133;
          break;
        case 66:
          shift = 172;
          break;
        case 67:
          shift = 204;
          break;
        case 68:
          shift = 82;
          break;
        case 69:
          shift = 173;
          break;
        case 70:
          shift = 225;
          break;
        case 71:
          shift = 156;
          break;
        case 72:
          shift = 200;
          break;
        case 73:
          shift = 73;
          break;
        case 74:
          shift = 253;
          break;
        case 75:
          shift = 92;
          break;
        case 76:
          shift = 135;
          break;
        case 77:
          shift = 3;
          break;
        case 78:
          shift = 136;
          break;
        case 79:
          shift = 176;
          break;
        case 80:
          shift = 9;
          break;
        case 81:
          shift = 79;
          break;
        case 82:
          shift = 54;
          break;
        case 83:
          shift = 126;
          break;
        case 84:
          shift = 197;
          break;
        case 85:
          shift = 192;
          break;
        case 86:
          shift = 18;
          break;
        case 87:
          shift = 231;
          break;
        case 88:
          shift = 206;
          break;
        case 89:
          shift = 230;
          break;
        case 90:
          shift = 48;
          break;
        case 91:
          shift = 148;
          break;
        case 92:
          shift = 242;
          break;
        case 93:
          shift = 61;
          break;
        case 94:
          shift = 140;
          break;
        case 95:
          shift = 191;
          break;
        case 96:
          shift = 189;
          break;
        case 97:
          shift = 47;
          break;
        case 98:
          shift = 209;
          break;
        case 99:
          shift = 161;
          break;
        case 100:
          shift = 10;
          break;
        case 101:
          shift = 15;
          break;
        case 102:
          shift = 76;
          break;
        case 103:
          shift = 117;
          break;
        case 104:
          shift = 106;
          break;
        case 105:
          shift = 250;
          break;
        case 106:
          shift = 33;
          break;
        case 107:
          shift = 210;
          break;
        case 108:
          shift = 11;
          break;
        case 109:
          shift = 174;
          break;
        case 110:
          shift = 222;
          break;
        case 111:
          shift = 5;
          break;
        case 112:
          shift = 120;
          break;
        case 113:
          shift = 24;
          break;
        case 114:
          shift = 75;
          break;
        case 115:
          shift = 155;
          break;
        case 116:
          shift = 38;
          break;
        case 117:
          shift = 152;
          break;
        case 118:
          shift = 91;
          break;
        case 119:
          shift = 16;
          break;
        case 120:
          shift = 241;
          break;
        case 121:
          shift = 238;
          break;
        case 122:
          shift = 166;
          break;
        case 123:
          shift = 154;
          break;
        case 124:
          shift = 13;
          break;
        case 125:
          shift = 186;
          break;
        case 126:
          shift = 221;
          break;
        case 127:
          shift = 232;
          break;
        case 128:
          shift = 32;
          break;
        case 129:
          shift = 35;
          break;
        case 130:
          shift = 97;
          break;
        case 131:
          shift = 83;
          break;
        case 132:
          shift = 113;
          break;
        case 133:
          shift = 236;
          break;
        case 134:
          shift = 124;
          break;
        case 135:
          shift = 105;
          break;
        case 136:
          shift = 150;
          break;
        case 137:
          shift = 159;
          break;
        case 138:
          shift = 107;
          break;
        case 139:
          shift = 185;
          break;
        case 140:
          shift = 56;
          break;
        case 141:
          shift = 90;
          break;
        case 142:
          shift = 201;
          break;
        case 143:
          shift = 134;
          break;
        case 144:
          shift = 59;
          break;
        case 145:
          shift = 157;
          break;
        case 146:
          shift = 226;
          break;
        case 147:
          shift = 26;
          break;
        case 148:
          shift = 39;
          break;
        case 149:
          shift = 130;
          break;
        case 150:
          shift = 29;
          break;
        case 151:
          shift = 203;
          break;
        case 152:
          shift = 101;
          break;
        case 153:
          shift = 100;
          break;
        case 154:
          shift = 71;
          break;
        case 155:
          shift = 80;
          break;
        case 156:
          shift = 28;
          break;
        case 157:
          shift = 248;
          break;
        case 158:
          shift = 128;
          break;
        case 159:
          shift = 85;
          break;
        case 160:
          shift = 205;
          break;
        case 161:
          shift = 164;
          break;
        case 162:
          shift = 207;
          break;
        case 163:
          shift = 211;
          break;
        case 164:
          shift = 178;
          break;
        case 165:
          shift = 19;
          break;
        case 166:
          shift = 4;
          break;
        case 167:
          shift = 246;
          break;
        case 168:
          shift = 199;
          break;
        case 169:
          shift = 175;
          break;
        case 170:
          shift = 25;
          break;
        case 171:
          shift = 23;
          break;
        case 172:
          shift = 30;
          break;
        case 173:
          shift = 52;
          break;
        case 174:
          shift = 223;
          break;
        case 175:
          shift = 195;
          break;
        case 176:
          shift = 169;
          break;
        case 177:
          shift = 111;
          break;
        case 178:
          shift = 151;
          break;
        case 179:
          shift = 42;
          break;
        case 180:
          shift = 64;
          break;
        case 181:
          shift = 81;
          break;
        case 182:
          shift = 224;
          break;
        case 183:
          shift = 62;
          break;
        case 184:
          shift = 249;
          break;
        case 185:
          shift = 219;
          break;
        case 186:
          shift = 43;
          break;
        case 187:
          shift = 138;
          break;
        case 188:
          shift = 86;
          break;
        case 189:
          shift = 44;
          break;
        case 190:
          shift = 67;
          break;
        case 191:
          shift = 163;
          break;
        case 192:
          shift = 74;
          break;
        case 193:
          shift = 137;
          break;
        case 194:
          shift = 27;
          break;
        case 195:
          shift = 214;
          break;
        case 196:
          shift = 170;
          break;
        case 197:
          shift = 112;
          break;
        case 198:
          shift = 121;
          break;
        case 199:
          shift = 216;
          break;
        case 200:
          shift = 193;
          break;
        case 201:
          shift = 168;
          break;
        case 202:
          shift = 46;
          break;
        case 203:
          shift = 89;
          break;
        case 204:
          shift = 0;
          break;
        case 205:
          shift = 179;
          break;
        case 206:
          shift = 63;
          break;
        case 207:
          shift = 104;
          break;
        case 208:
          shift = 187;
          break;
        case 209:
          shift = 162;
          break;
        case 210:
          shift = 110;
          break;
        case 211:
          shift = 12;
          break;
        case 212:
          shift = 229;
          break;
        case 213:
          shift = 234;
          break;
        case 214:
          shift = 202;
          break;
        case 215:
          shift = 22;
          break;
        case 216:
          shift = 51;
          break;
        case 217:
          shift = 109;
          break;
        case 218:
          shift = 14;
          break;
        case 219:
          shift = 177;
          break;
        case 220:
          shift = 245;
          break;
        case 221:
          shift = 141;
          break;
        case 222:
          shift = 70;
          break;
        case 223:
          shift = 17;
          break;
        case 224:
          shift = 21;
          break;
        case 225:
          shift = 115;
          break;
        case 226:
          shift = 40;
          break;
        case 227:
          shift = 171;
          break;
        case 228:
          shift = 213;
          break;
        case 229:
          shift = 233;
          break;
        case 230:
          shift = 31;
          break;
        case 231:
          shift = 2;
          break;
        case 232:
          shift = 129;
          break;
        case 233:
          shift = 72;
          break;
        case 234:
          shift = 144;
          break;
        case 235:
          shift = 139;
          break;
        case 236:
          shift = 37;
          break;
        case 237:
          shift = 68;
          break;
        case 238:
          shift = 102;
          break;
        case 239:
          shift = 1;
          break;
        case 240:
          shift = 196;
          break;
        case 241:
          shift = 108;
          break;
        case 242:
          shift = 212;
          break;
        case 243:
          shift = 96;
          break;
        case 244:
          shift = 6;
          break;
        case 245:
          shift = 143;
          break;
        case 246:
          shift = 84;
          break;
        case 247:
          shift = 34;
          break;
        case 248:
          shift = 66;
          break;
        case 249:
          shift = 180;
          break;
        case 250:
          shift = 244;
          break;
        case 251:
          shift = 69;
          break;
        case 252:
          shift = 94;
          break;
        case 253:
          shift = 145;
          break;
        case 254:
          shift = 239;
          break;
        default:
          shift = 60;
          break;
      }
      int mixed;
      int evenKey = ((mixed = salt ^ seed) & 0xff) - shift;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((mixed & 0xffff) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int position = 0; position < chars.length; position++) {
        int parity = position % 2;
        char current = chars[position];
        if (parity == 0) {
          chars[position] = (char) (current ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 0xff;
        } else {
          chars[position] = (char) (current ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 0xff;
        }
      }
      decryptedStrings[index] = new String(chars).intern();
    }
    return decryptedStrings[index];
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
