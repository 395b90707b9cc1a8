/*
 * Requests a fresh ticket (an AssetRef) for a ClientStateHandler and then decides what the user
 * sees and what runs next. refreshLicenseTicket reads a stored ServiceException and a boolean
 * field, may call the request method, and builds a message from the kind of error it holds. It
 * then checks the handler's state: when active it stores the ticket, resets a session and applies
 * the ticket or reports through a TicketSource or session; when inactive it only schedules the
 * next run from the ticket. scheduleRefresh does that scheduling on its own from a Ref field.
 * Every field, method and keyed argument is reached through FieldLookup handles derived from a
 * per-call seed.
 */
package com.intellij.ide.remote;

import com.intellij.ide.license.Descriptor;
import com.intellij.ide.license.TicketSource;
import com.intellij.ide.dialogs.AppCallback;
import com.intellij.license.core.crypto.CryptoException;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.util.Ref;
import com.jetbrains.codeWithMe.model.FieldLookup;
import com.jetbrains.verify.CertificateContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Predicate;

/**
 * Requests a new license ticket, reports failures as notifications and schedules the next refresh.
 */
class LicenseTicketRefresher implements AppCallback {

  /**
   * The four captured values and this$0 are set only in the constructor; the methods below never
   * read them by name and reach this object's state only through FieldLookup handles.
   */
  final Ref val$errorRef;
  final boolean val$allowOldTicketReuse;
  final String val$serverUrl;
  final Ref val$newLicenseRef;
  /**
   * The enclosing handler; refreshLicenseTicket reads the enclosing object through a FieldLookup
   * handle and casts it to ClientStateHandler, then uses it as the owner of most reflective calls.
   */
  final ClientStateHandler this$0;
  /**
   * Holds the three chunks produced by the static initializer, still in encoded form; decode
   * indexes it by slot, so any slot it computes must be 0, 1 or 2.
   */
  private static final String[] encodedStrings;
  /**
   * Lazy cache parallel to encodedStrings: a null entry means that slot has not been decoded yet,
   * and decode fills it exactly once.
   */
  private static final String[] decodedStrings;

  // Unpacks the encoded string table used by decode(int, int, int).
  static {
    // The table has room for exactly three chunks; a packed string holding more chunks would
    // overflow index and throw ArrayIndexOutOfBoundsException.
    String[] table = new String[3];
    int index = 0;
    String packed = "";
    int packedLength = ""
      .length();
    // The first chunk length is the char 'P', which is 80; each later length is read as a char
    // from the packed string at the position right after the previous chunk.
    char chunkLength = 'P';
    int offset = -1;
    nextChunk:
    while (true) {
      // offset starts at -1 so the first increment lands on 0; after a chunk the offset is
      // advanced by its length onto the length char, and this increment steps past that char. For
      // example, an 80-char first chunk covers 0..79, the next length sits at 80 and the next
      // chunk starts at 81.
      offset++;
      char[] chunk = packed.substring(offset, offset + chunkLength).toCharArray();
      int size = chunk.length;
      int pos = 0;
      int limit = size;
      char[] buffer = chunk;
      int mask = 36;
      int step;
      // Chunks of one char or fewer enter the transform step at once, longer ones first pass the
      // end-of-chunk test; in both cases each char is transformed exactly once before the chunk is
      // stored.
      if (size <= 1) {
        step = 0;
      }
      else {
        step = 1;
      }
      while (true) {
        if (step == 0) {
          // The transform works on the buffer in place, so buffer and chunk are the same array and
          // the stored string is built from the transformed chars.
          int currentMask = mask;
          char[] target = buffer;
          int at = pos;
          while (true) {
            char current = target[at];
            int salt;
            // The salt cycles through seven values by position. For example at position 8, 8 % 7
            // is 1, the salt is 41, and the char is XORed with 36 ^ 41, which is 13.
            switch (pos % 7) {
              case 0:
                salt = 112;
                break;
              case 1:
                salt = 41;
                break;
              case 2:
                salt = 92;
                break;
              case 3:
                salt = 106;
                break;
              case 4:
                salt = 53;
                break;
              case 5:
                salt = 74;
                break;
              default:
                salt = 9;
                break;
            }
            target[at] = (char)(current ^ (currentMask ^ salt));
            pos++;
            // mask is a local that stays 36, so this break is always taken and each pass through
            // the outer loop transforms one char and advances pos by one.
            if (mask != 0) {
              break;
            }
            currentMask = mask;
            target = buffer;
            at = mask;
          }
          step = 1;
          continue;
        }
        // Once pos reaches the chunk size the chunk is complete; the interned string is stored and
        // the next length char is read only if the offset is still inside the packed string.
        if (limit <= pos) {
          String value = new String(buffer).intern();
          table[index++] = value;
          if ((offset += chunkLength) < packedLength) {
            chunkLength = packed.charAt(offset);
            break;
          }
          // Only after the last chunk are both static arrays assigned, so decode sees a full table
          // and an all-null cache of the same size.
          encodedStrings = table;
          decodedStrings = new String[3];
          break nextChunk;
        }
        step = 0;
      }
    }
  }

  /**
   * Captures the enclosing handler and four values for later use by refreshLicenseTicket and
   * scheduleRefresh; nothing is checked for null here.
   */
  LicenseTicketRefresher(ClientStateHandler outer,
                         Ref errorRef,
                         boolean allowOldTicketReuse,
                         String serverUrl,
                         Ref newLicenseRef) {
    this$0 = outer;
    val$errorRef = errorRef;
    val$allowOldTicketReuse = allowOldTicketReuse;
    val$serverUrl = serverUrl;
    val$newLicenseRef = newLicenseRef;
  }

