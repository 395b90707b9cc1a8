/*
 * Builds the external link entries for a links panel and reloads its item groups, reaching most
 * collaborator fields and methods through FieldLookup, which resolves a member from a numeric id
 * plus a long key. The constructor packs its char, short and int arguments into one long key,
 * stores a new RemoteSession in a field of this panel, then reflectively invokes a member of this
 * with a derived key. setupLinks adds two or three LinkItem entries whose URLs come from the
 * session's link mapped through DialogOwner::linkUrl or DialogOwner::alternateLinkUrl. reloadItems
 * picks an item list, pushes flag and value state, then, under a lock on the panel's
 * ActionContext, asks a loader for a future and registers a callback that records either a result
 * built from the Asset or an error value. Label strings come from decodeString, which reads a
 * 12-entry table filled once by the static initializer and caches each decoded entry.
 */
package com.intellij.ide.about.dialog;

import com.intellij.icons.AllIcons;
import com.intellij.ide.session.Descriptor;
import com.intellij.ide.dialogs.ActionContext;
import com.intellij.ide.dialogs.CardOwner;
import com.intellij.ide.dialogs.DialogOwner;
import com.intellij.ide.dialogs.RemoteSession;
import com.intellij.ide.gdpr.dialog.ActionState;
import com.intellij.jba.model.Asset;
import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Every reflective call in this class follows one pattern: build the argument array with
 * FieldLookup.args, resolve the Method or Field by id and key, invoke it, and unwrap
 * InvocationTargetException so that the callee's own exception propagates rather than the
 * reflection wrapper.
 */
public final class ExternalLinksPanel extends AbstractLinksPanel implements LinksPanelListener {
  @NotNull
  private final Executor executor;
  /**
   * Non-final and never written by name in this class; any write to a session field happens
   * through the reflective field set in the constructor.
   */
  @NotNull
  private RemoteSession model;

  /**
   * Holds the 12 chunks produced by unpackStrings; decodeString indexes into it and decodes one
   * entry on demand.
   */
  private static final String[] encodedStrings;
  /**
   * Cache parallel to encodedStrings: an entry stays null until decodeString decodes that index
   * for the first time, and afterwards that cached string is returned unchanged.
   */
  private static final String[] decodedStrings;

  // Unpacks the two encoded string blocks into the lookup table used by decodeString.
  static {
    String[] strings = new String[12];
    // The first block fills the table from index 0 and returns how many entries it wrote, so the
    // second call appends right after them instead of overwriting; both blocks together must fill
    // exactly the 12 slots.
    int count = unpackStrings("", '\u0019', 37, strings, 0);
    unpackStrings("", '\u0018', 39, strings, count);
    encodedStrings = strings;
    decodedStrings = new String[12];
  }

  public ExternalLinksPanel(@NotNull Descriptor componentDescriptor,
                            @NotNull ActionContext actionContext,
                            @NotNull ActionState actionState,
                            char caretChar,
                            @NotNull Executor executor,
                            short componentCount,
                            @NotNull CardOwner owner,
                            int elementIndex) {
    // The superclass receives the same packed key XORed with a constant. In the packing, the char
    // fills bits 48 to 63, the short is shifted left 48 to drop its sign-extension bits and then
    // unsigned-shifted right 16 into bits 32 to 47, and the int is zero-extended into bits 0 to
    // 31; for example 1, 2, 3 pack to 0x0001000200000003, and a short of -1 becomes
    // 0x0000FFFF00000000 rather than setting every high bit.
    super(componentDescriptor, actionContext, actionState, ((long) caretChar << 48 | (long) componentCount << 48 >>> 16 | (long) elementIndex << 32 >>> 32) ^ 0x37c90e4dc1e7L, owner);
    // The three key parts are packed into one long key.
    long key = (long) caretChar << 48 | (long) componentCount << 48 >>> 16 | (long) elementIndex << 32 >>> 32;
    // Each reflective step gets its own key, derived by XORing the packed key with a fixed
    // constant, so one packed value yields every key this constructor needs.
    long sessionKey = key ^ 0x8726e5482a9L;
    long initKey = key ^ 0x6c59ba13abaaL;
    try {
      // Assigned before any reflective call runs, so members invoked on this partly built instance
      // already see the executor.
      this.executor = executor;
      RemoteSession session = new RemoteSession(actionState, sessionKey, actionContext, componentDescriptor);
      // Creates the session from the same descriptor, context and state passed to the superclass,
      // then stores it into a field of this panel chosen by id and key rather than by a direct
      // assignment.
      FieldLookup.field(-2677894162355404978L, key).set(this, session);
      Object[] args = FieldLookup.args(initKey);
      Method method = FieldLookup.method(-2677686158378671775L, key);
      try {
        // Invokes a one-argument member of this with initKey; any exception it throws reaches the
        // outer catch once unwrapped below.
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        // Rethrowing the target exception keeps the original type and message; without this step
        // callers would see only InvocationTargetException.
        throw e.getTargetException();
      }
    } catch (Throwable e) {
      // The constructor declares no checked exceptions, so rethrowUnchecked lets checked ones such
      // as IllegalAccessException pass through without being wrapped.
      throw rethrowUnchecked(e);
    }
  }

