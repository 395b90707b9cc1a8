/*
 * Implements ConfirmPresenter as a forwarding layer. Each public method either invokes a method
 * found through FieldLookup.method on this object, or reads a field through FieldLookup.field, to
 * get a target; it then invokes a second located method on that target with the caller's
 * arguments. The long id, or a 64-bit key packed from char, short and int arguments, is passed
 * through unchanged. resolveRemoteTarget and findRemoteObject have the parameter shapes used by
 * those first lookups; resolveRemoteTarget walks the clients of a registry, matches the dialog
 * descriptor against their entries and falls back to a stored ErrorDialogs. Null results from
 * @NotNull methods are reported through a static int-coded method shaped like throwFormattedError,
 * whose message strings decode expands lazily from tables the static initializer fills. Exceptions
 * raised inside reflective calls are unwrapped and rethrown unchecked through sneakyThrow.
 */
package com.intellij.ide.remote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import com.intellij.ide.confirm.ConfirmPresenter;
import com.intellij.ide.confirm.Descriptor;
import com.intellij.ide.confirm.DialogEntry;
import com.intellij.ide.confirm.DialogResult;
import com.intellij.ide.dialogs.DialogOwner;
import com.intellij.ide.dialogs.ErrorDialogs;
import com.intellij.jba.assets.Asset;
import com.jetbrains.codeWithMe.model.FieldLookup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Presenter that resolves the presenter responsible for a dialog and forwards each call to it.
 * Fields and methods are reached reflectively through {@link FieldLookup}; every long argument
 * doubles as the key that decodes those lookups.
 */
class RemoteServiceProxy implements ConfirmPresenter {
    /**
     * ErrorDialogs supplied at construction. Apart from the constructor, no code in this class
     * names it directly; instance state is read through FieldLookup.field(...).get(this).
     * resolveRemoteTarget and findRemoteObject cast such reads to ErrorDialogs when they fall back
     * to, or compare against, a stored presenter.
     */
    final ErrorDialogs defaultMessages;
    /**
     * Service provider supplied at construction; like defaultMessages it is not named directly
     * after the constructor, so any use goes through FieldLookup field reads.
     */
    final ClientServiceProvider provider;
    /**
     * Strings produced once by the static initializer; decode reads the entry at a computed slot
     * and never writes to this array.
     */
    private static final String[] encodedStrings;
    /**
     * Lazily filled cache parallel to encodedStrings: a slot stays null until decode expands the
     * matching entry, then holds the interned result for later calls.
     */
    private static final String[] decodedStrings;

