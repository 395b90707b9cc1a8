/*
 * Builds ping, obtain, prolong and release request objects and sends them, plus a generic floating
 * request whose signed reply text is checked before it is returned. Most steps call a Method or
 * Field that FieldLookup resolves from a numeric id and the caller's long key, and each reflective
 * call rethrows the callee's own exception instead of the reflection wrapper. Each public method
 * XORs its long key with fixed constants to get derived keys, and some of these are split into
 * char/short/int triples that resolveString joins back together. Message strings come from a table
 * that the static block fills (strings0) and that decodeString decodes lazily into strings1. Each
 * public method ends in a catch of Throwable that rethrows through sneakyThrow.
 */
package com.jetbrains.verify;

import com.jetbrains.ls.requests.AbstractRequest;
import com.jetbrains.ls.requests.ObtainTicketRequest;
import com.jetbrains.ls.requests.PingRequest;
import com.jetbrains.ls.requests.ProlongTicketRequest;
import com.jetbrains.ls.requests.ReleaseTicketRequest;
import com.jetbrains.ls.responses.AbstractFloatingResponse;
import com.jetbrains.ls.responses.ObtainTicketResponse;
import com.jetbrains.ls.responses.PingResponse;
import com.jetbrains.ls.responses.ProlongTicketResponse;
import com.jetbrains.ls.responses.ReleaseTicketResponse;
import com.jetbrains.ls.responses.ResponseCode;