  /**
   * Expects a key built the same way as in the constructor; every sub-key and every member lookup
   * below depends on it, so a different key resolves different members or none.
   */
  private void setupLinks(long key) {
    try {
      long setKey = key ^ 0x7aa8aee9a41bL;
      long linksKey = key ^ 0x5a46c5dffebfL;
      long messageKey = key ^ 0x3a33a0fd8f1dL;
      long itemKey = key ^ 0x64ff0e67b30cL;
      long checkKey = key ^ 0x20c4e34648f3L;
      // Members are resolved reflectively by id and key.
      Object[] args = FieldLookup.args(FieldLookup.field(8143330929551067824L, key).get(null), setKey, Boolean.valueOf(false));
      Method method = FieldLookup.method(8350167915317368313L, key);
      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Reads the session field of this panel, then asks it for a link object using linksKey.
      Object session = FieldLookup.field(8131554858192707860L, key).get(this);
      args = FieldLookup.args(linksKey);
      method = FieldLookup.method(8143238347807111957L, key);
      Object link;
      try {
        link = method.invoke(session, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(link);
      method = FieldLookup.method(8299129094082591957L, key);
      Object optional;
      try {
        // A static member wraps the link object; the wrapper then gets the DialogOwner::linkUrl
        // function and, in a final call, an empty string argument, and that last call's result is
        // used as the URL.
        optional = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args((Function<DialogOwner, String>) DialogOwner::linkUrl);
      method = FieldLookup.method(8299031221610172658L, key);
      Object mapped;
      try {
        mapped = method.invoke(optional, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args("");
      method = FieldLookup.method(8092100232111007426L, key);
      Object url;
      try {
        url = method.invoke(mapped, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // This URL is computed once and shared by both of the first two items; only the third item
      // gets its own URL.
      String str = (String) url;
      // Read once and reused as the flag that controls the checks block further down.
      String marker = ResourceStrings.marker();
      Object firstTarget = FieldLookup.field(8143470835717064532L, key).get(null);
      // The label text comes from a static member called with a decoded string, messageKey and an
      // empty varargs array; the decodeString id and seed are fixed, but the salt is the low 32
      // bits of the key, so the table index depends on the key.
      args = FieldLookup.args(decodeString(535683090 - 16473, -535683090 - -6956, (int) key), messageKey, new Object[0]);
      method = FieldLookup.method(8351115106956217220L, key);
      String firstText;
      try {
        firstText = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Adds the first item through the same three-argument member used above: static target,
      // setKey, and a LinkItem built from the label, the external-link arrow icon, itemKey and the
      // shared URL.
      args = FieldLookup.args(firstTarget, setKey, new LinkItem(firstText, AllIcons.Ide.External_link_arrow, itemKey, str));
      method = FieldLookup.method(8350167915317368313L, key);
      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object secondTarget = FieldLookup.field(8143399313469984052L, key).get(null);
      // A different id and seed pair from the first label, so decodeString may select a different
      // table entry.
      args = FieldLookup.args(decodeString(535683090 - 16474, -535683090 - -14046, (int) key), messageKey, new Object[0]);
      method = FieldLookup.method(8351115106956217220L, key);
      String secondText;
      try {
        secondText = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(secondTarget, setKey, new LinkItem(secondText, AllIcons.Ide.External_link_arrow, itemKey, str));
      method = FieldLookup.method(8350167915317368313L, key);
      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Labeled block: break checks jumps straight to adding the third item, skipping both the
      // check and the later call that passes true.
      checks:
      {
        try {
          // Passes false for one static target and null for another before the check is made.
          args = FieldLookup.args(FieldLookup.field(8143600501147275266L, key).get(null), setKey, Boolean.valueOf(false));
          method = FieldLookup.method(8350167915317368313L, key);
          try {
            method.invoke(this, args);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          args = FieldLookup.args(FieldLookup.field(8143526409887511508L, key).get(null), setKey, null);
          method = FieldLookup.method(8350167915317368313L, key);
          try {
            method.invoke(this, args);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          Object enabled = marker;
          // With a positive key, a non-null marker leaves the block at once, and a null marker
          // lets the static check member called with checkKey decide; with a key of zero or less
          // the marker itself is used as the value.
          if (key > 0L) {
            if (enabled != null) {
              break checks;
            }
            args = FieldLookup.args(checkKey);
            method = FieldLookup.method(8342619516785254018L, key);
            try {
              enabled = method.invoke(null, args);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          // A false result ends setupLinks here, so the third item is added only when the check
          // passes or the block was left early.
          if (!(Boolean) enabled) {
            return;
          }
        } catch (IllegalArgumentException e) {
          // passThrough returns its argument unchanged, so the IllegalArgumentException is
          // rethrown as it was caught.
          throw passThrough(e);
        }
        try {
          // Reached only when the check passes: sets the same static target that was given false
          // above, this time to true.
          args = FieldLookup.args(FieldLookup.field(8143600501147275266L, key).get(null), setKey, Boolean.valueOf(true));
          method = FieldLookup.method(8350167915317368313L, key);
          try {
            method.invoke(this, args);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        } catch (IllegalArgumentException e) {
          throw passThrough(e);
        }
      }
      // The third item reads its target and label the same way, but its label uses yet another id
      // and seed pair.
      Object thirdTarget = FieldLookup.field(8143526409887511508L, key).get(null);
      args = FieldLookup.args(decodeString(535683090 - 16471, -535683090 - 933, (int) key), messageKey, new Object[0]);
      method = FieldLookup.method(8351115106956217220L, key);
      String thirdText;
      try {
        thirdText = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Icon icon = AllIcons.Ide.External_link_arrow;
      // Reads the session again and repeats the link chain, this time mapping through
      // DialogOwner::alternateLinkUrl, so this item can carry a different URL from the first two.
      session = FieldLookup.field(8131554858192707860L, key).get(this);
      args = FieldLookup.args(linksKey);
      method = FieldLookup.method(8143238347807111957L, key);
      try {
        link = method.invoke(session, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(link);
      method = FieldLookup.method(8299129094082591957L, key);
      try {
        optional = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args((Function<DialogOwner, String>) DialogOwner::alternateLinkUrl);
      method = FieldLookup.method(8299031221610172658L, key);
      try {
        mapped = method.invoke(optional, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args("");
      method = FieldLookup.method(8092100232111007426L, key);
      try {
        url = method.invoke(mapped, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Uses the icon held in the local variable, which is the same external-link arrow as on the
      // other items.
      args = FieldLookup.args(thirdTarget, setKey, new LinkItem(thirdText, icon, itemKey, (String) url));
      method = FieldLookup.method(8350167915317368313L, key);
      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable e) {
      throw rethrowUnchecked(e);
    }
  }

  @Override
  public void reloadItems() {
    try {
      // Unlike setupLinks, this method uses a fixed key, and all sub-keys below are XORs of that
      // constant.
      long key = 17623542232607L;
      long flagKey = key ^ 0xce6df31fe77L;
      long stateKey = key ^ 0x5b3b3b8fcc1aL;
      long valueKey = key ^ 0x1d280202a0b8L;
      long groupsKey = key ^ 0x229f6799b9bcL;
      List items;
      // A member of this, given flagKey and a static field value, returns a Boolean that chooses
      // where the item list comes from.
      Object[] args = FieldLookup.args(flagKey, FieldLookup.field(8476209722725027347L, key).get(null));
      Method method = FieldLookup.method(8618807810572761829L, key);
      Object enabled;
      try {
        enabled = method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if ((Boolean) enabled) {
        // When the flag is true, the list comes from a static member given a decoded string; when
        // it is false, a no-argument static member supplies it.
        args = FieldLookup.args(decodeString(-1291432710 - -19999, -1291432710 - -(char) -28296, (int) key));
        method = FieldLookup.method(8604666259211339480L, key);
        try {
          items = (List) method.invoke(null, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      } else {
        args = FieldLookup.noArgs();
        method = FieldLookup.method(8619584430491413721L, key);
        try {
          items = (List) method.invoke(null, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      List groups = items;
      // A second flag, read with the same member and key but a different static field, is passed
      // as a Boolean to a static member together with stateKey.
      args = FieldLookup.args(flagKey, FieldLookup.field(8475921846078313633L, key).get(null));
      method = FieldLookup.method(8618807810572761829L, key);
      Object flag;
      try {
        flag = method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(stateKey, (Boolean) flag);
      method = FieldLookup.method(8614229468169647232L, key);
      try {
        method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Fetches a value from a no-argument static member and stores it into a static target
      // through a member of this keyed by valueKey, before the load starts.
      Object target = FieldLookup.field(8393415633136873700L, key).get(null);
      args = FieldLookup.noArgs();
      method = FieldLookup.method(8391249660601323905L, key);
      Object value;
      try {
        value = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(target, valueKey, value);
      method = FieldLookup.method(8593614635870982490L, key);
      try {
        method.invoke(this, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Locks on the ActionContext held in a field of this panel, so the loader call and the
      // callback registration happen as one step with respect to other code that holds the same
      // lock.
      synchronized ((ActionContext) FieldLookup.field(8393145715203155383L, key).get(this)) {
        Object loader = FieldLookup.field(8493576329026736199L, key).get(this);
        args = FieldLookup.args(groupsKey, groups);
        method = FieldLookup.method(8493620311928215629L, key);
        Object future;
        try {
          // The loader field's member receives groupsKey and the chosen list and returns the
          // future that the callback is attached to.
          future = method.invoke(loader, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // Inside the lambda, this still refers to the panel, so callback members are invoked on
        // the panel itself. The lambda is passed together with another field of this panel to a
        // member of the future.
        args = FieldLookup.args((BiConsumer<Asset, Throwable>) (asset, error) -> {
            try {
              long callbackKey = 44582596220309L;
              long setKey = callbackKey ^ 0x777fc20457b1L;
              long resultKey = callbackKey ^ 0x25a37f344332L;
              long successKey = callbackKey ^ 0x21f0c46f24ecL;
              // The success key is split as the constructor packs its arguments: the top 16 bits,
              // bits 32 to 47, and the low 32 bits; for 0x0001000200000003 this gives 1, 2 and 3.
              int successHigh = (int) (successKey >>> 48);
              int successMiddle = (int) (successKey << 16 >>> 48);
              int successLow = (int) (successKey << 32 >>> 32);
              // The failure key is split the same way, so its parts can be passed as the char,
              // short and int arguments expected below.
              long failureKey = callbackKey ^ 0x3412b56b058cL;
              int failureHigh = (int) (failureKey >>> 48);
              int failureMiddle = (int) (failureKey << 16 >>> 48);
              int failureLow = (int) (failureKey << 32 >>> 32);
              String marker = ResourceStrings.marker();
              Object[] callbackArgs;
              Method callbackMethod;
              // With a null marker and no error, the success path runs and returns; with a null
              // marker and an error, a result built from null is stored and the error path then
              // runs; with a non-null marker, only the error path runs.
              if (marker == null) {
                if (error == null) {
                  // Success path: first calls a member of this with a static field and setKey,
                  // then turns the asset into a result through a static member.
                  callbackArgs = FieldLookup.args(FieldLookup.field(-7501492717801751622L, callbackKey).get(null), setKey);
                  callbackMethod = FieldLookup.method(-7495252812581756222L, callbackKey);
                  try {
                    callbackMethod.invoke(this, callbackArgs);
                  } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  Object resultTarget = FieldLookup.field(-7498106870425218194L, callbackKey).get(null);
                  callbackArgs = FieldLookup.args(asset);
                  callbackMethod = FieldLookup.method(-7498350572374570024L, callbackKey);
                  Object result;
                  try {
                    result = callbackMethod.invoke(null, callbackArgs);
                  } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  // Stores the result into its static target through a member of this keyed by
                  // resultKey; the null and error paths use the same member and key.
                  callbackArgs = FieldLookup.args(resultTarget, resultKey, result);
                  callbackMethod = FieldLookup.method(-7725750950328601904L, callbackKey);
                  try {
                    callbackMethod.invoke(this, callbackArgs);
                  } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  // Passes the split success key back as char, short and int, with a static field
                  // value and a null, to a member of this; this mirrors the constructor's argument
                  // order of char, then object, then short, then object, then int.
                  callbackArgs = FieldLookup.args((char) successHigh,
                      FieldLookup.field(-7494487539014459718L, callbackKey).get(null), (short) successMiddle, null, successLow);
                  callbackMethod = FieldLookup.method(-7495626644956348219L, callbackKey);
                  try {
                    callbackMethod.invoke(this, callbackArgs);
                  } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  // The marker is still null here, so the success path always returns before the
                  // code that handles errors.
                  if (marker == null) {
                    return;
                  }
                }
                Object resultTarget = FieldLookup.field(-7498106870425218194L, callbackKey).get(null);
                // A result built from a null asset is stored first, so the result slot is cleared
                // before the error value is recorded.
                callbackArgs = FieldLookup.args(null);
                callbackMethod = FieldLookup.method(-7498350572374570024L, callbackKey);
                Object result;
                try {
                  result = callbackMethod.invoke(null, callbackArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                callbackArgs = FieldLookup.args(resultTarget, resultKey, result);
                callbackMethod = FieldLookup.method(-7725750950328601904L, callbackKey);
                try {
                  callbackMethod.invoke(this, callbackArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
              }
              Object errorTarget = FieldLookup.field(-7494487539014459718L, callbackKey).get(null);
              // A static member builds an error value from the split failure key and the
              // throwable; that value is then stored through the same store member used for
              // results.
              callbackArgs = FieldLookup.args((char) failureHigh, (short) failureMiddle, failureLow, error);
              callbackMethod = FieldLookup.method(-7495135850523618987L, callbackKey);
              Object errorValue;
              try {
                errorValue = callbackMethod.invoke(null, callbackArgs);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              callbackArgs = FieldLookup.args(errorTarget, resultKey, errorValue);
              callbackMethod = FieldLookup.method(-7725750950328601904L, callbackKey);
              try {
                callbackMethod.invoke(this, callbackArgs);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
            } catch (Throwable e) {
              // BiConsumer.accept declares no checked exceptions, so anything thrown by reflection
              // is rethrown unchanged through rethrowUnchecked.
              throw rethrowUnchecked(e);
            }
          },
          FieldLookup.field(8493674081525937415L, key).get(this));
        method = FieldLookup.method(8390828382882344570L, key);
        try {
          method.invoke(future, args);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
    } catch (Throwable e) {
      throw rethrowUnchecked(e);
    }
  }

  /**
   * Returns its argument unchanged, so throw passThrough(e) rethrows the caught exception as it
   * is, through a method call.
   */
  private static IllegalArgumentException passThrough(IllegalArgumentException t) {
    return t;
  }

  // Decodes one packed block: each chunk is prefixed by its length and masked with the block key.
  private static int unpackStrings(String packed, int chunkLength, int xorKey, String[] target, int count) {
    // The first chunk's length comes from the chunkLength parameter; each later chunk's length is
    // the single char read just before it.
    int offset = 0;
    while (true) {
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int position = 0;
      do {
        int mask;
        // The mask cycles through seven values by position, and each char is XORed with xorKey ^
        // mask; with xorKey 37, position 0 uses 37 ^ 33 = 4 and position 8 wraps to mask 62.
        switch (position % 7) {
          case 0:
            mask = 33;
            break;
          case 1:
            mask = 62;
            break;
          case 2:
            mask = 4;
            break;
          case 3:
            mask = 52;
            break;
          case 4:
            mask = 87;
            break;
          case 5:
            mask = 44;
            break;
          default:
            mask = 78;
            break;
        }
        chars[position] ^= xorKey ^ mask;
      } while (++position < chars.length);
      // Each decoded chunk is interned and written to the next free slot; count grows by one per
      // chunk and is returned so the next block knows where to continue.
      target[count++] = new String(chars).intern();
      offset += chunkLength;
      // Stops once the offset reaches the end of the packed text; otherwise the char at the offset
      // is taken as the next chunk's length and skipped.
      if (offset >= packed.length()) {
        return count;
      }
      chunkLength = packed.charAt(offset);
      offset++;
    }
  }

  private static String decodeString(int id, int seed, int salt) {
    // The index is built from the low 16 bits of id XOR salt XOR a constant, and it must fall
    // between 0 and 11 because both tables hold 12 entries.
    int index = (id ^ salt ^ 0xffffed05) & 0xffff;
    // Decoding happens only on the first request for an index; later calls return the cached
    // string and ignore seed and salt.
    if (decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      int shift;
      // The first char's low byte selects a shift value from a 256-entry table, and the default
      // branch covers 255.
      switch (chars[0] & 0xff) {
        case 0:
          shift = 164;
          break;
        case 1:
          shift = 15;
          break;
        case 2:
          shift = 56;
          break;
        case 3:
          shift = 13;
          break;
        case 4:
          shift = 82;
          break;
        case 5:
          shift = 142;
          break;
        case 6:
          shift = 152;
          break;
        case 7:
          shift = 243;
          break;
        case 8:
          shift = 237;
          break;
        case 9:
          shift = 22;
          break;
        case 10:
          shift = 235;
          break;
        case 11:
          shift = 12;
          break;
        case 12:
          shift = 224;
          break;
        case 13:
          shift = 16;
          break;
        case 14:
          shift = 91;
          break;
        case 15:
          shift = 120;
          break;
        case 16:
          shift = 208;
          break;
        case 17:
          shift = 242;
          break;
        case 18:
          shift = 76;
          break;
        case 19:
          shift = 162;
          break;
        case 20:
          shift = 143;
          break;
        case 21:
          shift = 217;
          break;
        case 22:
          shift = 195;
          break;
        case 23:
          shift = 89;
          break;
        case 24:
          shift = 211;
          break;
        case 25:
          shift = 255;
          break;
        case 26:
          shift = 9;
          break;
        case 27:
          shift = 8;
          break;
        case 28:
          shift = 115;
          break;
        case 29:
          shift = 178;
          break;
        case 30:
          shift = 247;
          break;
        case 31:
          shift = 250;
          break;
        case 32:
          shift = 160;
          break;
        case 33:
          shift = 98;
          break;
        case 34:
          shift = 70;
          break;
        case 35:
          shift = 226;
          break;
        case 36:
          shift = 206;
          break;
        case 37:
          shift = 84;
          break;
        case 38:
          shift = 192;
          break;
        case 39:
          shift = 35;
          break;
        case 40:
          shift = 151;
          break;
        case 41:
          shift = 29;
          break;
        case 42:
          shift = 153;
          break;
        case 43:
          shift = 110;
          break;
        case 44:
          shift = 44;
          break;
        case 45:
          shift = 209;
          break;
        case 46:
          shift = 254;
          break;
        case 47:
          shift = 131;
          break;
        case 48:
          shift = 184;
          break;
        case 49:
          shift = 163;
          break;
        case 50:
          shift = 31;
          break;
        case 51:
          shift = 119;
          break;
        case 52:
          shift = 203;
          break;
        case 53:
          shift = 63;
          break;
        case 54:
          shift = 33;
          break;
        case 55:
          shift = 71;
          break;
        case 56:
          shift = 148;
          break;
        case 57:
          shift = 168;
          break;
        case 58:
          shift = 65;
          break;
        case 59:
          shift = 34;
          break;
        case 60:
          shift = 174;
          break;
        case 61:
          shift = 172;
          break;
        case 62:
          shift = 1;
          break;
        case 63:
          shift = 138;
          break;
        case 64:
          shift = 106;
          break;
        case 65:
          shift = 156;
          break;
        case 66:
          shift = 165;
          break;
        case 67:
          shift = 133;
          break;
        case 68:
          shift = 11;
          break;
        case 69:
          shift = 232;
          break;
        case 70:
          shift = 99;
          break;
        case 71:
          shift = 213;
          break;
        case 72:
          shift = 20;
          break;
        case 73:
          shift = 180;
          break;
        case 74:
          shift = 157;
          break;
        case 75:
          shift = 127;
          break;
        case 76:
          shift = 73;
          break;
        case 77:
          shift = 69;
          break;
        case 78:
          shift = 246;
          break;
        case 79:
          shift = 52;
          break;
        case 80:
          shift = 0;
          break;
        case 81:
          shift = 66;
          break;
        case 82:
          shift = 104;
          break;
        case 83:
          shift = 53;
          break;
        case 84:
          shift = 23;
          break;
        case 85:
          shift = 173;
          break;
        case 86:
          shift = 218;
          break;
        case 87:
          shift = 210;
          break;
        case 88:
          shift = 129;
          break;
        case 89:
          shift = 3;
          break;
        case 90:
          shift = 241;
          break;
        case 91:
          shift = 87;
          break;
        case 92:
          shift = 37;
          break;
        case 93:
          shift = 194;
          break;
        case 94:
          shift = 187;
          break;
        case 95:
          shift = 42;
          break;
        case 96:
          shift = 175;
          break;
        case 97:
          shift = 128;
          break;
        case 98:
          shift = 170;
          break;
        case 99:
          shift = 222;
          break;
        case 100:
          shift = 223;
          break;
        case 101:
          shift = 177;
          break;
        case 102:
          shift = 26;
          break;
        case 103:
          shift = 46;
          break;
        case 104:
          shift = 251;
          break;
        case 105:
          shift = 25;
          break;
        case 106:
          shift = 113;
          break;
        case 107:
          shift = 80;
          break;
        case 108:
          shift = 121;
          break;
        case 109:
          shift = 24;
          break;
        case 110:
          shift = 7;
          break;
        case 111:
          shift = 112;
          break;
        case 112:
          shift = 233;
          break;
        case 113:
          shift = 169;
          break;
        case 114:
          shift = 230;
          break;
        case 115:
          shift = 100;
          break;
        case 116:
          shift = 88;
          break;
        case 117:
          shift = 145;
          break;
        case 118:
          shift = 93;
          break;
        case 119:
          shift = 39;
          break;
        case 120:
          shift = 21;
          break;
        case 121:
          shift = 51;
          break;
        case 122:
          shift = 107;
          break;
        case 123:
          shift = 216;
          break;
        case 124:
          shift = 111;
          break;
        case 125:
          shift = 48;
          break;
        case 126:
          shift = 155;
          break;
        case 127:
          shift = 189;
          break;
        case 128:
          shift = 176;
          break;
        case 129:
          shift = 40;
          break;
        case 130:
          shift = 109;
          break;
        case 131:
          shift = 220;
          break;
        case 132:
          shift = 14;
          break;
        case 133:
          shift = 202;
          break;
        case 134:
          shift = 236;
          break;
        case 135:
          shift = 219;
          break;
        case 136:
          shift = 62;
          break;
        case 137:
          shift = 114;
          break;
        case 138:
          shift = 244;
          break;
        case 139:
          shift = 79;
          break;
        case 140:
          shift = 90;
          break;
        case 141:
          shift = 214;
          break;
        case 142:
          shift = 199;
          break;
        case 143:
          shift = 126;
          break;
        case 144:
          shift = 212;
          break;
        case 145:
          shift = 116;
          break;
        case 146:
          shift = 229;
          break;
        case 147:
          shift = 147;
          break;
        case 148:
          shift = 64;
          break;
        case 149:
          shift = 30;
          break;
        case 150:
          shift = 43;
          break;
        case 151:
          shift = 95;
          break;
        case 152:
          shift = 191;
          break;
        case 153:
          shift = 201;
          break;
        case 154:
          shift = 81;
          break;
        case 155:
          shift = 72;
          break;
        case 156:
          shift = 49;
          break;
        case 157:
          shift = 240;
          break;
        case 158:
          shift = 4;
          break;
        case 159:
          shift = 102;
          break;
        case 160:
          shift = 32;
          break;
        case 161:
          shift = 171;
          break;
        case 162:
          shift = 41;
          break;
        case 163:
          shift = 205;
          break;
        case 164:
          shift = 197;
          break;
        case 165:
          shift = 179;
          break;
        case 166:
          shift = 54;
          break;
        case 167:
          shift = 18;
          break;
        case 168:
          shift = 85;
          break;
        case 169:
          shift = 101;
          break;
        case 170:
          shift = 123;
          break;
        case 171:
          shift = 108;
          break;
        case 172:
          shift = 58;
          break;
        case 173:
          shift = 6;
          break;
        case 174:
          shift = 238;
          break;
        case 175:
          shift = 158;
          break;
        case 176:
          shift = 17;
          break;
        case 177:
          shift = 245;
          break;
        case 178:
          shift = 137;
          break;
        case 179:
          shift = 27;
          break;
        case 180:
          shift = 225;
          break;
        case 181:
          shift = 161;
          break;
        case 182:
          shift = 252;
          break;
        case 183:
          shift = 227;
          break;
        case 184:
          shift = 200;
          break;
        case 185:
          shift = 38;
          break;
        case 186:
          shift = 55;
          break;
        case 187:
          shift = 60;
          break;
        case 188:
          shift = 45;
          break;
        case 189:
          shift = 19;
          break;
        case 190:
          shift = 183;
          break;
        case 191:
          shift = 196;
          break;
        case 192:
          shift = 94;
          break;
        case 193:
          shift = 234;
          break;
        case 194:
          shift = 141;
          break;
        case 195:
          shift = 10;
          break;
        case 196:
          shift = 144;
          break;
        case 197:
          shift = 130;
          break;
        case 198:
          shift = 190;
          break;
        case 199:
          shift = 132;
          break;
        case 200:
          shift = 193;
          break;
        case 201:
          shift = 136;
          break;
        case 202:
          shift = 67;
          break;
        case 203:
          shift = 166;
          break;
        case 204:
          shift = 117;
          break;
        case 205:
          shift = 105;
          break;
        case 206:
          shift = 215;
          break;
        case 207:
          shift = 181;
          break;
        case 208:
          shift = 248;
          break;
        case 209:
          shift = 97;
          break;
        case 210:
          shift = 118;
          break;
        case 211:
          shift = 188;
          break;
        case 212:
          shift = 185;
          break;
        case 213:
          shift = 231;
          break;
        case 214:
          shift = 57;
          break;
        case 215:
          shift = 228;
          break;
        case 216:
          shift = 36;
          break;
        case 217:
          shift = 92;
          break;
        case 218:
          shift = 140;
          break;
        case 219:
          shift = 253;
          break;
        case 220:
          shift = 146;
          break;
        case 221:
          shift = 124;
          break;
        case 222:
          shift = 198;
          break;
        case 223:
          shift = 103;
          break;
        case 224:
          shift = 239;
          break;
        case 225:
          shift = 167;
          break;
        case 226:
          shift = 134;
          break;
        case 227:
          shift = 182;
          break;
        case 228:
          shift = 135;
          break;
        case 229:
          shift = 59;
          break;
        case 230:
          shift = 186;
          break;
        case 231:
          shift = 86;
          break;
        case 232:
          shift = 249;
          break;
        case 233:
          shift = 74;
          break;
        case 234:
          shift = 78;
          break;
        case 235:
          shift = 47;
          break;
        case 236:
          shift = 96;
          break;
        case 237:
          shift = 139;
          break;
        case 238:
          shift = 150;
          break;
        case 239:
          shift = 159;
          break;
        case 240:
          shift = 207;
          break;
        case 241:
          shift = 61;
          break;
        case 242:
          shift = 221;
          break;
        case 243:
          shift = 5;
          break;
        case 244:
          shift = 149;
          break;
        case 245:
          shift = 154;
          break;
        case 246:
          shift = 125;
          break;
        case 247:
          shift = 77;
          break;
        case 248:
          shift = 28;
          break;
        case 249:
          shift = 50;
          break;
        case 250:
          shift = 75;
          break;
        case 251:
          shift = 83;
          break;
        case 252:
          shift = 122;
          break;
        case 253:
          shift = 68;
          break;
        case 254:
          shift = 204;
          break;
        default:
          shift = 2;
          break;
      }
      // Both starting keys come from seed XOR salt: the low byte gives the even key and the second
      // byte the odd key, each reduced by shift and wrapped into 0 to 255; a low byte of 16 with
      // shift 164 gives 16 - 164 + 256 = 108.
      int mixed = seed ^ salt;
      int evenKey = (mixed & 0xff) - shift;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((mixed & 0xffff) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // The first char is decoded too. Even and odd positions use separate keys, and after each
      // char its key is rotated right 3 bits within 8 bits and XORed with the char just decoded,
      // so each char's key depends on the earlier ones; 108 rotates to 141.
      for (int position = 0; position < chars.length; position++) {
        switch (position % 2) {
          case 0:
            chars[position] ^= evenKey;
            evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 0xff;
            break;
          default:
            chars[position] ^= oddKey;
            oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 0xff;
        }
      }
      // The decoded text is interned and cached, so equal requests get back the same String
      // instance.
      decodedStrings[index] = new String(chars).intern();
    }
    return decodedStrings[index];
  }

  /**
   * Callers infer T as RuntimeException, so the unchecked cast lets any throwable, checked ones
   * included, be thrown unchanged. The return type only lets call sites write throw
   * rethrowUnchecked(e), which tells the compiler that the branch ends.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
    throw (T) exception;
  }
}
