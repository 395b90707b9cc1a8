/*
 * Forwards runtime plugin load and unload events to methods that FieldLookup resolves from a
 * numeric id and a long key, so almost every step after the event is a reflective call. A load or
 * unload passes the plugin id to a resolved static method, then hands its result and a derived key
 * to a resolved method invoked on this listener. registerPlugins, checkPluginState and syncPlugins
 * follow the same shape: each reads fields and calls methods by id, derives further keys by XOR
 * with constants, and passes them on. checkPluginState can hand flushPendingPlugins over as a
 * Runnable; that method copies and clears a shared set under its lock, then calls a resolved
 * method with the copy. Every exception propagates unchecked through sneakyThrow, and the static
 * tables feed decodeString, which supplies message text for throwInvalidArgument.
 */
package com.intellij.ide.remote;

import com.intellij.ide.plugins.DynamicPluginListener;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.extensions.PluginId;
import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * The methods below read this object's state through FieldLookup.field(id, key).get(this) instead
 * of naming fields directly, so the listener's behaviour is set by which ids and keys each call
 * passes.
 */
public class PluginLoadListener implements DynamicPluginListener {
    /**
     * Created as false in the constructor and not changed anywhere in this class's own code.
     */
    private final AtomicBoolean started;
    private final AtomicBoolean stopped;
    /**
     * Holds the set returned by a resolved static method in the constructor, not the HashSet
     * passed to it.
     */
    private final Set<PluginId> pluginIds;
    /**
     * Package-private and assigned once in the constructor from its argument.
     */
    final PluginSession session;
    /**
     * Five entries produced by the static initializer, one per decoded segment; decodeString reads
     * them by index.
     */
    private static final String[] encodedStrings;
    /**
     * Lazy cache parallel to encodedStrings; a null slot means that entry has not been decoded
     * yet.
     */
    private static final String[] decodedStrings;

    // Unpacks the encoded strings: two blobs of length-prefixed segments, each segment xor-masked.
    static {
        // Sized for exactly five segments across both blobs; count advances by one per segment.
        String[] strings = new String[5];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        // The first segment's length is the code of this char, 62; each later length is read from
        // the char that follows the previous segment.
        char segmentLength = '>';
        // Starts at -1 so the increment on the next line lands on index 0 for the first segment;
        // for later segments that increment steps past the length char.
        int position = -1;
        int seed = 66;
        boolean lastBlob = false;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            int charIndex = 0;
            do {
                // The mask repeats every 7 chars and is combined with the per-blob seed, so
                // charIndex 8 gives 8 % 7 = 1, mask 67, and with seed 66 the char is XORed with 66
                // ^ 67 = 1.
                int mask = switch (charIndex % 7) {
                    case 0 -> 35;
                    case 1 -> 67;
                    case 2 -> 29;
                    case 3 -> 72;
                    case 4 -> 102;
                    case 5 -> 112;
                    default -> 46;
                };
                chars[charIndex] = (char) (chars[charIndex] ^ (seed ^ mask));
                charIndex++;
            } while (charIndex < chars.length);
            // Interning lets equal decoded strings share one instance.
            strings[count++] = new String(chars).intern();
            // Advances past the segment just decoded; if the position is still inside the blob,
            // the char there is the next segment's length, and the loop continues.
            if ((position += segmentLength) < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            // The second blob is the last one, so running off its end finishes the table.
            if (lastBlob) {
                break;
            }
            blob = "";
            blobLength = ""
                    .length();
            // The second blob uses its own first segment length (12) and seed (76), so the two
            // blobs are masked differently.
            segmentLength = '\f';
            position = -1;
            seed = 76;
            lastBlob = true;
        }
        encodedStrings = strings;
        // Same size as encodedStrings, so any index decodeString computes for one is valid for the
        // other.
        decodedStrings = new String[5];
    }

