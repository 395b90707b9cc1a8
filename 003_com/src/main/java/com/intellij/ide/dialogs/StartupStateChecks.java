/*
 * Answers startup and UI state questions for the IDE: whether a visible frame exists, whether the
 * initial start has completed, and what the application reports. It also resolves descriptors,
 * bindings and assets from an ActionContext into an EventTag, picks a dialog implementation and
 * shows it, builds a product version text, and filters plugins that carry a product code. Most
 * methods find their target by a numeric id and the caller's key through FieldLookup, call it by
 * reflection, unwrap InvocationTargetException and rethrow any failure unchecked through
 * sneakyThrow. The static initializer fills the string pool, the decode cache and launcher, and
 * decodeString depends on all three. Nearly every method reads the session key from
 * NotificationHelper, and whether it is null selects its branches.
 */
package com.intellij.ide.dialogs;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.platform.ide.bootstrap.StartupUtil;
import com.intellij.util.containers.ContainerUtil;

import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import kotlinx.coroutines.CompletableDeferred;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

import com.jetbrains.codeWithMe.model.FieldLookup;
import com.intellij.jba.assets.Asset;
import com.intellij.ide.registry.Binding;
import com.intellij.ide.registry.Descriptor;
import com.intellij.ide.remote.handler.EventTag;

public final class StartupStateChecks {
  /**
   * Resolved once during class initialization by a static reflective call. If that call fails, the
   * class fails to initialize and none of its members can be used.
   */
  @NotNull
  public static final Descriptor launcher;
  /**
   * Encoded pool filled by the static initializer. decodeString indexes it by slot, so a slot
   * outside its 24 entries throws ArrayIndexOutOfBoundsException.
   */
  private static final String[] strings;
  /**
   * Holds decoded strings by slot and matches the pool length of 24. A null entry means that slot
   * has not been decoded yet.
   */
  private static final String[] decodedCache;

  static {
    // The pool, the cache and launcher are assigned in this order, because the launcher arguments
    // are built with decodeString, which reads both arrays.
    try {
      long key = 49838937371291L;
      long lookupKey = key ^ 0x907f6d8b915L;
      // Sized for the entries the two encoded parts produce. count is not bounds-checked, so more
      // chunks than 24 would throw here.
      String[] pool = new String[24];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      // The first chunk length is fixed. Every later length is read from the character that
      // follows the previous chunk.
      int chunkLength = 4;
      int index = -1;
      int xorKey = 59;
      boolean lastPart = false;
      // The pool is stored as length-prefixed chunks in two parts, each with its own XOR key
      while (true) {
        index++;
        char[] chars = data.substring(index, index + chunkLength).toCharArray();
        int position = 0;
        do {
          int mask;
          // The mask cycles with period 7 over the chunk position and is combined with the key of
          // the current part, so the same position in different parts gets a different mask.
          switch (position % 7) {
            case 0:
              mask = 47;
              break;
            case 1:
              mask = 99;
              break;
            case 2:
              mask = 112;
              break;
            case 3:
              mask = 108;
              break;
            case 4:
              mask = 70;
              break;
            case 5:
              mask = 25;
              break;
            default:
              mask = 27;
              break;
          }
          chars[position] = (char) (chars[position] ^ (xorKey ^ mask));
          position++;
        } while (position < chars.length);
        // Interning lets the decoded entries share identity with equal string constants elsewhere
        // in the JVM.
        pool[count++] = new String(chars).intern();
        // Steps past the chunk just read. If data remains, the character at the new index is the
        // next chunk length and the loop begins again at that character.
        if ((index += chunkLength) < dataLength) {
          chunkLength = data.charAt(index);
          continue;
        }
        if (lastPart) {
          break;
        }
        // The second part is set up only once. When it runs out as well, lastPart is already true
        // and the loop ends.
        lastPart = true;
        data = "";
        dataLength = data.length();
        chunkLength = 21;
        index = -1;
        xorKey = 16;
      }
      strings = pool;
      // Starts empty. decodeString fills each slot on first use.
      decodedCache = new String[24];
      // Both decoded strings and the derived lookupKey are packed by FieldLookup.args into the
      // argument array for the static call below.
      Object[] launcherArgs = FieldLookup.args(decodeString(136837080 + 22620, -136837080 - 18412, (int) key),
          lookupKey, decodeString(136837080 + 22627, -136837080 - 10621, (int) key));
      // The numeric id together with the key selects the method. A different key can resolve to a
      // different method, so the key must match the one the ids were built against.
      Method launcherMethod = FieldLookup.method(8081008755149350925L, key);
      Descriptor resolved;
      try {
        resolved = (Descriptor) launcherMethod.invoke(null, launcherArgs);
      } catch (InvocationTargetException e) {
        // Rethrows the exception raised inside the invoked method rather than the reflective
        // wrapper, so callers see the real cause.
        throw e.getTargetException();
      }
      launcher = resolved;
    } catch (Throwable t) {
      // Any Throwable, checked or not, leaves the initializer unchanged. The JVM wraps non-Error
      // throwables in ExceptionInInitializerError.
      throw sneakyThrow(t);
    }
  }