    static {
        // Fills encodedStrings in two passes over packed character data. Each pass reads chunks
        // whose length is given by a char, XORs each char of a chunk with the pass salt combined
        // with a position-based mask, interns the result and appends it to table. The first pass
        // uses salt 11 and stage -1; the second uses salt 72 and stage 0, and only the end of the
        // second publishes the table. Both passes write through the same count into one 11-slot
        // table, so their chunks together must not exceed 11.
        String[] table = new String[11];
        int count = 0;
        // Packed source for the first pass: a sequence of chunks, each after the first preceded by
        // a char whose numeric value is that chunk's length; dataLength bounds the cursor.
        String data = "";
        int dataLength = ""
                .length();
        // Length of the first chunk of the first pass, supplied here rather than read from data;
        // later lengths are read at the cursor after each chunk.
        char chunkLength = '*';
        // cursor sits on the length char of the current chunk. Starting at -1 makes the cursor++
        // before each substring land on index 0 for the first chunk.
        int cursor = -1;
        outer: while (true) {
            // Salt for the first pass; continue outer re-enters here, so every first-pass chunk
            // starts again with 11.
            int salt = 11;
            cursor++;
            String chunk = data.substring(cursor, cursor + chunkLength);
            // stage -1 marks the first pass; the switch at the end of a chunk uses it to decide
            // whether running out of data means moving to the second segment or publishing the
            // table.
            int stage = -1;
            while (true) {
                int currentStage = stage;
                int stageCopy = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int position = 0;
                int limit = charCount;
                char[] buffer = chars;
                int saltCopy = salt;
                int pending;
                // A chunk of at most one char goes straight to the XOR step. Longer chunks first
                // pass the completion check, which cannot succeed while position is 0 and limit is
                // above 0, so both routes XOR position 0 first.
                if (charCount <= 1) {
                    pending = 0;
                } else {
                    pending = 1;
                }
                while (true) {
                    if (pending != 0) {
                        int limitCopy = limit;
                        char[] bufferCopy = buffer;
                        int saltValueCopy = saltCopy;
                        limit = limitCopy;
                        // Completion test: once position has reached the chunk length, every char
                        // has been XORed and the buffer becomes the decoded entry.
                        if (limitCopy <= position) {
                            // Interning lets this entry share one instance with any equal interned
                            // string.
                            String decoded = new String(buffer).intern();
                            int finalLimit = limit;
                            switch (currentStage) {
                                case 0:
                                    table[count++] = decoded;
                                    // Advance past the chunk just read; if that lands inside data,
                                    // the char there is the next chunk's length. Example: a chunk
                                    // read from index 0 with length 5 covers indices 0 to 4,
                                    // cursor becomes 5, charAt(5) gives the next length L, and
                                    // after cursor++ the next chunk is substring(6, 6 + L).
                                    if ((cursor += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(cursor);
                                        break;
                                    }
                                    // End of the second pass: only now are the static fields
                                    // assigned, and decodedStrings gets an empty cache of the same
                                    // 11 slots for decode to fill on demand.
                                    encodedStrings = table;
                                    decodedStrings = new String[11];
                                    break outer;
                                default:
                                    // First-pass chunk: store it and, while data remains, read the
                                    // next length and restart the outer loop with salt 11.
                                    table[count++] = decoded;
                                    if ((cursor += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(cursor);
                                        continue outer;
                                    }
                                    // First pass exhausted: switch to the second data segment,
                                    // reset the cursor to -1 with a new first-chunk length, and
                                    // let the code after the switch start stage 0.
                                    data = "";
                                    dataLength = ""
                                            .length();
                                    chunkLength = '\u0014';
                                    cursor = -1;
                                    break;
                            }
                            // Salt for the second pass. This point is reached both when a stage 0
                            // chunk is followed by another and when the first pass hands over to
                            // the second.
                            salt = 72;
                            cursor++;
                            chunk = data.substring(cursor, cursor + chunkLength);
                            stage = 0;
                            break;
                        }
                        pending = 0;
                        continue;
                    }
                    int saltValue = saltCopy;
                    char[] target = buffer;
                    int index = position;
                    while (true) {
                        char[] out = target;
                        int outIndex = index;
                        int keySalt = saltValue;
                        char original = target[index];
                        int mask;
                        // The mask cycles with period 7 over the char index, so chars 0 and 7
                        // share a mask. The effective key is salt XOR mask; for example, index 9
                        // gives case 2, and with salt 11 the key is 11 ^ 119 = 124.
                        switch (position % 7) {
                            case 0:
                                mask = 64;
                                break;
                            case 1:
                                mask = 37;
                                break;
                            case 2:
                                mask = 119;
                                break;
                            case 3:
                                mask = 48;
                                break;
                            case 4:
                                mask = 94;
                                break;
                            case 5:
                                mask = 120;
                                break;
                            default:
                                mask = 83;
                                break;
                        }
                        // XOR is its own inverse, so applying the same salt and mask to the stored
                        // char and to the result swaps them back and forth.
                        out[outIndex] = (char) (original ^ (keySalt ^ mask));
                        position++;
                        // With a nonzero salt, control returns to the completion check after every
                        // char, so the check runs between single-char XOR steps.
                        if (saltCopy != 0) {
                            pending = 1;
                            break;
                        }
                        saltValue = saltCopy;
                        target = buffer;
                        index = saltCopy;
                    }
                }
            }
        }
    }

    /**
     * Stores both collaborators as given; no lookups happen here, so all reflective resolution is
     * done per call.
     */
    RemoteServiceProxy(ClientServiceProvider services, ErrorDialogs defaultMessages) {
        this.provider = services;
        this.defaultMessages = defaultMessages;
    }

    /**
     * Two-step forwarding. The first reflective call, made on this, yields the target object; the
     * second invokes the located method on that target with the original arguments and returns its
     * result cast to DialogResult.
     */
    @Override
    public DialogResult show(Descriptor dialog, boolean isOpening, long id, boolean isModal) {
        try {
            // The first lookup gets id XOR a per-method constant, while the target call gets
            // callKey, which equals id because XOR with 0 changes no bit. Both FieldLookup.method
            // calls receive the raw id.
            long lookupKey = id ^ 0x2faee8787385L;
            long callKey = id ^ 0L;
            // Lookup arguments (descriptor, flag, key) have the parameter shape of
            // resolveRemoteTarget; here the flag slot carries isOpening.
            Object[] lookupArgs = FieldLookup.args(dialog, isOpening, lookupKey);
            Method lookup = FieldLookup.method(-7389153062633182423L, id);
            Object target;
            try {
                // The receiver is this, so by reflection rules the located method must be an
                // instance method declared by this class or one of its supertypes.
                target = lookup.invoke(this, lookupArgs);
            } catch (InvocationTargetException e) {
                // InvocationTargetException only wraps what the invoked method threw; rethrowing
                // getTargetException lets the caller see the original exception instead of the
                // reflective wrapper.
                throw e.getTargetException();
            }
            Object[] callArgs = FieldLookup.args(dialog, isOpening, callKey, isModal);
            Method call = FieldLookup.method(-7297220797931522499L, id);
            try {
                // The target's result arrives as Object and is cast to DialogResult; any other
                // type fails here with ClassCastException, which the outer handler rethrows
                // unchanged.
                return (DialogResult) call.invoke(target, callArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves through sneakyThrow, so show can rethrow
            // checked exceptions without declaring them; the throw keyword only satisfies the
            // compiler, since sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same two-step forwarding as show, with its own lookup mask and method constants. The
     * target's boolean arrives boxed and is unboxed by the (Boolean) cast, so a null return would
     * raise NullPointerException at that point.
     */
    @Override
    public boolean confirm(Descriptor dialog, long id, boolean isOpening, boolean initialValue) {
        try {
            long lookupKey = id ^ 0x13cf835d3a18L;
            long callKey = id ^ 0L;
            Object[] lookupArgs = FieldLookup.args(dialog, isOpening, lookupKey);
            Method lookup = FieldLookup.method(-3393101605490974028L, id);
            Object target;
            try {
                target = lookup.invoke(this, lookupArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The target call takes the key second, following confirm's own parameter order, while
            // the lookup still receives (dialog, isOpening, key).
            Object[] callArgs = FieldLookup.args(dialog, callKey, isOpening, initialValue);
            Method call = FieldLookup.method(-3226272718273724360L, id);
            try {
                return (Boolean) call.invoke(target, callArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Void forwarding: the target call's return value is ignored and the method returns right
     * after it, with exceptions taking the same unwrap-and-rethrow path as show.
     */
    @Override
    public void dismiss(Descriptor dialog, boolean isOpening, boolean isLast, long id) {
        try {
            long lookupKey = id ^ 0x667fe1f5a137L;
            long callKey = id ^ 0L;
            Object[] lookupArgs = FieldLookup.args(dialog, isOpening, lookupKey);
            Method lookup = FieldLookup.method(5460119361397176731L, id);
            Object target;
            try {
                target = lookup.invoke(this, lookupArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] callArgs = FieldLookup.args(dialog, isOpening, isLast, callKey);
            Method call = FieldLookup.method(5194661390735389384L, id);
            try {
                call.invoke(target, callArgs);
                // The explicit return keeps control from falling through to code after the try
                // when the call succeeds.
                return;
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Forwarding for a call whose key is split across a char, a short and an int. The pieces are
     * packed into one long so the XOR-and-lookup scheme of the long-id methods applies, then
     * unpacked again for the target call.
     */
    @Override
    public void reset(char c, Descriptor dialog, short column, int row) {
        try {
            // the char, short and int arguments together form the 64-bit key
            long packedKey = (long) c << 48 | (long) column << 48 >>> 16 | (long) row << 32 >>> 32;
            // Example: c = 1, column = -1, row = 5 packs to 0x0001FFFF00000005. Shifting column
            // left 48 before the unsigned shift right drops its sign extension, and row << 32 >>>
            // 32 keeps only its low 32 bits.
            long lookupKey = packedKey ^ 0x2c5450d95497L;
            long callKey = packedKey ^ 0L;
            // Unpacking reverses the layout: bits 48 to 63 give the char, bits 32 to 47 the short
            // and bits 0 to 31 the int. In the example above shortPart is 65535 and becomes -1
            // again at the (short) cast, so negative shorts and ints survive the round trip.
            int charPart = (int) (callKey >>> 48);
            int shortPart = (int) (callKey << 16 >>> 48);
            int intPart = (int) (callKey << 32 >>> 32);
            // Here the lookup arguments are (key, dialog), the parameter shape of findRemoteObject
            // rather than resolveRemoteTarget.
            Object[] lookupArgs = FieldLookup.args(lookupKey, dialog);
            Method lookup = FieldLookup.method(617088054605543796L, packedKey);
            Object target;
            try {
                target = lookup.invoke(this, lookupArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Because callKey equals packedKey, the target receives exactly the c, column and row
            // that were passed in.
            Object[] callArgs = FieldLookup.args((char) charPart, dialog, (short) shortPart, intPart);
            Method call = FieldLookup.method(819413639451105291L, packedKey);
            try {
                call.invoke(target, callArgs);
                return;
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Forwards a write failure. The lookup receives (key, dialog) as in reset, and the target
     * receives the dialog, the AssetWriteException itself and the id.
     */
    @Override
    public void handleWriteError(Descriptor dialog, AssetWriteException error, long id) {
        try {
            long lookupKey = id ^ 0x367077ec5196L;
            long callKey = id ^ 0L;
            Object[] lookupArgs = FieldLookup.args(lookupKey, dialog);
            Method lookup = FieldLookup.method(977646658820209781L, id);
            Object target;
            try {
                target = lookup.invoke(this, lookupArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] callArgs = FieldLookup.args(dialog, error, callKey);
            Method call = FieldLookup.method(975855796328761128L, id);
            try {
                call.invoke(target, callArgs);
                return;
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Forwarding that returns the target's List as a raw type; the cast checks only that the
     * result is a List, not its element type.
     */
    @Override
    public List listAssets(long id, Descriptor dialog, Asset asset) {
        try {
            long lookupKey = id ^ 0x4d927f53290dL;
            long callKey = id ^ 0L;
            Object[] lookupArgs = FieldLookup.args(lookupKey, dialog);
            Method lookup = FieldLookup.method(8433614373320918254L, id);
            Object target;
            try {
                target = lookup.invoke(this, lookupArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] callArgs = FieldLookup.args(callKey, dialog, asset);
            Method call = FieldLookup.method(8557220354759941925L, id);
            try {
                return (List) call.invoke(target, callArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same packing as reset. shortTitle is not part of the key and is passed through between the
     * unpacked char and short.
     */
    @Override
    public String describe(Descriptor dialog, char c, boolean shortTitle, short column, int row) {
        try {
            long packedKey = (long) c << 48 | (long) column << 48 >>> 16 | (long) row << 32 >>> 32;
            long lookupKey = packedKey ^ 0x50862a901847L;
            long callKey = packedKey ^ 0L;
            int charPart = (int) (callKey >>> 48);
            int shortPart = (int) (callKey << 16 >>> 48);
            int intPart = (int) (callKey << 32 >>> 32);
            Object[] lookupArgs = FieldLookup.args(lookupKey, dialog);
            Method lookup = FieldLookup.method(4917977533266212260L, packedKey);
            Object target;
            try {
                target = lookup.invoke(this, lookupArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] callArgs = FieldLookup.args(dialog, (char) charPart, shortTitle, (short) shortPart, intPart);
            Method call = FieldLookup.method(5156552447398923831L, packedKey);
            try {
                return (String) call.invoke(target, callArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The lookup arguments carry shortTitle in the boolean slot, (dialog, shortTitle, key), where
     * show and confirm pass isOpening.
     */
    @Override
    public String summarize(long id, Descriptor dialog, boolean shortTitle) {
        try {
            long lookupKey = id ^ 0x1ae15492d457L;
            long callKey = id ^ 0L;
            Object[] lookupArgs = FieldLookup.args(dialog, shortTitle, lookupKey);
            Method lookup = FieldLookup.method(4514367419118570747L, id);
            Object target;
            try {
                target = lookup.invoke(this, lookupArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] callArgs = FieldLookup.args(callKey, dialog, shortTitle);
            Method call = FieldLookup.method(4457256548061103329L, id);
            try {
                return (String) call.invoke(target, callArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Skips the resolution step: the target is the value of a field of this, read through
     * FieldLookup.field, so the dialog plays no part in choosing it.
     */
    @Override
    public String label(Descriptor dialog, boolean shortTitle, long id) {
        try {
            long callKey = id ^ 0L;
            // The located field is read with this as the instance, and its current value becomes
            // the receiver of the call below.
            Object target = FieldLookup.field(667076860523607898L, id).get(this);
            Object[] callArgs = FieldLookup.args(dialog, shortTitle, callKey);
            Method call = FieldLookup.method(667542783887931168L, id);
            try {
                return (String) call.invoke(target, callArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Field-based target like label, keyed by the packed char, short and int; shortTitle travels
     * last, outside the key.
     */
    @Override
    public String format(char c, Descriptor dialog, short column, int row, boolean shortTitle) {
        try {
            long packedKey = (long) c << 48 | (long) column << 48 >>> 16 | (long) row << 32 >>> 32;
            long callKey = packedKey ^ 0L;
            int charPart = (int) (callKey >>> 48);
            int shortPart = (int) (callKey << 16 >>> 48);
            int intPart = (int) (callKey << 32 >>> 32);
            // The field read uses packedKey itself, since this method derives no separate lookup
            // key.
            Object target = FieldLookup.field(-368283251371768584L, packedKey).get(this);
            Object[] callArgs = FieldLookup.args((char) charPart, dialog, (short) shortPart, intPart, shortTitle);
            Method call = FieldLookup.method(-365345449541108198L, packedKey);
            try {
                return (String) call.invoke(target, callArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only the key is forwarded: the target is read from a field of this and asked for the
     * DialogOwner through a located method that takes the id alone.
     */
    @Override
    public DialogOwner ownerOf(long id) {
        try {
            long callKey = id ^ 0L;
            Object target = FieldLookup.field(2731576248042413043L, id).get(this);
            // The argument array holds only callKey, which equals id.
            Object[] callArgs = FieldLookup.args(callKey);
            Method call = FieldLookup.method(2730711236795443232L, id);
            try {
                return (DialogOwner) call.invoke(target, callArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    @NotNull
    public String getMessage(@Nullable Descriptor descriptor, long id) {
        try {
            long lookupKey = id ^ 0x56aa91d405edL;
            long callKey = id ^ 0L;
            // An IllegalStateException raised anywhere in this body, including one unwrapped from
            // the report call, passes through propagate unchanged and is rethrown; the outer
            // handler then rethrows the same object through sneakyThrow.
            try {
                Object[] lookupArgs = FieldLookup.args(lookupKey, descriptor);
                Method lookup = FieldLookup.method(6479040140582529038L, id);
                Object target;
                try {
                    target = lookup.invoke(this, lookupArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                Object[] callArgs = FieldLookup.args(descriptor, callKey);
                Method call = FieldLookup.method(6479245731123399526L, id);
                String message;
                try {
                    message = (String) call.invoke(target, callArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // a missing result is reported through a looked-up static method
                if (id >= 0L && message == null) {
                    // Code 0 identifies getMessage's report; getDetails, getHint, getCaption and
                    // getPrefix pass 1, 2, 3 or 4, and 5 to the same kind of call.
                    Object[] failArgs = FieldLookup.args(0);
                    Method fail = FieldLookup.method(6479188655164421203L, id);
                    try {
                        // A null receiver is only valid for a static Method; for an instance
                        // method, invoke would throw NullPointerException.
                        fail.invoke(null, failArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                return message;
            } catch (IllegalStateException e) {
                throw propagate(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same shape as getMessage with code 1, except that the null check requires id > 0, so a zero
     * id returns a null result without a report.
     */
    @Override
    @NotNull
    public String getDetails(@Nullable long id, @Nullable Descriptor dialog) {
        try {
            long lookupKey = id ^ 0x60d376e62e18L;
            long callKey = id ^ 0L;
            try {
                Object[] lookupArgs = FieldLookup.args(lookupKey, dialog);
                Method lookup = FieldLookup.method(8223320958943429627L, id);
                Object target;
                try {
                    target = lookup.invoke(this, lookupArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                Object[] callArgs = FieldLookup.args(callKey, dialog);
                Method call = FieldLookup.method(8223130162150789297L, id);
                String details;
                try {
                    details = (String) call.invoke(target, callArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // The null check runs after the target call and before the return, so the report
                // sees a result that has already been computed.
                if (id > 0L && details == null) {
                    Object[] failArgs = FieldLookup.args(1);
                    Method fail = FieldLookup.method(8223438474366345126L, id);
                    try {
                        fail.invoke(null, failArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                return details;
            } catch (IllegalStateException e) {
                throw propagate(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same shape as getMessage with code 2; the null check uses id >= 0, so a zero id is checked
     * here.
     */
    @Override
    @NotNull
    public String getHint(@Nullable long id, @Nullable Descriptor dialog) {
        try {
            long lookupKey = id ^ 0x144ac9b3a733L;
            long callKey = id ^ 0L;
            try {
                Object[] lookupArgs = FieldLookup.args(lookupKey, dialog);
                Method lookup = FieldLookup.method(-345529988360140080L, id);
                Object target;
                try {
                    target = lookup.invoke(this, lookupArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                Object[] callArgs = FieldLookup.args(callKey, dialog);
                Method call = FieldLookup.method(-345232408930036711L, id);
                String hint;
                try {
                    hint = (String) call.invoke(target, callArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                if (id >= 0L && hint == null) {
                    Object[] failArgs = FieldLookup.args(2);
                    Method fail = FieldLookup.method(-345386148577192307L, id);
                    try {
                        fail.invoke(null, failArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                return hint;
            } catch (IllegalStateException e) {
                throw propagate(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns a caption built by the resolved target from dialog and prefix, or prefix itself when
     * RemoteClient.mode() is null. prefix is checked before any lookup (code 3) and the final
     * caption after it (code 4); both reports go through the same located static method.
     */
    @Override
    @NotNull
    public String getCaption(@Nullable Descriptor dialog, @NotNull long id, @NotNull String prefix) {
        try {
            long lookupKey = id ^ 0xdce5418f53dL;
            long callKey = id ^ 0L;
            // mode selects the path: null short-circuits to returning prefix unchanged, while
            // non-null requires the reflective lookup and call.
            String mode = RemoteClient.mode();
            String caption;
            resolved: {
                prefixChecked: {
                    IllegalStateException failure;
                    try {
                        caption = prefix;
                        // With a null mode, the block labelled resolved is left with caption =
                        // prefix, skipping the prefix check and both reflective steps; only the
                        // final null check still applies.
                        if (mode == null) {
                            break resolved;
                        }
                        // A non-null prefix skips the code 3 report and goes straight to the
                        // lookup.
                        if (caption != null) {
                            break prefixChecked;
                        }
                    } catch (IllegalStateException caught) {
                        try {
                            throw propagate(caught);
                        } catch (IllegalStateException rethrown) {
                            failure = rethrown;
                            throw propagate(failure);
                        }
                    }
                    try {
                        // prefix is null here, so it is reported with code 3. Only if the report
                        // method returns normally does control continue to the lookup, and the
                        // target is then called with a null prefix.
                        Object[] failArgs = FieldLookup.args(3);
                        Method fail = FieldLookup.method(-6252429340871752573L, id);
                        try {
                            fail.invoke(null, failArgs);
                            break prefixChecked;
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    } catch (IllegalStateException caught) {
                        failure = caught;
                    }
                    throw propagate(failure);
                }
                // Lookup arguments (key, dialog) match findRemoteObject's parameter shape.
                Object[] lookupArgs = FieldLookup.args(lookupKey, dialog);
                Method lookup = FieldLookup.method(-6252553419070383906L, id);
                Object target;
                try {
                    target = lookup.invoke(this, lookupArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // The target call receives prefix itself, not caption, although both hold the same
                // value at this point.
                Object[] callArgs = FieldLookup.args(dialog, callKey, prefix);
                Method call = FieldLookup.method(-6252211258431169624L, id);
                try {
                    caption = (String) call.invoke(target, callArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            try {
                // Final contract check for both paths: with a positive id, a null caption triggers
                // code 4. Example: null mode, null prefix and id 7 reach here with caption null
                // and report.
                if (id > 0L && caption == null) {
                    Object[] failArgs = FieldLookup.args(4);
                    Method fail = FieldLookup.method(-6252429340871752573L, id);
                    try {
                        fail.invoke(null, failArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                return caption;
            } catch (IllegalStateException e) {
                throw propagate(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Field-targeted forwarding keyed by the packed t, id and width; text is passed first and is
     * not part of the key.
     */
    @Override
    @NotNull
    public String getPrefix(String text, char t, short id, int width) {
        try {
            // The short parameter named id fills bits 32 to 47, as column does in reset, and t
            // fills the top 16 bits.
            long packedKey = (long) t << 48 | (long) id << 48 >>> 16 | (long) width << 32 >>> 32;
            long callKey = packedKey ^ 0L;
            int charPart = (int) (callKey >>> 48);
            int shortPart = (int) (callKey << 16 >>> 48);
            int intPart = (int) (callKey << 32 >>> 32);
            try {
                // The whole body sits inside the IllegalStateException handler, so such an
                // exception from the field read, the call or the report is rethrown unchanged
                // through propagate.
                Object target = FieldLookup.field(-7813026050161250935L, packedKey).get(this);
                Object[] callArgs = FieldLookup.args(text, (char) charPart, (short) shortPart, intPart);
                Method call = FieldLookup.method(-7809333137291668213L, packedKey);
                String result;
                try {
                    result = (String) call.invoke(target, callArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // t is a char and so never below '\0', which reduces this condition to result ==
                // null: every null result is reported with code 5.
                if (t >= '\0' && result == null) {
                    Object[] failArgs = FieldLookup.args(5);
                    Method fail = FieldLookup.method(-7813191974187090392L, packedKey);
                    try {
                        fail.invoke(null, failArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                return result;
            } catch (IllegalStateException e) {
                throw propagate(e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Resolves a presenter by invoking a located method on this with (descriptor, false, key), the
     * parameter shape of resolveRemoteTarget. With a null mode the first result is returned at
     * once. When id is non-negative and mode is non-null, the result is compared by reference with
     * a stored field value.
     */
    private ConfirmPresenter findRemoteObject(long id, Descriptor descriptor) {
        try {
            long lookupKey = id ^ 0x778ca800b6f6L;
            String mode = RemoteClient.mode();
            // The boolean slot starts as false; the retry below uses the same key and method
            // constant with true in that slot.
            Object[] lookupArgs = FieldLookup.args(descriptor, false, lookupKey);
            Method lookup = FieldLookup.method(6631317707540835930L, id);
            ConfirmPresenter found;
            String modeCopy;
            try {
                found = (ConfirmPresenter) lookup.invoke(this, lookupArgs);
                modeCopy = mode;
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            ConfirmPresenter result;
            retry: {
                IllegalStateException failure;
                try {
                    result = found;
                    Object compared = modeCopy;
                    if (id >= 0L) {
                        if (compared == null) {
                            return result;
                        }
                        // The field value read here is what the result is compared against; ==
                        // tests identity, so an equal but distinct presenter does not trigger the
                        // retry.
                        compared = FieldLookup.field(6630596152752480799L, id).get(this);
                    }
                    // when the first lookup yields the stored presenter, it is repeated with the flag set
                    if (result == (ErrorDialogs) compared) {
                        break retry;
                    }
                } catch (IllegalStateException caught) {
                    try {
                        throw propagate(caught);
                    } catch (IllegalStateException rethrown) {
                        failure = rethrown;
                        throw propagate(failure);
                    }
                }
                try {
                    return found;
                } catch (IllegalStateException caught) {
                    failure = caught;
                }
                throw propagate(failure);
            }
            // Retry with only the flag switched to true; its result is returned even if it is
            // again the stored presenter.
            Object[] retryArgs = FieldLookup.args(descriptor, true, lookupKey);
            Method retryLookup = FieldLookup.method(6631317707540835930L, id);
            try {
                result = (ConfirmPresenter) retryLookup.invoke(this, retryArgs);
                return result;
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Finds the presenter for descriptor among registered clients; a null descriptor returns the
     * stored fallback at once. When id is non-negative and mode is non-null, each client is
     * tested: with allowed true, every entry in its entry list is compared; with allowed false,
     * only its primary entry is. The first entry whose descriptor equals the given one returns
     * that client's presenter. When no client matches and id is positive, the fallback is
     * returned.
     */
    private ConfirmPresenter resolveRemoteTarget(Descriptor descriptor, boolean allowed, long id) {
        try {
            // Each derived key is id XOR its own constant, so every reflective getter below
            // receives a value that is distinct from the others but fully determined by id.
            long entriesKey = id ^ 0x49b7de25326eL;
            long descriptorKey = id ^ 0x74dfe897741aL;
            // descriptorKey is split into the char, short and int that the entry-descriptor getter
            // takes, using the bit layout of reset's packed key: top 16 bits, next 16, low 32.
            int descriptorKeyChar = (int) (descriptorKey >>> 48);
            int descriptorKeyShort = (int) (descriptorKey << 16 >>> 48);
            int descriptorKeyInt = (int) (descriptorKey << 32 >>> 32);
            long presenterKey = id ^ 0x66e11106763L;
            // presenterKey is split the same way, for the getter that returns a client's
            // presenter.
            int presenterKeyChar = (int) (presenterKey >>> 48);
            int presenterKeyShort = (int) (presenterKey << 16 >>> 48);
            int presenterKeyInt = (int) (presenterKey << 32 >>> 32);
            long primaryEntryKey = id ^ 0x2c7bf2fb6631L;
            // mode is read once and reused for every client; whether it is null steers the
            // matching branches below.
            String mode = RemoteClient.mode();
            try {
                // A null descriptor cannot be compared with equals, so it resolves directly to the
                // stored fallback presenter.
                if (descriptor == null) {
                    return (ErrorDialogs) FieldLookup.field(-1516891057849985815L, id)
                            .get(this);
                }
            } catch (IllegalStateException e) {
                throw propagate(e);
            }
            // Two chained field reads, first on this and then on the object it yields; the second
            // object is the registry whose client collection is fetched next.
            Object owner = FieldLookup.field(-1516962136792082670L, id).get(this);
            Object registry = FieldLookup.field(-1515913630213997023L, id).get(owner);
            Object[] clientsArgs = FieldLookup.noArgs();
            // A located getter invoked on the registry supplies the client collection, which is
            // used only through further located methods.
            Method clientsGetter = FieldLookup.method(-1515761336498046796L, id);
            Object clients;
            try {
                clients = clientsGetter.invoke(registry, clientsArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] iteratorArgs = FieldLookup.noArgs();
            // iterator(), hasNext() and next() are all called through located Methods; the same
            // hasNext and next constants serve the entry iterator further down.
            Method iteratorGetter = FieldLookup.method(-1606552889482733688L, id);
            Iterator iterator;
            try {
                iterator = (Iterator) iteratorGetter.invoke(clients, iteratorArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Each pass of clientLoop asks the iterator for the next client; control returns here
            // when a client yields no match.
            clientLoop: while (true) {
                Object[] hasNextArgs = FieldLookup.noArgs();
                Method hasNext = FieldLookup.method(-1606372711833425552L, id);
                boolean flag;
                try {
                    // The Boolean from the reflective hasNext is unboxed into flag, which is
                    // reused later for allowed and for match results.
                    flag = (Boolean) hasNext.invoke(iterator, hasNextArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                fetchLoop: while (true) {
                    Object current = null;
                    int exhausted;
                    // exhausted becomes 1 when the registry has no further client; the clientCheck
                    // loop then turns to the fallback.
                    if (flag) {
                        Object[] nextArgs = FieldLookup.noArgs();
                        Method next = FieldLookup.method(-1606154428459489371L, id);
                        try {
                            current = next.invoke(iterator, nextArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        exhausted = 0;
                    } else {
                        exhausted = 1;
                    }
                    IllegalStateException failure;
                    clientCheck: while (true) {
                        if (exhausted != 0) {
                            current = (ErrorDialogs) FieldLookup.field(-1516891057849985815L, id)
                                    .get(this);
                            // Only a positive id returns the fallback at this point.
                            if (id > 0L) {
                                return (ConfirmPresenter) current;
                            }
                            exhausted = 0;
                            continue;
                        }
                        // current is cast to RemoteClient, and the located getters below are
                        // invoked on this client.
                        RemoteClient client = (RemoteClient) current;
                        try {
                            // flag now holds allowed, which selects between scanning all entries
                            // and checking only the primary entry.
                            flag = allowed;
                        } catch (IllegalStateException caught) {
                            failure = caught;
                            break;
                        }
                        entryCheck: while (true) {
                            Object entry = null;
                            modeFallback: {
                                presenterDone: {
                                    presenterCheck: {
                                        IllegalStateException checkFailure;
                                        primaryEntryCheck: {
                                            try {
                                                // A negative id or a null mode skips descriptor
                                                // matching: control jumps to the presenter check
                                                // with flag still equal to allowed, so allowed true
                                                // returns this client's presenter.
                                                if (id < 0L || mode == null) {
                                                    break presenterCheck;
                                                }
                                                // allowed is false: skip the entry scan and compare
                                                // only the primary entry below.
                                                if (!flag) {
                                                    break primaryEntryCheck;
                                                }
                                            } catch (IllegalStateException caught) {
                                                failure = caught;
                                                break;
                                            }
                                            // The client's entry list is fetched with entriesKey;
                                            // its iterator() is called directly through Iterable,
                                            // while hasNext and next again go through located
                                            // Methods.
                                            Object[] entriesArgs = FieldLookup.args(entriesKey);
                                            Method entriesGetter = FieldLookup.method(-1632433573865281208L,
                                                    id);
                                            Iterable entries;
                                            try {
                                                entries = (Iterable) entriesGetter.invoke(client, entriesArgs);
                                            } catch (InvocationTargetException e) {
                                                throw e.getTargetException();
                                            }
                                            Iterator entryIterator = entries.iterator();
                                            entryLoop: while (true) {
                                                Object[] entryHasNextArgs = FieldLookup.noArgs();
                                                Method entryHasNext = FieldLookup.method(-1606372711833425552L,
                                                        id);
                                                boolean hasEntry;
                                                try {
                                                    hasEntry = (Boolean) entryHasNext.invoke(entryIterator,
                                                            entryHasNextArgs);
                                                } catch (InvocationTargetException e) {
                                                    throw e.getTargetException();
                                                }
                                                int entriesDone;
                                                if (hasEntry) {
                                                    Object[] entryNextArgs = FieldLookup.noArgs();
                                                    Method entryNext = FieldLookup.method(-1606154428459489371L,
                                                            id);
                                                    try {
                                                        entry = entryNext.invoke(entryIterator, entryNextArgs);
                                                    } catch (InvocationTargetException e) {
                                                        throw e.getTargetException();
                                                    }
                                                    entriesDone = 0;
                                                } else {
                                                    entriesDone = 1;
                                                }
                                                while (true) {
                                                    // Entries exhausted: for a positive id with a
                                                    // non-null mode, leave through presenterDone, so
                                                    // that entry takes mode and the outer loop moves to
                                                    // the next client.
                                                    if (entriesDone != 0) {
                                                        try {
                                                            entry = mode;
                                                            if (id > 0L) {
                                                                if (id >= 0L) {
                                                                    if (entry == null) {
                                                                        break entryLoop;
                                                                    }
                                                                    break presenterDone;
                                                                }
                                                                break modeFallback;
                                                            }
                                                        } catch (IllegalStateException caught) {
                                                            checkFailure = caught;
                                                            throw propagate(checkFailure);
                                                        }
                                                        entriesDone = 0;
                                                        continue;
                                                    }
                                                    // Each entry is cast to DialogEntry and asked for
                                                    // its descriptor with the split descriptorKey.
                                                    DialogEntry dialogEntry = (DialogEntry) entry;
                                                    Object[] descriptorArgs = FieldLookup.args((char) descriptorKeyChar,
                                                            (short) descriptorKeyShort, descriptorKeyInt);
                                                    Method descriptorGetter = FieldLookup.method(-1631715487937742470L,
                                                            id);
                                                    Descriptor entryDescriptor;
                                                    try {
                                                        entryDescriptor = (Descriptor) descriptorGetter.invoke(dialogEntry,
                                                                descriptorArgs);
                                                    } catch (InvocationTargetException e) {
                                                        throw e.getTargetException();
                                                    }
                                                    // equals is called on the caller's descriptor, which
                                                    // is non-null here, so by the equals contract a null
                                                    // entry descriptor does not match.
                                                    flag = descriptor.equals(entryDescriptor);
                                                    if (mode == null) {
                                                        continue fetchLoop;
                                                    }
                                                    try {
                                                        if (id < 0L) {
                                                            continue entryCheck;
                                                        }
                                                        // The first matching entry wins: the client's
                                                        // presenter is fetched with the split presenterKey
                                                        // and returned, ending the search.
                                                        if (flag) {
                                                            Object[] presenterArgs = FieldLookup.args((char) presenterKeyChar,
                                                                    (short) presenterKeyShort, presenterKeyInt);
                                                            Method presenterGetter = FieldLookup.method(-1617470244421553575L,
                                                                    id);
                                                            try {
                                                                return (ConfirmPresenter) presenterGetter.invoke(client,
                                                                        presenterArgs);
                                                            } catch (InvocationTargetException e) {
                                                                throw e.getTargetException();
                                                            }
                                                        }
                                                    } catch (IllegalStateException caught) {
                                                        throw propagate(caught);
                                                    }
                                                    // No match with a non-null mode: leave the inner
                                                    // step loop so that entryLoop fetches the next
                                                    // entry.
                                                    if (mode != null) {
                                                        break;
                                                    }
                                                    entriesDone = 1;
                                                }
                                            }
                                        }
                                        // Primary-entry path for allowed false: one entry obtained
                                        // from the client with primaryEntryKey is compared in the
                                        // same way as the scanned entries.
                                        try {
                                            Object[] primaryArgs = FieldLookup.args(primaryEntryKey);
                                            Method primaryGetter = FieldLookup.method(-1631933907283935966L,
                                                    id);
                                            Object primaryEntry;
                                            try {
                                                primaryEntry = primaryGetter.invoke(client, primaryArgs);
                                            } catch (InvocationTargetException e) {
                                                throw e.getTargetException();
                                            }
                                            Object[] primaryDescriptorArgs = FieldLookup.args((char) descriptorKeyChar,
                                                    (short) descriptorKeyShort, descriptorKeyInt);
                                            Method primaryDescriptorGetter = FieldLookup.method(-1631715487937742470L,
                                                    id);
                                            Descriptor primaryDescriptor;
                                            try {
                                                primaryDescriptor = (Descriptor) primaryDescriptorGetter.invoke(primaryEntry,
                                                        primaryDescriptorArgs);
                                            } catch (InvocationTargetException e) {
                                                throw e.getTargetException();
                                            }
                                            // flag now holds the comparison result, which the
                                            // presenter check below consumes.
                                            flag = descriptor.equals(primaryDescriptor);
                                            break presenterCheck;
                                        } catch (IllegalStateException caught) {
                                            checkFailure = caught;
                                        }
                                        throw propagate(checkFailure);
                                    }
                                    try {
                                        // Shared exit for a match: flag true returns this client's
                                        // presenter. This is reached after the primary-entry
                                        // comparison, or directly with flag equal to allowed when
                                        // matching was skipped.
                                        if (flag) {
                                            Object[] presenterArgs = FieldLookup.args((char) presenterKeyChar,
                                                    (short) presenterKeyShort, presenterKeyInt);
                                            Method presenterGetter = FieldLookup.method(-1617470244421553575L,
                                                    id);
                                            try {
                                                return (ConfirmPresenter) presenterGetter.invoke(client, presenterArgs);
                                            } catch (InvocationTargetException e) {
                                                throw e.getTargetException();
                                            }
                                        }
                                    } catch (IllegalStateException caught) {
                                        throw propagate(caught);
                                    }
                                }
                                // No match for this client: entry takes mode, so the test below
                                // chooses between the next client (mode non-null) and the fallback
                                // (mode null).
                                entry = mode;
                            }
                            if (entry == null) {
                                exhausted = 1;
                                continue clientCheck;
                            }
                            continue clientLoop;
                        }
                        break;
                    }
                    // Reached only when an IllegalStateException was recorded in failure; it is
                    // rethrown unchanged.
                    throw propagate(failure);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Never returns normally. Builds a message with String.format from strings expanded by decode
     * and throws it, as IllegalArgumentException for code 3 and IllegalStateException for any
     * other code. The format string, the argument count and the argument values all depend on
     * code; codes 1 to 5 each pick their own second argument, and other codes share a default.
     */
    private static void throwFormattedError(int code) {
        // The (int) casts keep the low 32 bits of seed, which serve as the secondKey of every
        // decode call in this method.
        long seed = 28465043419237L;
        String mode = RemoteClient.mode();
        String format;
        formatChosen: {
            try {
                // Code 3 gets its own format string; all other codes share one.
                switch (code) {
                    case 3:
                        break;
                    default:
                        format = decode(1999866060 - (char) -23585, 1999866060 - (char) -1295, (int) seed);
                        break formatChosen;
                }
            } catch (IllegalStateException e) {
                throw propagate(e);
            }
            format = decode(1999866060 - (char) -23584, 1999734990 + (char) -1310, (int) seed);
        }
        int argCount;
        sizeChosen: {
            IllegalStateException failure;
            try {
                // Argument count: 3 for code 3 and 2 otherwise when mode is non-null; when
                // RemoteClient.mode() returns null, argCount keeps the value of code itself.
                argCount = code;
                if (mode == null) {
                    break sizeChosen;
                }
                switch (argCount) {
                    case 3:
                        argCount = 3;
                        break sizeChosen;
                    default:
                        break;
                }
            } catch (IllegalStateException caught) {
                try {
                    throw propagate(caught);
                } catch (IllegalStateException rethrown) {
                    failure = rethrown;
                    throw propagate(failure);
                }
            }
            try {
                argCount = 2;
                break sizeChosen;
            } catch (IllegalStateException caught) {
                failure = caught;
            }
            throw propagate(failure);
        }
        Object[] formatArgs;
        firstArgSet: {
            IllegalStateException failure;
            firstArgCaseThree: {
                IllegalStateException pending;
                firstArgFailed: {
                    try {
                        // The array is sized here; with a null mode, the block that sets the first
                        // argument is left straight away.
                        formatArgs = new Object[argCount];
                        if (mode == null) {
                            break firstArgSet;
                        }
                        // Code 3 takes a different first argument from all other codes.
                        switch (code) {
                            case 3:
                                break firstArgCaseThree;
                            default:
                                break;
                        }
                    } catch (IllegalStateException caught) {
                        try {
                            throw propagate(caught);
                        } catch (IllegalStateException rethrown) {
                            pending = rethrown;
                            break firstArgFailed;
                        }
                    }
                    try {
                        try {
                            // Shared first argument for every code except 3.
                            formatArgs[0] = decode(1999866060 - (char) -23587, 1999866060 - (char) -9928, (int) seed);
                            if (mode == null) {
                                break firstArgCaseThree;
                            }
                            break firstArgSet;
                        } catch (IllegalStateException caught) {
                            pending = caught;
                        }
                    } catch (IllegalStateException caught) {
                        failure = caught;
                        throw propagate(failure);
                    }
                }
                try {
                    throw propagate(pending);
                } catch (IllegalStateException caught) {
                    failure = caught;
                    throw propagate(failure);
                }
            }
            try {
                // First argument used only for code 3.
                formatArgs[0] = decode(1999866060 - (char) -23586, -1999866060 - -(char) -6432, (int) seed);
                break firstArgSet;
            } catch (IllegalStateException caught) {
                failure = caught;
            }
            throw propagate(failure);
        }
        secondArgSet: {
            IllegalStateException failure;
            caseFive: {
                IllegalStateException caseFiveFailure;
                caseFourFailed: {
                    caseFour: {
                        IllegalStateException caseFourFailure;
                        caseThreeFailed: {
                            caseThree: {
                                IllegalStateException caseThreeFailure;
                                caseTwoFailed: {
                                    caseTwo: {
                                        IllegalStateException caseTwoFailure;
                                        caseOneFailed: {
                                            try {
                                                // Second argument by code: 1 through 5 each jump to
                                                // their own labelled block holding one decode call,
                                                // and any other code, such as 0, uses the default
                                                // decode here. With a non-null mode, each block
                                                // leaves through secondArgSet once slot 1 is
                                                // written.
                                                switch (code) {
                                                    case 1:
                                                        break;
                                                    case 2:
                                                        break caseTwo;
                                                    case 3:
                                                        break caseThree;
                                                    case 4:
                                                        break caseFour;
                                                    case 5:
                                                        break caseFive;
                                                    default:
                                                        formatArgs[1] = decode(1999866060 - (char) -23581,
                                                                -1999866060 - -(char) -12499, (int) seed);
                                                        if (mode == null) {
                                                            break;
                                                        }
                                                        break secondArgSet;
                                                }
                                            } catch (IllegalStateException caught) {
                                                try {
                                                    throw propagate(caught);
                                                } catch (IllegalStateException rethrown) {
                                                    caseTwoFailure = rethrown;
                                                    break caseOneFailed;
                                                }
                                            }
                                            try {
                                                try {
                                                    // Reached for code 1, whose case only leaves the
                                                    // switch and so lands here.
                                                    formatArgs[1] = decode(1999866060 - (char) -23580, -1999866060 - -(char) -13236,
                                                            (int) seed);
                                                    if (mode == null) {
                                                        break caseTwo;
                                                    }
                                                    break secondArgSet;
                                                } catch (IllegalStateException caught) {
                                                    caseTwoFailure = caught;
                                                }
                                            } catch (IllegalStateException caught) {
                                                caseThreeFailure = caught;
                                                break caseTwoFailed;
                                            }
                                        }
                                        try {
                                            throw propagate(caseTwoFailure);
                                        } catch (IllegalStateException caught) {
                                            caseThreeFailure = caught;
                                            break caseTwoFailed;
                                        }
                                    }
                                    try {
                                        try {
                                            // Target of break caseTwo, used for code 2.
                                            formatArgs[1] = decode(1999866060 - (char) -23583, -1999866060 - -(char) -29495,
                                                    (int) seed);
                                            if (mode == null) {
                                                break caseThree;
                                            }
                                            break secondArgSet;
                                        } catch (IllegalStateException caught) {
                                            caseThreeFailure = caught;
                                        }
                                    } catch (IllegalStateException caught) {
                                        caseFourFailure = caught;
                                        break caseThreeFailed;
                                    }
                                }
                                try {
                                    throw propagate(caseThreeFailure);
                                } catch (IllegalStateException caught) {
                                    caseFourFailure = caught;
                                    break caseThreeFailed;
                                }
                            }
                            try {
                                try {
                                    // Target of break caseThree, used for code 3.
                                    formatArgs[1] = decode(1999866060 - (char) -23582, 1999866060 - (char) -29478, (int) seed);
                                    if (mode == null) {
                                        break caseFour;
                                    }
                                    break secondArgSet;
                                } catch (IllegalStateException caught) {
                                    caseFourFailure = caught;
                                }
                            } catch (IllegalStateException caught) {
                                caseFiveFailure = caught;
                                break caseFourFailed;
                            }
                        }
                        try {
                            throw propagate(caseFourFailure);
                        } catch (IllegalStateException caught) {
                            caseFiveFailure = caught;
                            break caseFourFailed;
                        }
                    }
                    try {
                        try {
                            // Target of break caseFour, used for code 4.
                            formatArgs[1] = decode(1999866060 - (char) -23577, 1999866060 - (char) -16624, (int) seed);
                            if (mode == null) {
                                break caseFive;
                            }
                            break secondArgSet;
                        } catch (IllegalStateException caught) {
                            caseFiveFailure = caught;
                        }
                    } catch (IllegalStateException caught) {
                        failure = caught;
                        throw propagate(failure);
                    }
                }
                try {
                    throw propagate(caseFiveFailure);
                } catch (IllegalStateException caught) {
                    failure = caught;
                    throw propagate(failure);
                }
            }
            try {
                // Target of break caseFive, used for code 5.
                formatArgs[1] = decode(1999866060 - (char) -23576, -1999866060 - -(char) -19732, (int) seed);
                break secondArgSet;
            } catch (IllegalStateException caught) {
                failure = caught;
            }
            throw propagate(failure);
        }
        thirdArgSet: {
            IllegalStateException failure;
            try {
                // Only code 3 writes a third argument, matching its array size of 3.
                switch (code) {
                    case 3:
                        break;
                    default:
                        if (mode == null) {
                            break;
                        }
                        break thirdArgSet;
                }
            } catch (IllegalStateException caught) {
                try {
                    throw propagate(caught);
                } catch (IllegalStateException rethrown) {
                    failure = rethrown;
                    throw propagate(failure);
                }
            }
            try {
                formatArgs[2] = decode(1999866060 - (char) -23579, -1999866060 - -(char) -27405, (int) seed);
                break thirdArgSet;
            } catch (IllegalStateException caught) {
                failure = caught;
            }
            throw propagate(failure);
        }
        RuntimeException error;
        errorChosen: {
            String message;
            try {
                // formatArgs is passed as the varargs array itself, so its length as set above is
                // the number of arguments the format sees.
                message = String.format(format, formatArgs);
                switch (code) {
                    case 3:
                        break;
                    default:
                        error = new IllegalStateException(message);
                        break errorChosen;
                }
            } catch (IllegalStateException e) {
                throw propagate(e);
            }
            // Code 3, the value getCaption passes when prefix is null, becomes
            // IllegalArgumentException; every other code becomes IllegalStateException.
            error = new IllegalArgumentException(message);
        }
        throw error;
    }

    /**
     * Identity function: it returns its argument so callers can write throw propagate(e), leaving
     * the exception object, its stack trace and its cause unchanged.
     */
    private static IllegalStateException propagate(IllegalStateException e) {
        return e;
    }

    /**
     * Returns the string for a slot, expanding and caching it on first use. The slot comes from
     * index and secondKey; a table keyed by the low byte of the entry's first char gives an
     * offset, and firstKey XOR secondKey supplies two 8-bit starting keys, one for even and one
     * for odd char positions.
     */
    private static String decode(int index, int firstKey, int secondKey) {
        // Only the low 16 bits of the XOR are kept, so slot lies in 0 to 65535; it must fall
        // inside the 11-entry tables, or the array access below throws
        // ArrayIndexOutOfBoundsException.
        int slot = (index ^ secondKey ^ 0xffffd488) & 0xffff;
        // Cache check: once a slot is filled, the stored string is returned directly and no
        // expansion runs.
        if (decodedStrings[slot] == null) {
            char[] chars = encodedStrings[slot].toCharArray();
            int shift;
            // The switch reads the first char as stored, before the loop below rewrites it. Only
            // its low 8 bits count, so the cases cover every possible value, with default serving
            // 255.
            switch (chars[0] & 0xff) {
                case 0: shift = 74; break;
                case 1: shift = 131; break;
                case 2: shift = 240; break;
                case 3: shift = 20; break;
                case 4: shift = 191; break;
                case 5: shift = 139; break;
                case 6: shift = 215; break;
                case 7: shift = 192; break;
                case 8: shift = 180; break;
                case 9: shift = 17; break;
                case 10: shift = 62; break;
                case 11: shift = 125; break;
                case 12: shift = 81; break;
                case 13: shift = 177; break;
                case 14: shift = 235; break;
                case 15: shift = 184; break;
                case 16: shift = 108; break;
                case 17: shift = 11; break;
                case 18: shift = 153; break;
                case 19: shift = 242; break;
                case 20: shift = 189; break;
                case 21: shift = 16; break;
                case 22: shift = 77; break;
                case 23: shift = 117; break;
                case 24: shift = 212; break;
                case 25: shift = 29; break;
                case 26: shift = 76; break;
                case 27: shift = 209; break;
                case 28: shift = 152; break;
                case 29: shift = 90; break;
                case 30: shift = 210; break;
                case 31: shift = 142; break;
                case 32: shift = 25; break;
                case 33: shift = 87; break;
                case 34: shift = 149; break;
                case 35: shift = 218; break;
                case 36: shift = 70; break;
                case 37: shift = 72; break;
                case 38: shift = 58; break;
                case 39: shift = 223; break;
                case 40: shift = 52; break;
                case 41: shift = 57; break;
                case 42: shift = 51; break;
                case 43: shift = 202; break;
                case 44: shift = 173; break;
                case 45: shift = 45; break;
                case 46: shift = 24; break;
                case 47: shift = 237; break;
                case 48: shift = 241; break;
                case 49: shift = 118; break;
                case 50: shift = 30; break;
                case 51: shift = 252; break;
                case 52: shift = 151; break;
                case 53: shift = 115; break;
                case 54: shift = 92; break;
                case 55: shift = 232; break;
                case 56: shift = 7; break;
                case 57: shift = 64; break;
                case 58: shift = 34; break;
                case 59: shift = 85; break;
                case 60: shift = 225; break;
                case 61: shift = 126; break;
                case 62: shift = 154; break;
                case 63: shift = 251; break;
                case 64: shift = 78; break;
                case 65: shift = 130; break;
                case 66: shift = 18; break;
                case 67: shift = 199; break;
                case 68: shift = 110; break;
                case 69: shift = 36; break;
                case 70: shift = 13; break;
                case 71: shift = 195; break;
                case 72: shift = 213; break;
                case 73: shift = 124; break;
                case 74: shift = 156; break;
                case 75: shift = 112; break;
                case 76: shift = 65; break;
                case 77: shift = 54; break;
                case 78: shift = 230; break;
                case 79: shift = 165; break;
                case 80: shift = 229; break;
                case 81: shift = 250; break;
                case 82: shift = 243; break;
                case 83: shift = 122; break;
                case 84: shift = 221; break;
                case 85: shift = 145; break;
                case 86: shift = 222; break;
                case 87: shift = 208; break;
                case 88: shift = 15; break;
                case 89: shift = 82; break;
                case 90: shift = 178; break;
                case 91: shift = 103; break;
                case 92: shift = 105; break;
                case 93: shift = 10; break;
                case 94: shift = 79; break;
                case 95: shift = 97; break;
                case 96: shift = 8; break;
                case 97: shift = 121; break;
                case 98: shift = 6; break;
                case 99: shift = 255; break;
                case 100: shift = 68; break;
                case 101: shift = 194; break;
                case 102: shift = 186; break;
                case 103: shift = 249; break;
                case 104: shift = 160; break;
                case 105: shift = 254; break;
                case 106: shift = 163; break;
                case 107: shift = 181; break;
                case 108: shift = 35; break;
                case 109: shift = 169; break;
                case 110: shift = 38; break;
                case 111: shift = 84; break;
                case 112: shift = 28; break;
                case 113: shift = 120; break;
                case 114: shift = 88; break;
                case 115: shift = 114; break;
                case 116: shift = 146; break;
                case 117: shift = 134; break;
                case 118: shift = 239; break;
                case 119: shift = 50; break;
                case 120: shift = 248; break;
                case 121: shift = 69; break;
                case 122: shift = 98; break;
                case 123: shift = 217; break;
                case 124: shift = 187; break;
                case 125: shift = 164; break;
                case 126: shift = 42; break;
                case 127: shift = 171; break;
                case 128: shift = 86; break;
                case 129: shift = 176; break;
                case 130: shift = 96; break;
                case 131: shift = 190; break;
                case 132: shift = 102; break;
                case 133: shift = 138; break;
                case 134: shift = 93; break;
                case 135: shift = 253; break;
                case 136: shift = 214; break;
                case 137: shift = 158; break;
                case 138: shift = 99; break;
                case 139: shift = 48; break;
                case 140: shift = 227; break;
                case 141: shift = 91; break;
                case 142: shift = 140; break;
                case 143: shift = 106; break;
                case 144: shift = 66; break;
                case 145: shift = 246; break;
                case 146: shift = 159; break;
                case 147: shift = 32; break;
                case 148: shift = 104; break;
                case 149: shift = 19; break;
                case 150: shift = 200; break;
                case 151: shift = 60; break;
                case 152: shift = 2; break;
                case 153: shift = 1; break;
                case 154: shift = 127; break;
                case 155: shift = 4; break;
                case 156: shift = 201; break;
                case 157: shift = 233; break;
                case 158: shift = 21; break;
                case 159: shift = 116; break;
                case 160: shift = 61; break;
                case 161: shift = 193; break;
                case 162: shift = 179; break;
                case 163: shift = 167; break;
                case 164: shift = 27; break;
                case 165: shift = 196; break;
                case 166: shift = 203; break;
                case 167: shift = 39; break;
                case 168: shift = 55; break;
                case 169: shift = 100; break;
                case 170: shift = 161; break;
                case 171: shift = 147; break;
                case 172: shift = 148; break;
                case 173: shift = 231; break;
                case 174: shift = 234; break;
                case 175: shift = 5; break;
                case 176: shift = 244; break;
                case 177: shift = 185; break;
                case 178: shift = 211; break;
                case 179: shift = 137; break;
                case 180: shift = 3; break;
                case 181: shift = 197; break;
                case 182: shift = 170; break;
                case 183: shift = 166; break;
                case 184: shift = 162; break;
                case 185: shift = 71; break;
                case 186: shift = 41; break;
                case 187: shift = 219; break;
                case 188: shift = 9; break;
                case 189: shift = 40; break;
                case 190: shift = 216; break;
                case 191: shift = 14; break;
                case 192: shift = 226; break;
                case 193: shift = 59; break;
                case 194: shift = 12; break;
                case 195: shift = 247; break;
                case 196: shift = 141; break;
                case 197: shift = 198; break;
                case 198: shift = 56; break;
                case 199: shift = 33; break;
                case 200: shift = 44; break;
                case 201: shift = 31; break;
                case 202: shift = 144; break;
                case 203: shift = 113; break;
                case 204: shift = 123; break;
                case 205: shift = 94; break;
                case 206: shift = 47; break;
                case 207: shift = 80; break;
                case 208: shift = 101; break;
                case 209: shift = 205; break;
                case 210: shift = 107; break;
                case 211: shift = 63; break;
                case 212: shift = 95; break;
                case 213: shift = 0; break;
                case 214: shift = 238; break;
                case 215: shift = 155; break;
                case 216: shift = 183; break;
                case 217: shift = 132; break;
                case 218: shift = 49; break;
                case 219: shift = 83; break;
                case 220: shift = 109; break;
                case 221: shift = 236; break;
                case 222: shift = 228; break;
                case 223: shift = 46; break;
                case 224: shift = 157; break;
                case 225: shift = 53; break;
                case 226: shift = 73; break;
                case 227: shift = 111; break;
                case 228: shift = 207; break;
                case 229: shift = 220; break;
                case 230: shift = 175; break;
                case 231: shift = 133; break;
                case 232: shift = 129; break;
                case 233: shift = 75; break;
                case 234: shift = 89; break;
                case 235: shift = 26; break;
                case 236: shift = 128; break;
                case 237: shift = 143; break;
                case 238: shift = 206; break;
                case 239: shift = 136; break;
                case 240: shift = 172; break;
                case 241: shift = 188; break;
                case 242: shift = 67; break;
                case 243: shift = 168; break;
                case 244: shift = 37; break;
                case 245: shift = 119; break;
                case 246: shift = 245; break;
                case 247: shift = 224; break;
                case 248: shift = 135; break;
                case 249: shift = 174; break;
                case 250: shift = 22; break;
                case 251: shift = 204; break;
                case 252: shift = 150; break;
                case 253: shift = 182; break;
                case 254: shift = 43; break;
                default: shift = 23; break;
            }
            int offset = shift;
            int mixed;
            // Even-position key: the low byte of firstKey ^ secondKey minus the offset, wrapped
            // into 0 to 255. Example: a low byte of 0x34 with offset 0x40 gives -12, and adding
            // 256 yields 244.
            int evenKey = ((mixed = firstKey ^ secondKey) & 0xff) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // Odd-position key from bits 8 to 15 of mixed, wrapped the same way; for example, 0x12
            // - 0x40 = -46 becomes 210.
            int oddKey = ((mixed & 0xffff) >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Each char is XORed with its parity's current key; that key is then rotated right by
            // 3 within 8 bits and mixed with the char just produced, so every output depends on
            // all earlier outputs of the same parity.
            for (int i = 0; i < chars.length; i++) {
                int parity = i % 2;
                int position = i;
                char ch = chars[position];
                if (parity == 0) {
                    chars[position] = (char) (ch ^ evenKey);
                    // Example of the update: evenKey 244 (0xF4) rotates to 0x9E, then XOR with the
                    // new char and & 0xff keep it a byte. chars[i] is read after the assignment,
                    // so the key mixes in the decoded value, not the stored one.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[position] = (char) (ch ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            // Interning makes equal decoded text share one instance, and the cache write lets
            // later calls skip the loop.
            decodedStrings[slot] = new String(chars).intern();
        }
        return decodedStrings[slot];
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter T is erased at runtime, so no conversion is checked and
        // thrown leaves unchanged; at call sites the compiler infers an unchecked type for T,
        // which lets checked exceptions escape methods that do not declare them. The method never
        // returns, so its RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
