/*
 * Keeps the last value published under each ActionHandler key and notifies consumers registered
 * for that key, replaying the stored value to a new subscriber when the call's long argument is
 * zero or positive. publish stores the new value first and then skips notification when it equals
 * the old one, so chains built with mapInto and combineInto pass on only changed results.
 * subscribePair and combineInto listen on two keys and, on each update, read the other key's
 * current value through getValue, which is null until that key is published. The CardOwner given
 * at construction is null-checked and returned by resolveModel. Errors are thrown with messages
 * built from a string table that the static initializer unpacks once and decodeString decodes
 * lazily.
 */
package com.intellij.ide.about.dialog;

import com.intellij.openapi.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import com.intellij.ide.dialogs.CardOwner;
import org.jetbrains.annotations.NotNull;

/**
 * Both maps are keyed by handler identity as defined by ActionHandler's equals and hashCode, and
 * are created empty with each instance.
 */
public class RemoteModelBridge implements BannerModel {
  @NotNull private final CardOwner model;
  /**
   * Each key gets a CopyOnWriteArrayList on its first subscribe. Unsubscribing leaves the list,
   * possibly empty, in the map. Because publish iterates a snapshot, a listener may unsubscribe
   * itself or others during delivery without disturbing the loop.
   */
  private final Map<ActionHandler<?>, List<Consumer<?>>> listeners = new HashMap<>();
  /**
   * Holds one ValueBox per key, replaced on every publish even when the value is equal. An absent
   * key and a stored null both read as null through getValue.
   */
  private final Map<ActionHandler<?>, ValueBox<?>> values = new HashMap<>();

  /**
   * Rejects a null model through throwError(0), which throws an IllegalArgumentException before
   * the field is assigned. The seed argument is not read.
   */
  public RemoteModelBridge(@NotNull long seed, @NotNull CardOwner model) {
    if (model == null) {
      throwError(0);
    }
    this.model = model;
  }

  @NotNull
  @Override
  public CardOwner resolveModel(long seed) {
    CardOwner owner = this.model;
    // throwError(1) raises an IllegalStateException only when seed is positive and owner is null.
    // Otherwise owner is returned as is.
    if (seed > 0L && owner == null) {
      throwError(1);
    }
    return owner;
  }

  /**
   * Registers consumer for handler and returns a Subscription that removes it. A consumer added
   * twice is stored twice and receives each value twice. One unsubscribe removes only one copy,
   * because List.remove removes the first occurrence.
   */
  @Override
  public Subscription subscribe(ActionHandler handler, long seed, Consumer consumer) {
    List<Consumer<?>> handlers = listeners.computeIfAbsent(handler, key -> new CopyOnWriteArrayList<>());
    handlers.add(consumer);
    // Replay happens after the consumer is already in the list, so a publish to the same key made
    // from inside the replayed call also reaches it.
    ValueBox<?> box = values.get(handler);
    // A negative seed skips the replay. A stored null is still replayed, because the test is on
    // the box and not on its content.
    if (seed >= 0L && box != null) {
      // replay the last published value to the new listener
      consumer.accept(box.get());
    }
    // Calling the returned Subscription again is harmless when the consumer was added once: the
    // second remove finds nothing.
    return () -> handlers.remove(consumer);
  }

  /**
   * Delivers a Pair of the left and right values to consumer whenever either key is published,
   * pairing the new value with the other key's stored value, or null if that key has none.
   * Example: with right holding "b", publish(left, "a") gives Pair("a", "b"); a later
   * publish(right, "c") gives Pair("a", "c").
   */
  @Override
  public Subscription subscribePair(long roleId, ActionHandler left, ActionHandler right, Consumer consumer) {
    Consumer leftListener = value -> {
      Object rightValue = getValue(114167707827430L ^ 0x7b342e63f48eL, right);
      consumer.accept(new Pair(value, rightValue));
    };
    Consumer rightListener = value -> {
      Object leftValue = getValue(87987925667858L ^ 0x4ce7dac5587aL, left);
      consumer.accept(new Pair(leftValue, value));
    };
    // XOR with a constant whose top bit is clear keeps the sign of roleId, so both subscriptions
    // replay exactly when roleId is non-negative. If both keys already hold values, consumer gets
    // two pairs before this method returns, the left-triggered one first.
    Subscription first = subscribe(left, roleId ^ 0x7218dae81773L, leftListener);
    Subscription second = subscribe(right, roleId ^ 0x7218dae81773L, rightListener);
    // Removes both internal listeners. consumer itself is never registered directly, so this is
    // the only way to stop its deliveries.
    return () -> {
      first.unsubscribe();
      second.unsubscribe();
    };
  }

