/*
 * Runs a session against a RemotePeer: it schedules a task built from a named request and keeps it
 * in a field, cancels an earlier unfinished task, reports request failures, notifies collections
 * of listeners and callbacks when the peer's readiness changes or the session closes, and builds a
 * title string through IdeBundle. Nearly every field access and call goes through FieldLookup,
 * which resolves a Field or Method from a constant together with a long key, so most methods take
 * that key and derive further keys from it by XOR with fixed constants. A key may also travel
 * split into char, short and int parts and is rebuilt the same way where it is received. Message
 * keys come from a string table unpacked once in the static initializer and decoded on demand by
 * decodeString. Every reflective call unwraps InvocationTargetException and passes the cause on
 * unchecked through rethrow.
 */
package com.intellij.ide.gdpr.dialog;

import com.intellij.ide.IdeBundle;
import com.intellij.ide.flow.FlowState;
import com.intellij.ide.dialogs.HttpSettings;
import com.intellij.ide.remote.RemotePeer;
import com.intellij.ide.remote.ServiceRemoteException;
import com.intellij.ide.remote.SessionRequest;
import com.intellij.ide.remote.TicketReply;
import com.intellij.openapi.application.Application;
import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteSession extends SessionBase {
  @NotNull private final TicketReply<HttpSettings> handler;
  private final boolean closeOnExit;
  @Nullable private final String label;

  private boolean disposed;
  private Future<?> pendingTask;

  /**
   * Raw entries produced by the static initializer, one per table slot; decodeString reads them
   * but never changes them.
   */
  private static final String[] encodedStrings;
  /**
   * Per-slot cache filled by decodeString; an entry stays null until its slot is first requested,
   * and both arrays share the same 18 slots.
   */
  private static final String[] decodedStrings;

  // unpacks the string table once, when the class is loaded
  static {
    // Eighteen slots, matching decodedStrings; count is the next slot to fill, in the order chunks
    // appear in the packed data.
    String[] strings = new String[18];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // A char used as a chunk length; '$' is 36, so the first chunk is 36 characters long.
    char chunkLength = '$';
    // Starts one before the data because the loop increments offset before reading, and that same
    // increment later steps over the length character that precedes each further chunk.
    int offset = -1;
    int seed = 122;
    boolean lastSection = false;
    while (true) {
      offset++;
      // Copies the current chunk so it can be XORed in place without touching packed.
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int position = 0;
      do {
        int mask;
        // The mask cycles with period 7 over the position in the chunk, and each char is XORed
        // with seed ^ mask; with seed 122 at position 0 the mask is 77, so the char is XORed with
        // 122 ^ 77 = 55, and position 7 reuses that value.
        switch (position % 7) {
          case 0:
            mask = 77;
            break;
          case 1:
            mask = 11;
            break;
          case 2:
            mask = 81;
            break;
          case 3:
            mask = 45;
            break;
          case 4:
            mask = 90;
            break;
          case 5:
            mask = 66;
            break;
          default:
            mask = 1;
            break;
        }
        chars[position] = (char)(chars[position] ^ (seed ^ mask));
        position++;
      }
      while (position < chars.length);
      // Interned so equal entries share one String instance; count advances once per chunk.
      strings[count++] = new String(chars).intern();
      offset += chunkLength;
      // While data remains, the char right after the chunk is the next chunk's length, and the
      // offset++ at the loop top skips past it.
      if (offset < packedLength) {
        chunkLength = packed.charAt(offset);
        continue;
      }
      // Ends only after the second section has been consumed; the first time the data runs out the
      // flag is still false and the loop switches sections instead.
      if (lastSection) {
        break;
      }
      packed = "";
      packedLength = "".length();
      chunkLength = '\u0011';
      offset = -1;
      seed = 9;
      lastSection = true;
    }
    encodedStrings = strings;
    decodedStrings = new String[18];
  }

  /**
   * Passes application to SessionBase and keeps handler, closeOnExit and label exactly as passed.
   */
  public RemoteSession(Application application,
                       final long id,
                       @NotNull TicketReply handler, @Nullable final boolean closeOnExit, @Nullable final String label) {
    super(application);
    this.handler = handler;
    this.closeOnExit = closeOnExit;
    this.label = label;
  }

  /**
   * Reads one field of this session, calls the method FieldLookup resolves for this key on that
   * field's value with the derived key split into a char, a short and an int, and returns the
   * resulting String or null.
   */
  @Nullable
  public String describe(final long key) {
    try {
      // XOR with a fixed constant turns the caller's key into the key the callee receives; high
      // keeps bits 48..63, middle bits 32..47 and low bits 0..31, so 0x0001FFFF00000005 splits
      // into 1, (short)0xFFFF = -1 and 5.
      long derived = key ^ 0x4b6f7e610428L;
      int high = (int)(derived >>> 48);
      int middle = (int)(derived << 16 >>> 48);
      int low = (int)(derived << 32 >>> 32);
      // Both the field and the method are resolved from a constant plus the caller's key, so what
      // gets read and called depends on both.
      Object target = FieldLookup.field(-1306034687988155611L, key).get(this);
      Object[] arguments = FieldLookup.args((char)high, (short)middle, low);
      Method method = FieldLookup.method(-1573454676718099239L, key);
      try {
        return (String)method.invoke(target, arguments);
      }
      catch (InvocationTargetException e) {
        // Unwraps the reflective wrapper so callers see the exception the target method threw, not
        // InvocationTargetException.
        throw e.getTargetException();
      }
    }
    catch (Throwable thrown) {
      // Every Throwable, checked or not, leaves through rethrow unchanged, so this method can
      // throw checked exceptions without declaring them.
      throw rethrow(thrown);
    }
  }

  /**
   * Calls the resolved method on this with the peer, false and the derived key; the arguments have
   * the (peer, boolean, long) shape of dispatchChange, and cancel makes the same kind of call with
   * true.
   */
  @Override
  protected void attach(long key, @NotNull final RemotePeer remotePeer) {
    try {
      long derived = key ^ 0x799636c8f3aL;
      Object[] arguments = FieldLookup.args(remotePeer, false, derived);
      Method method = FieldLookup.method(5930228052789843568L, key);
      try {
        method.invoke(this, arguments);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Checks the peer's state through a resolved boolean method and then notifies this session's
   * listener collections, with FlowState.current() choosing the path. With non-null flags, waiting
   * callbacks are fed first when the peer is not ready, then every listener receives the peer, and
   * for a non-negative key the state is checked again. When the last check reports ready the
   * method returns early; otherwise a boolean field of this session is set to true and each
   * listener receives started.
   */
  private void dispatchChange(@NotNull final RemotePeer peer, boolean started, long key) {
    try {
      long derived = key ^ 0x60b178dcfe64L;
      int high = (int)(derived >>> 48);
      int middle = (int)(derived << 16 >>> 48);
      int low = (int)(derived << 32 >>> 32);
      // Whether this is null selects the branch taken below.
      int[] flags = FlowState.current();
      Object[] readyArguments = FieldLookup.args((char)high, (short)middle, low);
      Method readyCheck = FieldLookup.method(-2663184318155495288L, key);
      boolean ready;
      try {
        // The readiness check receives the split form of this method's derived key, in the same
        // char, short, int order used throughout the class.
        ready = (Boolean)readyCheck.invoke(peer, readyArguments);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object listeners;
      if (flags != null) {
        if (!ready) {
          // callbacks waiting for the peer receive the current value
          ((Collection)FieldLookup.field(-2881882969654426514L, key).get(this)).forEach((Consumer<SessionCallback>)callback -> {
            try {
              // Each lambda uses its own fixed key rather than the enclosing key, so its lookups
              // are the same on every call whatever key dispatchChange received.
              long lambdaKey = 122593532248046L;
              long lambdaDerived = lambdaKey ^ 0x7e445bd9e3a8L;
              // The value handed to each callback is fetched afresh per callback by calling a
              // resolved method on another field of this session.
              Object source = FieldLookup.field(-299528890214349146L, lambdaKey).get(this);
              Object[] sourceArguments = FieldLookup.args(lambdaDerived);
              Method sourceMethod = FieldLookup.method(-114184775736764744L, lambdaKey);
              Object value;
              try {
                value = sourceMethod.invoke(source, sourceArguments);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              Object[] callbackArguments = FieldLookup.args(value);
              Method callbackMethod = FieldLookup.method(-90223480310191643L, lambdaKey);
              try {
                callbackMethod.invoke(callback, callbackArguments);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
            }
            catch (Throwable thrown) {
              throw rethrow(thrown);
            }
          });
        }
        ((Collection)FieldLookup.field(-2881977955008588260L, key).get(this)).forEach((Consumer<SessionListener>)listener -> {
          try {
            long lambdaKey = 104654872994867L;
            long lambdaDerived = lambdaKey ^ 0x3165b1935364L;
            Object[] listenerArguments = FieldLookup.args(peer, (char)(int)(lambdaDerived >>> 48),
                                                          (short)(int)(lambdaDerived << 16 >>> 48),
                                                          (int)(lambdaDerived << 32 >>> 32));
            Method listenerMethod = FieldLookup.method(6919785217675759576L, lambdaKey);
            try {
              listenerMethod.invoke(listener, listenerArguments);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          catch (Throwable thrown) {
            throw rethrow(thrown);
          }
        });
        listeners = flags;
        // The readiness check is repeated after the listeners above ran; if it now reports ready,
        // the started notification is skipped.
        if (key >= 0L) {
          readyArguments = FieldLookup.args((char)high, (short)middle, low);
          readyCheck = FieldLookup.method(-2663184318155495288L, key);
          try {
            ready = (Boolean)readyCheck.invoke(peer, readyArguments);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (ready) {
            return;
          }
          // Set to true before the notification loop, in both branches, and only when the peer is
          // not ready.
          FieldLookup.field(-2488733872211760855L, key).setBoolean(this, true);
          listeners = FieldLookup.field(-2881977955008588260L, key).get(this);
        }
      }
      else {
        // Without flags there are no callbacks and no per-peer notification; a ready peer ends the
        // call at once.
        if (ready) {
          return;
        }
        FieldLookup.field(-2488733872211760855L, key).setBoolean(this, true);
        listeners = FieldLookup.field(-2881977955008588260L, key).get(this);
      }
      ((Collection)listeners).forEach((Consumer<SessionListener>)listener -> {
        try {
          long lambdaKey = 53766893998464L;
          Object[] listenerArguments = FieldLookup.args(started, lambdaKey ^ 0x7c6c68056c4cL);
          Method listenerMethod = FieldLookup.method(1565886208702830818L, lambdaKey);
          try {
            listenerMethod.invoke(listener, listenerArguments);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        catch (Throwable thrown) {
          throw rethrow(thrown);
        }
      });
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Builds a localized title through IdeBundle from a key passed as char, short and int. It first
   * asks a resolved method for a description; with non-null flags, a non-negative keyMiddle and a
   * description, a boolean check chooses between two one-argument messages carrying the
   * description; with non-null flags otherwise, a three-argument message is built around a name;
   * with null flags the final one-argument message is returned.
   */
  @NotNull
  @Nls
  public String formatTitle(char keyHigh, short keyMiddle, int keyLow) {
    try {
      // Rebuilds the 64-bit key: keyHigh fills bits 48..63, keyMiddle is shifted up 48 and back
      // down 16 so its sign extension is cleared and it fills bits 32..47, and keyLow is
      // zero-extended into bits 0..31; 1, -1 and 5 give 0x0001FFFF00000005.
      long key = (long)keyHigh << 48 | (long)keyMiddle << 48 >>> 16 | (long)keyLow << 32 >>> 32;
      long describeKey = key ^ 0x35f5e1f28321L;
      long checkKey = key ^ 0x70573445fed2L;
      int[] flags = FlowState.current();
      Object[] describeArguments = FieldLookup.args(describeKey);
      Method describeMethod = FieldLookup.method(7980602432799488819L, key);
      String description;
      try {
        // description may be null, and the checks below use that to choose between the description
        // and a stored label.
        description = (String)describeMethod.invoke(this, describeArguments);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      String title;
      done:
      {
        described:
        {
          // With all three conditions met, the label and name steps are skipped and the title is
          // chosen by the boolean check below.
          if (keyMiddle >= 0 && flags != null && description != null) {
            break described;
          }
          // Otherwise the label key starts as the description and, with non-null flags and a
          // non-negative keyMiddle, is replaced by a String field of this session.
          String labelKey = description;
          if (keyMiddle >= 0 && flags != null) {
            labelKey = (String)FieldLookup.field(7981236502971092547L, key).get(this);
          }
          String name;
          // When flags are present and a label is known, that same String field is used directly
          // as the name instead of going through IdeBundle.
          if (flags != null && labelKey != null) {
            name = (String)FieldLookup.field(7981236502971092547L, key).get(this);
          }
          else {
            // With flags but no label, a key from the string table takes its place; with null
            // flags the description itself is used as the bundle key.
            if (flags != null) {
              labelKey = decodeString(-1131134100 - 20424, 1131134100 + 28563, (int)key);
            }
            name = IdeBundle.message(labelKey, new Object[0]);
          }
          // This message takes three arguments: the name and two more values from the string
          // table, each decoded with the low 32 bits of key.
          title = IdeBundle.message(decodeString(-1131134100 - 20423, -1131134100 - 19886, (int)key),
                                    new Object[]{name, decodeString(-1131134100 - 20422, -1131134100 + -(char)-16696, (int)key),
                                      decodeString(-1131134100 - 20421, -1131134100 - 26566, (int)key)});
          // A char is never negative, so this exit is taken exactly when flags is non-null.
          if (keyHigh < '\0' || flags != null) {
            break done;
          }
        }
        // Reached either from the early break with flags and a description, or by falling through
        // when flags is null.
        Object[] checkArguments = FieldLookup.args(checkKey);
        Method checkMethod = FieldLookup.method(7981321761951890739L, key);
        boolean alternative;
        try {
          alternative = (Boolean)checkMethod.invoke(this, checkArguments);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // With flags present a true check returns this message; with null flags it is overwritten
        // by the assignment below.
        if (alternative) {
          title = IdeBundle.message(decodeString(-1131134100 - 20428, 1131134100 + (char)-31094, (int)key),
                                    new Object[]{description});
          if (keyHigh < '\0' || flags != null) {
            break done;
          }
        }
        // The default message, also carrying the description; it is the result of every call made
        // with null flags.
        title = IdeBundle.message(decodeString(-1131134100 - 20427, 1131134100 + 28706, (int)key), new Object[]{description});
      }
      return title;
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Reads a field of this session, calls the resolved boolean method on it with the key XORed by a
   * fixed constant, and returns that result unchanged.
   */
  public boolean isReady(final long key) {
    try {
      long derived = key ^ 0x1140dc158b20L;
      Object target = FieldLookup.field(2539800539199534586L, key).get(this);
      Object[] arguments = FieldLookup.args(derived);
      Method method = FieldLookup.method(2594928003387680443L, key);
      try {
        return (Boolean)method.invoke(target, arguments);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Creates a request for name and schedules it, storing the scheduled task in a field of this
   * session where a later call can find it. With flags present, an earlier stored task is checked
   * first and, if the check reports it not done, the resolved method is called on it with true. A
   * ServiceRemoteException from creating or scheduling is not thrown on: a static resolved method
   * turns it into an error that is handed to a reporting method on this session.
   */
  public void startTask(@NotNull String name, final long key) {
    try {
      // Four keys derived up front, one for each reflective call that takes its own key: request
      // creation, scheduling, failure wrapping and reporting.
      long requestKey = key ^ 0x13d547ed3171L;
      long scheduleKey = key ^ 0x5e31eda3b91cL;
      long failureKey = key ^ 0x7bfa23e6c2c6L;
      long reportKey = key ^ 0x9700be809c1L;
      int[] flags = FlowState.current();
      ServiceRemoteException failure;
      submit:
      {
        Object current = this;
        created:
        {
          lookup:
          {
            // For a positive key with flags, current becomes the stored task; with no flags the
            // lookup block ends and a new request is created straight away.
            if (key > 0L) {
              if (flags == null) {
                break lookup;
              }
              current = FieldLookup.field(6596794053309822309L, key).get(current);
            }
            if ((Future<?>)current != null) {
              current = this;
              if (key < 0L) {
                break created;
              }
              if (flags == null) {
                break lookup;
              }
              // a previous task that is still running gets cancelled
              Object previous = FieldLookup.field(6596794053309822309L, key).get(current);
              // The check takes no arguments; only when it returns false is the task read again
              // and the resolved method invoked with true.
              Object[] doneArguments = FieldLookup.noArgs();
              Method doneMethod = FieldLookup.method(6774625153375879783L, key);
              boolean done;
              try {
                done = (Boolean)doneMethod.invoke(previous, doneArguments);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              if (!done) {
                Object running = FieldLookup.field(6596794053309822309L, key).get(this);
                Object[] cancelArguments = FieldLookup.args(true);
                Method cancelMethod = FieldLookup.method(6787875940792956957L, key);
                try {
                  cancelMethod.invoke(running, cancelArguments);
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
              }
            }
            // The request factory below is always read from this session, whichever branch led
            // here.
            current = this;
          }
          Object factory = FieldLookup.field(6596652727985507657L, key).get(current);
          Object[] requestArguments = FieldLookup.args(name, requestKey);
          Method createRequest = FieldLookup.method(6722707063503561167L, key);
          try {
            // A ServiceRemoteException thrown by the creation call skips scheduling and goes to
            // failure reporting; any other exception leaves the method through rethrow.
            current = createRequest.invoke(factory, requestArguments);
          }
          catch (InvocationTargetException e) {
            try {
              throw e.getTargetException();
            }
            catch (ServiceRemoteException remote) {
              failure = remote;
              break submit;
            }
          }
        }
        try {
          // The created request is scheduled by a resolved method on this session, and its result
          // goes into the same field the check above reads, looked up with the same constant and
          // key.
          SessionRequest request = (SessionRequest)current;
          Object[] scheduleArguments = FieldLookup.args(request, scheduleKey);
          Method schedule = FieldLookup.method(6594383447987768647L, key);
          Object task;
          try {
            task = schedule.invoke(this, scheduleArguments);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          FieldLookup.field(6596794053309822309L, key).set(this, task);
          // Returns after storing the task, so the failure handling below runs only when a
          // ServiceRemoteException was caught.
          return;
        }
        catch (ServiceRemoteException remote) {
          failure = remote;
        }
      }
      // The wrapping method is called with a null target, so it is static; its result is passed
      // with reportKey to a method on this session.
      Object[] failureArguments = FieldLookup.args(failureKey, failure);
      Method wrapFailure = FieldLookup.method(6680541179191766068L, key);
      Object error;
      try {
        error = wrapFailure.invoke(null, failureArguments);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] reportArguments = FieldLookup.args(reportKey, error);
      Method report = FieldLookup.method(6596881880568574145L, key);
      try {
        report.invoke(this, reportArguments);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Returns a boolean field of this session as is, resolved from a constant and the key; any
   * exception from the lookup passes through rethrow.
   */
  public boolean isClosing(final long key) {
    try {
      return FieldLookup.field(-8065426444792425030L, key).getBoolean(this);
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Works like isClosing but resolves its field from a different constant.
   */
  @Override
  public boolean isCancelled(final long key) {
    try {
      return FieldLookup.field(1169831637181998179L, key).getBoolean(this);
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * With flags, a stored task and a positive key, first calls the resolved no-argument check on
   * the task and, if it returns false, the resolved method with true. On that path, and whenever
   * flags or a stored task are missing, a peer is obtained from a static no-argument method and
   * the resolved method on this is called with that peer, true and the derived key, the (peer,
   * boolean, long) shape of dispatchChange.
   */
  @Override
  public void cancel(final long key) {
    try {
      long derived = key ^ 0x482c0f15b088L;
      int[] flags = FlowState.current();
      Object peer;
      resolved:
      {
        // The task field is read again for each step rather than kept in a local, so each
        // reflective read resolves it afresh.
        if (flags != null && (Future<?>)FieldLookup.field(7926269339590837014L, key).get(this) != null) {
          peer = flags;
          if (key <= 0L) {
            break resolved;
          }
          Object pending = FieldLookup.field(7926269339590837014L, key).get(this);
          Object[] doneArguments = FieldLookup.noArgs();
          Method doneMethod = FieldLookup.method(7527497859029300244L, key);
          boolean done;
          try {
            done = (Boolean)doneMethod.invoke(pending, doneArguments);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (!done) {
            Object running = FieldLookup.field(7926269339590837014L, key).get(this);
            Object[] cancelArguments = FieldLookup.args(true);
            Method cancelMethod = FieldLookup.method(7512048095332617838L, key);
            try {
              cancelMethod.invoke(running, cancelArguments);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
        }
        // Reached when the condition above fails or after the task check, and supplies the peer
        // for the call below.
        Object[] peerArguments = FieldLookup.noArgs();
        Method peerFactory = FieldLookup.method(7732896245450162907L, key);
        try {
          peer = peerFactory.invoke(null, peerArguments);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      // Passes true where attach passes false, together with this method's own derived key.
      Object[] arguments = FieldLookup.args(peer, true, derived);
      Method method = FieldLookup.method(7925817800208247234L, key);
      try {
        method.invoke(this, arguments);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Rebuilds the key from its three parts as formatTitle does, resolves a listener collection of
   * this session with it, and calls a resolved method on each listener with a fixed split key and
   * this session; the lambda's key is fixed, so only the collection lookup depends on the caller.
   */
  @Override
  void fireClosed(char keyHigh, short keyMiddle, int keyLow) {
    try {
      ((Collection)FieldLookup.field(-2283531951496303022L, (long)keyHigh << 48 | (long)keyMiddle << 48 >>> 16 | (long)keyLow << 32 >>> 32)
        .get(this)).forEach((Consumer<SessionListener>)listener -> {
        try {
          long lambdaKey = 14461918598418L;
          long lambdaDerived = lambdaKey ^ 0x5107557e7b56L;
          // Split in the same char, short, int order as elsewhere, with this session appended as
          // the last argument.
          Object[] arguments = FieldLookup.args((char)(int)(lambdaDerived >>> 48), (short)(int)(lambdaDerived << 16 >>> 48),
                                                (int)(lambdaDerived << 32 >>> 32), this);
          Method method = FieldLookup.method(5848140279908302989L, lambdaKey);
          try {
            method.invoke(listener, arguments);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        catch (Throwable thrown) {
          throw rethrow(thrown);
        }
      });
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // decodes one entry of the string table on first use and caches it
  private static String decodeString(int index, int mixer, int seed) {
    // Only the low 16 bits of index ^ seed ^ 0xffff995d are kept; the slot must fall in 0..17 to
    // address both 18-entry tables, so index and the low 32 bits of the caller's key have to fit
    // together.
    int slot = (index ^ seed ^ 0xffff995d) & 0xffff;
    // Each slot is decoded at most once; later calls return the cached interned String.
    if (decodedStrings[slot] == null) {
      char[] chars = encodedStrings[slot].toCharArray();
      int key;
      // The low byte of the entry's first char picks a per-entry key from a fixed 256-case table;
      // the first char itself is still decoded with the rest below.
      switch (chars[0] & 0xff) {
        case 0:
          key = 63;
          break;
        case 1:
          key = 237;
          break;
        case 2:
          key = 20;
          break;
        case 3:
          key = 190;
          break;
        case 4:
          key = 143;
          break;
        case 5:
          key = 249;
          break;
        case 6:
          key = 9;
          break;
        case 7:
          key = 67;
          break;
        case 8:
          key = 25;
          break;
        case 9:
          key = 36;
          break;
        case 10:
          key = 211;
          break;
        case 11:
          key = 59;
          break;
        case 12:
          key = 121;
          break;
        case 13:
          key = 137;
          break;
        case 14:
          key = 152;
          break;
        case 15:
          key = 141;
          break;
        case 16:
          key = 41;
          break;
        case 17:
          key = 133;
          break;
        case 18:
          key = 235;
          break;
        case 19:
          key = 188;
          break;
        case 20:
          key = 32;
          break;
        case 21:
          key = 146;
          break;
        case 22:
          key = 181;
          break;
        case 23:
          key = 81;
          break;
        case 24:
          key = 38;
          break;
        case 25:
          key = 77;
          break;
        case 26:
          key = 216;
          break;
        case 27:
          key = 194;
          break;
        case 28:
          key = 144;
          break;
        case 29:
          key = 247;
          break;
        case 30:
          key = 101;
          break;
        case 31:
          key = 91;
          break;
        case 32:
          key = 89;
          break;
        case 33:
          key = 134;
          break;
        case 34:
          key = 182;
          break;
        case 35:
          key = 98;
          break;
        case 36:
          key = 2;
          break;
        case 37:
          key = 82;
          break;
        case 38:
          key = 5;
          break;
        case 39:
          key = 14;
          break;
        case 40:
          key = 33;
          break;
        case 41:
          key = 37;
          break;
        case 42:
          key = 115;
          break;
        case 43:
          key = 48;
          break;
        case 44:
          key = 252;
          break;
        case 45:
          key = 83;
          break;
        case 46:
          key = 186;
          break;
        case 47:
          key = 200;
          break;
        case 48:
          key = 34;
          break;
        case 49:
          key = 113;
          break;
        case 50:
          key = 84;
          break;
        case 51:
          key = 23;
          break;
        case 52:
          key = 169;
          break;
        case 53:
          key = 44;
          break;
        case 54:
          key = 192;
          break;
        case 55:
          key = 43;
          break;
        case 56:
          key = 243;
          break;
        case 57:
          key = 225;
          break;
        case 58:
          key = 161;
          break;
        case 59:
          key = 132;
          break;
        case 60:
          key = 96;
          break;
        case 61:
          key = 19;
          break;
        case 62:
          key = 80;
          break;
        case 63:
          key = 209;
          break;
        case 64:
          key = 90;
          break;
        case 65:
          key = 8;
          break;
        case 66:
          key = 15;
          break;
        case 67:
          key = 110;
          break;
        case 68:
          key = 97;
          break;
        case 69:
          key = 246;
          break;
        case 70:
          key = 31;
          break;
        case 71:
          key = 222;
          break;
        case 72:
          key = 151;
          break;
        case 73:
          key = 197;
          break;
        case 74:
          key = 239;
          break;
        case 75:
          key = 58;
          break;
        case 76:
          key = 60;
          break;
        case 77:
          key = 193;
          break;
        case 78:
          key = 178;
          break;
        case 79:
          key = 232;
          break;
        case 80:
          key = 175;
          break;
        case 81:
          key = 65;
          break;
        case 82:
          key = 139;
          break;
        case 83:
          key = 238;
          break;
        case 84:
          key = 68;
          break;
        case 85:
          key = 17;
          break;
        case 86:
          key = 119;
          break;
        case 87:
          key = 22;
          break;
        case 88:
          key = 250;
          break;
        case 89:
          key = 199;
          break;
        case 90:
          key = 231;
          break;
        case 91:
          key = 255;
          break;
        case 92:
          key = 28;
          break;
        case 93:
          key = 147;
          break;
        case 94:
          key = 164;
          break;
        case 95:
          key = 172;
          break;
        case 96:
          key = 166;
          break;
        case 97:
          key = 153;
          break;
        case 98:
          key = 242;
          break;
        case 99:
          key = 35;
          break;
        case 100:
          key = 156;
          break;
        case 101:
          key = 62;
          break;
        case 102:
          key = 122;
          break;
        case 103:
          key = 253;
          break;
        case 104:
          key = 52;
          break;
        case 105:
          key = 154;
          break;
        case 106:
          key = 66;
          break;
        case 107:
          key = 245;
          break;
        case 108:
          key = 13;
          break;
        case 109:
          key = 140;
          break;
        case 110:
          key = 233;
          break;
        case 111:
          key = 100;
          break;
        case 112:
          key = 57;
          break;
        case 113:
          key = 94;
          break;
        case 114:
          key = 150;
          break;
        case 115:
          key = 42;
          break;
        case 116:
          key = 108;
          break;
        case 117:
          key = 39;
          break;
        case 118:
          key = 142;
          break;
        case 119:
          key = 76;
          break;
        case 120:
          key = 74;
          break;
        case 121:
          key = 24;
          break;
        case 122:
          key = 128;
          break;
        case 123:
          key = 78;
          break;
        case 124:
          key = 16;
          break;
        case 125:
          key = 217;
          break;
        case 126:
          key = 79;
          break;
        case 127:
          key = 114;
          break;
        case 128:
          key = 56;
          break;
        case 129:
          key = 118;
          break;
        case 130:
          key = 4;
          break;
        case 131:
          key = 103;
          break;
        case 132:
          key = 248;
          break;
        case 133:
          key = 26;
          break;
        case 134:
          key = 12;
          break;
        case 135:
          key = 227;
          break;
        case 136:
          key = 189;
          break;
        case 137:
          key = 196;
          break;
        case 138:
          key = 64;
          break;
        case 139:
          key = 234;
          break;
        case 140:
          key = 226;
          break;
        case 141:
          key = 6;
          break;
        case 142:
          key = 230;
          break;
        case 143:
          key = 180;
          break;
        case 144:
          key = 221;
          break;
        case 145:
          key = 109;
          break;
        case 146:
          key = 215;
          break;
        case 147:
          key = 86;
          break;
        case 148:
          key = 195;
          break;
        case 149:
          key = 236;
          break;
        case 150:
          key = 71;
          break;
        case 151:
          key = 208;
          break;
        case 152:
          key = 224;
          break;
        case 153:
          key = 218;
          break;
        case 154:
          key = 40;
          break;
        case 155:
          key = 201;
          break;
        case 156:
          key = 191;
          break;
        case 157:
          key = 145;
          break;
        case 158:
          key = 30;
          break;
        case 159:
          key = 125;
          break;
        case 160:
          key = 11;
          break;
        case 161:
          key = 112;
          break;
        case 162:
          key = 148;
          break;
        case 163:
          key = 212;
          break;
        case 164:
          key = 210;
          break;
        case 165:
          key = 10;
          break;
        case 166:
          key = 185;
          break;
        case 167:
          key = 95;
          break;
        case 168:
          key = 214;
          break;
        case 169:
          key = 168;
          break;
        case 170:
          key = 55;
          break;
        case 171:
          key = 223;
          break;
        case 172:
          key = 18;
          break;
        case 173:
          key = 220;
          break;
        case 174:
          key = 120;
          break;
        case 175:
          key = 207;
          break;
        case 176:
          key = 174;
          break;
        case 177:
          key = 179;
          break;
        case 178:
          key = 206;
          break;
        case 179:
          key = 158;
          break;
        case 180:
          key = 177;
          break;
        case 181:
          key = 53;
          break;
        case 182:
          key = 117;
          break;
        case 183:
          key = 213;
          break;
        case 184:
          key = 129;
          break;
        case 185:
          key = 244;
          break;
        case 186:
          key = 104;
          break;
        case 187:
          key = 27;
          break;
        case 188:
          key = 47;
          break;
        case 189:
          key = 69;
          break;
        case 190:
          key = 171;
          break;
        case 191:
          key = 105;
          break;
        case 192:
          key = 51;
          break;
        case 193:
          key = 85;
          break;
        case 194:
          key = 160;
          break;
        case 195:
          key = 87;
          break;
        case 196:
          key = 46;
          break;
        case 197:
          key = 45;
          break;
        case 198:
          key = 102;
          break;
        case 199:
          key = 130;
          break;
        case 200:
          key = 70;
          break;
        case 201:
          key = 173;
          break;
        case 202:
          key = 3;
          break;
        case 203:
          key = 203;
          break;
        case 204:
          key = 92;
          break;
        case 205:
          key = 29;
          break;
        case 206:
          key = 157;
          break;
        case 207:
          key = 93;
          break;
        case 208:
          key = 123;
          break;
        case 209:
          key = 73;
          break;
        case 210:
          key = 49;
          break;
        case 211:
          key = 99;
          break;
        case 212:
          key = 165;
          break;
        case 213:
          key = 149;
          break;
        case 214:
          key = 162;
          break;
        case 215:
          key = 184;
          break;
        case 216:
          key = 198;
          break;
        case 217:
          key = 254;
          break;
        case 218:
          key = 0;
          break;
        case 219:
          key = 240;
          break;
        case 220:
          key = 1;
          break;
        case 221:
          key = 135;
          break;
        case 222:
          key = 176;
          break;
        case 223:
          key = 116;
          break;
        case 224:
          key = 167;
          break;
        case 225:
          key = 138;
          break;
        case 226:
          key = 107;
          break;
        case 227:
          key = 183;
          break;
        case 228:
          key = 228;
          break;
        case 229:
          key = 21;
          break;
        case 230:
          key = 7;
          break;
        case 231:
          key = 155;
          break;
        case 232:
          key = 251;
          break;
        case 233:
          key = 205;
          break;
        case 234:
          key = 241;
          break;
        case 235:
          key = 219;
          break;
        case 236:
          key = 54;
          break;
        case 237:
          key = 127;
          break;
        case 238:
          key = 163;
          break;
        case 239:
          key = 106;
          break;
        case 240:
          key = 124;
          break;
        case 241:
          key = 72;
          break;
        case 242:
          key = 229;
          break;
        case 243:
          key = 61;
          break;
        case 244:
          key = 126;
          break;
        case 245:
          key = 204;
          break;
        case 246:
          key = 136;
          break;
        case 247:
          key = 159;
          break;
        case 248:
          key = 131;
          break;
        case 249:
          key = 111;
          break;
        case 250:
          key = 50;
          break;
        case 251:
          key = 202;
          break;
        case 252:
          key = 88;
          break;
        case 253:
          key = 187;
          break;
        case 254:
          key = 170;
          break;
        default:
          key = 75;
          break;
      }
      // mixer ^ seed yields two starting bytes, hash_x from the low byte and hash_y from the next
      // byte, each minus key and wrapped into 0..255; a low byte of 16 with key 20 gives 16 - 20 =
      // -4, then 252.
      int mixed = mixer ^ seed;
      int hash_x = (mixed & 0xff) - key;
      if (hash_x < 0) {
        hash_x += 256;
      }
      int hash_y = ((mixed & 0xffff) >>> 8) - key;
      if (hash_y < 0) {
        hash_y += 256;
      }
      // Even positions use hash_x and odd positions hash_y, so the two bytes drive interleaved
      // streams.
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char)(chars[i] ^ hash_x);
          // After each char the state is rotated right by 3 bits within a byte and XORed with the
          // char just produced; state 1 rotates to 32. Because each step depends on earlier
          // output, an entry has to be decoded from its first char onward in order.
          hash_x = ((hash_x >>> 3 | hash_x << 5) ^ chars[i]) & 0xff;
        }
        else {
          chars[i] = (char)(chars[i] ^ hash_y);
          hash_y = ((hash_y >>> 3 | hash_y << 5) ^ chars[i]) & 0xff;
        }
      }
      // Interned before caching so repeated lookups of a slot return the same instance.
      decodedStrings[slot] = new String(chars).intern();
    }
    return decodedStrings[slot];
  }

  /**
   * Throws its argument unchanged; T is inferred as an unchecked type at each call site, so
   * checked exceptions escape without being declared or wrapped, and the RuntimeException return
   * type lets callers write throw rethrow(...) even though the method never returns normally.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