  /**
   * Packs the three parts into one key and calls a scope method. It then shows either
   * ProductDialogs or DialogManager, depending on whether a property matches an expected value
   * case-insensitively. Finally it fetches an owner through the same scope method and calls a
   * release method on it, even when showing the dialog threw.
   */
  public static void showDialog(char high, short middle, int low, ActionContext context) {
    try {
      // The char fills bits 48 to 63. The short is shifted up and back down, which drops its sign
      // extension and puts it in bits 32 to 47. The int is zero-extended into bits 0 to 31. For
      // example high 1, middle 2, low 3 gives 0x0001000200000003.
      long key = (long) high << 48 | (long) middle << 48 >>> 16 | (long) low << 32 >>> 32;
      long scopeKey = key ^ 0x4d35466859bfL;
      long dialogKey = key ^ 0x3d3cd8df99ddL;
      // Splits the derived key back into char, short and int the same way the packing above
      // combines them, so the dialog method can rebuild dialogKey from its three parameters.
      int dialogHigh = (int) (dialogKey >>> 48);
      int dialogMiddle = (int) (dialogKey << 16 >>> 48);
      int dialogLow = (int) (dialogKey << 32 >>> 32);
      long releaseKey = key ^ 0x68a51eeb65b2L;
      Object[] scopeArgs = FieldLookup.args(scopeKey);
      // The result of this first call is discarded. Only its effect is needed before the dialog
      // runs.
      Method scopeMethod = FieldLookup.method(-6705386140501905195L, key);
      try {
        scopeMethod.invoke(null, scopeArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      try {
        // Both the expected value and the property name come from the pool. The property is read
        // by a static reflective call, and the comparison ignores case.
        String expected = decodeString(-159381120 - -30800, 159381120 - (char) -8541, (int) key);
        Object[] propertyArgs = FieldLookup.args(decodeString(-159381120 - -30801, -159381120 - -(char) -6605,
            (int) key));
        Method propertyMethod = FieldLookup.method(-6735226573563900055L, key);
        String actual;
        try {
          actual = (String) propertyMethod.invoke(null, propertyArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // A match selects ProductDialogs and anything else selects DialogManager. Both receive the
        // same method id, context and key parts.
        Object dialog = expected.equalsIgnoreCase(actual) ? new ProductDialogs() : new DialogManager();
        Object[] dialogArgs = FieldLookup.args(context, (char) dialogHigh, (short) dialogMiddle, dialogLow);
        Method dialogMethod = FieldLookup.method(-6790400985231644606L, key);
        try {
          dialogMethod.invoke(dialog, dialogArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      } finally {
        // Runs after the dialog call whether it returned or threw. The same method id as the first
        // scope call supplies the object whose release method is called with releaseKey.
        Object[] ownerArgs = FieldLookup.args(scopeKey);
        Method ownerMethod = FieldLookup.method(-6705386140501905195L, key);
        Object owner;
        try {
          owner = ownerMethod.invoke(null, ownerArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] releaseArgs = FieldLookup.args(releaseKey);
        Method releaseMethod = FieldLookup.method(-6730603826714698076L, key);
        try {
          releaseMethod.invoke(owner, releaseArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * With a nonnegative key and a null session key, returns true as soon as any visible Frame is
   * found among all AWT windows. When a session key is present, the loop exits on its first pass
   * and the result is false. No windows also gives false.
   */
  public static boolean hasVisibleWindow(long key) {
    Window[] windows = Window.getWindows();
    String sessionKey = NotificationHelper.getSessionKey();
    int index = 0;
    while (index < windows.length) {
      Window window = windows[index];
      // index advances only inside this branch. The other path leaves the loop through the break
      // below.
      if (key >= 0L && sessionKey == null) {
        if (window instanceof Frame && window.isVisible()) {
          return true;
        }
        index++;
      }
      if (sessionKey != null) {
        break;
      }
    }
    return false;
  }

  /**
   * Reads StartupUtil.isInitialStart. With a session key, the result is whether that deferred has
   * completed. Without one, the result is inverted, so true means the initial start is still
   * pending.
   */
  public static boolean isStartupComplete(long key) {
    String sessionKey = NotificationHelper.getSessionKey();
    CompletableDeferred initialStart = StartupUtil.isInitialStart;
    // A missing deferred yields false only when the key is positive and there is no session key.
    // Every other case goes on to call isCompleted on it.
    if (key > 0L && sessionKey == null && initialStart == null) {
      return false;
    }
    boolean completed = initialStart.isCompleted();
    if (sessionKey != null) {
      return completed;
    }
    return !completed;
  }

  /**
   * Compares by reference, not equals. With a negative key the descriptor is compared with the
   * session key object. Otherwise it is compared with a static field resolved from the id and key.
   */
  public static boolean isCurrentLauncher(@NotNull long key, @NotNull Descriptor descriptor) {
    try {
      String sessionKey = NotificationHelper.getSessionKey();
      Object current;
      if (key < 0L) {
        current = sessionKey;
      } else {
        current = FieldLookup.field(-861457328362283182L, key).get(null);
      }
      return descriptor == (Descriptor) current;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Reads a property by reflection and compares it case-insensitively with a decoded expected
   * value. A match, or any session key, ends the check with that comparison. Otherwise the answer
   * comes from a static check method given the descriptor, the context and checkKey.
   */
  public static boolean matchesPlatformName(@NotNull long key, @NotNull Descriptor descriptor, @NotNull ActionContext context) {
    try {
      long checkKey = key ^ 0x28805e988081L;
      String sessionKey = NotificationHelper.getSessionKey();
      String expected = decodeString(79821630 + (char) -18137, -79821630 + -(char) -17709, (int) key);
      Object[] propertyArgs = FieldLookup.args(decodeString(79821630 + (char) -18138, 79821630 + (char) -21578,
          (int) key));
      Method propertyMethod = FieldLookup.method(-7552373695802377506L, key);
      String actual;
      try {
        actual = (String) propertyMethod.invoke(null, propertyArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      boolean matches = expected.equalsIgnoreCase(actual);
      // With a session key the property comparison alone decides, even when it is false.
      if (sessionKey != null || matches) {
        return matches;
      }
      Object[] checkArgs = FieldLookup.args(descriptor, context, checkKey);
      Method checkMethod = FieldLookup.method(-7545245995061932698L, key);
      try {
        return (Boolean) checkMethod.invoke(null, checkArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Compares the given descriptor with the one the context currently reports. For a positive key
   * without a session key, an equal pair gives false, and an unequal pair asks a second comparison
   * on the context and returns its inverse. For a key of zero or below without a session key, the
   * result is the inverse of equals.
   */
  public static boolean isSameValue(@NotNull Descriptor descriptor, @NotNull ActionContext context, long key) {
    try {
      long currentKey = key ^ 0x77fc17db411cL;
      int currentHigh = (int) (currentKey >>> 48);
      int currentMiddle = (int) (currentKey << 16 >>> 48);
      int currentLow = (int) (currentKey << 32 >>> 32);
      long compareKey = key ^ 0x276e393562a4L;
      String sessionKey = NotificationHelper.getSessionKey();
      Object[] currentArgs = FieldLookup.args((char) currentHigh, (short) currentMiddle, currentLow);
      Method currentMethod = FieldLookup.method(1667097001867429148L, key);
      Descriptor current;
      try {
        current = (Descriptor) currentMethod.invoke(context, currentArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The given descriptor's equals is used, so a null current descriptor simply compares
      // unequal.
      boolean same = descriptor.equals(current);
      if (key > 0L && sessionKey == null) {
        if (same) {
          return false;
        }
        Object[] compareArgs = FieldLookup.args(compareKey, descriptor);
        Method compareMethod = FieldLookup.method(1508948088853633287L, key);
        try {
          same = (Boolean) compareMethod.invoke(context, compareArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      // The session key only inverts the outcome. With a session key the comparison is returned as
      // is, and without one its negation.
      if (sessionKey != null) {
        return same;
      }
      return !same;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * For a nonnegative key, gets the binding for the descriptor from the context and returns the
   * Boolean from its enabled method called with enabledKey. Without a session key, a missing
   * binding gives false instead of a call on null.
   */
  public static boolean isEnabledFor(@NotNull Descriptor descriptor, @NotNull long key, @NotNull ActionContext context) {
    try {
      long bindingKey = key ^ 0x1957f70424e0L;
      int bindingHigh = (int) (bindingKey >>> 48);
      int bindingMiddle = (int) (bindingKey << 16 >>> 48);
      int bindingLow = (int) (bindingKey << 32 >>> 32);
      long enabledKey = key ^ 0x2838a05b82aeL;
      String sessionKey = NotificationHelper.getSessionKey();
      Object value = context;
      // The binding arguments carry the descriptor followed by the char, short and int parts of
      // bindingKey, in that order.
      if (key >= 0L) {
        Object[] bindingArgs = FieldLookup.args(descriptor, (char) bindingHigh, (short) bindingMiddle, bindingLow);
        Method bindingMethod = FieldLookup.method(8714876763488534453L, key);
        try {
          value = bindingMethod.invoke(context, bindingArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      Binding binding = (Binding) value;
      Object enabled = binding;
      if (key >= 0L) {
        if (sessionKey == null && binding == null) {
          return false;
        }
        Object[] enabledArgs = FieldLookup.args(enabledKey);
        Method enabledMethod = FieldLookup.method(8705106522944104383L, key);
        try {
          enabled = enabledMethod.invoke(binding, enabledArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      // The unboxing cast needs the enabled method's result to be a non-null Boolean.
      return (Boolean) enabled;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Walks context, descriptor, binding and asset, and maps the first state that applies to an
   * EventTag read from a static field. Without a session key and with a nonnegative key, a missing
   * descriptor, binding or asset returns the same field, the one with id -6102838124524203877. An
   * active binding returns its own tag. Otherwise up to five checks on the asset choose one of six
   * tags.
   */
  @NotNull
  static EventTag resolveTarget(@NotNull long key, @NotNull ActionContext context) {
    try {
      long descriptorKey = key ^ 0x5e6daa8cfea0L;
      int descriptorHigh = (int) (descriptorKey >>> 48);
      int descriptorMiddle = (int) (descriptorKey << 16 >>> 48);
      int descriptorLow = (int) (descriptorKey << 32 >>> 32);
      long bindingKey = key ^ 0x53913817f463L;
      int bindingHigh = (int) (bindingKey >>> 48);
      int bindingMiddle = (int) (bindingKey << 16 >>> 48);
      int bindingLow = (int) (bindingKey << 32 >>> 32);
      long activeKey = key ^ 0x6bdab1da9688L;
      int activeHigh = (int) (activeKey >>> 48);
      int activeMiddle = (int) (activeKey << 16 >>> 48);
      int activeLow = (int) (activeKey << 32 >>> 32);
      long assetKey = key ^ 0x18a4724bd0f9L;
      long firstCheckKey = key ^ 0x40e71219dc7fL;
      long secondCheckKey = key ^ 0x24de070f9739L;
      long thirdCheckKey = key ^ 0x76cd4bd5018dL;
      long fourthCheckKey = key ^ 0x404a7fb98227L;
      long fifthCheckKey = key ^ 0x6046b2981164L;
      String sessionKey = NotificationHelper.getSessionKey();
      Object[] descriptorArgs = FieldLookup.args((char) descriptorHigh, (short) descriptorMiddle, descriptorLow);
      Method descriptorMethod = FieldLookup.method(-6296421015358866784L, key);
      Descriptor descriptor;
      try {
        descriptor = (Descriptor) descriptorMethod.invoke(context, descriptorArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object value = descriptor;
      // For a key of zero or below, the descriptor lookup result flows on unchanged and no binding
      // is requested.
      if (key > 0L) {
        if (descriptor == null) {
          return (EventTag) FieldLookup.field(-6102838124524203877L, key).get(null);
        }
        Object[] bindingArgs = FieldLookup.args(descriptor, (char) bindingHigh, (short) bindingMiddle, bindingLow);
        Method bindingMethod = FieldLookup.method(-6308913087947083978L, key);
        try {
          value = bindingMethod.invoke(context, bindingArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      Binding binding = (Binding) value;
      Object asset = binding;
      // Returns the same field as the missing descriptor case, so a caller cannot tell which of
      // the two objects was absent.
      if (key >= 0L && sessionKey == null && binding == null) {
        return (EventTag) FieldLookup.field(-6102838124524203877L, key).get(null);
      }
      // A key of zero skips both the active test and the asset lookup, so the binding itself is
      // passed on as the asset.
      if (key != 0L) {
        if (sessionKey == null) {
          Object[] activeArgs = FieldLookup.args((char) activeHigh, (short) activeMiddle, activeLow);
          Method activeMethod = FieldLookup.method(-6326297472130061919L, key);
          boolean active;
          try {
            active = (Boolean) activeMethod.invoke(binding, activeArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // An active binding wins before any asset check runs.
          if (active) {
            return (EventTag) FieldLookup.field(-6102741749333131142L, key).get(null);
          }
        }
        Object[] assetArgs = FieldLookup.args(assetKey);
        Method assetMethod = FieldLookup.method(-6308497474623203245L, key);
        try {
          asset = assetMethod.invoke(binding, assetArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      Asset resolved = (Asset) asset;
      Object flag = resolved;
      // The first check is run on the asset whenever the key is nonnegative. Its Boolean starts
      // the chain below.
      if (key >= 0L) {
        if (sessionKey == null && resolved == null) {
          return (EventTag) FieldLookup.field(-6102838124524203877L, key).get(null);
        }
        Object[] firstArgs = FieldLookup.args(firstCheckKey);
        Method firstMethod = FieldLookup.method(-6075051276426362651L, key);
        try {
          flag = firstMethod.invoke(resolved, firstArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      boolean matched = (Boolean) flag;
      // Each check in turn picks its own tag, the next check runs only when the previous one failed
      if (key > 0L && sessionKey == null) {
        if (matched) {
          return (EventTag) FieldLookup.field(-6102715422166518571L, key).get(null);
        }
        Object[] secondArgs = FieldLookup.args(secondCheckKey);
        Method secondMethod = FieldLookup.method(-6075163234718489648L, key);
        try {
          matched = (Boolean) secondMethod.invoke(resolved, secondArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      if (key >= 0L && sessionKey == null) {
        if (matched) {
          return (EventTag) FieldLookup.field(-6102510007169386086L, key).get(null);
        }
        Object[] thirdArgs = FieldLookup.args(thirdCheckKey);
        Method thirdMethod = FieldLookup.method(-6075093603418232697L, key);
        try {
          matched = (Boolean) thirdMethod.invoke(resolved, thirdArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      if (key >= 0L && sessionKey == null) {
        if (matched) {
          return (EventTag) FieldLookup.field(-6102535517809184810L, key).get(null);
        }
        Object[] fourthArgs = FieldLookup.args(fourthCheckKey);
        Method fourthMethod = FieldLookup.method(-6074560821652749133L, key);
        try {
          matched = (Boolean) fourthMethod.invoke(resolved, fourthArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      if (sessionKey == null) {
        if (matched) {
          return (EventTag) FieldLookup.field(-6102416271056757227L, key).get(null);
        }
        Object[] fifthArgs = FieldLookup.args(fifthCheckKey);
        Method fifthMethod = FieldLookup.method(-6074972546647267834L, key);
        try {
          matched = (Boolean) fifthMethod.invoke(resolved, fifthArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      // Reached when the fifth check, or the last check that ran, decides. A false result falls
      // through to the final tag.
      if (matched) {
        return (EventTag) FieldLookup.field(-6103498936853387825L, key).get(null);
      }
      return (EventTag) FieldLookup.field(-6102606323024027752L, key).get(null);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Calls a no-argument method on the current Application. With a session key that Boolean is
   * returned directly. Without one, false yields true, and true defers to a static count method
   * called with countKey.
   */
  public static boolean isApplicationReady(long key) {
    try {
      long countKey = key ^ 0x7b48dc1b7746L;
      String sessionKey = NotificationHelper.getSessionKey();
      Application application = ApplicationManager.getApplication();
      Object[] stateArgs = FieldLookup.noArgs();
      Method stateMethod = FieldLookup.method(-8476199338988395409L, key);
      boolean state;
      try {
        state = (Boolean) stateMethod.invoke(application, stateArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (sessionKey != null) {
        return state;
      }
      if (!state) {
        return true;
      }
      Object[] countArgs = FieldLookup.args(countKey);
      Method countMethod = FieldLookup.method(-8559213335535089003L, key);
      int count;
      try {
        count = (Integer) countMethod.invoke(null, countArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Any nonzero count, negative ones included, counts as ready.
      return count != 0;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Builds a display string for the product version. Without a session key it takes a name from
   * the context's selection, maps it through a descriptor-to-name function and supplies the
   * application's version name as a fallback. Empty or blank text uses a decoded fallback message.
   * A name longer than 25 characters is shortened before it is formatted into a decoded template
   * with messageKey.
   */
  @Nls
  @NotNull
  static String getProductVersionText(@NotNull ActionContext context, long key) {
    try {
      long selectionKey = key ^ 0x7f7267b39597L;
      int selectionHigh = (int) (selectionKey >>> 48);
      int selectionMiddle = (int) (selectionKey << 16 >>> 48);
      int selectionLow = (int) (selectionKey << 32 >>> 32);
      long messageKey = key ^ 0x6d346add3f64L;
      String sessionKey = NotificationHelper.getSessionKey();
      Object text = context;
      // With a session key no lookup happens. text keeps the context, so the cast below requires
      // it to be a String or null.
      if (sessionKey == null) {
        Object[] selectionArgs = FieldLookup.args((char) selectionHigh, (short) selectionMiddle, selectionLow);
        Method selectionMethod = FieldLookup.method(-4347733488061541993L, key);
        Object selected;
        try {
          selected = selectionMethod.invoke(context, selectionArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] wrapArgs = FieldLookup.args(selected);
        Method wrapMethod = FieldLookup.method(-4371523028752380756L, key);
        Object wrapped;
        try {
          wrapped = wrapMethod.invoke(null, wrapArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // The lambda fixes its own key instead of using the outer one, so the name method it
        // resolves does not change with the caller's key.
        Object[] mapArgs = FieldLookup.args((Function<Descriptor, String>) descriptor -> {
          try {
            long lambdaKey = 124679009289516L;
            Object[] nameArgs = FieldLookup.args(descriptor);
            Method nameMethod = FieldLookup.method(4921567523513913853L, lambdaKey);
            try {
              return (String) nameMethod.invoke(context, nameArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          } catch (Throwable t) {
            throw sneakyThrow(t);
          }
        });
        Method mapMethod = FieldLookup.method(-4371513187538575221L, key);
        Object mapped;
        try {
          mapped = mapMethod.invoke(wrapped, mapArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // The supplier is evaluated only by the method it is passed to. It reads the version name
        // from ApplicationInfoImpl's shadow instance.
        Object[] fallbackArgs = FieldLookup.args((Supplier<String>) () -> ApplicationInfoImpl.getShadowInstance()
            .getVersionName());
        Method fallbackMethod = FieldLookup.method(-4577575715006760437L, key);
        try {
          text = fallbackMethod.invoke(mapped, fallbackArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      String name = (String) text;
      // StringUtil.isEmptyOrSpaces treats null, the empty string and whitespace-only text all as
      // empty.
      boolean empty = StringUtil.isEmptyOrSpaces(name);
      int decodeId;
      if (sessionKey == null) {
        if (empty) {
          String fallback = decodeString(708040140 - (char) -2717, -707909070 + -(char) -16331, (int) key);
          if (key < 0L) {
            return fallback;
          }
          // A nonnegative key passes the fallback through the static format method with messageKey
          // and no arguments. A negative key returns it as decoded.
          Object[] formatArgs = FieldLookup.args(fallback, messageKey, new Object[0]);
          Method formatMethod = FieldLookup.method(-4351521817447973891L, key);
          try {
            return (String) formatMethod.invoke(null, formatArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        if (key < 0L) {
          reportError(20);
          return name;
        }
        // decodeId is reused to hold the name length here, so the length check below can serve
        // both branches.
        decodeId = name.length();
      } else {
        // With a session key, decodeId becomes 1 for empty text and 0 otherwise, and is used
        // directly as the decode id when the key is negative.
        decodeId = empty ? 1 : 0;
      }
      int decodeSeed = 25;
      // decodeSeed first serves as the length limit of 25. A 30-character name becomes its first
      // 24 characters plus the decoded suffix, while a 25-character name is kept whole. Both
      // variables are then reset to the id and seed of the message template.
      if (key >= 0L) {
        // Long names are cut to 24 characters plus a suffix
        if (decodeId > decodeSeed) {
          name = name.substring(0, 24) + decodeString(708040140 - (char) -2716, -708040140 - -(char) -4258, (int) key);
        }
        decodeId = 708040140 - (char) -2719;
        decodeSeed = 707909070 + (char) -12680;
      }
      String result = decodeString(decodeId, decodeSeed, (int) key);
      // Only a positive key without a session key formats the template with the name. A key of
      // zero returns the template unformatted.
      if (key > 0L) {
        if (sessionKey != null) {
          reportError(1);
          return result;
        }
        Object[] formatArgs = FieldLookup.args(result, messageKey, new Object[]{name});
        Method formatMethod = FieldLookup.method(-4351521817447973891L, key);
        try {
          return (String) formatMethod.invoke(null, formatArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      return result;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Keeps plugins that have a product code. Without a session key, enabled plugins are excluded
   * first, so only disabled plugins with a product code remain. With a session key, enablement is
   * ignored.
   */
  @NotNull
  public static @Unmodifiable List getLicensedPlugins(long key) {
    return ContainerUtil.filter(PluginManager.getPlugins(), (IdeaPluginDescriptor descriptor) -> {
      String sessionKey = NotificationHelper.getSessionKey();
      if (sessionKey == null && descriptor.isEnabled()) {
        return false;
      }
      // A non-null product code is enough, and an empty code still passes.
      return descriptor.getProductCode() != null;
    });
  }

  /**
   * Never returns. It builds a message from a decoded format and decoded arguments chosen by
   * index, then throws it.
   */
  private static void reportError(int index) {
    long key = 6322962277020L;
    String sessionKey = NotificationHelper.getSessionKey();
    boolean returnCheck;
    // Indices 8 to 17 and 19 to 21 select the IllegalStateException format. Every other index
    // selects the IllegalArgumentException format.
    switch (index) {
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 19:
      case 20:
      case 21:
        returnCheck = true;
        break;
      default:
        returnCheck = false;
        break;
    }
    String format = returnCheck
        ? decodeString(770429460 - 20950, -770429460 - -14300, (int) key)
        : decodeString(770429460 - 20951, 770429460 - 5193, (int) key);
    int size;
    // Without a session key, the array holds two slots for the state indices and three otherwise,
    // which matches how many of the switches below write for those indices.
    if (sessionKey != null) {
      size = index;
    } else {
      size = returnCheck ? 2 : 3;
    }
    Object[] args = new Object[size];
    // args[0] is chosen by group: indices 2, 4, 6, 7 and 18, the state indices, or any other
    // index.
    if (sessionKey == null) {
      switch (index) {
        case 2:
        case 4:
        case 6:
        case 7:
        case 18:
          args[0] = decodeString(770429460 - 20956, 770429460 + 1832, (int) key);
          break;
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 19:
        case 20:
        case 21:
          args[0] = decodeString(770429460 - 20955, -770429460 - -15763, (int) key);
          break;
        default:
          args[0] = decodeString(770429460 - 20949, -770429460 - -16501, (int) key);
          break;
      }
    }
    // Without a session key, each case breaks after its own assignment. For example index 20 takes
    // the value under cases 19 and 20, and index 18 takes the default. With a session key,
    // execution falls through and the last assignment reached wins.
    switch (index) {
      default:
        args[1] = decodeString(770429460 - 20954, 770429460 + 679, (int) key);
        if (sessionKey == null) {
          break;
        }
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        args[1] = decodeString(770429460 - 20953, -770429460 - 3390, (int) key);
        if (sessionKey == null) {
          break;
        }
      case 19:
      case 20:
        args[1] = decodeString(770429460 - 20976, 770429460 + 10550, (int) key);
        if (sessionKey == null) {
          break;
        }
      case 21:
        args[1] = decodeString(770429460 - 20975, 770429460 - 12300, (int) key);
    }
    // Same fall-through pattern for the third argument. For the state indices without a session
    // key, the case only breaks, so no third slot is written, consistent with the two-element
    // array.
    switch (index) {
      default:
        args[2] = decodeString(770429460 - 20974, 770429460 - 13313, (int) key);
        if (sessionKey == null) {
          break;
        }
      case 1:
      case 2:
        args[2] = decodeString(770429460 - 20973, 770429460 - 15248, (int) key);
        if (sessionKey == null) {
          break;
        }
      case 3:
      case 4:
        args[2] = decodeString(770429460 - 20980, -770429460 - -10853, (int) key);
        if (sessionKey == null) {
          break;
        }
      case 5:
      case 6:
        args[2] = decodeString(770429460 - 20979, -770429460 - 4316, (int) key);
        if (sessionKey == null) {
          break;
        }
      case 7:
        args[2] = decodeString(770429460 - 20978, 770429460 + 10108, (int) key);
        if (sessionKey == null) {
          break;
        }
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 19:
      case 20:
      case 21:
        if (sessionKey == null) {
          break;
        }
      case 18:
        args[2] = decodeString(770429460 - 20977, -770429460 - 8107, (int) key);
    }
    // For example index 20 without a session key yields two arguments and an
    // IllegalStateException. Index 1 yields three and an IllegalArgumentException.
    String message = String.format(format, args);
    throw returnCheck ? new IllegalStateException(message) : new IllegalArgumentException(message);
  }

  /**
   * Returns the pool entry for the slot derived from id and key, decoding it once and caching the
   * interned result. Later calls with any id and key that map to the same slot get the cached
   * string, whatever their seed.
   */
  private static String decodeString(int id, int seed, int key) {
    // Only the low 16 bits select the slot. The result must fall within the 24-entry pool, or the
    // array access throws.
    int slot = (id ^ key ^ 0x22a8) & 0xffff;
    if (decodedCache[slot] == null) {
      char[] chars = strings[slot].toCharArray();
      int shift;
      // The low byte of the entry's first character selects a shift of 0 to 255 from the table.
      switch (chars[0] & 0xff) {
        case 0: shift = 62; break;
        case 1: shift = 57; break;
        case 2: shift = 216; break;
        case 3: shift = 79; break;
        case 4: shift = 88; break;
        case 5: shift = 119; break;
        case 6: shift = 135; break;
        case 7: shift = 151; break;
        case 8: shift = 145; break;
        case 9: shift = 226; break;
        case 10: shift = 246; break;
        case 11: shift = 63; break;
        case 12: shift = 202; break;
        case 13: shift = 45; break;
        case 14: shift = 127; break;
        case 15: shift = 131; break;
        case 16: shift = 69; break;
        case 17: shift = 193; break;
        case 18: shift = 236; break;
        case 19: shift = 107; break;
        case 20: shift = 134; break;
        case 21: shift = 191; break;
        case 22: shift = 87; break;
        case 23: shift = 201; break;
        case 24: shift = 198; break;
        case 25: shift = 174; break;
        case 26: shift = 190; break;
        case 27: shift = 30; break;
        case 28: shift = 91; break;
        case 29: shift = 117; break;
        case 30: shift = 184; break;
        case 31: shift = 84; break;
        case 32: shift = 185; break;
        case 33: shift = 89; break;
        case 34: shift = 192; break;
        case 35: shift = 176; break;
        case 36: shift = 157; break;
        case 37: shift = 59; break;
        case 38: shift = 245; break;
        case 39: shift = 150; break;
        case 40: shift = 209; break;
        case 41: shift = 11; break;
        case 42: shift = 163; break;
        case 43: shift = 22; break;
        case 44: shift = 40; break;
        case 45: shift = 137; break;
        case 46: shift = 179; break;
        case 47: shift = 222; break;
        case 48: shift = 206; break;
        case 49: shift = 225; break;
        case 50: shift = 233; break;
        case 51: shift = 60; break;
        case 52: shift = 51; break;
        case 53: shift = 175; break;
        case 54: shift = 249; break;
        case 55: shift = 8; break;
        case 56: shift = 104; break;
        case 57: shift = 46; break;
        case 58: shift = 130; break;
        case 59: shift = 167; break;
        case 60: shift = 215; break;
        case 61: shift = 58; break;
        case 62: shift = 64; break;
        case 63: shift = 171; break;
        case 64: shift = 21; break;
        case 65: shift = 210; break;
        case 66: shift = 16; break;
        case 67: shift = 149; break;
        case 68: shift = 153; break;
        case 69: shift = 6; break;
        case 70: shift = 217; break;
        case 71: shift = 239; break;
        case 72: shift = 18; break;
        case 73: shift = 228; break;
        case 74: shift = 129; break;
        case 75: shift = 200; break;
        case 76: shift = 205; break;
        case 77: shift = 74; break;
        case 78: shift = 73; break;
        case 79: shift = 44; break;
        case 80: shift = 93; break;
        case 81: shift = 219; break;
        case 82: shift = 20; break;
        case 83: shift = 143; break;
        case 84: shift = 1; break;
        case 85: shift = 96; break;
        case 86: shift = 162; break;
        case 87: shift = 165; break;
        case 88: shift = 67; break;
        case 89: shift = 78; break;
        case 90: shift = 122; break;
        case 91: shift = 241; break;
        case 92: shift = 110; break;
        case 93: shift = 26; break;
        case 94: shift = 238; break;
        case 95: shift = 230; break;
        case 96: shift = 214; break;
        case 97: shift = 147; break;
        case 98: shift = 138; break;
        case 99: shift = 124; break;
        case 100: shift = 195; break;
        case 101: shift = 50; break;
        case 102: shift = 121; break;
        case 103: shift = 178; break;
        case 104: shift = 164; break;
        case 105: shift = 160; break;
        case 106: shift = 142; break;
        case 107: shift = 248; break;
        case 108: shift = 169; break;
        case 109: shift = 97; break;
        case 110: shift = 70; break;
        case 111: shift = 53; break;
        case 112: shift = 98; break;
        case 113: shift = 0; break;
        case 114: shift = 38; break;
        case 115: shift = 2; break;
        case 116: shift = 247; break;
        case 117: shift = 35; break;
        case 118: shift = 52; break;
        case 119: shift = 94; break;
        case 120: shift = 203; break;
        case 121: shift = 33; break;
        case 122: shift = 244; break;
        case 123: shift = 24; break;
        case 124: shift = 86; break;
        case 125: shift = 37; break;
        case 126: shift = 103; break;
        case 127: shift = 155; break;
        case 128: shift = 243; break;
        case 129: shift = 177; break;
        case 130: shift = 49; break;
        case 131: shift = 125; break;
        case 132: shift = 204; break;
        case 133: shift = 133; break;
        case 134: shift = 232; break;
        case 135: shift = 218; break;
        case 136: shift = 168; break;
        case 137: shift = 186; break;
        case 138: shift = 31; break;
        case 139: shift = 172; break;
        case 140: shift = 253; break;
        case 141: shift = 211; break;
        case 142: shift = 128; break;
        case 143: shift = 235; break;
        case 144: shift = 207; break;
        case 145: shift = 95; break;
        case 146: shift = 5; break;
        case 147: shift = 146; break;
        case 148: shift = 83; break;
        case 149: shift = 136; break;
        case 150: shift = 36; break;
        case 151: shift = 92; break;
        case 152: shift = 112; break;
        case 153: shift = 82; break;
        case 154: shift = 123; break;
        case 155: shift = 223; break;
        case 156: shift = 65; break;
        case 157: shift = 99; break;
        case 158: shift = 9; break;
        case 159: shift = 170; break;
        case 160: shift = 194; break;
        case 161: shift = 42; break;
        case 162: shift = 196; break;
        case 163: shift = 61; break;
        case 164: shift = 189; break;
        case 165: shift = 68; break;
        case 166: shift = 115; break;
        case 167: shift = 109; break;
        case 168: shift = 81; break;
        case 169: shift = 252; break;
        case 170: shift = 47; break;
        case 171: shift = 102; break;
        case 172: shift = 159; break;
        case 173: shift = 208; break;
        case 174: shift = 77; break;
        case 175: shift = 181; break;
        case 176: shift = 34; break;
        case 177: shift = 111; break;
        case 178: shift = 166; break;
        case 179: shift = 101; break;
        case 180: shift = 100; break;
        case 181: shift = 54; break;
        case 182: shift = 251; break;
        case 183: shift = 220; break;
        case 184: shift = 108; break;
        case 185: shift = 141; break;
        case 186: shift = 148; break;
        case 187: shift = 240; break;
        case 188: shift = 120; break;
        case 189: shift = 13; break;
        case 190: shift = 23; break;
        case 191: shift = 10; break;
        case 192: shift = 152; break;
        case 193: shift = 158; break;
        case 194: shift = 173; break;
        case 195: shift = 15; break;
        case 196: shift = 43; break;
        case 197: shift = 80; break;
        case 198: shift = 66; break;
        case 199: shift = 242; break;
        case 200: shift = 27; break;
        case 201: shift = 224; break;
        case 202: shift = 28; break;
        case 203: shift = 227; break;
        case 204: shift = 106; break;
        case 205: shift = 32; break;
        case 206: shift = 197; break;
        case 207: shift = 118; break;
        case 208: shift = 85; break;
        case 209: shift = 39; break;
        case 210: shift = 188; break;
        case 211: shift = 116; break;
        case 212: shift = 250; break;
        case 213: shift = 114; break;
        case 214: shift = 183; break;
        case 215: shift = 17; break;
        case 216: shift = 126; break;
        case 217: shift = 41; break;
        case 218: shift = 19; break;
        case 219: shift = 25; break;
        case 220: shift = 161; break;
        case 221: shift = 90; break;
        case 222: shift = 4; break;
        case 223: shift = 7; break;
        case 224: shift = 132; break;
        case 225: shift = 76; break;
        case 226: shift = 14; break;
        case 227: shift = 154; break;
        case 228: shift = 221; break;
        case 229: shift = 140; break;
        case 230: shift = 180; break;
        case 231: shift = 212; break;
        case 232: shift = 75; break;
        case 233: shift = 12; break;
        case 234: shift = 254; break;
        case 235: shift = 105; break;
        case 236: shift = 229; break;
        case 237: shift = 113; break;
        case 238: shift = 29; break;
        case 239: shift = 55; break;
        case 240: shift = 48; break;
        case 241: shift = 255; break;
        case 242: shift = 231; break;
        case 243: shift = 187; break;
        case 244: shift = 144; break;
        case 245: shift = 213; break;
        case 246: shift = 3; break;
        case 247: shift = 72; break;
        case 248: shift = 199; break;
        case 249: shift = 234; break;
        case 250: shift = 156; break;
        case 251: shift = 71; break;
        case 252: shift = 56; break;
        case 253: shift = 237; break;
        case 254: shift = 139; break;
        default: shift = 182; break;
      }
      // Seed and key are combined once. Its low byte starts the even-position key and its second
      // byte starts the odd-position key.
      int mixed = seed ^ key;
      // Subtracting the shift is wrapped back into 0 to 255. For example a low byte of 10 with a
      // shift of 62 gives -52, which becomes 204.
      int evenKey = (mixed & 0xff) - shift;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((mixed & 0xffff) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions use separate rolling keys fed by the decoded characters
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          // Rotates the 8-bit key right by 3 and mixes in the character just decoded, so each
          // character's key depends on every earlier character at the same parity.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      // Stores the decoded text so this slot is never decoded again. The first character is
      // decoded along with the rest and stays in the result.
      decodedCache[slot] = new String(chars).intern();
    }
    return decodedCache[slot];
  }

  /**
   * T is inferred as RuntimeException at each call site, so checked exceptions escape without
   * being declared. The RuntimeException return type lets callers write throw sneakyThrow(t),
   * which tells the compiler that path ends.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original Throwable is thrown unchanged and no
    // ClassCastException occurs.
    throw (T) thrown;
  }
}