  @Override
  public void publish(ActionHandler handler, long seed, Object value) {
    // The box is stored before the equality test, so listeners reading this key see the new value,
    // and an equal value still replaces the box. With Objects.equals, publishing 5 twice notifies
    // once. A first null notifies, since there is no previous box, but a second null is
    // suppressed.
    ValueBox<?> previous = values.put(handler, new ValueBox(value));
    if (previous != null && Objects.equals(previous.get(), value)) {
      return;
    }

    // A key nobody subscribed to still records its value for later replay but notifies no one. The
    // seed argument is not read.
    List<Consumer<?>> handlers = listeners.getOrDefault(handler, Collections.emptyList());
    // Listeners run synchronously on the caller's thread in registration order. An exception from
    // one stops delivery to later ones and leaves publish, with the value already stored.
    handlers.forEach(listener -> {
      ((Consumer) listener).accept(value);
    });
  }

  @Override
  public Object getValue(long seed, ActionHandler handler) {
    // A published null and a key never published both give null here. seed is ignored.
    return Optional.ofNullable(values.get(handler)).map(ValueBox::get).orElse(null);
  }

  /**
   * Keeps target equal to function applied to source's latest value: each source notification
   * applies function and publishes the result to target. target's listeners hear only results that
   * differ from target's stored value. The XOR keeps seed's sign, so with a non-negative seed, a
   * source already holding 3 and a doubling function publish 6 to target before this returns.
   * Unsubscribing stops future updates but leaves target's stored value in place.
   */
  @Override
  public Subscription mapInto(long seed, ActionHandler target, ActionHandler source, Function function) {
    return subscribe(source, seed ^ 0x4dc6505bfad3L, (Consumer<Object>) value -> {
      Object mapped = function.apply(value);
      publish(target, 105496960013520L ^ 0x52dda2284277L, mapped);
    });
  }

  /**
   * Publishes function(leftValue, rightValue) to target when either side is published, reading the
   * other side's stored value. function must therefore accept null until both sides exist.
   * Example: with left holding "x" and right unpublished, a replay calls function("x", null). A
   * later publish(right, "y") publishes function("x", "y").
   */
  @Override
  public Subscription combineInto(ActionHandler target, ActionHandler left, long seed, ActionHandler right, BiFunction function) {
    Consumer leftListener = value -> {
      Object rightValue = getValue(138231604215887L ^ 0x61591e620827L, right);
      Object combined = function.apply(value, rightValue);
      publish(target, 138231604215887L ^ 0x7097c35156e8L, combined);
    };
    Consumer rightListener = value -> {
      Object leftValue = getValue(82719212980453L ^ 0x57da0286c08dL, left);
      Object combined = function.apply(leftValue, value);
      publish(target, 82719212980453L ^ 0x4614dfb59e42L, combined);
    };
    // As in subscribePair, the XOR keeps seed's sign, so with a non-negative seed the existing
    // left and right values are replayed in that order. This may publish to target twice, and the
    // second publish is suppressed when it gives an equal result.
    Subscription first = subscribe(left, seed ^ 0x547b0bd7a175L, leftListener);
    Subscription second = subscribe(right, seed ^ 0x547b0bd7a175L, rightListener);
    // Stops both listeners; values already published to target stay stored.
    return () -> {
      first.unsubscribe();
      second.unsubscribe();
    };
  }