    protected PluginLoadListener(char keyHigh, short keyMiddle, PluginSession session, int keyLow) {
        try {
            // Packs the three parts into one long: keyHigh fills bits 48-63; shifting keyMiddle
            // left 48 and then unsigned right 16 places its 16 bits at 32-47 without sign
            // extension; keyLow << 32 >>> 32 keeps only its low 32 bits. For keyHigh 1, keyMiddle
            // -1 and keyLow -1 this gives 0x0001FFFFFFFFFFFF.
            long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
            this.session = session;
            started = new AtomicBoolean(false);
            stopped = new AtomicBoolean(false);
            // A fresh HashSet goes to the resolved static method, and whatever Set it returns
            // becomes pluginIds.
            Object[] arguments = FieldLookup.args(new HashSet());
            Method method = FieldLookup.method(-6907453224978027295L, key);
            Set set = (Set) invoke(method, null, arguments);
            pluginIds = set;
        } catch (Throwable e) {
            // Any Throwable, checked ones included, leaves the constructor unchanged and
            // unwrapped.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void pluginLoaded(@NotNull IdeaPluginDescriptor pluginDescriptor) {
        try {
            // A fixed key picks the methods for this event; the XORed nextKey travels with the
            // data to the next stage.
            long key = 10537629580451L;
            long nextKey = key ^ 0x478dbfc84ba1L;
            // A null descriptor first triggers a resolved static call with 0; pluginUnloaded does
            // the same with 1.
            if (pluginDescriptor == null) {
                Object[] arguments = FieldLookup.args(0);
                Method method = FieldLookup.method(-140457607020098842L, key);
                invoke(method, null, arguments);
            }
            // The plugin id goes to a resolved static method, and its result plus nextKey are then
            // passed to a method invoked with this as the receiver.
            Object[] arguments = FieldLookup.args(pluginDescriptor.getPluginId());
            Method method = FieldLookup.method(-103473899185986878L, key);
            Object plugins = invoke(method, null, arguments);
            Object[] nextArguments = FieldLookup.args(plugins, nextKey);
            Method nextMethod = FieldLookup.method(-140412612367603855L, key);
            invoke(nextMethod, this, nextArguments);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void pluginUnloaded(@NotNull IdeaPluginDescriptor pluginDescriptor, boolean isUpdate) {
        try {
            // Same two-stage flow as pluginLoaded, with its own fixed key, XOR constant and method
            // ids.
            long key = 130494673453441L;
            long nextKey = key ^ 0x38b7eccab683L;
            if (pluginDescriptor == null) {
                Object[] arguments = FieldLookup.args(1);
                Method method = FieldLookup.method(229263252420442052L, key);
                invoke(method, null, arguments);
            }
            Object[] arguments = FieldLookup.args(pluginDescriptor.getPluginId());
            Method method = FieldLookup.method(266306333882212320L, key);
            Object plugins = invoke(method, null, arguments);
            Object[] nextArguments = FieldLookup.args(plugins, nextKey);
            Method nextMethod = FieldLookup.method(229499151993985619L, key);
            invoke(nextMethod, this, nextArguments);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    void registerPlugins(Set set, long key) {
        try {
            long nextKey = key ^ 0x31950bf4d646L;
            // The field value read from this becomes the receiver of the resolved call that
            // produces the stamp.
            Object owner = FieldLookup.field(-5355857059366601910L, key).get(this);
            Object[] arguments = FieldLookup.args(set);
            Method method = FieldLookup.method(-5354079552776426263L, key);
            // Unboxing the result means a null return raises NullPointerException, which leaves
            // through sneakyThrow.
            long stamp = (Long) invoke(method, owner, arguments);
            // Passes the original set, the stamp and a key derived from the caller's key to the
            // next method on this.
            Object[] nextArguments = FieldLookup.args(set, stamp, nextKey);
            Method nextMethod = FieldLookup.method(-5390279611204079729L, key);
            invoke(nextMethod, this, nextArguments);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    void checkPluginState(Set set, long stamp, long key) {
        try {
            long flushKey = key ^ 0x24fcb0943c6bL;
            // When flowToken returns non-null, an extra gate applies below; when it returns null,
            // only the first result decides.
            String token = PluginSession.flowToken();
            Object target = FieldLookup.field(7199408926014685552L, key).get(this);
            Object[] arguments = FieldLookup.args(set);
            Method method = FieldLookup.method(7199337951383375918L, key);
            boolean result = (Boolean) invoke(method, target, arguments);
            if (token != null) {
                // With a token, a false first result ends the method without scheduling a flush.
                if (!result) {
                    return;
                }
                Object flag = FieldLookup.field(7199564808732948977L, key).get(this);
                Object[] flagArguments = FieldLookup.args(true);
                Method flagMethod = FieldLookup.method(6983770444859269839L, key);
                // With a token, the result of calling the flag method with true replaces the first
                // result, so only a false answer there leads to the flush.
                result = (Boolean) invoke(flagMethod, flag, flagArguments);
            }
            if (!result) {
                // The method reference binds this listener, so the flush runs later against this
                // instance's fields, with the stamp and derived key passed alongside.
                Object[] flushArguments = FieldLookup.args(stamp, flushKey, (Runnable) this::flushPendingPlugins);
                Method flushMethod = FieldLookup.method(7140344655274353894L, key);
                invoke(flushMethod, null, flushArguments);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void syncPlugins(long key, Set set) {
        try {
            // Three keys derived from the caller's key select the status check, the record call
            // and the recheck call.
            long statusKey = key ^ 0x2b0ce6ebdc34L;
            long recordKey = key ^ 0x957945ce4f9L;
            long recheckKey = key ^ 0x15d4fb9843faL;
            String token = PluginSession.flowToken();
            Object[] emptyArguments = FieldLookup.noArgs();
            Method emptyMethod = FieldLookup.method(-775845997926012393L, key);
            boolean empty = (Boolean) invoke(emptyMethod, set, emptyArguments);
            // With a token, an empty set ends the sync immediately; otherwise recheck starts as
            // false.
            if (token != null) {
                if (empty) {
                    return;
                }
                empty = false;
            }
            boolean recheck = empty;
            try {
                Object busyFlag = FieldLookup.field(-696152347703439595L, key).get(this);
                Object[] busyArguments = FieldLookup.args(true);
                Method busyMethod = FieldLookup.method(-768019359257200781L, key);
                // The flag method is called with true, and its answer decides which path runs.
                boolean busy = (Boolean) invoke(busyMethod, busyFlag, busyArguments);
                // Without a token, recheck just takes the flag call's answer, and the status block
                // below is skipped.
                if (token == null) {
                    recheck = busy;
                } else if (busy) {
                    recheck = true;
                } else {
                    // the busy flag is cleared afterwards unless the key is not positive
                    boolean releaseBusy = true;
                    try {
                        Object[] statusArguments = FieldLookup.args(statusKey);
                        Method statusMethod = FieldLookup.method(-696489627471990342L, key);
                        // The status call is static and takes only statusKey; an inactive status
                        // only requests a recheck.
                        boolean active = (Boolean) invoke(statusMethod, null, statusArguments);
                        if (active) {
                            PluginSession owner = (PluginSession) FieldLookup.field(-696305640830191440L, key).get(this);
                            if (key > 0L) {
                                Object state = FieldLookup.field(-650241688690284444L, key).get(owner);
                                Object[] stateArguments = FieldLookup.noArgs();
                                Method stateMethod = FieldLookup.method(-772285852705254651L, key);
                                Object current = invoke(stateMethod, state, stateArguments);
                                // Compares by identity, so the record call happens only when the
                                // current state is the exact object held in that static field.
                                if (current != (SessionState) FieldLookup.field(-650462572823776095L, key).get(null)) {
                                    recheck = true;
                                } else {
                                    // Reads the owner field again just before recording the set
                                    // with recordKey.
                                    owner = (PluginSession) FieldLookup.field(-696305640830191440L, key).get(this);
                                    Object[] recordArguments = FieldLookup.args(set, recordKey);
                                    Method recordMethod = FieldLookup.method(-696192934924614580L, key);
                                    invoke(recordMethod, owner, recordArguments);
                                }
                            } else {
                                releaseBusy = false;
                            }
                        } else {
                            recheck = true;
                        }
                    } finally {
                        // Runs even if a resolved call above throws, so the flag is reset to false
                        // on both normal and exceptional exits of the status block.
                        if (releaseBusy) {
                            Object flag = FieldLookup.field(-696152347703439595L, key).get(this);
                            Object[] releaseArguments = FieldLookup.args(false);
                            Method releaseMethod = FieldLookup.method(-754603116011978552L, key);
                            invoke(releaseMethod, flag, releaseArguments);
                        }
                    }
                }
            } finally {
                // Sits in a finally, so it fires after exceptions too: for example, if busy was
                // true and the key is non-negative, the set is passed on again with recheckKey.
                if (key >= 0L && recheck) {
                    Object[] recheckArguments = FieldLookup.args(set, recheckKey);
                    Method recheckMethod = FieldLookup.method(-696240310714880214L, key);
                    invoke(recheckMethod, this, recheckArguments);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void flushPendingPlugins() {
        try {
            // Fixed key, because this method runs as a Runnable and takes no key from its caller.
            long key = 118969853858873L;
            long syncKey = key ^ 0x37ffec1a20c1L;
            Object flag = FieldLookup.field(-2984499302441120628L, key).get(this);
            Object[] flagArguments = FieldLookup.args(false);
            Method flagMethod = FieldLookup.method(-3078725427184918519L, key);
            // The flag is set to false before the pending set is copied.
            invoke(flagMethod, flag, flagArguments);
            HashSet plugins;
            // Copy and clear happen in one block synchronized on the set, so other code that also
            // locks it cannot add an entry between the copy and the clear.
            synchronized ((Set) FieldLookup.field(-2984650735304084467L, key).get(this)) {
                plugins = new HashSet<>((Set) FieldLookup.field(-2984650735304084467L, key).get(this));
                Object ids = FieldLookup.field(-2984650735304084467L, key).get(this);
                Object[] clearArguments = FieldLookup.noArgs();
                Method clearMethod = FieldLookup.method(-2984109703481573344L, key);
                invoke(clearMethod, ids, clearArguments);
            }
            // The copy is passed on outside the lock, so the reflective sync does not run while
            // holding the set's monitor.
            Object[] syncArguments = FieldLookup.args(syncKey, plugins);
            Method syncMethod = FieldLookup.method(-2984142969874244678L, key);
            invoke(syncMethod, this, syncArguments);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void throwInvalidArgument(int id) {
        long key = 113173672456817L;
        // Without a token the third format argument stays null; with a token, id 1 picks one
        // decoded string and every other id picks another.
        String token = PluginSession.flowToken();
        // Message and arguments are all produced by decodeString from fixed index and key parts,
        // salted with the low 32 bits of key.
        String message = decodeString(-1284223860 - -31977, 1284223860 - 31771, (int) key);
        Object[] arguments = new Object[3];
        arguments[0] = decodeString(-1284223860 - -31976, 1284223860 - 29676, (int) key);
        arguments[1] = decodeString(-1284223860 - -31979, 1284223860 - (char) -32060, (int) key);
        if (token != null) {
            switch (id) {
                case 1:
                    arguments[2] = decodeString(-1284223860 - -31973, 1284223860 - 18426, (int) key);
                    break;
                default:
                    arguments[2] = decodeString(-1284223860 - -31978, -1284223860 - -(char) -24032, (int) key);
                    break;
            }
        }
        message = String.format(message, arguments);
        // Always throws; nothing in this method returns normally.
        throw new IllegalArgumentException(message);
    }

    private static String decodeString(int indexPart, int keyPart, int salt) {
        // Only the low 16 bits of indexPart ^ salt ^ constant form the index, so the result must
        // fall within the five slots.
        int outerIndex = (indexPart ^ salt ^ 0xffffbb04) & 0xffff;
        // Each entry is decoded once; later calls return the cached interned string.
        if (decodedStrings[outerIndex] == null) {
            char[] chars = encodedStrings[outerIndex].toCharArray();
            // The low byte of the first encoded char picks a value from this 256-way table, which
            // offsets both key bytes below.
            int num = switch (chars[0] & 0xff) {
                case 0 -> 98;
                case 1 -> 95;
                case 2 -> 156;
                case 3 -> 54;
                case 4 -> 59;
                case 5 -> 137;
                case 6 -> 111;
                case 7 -> 42;
                case 8 -> 254;
                case 9 -> 30;
                case 10 -> 174;
                case 11 -> 182;
                case 12 -> 216;
                case 13 -> 197;
                case 14 -> 226;
                case 15 -> 208;
                case 16 -> 145;
                case 17 -> 224;
                case 18 -> 56;
                case 19 -> 130;
                case 20 -> 53;
                case 21 -> 32;
                case 22 -> 214;
                case 23 -> 43;
                case 24 -> 140;
                case 25 -> 228;
                case 26 -> 121;
                case 27 -> 14;
                case 28 -> 147;
                case 29 -> 117;
                case 30 -> 159;
                case 31 -> 40;
                case 32 -> 21;
                case 33 -> 83;
                case 34 -> 116;
                case 35 -> 205;
                case 36 -> 17;
                case 37 -> 25;
                case 38 -> 155;
                case 39 -> 162;
                case 40 -> 7;
                case 41 -> 86;
                case 42 -> 194;
                case 43 -> 218;
                case 44 -> 234;
                case 45 -> 239;
                case 46 -> 46;
                case 47 -> 80;
                case 48 -> 161;
                case 49 -> 177;
                case 50 -> 82;
                case 51 -> 44;
                case 52 -> 118;
                case 53 -> 100;
                case 54 -> 5;
                case 55 -> 39;
                case 56 -> 157;
                case 57 -> 164;
                case 58 -> 139;
                case 59 -> 120;
                case 60 -> 4;
                case 61 -> 94;
                case 62 -> 92;
                case 63 -> 191;
                case 64 -> 10;
                case 65 -> 122;
                case 66 -> 243;
                case 67 -> 19;
                case 68 -> 50;
                case 69 -> 192;
                case 70 -> 176;
                case 71 -> 128;
                case 72 -> 55;
                case 73 -> 235;
                case 74 -> 27;
                case 75 -> 72;
                case 76 -> 13;
                case 77 -> 188;
                case 78 -> 26;
                case 79 -> 229;
                case 80 -> 88;
                case 81 -> 149;
                case 82 -> 210;
                case 83 -> 49;
                case 84 -> 132;
                case 85 -> 123;
                case 86 -> 136;
                case 87 -> 9;
                case 88 -> 125;
                case 89 -> 103;
                case 90 -> 61;
                case 91 -> 219;
                case 92 -> 237;
                case 93 -> 114;
                case 94 -> 6;
                case 95 -> 57;
                case 96 -> 160;
                case 97 -> 165;
                case 98 -> 249;
                case 99 -> 225;
                case 100 -> 240;
                case 101 -> 8;
                case 102 -> 60;
                case 103 -> 168;
                case 104 -> 22;
                case 105 -> 154;
                case 106 -> 141;
                case 107 -> 185;
                case 108 -> 62;
                case 109 -> 66;
                case 110 -> 106;
                case 111 -> 124;
                case 112 -> 102;
                case 113 -> 110;
                case 114 -> 87;
                case 115 -> 104;
                case 116 -> 252;
                case 117 -> 244;
                case 118 -> 1;
                case 119 -> 189;
                case 120 -> 77;
                case 121 -> 171;
                case 122 -> 238;
                case 123 -> 68;
                case 124 -> 23;
                case 125 -> 255;
                case 126 -> 233;
                case 127 -> 63;
                case 128 -> 35;
                case 129 -> 119;
                case 130 -> 45;
                case 131 -> 108;
                case 132 -> 200;
                case 133 -> 131;
                case 134 -> 3;
                case 135 -> 74;
                case 136 -> 246;
                case 137 -> 93;
                case 138 -> 203;
                case 139 -> 90;
                case 140 -> 70;
                case 141 -> 126;
                case 142 -> 248;
                case 143 -> 232;
                case 144 -> 96;
                case 145 -> 109;
                case 146 -> 251;
                case 147 -> 190;
                case 148 -> 115;
                case 149 -> 101;
                case 150 -> 198;
                case 151 -> 107;
                case 152 -> 142;
                case 153 -> 28;
                case 154 -> 202;
                case 155 -> 186;
                case 156 -> 222;
                case 157 -> 0;
                case 158 -> 29;
                case 159 -> 230;
                case 160 -> 221;
                case 161 -> 127;
                case 162 -> 76;
                case 163 -> 227;
                case 164 -> 193;
                case 165 -> 199;
                case 166 -> 152;
                case 167 -> 36;
                case 168 -> 253;
                case 169 -> 213;
                case 170 -> 158;
                case 171 -> 212;
                case 172 -> 52;
                case 173 -> 151;
                case 174 -> 91;
                case 175 -> 73;
                case 176 -> 215;
                case 177 -> 12;
                case 178 -> 242;
                case 179 -> 85;
                case 180 -> 15;
                case 181 -> 31;
                case 182 -> 196;
                case 183 -> 67;
                case 184 -> 181;
                case 185 -> 47;
                case 186 -> 172;
                case 187 -> 146;
                case 188 -> 51;
                case 189 -> 105;
                case 190 -> 78;
                case 191 -> 170;
                case 192 -> 148;
                case 193 -> 58;
                case 194 -> 166;
                case 195 -> 175;
                case 196 -> 112;
                case 197 -> 207;
                case 198 -> 18;
                case 199 -> 89;
                case 200 -> 37;
                case 201 -> 48;
                case 202 -> 134;
                case 203 -> 144;
                case 204 -> 38;
                case 205 -> 178;
                case 206 -> 184;
                case 207 -> 173;
                case 208 -> 2;
                case 209 -> 24;
                case 210 -> 163;
                case 211 -> 187;
                case 212 -> 217;
                case 213 -> 135;
                case 214 -> 71;
                case 215 -> 133;
                case 216 -> 247;
                case 217 -> 79;
                case 218 -> 153;
                case 219 -> 33;
                case 220 -> 183;
                case 221 -> 99;
                case 222 -> 64;
                case 223 -> 113;
                case 224 -> 138;
                case 225 -> 179;
                case 226 -> 97;
                case 227 -> 11;
                case 228 -> 65;
                case 229 -> 201;
                case 230 -> 75;
                case 231 -> 206;
                case 232 -> 81;
                case 233 -> 169;
                case 234 -> 143;
                case 235 -> 16;
                case 236 -> 241;
                case 237 -> 129;
                case 238 -> 41;
                case 239 -> 167;
                case 240 -> 34;
                case 241 -> 84;
                case 242 -> 211;
                case 243 -> 220;
                case 244 -> 223;
                case 245 -> 204;
                case 246 -> 180;
                case 247 -> 20;
                case 248 -> 150;
                case 249 -> 69;
                case 250 -> 195;
                case 251 -> 245;
                case 252 -> 209;
                case 253 -> 250;
                case 254 -> 236;
                default -> 231;
            };
            // Takes the low byte and the second byte of keyPart ^ salt as two starting key bytes.
            int[] shifts = new int[]{(keyPart ^ salt) & 0xFF, ((keyPart ^ salt) & 0xFFFF) >>> 8};
            // Subtracts num modulo 256 without going negative: a low byte of 10 with num 98
            // becomes 10 + 256 - 98 = 168.
            if (shifts[0] < num) {
                shifts[0] += 0x100;
            }
            shifts[0] -= num;
            if (shifts[1] < num) {
                shifts[1] += 0x100;
            }
            shifts[1] -= num;

            for (int position = 0; position < chars.length; position++) {
                // Even positions use the first key byte and odd positions the second, so the two
                // interleaved streams evolve independently.
                int mod = position % 2;
                chars[position] ^= shifts[mod];
                // Rotates the byte right by 3 within 8 bits, turning 168 into 21, then mixes in
                // the just-produced char and masks back to one byte, so each key byte depends on
                // earlier output in its stream.
                shifts[mod] = shifts[mod] >>> 3 | shifts[mod] << 5;
                shifts[mod] ^= chars[position];
                shifts[mod] &= 0xFF;
            }
            decodedStrings[outerIndex] = new String(chars).intern();
        }
        return decodedStrings[outerIndex];
    }

    // Calls a method resolved through FieldLookup and rethrows what the called method itself threw.
    private static Object invoke(Method method, Object target, Object[] arguments) throws Throwable {
        // Unwrapping means callers see the called method's own exception type; exceptions thrown
        // by reflection itself, such as IllegalAccessException, pass through as they are.
        try {
            // A null target is used throughout this class for resolved static methods.
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * The unchecked cast lets a checked Throwable leave without being declared, and the
     * RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler sees
     * the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