import com.jetbrains.codeWithMe.model.FieldLookup;
import com.intellij.licensing.client.core.ClientException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TicketRpc extends RpcBase {
  /**
   * Holds the still-encoded table entries produced by the static block; decodeString reads a slot
   * from it and never writes to it.
   */
  private static final String[] strings0;
  /**
   * A lazily filled cache with the same three slots as strings0; a null entry means that slot has
   * not been decoded yet.
   */
  private static final String[] strings1;

  // Unpacks the encoded string table; strings1 caches decoded entries.
  static {
    // decoded has room for three entries, so count can reach three at most before the next store
    // throws ArrayIndexOutOfBoundsException.
    String[] decoded = new String[3];
    int count = 0;
    String source = "";
    int sourceLength = ""
        .length();
    // The first chunk is 'K' chars long, that is 75; the length of each later chunk is read from
    // the char just after the previous chunk.
    char chunkLength = 'K';
    // position starts at -1 because the outer loop increments it before reading, so the first
    // chunk starts at 0 and each later increment steps over the length char.
    int position = -1;
    outer:
    while (true) {
      position++;
      // The substring needs position + chunkLength to lie inside the source, so each length char
      // must match the data that follows it.
      char[] chunk = source.substring(position, position + chunkLength).toCharArray();
      int chunkSize = chunk.length;
      int index = 0;
      int limit = chunkSize;
      char[] target = chunk;
      // mask stays 91 and is combined with the salt for each index to form the XOR key, e.g. index
      // 0 uses 91 ^ 24 = 67 and index 1 uses 91 ^ 25 = 66.
      int mask = 91;
      int done;
      // done picks the next phase: 0 XORs the char at index and 1 tests whether the chunk is
      // finished. A chunk of at most one char starts by XORing, and a longer one starts with the
      // end test, which at index 0 leads straight to XOR.
      if (chunkSize <= 1) {
        done = 0;
      } else {
        done = 1;
      }
      while (true) {
        if (done == 0) {
          int currentMask = mask;
          char[] buffer = target;
          int at = index;
          while (true) {
            char[] out = buffer;
            int outIndex = at;
            int outMask = currentMask;
            char ch = buffer[at];
            int salt;
            // The salt repeats every 7 positions inside a chunk, so chars 0 and 7 are XORed with
            // the same key 67.
            switch (index % 7) {
              case 0:
                salt = 24;
                break;
              case 1:
                salt = 25;
                break;
              case 2:
                salt = 99;
                break;
              case 3:
                salt = 30;
                break;
              case 4:
                salt = 20;
                break;
              case 5:
                salt = 106;
                break;
              default:
                salt = 38;
                break;
            }
            // out and target are both the chunk array, so the XOR decodes the chunk in place.
            out[outIndex] = (char) (ch ^ (outMask ^ salt));
            index++;
            // mask is never zero here, so the inner loop handles exactly one char per pass before
            // control returns to the phase switch.
            if (mask != 0) {
              break;
            }
            currentMask = mask;
            buffer = target;
            at = mask;
          }
          done = 1;
          continue;
        }
        int remaining = limit;
        char[] unusedBuffer = target;
        int unusedMask = mask;
        limit = remaining;
        // Once index reaches the chunk length, every char has been XORed, and the chunk is
        // interned and appended to decoded.
        if (remaining <= index) {
          String value = new String(target).intern();
          int unusedLimit = limit;
          decoded[count++] = value;
          // Moves past the chunk. If source remains, the char at the new position is the next
          // chunk's length, and break returns to the outer loop, whose increment skips that char.
          if ((position += chunkLength) < sourceLength) {
            chunkLength = source.charAt(position);
            break;
          }
          // The source is used up, so the table is published and the empty cache of equal size is
          // created; this is the only place either final field is assigned.
          strings0 = decoded;
          strings1 = new String[3];
          break outer;
        }
        done = 0;
      }
    }
  }

  /**
   * Fills a new PingRequest through a chain of reflective calls keyed by pid, then passes hostId,
   * a derived key and the request to a final static call whose result is returned. Each setter
   * call stores the value made by the call just before it, and any failure ends the method with
   * the callee's exception.
   */
  public static PingResponse ping(long pid, String hostId, String ticketId, Map helloFileContent) throws VerifyException, IOException {
    try {
      // pid is XORed with a 48-bit constant, so only its low 48 bits change. The result is split
      // into bits 48-63, 32-47 and 0-31, the char/short/int layout that resolveString takes and
      // rebuilds. For example, pid 0 gives 0x11bbc3574fcb, which splits into 0, 0x11bb and
      // 0xc3574fcb.
      long firstKey = pid ^ 0x11bbc3574fcbL;
      int firstHigh = (int) (firstKey >>> 48);
      int firstMid = (int) (firstKey << 16 >>> 48);
      int firstLow = (int) (firstKey << 32 >>> 32);
      long secondKey = pid ^ 0x644d0f6f4891L;
      long thirdKey = pid ^ 0x7c98aae492d1L;
      int thirdHigh = (int) (thirdKey >>> 48);
      int thirdMid = (int) (thirdKey << 16 >>> 48);
      int thirdLow = (int) (thirdKey << 32 >>> 32);
      long fourthKey = pid ^ 0x1ba49fbdb097L;
      long fifthKey = pid ^ 0x4127bea9c626L;
      PingRequest request = new PingRequest();
      // The triple plus ticketId follows resolveString's parameter order (char, short, String,
      // int).
      Object[] args = FieldLookup.args((char) firstHigh, (short) firstMid, ticketId, firstLow);
      Method method = FieldLookup.resolveMethod(-8821628245632367047L, pid);
      Object value;
      // A null receiver means the resolved method must be static; its result becomes the single
      // argument of the next call.
      try {
        value = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(value);
      method = FieldLookup.resolveMethod(-8894962839107950686L, pid);
      try {
        // Invoked on request, so the resolved method is an instance method that stores the value
        // on this PingRequest.
        method.invoke(request, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // secondKey is passed as one long, since its callee takes no split triple.
      args = FieldLookup.args(secondKey);
      method = FieldLookup.resolveMethod(-8894919989941935728L, pid);
      try {
        value = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(value);
      method = FieldLookup.resolveMethod(-8894840486115071975L, pid);
      try {
        method.invoke(request, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The third triple has no string parameter, so it matches a (char, short, int) callee rather
      // than resolveString.
      args = FieldLookup.args((char) thirdHigh, (short) thirdMid, thirdLow);
      method = FieldLookup.resolveMethod(-8894780385477739876L, pid);
      try {
        value = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(value);
      method = FieldLookup.resolveMethod(-8894735028578056131L, pid);
      try {
        method.invoke(request, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // ticketId itself is also stored on the request, apart from the value derived from it above.
      args = FieldLookup.args(ticketId);
      method = FieldLookup.resolveMethod(-8894619857008314217L, pid);
      try {
        method.invoke(request, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The string from fourthKey is the build number, which is set directly instead of through a
      // resolved method.
      args = FieldLookup.args(fourthKey);
      method = FieldLookup.resolveMethod(-8775051504864325305L, pid);
      String buildNumber;
      try {
        buildNumber = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      request.setBuildNumber(buildNumber);
      // The no-arg static call returns a boxed Long that is unboxed, so a null return would fail
      // with NullPointerException.
      args = FieldLookup.noArgs();
      method = FieldLookup.resolveMethod(-8784213291680398589L, pid);
      long number;
      try {
        number = (Long) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(number);
      method = FieldLookup.resolveMethod(-8895699392481557270L, pid);
      try {
        method.invoke(request, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // helloFileContent is handed as given, null included, to the resolved setter.
      args = FieldLookup.args(helloFileContent);
      method = FieldLookup.resolveMethod(-8895612097720314056L, pid);
      try {
        method.invoke(request, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The final call takes hostId, the fifth derived key and the filled request; its result is
      // cast to PingResponse, so any other type fails with ClassCastException.
      args = FieldLookup.args(hostId, fifthKey, request);
      method = FieldLookup.resolveMethod(-8895594069241524996L, pid);
      try {
        value = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      return (PingResponse) value;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Computes a long and four strings first, because the ObtainTicketRequest constructor needs all
   * of them. It then sets the build number and helloFileContent and sends the request with
   * ticketId and sixthKey.
   */
  public static ObtainTicketResponse obtainTicket(String ticketId, String projectName, long instanceId, int licenseType, int renewablePeriod, boolean renewable, Map helloFileContent) throws VerifyException, IOException {
    try {
      // Uses the same 48-bit XOR and 16/16/32 split as ping, with different constants. thirdKey,
      // fifthKey and sixthKey stay whole longs because their callees take a single long.
      long firstKey = instanceId ^ 0x5885db477bf6L;
      int firstHigh = (int) (firstKey >>> 48);
      int firstMid = (int) (firstKey << 16 >>> 48);
      int firstLow = (int) (firstKey << 32 >>> 32);
      long secondKey = instanceId ^ 0x35a6b2f4a6ecL;
      int secondHigh = (int) (secondKey >>> 48);
      int secondMid = (int) (secondKey << 16 >>> 48);
      int secondLow = (int) (secondKey << 32 >>> 32);
      long thirdKey = instanceId ^ 0x2d73177f7cacL;
      long fourthKey = instanceId ^ 0x3eaa2adbaa27L;
      int fourthHigh = (int) (fourthKey >>> 48);
      int fourthMid = (int) (fourthKey << 16 >>> 48);
      int fourthLow = (int) (fourthKey << 32 >>> 32);
      long fifthKey = instanceId ^ 0x529a87ad84aaL;
      long sixthKey = instanceId ^ 0x819a6b9f21bL;
      Object[] args = FieldLookup.noArgs();
      Method method = FieldLookup.resolveMethod(-5609939551621466306L, instanceId);
      long number;
      try {
        number = (Long) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // projectName is the only caller value that enters the derived strings; the second and
      // fourth triples are passed without a string.
      args = FieldLookup.args((char) firstHigh, (short) firstMid, projectName, firstLow);
      method = FieldLookup.resolveMethod(-5643556896027184636L, instanceId);
      String firstValue;
      try {
        firstValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args((char) secondHigh, (short) secondMid, secondLow);
      method = FieldLookup.resolveMethod(-5714455071129039199L, instanceId);
      String secondValue;
      try {
        secondValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(thirdKey);
      method = FieldLookup.resolveMethod(-5714033993650973267L, instanceId);
      String thirdValue;
      try {
        thirdValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args((char) fourthHigh, (short) fourthMid, fourthLow);
      method = FieldLookup.resolveMethod(-5618841063515728355L, instanceId);
      String fourthValue;
      try {
        fourthValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The argument order must match the constructor: number, projectName, licenseType,
      // renewablePeriod, renewable, then the four derived strings from first to fourth.
      ObtainTicketRequest request = new ObtainTicketRequest(number, projectName, licenseType, renewablePeriod, renewable, firstValue, secondValue, thirdValue, fourthValue);
      args = FieldLookup.args(fifthKey);
      method = FieldLookup.resolveMethod(-5618935322896358022L, instanceId);
      String buildNumber;
      try {
        buildNumber = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The build number is set after construction, so it is not part of the constructor
      // arguments.
      request.setBuildNumber(buildNumber);
      args = FieldLookup.args(helloFileContent);
      method = FieldLookup.resolveMethod(-5714743762066431227L, instanceId);
      try {
        method.invoke(request, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // ticketId comes first, followed by sixthKey and the request; the result is cast to
      // ObtainTicketResponse.
      args = FieldLookup.args(ticketId, sixthKey, request);
      method = FieldLookup.resolveMethod(-5714564981281146687L, instanceId);
      Object value;
      try {
        value = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      return (ObtainTicketResponse) value;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Follows the same steps as obtainTicket, but hostId feeds the first derived string, and the
   * request is built from number, lsRegServerUrl, hostId and the four strings. In this signature
   * the key instanceId comes last.
   */
  public static ProlongTicketResponse prolongTicket(String ticketId, String lsRegServerUrl, String hostId, Map helloFileContent, long instanceId) throws VerifyException, IOException {
    try {
      long firstKey = instanceId ^ 0x1ca4581fc928L;
      int firstHigh = (int) (firstKey >>> 48);
      int firstMid = (int) (firstKey << 16 >>> 48);
      int firstLow = (int) (firstKey << 32 >>> 32);
      long secondKey = instanceId ^ 0x718731ac1432L;
      int secondHigh = (int) (secondKey >>> 48);
      int secondMid = (int) (secondKey << 16 >>> 48);
      int secondLow = (int) (secondKey << 32 >>> 32);
      long thirdKey = instanceId ^ 0x69529427ce72L;
      long fourthKey = instanceId ^ 0x7a8ba98318f9L;
      int fourthHigh = (int) (fourthKey >>> 48);
      int fourthMid = (int) (fourthKey << 16 >>> 48);
      int fourthLow = (int) (fourthKey << 32 >>> 32);
      long fifthKey = instanceId ^ 0x16bb04f53674L;
      long sixthKey = instanceId ^ 0x4c3825e140c5L;
      Object[] args = FieldLookup.noArgs();
      Method method = FieldLookup.resolveMethod(70713521962780128L, instanceId);
      long number;
      try {
        number = (Long) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // hostId is the caller value in this first derivation and is also passed unchanged to the
      // constructor below.
      args = FieldLookup.args((char) firstHigh, (short) firstMid, hostId, firstLow);
      method = FieldLookup.resolveMethod(247780197624922330L, instanceId);
      String firstValue;
      try {
        firstValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args((char) secondHigh, (short) secondMid, secondLow);
      method = FieldLookup.resolveMethod(174630218474208383L, instanceId);
      String secondValue;
      try {
        secondValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(thirdKey);
      method = FieldLookup.resolveMethod(175051575091652467L, instanceId);
      String thirdValue;
      try {
        thirdValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args((char) fourthHigh, (short) fourthMid, fourthLow);
      method = FieldLookup.resolveMethod(61812289201562819L, instanceId);
      String fourthValue;
      try {
        fourthValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The four derived strings follow hostId from first to fourth; swapping them would give each
      // field another derivation's value.
      ProlongTicketRequest request = new ProlongTicketRequest(number, lsRegServerUrl, hostId, firstValue, secondValue, thirdValue, fourthValue);
      args = FieldLookup.args(fifthKey);
      method = FieldLookup.resolveMethod(61867567727679396L, instanceId);
      String buildNumber;
      try {
        buildNumber = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      request.setBuildNumber(buildNumber);
      args = FieldLookup.args(helloFileContent);
      method = FieldLookup.resolveMethod(175467702230323675L, instanceId);
      try {
        method.invoke(request, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // ticketId, not hostId, is the first argument of the sending call.
      args = FieldLookup.args(ticketId, sixthKey, request);
      method = FieldLookup.resolveMethod(175514271126456863L, instanceId);
      Object value;
      try {
        value = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      return (ProlongTicketResponse) value;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Mirrors prolongTicket with ReleaseTicketRequest. ticketId feeds the first derivation and the
   * request, and tempTicketId is passed only to the final sending call.
   */
  public static ReleaseTicketResponse releaseTicket(String tempTicketId, String hostId, long instanceId, String ticketId, Map helloFileContent) throws VerifyException, IOException {
    try {
      long firstKey = instanceId ^ 0x7a3a366a4de8L;
      int firstHigh = (int) (firstKey >>> 48);
      int firstMid = (int) (firstKey << 16 >>> 48);
      int firstLow = (int) (firstKey << 32 >>> 32);
      long secondKey = instanceId ^ 0x17195fd990f2L;
      int secondHigh = (int) (secondKey >>> 48);
      int secondMid = (int) (secondKey << 16 >>> 48);
      int secondLow = (int) (secondKey << 32 >>> 32);
      long thirdKey = instanceId ^ 0xfccfa524ab2L;
      long fourthKey = instanceId ^ 0x1c15c7f69c39L;
      int fourthHigh = (int) (fourthKey >>> 48);
      int fourthMid = (int) (fourthKey << 16 >>> 48);
      int fourthLow = (int) (fourthKey << 32 >>> 32);
      long fifthKey = instanceId ^ 0x70256a80b2b4L;
      long sixthKey = instanceId ^ 0x2aa64b94c405L;
      Object[] args = FieldLookup.noArgs();
      Method method = FieldLookup.resolveMethod(-8918430128793648864L, instanceId);
      long number;
      try {
        number = (Long) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // ticketId is both the input of the first derived string and, below, a constructor argument
      // of its own.
      args = FieldLookup.args((char) firstHigh, (short) firstMid, ticketId, firstLow);
      method = FieldLookup.resolveMethod(-8669380523875187686L, instanceId);
      String firstValue;
      try {
        firstValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args((char) secondHigh, (short) secondMid, secondLow);
      method = FieldLookup.resolveMethod(-8742595337903818561L, instanceId);
      String secondValue;
      try {
        secondValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args(thirdKey);
      method = FieldLookup.resolveMethod(-8742174189458267213L, instanceId);
      String thirdValue;
      try {
        thirdValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = FieldLookup.args((char) fourthHigh, (short) fourthMid, fourthLow);
      method = FieldLookup.resolveMethod(-8927260990653243389L, instanceId);
      String fourthValue;
      try {
        fourthValue = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Constructor order: number, ticketId, hostId, then the four derived strings from first to
      // fourth.
      ReleaseTicketRequest request = new ReleaseTicketRequest(number, ticketId, hostId, firstValue, secondValue, thirdValue, fourthValue);
      args = FieldLookup.args(fifthKey);
      method = FieldLookup.resolveMethod(-8927354198002822300L, instanceId);
      String buildNumber;
      try {
        buildNumber = (String) method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      request.setBuildNumber(buildNumber);
      args = FieldLookup.args(helloFileContent);
      method = FieldLookup.resolveMethod(-8741763488146549477L, instanceId);
      try {
        method.invoke(request, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // This is the only use of tempTicketId; the result is cast to ReleaseTicketResponse.
      args = FieldLookup.args(tempTicketId, sixthKey, request);
      method = FieldLookup.resolveMethod(-8741509060870500641L, instanceId);
      Object value;
      try {
        value = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      return (ReleaseTicketResponse) value;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Sends request through a static call keyed by endpointId, reads the response from a field of
   * that call's result, and returns it after optional checks. If VerifyException.state() is zero
   * or the response code is not OK, the response is returned unchecked. Otherwise its text must
   * pass a signature check and carry a leading number not below a threshold, or a VerifyException
   * is thrown.
   */
  @NotNull
  public static AbstractFloatingResponse sendFloatingRequest(String ticketId, long endpointId, AbstractRequest request) throws VerifyException, IOException {
    try {
      // Only firstKey is split; secondKey stays a long for the signature check call.
      long firstKey = endpointId ^ 0x562e9ee547c8L;
      int firstHigh = (int) (firstKey >>> 48);
      int firstMid = (int) (firstKey << 16 >>> 48);
      int firstLow = (int) (firstKey << 32 >>> 32);
      long secondKey = endpointId ^ 0x6bc952baceaaL;
      // state is read once, and a zero value skips every check below.
      int state = VerifyException.state();
      // The order here is char, short, int, then ticketId and request, unlike the resolveString
      // layout.
      Object[] args = FieldLookup.args((char) firstHigh, (short) firstMid, firstLow, ticketId, request);
      Method method = FieldLookup.resolveMethod(4803837148683707116L, endpointId);
      Object value;
      try {
        value = method.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The response object is taken with Field.get from the value the send call returned.
      AbstractFloatingResponse response = (AbstractFloatingResponse) FieldLookup.resolveField(4630225511318796458L,
          endpointId).get(value);
      int flag = state;
      AbstractFloatingResponse result;
      try {
        // The unreachable throw never runs; it only gives the try block a statement that can throw
        // VerifyException, matching its catch.
        if (false) {
          throw (VerifyException) null;
        }
        result = response;
        if (flag == 0) {
          return result;
        }
        // A non-OK response is returned as it is, and only an OK response goes on to verification;
        // a null response would fail here with NullPointerException.
        if (result.getResponseCode() != ResponseCode.OK) {
          result = response;
          return result;
        }
      } catch (VerifyException e) {
        throw unwrap(e);
      }
      // A no-arg instance method on response supplies the text that is verified and then parsed.
      args = FieldLookup.noArgs();
      method = FieldLookup.resolveMethod(4804020986970626586L, endpointId);
      String responseText;
      try {
        responseText = (String) method.invoke(response, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      VerifyException failure;
      // Jump targets: break checked goes to the final throw; break parse skips to the number parse
      // with separator still equal to flag; break verify goes to setting separator to 58.
      checked: {
        String text;
        int separator;
        parse: {
          verify: {
            VerifyException caught;
            try {
              if (false) {
                throw (VerifyException) null;
              }
              text = responseText;
              separator = flag;
              // For a non-positive endpointId the signature check is skipped.
              if (endpointId <= 0L) {
                break parse;
              }
              if (separator == 0) {
                break verify;
              }
              // A null text ends at the final VerifyException rather than at a parse error.
              if (text == null) {
                break checked;
              }
            } catch (VerifyException e) {
              try {
                throw unwrap(e);
              } catch (VerifyException inner) {
                caught = inner;
                throw unwrap(caught);
              }
            }
            try {
              args = FieldLookup.noArgs();
              method = FieldLookup.resolveMethod(4803955418990414210L, endpointId);
              Object signature;
              try {
                // The signature object comes from another no-arg instance method on the same
                // response.
                signature = method.invoke(response, args);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              // The static verifier gets secondKey, the text, the signature and an empty
              // SignatureOption array. A normal return means the text passed; a VerifyException
              // from it is caught below and rethrown.
              args = FieldLookup.args(secondKey, responseText, signature,
                  new SignatureOption[]{});
              method = FieldLookup.resolveMethod(4613796102271376270L, endpointId);
              try {
                method.invoke(null, args);
                text = responseText;
                break verify;
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
            } catch (VerifyException e) {
              caught = e;
            }
            throw unwrap(caught);
          }
          // 58 is the char code of ':', so the leading number is the text before the first colon.
          separator = 58;
        }
        // Example: text "12345:abc" gives issued 12345. With no colon, indexOf returns -1 and
        // substring throws StringIndexOutOfBoundsException; a non-numeric prefix throws
        // NumberFormatException.
        long issued = Long.parseLong(responseText.substring(0, text.indexOf(separator)));
        int comparison;
        expiry: {
          try {
            args = FieldLookup.noArgs();
            // The threshold comes from a no-arg static call and is unboxed from Long.
            method = FieldLookup.resolveMethod(4629266844023899429L, endpointId);
            long threshold;
            try {
              threshold = (Long) method.invoke(null, args);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            // comparison holds the sign of issued against threshold as -1, 0 or 1; comparing
            // directly avoids the overflow a long subtraction could cause.
            comparison = issued < threshold ? -1 : issued == threshold ? 0 : 1;
            if (endpointId <= 0L) {
              break expiry;
            }
            // An issued value below the threshold fails with a message from the decoded table; an
            // equal or greater value passes.
            if (comparison < 0) {
              throw new VerifyException(decodeString(-1979288070 - -(char) -16807, -1979288070 - -(char) -3282, (int) endpointId));
            }
          } catch (VerifyException e) {
            throw unwrap(e);
          }
          try {
            if (false) {
              throw (VerifyException) null;
            }
            // After the threshold check passes, comparison takes flag, which is nonzero on this
            // path, so the test below returns the response.
            comparison = flag;
          } catch (VerifyException e) {
            failure = e;
            throw unwrap(failure);
          }
        }
        try {
          if (false) {
            throw (VerifyException) null;
          }
          // On the non-positive endpointId path comparison still holds the raw sign, so an issued
          // value equal to the threshold falls through to the throw below.
          if (comparison != 0) {
            result = response;
            return result;
          }
        } catch (VerifyException e) {
          failure = e;
          throw unwrap(failure);
        }
      }
      try {
        // Reached for a null text or a zero comparison; the message comes from the decoded table,
        // and the exception is caught and rethrown as the same object.
        throw new VerifyException(decodeString(-1979288070 - -(char) -16808, 1979288070 - (char) -7918, (int) endpointId));
      } catch (VerifyException e) {
        failure = e;
      }
      throw unwrap(failure);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Rebuilds the 64-bit key from the triple, decodes a table string for it, and returns that
   * string directly when VerifyException.state() is zero. Otherwise the decoded text is compared
   * with expected. On a match the result of a static call with firstKey is returned; on a
   * mismatch, including a null expected, the result of one with secondKey is returned.
   */
  public static String resolveString(char keyHigh, short keyMid, String expected, int keyLow) {
    try {
      // keyMid is sign-extended when widened, so << 48 then >>> 16 keeps only its 16 bits at
      // positions 32-47, and << 32 >>> 32 clears keyLow's sign extension. Example: (0, 0x11bb,
      // 0xc3574fcb) gives back 0x11bbc3574fcb.
      long key = (long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long firstKey = key ^ 0x19d131d3e29fL;
      long secondKey = key ^ 0x2b401e8fdeb9L;
      int state = VerifyException.state();
      String text;
      fallback: {
        ClientException caught;
        try {
          // Only the low 32 bits of key reach decodeString, where they both pick the table slot
          // and seed the char keys.
          text = decodeString(-134608890 - 19018, -134608890 - 8191, (int) key);
          if (state == 0) {
            return text;
          }
          if (!text.equals(expected)) {
            break fallback;
          }
        } catch (ClientException e) {
          try {
            throw unwrap(e);
          } catch (ClientException inner) {
            caught = inner;
            throw unwrap(caught);
          }
        }
        try {
          // The matching case passes firstKey as a single long to its resolved static method.
          Object[] args = FieldLookup.args(firstKey);
          Method method = FieldLookup.resolveMethod(-3799073350921647810L, key);
          try {
            return (String) method.invoke(null, args);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        } catch (ClientException e) {
          caught = e;
        }
        throw unwrap(caught);
      }
      // The mismatch case passes secondKey as a single long to a different resolved static method.
      Object[] args = FieldLookup.args(secondKey);
      Method method = FieldLookup.resolveMethod(-3895441335235191079L, key);
      try {
        text = (String) method.invoke(null, args);
        return text;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns its argument unchanged, so each throw unwrap(e) rethrows the same exception object,
   * which the method's outer catch of Throwable then receives.
   */
  private static Exception unwrap(Exception exception) {
    return exception;
  }

  // Decodes one entry of the string table and caches it.
  private static String decodeString(int index, int seed, int key) {
    // The slot mixes index, key and a constant and keeps 16 bits, so it must land inside the
    // three-entry table or the lookup throws ArrayIndexOutOfBoundsException; a given index and key
    // always reach the same slot.
    int slot = (index ^ key ^ 0x75a7) & 0xffff;
    // Each slot is decoded once. The first result is cached and returned on every later call for
    // that slot, whatever seed that call passes.
    if (strings1[slot] == null) {
      char[] chars = strings0[slot].toCharArray();
      int shift;
      // The low byte of the first encoded char picks a shift from a 256-entry table; that first
      // char is itself decoded in the loop below as well.
      switch (chars[0] & 0xff) {
        case 0:
          shift = 41;
          break;
        case 1:
          shift = 147;
          break;
        case 2:
          shift = 61;
          break;
        case 3:
          shift = 39;
          break;
        case 4:
          shift = 189;
          break;
        case 5:
          shift = 29;
          break;
        case 6:
          shift = 206;
          break;
        case 7:
          shift = 182;
          break;
        case 8:
          shift = 3;
          break;
        case 9:
          shift = 144;
          break;
        case 10:
          shift = 35;
          break;
        case 11:
          shift = 254;
          break;
        case 12:
          shift = 52;
          break;
        case 13:
          shift = 162;
          break;
        case 14:
          shift = 133;
          break;
        case 15:
          shift = 124;
          break;
        case 16:
          shift = 92;
          break;
        case 17:
          shift = 184;
          break;
        case 18:
          shift = 69;
          break;
        case 19:
          shift = 108;
          break;
        case 20:
          shift = 48;
          break;
        case 21:
          shift = 210;
          break;
        case 22:
          shift = 6;
          break;
        case 23:
          shift = 102;
          break;
        case 24:
          shift = 240;
          break;
        case 25:
          shift = 45;
          break;
        case 26:
          shift = 1;
          break;
        case 27:
          shift = 251;
          break;
        case 28:
          shift = 153;
          break;
        case 29:
          shift = 154;
          break;
        case 30:
          shift = 194;
          break;
        case 31:
          shift = 18;
          break;
        case 32:
          shift = 185;
          break;
        case 33:
          shift = 9;
          break;
        case 34:
          shift = 112;
          break;
        case 35:
          shift = 171;
          break;
        case 36:
          shift = 238;
          break;
        case 37:
          shift = 231;
          break;
        case 38:
          shift = 143;
          break;
        case 39:
          shift = 203;
          break;
        case 40:
          shift = 127;
          break;
        case 41:
          shift = 86;
          break;
        case 42:
          shift = 204;
          break;
        case 43:
          shift = 164;
          break;
        case 44:
          shift = 217;
          break;
        case 45:
          shift = 49;
          break;
        case 46:
          shift = 46;
          break;
        case 47:
          shift = 212;
          break;
        case 48:
          shift = 211;
          break;
        case 49:
          shift = 119;
          break;
        case 50:
          shift = 14;
          break;
        case 51:
          shift = 146;
          break;
        case 52:
          shift = 252;
          break;
        case 53:
          shift = 101;
          break;
        case 54:
          shift = 150;
          break;
        case 55:
          shift = 17;
          break;
        case 56:
          shift = 163;
          break;
        case 57:
          shift = 190;
          break;
        case 58:
          shift = 91;
          break;
        case 59:
          shift = 5;
          break;
        case 60:
          shift = 44;
          break;
        case 61:
          shift = 209;
          break;
        case 62:
          shift = 233;
          break;
        case 63:
          shift = 105;
          break;
        case 64:
          shift = 4;
          break;
        case 65:
          shift = 107;
          break;
        case 66:
          shift = 229;
          break;
        case 67:
          shift = 139;
          break;
        case 68:
          shift = 103;
          break;
        case 69:
          shift = 54;
          break;
        case 70:
          shift = 170;
          break;
        case 71:
          shift = 21;
          break;
        case 72:
          shift = 247;
          break;
        case 73:
          shift = 109;
          break;
        case 74:
          shift = 180;
          break;
        case 75:
          shift = 111;
          break;
        case 76:
          shift = 22;
          break;
        case 77:
          shift = 201;
          break;
        case 78:
          shift = 193;
          break;
        case 79:
          shift = 59;
          break;
        case 80:
          shift = 237;
          break;
        case 81:
          shift = 0;
          break;
        case 82:
          shift = 118;
          break;
        case 83:
          shift = 250;
          break;
        case 84:
          shift = 100;
          break;
        case 85:
          shift = 187;
          break;
        case 86:
          shift = 15;
          break;
        case 87:
          shift = 220;
          break;
        case 88:
          shift = 142;
          break;
        case 89:
          shift = 246;
          break;
        case 90:
          shift = 73;
          break;
        case 91:
          shift = 160;
          break;
        case 92:
          shift = 98;
          break;
        case 93:
          shift = 200;
          break;
        case 94:
          shift = 155;
          break;
        case 95:
          shift = 70;
          break;
        case 96:
          shift = 186;
          break;
        case 97:
          shift = 51;
          break;
        case 98:
          shift = 72;
          break;
        case 99:
          shift = 10;
          break;
        case 100:
          shift = 145;
          break;
        case 101:
          shift = 244;
          break;
        case 102:
          shift = 140;
          break;
        case 103:
          shift = 47;
          break;
        case 104:
          shift = 249;
          break;
        case 105:
          shift = 248;
          break;
        case 106:
          shift = 57;
          break;
        case 107:
          shift = 64;
          break;
        case 108:
          shift = 168;
          break;
        case 109:
          shift = 36;
          break;
        case 110:
          shift = 16;
          break;
        case 111:
          shift = 242;
          break;
        case 112:
          shift = 138;
          break;
        case 113:
          shift = 26;
          break;
        case 114:
          shift = 88;
          break;
        case 115:
          shift = 77;
          break;
        case 116:
          shift = 23;
          break;
        case 117:
          shift = 90;
          break;
        case 118:
          shift = 136;
          break;
        case 119:
          shift = 192;
          break;
        case 120:
          shift = 33;
          break;
        case 121:
          shift = 40;
          break;
        case 122:
          shift = 60;
          break;
        case 123:
          shift = 123;
          break;
        case 124:
          shift = 216;
          break;
        case 125:
          shift = 158;
          break;
        case 126:
          shift = 228;
          break;
        case 127:
          shift = 245;
          break;
        case 128:
          shift = 68;
          break;
        case 129:
          shift = 205;
          break;
        case 130:
          shift = 232;
          break;
        case 131:
          shift = 63;
          break;
        case 132:
          shift = 241;
          break;
        case 133:
          shift = 227;
          break;
        case 134:
          shift = 27;
          break;
        case 135:
          shift = 159;
          break;
        case 136:
          shift = 161;
          break;
        case 137:
          shift = 213;
          break;
        case 138:
          shift = 62;
          break;
        case 139:
          shift = 215;
          break;
        case 140:
          shift = 85;
          break;
        case 141:
          shift = 89;
          break;
        case 142:
          shift = 221;
          break;
        case 143:
          shift = 80;
          break;
        case 144:
          shift = 230;
          break;
        case 145:
          shift = 207;
          break;
        case 146:
          shift = 131;
          break;
        case 147:
          shift = 166;
          break;
        case 148:
          shift = 53;
          break;
        case 149:
          shift = 12;
          break;
        case 150:
          shift = 174;
          break;
        case 151:
          shift = 196;
          break;
        case 152:
          shift = 93;
          break;
        case 153:
          shift = 126;
          break;
        case 154:
          shift = 226;
          break;
        case 155:
          shift = 120;
          break;
        case 156:
          shift = 219;
          break;
        case 157:
          shift = 152;
          break;
        case 158:
          shift = 94;
          break;
        case 159:
          shift = 129;
          break;
        case 160:
          shift = 42;
          break;
        case 161:
          shift = 214;
          break;
        case 162:
          shift = 30;
          break;
        case 163:
          shift = 55;
          break;
        case 164:
          shift = 235;
          break;
        case 165:
          shift = 199;
          break;
        case 166:
          shift = 149;
          break;
        case 167:
          shift = 183;
          break;
        case 168:
          shift = 224;
          break;
        case 169:
          shift = 157;
          break;
        case 170:
          shift = 113;
          break;
        case 171:
          shift = 125;
          break;
        case 172:
          shift = 76;
          break;
        case 173:
          shift = 99;
          break;
        case 174:
          shift = 81;
          break;
        case 175:
          shift = 28;
          break;
        case 176:
          shift = 169;
          break;
        case 177:
          shift = 50;
          break;
        case 178:
          shift = 121;
          break;
        case 179:
          shift = 177;
          break;
        case 180:
          shift = 173;
          break;
        case 181:
          shift = 128;
          break;
        case 182:
          shift = 78;
          break;
        case 183:
          shift = 96;
          break;
        case 184:
          shift = 83;
          break;
        case 185:
          shift = 137;
          break;
        case 186:
          shift = 110;
          break;
        case 187:
          shift = 74;
          break;
        case 188:
          shift = 58;
          break;
        case 189:
          shift = 24;
          break;
        case 190:
          shift = 11;
          break;
        case 191:
          shift = 130;
          break;
        case 192:
          shift = 87;
          break;
        case 193:
          shift = 32;
          break;
        case 194:
          shift = 178;
          break;
        case 195:
          shift = 106;
          break;
        case 196:
          shift = 38;
          break;
        case 197:
          shift = 31;
          break;
        case 198:
          shift = 34;
          break;
        case 199:
          shift = 56;
          break;
        case 200:
          shift = 7;
          break;
        case 201:
          shift = 165;
          break;
        case 202:
          shift = 218;
          break;
        case 203:
          shift = 135;
          break;
        case 204:
          shift = 82;
          break;
        case 205:
          shift = 167;
          break;
        case 206:
          shift = 197;
          break;
        case 207:
          shift = 84;
          break;
        case 208:
          shift = 117;
          break;
        case 209:
          shift = 75;
          break;
        case 210:
          shift = 122;
          break;
        case 211:
          shift = 225;
          break;
        case 212:
          shift = 95;
          break;
        case 213:
          shift = 176;
          break;
        case 214:
          shift = 195;
          break;
        case 215:
          shift = 208;
          break;
        case 216:
          shift = 148;
          break;
        case 217:
          shift = 79;
          break;
        case 218:
          shift = 253;
          break;
        case 219:
          shift = 239;
          break;
        case 220:
          shift = 71;
          break;
        case 221:
          shift = 132;
          break;
        case 222:
          shift = 236;
          break;
        case 223:
          shift = 179;
          break;
        case 224:
          shift = 175;
          break;
        case 225:
          shift = 66;
          break;
        case 226:
          shift = 223;
          break;
        case 227:
          shift = 13;
          break;
        case 228:
          shift = 151;
          break;
        case 229:
          shift = 188;
          break;
        case 230:
          shift = 198;
          break;
        case 231:
          shift = 172;
          break;
        case 232:
          shift = 222;
          break;
        case 233:
          shift = 114;
          break;
        case 234:
          shift = 156;
          break;
        case 235:
          shift = 19;
          break;
        case 236:
          shift = 134;
          break;
        case 237:
          shift = 67;
          break;
        case 238:
          shift = 20;
          break;
        case 239:
          shift = 115;
          break;
        case 240:
          shift = 2;
          break;
        case 241:
          shift = 25;
          break;
        case 242:
          shift = 181;
          break;
        case 243:
          shift = 65;
          break;
        case 244:
          shift = 104;
          break;
        case 245:
          shift = 234;
          break;
        case 246:
          shift = 8;
          break;
        case 247:
          shift = 243;
          break;
        case 248:
          shift = 43;
          break;
        case 249:
          shift = 116;
          break;
        case 250:
          shift = 97;
          break;
        case 251:
          shift = 141;
          break;
        case 252:
          shift = 202;
          break;
        case 253:
          shift = 255;
          break;
        case 254:
          shift = 191;
          break;
        default:
          shift = 37;
          break;
      }
      int offset = shift;
      int mixed;
      // Two 8-bit keys come from seed ^ key: bits 0-7 for even positions and bits 8-15 for odd
      // ones, each reduced by shift modulo 256. Example: low byte 10 with shift 41 gives -31,
      // corrected to 225.
      int evenKey = ((mixed = seed ^ key) & 0xff) - offset;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((mixed & 0xffff) >>> 8) - offset;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Each char is XORed with the key for its parity. That key then becomes its 8-bit right
      // rotation by 3, XORed with the decoded char, so each char depends on all earlier chars of
      // the same parity. Example rotation: 0x01 becomes 0x20.
      for (int pos = 0; pos < chars.length; pos++) {
        int parity = pos % 2;
        int current = pos;
        char original = chars[current];
        if (parity == 0) {
          chars[current] = (char) (original ^ evenKey);
          // chars[pos] already holds the decoded char here, so the key chain is driven by decoded
          // text, not by the encoded input.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
        } else {
          chars[current] = (char) (original ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
        }
      }
      // Interning makes equal decoded strings the same instance, so callers get identical objects
      // for identical text.
      strings1[slot] = new String(chars).intern();
    }
    return strings1[slot];
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at each throw sneakyThrow(...) site, and the erased cast
    // does nothing at run time, so any checked Throwable leaves the caller unwrapped and
    // undeclared. The RuntimeException return type only lets callers write throw, so that branch
    // needs no return value.
    throw (T) thrown;
  }
}