  // Builds a message from the encoded string table and throws it; code 1 gives an IllegalStateException.
  private static void throwError(int code) {
    // The int cast of this value is passed as mask to each decodeString call, so each table lookup
    // depends on it as well as on the first two arguments.
    long seed = 48976114127880L;
    String fmt;
    // Code 1 selects one format string and two arguments. Any other code, including the
    // constructor's 0, selects a different format and three arguments, each a separate table
    // entry.
    switch (code) {
      case 1:
        fmt = decodeString(-602004510 + -(char) -11711, -602004510 + -(char) -1698, (int) seed);
        break;
      default:
        fmt = decodeString(-602004510 + -(char) -11710, 602135580 - (char) -4653, (int) seed);
        break;
    }
    int n;
    switch (code) {
      case 1:
        n = 2;
        break;
      default:
        n = 3;
    }
    // The array length matches the count chosen above, so the third slot exists, and is filled,
    // only for codes other than 1.
    Object[] args = new Object[n];
    switch (code) {
      case 1:
        args[0] = decodeString(-602004510 + -(char) -11713, 602004510 + (char) -6723, (int) seed);
        break;
      default:
        args[0] = decodeString(-602004510 + -(char) -11712, -602004510 + -(char) -1855, (int) seed);
    }
    switch (code) {
      case 1:
        args[1] = decodeString(-602004510 + -(char) -11715, 602004510 + (char) -21737, (int) seed);
        break;
      default:
        args[1] = decodeString(-602004510 + -(char) -11714, -602004510 + -(char) -666, (int) seed);
    }
    switch (code) {
      case 1:
        break;
      default:
        args[2] = decodeString(-602004510 + -(char) -11716, 602004510 + (char) -16478, (int) seed);
    }
    // String.format fills the format's specifiers from args. A format needing more arguments than
    // supplied would throw MissingFormatArgumentException from here instead.
    fmt = String.format(fmt, args);
    // Never returns normally: code 1 ends in IllegalStateException and every other code in
    // IllegalArgumentException.
    switch (code) {
      case 1:
        throw new IllegalStateException(fmt);
      default:
        throw new IllegalArgumentException(fmt);
    }
  }

  /**
   * Set by the static initializer, through setStringTable, to a fresh three-element array, and
   * replaceable later through the public setter. No method of this class reads it.
   */
  private static String[] stringTable;
  /**
   * Receives all strings produced by the static initializer, at the positions decodeString's
   * cacheIndex selects.
   */
  private static final String[] encodedStrings;
  /**
   * Parallel to encodedStrings; a null slot means that entry has not been decoded yet.
   */
  private static final String[] decodedCache;

  // Unpacks the encoded string table in two passes with different xor keys.
  static {
    // Each chunk yields one string, stored at index count, so both passes together must produce at
    // most seven chunks.
    String[] strings = new String[7];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    String[] table = new String[3];
    // Each pass reads packed as chunks. The first chunk's length is the starting chunkLength, and
    // each later chunk is preceded by one character holding its length.
    char chunkLength = '>';
    // Starting at -1 works because the loop increments position before reading, which also steps
    // over each length character.
    int position = -1;
    setStringTable(table);
    int xorKey = 61;
    boolean secondPass = false;
    while (true) {
      position++;
      String chunk = packed.substring(position, position + chunkLength);
      char[] chars = chunk.toCharArray();
      int charIndex = 0;
      do {
        int mix;
        // The mask is xorKey XOR a value that repeats every seven characters, so positions 0 and 7
        // of a chunk are XORed with the same number.
        switch (charIndex % 7) {
          case 0:
            mix = 43;
            break;
          case 1:
            mix = 39;
            break;
          case 2:
            mix = 88;
            break;
          case 3:
            mix = 96;
            break;
          case 4:
            mix = 49;
            break;
          case 5:
            mix = 30;
            break;
          default:
            mix = 79;
            break;
        }
        chars[charIndex] = (char) (chars[charIndex] ^ (xorKey ^ mix));
        charIndex++;
      } while (charIndex < chars.length);
      // Each decoded chunk is interned and appended in the order read.
      strings[count++] = new String(chars).intern();
      // After a chunk, position lands on the next length character. While that is inside packed,
      // it becomes chunkLength and reading continues.
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      // The final fields are assigned only at the end of the second pass, so encodedStrings holds
      // the first pass's strings followed by the second's.
      if (secondPass) {
        encodedStrings = strings;
        decodedCache = new String[7];
        break;
      }
      // Starts the second pass with its own source, starting length and xorKey 91. count is not
      // reset, so the new strings follow the earlier ones.
      packed = "";
      packedLength = "".length();
      chunkLength = '\t';
      position = -1;
      xorKey = 91;
      secondPass = true;
    }
  }

  /**
   * Stores the caller's array reference directly; getStringTable returns that same reference.
   */
  public static void setStringTable(String[] table) {
    stringTable = table;
  }

  public static String[] getStringTable() {
    return stringTable;
  }