  /**
   * Runs one refresh round. It clears a flag on a holder, decides from a boolean field and the
   * stored error whether to request a ticket, keeps any result in a Ref field, and turns the error
   * into a message. Then, if the handler reports itself active, it stores the ticket, resets a
   * session and either applies the ticket with a notification step or reports through a
   * TicketSource or session; otherwise it schedules the next refresh from the ticket. Every
   * failure is rethrown unchanged through sneakyThrow.
   */
  @Override
  public void refreshLicenseTicket(Application application) {
    try {
      // All keys passed to the reflective calls below are derived by XOR with this one seed, so
      // the seed and each constant must change together or the calls receive different keys.
      long seed = 72559122053215L;
      long requestKey = seed ^ 0x692e7dd65b72L;
      long describeKey = seed ^ 0x294b799b2506L;
      long messageKey = seed ^ 0xc49bc5e05feL;
      long detailKey = seed ^ 0x1145d2151cbL;
      long licenseMessageKey = seed ^ 0x13cd08a7110dL;
      long checkKey = seed ^ 0x1bb0e50ded3eL;
      long storeKey = seed ^ 0x4f13a0662f1aL;
      long resetKey = seed ^ 0x523ad970ad9dL;
      // A 64-bit key is split into three arguments: the top 16 bits as a char, the next 16 bits as
      // a short and the low 32 bits as an int. For example 0x0001_0002_00000003 splits into char
      // 1, short 2 and int 3.
      int resetChar = (int)(resetKey >>> 48);
      int resetShort = (int)(resetKey << 16 >>> 48);
      int resetInt = (int)(resetKey << 32 >>> 32);
      long applyKey = seed ^ 0x22f958a59e2fL;
      long notifyKey = seed ^ 0x70dfbf3e5b0bL;
      long expireKey = seed ^ 0x11988d4a6acbL;
      long sourceKey = seed ^ 0x301962b60734L;
      long descriptorKey = seed ^ 0x490e24a53f45L;
      long reportKey = seed ^ 0x1dfc5ed6c602L;
      int reportChar = (int)(reportKey >>> 48);
      int reportShort = (int)(reportKey << 16 >>> 48);
      int reportInt = (int)(reportKey << 32 >>> 32);
      long firstValueKey = seed ^ 0x70884e48693eL;
      long secondValueKey = seed ^ 0x23719e32636bL;
      int secondChar = (int)(secondValueKey >>> 48);
      int secondShort = (int)(secondValueKey << 16 >>> 48);
      int secondInt = (int)(secondValueKey << 32 >>> 32);
      long scheduleKey = seed ^ 0x564620b1408cL;
      // Before anything else, a method on a holder object reached from the enclosing handler is
      // called with the single argument false.
      Object outer = FieldLookup.field(-292475174359752014L, seed).get(this);
      Object holder = FieldLookup.field(-414063715812174823L, seed).get(outer);
      Object[] arguments = FieldLookup.args(false);
      Method setFlag = FieldLookup.method(-495389056847377297L, seed);
      try {
        setFlag.invoke(holder, arguments);
      }
      catch (InvocationTargetException e) {
        // Unwraps the reflective wrapper so the caller sees the exception the target method threw,
        // not an InvocationTargetException; the same pattern follows every invoke below.
        throw e.getTargetException();
      }
      // Many branches below test flow for null and take a different exit when it is null, so the
      // same method has two routes through each decision.
      String flow = CodeWithMeSession.flowKey();
      // The stored error is read from a Ref field of this object; it may be null, and every later
      // instanceof test on it is then false.
      ServiceException error = (ServiceException)((Ref)FieldLookup.field(-292568914489873946L, seed).get(this)).get();
      String message = null;
      ticketRequest:
      {
        boolean retry;
        firstCheck:
        {
          ProxyException failure;
          try {
            if (false) {
              throw (ProxyException)null;
            }
            // The request is considered only when this boolean field is true; with a false field
            // and a non-null flow the whole request block is skipped and message stays null.
            retry = FieldLookup.field(-292886688374205432L, seed).getBoolean(this);
            if (flow == null) {
              break firstCheck;
            }
            try {
              if (false) {
                throw (ProxyException)null;
              }
              // With the field true, the first check keeps going only if the error is an
              // AuthSession; otherwise the second check below gets a chance.
              if (retry) {
                retry = error instanceof AuthSession;
                break firstCheck;
              }
              break ticketRequest;
            }
            catch (ProxyException caught) {
              failure = caught;
            }
          }
          catch (ProxyException caught) {
            try {
              // The throw-and-catch pairs in this method only pass the same exception along,
              // because unwrapException returns its argument; the exception ends up rethrown
              // unchanged.
              throw unwrapException(caught);
            }
            catch (ProxyException wrapped) {
              failure = wrapped;
            }
          }
          throw unwrapException(failure);
        }
        requestAllowed:
        {
          secondCheck:
          {
            ProxyException failure;
            try {
              if (false) {
                throw (ProxyException)null;
              }
              if (flow == null) {
                break secondCheck;
              }
              try {
                if (false) {
                  throw (ProxyException)null;
                }
                // An error that was not an AuthSession is given a second chance as a
                // LicenseException. So with a non-null flow the request runs when the field is
                // true and the error is either kind; with a null flow it runs whenever the field
                // is true.
                if (!retry) {
                  retry = error instanceof LicenseException;
                  break secondCheck;
                }
                break requestAllowed;
              }
              catch (ProxyException caught) {
                failure = caught;
              }
            }
            catch (ProxyException caught) {
              try {
                throw unwrapException(caught);
              }
              catch (ProxyException wrapped) {
                failure = wrapped;
              }
            }
            throw unwrapException(failure);
          }
          // Neither error kind matched, so no request is made and message stays null.
          if (!retry) {
            break ticketRequest;
          }
        }
        // requestedTicket stays null and requestError holds the failure text when the request
        // throws one of the two exception types caught below; any other exception propagates.
        AssetRef requestedTicket = null;
        String requestError = null;
        try {
          Object requestOwner = FieldLookup.field(-292475174359752014L, seed).get(this);
          // The request is made on the enclosing handler with a derived key and another field of
          // this object as arguments, and its result is cast to AssetRef.
          Object[] requestArgs = FieldLookup.args(requestKey,
                                                  FieldLookup.field(-293013659732309059L, seed).get(this));
          Method requestTicket = FieldLookup.method(-397486131423585950L, seed);
          try {
            requestedTicket = (AssetRef)requestTicket.invoke(requestOwner, requestArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        catch (ProxyException caught) {
          // A ProxyException from the request is turned into text by a no-argument method invoked
          // on the exception itself.
          Object[] noArguments = FieldLookup.noArgs();
          Method describeFailure = FieldLookup.method(-292739855569738082L, seed);
          try {
            requestError = (String)describeFailure.invoke(caught, noArguments);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        catch (ServerException serverError) {
          // A ServerException contributes its plain getMessage text, which may be null.
          requestError = serverError.getMessage();
        }
        ServiceException describedError;
        describeError:
        {
          ProxyException failure;
          ProxyException rethrown;
          describeFailure:
          {
            try {
              ((Ref)FieldLookup.field(-292816144407114460L, seed).get(this)).set(requestedTicket);
              if (requestedTicket != null) {
                break ticketRequest;
              }
              // With no ticket, the message is built from the stored error and the failure text;
              // with a non-null flow this happens only when the error is an AuthSession, otherwise
              // message stays null.
              describedError = error;
              if (flow == null) {
                break describeError;
              }
            }
            catch (ProxyException caught) {
              try {
                throw unwrapException(caught);
              }
              catch (ProxyException wrapped) {
                failure = wrapped;
                break describeFailure;
              }
            }
            try {
              if (false) {
                throw (ProxyException)null;
              }
              try {
                if (false) {
                  throw (ProxyException)null;
                }
                if (!(describedError instanceof AuthSession)) {
                  break ticketRequest;
                }
                describedError = error;
                break describeError;
              }
              catch (ProxyException caught) {
                failure = caught;
              }
            }
            catch (ProxyException caught) {
              rethrown = caught;
              throw unwrapException(rethrown);
            }
          }
          try {
            throw unwrapException(failure);
          }
          catch (ProxyException caught) {
            rethrown = caught;
          }
          throw unwrapException(rethrown);
        }
        Object[] describeArgs = FieldLookup.args(describedError, describeKey, requestError);
        Method describeMethod = FieldLookup.method(-397536622311501411L, seed);
        try {
          // The describe method is static, hence the null receiver; it receives the error, a
          // derived key and the failure text, which may be null.
          message = (String)describeMethod.invoke(null, describeArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      Object resolved;
      ticketResolved:
      {
        messageResolved:
        {
          ProxyException failure;
          ProxyException rethrown;
          messageFailure:
          {
            try {
              if (false) {
                throw (ProxyException)null;
              }
              // When a message already exists the stored ticket is read next; when flow is null
              // the message itself becomes the value cast to AssetRef below.
              resolved = message;
              if (flow == null) {
                break ticketResolved;
              }
              if (resolved != null) {
                break messageResolved;
              }
            }
            catch (ProxyException caught) {
              try {
                throw unwrapException(caught);
              }
              catch (ProxyException wrapped) {
                failure = wrapped;
                break messageFailure;
              }
            }
            boolean matches;
            offlineCheck:
            {
              ProxyException branchFailure;
              authCheck:
              {
                try {
                  if (false) {
                    throw (ProxyException)null;
                  }
                  try {
                    if (false) {
                      throw (ProxyException)null;
                    }
                    // With no message yet, the error kind chooses the text: an AuthSession is
                    // described with no extra text.
                    matches = error instanceof AuthSession;
                    if (flow == null) {
                      break offlineCheck;
                    }
                  }
                  catch (ProxyException caught) {
                    failure = caught;
                    break messageFailure;
                  }
                  if (!matches) {
                    break authCheck;
                  }
                }
                catch (ProxyException caught) {
                  rethrown = caught;
                  throw unwrapException(rethrown);
                }
                // Same static describe method as above, called with a null third argument for the
                // AuthSession case.
                Object[] authArgs = FieldLookup.args(error, describeKey, null);
                Method authDescribe = FieldLookup.method(-397536622311501411L, seed);
                try {
                  message = (String)authDescribe.invoke(null, authArgs);
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                try {
                  if (false) {
                    throw (ProxyException)null;
                  }
                  if (flow != null) {
                    break messageResolved;
                  }
                }
                catch (ProxyException caught) {
                  branchFailure = caught;
                  throw unwrapException(branchFailure);
                }
              }
              try {
                if (false) {
                  throw (ProxyException)null;
                }
                // Next in order is OfflineSession; the checks run one after another and the first
                // match wins, so the order AuthSession, OfflineSession, RequestException,
                // LicenseException decides which text a value of several kinds gets.
                matches = error instanceof OfflineSession;
                break offlineCheck;
              }
              catch (ProxyException caught) {
                branchFailure = caught;
              }
              throw unwrapException(branchFailure);
            }
            requestCheck:
            {
              ProxyException branchFailure;
              offlineMessage:
              {
                try {
                  if (false) {
                    throw (ProxyException)null;
                  }
                  if (flow == null) {
                    break requestCheck;
                  }
                  if (!matches) {
                    break offlineMessage;
                  }
                }
                catch (ProxyException caught) {
                  throw unwrapException(caught);
                }
                // The extra text for the offline case is a bundle message looked up by a decoded
                // table entry with no format parameters, then passed to the same describe method.
                Object[] offlineTextArgs = FieldLookup.args(decode(-55442610 - 10443, 55442610 + 28903,
                                                                   (int)seed), messageKey, new Object[0]);
                Method offlineBundleMessage = FieldLookup.method(-502669728655507097L, seed);
                Object offlineText;
                try {
                  offlineText = offlineBundleMessage.invoke(null, offlineTextArgs);
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                Object[] offlineArgs = FieldLookup.args(error, describeKey, offlineText);
                Method offlineDescribe = FieldLookup.method(-397536622311501411L, seed);
                try {
                  message = (String)offlineDescribe.invoke(null, offlineArgs);
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                try {
                  if (false) {
                    throw (ProxyException)null;
                  }
                  if (flow != null) {
                    break messageResolved;
                  }
                }
                catch (ProxyException caught) {
                  branchFailure = caught;
                  throw unwrapException(branchFailure);
                }
              }
              try {
                if (false) {
                  throw (ProxyException)null;
                }
                // Then RequestException, which gets its own bundle text in the same way as the
                // offline case.
                matches = error instanceof RequestException;
                break requestCheck;
              }
              catch (ProxyException caught) {
                branchFailure = caught;
              }
              throw unwrapException(branchFailure);
            }
            licenseCheck:
            {
              ProxyException branchFailure;
              ProxyException rethrownBranch;
              licenseFailure:
              {
                requestMessage:
                {
                  try {
                    if (false) {
                      throw (ProxyException)null;
                    }
                    if (flow == null) {
                      break licenseCheck;
                    }
                    if (!matches) {
                      break requestMessage;
                    }
                  }
                  catch (ProxyException caught) {
                    throw unwrapException(caught);
                  }
                  // The request case differs from the offline case only in which table entry names
                  // the bundle text.
                  Object[] requestTextArgs = FieldLookup.args(decode(-55442610 - 10444,
                                                                     -55442610 - 8443, (int)seed), messageKey, new Object[0]);
                  Method requestBundleMessage = FieldLookup.method(-502669728655507097L, seed);
                  Object requestText;
                  try {
                    requestText = requestBundleMessage.invoke(null, requestTextArgs);
                  }
                  catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  Object[] requestArgs = FieldLookup.args(error, describeKey, requestText);
                  Method requestDescribe = FieldLookup.method(-397536622311501411L, seed);
                  try {
                    message = (String)requestDescribe.invoke(null, requestArgs);
                  }
                  catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  try {
                    if (false) {
                      throw (ProxyException)null;
                    }
                    if (flow != null) {
                      break messageResolved;
                    }
                  }
                  catch (ProxyException caught) {
                    branchFailure = caught;
                    break licenseFailure;
                  }
                }
                try {
                  if (false) {
                    throw (ProxyException)null;
                  }
                  try {
                    if (false) {
                      throw (ProxyException)null;
                    }
                    // When flow is null at this point the stored error itself becomes the resolved
                    // value cast to AssetRef below.
                    resolved = error;
                    if (flow == null) {
                      break ticketResolved;
                    }
                  }
                  catch (ProxyException caught) {
                    branchFailure = caught;
                    break licenseFailure;
                  }
                  // Last comes LicenseException; if no kind matches, message stays null and no
                  // notification text exists.
                  matches = resolved instanceof LicenseException;
                  break licenseCheck;
                }
                catch (ProxyException caught) {
                  rethrownBranch = caught;
                  throw unwrapException(rethrownBranch);
                }
              }
              try {
                throw unwrapException(branchFailure);
              }
              catch (ProxyException caught) {
                rethrownBranch = caught;
              }
              throw unwrapException(rethrownBranch);
            }
            if (matches) {
              LicenseException licenseError = (LicenseException)error;
              // A LicenseException is described by its own message plus a detail value fetched
              // from it, combined by a separate static method with its own key.
              String licenseText = licenseError.getMessage();
              Object[] detailArgs = FieldLookup.args(detailKey);
              Method detailMethod = FieldLookup.method(-397196490481603591L, seed);
              Object detail;
              try {
                detail = detailMethod.invoke(licenseError, detailArgs);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              Object[] licenseArgs = FieldLookup.args(licenseText, detail, licenseMessageKey);
              Method licenseMessage = FieldLookup.method(-293195180038301489L, seed);
              try {
                message = (String)licenseMessage.invoke(null, licenseArgs);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
            }
            break messageResolved;
          }
          try {
            throw unwrapException(failure);
          }
          catch (ProxyException caught) {
            rethrown = caught;
          }
          throw unwrapException(rethrown);
        }
        // After any message branch, the value used from here on is the ticket kept in the Ref
        // field, which the request step may have just replaced.
        resolved = ((Ref)FieldLookup.field(-292816144407114460L, seed).get(this)).get();
      }
      AssetRef ticket = (AssetRef)resolved;
      ProxyException failure;
      ProxyException rethrown;
      scheduleFailure:
      {
        scheduleTicket:
        {
          ClientStateHandler handler;
          stateReady:
          {
            ProxyException stateFailure;
            try {
              // handler is the enclosing ClientStateHandler; with a null flow the state check and
              // the store are skipped and the reset below runs directly.
              handler = (ClientStateHandler)FieldLookup.field(-292475174359752014L, seed).get(this);
              if (flow == null) {
                break stateReady;
              }
              Object[] checkArgs = FieldLookup.args(checkKey);
              Method checkState = FieldLookup.method(-293292526257539003L, seed);
              ClientStateHandler checked = handler;
              boolean active;
              try {
                // An inactive handler skips the store, reset, apply and report steps entirely and
                // goes to scheduling.
                active = (Boolean)checkState.invoke(checked, checkArgs);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              if (!active) {
                break scheduleTicket;
              }
            }
            catch (ProxyException caught) {
              try {
                throw unwrapException(caught);
              }
              catch (ProxyException wrapped) {
                stateFailure = wrapped;
                throw unwrapException(stateFailure);
              }
            }
            try {
              Object storeOwner = FieldLookup.field(-292475174359752014L, seed).get(this);
              Object[] storeArgs = FieldLookup.args(ticket, storeKey);
              Method storeTicket = FieldLookup.method(-441354006796658004L, seed);
              try {
                // An active handler stores the ticket first, even a null one, before the session
                // reset below.
                storeTicket.invoke(storeOwner, storeArgs);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              handler = (ClientStateHandler)FieldLookup.field(-292475174359752014L, seed).get(this);
              break stateReady;
            }
            catch (ProxyException caught) {
              stateFailure = caught;
            }
            throw unwrapException(stateFailure);
          }
          // The reset target is a field of the handler, the same field later read as the reporting
          // CodeWithMeSession, called with a key split into char, short and int.
          Object resetTarget = FieldLookup.field(-414031833755651445L, seed).get(handler);
          Object[] resetArgs = FieldLookup.args((char)resetChar, (short)resetShort, resetInt);
          Method reset = FieldLookup.method(-450918192443115728L, seed);
          try {
            reset.invoke(resetTarget, resetArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // The title comes from the bundle by a decoded table entry; it is shared by the shown
          // notification, the expire filter and the report details.
          Object[] titleArgs = FieldLookup.args(decode(-55442610 - 10445, 55442610 + 21633, (int)seed),
                                                messageKey, new Object[0]);
          Method bundleTitle = FieldLookup.method(-502669728655507097L, seed);
          String title;
          try {
            title = (String)bundleTitle.invoke(null, titleArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          reported:
          {
            ProxyException reportFailure;
            ProxyException reportRethrown;
            sourceFailure:
            {
              ProxyException handlerFailure;
              handlerLookupFailure:
              {
                ProxyException sourceCheckFailure;
                sourceLookupFailure:
                {
                  ProxyException notifyFailure;
                  notifyFailed:
                  {
                    noTicket:
                    {
                      ticketApplied:
                      {
                        ProxyException applyFailure;
                        try {
                          if (false) {
                            throw (ProxyException)null;
                          }
                          // A non-null ticket is applied and leads to the notification step; a
                          // null ticket, when flow is non-null, skips to the TicketSource step
                          // instead.
                          if (flow == null) {
                            break ticketApplied;
                          }
                          if (ticket == null) {
                            break noTicket;
                          }
                        }
                        catch (ProxyException caught) {
                          try {
                            throw unwrapException(caught);
                          }
                          catch (ProxyException wrapped) {
                            applyFailure = wrapped;
                            throw unwrapException(applyFailure);
                          }
                        }
                        try {
                          Object applyOwner = FieldLookup.field(-292475174359752014L, seed).get(this);
                          Object[] applyArgs = FieldLookup.args(ticket, applyKey);
                          Method applyTicket = FieldLookup.method(-398817883199223270L, seed);
                          try {
                            // Applying runs on the enclosing handler with the ticket and a derived
                            // key; a failure here propagates before any notification is shown.
                            applyTicket.invoke(applyOwner, applyArgs);
                            break ticketApplied;
                          }
                          catch (InvocationTargetException e) {
                            throw e.getTargetException();
                          }
                        }
                        catch (ProxyException caught) {
                          applyFailure = caught;
                        }
                        throw unwrapException(applyFailure);
                      }
                      // Every notification shown or expired by this method uses the ERROR type;
                      // the expire filter relies on this to find earlier ones.
                      NotificationType type = NotificationType.ERROR;
                      notified:
                      {
                        ServiceException shownError;
                        expireCheck:
                        {
                          ProxyException skipFailure;
                          skipNotify:
                          {
                            ProxyException notifyRethrown;
                            notifyError:
                            {
                              ProxyException titleFailure;
                              titleError:
                              {
                                try {
                                  if (false) {
                                    throw (ProxyException)null;
                                  }
                                  // Without a message nothing is shown; control falls to the
                                  // expire check, which runs only when the stored error is null.
                                  if (message == null) {
                                    break skipNotify;
                                  }
                                  shownError = error;
                                  if (flow == null) {
                                    break expireCheck;
                                  }
                                }
                                catch (ProxyException caught) {
                                  try {
                                    throw unwrapException(caught);
                                  }
                                  catch (ProxyException wrapped) {
                                    titleFailure = wrapped;
                                    break titleError;
                                  }
                                }
                                try {
                                  try {
                                    if (false) {
                                      throw (ProxyException)null;
                                    }
                                    // A LicenseException never produces a notification here, even
                                    // with a message; it also takes the expire path, which does
                                    // nothing because the error is not null.
                                    if (shownError instanceof LicenseException) {
                                      break skipNotify;
                                    }
                                  }
                                  catch (ProxyException caught) {
                                    titleFailure = caught;
                                    break titleError;
                                  }
                                  // The notification is shown by a static method taking title,
                                  // message, a derived key and the ERROR type.
                                  Object[] notifyArgs = FieldLookup.args(title, message, notifyKey, type);
                                  Method notifyMethod = FieldLookup.method(-362866775720206083L, seed);
                                  try {
                                    notifyMethod.invoke(null, notifyArgs);
                                  }
                                  catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                  }
                                  if (flow == null) {
                                    break skipNotify;
                                  }
                                  break notified;
                                }
                                catch (ProxyException caught) {
                                  notifyRethrown = caught;
                                  break notifyError;
                                }
                              }
                              try {
                                throw unwrapException(titleFailure);
                              }
                              catch (ProxyException caught) {
                                notifyRethrown = caught;
                              }
                            }
                            try {
                              throw unwrapException(notifyRethrown);
                            }
                            catch (ProxyException caught) {
                              skipFailure = caught;
                              throw unwrapException(skipFailure);
                            }
                          }
                          try {
                            if (false) {
                              throw (ProxyException)null;
                            }
                            shownError = error;
                            break expireCheck;
                          }
                          catch (ProxyException caught) {
                            skipFailure = caught;
                          }
                          throw unwrapException(skipFailure);
                        }
                        try {
                          // With no stored error, earlier ERROR notifications with an equal title
                          // are expired through isMatchingNotification; this needs type and title
                          // to be the exact values used when showing.
                          if (shownError == null) {
                            Object[] expireArgs = FieldLookup.args(expireKey,
                                                                   (Predicate<Notification>)notification -> isMatchingNotification(type, title, notification));
                            Method expireMethod = FieldLookup.method(-428937911115451345L, seed);
                            try {
                              expireMethod.invoke(null, expireArgs);
                            }
                            catch (InvocationTargetException e) {
                              throw e.getTargetException();
                            }
                          }
                        }
                        catch (ProxyException caught) {
                          throw unwrapException(caught);
                        }
                      }
                      try {
                        if (false) {
                          throw (ProxyException)null;
                        }
                        // With a non-null flow the notification step finishes the reporting phase;
                        // the method then returns without scheduling.
                        if (flow != null) {
                          break reported;
                        }
                      }
                      catch (ProxyException caught) {
                        notifyFailure = caught;
                        break notifyFailed;
                      }
                    }
                    ClientStateHandler sourceOwner;
                    sourceResolved:
                    {
                      sourceRejected:
                      {
                        try {
                          if (false) {
                            throw (ProxyException)null;
                          }
                          try {
                            if (false) {
                              throw (ProxyException)null;
                            }
                            // This step is reached when no ticket exists; it first offers the
                            // result to a TicketSource held by the enclosing handler.
                            sourceOwner = (ClientStateHandler)FieldLookup.field(-292475174359752014L, seed).get(this);
                            if (flow == null) {
                              break sourceResolved;
                            }
                          }
                          catch (ProxyException caught) {
                            notifyFailure = caught;
                            break notifyFailed;
                          }
                          // Only a field value that is a TicketSource is consulted; any other
                          // value, including null, goes straight to the reporting session.
                          if (!(FieldLookup.field(-413934525946924395L, seed)
                                  .get(sourceOwner) instanceof TicketSource)) {
                            break sourceRejected;
                          }
                        }
                        catch (ProxyException caught) {
                          sourceCheckFailure = caught;
                          break sourceLookupFailure;
                        }
                        try {
                          try {
                            if (false) {
                              throw (ProxyException)null;
                            }
                            sourceOwner = (ClientStateHandler)FieldLookup.field(-292475174359752014L, seed).get(this);
                            if (flow == null) {
                              break sourceResolved;
                            }
                          }
                          catch (ProxyException caught) {
                            handlerFailure = caught;
                            break handlerLookupFailure;
                          }
                          TicketSource source = (TicketSource)FieldLookup.field(-413934525946924395L, seed).get(sourceOwner);
                          Object[] sourceArgs = FieldLookup.args(sourceKey);
                          Method sourceCheck = FieldLookup.method(-293061436172738909L, seed);
                          boolean handled;
                          try {
                            handled = (Boolean)sourceCheck.invoke(source, sourceArgs);
                          }
                          catch (InvocationTargetException e) {
                            throw e.getTargetException();
                          }
                          // A true result from the TicketSource means the case is handled and no
                          // report is sent.
                          if (handled) {
                            break reported;
                          }
                        }
                        catch (ProxyException caught) {
                          reportFailure = caught;
                          break sourceFailure;
                        }
                      }
                      try {
                        if (false) {
                          throw (ProxyException)null;
                        }
                        sourceOwner = (ClientStateHandler)FieldLookup.field(-292475174359752014L, seed).get(this);
                      }
                      catch (ProxyException caught) {
                        reportRethrown = caught;
                        throw unwrapException(reportRethrown);
                      }
                    }
                    CodeWithMeSession reportSession;
                    Descriptor descriptor;
                    CertificateContext details;
                    try {
                      // The reporting session is the same handler field used for the reset above,
                      // cast to CodeWithMeSession.
                      reportSession = (CodeWithMeSession)FieldLookup.field(-414031833755651445L, seed).get(sourceOwner);
                      Object descriptorOwner = FieldLookup.field(-292475174359752014L, seed).get(this);
                      Object descriptorSource = FieldLookup.field(-413934525946924395L, seed).get(descriptorOwner);
                      Object[] descriptorArgs = FieldLookup.args(descriptorKey);
                      Method descriptorMethod = FieldLookup.method(-439323392359653232L, seed);
                      try {
                        // The descriptor comes from the TicketSource field even when it is not a
                        // TicketSource, so this call depends on that field supporting the method
                        // found by the handle.
                        descriptor = (Descriptor)descriptorMethod.invoke(descriptorSource, descriptorArgs);
                      }
                      catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      // Report details exist only when a message was built; otherwise null is
                      // passed, leaving the session to report without text.
                      details = message != null ? new CertificateContext<>(title, message) : null;
                    }
                    catch (ProxyException caught) {
                      throw unwrapException(caught);
                    }
                    // The application parameter is used only here; the report key is split into
                    // char, short and int and interleaved with the other arguments in this fixed
                    // order.
                    Object[] reportArgs = FieldLookup.args(application, (char)reportChar, descriptor,
                                                           (short)reportShort, details, reportInt);
                    Method report = FieldLookup.method(-407202604464460706L, seed);
                    try {
                      report.invoke(reportSession, reportArgs);
                      break reported;
                    }
                    catch (InvocationTargetException e) {
                      throw e.getTargetException();
                    }
                  }
                  try {
                    throw unwrapException(notifyFailure);
                  }
                  catch (ProxyException caught) {
                    sourceCheckFailure = caught;
                  }
                }
                try {
                  throw unwrapException(sourceCheckFailure);
                }
                catch (ProxyException caught) {
                  handlerFailure = caught;
                }
              }
              try {
                throw unwrapException(handlerFailure);
              }
              catch (ProxyException caught) {
                reportFailure = caught;
              }
            }
            try {
              throw unwrapException(reportFailure);
            }
            catch (ProxyException caught) {
              reportRethrown = caught;
            }
            throw unwrapException(reportRethrown);
          }
          try {
            if (false) {
              throw (ProxyException)null;
            }
            // With a non-null flow the method ends after reporting, so scheduling below happens
            // only on the inactive-handler route.
            if (flow != null) {
              return;
            }
          }
          catch (ProxyException caught) {
            failure = caught;
            break scheduleFailure;
          }
        }
        try {
          try {
            if (false) {
              throw (ProxyException)null;
            }
            // Without a ticket there is nothing to schedule from, so the method ends quietly.
            if (ticket == null) {
              return;
            }
          }
          catch (ProxyException caught) {
            failure = caught;
            break scheduleFailure;
          }
          Object scheduleOwner = FieldLookup.field(-292475174359752014L, seed).get(this);
          Object[] firstArgs = FieldLookup.args(firstValueKey);
          Method firstMethod = FieldLookup.method(-397762846117133289L, seed);
          Object firstValue;
          try {
            // Both scheduling values are read from the ticket itself, one with a derived long key
            // and one with a key split into char, short and int.
            firstValue = firstMethod.invoke(ticket, firstArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          Object[] secondArgs = FieldLookup.args((char)secondChar, (short)secondShort, secondInt);
          Method secondMethod = FieldLookup.method(-397829710348647698L, seed);
          Object secondValue;
          try {
            secondValue = secondMethod.invoke(ticket, secondArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          Object[] scheduleArgs = FieldLookup.args(scheduleKey, firstValue, secondValue);
          Method schedule = FieldLookup.method(-399216196966259074L, seed);
          try {
            // The schedule call runs on the enclosing handler with a derived key and the two
            // values read from the ticket.
            schedule.invoke(scheduleOwner, scheduleArgs);
            return;
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        catch (ProxyException caught) {
          rethrown = caught;
          throw unwrapException(rethrown);
        }
      }
      try {
        throw unwrapException(failure);
      }
      catch (ProxyException caught) {
        rethrown = caught;
      }
      throw unwrapException(rethrown);
    }
    catch (Throwable thrown) {
      // Any throwable, checked or not, leaves the method unchanged and undeclared through
      // sneakyThrow.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Schedules the next refresh using only the ticket in a Ref field, with handles and keys all
   * derived from the key argument. It first clears the same kind of holder flag as
   * refreshLicenseTicket, then reads two values from the ticket and hands them to a schedule
   * method.
   */
  @Override
  public void scheduleRefresh(long key) {
    try {
      // Each value passed on is derived from key by XOR with a fixed constant, so a different key
      // gives different arguments and handles.
      long firstValueKey = key ^ 0x25f8760361e2L;
      long secondValueKey = key ^ 0x7601a6796bb7L;
      int secondChar = (int)(secondValueKey >>> 48);
      int secondShort = (int)(secondValueKey << 16 >>> 48);
      int secondInt = (int)(secondValueKey << 32 >>> 32);
      long scheduleKey = key ^ 0x33618fa4850L;
      Object outer = FieldLookup.field(-924154843849708946L, key).get(this);
      Object holder = FieldLookup.field(-964713363258467131L, key).get(outer);
      Object[] arguments = FieldLookup.args(false);
      Method setFlag = FieldLookup.method(-1009840719932422989L, key);
      try {
        setFlag.invoke(holder, arguments);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The ticket may be null; whether that ends the method depends on the sign of key, tested
      // below.
      AssetRef ticket = (AssetRef)((Ref)FieldLookup.field(-922146982182107656L, key).get(this)).get();
      try {
        Object receiver = ticket;
        // For a non-negative key a missing ticket ends the method and the receiver becomes the
        // enclosing object; for a negative key the ticket itself stays the receiver and is used
        // even when null.
        if (key >= 0L) {
          if (receiver == null) {
            return;
          }
          receiver = FieldLookup.field(-924154843849708946L, key).get(this);
        }
        Object[] firstArgs = FieldLookup.args(firstValueKey);
        Method firstMethod = FieldLookup.method(-961930026694210357L, key);
        Object firstValue;
        try {
          // Both values are read from the ticket, so a null ticket on the negative-key route fails
          // here before scheduling.
          firstValue = firstMethod.invoke(ticket, firstArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] secondArgs = FieldLookup.args((char)secondChar, (short)secondShort, secondInt);
        Method secondMethod = FieldLookup.method(-961858766648014286L, key);
        Object secondValue;
        try {
          secondValue = secondMethod.invoke(ticket, secondArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] scheduleArgs = FieldLookup.args(scheduleKey, firstValue, secondValue);
        Method schedule = FieldLookup.method(-960982457531404638L, key);
        try {
          // The schedule method is invoked on the receiver chosen above, with a derived key and
          // the two ticket values.
          schedule.invoke(receiver, scheduleArgs);
          return;
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      catch (CryptoException caught) {
        // A CryptoException is rethrown unchanged; other exceptions pass straight to the outer
        // catch.
        throw unwrapException(caught);
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Filter for expiring notifications: it returns true only when the notification has the given
   * type and a title that the reflectively found static comparison accepts.
   */
  private static boolean isMatchingNotification(NotificationType type, String title, Notification notification) {
    try {
      long seed = 20503510924904L;
      String flow = CodeWithMeSession.flowKey();
      boolean matches;
      CryptoException failure;
      try {
        // Type is compared by reference first, which is enough for enum constants such as
        // NotificationType.ERROR, and avoids the title comparison on a mismatch.
        if (type != notification.getType()) {
          matches = false;
          return matches;
        }
        // The expected title is passed first and the notification's title second; either may be
        // null, and the outcome then depends on the comparison method.
        Object[] arguments = FieldLookup.args(title, notification.getTitle());
        Method compareTitles = FieldLookup.method(4606571843465133896L, seed);
        try {
          matches = (Boolean)compareTitles.invoke(null, arguments);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // With a null flow the comparison result is returned directly; otherwise the same result
        // is turned into an explicit true or false below.
        if (flow == null) {
          return matches;
        }
      }
      catch (CryptoException caught) {
        try {
          throw unwrapException(caught);
        }
        catch (CryptoException wrapped) {
          failure = wrapped;
          throw unwrapException(failure);
        }
      }
      try {
        if (!matches) {
          matches = false;
          return matches;
        }
        return true;
      }
      catch (CryptoException caught) {
        failure = caught;
      }
      throw unwrapException(failure);
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns its argument unchanged, so each throw unwrapException(e) in this class rethrows the
   * original exception object.
   */
  private static Exception unwrapException(Exception e) {
    return e;
  }

  // Decodes an entry of the string table once and caches it.
  private static String decode(int id, int keyA, int keyB) {
    // The slot comes from mixing id with keyB and a constant and keeping the low 16 bits; since
    // the tables hold three entries, a slot of 3 or more throws ArrayIndexOutOfBoundsException.
    int slot = (id ^ keyB ^ 0x22dc) & 0xffff;
    if (decodedStrings[slot] == null) {
      char[] chars = encodedStrings[slot].toCharArray();
      int shift;
      // The low byte of the first encoded char selects a base value from this 256-entry table, so
      // the same key pair decodes differently for different leading chars.
      switch (chars[0] & 0xff) {
        case 0: shift = 150; break;
        case 1: shift = 142; break;
        case 2: shift = 99; break;
        case 3: shift = 201; break;
        case 4: shift = 100; break;
        case 5: shift = 224; break;
        case 6: shift = 191; break;
        case 7: shift = 254; break;
        case 8: shift = 51; break;
        case 9: shift = 6; break;
        case 10: shift = 182; break;
        case 11: shift = 70; break;
        case 12: shift = 189; break;
        case 13: shift = 213; break;
        case 14: shift = 146; break;
        case 15: shift = 128; break;
        case 16: shift = 119; break;
        case 17: shift = 73; break;
        case 18: shift = 204; break;
        case 19: shift = 157; break;
        case 20: shift = 23; break;
        case 21: shift = 88; break;
        case 22: shift = 69; break;
        case 23: shift = 15; break;
        case 24: shift = 156; break;
        case 25: shift = 203; break;
        case 26: shift = 64; break;
        case 27: shift = 247; break;
        case 28: shift = 243; break;
        case 29: shift = 202; break;
        case 30: shift = 77; break;
        case 31: shift = 197; break;
        case 32: shift = 153; break;
        case 33: shift = 63; break;
        case 34: shift = 177; break;
        case 35: shift = 208; break;
        case 36: shift = 20; break;
        case 37: shift = 244; break;
        case 38: shift = 91; break;
        case 39: shift = 71; break;
        case 40: shift = 39; break;
        case 41: shift = 76; break;
        case 42: shift = 174; break;
        case 43: shift = 163; break;
        case 44: shift = 109; break;
        case 45: shift = 61; break;
        case 46: shift = 134; break;
        case 47: shift = 62; break;
        case 48: shift = 111; break;
        case 49: shift = 25; break;
        case 50: shift = 246; break;
        case 51: shift = 92; break;
        case 52: shift = 190; break;
        case 53: shift = 126; break;
        case 54: shift = 140; break;
        case 55: shift = 169; break;
        case 56: shift = 212; break;
        case 57: shift = 13; break;
        case 58: shift = 249; break;
        case 59: shift = 175; break;
        case 60: shift = 181; break;
        case 61: shift = 85; break;
        case 62: shift = 19; break;
        case 63: shift = 27; break;
        case 64: shift = 101; break;
        case 65: shift = 75; break;
        case 66: shift = 107; break;
        case 67: shift = 188; break;
        case 68: shift = 47; break;
        case 69: shift = 136; break;
        case 70: shift = 54; break;
        case 71: shift = 32; break;
        case 72: shift = 102; break;
        case 73: shift = 168; break;
        case 74: shift = 79; break;
        case 75: shift = 255; break;
        case 76: shift = 114; break;
        case 77: shift = 235; break;
        case 78: shift = 162; break;
        case 79: shift = 232; break;
        case 80: shift = 252; break;
        case 81: shift = 239; break;
        case 82: shift = 233; break;
        case 83: shift = 78; break;
        case 84: shift = 93; break;
        case 85: shift = 65; break;
        case 86: shift = 225; break;
        case 87: shift = 238; break;
        case 88: shift = 240; break;
        case 89: shift = 1; break;
        case 90: shift = 183; break;
        case 91: shift = 80; break;
        case 92: shift = 10; break;
        case 93: shift = 17; break;
        case 94: shift = 166; break;
        case 95: shift = 245; break;
        case 96: shift = 171; break;
        case 97: shift = 22; break;
        case 98: shift = 231; break;
        case 99: shift = 228; break;
        case 100: shift = 154; break;
        case 101: shift = 57; break;
        case 102: shift = 186; break;
        case 103: shift = 152; break;
        case 104: shift = 55; break;
        case 105: shift = 89; break;
        case 106: shift = 59; break;
        case 107: shift = 41; break;
        case 108: shift = 242; break;
        case 109: shift = 31; break;
        case 110: shift = 5; break;
        case 111: shift = 122; break;
        case 112: shift = 160; break;
        case 113: shift = 48; break;
        case 114: shift = 121; break;
        case 115: shift = 53; break;
        case 116: shift = 112; break;
        case 117: shift = 161; break;
        case 118: shift = 164; break;
        case 119: shift = 56; break;
        case 120: shift = 45; break;
        case 121: shift = 187; break;
        case 122: shift = 179; break;
        case 123: shift = 141; break;
        case 124: shift = 38; break;
        case 125: shift = 115; break;
        case 126: shift = 66; break;
        case 127: shift = 0; break;
        case 128: shift = 219; break;
        case 129: shift = 139; break;
        case 130: shift = 123; break;
        case 131: shift = 147; break;
        case 132: shift = 176; break;
        case 133: shift = 234; break;
        case 134: shift = 215; break;
        case 135: shift = 50; break;
        case 136: shift = 253; break;
        case 137: shift = 82; break;
        case 138: shift = 195; break;
        case 139: shift = 229; break;
        case 140: shift = 42; break;
        case 141: shift = 4; break;
        case 142: shift = 72; break;
        case 143: shift = 200; break;
        case 144: shift = 104; break;
        case 145: shift = 221; break;
        case 146: shift = 167; break;
        case 147: shift = 18; break;
        case 148: shift = 29; break;
        case 149: shift = 251; break;
        case 150: shift = 148; break;
        case 151: shift = 21; break;
        case 152: shift = 74; break;
        case 153: shift = 90; break;
        case 154: shift = 180; break;
        case 155: shift = 68; break;
        case 156: shift = 198; break;
        case 157: shift = 83; break;
        case 158: shift = 250; break;
        case 159: shift = 194; break;
        case 160: shift = 46; break;
        case 161: shift = 9; break;
        case 162: shift = 36; break;
        case 163: shift = 16; break;
        case 164: shift = 214; break;
        case 165: shift = 12; break;
        case 166: shift = 218; break;
        case 167: shift = 116; break;
        case 168: shift = 3; break;
        case 169: shift = 237; break;
        case 170: shift = 196; break;
        case 171: shift = 211; break;
        case 172: shift = 241; break;
        case 173: shift = 110; break;
        case 174: shift = 227; break;
        case 175: shift = 144; break;
        case 176: shift = 97; break;
        case 177: shift = 103; break;
        case 178: shift = 43; break;
        case 179: shift = 127; break;
        case 180: shift = 165; break;
        case 181: shift = 178; break;
        case 182: shift = 207; break;
        case 183: shift = 35; break;
        case 184: shift = 205; break;
        case 185: shift = 14; break;
        case 186: shift = 98; break;
        case 187: shift = 131; break;
        case 188: shift = 248; break;
        case 189: shift = 34; break;
        case 190: shift = 37; break;
        case 191: shift = 155; break;
        case 192: shift = 172; break;
        case 193: shift = 95; break;
        case 194: shift = 193; break;
        case 195: shift = 7; break;
        case 196: shift = 138; break;
        case 197: shift = 159; break;
        case 198: shift = 96; break;
        case 199: shift = 108; break;
        case 200: shift = 60; break;
        case 201: shift = 135; break;
        case 202: shift = 94; break;
        case 203: shift = 2; break;
        case 204: shift = 124; break;
        case 205: shift = 173; break;
        case 206: shift = 84; break;
        case 207: shift = 170; break;
        case 208: shift = 230; break;
        case 209: shift = 185; break;
        case 210: shift = 199; break;
        case 211: shift = 24; break;
        case 212: shift = 158; break;
        case 213: shift = 87; break;
        case 214: shift = 137; break;
        case 215: shift = 44; break;
        case 216: shift = 133; break;
        case 217: shift = 222; break;
        case 218: shift = 26; break;
        case 219: shift = 210; break;
        case 220: shift = 67; break;
        case 221: shift = 220; break;
        case 222: shift = 11; break;
        case 223: shift = 106; break;
        case 224: shift = 125; break;
        case 225: shift = 28; break;
        case 226: shift = 132; break;
        case 227: shift = 49; break;
        case 228: shift = 8; break;
        case 229: shift = 236; break;
        case 230: shift = 30; break;
        case 231: shift = 86; break;
        case 232: shift = 105; break;
        case 233: shift = 217; break;
        case 234: shift = 143; break;
        case 235: shift = 117; break;
        case 236: shift = 40; break;
        case 237: shift = 151; break;
        case 238: shift = 226; break;
        case 239: shift = 149; break;
        case 240: shift = 58; break;
        case 241: shift = 130; break;
        case 242: shift = 120; break;
        case 243: shift = 118; break;
        case 244: shift = 81; break;
        case 245: shift = 113; break;
        case 246: shift = 145; break;
        case 247: shift = 206; break;
        case 248: shift = 52; break;
        case 249: shift = 129; break;
        case 250: shift = 223; break;
        case 251: shift = 33; break;
        case 252: shift = 209; break;
        case 253: shift = 184; break;
        case 254: shift = 192; break;
        default: shift = 216; break;
      }
      int base = shift;
      int mixed;
      // The low byte of keyA ^ keyB minus the base, wrapped into 0..255, starts the key for even
      // positions. For example a low byte of 10 with a base of 150 gives -140, plus 256 is 116.
      int evenKey = ((mixed = keyA ^ keyB) & 0xff) - base;
      if (evenKey < 0) {
        evenKey += 256;
      }
      // The key for odd positions comes the same way from the second byte of keyA ^ keyB, again
      // wrapped into 0..255.
      int oddKey = ((mixed & 0xffff) >>> 8) - base;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int pos = 0; pos < chars.length; pos++) {
        int parity = pos % 2;
        char current = chars[pos];
        if (parity == 0) {
          chars[pos] = (char)(current ^ evenKey);
          // Each key is rotated right by 3 within 8 bits and mixed with the char just decoded. For
          // example a key of 1 rotates to 32 before the XOR, so every later char depends on all
          // earlier ones of the same parity.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
        }
        else {
          chars[pos] = (char)(current ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
        }
      }
      // The decoded string is interned and cached, so later calls with the same slot skip the work
      // and return the identical object.
      decodedStrings[slot] = new String(chars).intern();
    }
    return decodedStrings[slot];
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast to T lets the compiler treat any throwable as unchecked; the declared
    // RuntimeException return only lets callers write throw sneakyThrow(...), since this method
    // always throws.
    throw (T)thrown;
  }
}
