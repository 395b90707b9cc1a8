/*
 * Walks JSON input with Jackson's streaming parser and routes almost every step through
 * reflection: a step gets a Method from FieldLookup.findMethod using a fixed long constant and the
 * caller's kk, builds its arguments with FieldLookup.buildArgs, invokes it, and rethrows the
 * target of any InvocationTargetException so the callee's own exception reaches the caller. The
 * public methods either run one looked-up call, or, in readJson, start a token walk. The private
 * visit methods each check the parser's current token, invoke looked-up methods on the JsonVisitor
 * whose boolean results decide whether to enter, skip or stop, and advance the parser past what
 * they consumed. A false answer at the end of a value throws StopSignal, which readJson absorbs.
 * Each method derives its argument values by XORing fixed constants with kk. Error message
 * prefixes come from a two-entry string table built in the static initializer and finished lazily
 * by decodeString.
 */
package com.intellij.ide.remote;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.jetbrains.codeWithMe.model.FieldLookup;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class JsonDispatch {

  /**
   * Packs c, k and k2 into one long key, then builds arguments and finds a static method from that
   * key and invokes it, returning its result.
   */
  public static Object invokeChar(char c, short k, byte[] data, ObjectHandle handle, int k2) throws Throwable {
    // Layout is c in bits 48 to 63, k in bits 32 to 47 and k2 in bits 0 to 31; the masks stop a
    // negative short or int from sign-extending over the higher fields. Example: c = 1, k = 2, k2
    // = 3 gives 0x0001000200000003, and k = -1 contributes 0xffff in bits 32 to 47 rather than all
    // ones.
    long kk = (((long)c) << 48) | ((k & 0xffffL) << 32) | (k2 & 0xffffffffL);
    long k1 = 0x67c15d09d255L;
    Method m;
    // Arguments are built before the method is looked up; both use kk, so the argument key k1 ^ kk
    // and the method lookup change together when any of c, k or k2 changes.
    Object[] args = FieldLookup.buildArgs(data, handle, null, k1 ^ kk);
    long k0 = 2226610135235086709L;
    m = FieldLookup.findMethod(k0, kk);
    try {
      // Null target means the found method must be static.
      return m.invoke(null, args);
    }
    catch (InvocationTargetException ex) {
      // Unwrapping rethrows the callee's original throwable instead of the reflection wrapper, so
      // callers catch the real error type.
      throw ex.getTargetException();
    }
  }

  /**
   * Wraps fieldName and handle in a NamedRef, passes it through a looked-up static method, and
   * reads a String field from the NamedRef that comes back.
   */
  public static Object readStringField(byte[] data, ObjectHandle handle, String fieldName, long kk) throws Throwable {
    long k0 = 0x30e7f6b6422eL;
    long k1 = k0 ^ kk;
    // The NamedRef gets k0 ^ kk while buildArgs gets a second constant XORed with kk, so both
    // values vary with the caller's kk.
    Object[] args = FieldLookup.buildArgs(data, new NamedRef(k1, fieldName, handle), kk ^ 0x51836341eea7L);
    Method m = FieldLookup.findMethod(-3760202424756604696L, kk);
    Object res;
    try {
      res = m.invoke(null, args);
    }
    catch (InvocationTargetException ex) {
      throw ex.getTargetException();
    }
    // The invoked method must return a NamedRef; anything else fails here with ClassCastException.
    NamedRef ref = (NamedRef)res;
    k0 = -3759943669657849811L;
    // The field is found by a constant and kk and read reflectively from the returned NamedRef; a
    // non-String value fails the cast.
    return (String)FieldLookup.findField(k0, kk).get(ref);
  }


  /**
   * Runs two reflective calls in sequence: a static call that receives an ArgsHolder wrapping
   * params and handle, then an instance call on the ArgsHolder it returns, with arguments unpacked
   * from k1.
   */
  public static Object dispatchWithArgs(byte[] data, ObjectHandle handle, long kk, ObjectHandle... params) throws Throwable {
    long k5 =  0x536b4f3d48f3L;
    long k0 =  0x175dcc9a7db9L;
    long k1 =  0xb991554a5e4L;

    k1 ^= kk;
    k0 ^= kk;
    k5 ^= kk;

    // Splits k1 with the same layout invokeChar uses to pack its key: top 16 bits into a char,
    // bits 32 to 47 into a short, low 32 bits into an int. Example: k1 = 0x0001000200000003 gives
    // c = 1, k2 = 2, i = 3.
    char c = (char) (k1 >>> 48);
    // Shifting left 16 drops the char field, and the unsigned shift right 48 then leaves only the
    // short's 16 bits.
    short k2 = (short) ((k1 << 16) >>> 48);
    int i = (int) ((k1 << 32) >>> 32);

    Method m;
    Object[] args;

    long kkk = 6399427120628130806L;
    // The first call is static and receives the wrapped params; its result must be an ArgsHolder
    // for the second call.
    args = FieldLookup.buildArgs(data, new ArgsHolder(k5, params, handle), k0);
    m = FieldLookup.findMethod(kkk, kk);
    Object res;
    try {
      res = m.invoke(null, args);
    }
    catch (InvocationTargetException ex) {
      throw ex.getTargetException();
    }
    ArgsHolder holder = (ArgsHolder)res;

    long k4 = 6399601757802702435L;

    // The second call's arguments are the three values split from k1, not the caller's params.
    args = FieldLookup.buildArgs(c, k2, i);
    kkk = k4;

    m = FieldLookup.findMethod(kkk, kk);
    try {
      // Unlike the first call this one has a receiver, so the found method must be an instance
      // method that accepts the holder.
      return m.invoke(holder, args);
    }
    catch (InvocationTargetException ex) {
      throw ex.getTargetException();
    }
  }


  /**
   * Parses data and hands the parser and visitor to one looked-up static method, returning the
   * same visitor so the caller can read what it collected.
   */
  public static JsonVisitor readJson(byte[] data, JsonVisitor visitor, long kk) throws Throwable {
    long k1 = 0x68f97004a121L;

    k1 ^= kk;
    // A new JsonFactory per call; try-with-resources closes the parser on every exit, including a
    // StopSignal.
    JsonFactory f = new JsonFactory();
    try (JsonParser parser = f.createParser(data)) {
      // Empty input yields no first token, so nothing is invoked and the visitor is returned
      // untouched.
      if (parser.nextToken() != null) {
        Object[] args;
        Method m;
        long kkk = 2697952536313560734L;
        // The null first argument takes the place of a field name, which the top-level value does
        // not have.
        args = FieldLookup.buildArgs(null, parser, k1, visitor);
        m = FieldLookup.findMethod(kkk, kk);
        try {
          m.invoke(null, args);
        }
        catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
      }
    }
    catch (StopSignal ignored) {
    }
    // Reached both after a full walk and after a StopSignal, so the visitor may hold only part of
    // the document.
    return visitor;
  }

  // Visits the field/value pairs of an object until the closing token; any other token is reported as unexpected.
  private static void visitObjectFields(long kk, JsonParser parser, JsonVisitor visitor) throws IOException {
    try {
      long k0 = 0x3e62effd5504L;
      long k1 = 0x75322c2c0155L;

      k0 ^= kk;
      k1 ^= kk;

      // Exits only on END_OBJECT or END_ARRAY; the loop advances the parser only past a field
      // name, so moving past a value or other token depends on the invoked method.
      while (true) {
        JsonToken t = parser.currentToken();
        Object[] args;
        Method m;
        if (t == JsonToken.FIELD_NAME) {
          // The name is read before nextToken, since afterwards the parser sits on the value.
          String paramName = parser.getCurrentName();
          parser.nextToken();
          long kkk = 343205065826430041L;
          // The invoked method receives the parser already positioned on the field's value.
          args = FieldLookup.buildArgs(paramName, parser, k0, visitor);
          m = FieldLookup.findMethod(kkk, kk);
          try {
            m.invoke(null, args);
          }
          catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
        }
        else {
          if (t == JsonToken.END_OBJECT || t == JsonToken.END_ARRAY) {
            break;
          }

          // Any token other than a field name or a closing token goes to this second lookup
          // together with k1.
          long kkk = 342451643135982642L;
          args = FieldLookup.buildArgs(t, k1);
          m = FieldLookup.findMethod(kkk, kk);
          try {
            m.invoke(null, args);
          }
          catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
        }
      }
    }
    catch (Throwable thrown) {
      // Catching Throwable and rethrowing through sneakyThrow lets the checked throwables from
      // reflection leave a method that only declares IOException; the throw keyword tells the
      // compiler this path ends.
      throw sneakyThrow(thrown);
    }
  }

  // Notifies the visitor of an object's start and end and walks its fields in between.
  private static void visitObjectValue(String fieldName, JsonParser parser, long kk, JsonVisitor visitor) throws IOException {
    try {
      long k0 = 0x2ab040ba94c7L;
      long k1 = 0x3a60a86a8091L;
      long k2 = 0xc9ae998d212L;
      long k3 = 0x4f52844681c4L;

      k0 ^= kk;
      k1 ^= kk;
      k2 ^= kk;
      k3 ^= kk;

      JsonToken token = parser.currentToken();
      Object[] args;
      Method m;

      // A value that does not start with START_OBJECT is passed to a reporting call with k3, and
      // the method returns without touching the visitor.
      if (token != JsonToken.START_OBJECT) {
        long kkk = -8912171124046627677L;
        args = FieldLookup.buildArgs(token, k3);
        m = FieldLookup.findMethod(kkk, kk);
        try {
          m.invoke(null, args);
        }
        catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        return;
      }

      long kkk = -8912240504369622931L;
      args = FieldLookup.buildArgs(k0, fieldName);
      m = FieldLookup.findMethod(kkk, kk);
      boolean b;
      try {
        // The visitor's answer decides whether the object's contents are walked or skipped.
        b = (boolean)m.invoke(visitor, args);
      }
      catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      if (b) {
        // Steps past START_OBJECT so the invoked walker starts on the first field name or on
        // END_OBJECT for an empty object.
        parser.nextToken();
        kkk = -8912299563794052557L;
        args = FieldLookup.buildArgs(k1, parser, visitor);
        m = FieldLookup.findMethod(kkk, kk);
        try {
          m.invoke(null, args);
        }
        catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
      }
      else {
        // Jackson's skipChildren moves from START_OBJECT to its matching END_OBJECT, so both
        // branches meet at the closing token.
        parser.skipChildren();
      }

      token = parser.currentToken();
      // Guards the closing step: if the walk ended on any other token it is reported and the end
      // notification is not sent.
      if (token != JsonToken.END_OBJECT) {
        kkk = -8912171124046627677L;
        args = FieldLookup.buildArgs(token, k3);
        m = FieldLookup.findMethod(kkk, kk);
        try {
          m.invoke(null, args);
        }
        catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        return;
      }

      kkk = -8912086966622407875L;
      args = FieldLookup.buildArgs(fieldName, k2);
      m = FieldLookup.findMethod(kkk, kk);
      try {
        // The end notification also returns a boolean; false ends the whole walk rather than just
        // this object.
        b = (boolean)m.invoke(visitor, args);
      }
      catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      if (b) {
        // Moves past END_OBJECT so the caller's loop sees the next field name or the parent's
        // closing token.
        parser.nextToken();
      }
      else {
        // Caught only in readJson, so every enclosing visit method unwinds without further visitor
        // calls.
        throw new StopSignal();
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Chooses a handler by the current token: scalars go straight to the visitor with their text,
   * objects and arrays each go to their own looked-up static method, and anything else is reported
   * as a message.
   */
  private static void visitScalarValue(String fieldName, JsonParser parser, long kk, JsonVisitor visitor) throws IOException {
    try {
      long k0 = 0x44fe62b5b652L;
      long k1 = 0x4024797d595L;
      long k2 = 0x2b3d5c9c0a03L;

      k0 ^= kk;
      k1 ^= kk;
      k2 ^= kk;

      JsonToken token = parser.currentToken();
      // Jackson counts strings, numbers, booleans and null as scalar values, so all of them reach
      // the visitor as parser.getText().
      if (token.isScalarValue()) {
        Object[] args;
        Method m;
        long kkk = 5892176693210707972L;
        args = FieldLookup.buildArgs(k0, fieldName, parser.getText());
        m = FieldLookup.findMethod(kkk, kk);
        boolean b;
        try {
          b = (boolean)m.invoke(visitor, args);
        }
        catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        // True consumes the scalar by advancing to the next token; false aborts the whole walk.
        if (b) {
          parser.nextToken();
        }
        else {
          throw new StopSignal();
        }
      }
      else if (token == JsonToken.START_OBJECT) {
        Object[] args;
        Method m;
        long kkk = 5892222832494381610L;
        // The object and array branches pass fieldName on so the nested value stays tied to its
        // name; they do not advance the parser here.
        args = FieldLookup.buildArgs(fieldName, parser, k1, visitor);
        m = FieldLookup.findMethod(kkk, kk);
        try {
          m.invoke(null, args);
        }
        catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
      }
      else if (token == JsonToken.START_ARRAY) {
        Object[] args;
        Method m;
        long kkk = 5892336351268094794L;
        args = FieldLookup.buildArgs(fieldName, parser, k2, visitor);
        m = FieldLookup.findMethod(kkk, kk);
        try {
          m.invoke(null, args);
        }
        catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
      }
      else {
        String name = token.name();
        // The message is a prefix from decodeString followed by the token's enum name, and is
        // handed to a looked-up static method.
        String msg = decodeString(-1444179249, -1444164369, (int)kk) + name;
        Object[] args;
        Method m;
        long kkk = 5892301595773304022L;
        args = FieldLookup.buildArgs(msg);
        m = FieldLookup.findMethod(kkk, kk);
        try {
          m.invoke(null, args);
        }
        catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Despite its name this requires START_ARRAY: it notifies the visitor of the array's start,
   * walks each element, then notifies it of the end.
   */
  private static void visitObject(String fieldName, JsonParser parser, long kk, JsonVisitor visitor) throws IOException {
    try {
      long k0 = 0x1b2dccba6e88L;
      long k1 = 0x2b3d5c9c0a03L;
      long k2 = 0x2727ad95a2f9L;
      long k3 = 0x606d9f4d5e52L;

      k0 ^= kk;
      k1 ^= kk;
      k2 ^= kk;
      k3 ^= kk;

      JsonToken token = parser.currentToken();
      Object[] args;
      Method m;

      // Any token other than START_ARRAY is reported with k3 and nothing else happens.
      if (token != JsonToken.START_ARRAY) {
        long kkk = 6613453227817902901L;
        args = FieldLookup.buildArgs(token, k3);
        m = FieldLookup.findMethod(kkk, kk);
        try {
          m.invoke(null, args);
        }
        catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        return;
      }

      long kkk = 6612451194935751283L;
      args = FieldLookup.buildArgs(fieldName, k0);
      m = FieldLookup.findMethod(kkk, kk);
      boolean b;
      try {
        b = (boolean)m.invoke(visitor, args);
      }
      catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      if (b) {
        parser.nextToken();
        // Each element is handed on with a null name, since array elements have none; the loop
        // ends only at END_ARRAY, so each invoked call must move the parser past its element.
        while (parser.currentToken() != JsonToken.END_ARRAY) {
          kkk = 6612509589211689822L;
          args = FieldLookup.buildArgs(null, parser, k1, visitor);
          m = FieldLookup.findMethod(kkk, kk);
          try {
            m.invoke(null, args);
          }
          catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
        }
      }
      else {
        // Skipping jumps to the matching END_ARRAY, so the check below passes on both branches.
        parser.skipChildren();
      }

      token = parser.currentToken();
      // Reached with a token other than END_ARRAY only if the element walk stopped elsewhere; then
      // the end notification is not sent.
      if (token != JsonToken.END_ARRAY) {
        kkk = 6613453227817902901L;
        args = FieldLookup.buildArgs(token, k3);
        m = FieldLookup.findMethod(kkk, kk);
        try {
          m.invoke(null, args);
        }
        catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        return;
      }

      kkk = 6612642017587448056L;
      args = FieldLookup.buildArgs(k2, fieldName);
      m = FieldLookup.findMethod(kkk, kk);
      try {
        // False here throws StopSignal and ends the walk; true steps past END_ARRAY.
        b = (boolean)m.invoke(visitor, args);
      }
      catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      if (b) {
        parser.nextToken();
      }
      else {
        throw new StopSignal();
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Builds a message from a decodeString prefix plus the token's enum name and passes it to a
   * looked-up static method; kk is used both for the prefix and for the lookup.
   */
  private static void reportUnexpectedToken(JsonToken token, long kk) throws IOException {
    try {
      Object[] args;
      Method m;

      String name = token.name();
      String t = decodeString(1782236831, 1782238253, (int)kk) + name;
      long kkk = 402195056588073095L;
      args = FieldLookup.buildArgs(t);
      m = FieldLookup.findMethod(kkk, kk);
      try {
        m.invoke(null, args);
      }
      catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Never returns normally; every call ends in a ParseException2 carrying msg.
   */
  private static void throwError(String msg) throws IOException {
    throw new ParseException2(msg);
  }


  // service part:
  // Unpacks the string table: each length-prefixed segment is XOR-masked with a repeating seven-entry key.
  static {
    // Two slots; the packed data must hold no more than two segments or the store below overruns
    // the array.
    String[] decoded = new String[2];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    // The first segment's length is fixed here; each later length is read from the char that
    // follows the previous segment.
    char segmentLength = '\u0011';
    // Starting at -1 lets the pos++ at the loop top land on 0 for the first segment and, after
    // that, step over each length char.
    int pos = -1;
    while (true) {
      pos++;
      // substring throws if a length char points past the end of the packed data.
      char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
        case 0:
          mask = 70;
          break;
        case 1:
          mask = 98;
          break;
        case 2:
          mask = 16;
          break;
        case 3:
          mask = 76;
          break;
        case 4:
          mask = 52;
          break;
        case 5:
          mask = 76;
          break;
        default:
          mask = 25;
          break;
        }
        // Each char is XORed with 40 ^ mask, not with the mask itself, and the mask cycles with
        // the char's position inside its segment, restarting at each segment.
        chars[index] = (char)(chars[index] ^ (40 ^ mask));
        index++;
      } while (index < chars.length);
      // intern returns the JVM's canonical String instance for this content.
      decoded[count++] = new String(chars).intern();
      // After this pos points at the next length char, or at the end of the data when none is
      // left.
      pos += segmentLength;
      if (pos < packedLength) {
        segmentLength = packed.charAt(pos);
        continue;
      }
      // Assigning by simple name is allowed before the field's declaration; the table is published
      // only once every segment is done.
      strings = decoded;
      break;
    }
  }

  private static final String[] strings;

  /**
   * Its initializer runs after the static block in textual order, so decodeString must not be
   * called from that block. Slots stay null until first use.
   */
  private static final String[] decodedCache = new String[2];

  private static Throwable passThrough(Throwable t) {
    return t;
  }

  // Rethrows any throwable without having to declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so no cast check happens and the original throwable
    // propagates unchanged; the RuntimeException return type lets callers write throw
    // sneakyThrow(x).
    throw (T) thrown;
  }

  /**
   * Returns entry number key of the string table, finished with keys derived from keySeed and key2
   * and cached after the first call; key must come out as 0 or 1, the size of both arrays, or the
   * lookup throws ArrayIndexOutOfBoundsException.
   */
  @SuppressWarnings("SameParameterValue")
  private static String decodeString(int indexSeed, int keySeed, int key2) {
    int key = ((indexSeed ^ key2) ^ 0xffffc75e) & 0xffff;
    if (decodedCache[key] == null) {
      char[] chars = strings[key].toCharArray();

      // Two 8-bit running keys come from the second and lowest bytes of keySeed ^ key2; the even
      // and odd chars each get one.
      int keyHi = ((keySeed ^ key2) >>> 8) & 0xff;
      int keyLo = (keySeed ^ key2) & 0xff;

      int anchor;
      // The low byte of the stored entry's first char selects an anchor from a 256-entry table,
      // and both running keys are shifted by it before use.
      switch (chars[0] & 0xff) {
      case 0:
        anchor = 254;
        break;
      case 1:
        anchor = 176;
        break;
      case 2:
        anchor = 225;
        break;
      case 3:
        anchor = 237;
        break;
      case 4:
        anchor = 152;
        break;
      case 5:
        anchor = 255;
        break;
      case 6:
        anchor = 226;
        break;
      case 7:
        anchor = 155;
        break;
      case 8:
        anchor = 89;
        break;
      case 9:
        anchor = 80;
        break;
      case 10:
        anchor = 166;
        break;
      case 11:
        anchor = 191;
        break;
      case 12:
        anchor = 108;
        break;
      case 13:
        anchor = 206;
        break;
      case 14:
        anchor = 3;
        break;
      case 15:
        anchor = 58;
        break;
      case 16:
        anchor = 98;
        break;
      case 17:
        anchor = 180;
        break;
      case 18:
        anchor = 252;
        break;
      case 19:
        anchor = 95;
        break;
      case 20:
        anchor = 91;
        break;
      case 21:
        anchor = 217;
        break;
      case 22:
        anchor = 244;
        break;
      case 23:
        anchor = 117;
        break;
      case 24:
        anchor = 196;
        break;
      case 25:
        anchor = 34;
        break;
      case 26:
        anchor = 70;
        break;
      case 27:
        anchor = 44;
        break;
      case 28:
        anchor = 68;
        break;
      case 29:
        anchor = 49;
        break;
      case 30:
        anchor = 211;
        break;
      case 31:
        anchor = 106;
        break;
      case 32:
        anchor = 178;
        break;
      case 33:
        anchor = 4;
        break;
      case 34:
        anchor = 157;
        break;
      case 35:
        anchor = 90;
        break;
      case 36:
        anchor = 233;
        break;
      case 37:
        anchor = 30;
        break;
      case 38:
        anchor = 103;
        break;
      case 39:
        anchor = 153;
        break;
      case 40:
        anchor = 122;
        break;
      case 41:
        anchor = 144;
        break;
      case 42:
        anchor = 127;
        break;
      case 43:
        anchor = 25;
        break;
      case 44:
        anchor = 139;
        break;
      case 45:
        anchor = 221;
        break;
      case 46:
        anchor = 48;
        break;
      case 47:
        anchor = 175;
        break;
      case 48:
        anchor = 115;
        break;
      case 49:
        anchor = 210;
        break;
      case 50:
        anchor = 23;
        break;
      case 51:
        anchor = 111;
        break;
      case 52:
        anchor = 174;
        break;
      case 53:
        anchor = 149;
        break;
      case 54:
        anchor = 147;
        break;
      case 55:
        anchor = 24;
        break;
      case 56:
        anchor = 66;
        break;
      case 57:
        anchor = 29;
        break;
      case 58:
        anchor = 72;
        break;
      case 59:
        anchor = 188;
        break;
      case 60:
        anchor = 76;
        break;
      case 61:
        anchor = 45;
        break;
      case 62:
        anchor = 31;
        break;
      case 63:
        anchor = 227;
        break;
      case 64:
        anchor = 194;
        break;
      case 65:
        anchor = 179;
        break;
      case 66:
        anchor = 234;
        break;
      case 67:
        anchor = 78;
        break;
      case 68:
        anchor = 249;
        break;
      case 69:
        anchor = 197;
        break;
      case 70:
        anchor = 42;
        break;
      case 71:
        anchor = 187;
        break;
      case 72:
        anchor = 21;
        break;
      case 73:
        anchor = 130;
        break;
      case 74:
        anchor = 69;
        break;
      case 75:
        anchor = 202;
        break;
      case 76:
        anchor = 212;
        break;
      case 77:
        anchor = 205;
        break;
      case 78:
        anchor = 113;
        break;
      case 79:
        anchor = 137;
        break;
      case 80:
        anchor = 232;
        break;
      case 81:
        anchor = 185;
        break;
      case 82:
        anchor = 190;
        break;
      case 83:
        anchor = 140;
        break;
      case 84:
        anchor = 156;
        break;
      case 85:
        anchor = 105;
        break;
      case 86:
        anchor = 218;
        break;
      case 87:
        anchor = 63;
        break;
      case 88:
        anchor = 55;
        break;
      case 89:
        anchor = 100;
        break;
      case 90:
        anchor = 73;
        break;
      case 91:
        anchor = 102;
        break;
      case 92:
        anchor = 228;
        break;
      case 93:
        anchor = 22;
        break;
      case 94:
        anchor = 43;
        break;
      case 95:
        anchor = 134;
        break;
      case 96:
        anchor = 84;
        break;
      case 97:
        anchor = 200;
        break;
      case 98:
        anchor = 163;
        break;
      case 99:
        anchor = 216;
        break;
      case 100:
        anchor = 170;
        break;
      case 101:
        anchor = 51;
        break;
      case 102:
        anchor = 135;
        break;
      case 103:
        anchor = 57;
        break;
      case 104:
        anchor = 171;
        break;
      case 105:
        anchor = 15;
        break;
      case 106:
        anchor = 214;
        break;
      case 107:
        anchor = 35;
        break;
      case 108:
        anchor = 14;
        break;
      case 109:
        anchor = 36;
        break;
      case 110:
        anchor = 142;
        break;
      case 111:
        anchor = 9;
        break;
      case 112:
        anchor = 107;
        break;
      case 113:
        anchor = 189;
        break;
      case 114:
        anchor = 123;
        break;
      case 115:
        anchor = 38;
        break;
      case 116:
        anchor = 151;
        break;
      case 117:
        anchor = 82;
        break;
      case 118:
        anchor = 59;
        break;
      case 119:
        anchor = 236;
        break;
      case 120:
        anchor = 198;
        break;
      case 121:
        anchor = 240;
        break;
      case 122:
        anchor = 195;
        break;
      case 123:
        anchor = 199;
        break;
      case 124:
        anchor = 251;
        break;
      case 125:
        anchor = 32;
        break;
      case 126:
        anchor = 150;
        break;
      case 127:
        anchor = 0;
        break;
      case 128:
        anchor = 201;
        break;
      case 129:
        anchor = 86;
        break;
      case 130:
        anchor = 239;
        break;
      case 131:
        anchor = 88;
        break;
      case 132:
        anchor = 119;
        break;
      case 133:
        anchor = 20;
        break;
      case 134:
        anchor = 54;
        break;
      case 135:
        anchor = 215;
        break;
      case 136:
        anchor = 132;
        break;
      case 137:
        anchor = 219;
        break;
      case 138:
        anchor = 62;
        break;
      case 139:
        anchor = 37;
        break;
      case 140:
        anchor = 116;
        break;
      case 141:
        anchor = 222;
        break;
      case 142:
        anchor = 186;
        break;
      case 143:
        anchor = 168;
        break;
      case 144:
        anchor = 53;
        break;
      case 145:
        anchor = 242;
        break;
      case 146:
        anchor = 161;
        break;
      case 147:
        anchor = 11;
        break;
      case 148:
        anchor = 110;
        break;
      case 149:
        anchor = 67;
        break;
      case 150:
        anchor = 224;
        break;
      case 151:
        anchor = 93;
        break;
      case 152:
        anchor = 248;
        break;
      case 153:
        anchor = 26;
        break;
      case 154:
        anchor = 74;
        break;
      case 155:
        anchor = 71;
        break;
      case 156:
        anchor = 167;
        break;
      case 157:
        anchor = 2;
        break;
      case 158:
        anchor = 158;
        break;
      case 159:
        anchor = 203;
        break;
      case 160:
        anchor = 16;
        break;
      case 161:
        anchor = 18;
        break;
      case 162:
        anchor = 94;
        break;
      case 163:
        anchor = 193;
        break;
      case 164:
        anchor = 181;
        break;
      case 165:
        anchor = 146;
        break;
      case 166:
        anchor = 125;
        break;
      case 167:
        anchor = 124;
        break;
      case 168:
        anchor = 126;
        break;
      case 169:
        anchor = 148;
        break;
      case 170:
        anchor = 52;
        break;
      case 171:
        anchor = 64;
        break;
      case 172:
        anchor = 141;
        break;
      case 173:
        anchor = 247;
        break;
      case 174:
        anchor = 162;
        break;
      case 175:
        anchor = 79;
        break;
      case 176:
        anchor = 241;
        break;
      case 177:
        anchor = 243;
        break;
      case 178:
        anchor = 220;
        break;
      case 179:
        anchor = 27;
        break;
      case 180:
        anchor = 159;
        break;
      case 181:
        anchor = 13;
        break;
      case 182:
        anchor = 92;
        break;
      case 183:
        anchor = 238;
        break;
      case 184:
        anchor = 120;
        break;
      case 185:
        anchor = 60;
        break;
      case 186:
        anchor = 250;
        break;
      case 187:
        anchor = 177;
        break;
      case 188:
        anchor = 7;
        break;
      case 189:
        anchor = 39;
        break;
      case 190:
        anchor = 85;
        break;
      case 191:
        anchor = 5;
        break;
      case 192:
        anchor = 253;
        break;
      case 193:
        anchor = 245;
        break;
      case 194:
        anchor = 33;
        break;
      case 195:
        anchor = 213;
        break;
      case 196:
        anchor = 230;
        break;
      case 197:
        anchor = 223;
        break;
      case 198:
        anchor = 50;
        break;
      case 199:
        anchor = 182;
        break;
      case 200:
        anchor = 184;
        break;
      case 201:
        anchor = 164;
        break;
      case 202:
        anchor = 10;
        break;
      case 203:
        anchor = 47;
        break;
      case 204:
        anchor = 77;
        break;
      case 205:
        anchor = 83;
        break;
      case 206:
        anchor = 87;
        break;
      case 207:
        anchor = 136;
        break;
      case 208:
        anchor = 40;
        break;
      case 209:
        anchor = 81;
        break;
      case 210:
        anchor = 101;
        break;
      case 211:
        anchor = 8;
        break;
      case 212:
        anchor = 6;
        break;
      case 213:
        anchor = 19;
        break;
      case 214:
        anchor = 229;
        break;
      case 215:
        anchor = 207;
        break;
      case 216:
        anchor = 133;
        break;
      case 217:
        anchor = 61;
        break;
      case 218:
        anchor = 192;
        break;
      case 219:
        anchor = 246;
        break;
      case 220:
        anchor = 12;
        break;
      case 221:
        anchor = 75;
        break;
      case 222:
        anchor = 183;
        break;
      case 223:
        anchor = 209;
        break;
      case 224:
        anchor = 28;
        break;
      case 225:
        anchor = 121;
        break;
      case 226:
        anchor = 1;
        break;
      case 227:
        anchor = 160;
        break;
      case 228:
        anchor = 173;
        break;
      case 229:
        anchor = 138;
        break;
      case 230:
        anchor = 17;
        break;
      case 231:
        anchor = 165;
        break;
      case 232:
        anchor = 231;
        break;
      case 233:
        anchor = 46;
        break;
      case 234:
        anchor = 169;
        break;
      case 235:
        anchor = 235;
        break;
      case 236:
        anchor = 172;
        break;
      case 237:
        anchor = 128;
        break;
      case 238:
        anchor = 114;
        break;
      case 239:
        anchor = 118;
        break;
      case 240:
        anchor = 109;
        break;
      case 241:
        anchor = 204;
        break;
      case 242:
        anchor = 99;
        break;
      case 243:
        anchor = 131;
        break;
      case 244:
        anchor = 112;
        break;
      case 245:
        anchor = 56;
        break;
      case 246:
        anchor = 145;
        break;
      case 247:
        anchor = 143;
        break;
      case 248:
        anchor = 97;
        break;
      case 249:
        anchor = 154;
        break;
      case 250:
        anchor = 96;
        break;
      case 251:
        anchor = 129;
        break;
      case 252:
        anchor = 104;
        break;
      case 253:
        anchor = 208;
        break;
      case 254:
        anchor = 41;
        break;
      default:
        anchor = 65;
        break;
      }

      // Subtraction modulo 256 keeps each key in 0 to 255. Example: keyLo = 10 and anchor = 30
      // give -20, then 236.
      keyLo -= anchor;
      if (keyLo < 0) {
        keyLo += 256;
      }
      keyHi -= anchor;
      if (keyHi < 0) {
        keyHi += 256;
      }

      for (int helper = 0; helper < chars.length; helper++) {
        if (helper % 2 == 0) {
          chars[helper] ^= keyLo;
          // A right rotation by 3 within a byte; the high bits left over from the left shift are
          // cleared by the mask on the next line.
          keyLo = (keyLo>>>3) | (keyLo<<(8-3));
          // The next key mixes in the char just produced, so each char depends on every earlier
          // char of the same parity and a change to one char carries into the rest.
          keyLo = (chars[helper] ^ keyLo) & 0xff;
        }
        else {
          chars[helper] ^= keyHi;
          keyHi = (keyHi>>>3) | (keyHi<<(8-3));
          keyHi = (chars[helper] ^ keyHi) & 0xff;
        }
      }

      // Cached per key, so later calls with the same seeds return the same instance without
      // redoing the work.
      decodedCache[key] = new String(chars).intern();
    }
    return decodedCache[key];
  }

}