  // Decrypts one entry of the encoded string table and caches the result.
  private static String decodeString(int classBase, int index, int mask) {
    // Keeps only the low 16 bits of classBase ^ mask ^ the constant. The result must fall in 0..6,
    // or the array access throws ArrayIndexOutOfBoundsException.
    int cacheIndex = (classBase ^ mask ^ 0xFFFFC5A8) & 0xFFFF;

    // The first call for an index decodes and caches the entry. Later calls with that index return
    // the cached string whatever index and mask they pass.
    if (decodedCache[cacheIndex] == null) {
      char[] chars = encodedStrings[cacheIndex].toCharArray();
      int constantPoolIndex;
      // The low byte of the still-encoded first character picks one byte-sized value, and both key
      // bytes below are offset by it. The default arm covers the one low byte not listed.
      switch (chars[0] & 0xFF) {
        case 0:
          constantPoolIndex = 105;
          break;
        case 1:
          constantPoolIndex = 207;
          break;
        case 2:
          constantPoolIndex = 39;
          break;
        case 3:
          constantPoolIndex = 248;
          break;
        case 4:
          constantPoolIndex = 50;
          break;
        case 5:
          constantPoolIndex = 155;
          break;
        case 6:
          constantPoolIndex = 139;
          break;
        case 7:
          constantPoolIndex = 221;
          break;
        case 8:
          constantPoolIndex = 91;
          break;
        case 9:
          constantPoolIndex = 224;
          break;
        case 10:
          constantPoolIndex = 190;
          break;
        case 11:
          constantPoolIndex = 144;
          break;
        case 12:
          constantPoolIndex = 122;
          break;
        case 13:
          constantPoolIndex = 12;
          break;
        case 14:
          constantPoolIndex = 75;
          break;
        case 15:
          constantPoolIndex = 54;
          break;
        case 16:
          constantPoolIndex = 133;
          break;
        case 17:
          constantPoolIndex = 66;
          break;
        case 18:
          constantPoolIndex = 58;
          break;
        case 19:
          constantPoolIndex = 99;
          break;
        case 20:
          constantPoolIndex = 73;
          break;
        case 21:
          constantPoolIndex = 193;
          break;
        case 22:
          constantPoolIndex = 43;
          break;
        case 23:
          constantPoolIndex = 85;
          break;
        case 24:
          constantPoolIndex = 23;
          break;
        case 25:
          constantPoolIndex = 169;
          break;
        case 26:
          constantPoolIndex = 136;
          break;
        case 27:
          constantPoolIndex = 17;
          break;
        case 28:
          constantPoolIndex = 121;
          break;
        case 29:
          constantPoolIndex = 108;
          break;
        case 30:
          constantPoolIndex = 32;
          break;
        case 31:
          constantPoolIndex = 20;
          break;
        case 32:
          constantPoolIndex = 163;
          break;
        case 33:
          constantPoolIndex = 131;
          break;
        case 34:
          constantPoolIndex = 222;
          break;
        case 35:
          constantPoolIndex = 150;
          break;
        case 36:
          constantPoolIndex = 250;
          break;
        case 37:
          constantPoolIndex = 8;
          break;
        case 38:
          constantPoolIndex = 238;
          break;
        case 39:
          constantPoolIndex = 113;
          break;
        case 40:
          constantPoolIndex = 251;
          break;
        case 41:
          constantPoolIndex = 24;
          break;
        case 42:
          constantPoolIndex = 72;
          break;
        case 43:
          constantPoolIndex = 197;
          break;
        case 44:
          constantPoolIndex = 13;
          break;
        case 45:
          constantPoolIndex = 82;
          break;
        case 46:
          constantPoolIndex = 110;
          break;
        case 47:
          constantPoolIndex = 189;
          break;
        case 48:
          constantPoolIndex = 223;
          break;
        case 49:
          constantPoolIndex = 92;
          break;
        case 50:
          constantPoolIndex = 212;
          break;
        case 51:
          constantPoolIndex = 171;
          break;
        case 52:
          constantPoolIndex = 84;
          break;
        case 53:
          constantPoolIndex = 97;
          break;
        case 54:
          constantPoolIndex = 79;
          break;
        case 55:
          constantPoolIndex = 203;
          break;
        case 56:
          constantPoolIndex = 81;
          break;
        case 57:
          constantPoolIndex = 100;
          break;
        case 58:
          constantPoolIndex = 138;
          break;
        case 59:
          constantPoolIndex = 247;
          break;
        case 60:
          constantPoolIndex = 61;
          break;
        case 61:
          constantPoolIndex = 26;
          break;
        case 62:
          constantPoolIndex = 118;
          break;
        case 63:
          constantPoolIndex = 2;
          break;
        case 64:
          constantPoolIndex = 209;
          break;
        case 65:
          constantPoolIndex = 52;
          break;
        case 66:
          constantPoolIndex = 205;
          break;
        case 67:
          constantPoolIndex = 64;
          break;
        case 68:
          constantPoolIndex = 35;
          break;
        case 69:
          constantPoolIndex = 214;
          break;
        case 70:
          constantPoolIndex = 31;
          break;
        case 71:
          constantPoolIndex = 4;
          break;
        case 72:
          constantPoolIndex = 227;
          break;
        case 73:
          constantPoolIndex = 168;
          break;
        case 74:
          constantPoolIndex = 103;
          break;
        case 75:
          constantPoolIndex = 194;
          break;
        case 76:
          constantPoolIndex = 192;
          break;
        case 77:
          constantPoolIndex = 201;
          break;
        case 78:
          constantPoolIndex = 181;
          break;
        case 79:
          constantPoolIndex = 180;
          break;
        case 80:
          constantPoolIndex = 116;
          break;
        case 81:
          constantPoolIndex = 123;
          break;
        case 82:
          constantPoolIndex = 87;
          break;
        case 83:
          constantPoolIndex = 88;
          break;
        case 84:
          constantPoolIndex = 40;
          break;
        case 85:
          constantPoolIndex = 117;
          break;
        case 86:
          constantPoolIndex = 38;
          break;
        case 87:
          constantPoolIndex = 125;
          break;
        case 88:
          constantPoolIndex = 183;
          break;
        case 89:
          constantPoolIndex = 151;
          break;
        case 90:
          constantPoolIndex = 137;
          break;
        case 91:
          constantPoolIndex = 63;
          break;
        case 92:
          constantPoolIndex = 124;
          break;
        case 93:
          constantPoolIndex = 128;
          break;
        case 94:
          constantPoolIndex = 80;
          break;
        case 95:
          constantPoolIndex = 174;
          break;
        case 96:
          constantPoolIndex = 93;
          break;
        case 97:
          constantPoolIndex = 30;
          break;
        case 98:
          constantPoolIndex = 216;
          break;
        case 99:
          constantPoolIndex = 130;
          break;
        case 100:
          constantPoolIndex = 135;
          break;
        case 101:
          constantPoolIndex = 206;
          break;
        case 102:
          constantPoolIndex = 25;
          break;
        case 103:
          constantPoolIndex = 154;
          break;
        case 104:
          constantPoolIndex = 34;
          break;
        case 105:
          constantPoolIndex = 167;
          break;
        case 106:
          constantPoolIndex = 170;
          break;
        case 107:
          constantPoolIndex = 159;
          break;
        case 108:
          constantPoolIndex = 143;
          break;
        case 109:
          constantPoolIndex = 28;
          break;
        case 110:
          constantPoolIndex = 184;
          break;
        case 111:
          constantPoolIndex = 60;
          break;
        case 112:
          constantPoolIndex = 140;
          break;
        case 113:
          constantPoolIndex = 211;
          break;
        case 114:
          constantPoolIndex = 42;
          break;
        case 115:
          constantPoolIndex = 90;
          break;
        case 116:
          constantPoolIndex = 219;
          break;
        case 117:
          constantPoolIndex = 98;
          break;
        case 118:
          constantPoolIndex = 182;
          break;
        case 119:
          constantPoolIndex = 56;
          break;
        case 120:
          constantPoolIndex = 16;
          break;
        case 121:
          constantPoolIndex = 132;
          break;
        case 122:
          constantPoolIndex = 27;
          break;
        case 123:
          constantPoolIndex = 76;
          break;
        case 124:
          constantPoolIndex = 195;
          break;
        case 125:
          constantPoolIndex = 115;
          break;
        case 126:
          constantPoolIndex = 19;
          break;
        case 127:
          constantPoolIndex = 175;
          break;
        case 128:
          constantPoolIndex = 153;
          break;
        case 129:
          constantPoolIndex = 146;
          break;
        case 130:
          constantPoolIndex = 147;
          break;
        case 131:
          constantPoolIndex = 160;
          break;
        case 132:
          constantPoolIndex = 200;
          break;
        case 133:
          constantPoolIndex = 255;
          break;
        case 134:
          constantPoolIndex = 49;
          break;
        case 135:
          constantPoolIndex = 231;
          break;
        case 136:
          constantPoolIndex = 59;
          break;
        case 137:
          constantPoolIndex = 191;
          break;
        case 138:
          constantPoolIndex = 232;
          break;
        case 139:
          constantPoolIndex = 53;
          break;
        case 140:
          constantPoolIndex = 234;
          break;
        case 141:
          constantPoolIndex = 164;
          break;
        case 142:
          constantPoolIndex = 7;
          break;
        case 143:
          constantPoolIndex = 129;
          break;
        case 144:
          constantPoolIndex = 239;
          break;
        case 145:
          constantPoolIndex = 114;
          break;
        case 146:
          constantPoolIndex = 172;
          break;
        case 147:
          constantPoolIndex = 37;
          break;
        case 148:
          constantPoolIndex = 230;
          break;
        case 149:
          constantPoolIndex = 134;
          break;
        case 150:
          constantPoolIndex = 253;
          break;
        case 151:
          constantPoolIndex = 242;
          break;
        case 152:
          constantPoolIndex = 252;
          break;
        case 153:
          constantPoolIndex = 86;
          break;
        case 154:
          constantPoolIndex = 18;
          break;
        case 155:
          constantPoolIndex = 142;
          break;
        case 156:
          constantPoolIndex = 179;
          break;
        case 157:
          constantPoolIndex = 218;
          break;
        case 158:
          constantPoolIndex = 198;
          break;
        case 159:
          constantPoolIndex = 237;
          break;
        case 160:
          constantPoolIndex = 70;
          break;
        case 161:
          constantPoolIndex = 95;
          break;
        case 162:
          constantPoolIndex = 21;
          break;
        case 163:
          constantPoolIndex = 226;
          break;
        case 164:
          constantPoolIndex = 1;
          break;
        case 165:
          constantPoolIndex = 241;
          break;
        case 166:
          constantPoolIndex = 94;
          break;
        case 167:
          constantPoolIndex = 173;
          break;
        case 168:
          constantPoolIndex = 51;
          break;
        case 169:
          constantPoolIndex = 57;
          break;
        case 170:
          constantPoolIndex = 47;
          break;
        case 171:
          constantPoolIndex = 162;
          break;
        case 172:
          constantPoolIndex = 235;
          break;
        case 173:
          constantPoolIndex = 22;
          break;
        case 174:
          constantPoolIndex = 228;
          break;
        case 175:
          constantPoolIndex = 178;
          break;
        case 176:
          constantPoolIndex = 161;
          break;
        case 177:
          constantPoolIndex = 46;
          break;
        case 178:
          constantPoolIndex = 55;
          break;
        case 179:
          constantPoolIndex = 11;
          break;
        case 180:
          constantPoolIndex = 156;
          break;
        case 181:
          constantPoolIndex = 196;
          break;
        case 182:
          constantPoolIndex = 254;
          break;
        case 183:
          constantPoolIndex = 69;
          break;
        case 184:
          constantPoolIndex = 68;
          break;
        case 185:
          constantPoolIndex = 102;
          break;
        case 186:
          constantPoolIndex = 29;
          break;
        case 187:
          constantPoolIndex = 145;
          break;
        case 188:
          constantPoolIndex = 158;
          break;
        case 189:
          constantPoolIndex = 208;
          break;
        case 190:
          constantPoolIndex = 202;
          break;
        case 191:
          constantPoolIndex = 67;
          break;
        case 192:
          constantPoolIndex = 48;
          break;
        case 193:
          constantPoolIndex = 109;
          break;
        case 194:
          constantPoolIndex = 245;
          break;
        case 195:
          constantPoolIndex = 236;
          break;
        case 196:
          constantPoolIndex = 204;
          break;
        case 197:
          constantPoolIndex = 5;
          break;
        case 198:
          constantPoolIndex = 177;
          break;
        case 199:
          constantPoolIndex = 165;
          break;
        case 200:
          constantPoolIndex = 78;
          break;
        case 201:
          constantPoolIndex = 104;
          break;
        case 202:
          constantPoolIndex = 15;
          break;
        case 203:
          constantPoolIndex = 10;
          break;
        case 204:
          constantPoolIndex = 120;
          break;
        case 205:
          constantPoolIndex = 111;
          break;
        case 206:
          constantPoolIndex = 141;
          break;
        case 207:
          constantPoolIndex = 213;
          break;
        case 208:
          constantPoolIndex = 233;
          break;
        case 209:
          constantPoolIndex = 62;
          break;
        case 210:
          constantPoolIndex = 157;
          break;
        case 211:
          constantPoolIndex = 107;
          break;
        case 212:
          constantPoolIndex = 36;
          break;
        case 213:
          constantPoolIndex = 217;
          break;
        case 214:
          constantPoolIndex = 126;
          break;
        case 215:
          constantPoolIndex = 45;
          break;
        case 216:
          constantPoolIndex = 0;
          break;
        case 217:
          constantPoolIndex = 186;
          break;
        case 218:
          constantPoolIndex = 77;
          break;
        case 219:
          constantPoolIndex = 243;
          break;
        case 220:
          constantPoolIndex = 44;
          break;
        case 221:
          constantPoolIndex = 249;
          break;
        case 222:
          constantPoolIndex = 176;
          break;
        case 223:
          constantPoolIndex = 112;
          break;
        case 224:
          constantPoolIndex = 6;
          break;
        case 225:
          constantPoolIndex = 220;
          break;
        case 226:
          constantPoolIndex = 127;
          break;
        case 227:
          constantPoolIndex = 149;
          break;
        case 228:
          constantPoolIndex = 240;
          break;
        case 229:
          constantPoolIndex = 89;
          break;
        case 230:
          constantPoolIndex = 199;
          break;
        case 231:
          constantPoolIndex = 9;
          break;
        case 232:
          constantPoolIndex = 101;
          break;
        case 233:
          constantPoolIndex = 148;
          break;
        case 234:
          constantPoolIndex = 33;
          break;
        case 235:
          constantPoolIndex = 229;
          break;
        case 236:
          constantPoolIndex = 96;
          break;
        case 237:
          constantPoolIndex = 71;
          break;
        case 238:
          constantPoolIndex = 225;
          break;
        case 239:
          constantPoolIndex = 166;
          break;
        case 240:
          constantPoolIndex = 185;
          break;
        case 241:
          constantPoolIndex = 74;
          break;
        case 242:
          constantPoolIndex = 210;
          break;
        case 243:
          constantPoolIndex = 41;
          break;
        case 244:
          constantPoolIndex = 246;
          break;
        case 245:
          constantPoolIndex = 119;
          break;
        case 246:
          constantPoolIndex = 244;
          break;
        case 247:
          constantPoolIndex = 65;
          break;
        case 248:
          constantPoolIndex = 152;
          break;
        case 249:
          constantPoolIndex = 3;
          break;
        case 250:
          constantPoolIndex = 187;
          break;
        case 251:
          constantPoolIndex = 215;
          break;
        case 252:
          constantPoolIndex = 106;
          break;
        case 253:
          constantPoolIndex = 188;
          break;
        case 254:
          constantPoolIndex = 83;
          break;
        default:
          constantPoolIndex = 14;
          break;
      }
      // The low byte of keyMix seeds the key for even positions and its second byte the key for
      // odd positions.
      int keyMix = index ^ mask;
      // Subtraction wraps into 0..255: a low byte of 16 with a chosen value of 20 gives -4,
      // corrected to 252.
      int lowKey = (keyMix & 0xFF) - constantPoolIndex;
      if (lowKey < 0) {
        lowKey += 256;
      }
      int highKey = ((keyMix & 0xFFFF) >>> 8) - constantPoolIndex;
      if (highKey < 0) {
        highKey += 256;
      }
      // Even and odd positions each advance their own key, so each key depends only on the
      // characters at its own positions.
      for (int charIndex = 0; charIndex < chars.length; charIndex++) {
        if (charIndex % 2 == 0) {
          chars[charIndex] = (char) (chars[charIndex] ^ lowKey);
          // The key rotates right by three bits within a byte, then takes in the decoded
          // character. For example, key 1 becomes 32, and a decoded 65 then gives 97. The mask
          // keeps the result in 0..255.
          lowKey = ((lowKey >>> 3 | lowKey << 5) ^ chars[charIndex]) & 0xFF;
        } else {
          chars[charIndex] = (char) (chars[charIndex] ^ highKey);
          highKey = ((highKey >>> 3 | highKey << 5) ^ chars[charIndex]) & 0xFF;
        }
      }
      // The decoded string is interned before caching, so repeated lookups return the same
      // instance.
      decodedCache[cacheIndex] = new String(chars).intern();
    }
    return decodedCache[cacheIndex];
  }
}
