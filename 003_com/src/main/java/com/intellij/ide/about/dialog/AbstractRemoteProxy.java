package com.intellij.ide.about.dialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import com.intellij.ide.about.Binding;
import com.intellij.ide.about.Descriptor;
import com.intellij.ide.dialogs.ActionContext;
import com.intellij.ide.dialogs.CardOwner;
import com.intellij.ide.about.handler.ActionHandler;
import com.intellij.jba.asset.Asset;
import com.jetbrains.codeWithMe.model.FieldLookup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRemoteProxy extends RemoteModelBridge {
  protected final ActionContext target;
  private boolean ready;

  protected AbstractRemoteProxy(@NotNull Descriptor descriptor, @NotNull long seed, @NotNull ActionContext context,
    @NotNull CardOwner owner) {
    super(seed ^ 0x5e4db9c03e2eL, owner);
    long key2 = seed ^ 0xac29f40579eL;
    char charArg = (char)(int)(key2 >>> 48);
    short shortArg = (short)(int)(key2 << 16 >>> 48);
    int intArg = (int)(key2 << 32 >>> 32);

    long keyA = seed ^ 0xe91241b3040L;
    long keyB = seed ^ 0xa18f61de4e4L;
    long keyC = seed ^ 0x5e63fdca4591L;
    long keyD = seed ^ 0x13a5ad91bf42L;
    if (descriptor == null) {
      fail(0);
    }

    if (context == null) {
      fail(1);
    }

    if (owner == null) {
      fail(2);
    }

    try {
      target = context;
      Object[] args = FieldLookup.args(charArg, FieldLookup.field(-1978188027861865016L, seed).get(null), shortArg, null, intArg);
      Method method = FieldLookup.method(-1979327131623885897L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(charArg, FieldLookup.field(-1976751325379795339L, seed).get(null), shortArg, null, intArg);
      method = FieldLookup.method(-1979327131623885897L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(FieldLookup.field(-1980969844163093852L, seed).get(null), keyA, null);
      method = FieldLookup.method(-1748886202193706590L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(FieldLookup.field(-1972991706757070856L, seed).get(null), FieldLookup.field(-1976751325379795339L, seed).get(null),
        keyB,
        FieldLookup.field(-1978188027861865016L, seed).get(null),
        (BiFunction<CardState, CardState, CardState>)(fallback, value) -> {
          try {
            long key1 = 80603276295168L;
            if (ResourceStrings.current() != null) {
              return value;
            }
            if (value != null) {
              FieldLookup.field(-4611816297083921810L, key1).setBoolean(this, true);
              return value;
            } else {
              FieldLookup.field(-4611816297083921810L, key1).setBoolean(this, false);
              return fallback;
            }
          } catch (Throwable e) {
            throw rethrow(e);
          }
        });
      method = FieldLookup.method(-1988507239385082976L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(FieldLookup.field(-1972991706757070856L, seed).get(null), keyC, (Consumer<CardState>)value -> {
        try {
          long key1 = 7045159522593L;
          long argKey = key1 ^ 0xf14a19ba058L;
          char charArg2 = (char)(int)(argKey >>> 48);
          short shortArg2 = (short)(int)(argKey << 16 >>> 48);
          int intArg2 = (int)(argKey << 32 >>> 32);
          if (value != null) {
            return;
          } else if (!FieldLookup.field(1359742552158844751L, key1).getBoolean(this)) {
            ResourceStrings state = (ResourceStrings)FieldLookup.field(1393634229558940083L, key1).get(null);
            Object[] args3 = FieldLookup.args(charArg2, state, shortArg2, null, intArg2);
            Method method2 = FieldLookup.method(1391051137978205297L, key1);

            try {
              method2.invoke(this, args3);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          } else {
            ResourceStrings state = (ResourceStrings)FieldLookup.field(1389947272242338318L, key1).get(null);
            Object[] args5 = FieldLookup.args(charArg2, state, shortArg2, null, intArg2);
            Method method5 = FieldLookup.method(1391051137978205297L, key1);

            try {
              method5.invoke(this, args5);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
        } catch (Throwable e) {
          throw rethrow(e);
        }
      });
      method = FieldLookup.method(-1756693331032717842L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(keyD, FieldLookup.field(-1980611088373456868L, seed).get(null),
        FieldLookup.field(-1979015083706907245L, seed).get(null),
        (Function<Descriptor, CardEvent>)this::resolve);
      method = FieldLookup.method(-1974010893347609621L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(FieldLookup.field(-1978979746159220279L, seed).get(null), keyA, null);
      method = FieldLookup.method(-1748886202193706590L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(FieldLookup.field(-1980611088373456868L, seed).get(null), keyC, (Consumer<CardEvent>)event -> {
        try {
          long key1 = 117792150002738L;
          long argKey = key1 ^ 0x7e5717f8a6d7L;
          long key3 = key1 ^ 0x6516ecb0ea98L;
          long key4 = key1 ^ 0x660ed1b9ca95L;
          Object payload = event;
          if (ResourceStrings.current() == null) {
            Object[] checkArgs = FieldLookup.args(argKey);
            Method checkMethod = FieldLookup.method(2185497484726717630L, key1);
            boolean handled;

            try {
              handled = (Boolean)checkMethod.invoke(event, checkArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }

            if (handled) {
              return;
            }

            Object[] valueArgs = FieldLookup.args(key3);
            Method valueMethod = FieldLookup.method(2186195161922726957L, key1);

            try {
              payload = valueMethod.invoke(event, valueArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }

          if (payload != null) {
            Object[] args6 = FieldLookup.args(FieldLookup.field(2187668565046219548L, key1).get(null), key4, null);
            Method methodP = FieldLookup.method(2121157887149177719L, key1);

            try {
              methodP.invoke(this, args6);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
        } catch (Throwable e) {
          throw rethrow(e);
        }
      });
      method = FieldLookup.method(-1756693331032717842L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(keyD, FieldLookup.field(-1935323880272111597L, seed).get(null),
        FieldLookup.field(-1978979746159220279L, seed).get(null),
        (Function<Asset, Runnable>)asset -> {
            long key1 = 84146042018683L;
            return asset != null
              ? () -> {
                try {
                  long runKey = 9477824420248L;
                  long mixed = runKey ^ 0x2e32dcf5850L;
                  char runChar = (char)(int)(mixed >>> 48);
                  short runShort = (short)(int)(mixed << 16 >>> 48);
                  int runInt = (int)(mixed << 32 >>> 32);
                  Object[] runArgs = FieldLookup.args(runChar, runShort, runInt);
                  Method runMethod = FieldLookup.method(-7090824745360060979L, runKey);

                  try {
                      runMethod.invoke(this, runArgs);
                  } catch (InvocationTargetException e) {
                      throw e.getTargetException();
                  }
                } catch (Throwable e) {
                  throw rethrow(e);
                }
            }
            : null;
        });
      method = FieldLookup.method(-1974010893347609621L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(FieldLookup.field(-1979015083706907245L, seed).get(null), keyA, descriptor);
      method = FieldLookup.method(-1748886202193706590L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(keyD, FieldLookup.field(-1989633591592668337L, seed).get(null), FieldLookup.field(-1979015083706907245L, seed).get(null),
        (Function<Descriptor, String>)item -> {
            try {
              long key1 = 71625210353564L;
              long mixed = key1 ^ 0x79c2070f9fa7L;
              Object[] describeArgs = FieldLookup.args(item, (char)(int)(mixed >>> 48), (short)(int)(mixed << 16 >>> 48), context, (int)(mixed << 32 >>> 32));
              Method describeMethod = FieldLookup.method(6024808175459991801L, key1);

              try {
                  return (String)describeMethod.invoke(null, describeArgs);
              } catch (InvocationTargetException e) {
                  throw e.getTargetException();
              }
            } catch (Throwable e) {
              throw rethrow(e);
            }
        });

      method = FieldLookup.method(-1974010893347609621L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  protected final CardEvent<Asset> resolve(@NotNull Descriptor descriptor) {
    try {
      long seed = 87250463827345L;
      long key1 = seed ^ 0x5b85d1ba769bL;
      if (ResourceStrings.current() == null && descriptor == null) {
        fail(3);
      }

      Object[] args = FieldLookup.args(descriptor, FieldLookup.field(2878977545550231097L, seed).get(this), key1);
      Method method = FieldLookup.method(2739690659240774740L, seed);

      Object result;
      try {
        result = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(result);
      method = FieldLookup.method(2879179186791840732L, seed);

      try {
        return (CardEvent)method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  @Nullable
  public static Asset lookup(@NotNull Descriptor descriptor, @NotNull ActionContext context, long seed) {
    try {
      long key = seed ^ 0x46d19a470e9bL;
      char charArg = (char)(int)(key >>> 48);
      short shortArg = (short)(int)(key << 16 >>> 48);
      int intArg = (int)(key << 32 >>> 32);
      String flag = ResourceStrings.current();
      if (descriptor == null) {
        fail(4);
      }

      if (flag != null) {
        return (Asset)(Object)context;
      }

      if (flag == null && context == null) {
        fail(5);
      }

      Object[] args = FieldLookup.args(descriptor, charArg, shortArg, intArg);
      Method method = FieldLookup.method(5947612129628067278L, seed);

      Object val;

      try {
        val = method.invoke(context, args);
      } catch (InvocationTargetException exception) {
        throw exception.getTargetException();
      }

      args = FieldLookup.args(val);
      method = FieldLookup.method(5952085972654611811L, seed);

      Object source;
      try {
        source = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object mapped;
      args = FieldLookup.args((Function<Binding, Asset>)binding -> {
        try {
          long key1 = 33474070402258L;
          Object[] args3 = FieldLookup.args(key1 ^ 0x74a5f552dd9L);
          Method method2 = FieldLookup.method(6148443829650089331L, key1);

          try {
              return (Asset)method2.invoke(binding, args3);
          } catch (InvocationTargetException e) {
              throw e.getTargetException();
          }
        } catch (Throwable e) {
          throw rethrow(e);
        }
      });
      method = FieldLookup.method(5952201479526576452L, seed);

      try {
        mapped = method.invoke(source, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args = FieldLookup.args(null);
      method = FieldLookup.method(5907184568038459252L, seed);

      try {
        return (Asset)method.invoke(mapped, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  protected static String describe(Descriptor descriptor, @NotNull char keyA, short keyB, @NotNull ActionContext context, int keyC) {
    try {
      long key = (long)keyA << 48 | ((long)keyB << 48) >>> 16 | (long)keyC << 32 >>> 32;
      String flag = ResourceStrings.current();
      if (flag == null && context == null) {
        fail(6);
      }

      Object[] args = FieldLookup.args(descriptor);
      Method method = FieldLookup.method(-3937375234417632022L, key);

      Object result;
      try {
        result = method.invoke(context, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      return (String)result;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private void dispatch(char keyA, short keyB, int keyC) {
    try {
      long key = (long)keyA << 48 | ((long)keyB << 48) >>> 16 | (long)keyC << 32 >>> 32;
      long key1 = key ^ 0x169c045c49a0L;
      long key2x = key ^ 0x752d96f176fL;
      Object group = FieldLookup.field(-4346961592240781517L, key).get(null);
      Object args1 = FieldLookup.field(-4348707421170397466L, key).get(null);
      Object[] args2 = FieldLookup.args(key1, args1);
      Method method = FieldLookup.method(-4590519935135871694L, key);

      Object asset;
      try {
        asset = method.invoke(this, args2);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] args3 = FieldLookup.args((Asset)asset);
      method = FieldLookup.method(-4346638775118520443L, key);

      Object item;
      try {
        item = method.invoke(null, args3);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args3 = FieldLookup.args(group, key2x, item);
      method = FieldLookup.method(-4569538988404267379L, key);

      try {
        method.invoke(this, args3);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      args2 = FieldLookup.args(FieldLookup.field(-4348707421170397466L, key).get(null), key2x, null);
      method = FieldLookup.method(-4569538988404267379L, key);

      try {
        method.invoke(this, args2);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  boolean matchesOwner(char keyA, short keyB, int keyC) {
    try {
      long key = (long)keyA << 48 | ((long)keyB << 48) >>> 16 | (long)keyC << 32 >>> 32;
      long key1 = key ^ 0x6c0d3666d02bL;
      long key2 = key ^ 0x2f1ee82f0f11L;
      char charArg = (char)(int)(key2 >>> 48);
      short shortArg = (short)(int)(key2 << 16 >>> 48);
      int intArg = (int)(key2 << 32 >>> 32);
      Object data = FieldLookup.field(6497941193698851639L, key).get(null);
      Object[] args = FieldLookup.args(key1, data);
      Method method = FieldLookup.method(6467249200300692665L, key);

      Descriptor current;
      try {
        current = (Descriptor)method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      data = FieldLookup.field(6495898637205343211L, key).get(this);
      args = FieldLookup.args(charArg, shortArg, intArg);
      method = FieldLookup.method(6426617980948908817L, key);

      Descriptor other;
      try {
        other = (Descriptor)method.invoke(data, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      return current.equals(other);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public boolean checkState(long seed) {
    try {
      long key1 = seed ^ 0x460eb552c4e2L;
      char charArg = (char)(int)(key1 >>> 48);
      short shortArg = (short)(int)(key1 << 16 >>> 48);
      int intArg = (int)(key1 << 32 >>> 32);
      long key2 = seed ^ 0x759933d99043L;
      String flag = ResourceStrings.current();
      Object[] args = FieldLookup.args(charArg, shortArg, intArg);
      Method method = FieldLookup.method(-7006241678372617462L, seed);

      Object result;
      try {
        result = method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      boolean ok = (Boolean)result;
      if (!(seed < 0L) && flag == null && ok) {
        args = FieldLookup.args(key2);
        method = FieldLookup.method(-7076367310585074819L, seed);
        Object data;
        try {
            data = method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }

        args = FieldLookup.noArgs();
        method = FieldLookup.method(-6991880680366287891L, seed);

        try {
            result = method.invoke(data, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }

        ok = (Boolean)result;
      }

      return ok;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  void process(@NotNull ActionHandler handler, long seed) {
    try {
      long key1 = seed ^ 0x2f1f56659a67L;
      char charArg = (char)(int)(key1 >>> 48);
      short shortArg = (short)(int)(key1 << 16 >>> 48);
      int intArg = (int)(key1 << 32 >>> 32);
      long key2 = seed ^ 0x52dcbd301483L;
      String flag = ResourceStrings.current();
      if (handler == null) {
        fail(7);
      }

      Object value = flag;
      if (seed > 0L) {
        if (flag == null) {
          Object[] args = FieldLookup.args(charArg, shortArg, intArg);
          Method method = FieldLookup.method(-4593182055702520433L, seed);

          Object result;
          try {
            result = method.invoke(this, args);
          } catch (InvocationTargetException exception) {
            throw exception.getTargetException();
          }

          if (!(Boolean)result) {
            return;
          }
        }

        value = FieldLookup.field(-4576147193861797542L, seed).get(null);
      }

      Object[] args = FieldLookup.args(value, key2, handler);
      Method method = FieldLookup.method(-4361198516643388063L, seed);

      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private static void fail(int bIndex) {
    long seed = 118818819045425L;
    String flag = ResourceStrings.current();
    String template = decode(-1451207040 - 16140, 1451207040 + 7711, (int)seed);
    Object[] args = new Object[3];
    if (flag == null) {
      switch (bIndex) {
      case 1:
        args[0] = decode(-1451207040 - 16138, 1451207040 + 2954, (int)seed);
        break;
      case 2:
        args[0] = decode(-1451207040 - 16137, 1451207040 - 7086, (int)seed);
        break;
      case 3:
      case 4:
        args[0] = decode(-1451207040 - 16144, 1451207040 - 7419, (int)seed);
        break;
      case 5:
      case 6:
        args[0] = decode(-1451207040 - 16143, 1451207040 + 8534, (int)seed);
        break;
      case 7:
        args[0] = decode(-1451207040 - 16142, -1451207040 - -428, (int)seed);
        break;
      default:
        args[0] = decode(-1451207040 - 16139, -1451207040 - -10325, (int)seed);
        break;
      }
    }

    args[1] = decode(-1451207040 - 16141, -1451207040 - 20424, (int)seed);
    if (flag == null) {
      switch (bIndex) {
      case 3:
        args[2] = decode(-1451207040 - 16131, 1451207040 + 20120, (int)seed);
        break;
      case 4:
      case 5:
        args[2] = decode(-1451207040 - 16130, 1451207040 - 7788, (int)seed);
        break;
      case 6:
        args[2] = decode(-1451207040 - 16129, -1451207040 - 14983, (int)seed);
        break;
      case 7:
        args[2] = decode(-1451207040 - 16136, -1451207040 - 18492, (int)seed);
        break;
      default:
        args[2] = decode(-1451207040 - 16132, 1451207040 + 8546, (int)seed);
        break;
      }
    }

    String message = String.format(template, args);
    throw new IllegalArgumentException(message);
  }

  // Decrypts the table entry selected by the arguments and caches the result
  private static String decode(int seedA, int seedB, int seedC) {
    int idx = (seedA ^ seedC ^ 0x6f45) & '\uffff';
    if (stringCache[idx] == null) {
      char[] data = encodedStrings3[idx].toCharArray();
      int base = 158;
      switch (data[0] & 255) {
      case 0:
          base = 57;
          break;
      case 1:
          base = 237;
          break;
      case 2:
          base = 239;
          break;
      case 3:
          base = 242;
          break;
      case 4:
          base = 46;
          break;
      case 5:
          base = 94;
          break;
      case 6:
          base = 125;
          break;
      case 7:
          base = 84;
          break;
      case 8:
          base = 127;
          break;
      case 9:
          base = 252;
          break;
      case 10:
          base = 193;
          break;
      case 11:
          base = 0;
          break;
      case 12:
          base = 1;
          break;
      case 13:
          base = 50;
          break;
      case 14:
          base = 212;
          break;
      case 15:
          base = 130;
          break;
      case 16:
          base = 58;
          break;
      case 17:
          base = 173;
          break;
      case 18:
          base = 2;
          break;
      case 19:
          base = 119;
          break;
      case 20:
          base = 110;
          break;
      case 21:
          base = 148;
          break;
      case 22:
          base = 163;
          break;
      case 23:
          base = 62;
          break;
      case 24:
          base = 175;
          break;
      case 25:
          base = 214;
          break;
      case 26:
          base = 155;
          break;
      case 27:
          base = 141;
          break;
      case 28:
          base = 177;
          break;
      case 29:
          base = 52;
          break;
      case 30:
          base = 179;
          break;
      case 31:
          base = 13;
          break;
      case 32:
          base = 222;
          break;
      case 33:
          base = 56;
          break;
      case 34:
          base = 81;
          break;
      case 35:
          base = 105;
          break;
      case 36:
          base = 164;
          break;
      case 37:
          base = 41;
          break;
      case 38:
          base = 195;
          break;
      case 39:
          base = 60;
          break;
      case 40:
          base = 152;
          break;
      case 41:
          base = 30;
          break;
      case 42:
          base = 184;
          break;
      case 43:
          base = 107;
          break;
      case 44:
          base = 100;
          break;
      case 45:
          base = 230;
          break;
      case 46:
          base = 66;
          break;
      case 47:
          base = 15;
          break;
      case 48:
          base = 48;
          break;
      case 49:
          base = 206;
          break;
      case 50:
          base = 93;
          break;
      case 51:
          base = 174;
          break;
      case 52:
          base = 64;
          break;
      case 53:
          base = 235;
          break;
      case 54:
          base = 104;
          break;
      case 55:
          base = 118;
          break;
      case 56:
          base = 5;
          break;
      case 57:
          base = 49;
          break;
      case 58:
          base = 8;
          break;
      case 59:
          base = 243;
          break;
      case 60:
          base = 224;
          break;
      case 61:
          base = 192;
          break;
      case 62:
          base = 128;
          break;
      case 63:
          base = 246;
          break;
      case 64:
          base = 53;
          break;
      case 65:
          base = 24;
          break;
      case 66:
          base = 244;
          break;
      case 67:
          base = 218;
          break;
      case 68:
          base = 89;
          break;
      case 69:
          base = 87;
          break;
      case 70:
          base = 77;
          break;
      case 71:
          base = 16;
          break;
      case 72:
          base = 113;
          break;
      case 73:
          base = 182;
          break;
      case 74:
          base = 186;
          break;
      case 75:
          base = 207;
          break;
      case 76:
          base = 97;
          break;
      case 77:
          base = 188;
          break;
      case 78:
          base = 31;
          break;
      case 79:
          base = 120;
          break;
      case 80:
          base = 170;
          break;
      case 81:
          base = 209;
          break;
      case 82:
          base = 20;
          break;
      case 83:
          base = 146;
          break;
      case 84:
          base = 115;
          break;
      case 85:
          base = 61;
          break;
      case 86:
          base = 145;
          break;
      case 87:
          base = 213;
          break;
      case 88:
          base = 73;
          break;
      case 89:
          base = 151;
          break;
      case 90:
          base = 167;
          break;
      case 91:
          base = 59;
          break;
      case 92:
          base = 65;
          break;
      case 93:
          base = 74;
          break;
      case 94:
          base = 171;
          break;
      case 95:
          base = 101;
          break;
      case 96:
          base = 241;
          break;
      case 97:
          base = 140;
          break;
      case 98:
          base = 29;
          break;
      case 99:
          base = 150;
          break;
      case 100:
          base = 159;
          break;
      case 101:
          base = 82;
          break;
      case 102:
          base = 126;
          break;
      case 103:
          base = 11;
          break;
      case 104:
          base = 26;
          break;
      case 105:
          base = 79;
          break;
      case 106:
          base = 116;
          break;
      case 107:
          base = 251;
          break;
      case 108:
          base = 215;
          break;
      case 109:
          base = 12;
          break;
      case 110:
          base = 43;
          break;
      case 111:
          base = 117;
          break;
      case 112:
          base = 85;
          break;
      case 113:
          base = 210;
          break;
      case 114:
          base = 226;
          break;
      case 115:
          base = 91;
          break;
      case 116:
          base = 54;
          break;
      case 117:
          base = 187;
          break;
      case 118:
          base = 96;
          break;
      case 119:
          base = 144;
          break;
      case 120:
          base = 108;
          break;
      case 121:
          base = 156;
          break;
      case 122:
          base = 10;
          break;
      case 123:
          base = 67;
          break;
      case 124:
          base = 34;
          break;
      case 125:
          base = 196;
          break;
      case 126:
          base = 154;
          break;
      case 127:
          base = 18;
          break;
      case 128:
          base = 70;
          break;
      case 129:
          base = 134;
          break;
      case 130:
          base = 4;
          break;
      case 131:
          base = 22;
          break;
      case 132:
          base = 233;
          break;
      case 133:
          base = 129;
          break;
      case 134:
          base = 124;
          break;
      case 135:
          base = 47;
          break;
      case 136:
          base = 205;
          break;
      case 137:
          base = 63;
          break;
      case 138:
          base = 86;
          break;
      case 139:
          base = 131;
          break;
      case 140:
          base = 211;
          break;
      case 141:
          base = 137;
          break;
      case 142:
          base = 216;
          break;
      case 143:
          base = 228;
          break;
      case 144:
          base = 19;
          break;
      case 145:
          base = 68;
          break;
      case 146:
          base = 208;
          break;
      case 147:
          base = 197;
          break;
      case 148:
          base = 72;
          break;
      case 149:
          base = 103;
          break;
      case 150:
          base = 191;
          break;
      case 151:
          base = 23;
          break;
      case 152:
          base = 147;
          break;
      case 153:
          base = 95;
          break;
      case 154:
          base = 227;
          break;
      case 155:
          base = 51;
          break;
      case 156:
          base = 248;
          break;
      case 157:
          base = 139;
          break;
      case 158:
          base = 202;
          break;
      case 159:
          base = 21;
          break;
      case 160:
          base = 80;
          break;
      case 161:
          base = 133;
          break;
      case 162:
          base = 225;
          break;
      case 163:
          base = 78;
          break;
      case 164:
          base = 169;
          break;
      case 165:
          base = 165;
          break;
      case 166:
          base = 245;
          break;
      case 167:
          base = 194;
          break;
      case 168:
          base = 6;
          break;
      case 169:
          base = 45;
          break;
      case 170:
          base = 200;
          break;
      case 171:
          base = 190;
          break;
      case 172:
          base = 3;
          break;
      case 173:
          base = 92;
          break;
      case 174:
          base = 112;
          break;
      case 175:
          base = 255;
          break;
      case 176:
          base = 217;
          break;
      case 177:
          base = 153;
          break;
      case 178:
          base = 180;
          break;
      case 179:
          base = 99;
          break;
      case 180:
          base = 7;
          break;
      case 181:
          base = 44;
          break;
      case 182:
          base = 204;
          break;
      case 183:
          base = 229;
          break;
      case 184:
          base = 201;
          break;
      case 185:
          base = 98;
          break;
      case 186:
          base = 9;
          break;
      case 187:
          base = 203;
          break;
      case 188:
          base = 176;
          break;
      case 189:
          base = 162;
          break;
      case 190:
          base = 253;
          break;
      case 191:
          base = 221;
          break;
      case 192:
          base = 35;
          break;
      case 193:
          base = 114;
          break;
      case 194:
          base = 111;
          break;
      case 195:
          base = 90;
          break;
      case 196:
          base = 219;
          break;
      case 197:
          base = 185;
          break;
      case 198:
          base = 240;
          break;
      case 199:
          base = 136;
          break;
      case 200:
          base = 249;
          break;
      case 201:
          base = 135;
          break;
      case 202:
          base = 27;
          break;
      case 203:
          base = 234;
          break;
      case 204:
          base = 28;
          break;
      case 205:
          base = 88;
          break;
      case 206:
          base = 223;
          break;
      case 207:
          base = 25;
          break;
      case 208:
          base = 40;
          break;
      case 209:
          base = 38;
          break;
      case 210:
          base = 121;
          break;
      case 211:
          base = 250;
          break;
      case 212:
          base = 198;
          break;
      case 213:
          base = 247;
          break;
      case 214:
          base = 36;
          break;
      case 215:
          base = 172;
          break;
      case 216:
          base = 161;
          break;
      case 217:
          base = 160;
          break;
      case 218:
          base = 42;
          break;
      case 219:
          base = 236;
          break;
      case 220:
          base = 157;
          break;
      case 221:
          base = 181;
          break;
      case 222:
          base = 166;
          break;
      case 223:
          base = 14;
          break;
      case 224:
          base = 254;
          break;
      case 225:
          base = 138;
          break;
      case 226:
          base = 83;
          break;
      case 227:
          base = 17;
          break;
      case 228:
          base = 39;
          break;
      case 229:
          base = 183;
          break;
      case 230:
          base = 123;
          break;
      case 231:
          base = 37;
          break;
      case 232:
          base = 168;
          break;
      case 233:
          base = 106;
          break;
      case 234:
          base = 178;
          break;
      case 235:
          base = 33;
          break;
      case 236:
          base = 102;
          break;
      case 237:
          base = 109;
          break;
      case 238:
          base = 220;
          break;
      case 239:
          base = 132;
          break;
      case 240:
          base = 71;
          break;
      case 241:
          base = 122;
          break;
      case 242:
          base = 76;
          break;
      case 243:
          base = 32;
          break;
      case 244:
          base = 189;
          break;
      case 245:
          base = 232;
          break;
      case 246:
          base = 143;
          break;
      case 247:
          base = 69;
          break;
      case 248:
          base = 199;
          break;
      case 249:
          base = 231;
          break;
      case 250:
          base = 238;
          break;
      case 251:
          base = 55;
          break;
      case 252:
          base = 149;
          break;
      case 253:
          base = 142;
          break;
      case 254:
          base = 75;
      }

      int base2 = base;
      int keyLo = ((seedB ^ seedC) & 255) - base2;
      if (keyLo < 0) {
          keyLo += 256;
      }

      int keyHi = (((seedB ^ seedC) & '\uffff') >>> 8) - base2;
      if (keyHi < 0) {
          keyHi += 256;
      }

      for(int i = 0; i < data.length; ++i) {
          if (i % 2 == 0) {
              data[i] = (char)(data[i] ^ keyLo);
              keyLo = ((keyLo >>> 3 | keyLo << 5) ^ data[i]) & 255;
          } else {
              data[i] = (char)(data[i] ^ keyHi);
              keyHi = ((keyHi >>> 3 | keyHi << 5) ^ data[i]) & 255;
          }
      }

      stringCache[idx] = new String(data).intern();
    }

    return stringCache[idx];
  }

  private static IllegalArgumentException unwrap2(IllegalArgumentException exception) {
    return exception;
  }

  // Rethrows any throwable without having to declare it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  /*
   * <editor-fold desc="String Cache">
   */
  private static final String[] encodedStrings3;
  private static final String[] stringCache;

  // Unpacks the masked string table in two chunked parts
  static {
    String[] decoded = new String[13];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '>';
    int offset = -1;
    boolean secondPart = false;
    while (true) {
      offset++;
      char[] chunk = packed.substring(offset, offset + chunkLength).toCharArray();
      int pos = 0;
      do {
        int mask;
        switch (pos % 7) {
        case 0:
            mask = 52;
            break;
        case 1:
            mask = 109;
            break;
        case 2:
            mask = 6;
            break;
        case 3:
            mask = 105;
            break;
        case 4:
            mask = 99;
            break;
        case 5:
            mask = 46;
            break;
        default:
            mask = 20;
            break;
        }
        chunk[pos] = (char)(chunk[pos] ^ (98 ^ mask));
        pos++;
      } while (pos < chunk.length);
      decoded[count++] = new String(chunk).intern();
      offset += chunkLength;
      if (offset < packedLength) {
        chunkLength = packed.charAt(offset);
        continue;
      }
      if (secondPart) {
        break;
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0007';
      offset = -1;
      secondPart = true;
    }
    encodedStrings3 = decoded;
    stringCache = new String[13];
  }
  /* </editor-fold> */
}
