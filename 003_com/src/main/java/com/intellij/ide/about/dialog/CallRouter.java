/*
 * Wires a list of banner views to a dialog host and routes calls between them. The constructor
 * checks the list, groups it into a map keyed by item state, picks out the ConfirmModel, attaches
 * to the host, and registers callbacks. Those callbacks send banner changes to dispatch, session
 * events back to this object, and actions out to every view. Most member calls go through
 * FieldLookup, which resolves a Field or Method from a pair of longs; each
 * InvocationTargetException is unwrapped and rethrown unchecked through sneakyThrow. Error text
 * comes from base, which decodes entries of a static string table on first use and then caches
 * them.
 */
package com.intellij.ide.about.dialog;

import com.intellij.ide.collab.Descriptor;
import com.intellij.ide.gdpr.dialog.CardId;
import com.intellij.ide.dialogs.Action2;
import com.intellij.ide.dialogs.ActionContext;
import com.intellij.ide.dialogs.CardOwner;
import com.intellij.ide.dialogs.ItemState;
import com.intellij.ide.collab.events.SessionEvent;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

// Members are reached through FieldLookup, which resolves fields and methods from keyed longs.
public class CallRouter extends AbstractRemoteProxy implements Panel2 {

    /**
     * Map from item state to its banner, filled once in the constructor from the object returned
     * by the map-building call. attachTo reads a map through a field lookup, registers its key set
     * and looks values up by state.
     */
    private final Map<ItemState, BannerModel> handlers;
    /**
     * The view that the constructor found to be assignable to ConfirmModel. If the list holds
     * none, construction fails before this field is set.
     */
    private final ConfirmModel target2;
    /**
     * Boolean guard. The constructor clears a boolean field through FieldLookup. dispatch reads
     * that field to return early and sets it to true after it cancels a session, so the cancel
     * happens at most once.
     */
    private boolean pending;
    /**
     * Encoded entries, 21 slots, built once in the static initializer and indexed by base.
     */
    private static final String[] encodedStrings;
    /**
     * Lazy cache that runs alongside encodedStrings. A slot is null until base decodes that index,
     * and later calls return the interned string stored there.
     */
    private static final String[] decodedStrings;

    // Builds the encoded string table from two packed blobs.
    static {
        // The table size must match the number of chunks the two blobs produce, or
        // strings[count++] runs past the end.
        String[] strings = new String[21];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        // Length of the first chunk. Each later chunk length is read from the character that
        // follows the previous chunk.
        char chunkLength = '\u0012';
        int pos = -1;
        int key = 70;
        boolean lastBlob = false;
        // One pass per chunk. pos is moved one past the length character, the chunk is XOR-decoded
        // and stored, and the loop then reads the next length or moves on to the second blob.
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                // The mask cycles through seven values by position within the chunk, so the
                // characters at k and k+7 share a mask.
                switch (k % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 92;
                        break;
                    case 4:
                        mask = 99;
                        break;
                    case 5:
                        mask = 74;
                        break;
                    default:
                        mask = 89;
                        break;
                }
                // Each character is XORed with key ^ mask. key is fixed per blob, so the two blobs
                // use different streams.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
                k++;
            } while (k < chars.length);
            // Interning lets later identity comparisons and repeat lookups share one instance per
            // decoded string.
            strings[count++] = new String(chars).intern();
            // If more data remains in the current blob, the character at pos gives the next chunk
            // length and the loop continues without resetting key.
            if ((pos += chunkLength) < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            // The second blob ends the loop. lastBlob is set only when the loop switches to it, so
            // the switch happens exactly once.
            if (lastBlob) {
                break;
            }
            blob = "";
            blobLength = ""
                    .length();
            // The second blob starts with a fixed first chunk length of 10 and key 7. pos is reset
            // to -1 because the loop increments it before reading.
            chunkLength = '\n';
            pos = -1;
            key = 7;
            lastBlob = true;
        }
        encodedStrings = strings;
        // decodedStrings starts with every slot null, so each entry is decoded the first time base
        // asks for it.
        decodedStrings = new String[21];
    }

    /**
     * wireKey seeds every key derived here. Each lookup and each callee key is wireKey XORed with
     * a fixed constant, so a different wireKey resolves to different members.
     */
    public CallRouter(
            @NotNull Descriptor source,
            @NotNull ActionContext mediator,
            @NotNull List<BannerModel> views,
            long wireKey
    ) throws IllegalAccessException {
        // The fourth super argument is a CardOwner read from a static field (get(null)). It is
        // evaluated outside the try below, which is why IllegalAccessException is declared.
        super(
                source,
                wireKey ^ 0x454b4ca3b68aL,
                mediator,
                (CardOwner) FieldLookup.field(5915759884979785518L, wireKey).get(null)
        );
        // Every checked throwable from reflection inside this block is passed to sneakyThrow, so
        // callers see the original exception type without a throws clause.
        try {
            long checkKey = wireKey ^ 0x40b92e5c679L;
            long mapKey = wireKey ^ 0x71d0d590a3baL;
            long findKey = wireKey ^ 0x9c34b5cea1dL;
            long attachKey = wireKey ^ 0x568e8af0f083L;
            // attachKey is split into 16, 16 and 32 bits so it can travel as char, short and int.
            // For example, 0x0001_0002_00000003 becomes high 1, mid 2 and low 3, and attachTo
            // rebuilds 1<<48 | 2<<32 | 3.
            int attachHigh = (int) (attachKey >>> 48);
            int attachMid = (int) (attachKey << 16 >>> 48);
            int attachLow = (int) (attachKey << 32 >>> 32);
            long bindKey = wireKey ^ 0x1b28b169f31bL;
            // listenKey equals bindKey because both come from the same XOR constant.
            long listenKey = wireKey ^ 0x1b28b169f31bL;
            String flag = FlowGuard.state();

            // Clears the boolean before any callback is registered, so the first dispatch never
            // sees a leftover pending state.
            FieldLookup.field(5914299738166567358L, wireKey).setBoolean(this, false);

            // The arguments (checkKey, views) have the shape of checkHandlers(long, List). If
            // validation throws, the rest of construction never runs.
            Object[] checkArgs = FieldLookup.args(checkKey, views);
            Method check = FieldLookup.method(5914228503428593826L, wireKey);
            try {
                // Each call below follows the same pattern: an InvocationTargetException is
                // unwrapped, so the exception the callee threw reaches the outer catch unchanged.
                check.invoke(this, checkArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            // The arguments (views, mapKey) match groupByKind(List, long). The returned map is
            // stored as handlers before attachTo runs, because attachTo reads it.
            Object[] mapArgs = FieldLookup.args(views, mapKey);
            Method buildMap = FieldLookup.method(5913891120799123075L, wireKey);
            Map map;
            try {
                map = (Map) buildMap.invoke(this, mapArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            this.handlers = map;

            // The arguments (views, ConfirmModel.class, findKey) match findFirstOf, which returns
            // the first view assignable to the class, wrapped as an Optional.
            Object[] findArgs = FieldLookup.args(views, ConfirmModel.class, findKey);
            Method find = FieldLookup.method(5913838636160930153L, wireKey);
            Object found;
            try {
                found = find.invoke(this, findArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The supplier is called only when the lookup found nothing. It builds an
            // IllegalStateException whose message places the source's text between two decoded
            // fragments.
            Object[] orElseArgs = FieldLookup.args((Supplier<IllegalStateException>) () -> {
                // A fixed key, independent of wireKey, selects and decodes the two message
                // fragments through base.
                long messageKey = 8888734563090L;
                String sourceText = String.valueOf(source);
                return new IllegalStateException(
                        base(1847693790 + (char) -17122, 1847693790 + 28730, (int) messageKey)
                                + sourceText
                                + base(1847693790 + (char) -17120, 1847693790 + (char) -29041, (int) messageKey)
                );
            });
            Method orElseThrow = FieldLookup.method(5914037381313455694L, wireKey);
            Object confirm;
            try {
                // The call is invoked on the found Optional, so it either yields the ConfirmModel
                // or throws the supplied exception.
                confirm = orElseThrow.invoke(found, orElseArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            this.target2 = (ConfirmModel) confirm;

            // The argument order (char, Descriptor, short, int, ActionContext) matches attachTo.
            // The split key is rebuilt there.
            Object[] attachArgs = FieldLookup.args((char) attachHigh, source, (short) attachMid, attachLow, mediator);
            Method attach = FieldLookup.method(5913982172406442824L, wireKey);
            try {
                attach.invoke(this, attachArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            // Registers a consumer for banner cards under a static key. Each card it receives is
            // passed to the dispatch-shaped call below.
            Object[] bindArgs = FieldLookup.args(
                    FieldLookup.field(5975561092609365197L, wireKey).get(null),
                    bindKey,
                    (Consumer<BannerModel>) card -> {
                        try {
                            // Lambdas carry their own constant keys, so their lookups do not
                            // depend on the wireKey of the instance that registered them.
                            long lambdaKey = 123619524041240L;
                            long dispatchKey = lambdaKey ^ 0x10527f68de8bL;
                            // The arguments are (char, short, card, int), the order of dispatch's
                            // parameters, with dispatchKey split 16/16/32 around the card.
                            Object[] dispatchArgs = FieldLookup.args(
                                    (char) (int) (dispatchKey >>> 48),
                                    (short) (int) (dispatchKey << 16 >>> 48),
                                    card,
                                    (int) (dispatchKey << 32 >>> 32)
                            );
                            Method dispatch = FieldLookup.method(6384557068512411462L, lambdaKey);
                            try {
                                dispatch.invoke(this, dispatchArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                        } catch (Throwable t) {
                            // Runs inside a Consumer, which cannot throw checked exceptions, so
                            // any throwable is rethrown unchecked.
                            throw sneakyThrow(t);
                        }
                    }
            );
            Method bind = FieldLookup.method(5842503464841442148L, wireKey);
            try {
                bind.invoke(this, bindArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            // Walks views with an Iterator obtained and advanced through reflection, so views are
            // visited in list order.
            Object[] iteratorArgs = FieldLookup.noArgs();
            Method iteratorMethod = FieldLookup.method(5853167971535102041L, wireKey);
            Iterator iterator;
            try {
                iterator = (Iterator) iteratorMethod.invoke(views, iteratorArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            while (true) {
                Object[] hasNextArgs = FieldLookup.noArgs();
                Method hasNext = FieldLookup.method(5854421160727220730L, wireKey);
                boolean more;
                try {
                    more = (Boolean) hasNext.invoke(iterator, hasNextArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                if (!more) {
                    break;
                }
                Object[] nextArgs = FieldLookup.noArgs();
                Method next = FieldLookup.method(5854638344052727599L, wireKey);
                Object nextItem;
                try {
                    nextItem = next.invoke(iterator, nextArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                BannerModel banner = (BannerModel) nextItem;
                // For each banner, registers a SessionEvent consumer that passes every event, with
                // a static field and a derived key, to a method on this router.
                Object[] listenArgs = FieldLookup.args(
                        FieldLookup.field(5924304275600513811L, wireKey).get(null),
                        listenKey,
                        (Consumer<SessionEvent>) event -> {
                            try {
                                long lambdaKey = 93098351386701L;
                                Object[] eventArgs = FieldLookup.args(
                                        FieldLookup.field(-2155173629370455245L, lambdaKey).get(null),
                                        lambdaKey ^ 0x598368d236eaL,
                                        event
                                );
                                Method onEvent = FieldLookup.method(-2229032975589144824L, lambdaKey);
                                try {
                                    onEvent.invoke(this, eventArgs);
                                } catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                            } catch (Throwable t) {
                                throw sneakyThrow(t);
                            }
                        }
                );
                Method listen = FieldLookup.method(5924112116449547779L, wireKey);
                try {
                    // The listener is attached to the banner itself, so each view in the list gets
                    // its own subscription.
                    listen.invoke(banner, listenArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // After each registration, a non-null FlowGuard state ends the loop early: the
                // constructor returns when wireKey is positive, and otherwise the loop breaks.
                // When the state is null, every view gets a listener.
                String current = flag;
                if (wireKey > 0L) {
                    if (current != null) {
                        return;
                    }
                    current = flag;
                }
                if (current != null) {
                    break;
                }
            }

            // After the loop, an Action2 consumer is bound that sends each action to every view in
            // list order. The same bind method is used as for cards, with a different static key
            // field.
            Object[] actionArgs = FieldLookup.args(
                    FieldLookup.field(5924454402076613693L, wireKey).get(null),
                    bindKey,
                    (Consumer<Action2>) action -> views.forEach((Consumer<BannerModel>) item -> {
                        try {
                            long lambdaKey = 90121968160185L;
                            Object[] forwardArgs = FieldLookup.args(
                                    FieldLookup.field(1145027980614156777L, lambdaKey).get(null),
                                    lambdaKey ^ 0x5cd8691ddb1eL,
                                    action
                            );
                            Method forward = FieldLookup.method(1145084403869119534L, lambdaKey);
                            try {
                                forward.invoke(item, forwardArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                        } catch (Throwable t) {
                            throw sneakyThrow(t);
                        }
                    })
            );
            // Uses the same lookup key as the earlier bind, so the same method is resolved twice
            // with different registration keys.
            Method bindActions = FieldLookup.method(5842503464841442148L, wireKey);
            try {
                bindActions.invoke(this, actionArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Validates the views before construction continues. With a positive key and a null FlowGuard
     * state, it throws IllegalStateException if the list is empty, if it holds no ConfirmModel, or
     * if it holds no InviteSession, each with text built around ref.
     */
    private void checkHandlers(
            @NotNull long key,
            @NotNull List<BannerModel> views
    ) {
        try {
            // lookupKey is derived from key but passed as an argument. The method itself is
            // resolved by key directly.
            long lookupKey = key ^ 0x5e1f276e1e7cL;
            String flag = FlowGuard.state();

            Object found = views;
            // The descriptor lookup runs only when the FlowGuard state is null. The descriptor is
            // used only to label error messages.
            if (flag == null) {
                Object[] lookupArgs = FieldLookup.args(
                        lookupKey,
                        FieldLookup.field(-7747773536499600032L, key).get(null)
                );
                Method lookup = FieldLookup.method(-7523409464497349906L, key);
                try {
                    found = lookup.invoke(this, lookupArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            Descriptor ref = (Descriptor) found;

            Object[] emptyArgs = FieldLookup.noArgs();
            Method isEmpty = FieldLookup.method(-7546178228635910794L, key);
            boolean result;
            try {
                // The emptiness result is reused as the running check value below, so one boolean
                // carries the empty, ConfirmModel and InviteSession tests in turn.
                result = (Boolean) isEmpty.invoke(views, emptyArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            String current = flag;
            boolean checkInvite = true;
            // For a positive key and null state, an empty list fails here first, and result then
            // becomes whether any view is a ConfirmModel.
            if (key >= 0L) {
                if (current == null) {
                    if (result) {
                        // String.valueOf turns a null ref into the text "null" instead of failing
                        // while the message is built.
                        String refText = String.valueOf(ref);
                        throw new IllegalStateException(
                                base(1264170150 - 20648, 1264170150 - 22441, (int) key)
                                        + refText
                                        + base(1264170150 - 20647, 1264170150 - (char) -26845, (int) key)
                        );
                    }
                    result = ContainerUtil.exists(views, banner -> banner instanceof ConfirmModel);
                }
                // A key of exactly zero skips the InviteSession stage, so the final test checks
                // the ConfirmModel result instead.
                if (key <= 0L) {
                    checkInvite = false;
                } else {
                    current = flag;
                }
            }

            if (checkInvite && current == null) {
                if (!result) {
                    String refText = String.valueOf(ref);
                    throw new IllegalStateException(
                            base(1264170150 - 20650, -1264170150 - -(char) -24045, (int) key)
                                    + refText
                                    + base(1264170150 - 20649, -1264170150 - -20328, (int) key)
                    );
                }
                // Only reached once a ConfirmModel is known to exist. result now reports whether
                // any view is an InviteSession.
                result = ContainerUtil.exists(views, banner -> banner instanceof InviteSession);
            }

            // Final gate. It throws with a third message pair when the last check performed came
            // back false.
            if (!result) {
                String refText = String.valueOf(ref);
                throw new IllegalStateException(
                        base(1264170150 - 20652, 1264170150 - (char) -31352, (int) key)
                                + refText
                                + base(1264170150 - 20651, 1264170150 - 27647, (int) key)
                );
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Attaches this router to its host, registers its handler states, and, when the mediator's
     * current descriptor is desc, wires each banner and this router so they receive each other's
     * notifications. The key arrives split as seed, style and size.
     */
    private void attachTo(
            @NotNull char seed,
            @NotNull Descriptor desc,
            short style,
            int size,
            @NotNull ActionContext mediator
    ) {
        try {
            // Rebuilds the 64-bit key: seed fills bits 48–63, style bits 32–47 and size bits 0–31.
            // The shift pairs clear the sign bits that widening a negative short or int would
            // otherwise spread upward.
            long l = (long) seed;
            long h = (long) style;
            long a = (long) size;
            l = l << 48;
            h = h << 48;
            h = h >>> 16;
            a = a << 32;
            a = a >>> 32;
            l = l | h | a;

            long hostKey = 0x19dd304ea2edL ^ l;
            long bindKey = 0x1d54e2487649L ^ l;
            long contextKey = 0x332ca3b7e59eL ^ l;
            int contextHigh = (int) (contextKey >>> 48);
            int contextMid = (int) (contextKey << 16 >>> 48);
            int contextLow = (int) (contextKey << 32 >>> 32);
            long textKey = 0x3b449e5bfa96L ^ l;
            long messageKey = 0x18822a21ef12L ^ l;
            long bannersKey = 0x61fd0cd57b8fL ^ l;
            long notifyKey = 0x4da63b990398L ^ l;
            // forwardKey equals notifyKey because both use the same XOR constant.
            long forwardKey = 0x4da63b990398L ^ l;
            String flag = FlowGuard.state();

            // char is unsigned, so this test holds for every seed and the host binding always
            // runs.
            if (seed >= '\0') {
                Object[] hostArgs = FieldLookup.args(
                        FieldLookup.field(-6742412379473009586L, l).get(null),
                        FieldLookup.field(-6734456559073516011L, l).get(null),
                        hostKey,
                        FieldLookup.field(-6742187435775949183L, l).get(null),
                        (BiFunction<PanelModel, ItemState, BannerModel>) (panel, currentState) -> {
                            try {
                                long lambdaKey = 115618799916003L;
                                long queryKey = lambdaKey ^ 0x6710ea8d6549L;
                                String lambdaFlag = FlowGuard.state();
                                Object[] queryArgs = FieldLookup.args(queryKey);
                                Method query = FieldLookup.method(-7960131115985312772L, lambdaKey);
                                Object result;
                                try {
                                    result = query.invoke(panel, queryArgs);
                                } catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                                if (lambdaFlag == null) {
                                    if (result != null) {
                                        return (ConfirmModel) FieldLookup.field(-7970612348585179232L, lambdaKey).get(this);
                                    }
                                    // The map is read at call time, so the handler map built in
                                    // the constructor is the one used for every later lookup.
                                    Object stateMap = FieldLookup.field(-7970801422093324248L, lambdaKey).get(this);
                                    Object[] lookupArgs = FieldLookup.args(currentState);
                                    Method lookup = FieldLookup.method(-7905090840567534586L, lambdaKey);
                                    try {
                                        result = lookup.invoke(stateMap, lookupArgs);
                                    } catch (InvocationTargetException e) {
                                        throw e.getTargetException();
                                    }
                                }
                                // When the FlowGuard state is non-null, the raw query result is
                                // returned as the banner without either lookup.
                                return (BannerModel) result;
                            } catch (Throwable t) {
                                throw sneakyThrow(t);
                            }
                        }
                );
                Method bindHost = FieldLookup.method(-6742322990916332119L, l);
                try {
                    bindHost.invoke(this, hostArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }

            // Registers every key of the handler map under a static owner. Copying the key set
            // into a new ArrayList fixes the registered states at this moment.
            Object keyOwner = FieldLookup.field(-6742154690261006023L, l).get(null);
            Object handlerMap = FieldLookup.field(-6742030435129310427L, l).get(this);
            Object[] keySetArgs = FieldLookup.noArgs();
            Method keySet = FieldLookup.method(-6842394119645685903L, l);
            Set keys;
            try {
                keys = (Set) keySet.invoke(handlerMap, keySetArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] registerArgs = FieldLookup.args(keyOwner, bindKey, new ArrayList(keys));
            Method register = FieldLookup.method(-6794904317846698069L, l);
            try {
                register.invoke(this, registerArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // A second registration through the same method adds one static entry under another
            // static key.
            Object[] registerDefaultArgs = FieldLookup.args(
                    FieldLookup.field(-6742187435775949183L, l).get(null),
                    bindKey,
                    FieldLookup.field(-6806350031361377131L, l).get(null)
            );
            Method registerDefault = FieldLookup.method(-6794904317846698069L, l);
            try {
                registerDefault.invoke(this, registerDefaultArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            // The context key is split 16/16/32 again and passed to the mediator, which returns
            // its current descriptor.
            Object[] descriptorArgs = FieldLookup.args((char) contextHigh, (short) contextMid, contextLow);
            Method descriptorOf = FieldLookup.method(-6727423276782969268L, l);
            Descriptor current;
            try {
                current = (Descriptor) descriptorOf.invoke(mediator, descriptorArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            // Reference equality: banner wiring happens only when the mediator reports the very
            // descriptor this router was built with.
            if (desc == current) {
                Object[] textArgs = FieldLookup.args(textKey);
                Method textOf = FieldLookup.method(-6728140791517863824L, l);
                String text;
                try {
                    text = (String) textOf.invoke(mediator, textArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }

                Object banners = text;
                // When size is negative, any non-null text is shown as a message with no extra
                // parts. The banners to wire then come from the snapshot call, whose (long)
                // argument matches snapshot.
                if (size < 0) {
                    if (banners != null) {
                        Object[] messageArgs = FieldLookup.args(
                                messageKey,
                                FieldLookup.field(-6730567102624227204L, l).get(null),
                                text,
                                new MessagePart[0]
                        );
                        Method showMessage = FieldLookup.method(-6735707906485167114L, l);
                        try {
                            showMessage.invoke(this, messageArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    }
                    Object[] snapshotArgs = FieldLookup.args(bannersKey);
                    Method snapshot = FieldLookup.method(-6742005123511867271L, l);
                    try {
                        banners = snapshot.invoke(this, snapshotArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }

                Object[] iteratorArgs = FieldLookup.noArgs();
                Method iteratorMethod = FieldLookup.method(-6793126104397000486L, l);
                Iterator iterator;
                try {
                    iterator = (Iterator) iteratorMethod.invoke(banners, iteratorArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // Each pass wires one banner both ways: this router subscribes with a consumer
                // that sends notifications to the banner, and the banner gets a consumer that
                // sends its notifications back here. The loop returns when the iterator is
                // exhausted.
                do {
                    Object[] hasNextArgs = FieldLookup.noArgs();
                    Method hasNext = FieldLookup.method(-6792479879735680647L, l);
                    boolean more;
                    try {
                        more = (Boolean) hasNext.invoke(iterator, hasNextArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    if (!more) {
                        return;
                    }
                    Object[] nextArgs = FieldLookup.noArgs();
                    Method next = FieldLookup.method(-6792400204016111700L, l);
                    Object nextItem;
                    try {
                        nextItem = next.invoke(iterator, nextArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    BannerModel banner = (BannerModel) nextItem;

                    Object[] notifyArgs = FieldLookup.args(
                            FieldLookup.field(-6730567102624227204L, l).get(null),
                            notifyKey,
                            (Consumer<NotificationAction2>) nt -> {
                                try {
                                    long lambdaKey = 57880547723738L;
                                    Object[] noteArgs = FieldLookup.args(
                                            FieldLookup.field(-8382293751029561016L, lambdaKey).get(null),
                                            lambdaKey ^ 0x398b13875f7dL,
                                            nt
                                    );
                                    Method onNotification = FieldLookup.method(-8392654298605948851L, lambdaKey);
                                    try {
                                        onNotification.invoke(banner, noteArgs);
                                    } catch (InvocationTargetException e) {
                                        throw e.getTargetException();
                                    }
                                } catch (Throwable t) {
                                    throw sneakyThrow(t);
                                }
                            }
                    );
                    Method subscribe = FieldLookup.method(-6802709790852381721L, l);
                    try {
                        subscribe.invoke(this, notifyArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }

                    Object[] forwardArgs = FieldLookup.args(
                            FieldLookup.field(-6730567102624227204L, l).get(null),
                            forwardKey,
                            (Consumer<NotificationAction2>) nt -> {
                                try {
                                    long lambdaKey = 20130771683102L;
                                    Object[] noteArgs = FieldLookup.args(
                                            FieldLookup.field(-4222059960048400500L, lambdaKey).get(null),
                                            lambdaKey ^ 0x1f60418511b9L,
                                            nt
                                    );
                                    Method onNotification = FieldLookup.method(-4160300543258419109L, lambdaKey);
                                    try {
                                        onNotification.invoke(this, noteArgs);
                                    } catch (InvocationTargetException e) {
                                        throw e.getTargetException();
                                    }
                                } catch (Throwable t) {
                                    throw sneakyThrow(t);
                                }
                            }
                    );
                    Method subscribeBanner = FieldLookup.method(-6722191872017504640L, l);
                    try {
                        subscribeBanner.invoke(banner, forwardArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                } while (flag == null);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns a new list that holds one value read from a field of this object, followed by every
     * value of the handler map in the map's iteration order. The capacity is the map size plus
     * one, so no resizing is needed.
     */
    @NotNull
    private List snapshot(long r) {
        try {
            Object handlerMap = FieldLookup.field(-2747161725182953302L, r).get(this);
            Object[] sizeArgs = FieldLookup.noArgs();
            Method size = FieldLookup.method(-2778735982763792889L, r);
            int count;
            try {
                count = (Integer) size.invoke(handlerMap, sizeArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            ArrayList<BannerModel> models = new ArrayList<BannerModel>(count + 1);

            Object[] addArgs = FieldLookup.args(FieldLookup.field(-2747007834974302430L, r).get(this));
            Method add = FieldLookup.method(-2796341818961928556L, r);
            try {
                // The single field value is added first, so it always sits at index 0 ahead of the
                // map values.
                add.invoke(models, addArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            // The map field is read a second time instead of reusing handlerMap, so the values
            // come from whatever map the field holds at this point.
            Object currentMap = FieldLookup.field(-2747161725182953302L, r).get(this);
            Object[] valuesArgs = FieldLookup.noArgs();
            Method values = FieldLookup.method(-2667599981972828801L, r);
            Object handlerValues;
            try {
                handlerValues = values.invoke(currentMap, valuesArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] addAllArgs = FieldLookup.args(handlerValues);
            Method addAll = FieldLookup.method(-2746303916488203952L, r);
            try {
                addAll.invoke(models, addAllArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            return models;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void refresh(long i) {
        try {
            long lookupKey = 0x4f15bc62e088L ^ i;
            long pushKey = 0x5edb6151be47L ^ i;
            String flag = FlowGuard.state();

            Object[] lookupArgs = FieldLookup.args(
                    lookupKey,
                    FieldLookup.field(7678197620275678100L, i).get(null)
            );
            Method lookup = FieldLookup.method(7594032115811755034L, i);
            Object found;
            try {
                found = lookup.invoke(this, lookupArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Descriptor handler = (Descriptor) found;

            // A non-null FlowGuard state returns before the null check, so neither unwrap nor push
            // runs.
            if (flag != null) {
                return;
            }
            if (handler == null) {
                return;
            }

            Object pushSource = FieldLookup.field(7675300343420710427L, i).get(null);
            Object[] unwrapArgs = FieldLookup.args(handler);
            Method unwrap = FieldLookup.method(7665934943715248017L, i);
            Object unwrapped;
            try {
                unwrapped = unwrap.invoke(this, unwrapArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] pushArgs = FieldLookup.args(pushSource, pushKey, unwrapped);
            Method push = FieldLookup.method(7619497973963231141L, i);
            try {
                push.invoke(this, pushArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Called for each banner card the constructor's consumer receives. It cancels an
     * InviteSession's host once, when its banner is of the expected kind, its panel matches, the
     * panel is not busy and the panel has no items. The boolean guard then blocks later calls.
     */
    private void dispatch(
            char s,
            short st,
            BannerModel base,
            int cls
    ) {
        try {
            // Rebuilds the key from its three parts. For example, s = 1, st = 2, cls = 3 gives
            // 0x0001_0002_00000003.
            long key = (long) s << 48
                    | (long) st << 48 >>> 16
                    | (long) cls << 32 >>> 32;
            long kindKey = key ^ 0x7cdd85710cfbL;
            long matchKey = key ^ 0x555a870bd1dbL;
            int matchHigh = (int) (matchKey >>> 48);
            int matchMid = (int) (matchKey << 16 >>> 48);
            int matchLow = (int) (matchKey << 32 >>> 32);
            long busyKey = key ^ 0x754a9e033e76L;
            long itemsKey = key ^ 0x6e0b654b7239L;
            long cancelKey = key ^ 0x6d89ca3d04bbL;
            String flag = FlowGuard.state();

            boolean alreadyPending = FieldLookup.field(-8724045804871846592L, key).getBoolean(this);
            boolean eligible = alreadyPending;
            // With a null state, a set guard returns at once, and only an InviteSession banner can
            // continue.
            if (flag == null) {
                if (alreadyPending) {
                    return;
                }
                eligible = base instanceof InviteSession;
            }
            if (!eligible) {
                return;
            }
            InviteSession session = (InviteSession) base;

            Object[] kindArgs = FieldLookup.args(
                    kindKey,
                    FieldLookup.field(-8720622389424990551L, key).get(null)
            );
            Method query = FieldLookup.method(-8733945703271514601L, key);
            Object kind;
            try {
                kind = query.invoke(base, kindArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The kind is compared by identity with a static BannerKind, so only that exact
            // constant lets dispatch continue.
            if (kind != (BannerKind) FieldLookup.field(-8722059955445514335L, key).get(null)) {
                return;
            }

            Object found = session;
            if (flag == null) {
                // Passes the session and the split match key to the static isMatching-shaped call
                // (receiver null). A false result stops dispatch.
                Object[] matchArgs = FieldLookup.args(found, (char) matchHigh, (short) matchMid, matchLow);
                Method matching = FieldLookup.method(-8786128921784322100L, key);
                boolean matches;
                try {
                    matches = (Boolean) matching.invoke(null, matchArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                if (!matches) {
                    return;
                }
                // Same query method as the kind check but with another static argument. Here the
                // result is treated as the banner's panel.
                Object[] panelArgs = FieldLookup.args(
                        kindKey,
                        FieldLookup.field(-8720395668453247554L, key).get(null)
                );
                Method panelQuery = FieldLookup.method(-8733945703271514601L, key);
                try {
                    found = panelQuery.invoke(base, panelArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            PanelModel panel = (PanelModel) found;

            Object content = panel;
            String current = flag;
            // char is unsigned, so this block always runs. With a null state, a busy panel stops
            // dispatch, and otherwise content becomes the panel's item list.
            if (s >= '\0') {
                if (current == null) {
                    Object[] busyArgs = FieldLookup.args(busyKey);
                    Method isBusy = FieldLookup.method(-8721931514358606817L, key);
                    boolean busy;
                    try {
                        busy = (Boolean) isBusy.invoke(content, busyArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    if (busy) {
                        return;
                    }
                    Object[] itemsArgs = FieldLookup.args(itemsKey);
                    Method items = FieldLookup.method(-8721247104297634676L, key);
                    try {
                        content = items.invoke(panel, itemsArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                current = flag;
            }

            // Cancels when the panel has no item list or an empty one.
            boolean cancel;
            if (current == null && content == null) {
                cancel = true;
            } else {
                // With a null state, the item list is read again, then its isEmpty result decides.
                // A non-empty list leaves the session alone.
                if (current == null) {
                    Object[] itemsArgs = FieldLookup.args(itemsKey);
                    Method items = FieldLookup.method(-8721247104297634676L, key);
                    try {
                        content = items.invoke(panel, itemsArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                List list = (List) content;
                Object[] emptyArgs = FieldLookup.noArgs();
                Method isEmpty = FieldLookup.method(-8808561332597968911L, key);
                try {
                    content = isEmpty.invoke(list, emptyArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                cancel = (Boolean) content;
            }
            if (!cancel) {
                return;
            }

            Object[] cancelArgs = FieldLookup.args(cancelKey);
            Method cancelBusyHost = FieldLookup.method(-8725582881050723531L, key);
            try {
                // Cancels on the session itself, then sets the guard. If the cancel throws, the
                // guard stays clear and a later card can try again.
                cancelBusyHost.invoke(session, cancelArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            FieldLookup.field(-8724045804871846592L, key).setBoolean(this, true);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Checks whether a holder's panel is ready and showing a specific card. With a null state it
     * returns false for a missing or busy panel, and otherwise returns true only if the panel's
     * card is the same object as a static CardId.
     */
    private static boolean isMatching(
            @NotNull PanelHolder snapshot,
            char mode,
            short aliasRef,
            int length
    ) {
        try {
            long slot = (long) mode;
            long salt = (long) aliasRef;
            long bitmap = (long) length;

            // Rebuilds the 64-bit route from mode, aliasRef and length the same way dispatch does.
            // The parts are widened first, so the shifts work on longs.
            slot = slot << 48;
            salt = salt << 48;
            salt = salt >>> 16;
            bitmap = bitmap << 32;
            bitmap = bitmap >>> 32;

            long route = slot | salt | bitmap;
            long panelKey = route ^ 0x2987027add20L;
            long busyKey = route ^ 0x20101908efadL;
            long cardKey = route ^ 0x3b51e240a3e2L;
            String flag = FlowGuard.state();

            Object found = snapshot;
            if (flag == null) {
                Object[] panelArgs = FieldLookup.args(
                        panelKey,
                        FieldLookup.field(6285386623156235133L, route).get(null)
                );
                Method panelQuery = FieldLookup.method(6273971620922552268L, route);
                try {
                    found = panelQuery.invoke(snapshot, panelArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            PanelModel panel = (PanelModel) found;

            Object value = panel;
            Object reference = flag;
            // char is unsigned, so the reference is always replaced by the static CardId before
            // the comparison.
            if (mode >= '\0') {
                if (flag == null) {
                    if (value == null) {
                        return false;
                    }
                    Object[] busyArgs = FieldLookup.args(busyKey);
                    Method isBusy = FieldLookup.method(6282007068129166788L, route);
                    boolean busy;
                    try {
                        busy = (Boolean) isBusy.invoke(value, busyArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    if (busy) {
                        return false;
                    }
                    Object[] cardArgs = FieldLookup.args(cardKey);
                    Method cardOf = FieldLookup.method(6281592039509632343L, route);
                    try {
                        value = cardOf.invoke(panel, cardArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                reference = FieldLookup.field(6054411593278970234L, route).get(null);
            }

            // Identity comparison: an equal but distinct CardId instance would not match.
            return value == (CardId) reference;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds a LinkedHashMap holding, in insertion order, the first links listener, the first
     * InviteSession and the first CodeWithMeSession in the list, each under a key read from a
     * static field. A kind with no match is left out, and a later put under an equal key replaces
     * the earlier one.
     */
    private Map groupByKind(
            @NotNull List panel,
            long stamp
    ) {
        try {
            long findKey = stamp ^ 0x78139ecc49a7L;

            LinkedHashMap actions = new LinkedHashMap<>();

            // Each search uses findFirstOf's shape (list, class, key), so a subclass of the class
            // also counts as a match.
            Object[] linksArgs = FieldLookup.args(panel, LinksPanelListener.class, findKey);
            Method findLinks = FieldLookup.method(-1033473615979679021L, stamp);
            Object links;
            try {
                links = findLinks.invoke(this, linksArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Runs only if the Optional-style result holds a value, and then stores that banner in
            // the map under its static key.
            Object[] linksPutArgs = FieldLookup.args((Consumer<BannerModel>) banner -> {
                try {
                    long lambdaKey = 119743868836341L;
                    Object[] putArgs = FieldLookup.args(
                            FieldLookup.field(1770425674630574757L, lambdaKey).get(null),
                            banner
                    );
                    Method put = FieldLookup.method(1759464042497589438L, lambdaKey);
                    try {
                        put.invoke(actions, putArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            });
            Method linksIfPresent = FieldLookup.method(-988618181629846462L, stamp);
            try {
                linksIfPresent.invoke(links, linksPutArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            Object[] inviteArgs = FieldLookup.args(panel, InviteSession.class, findKey);
            Method findInvite = FieldLookup.method(-1033473615979679021L, stamp);
            Object invite;
            try {
                invite = findInvite.invoke(this, inviteArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] invitePutArgs = FieldLookup.args((Consumer<BannerModel>) banner -> {
                try {
                    long lambdaKey = 114746388706845L;
                    Object[] putArgs = FieldLookup.args(
                            FieldLookup.field(-614314109030946202L, lambdaKey).get(null),
                            banner
                    );
                    Method put = FieldLookup.method(-611685196649156778L, lambdaKey);
                    try {
                        put.invoke(actions, putArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            });
            Method inviteIfPresent = FieldLookup.method(-988618181629846462L, stamp);
            try {
                inviteIfPresent.invoke(invite, invitePutArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            Object[] sessionArgs = FieldLookup.args(panel, CodeWithMeSession.class, findKey);
            Method findSession = FieldLookup.method(-1033473615979679021L, stamp);
            Object session;
            try {
                session = findSession.invoke(this, sessionArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] sessionPutArgs = FieldLookup.args((Consumer<BannerModel>) banner -> {
                try {
                    long lambdaKey = 648796452979L;
                    Object[] putArgs = FieldLookup.args(
                            FieldLookup.field(4113503373992578995L, lambdaKey).get(null),
                            banner
                    );
                    Method put = FieldLookup.method(4173908070137094456L, lambdaKey);
                    try {
                        put.invoke(actions, putArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            });
            Method sessionIfPresent = FieldLookup.method(-988618181629846462L, stamp);
            try {
                sessionIfPresent.invoke(session, sessionPutArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            // The map preserves insertion order, so its values come out as links, invite, then
            // session for whichever of those were found.
            return actions;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the first element of panels whose runtime class is assignable to target, wrapped by
     * a static method resolved from orbit. For example, with target ConfirmModel and a list
     * [InviteSession, a ConfirmModel subclass], the subclass instance is chosen.
     */
    private Optional findFirstOf(
            List<BannerModel> panels,
            Class target,
            long orbit
    ) {
        try {
            // ContainerUtil.find yields null when nothing matches, so the wrapping call must
            // accept null. Callers then branch on the Optional.
            Object[] wrapArgs = FieldLookup.args(ContainerUtil.find(
                    panels,
                    instance -> target.isAssignableFrom(instance.getClass())
            ));
            Method wrap = FieldLookup.method(-4908829855351884775L, orbit);
            try {
                return (Optional) wrap.invoke(null, wrapArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Decodes the table entry selected by h and key, caching the result.
    private static String base(
            int h,
            int m0,
            int key
    ) {
        // The low 16 bits of h ^ key ^ constant select the slot, which must fall within 0 to 20,
        // or the array access throws.
        int idx = (h ^ key ^ 0xfffff5ea) & 0xffff;

        if (decodedStrings[idx] == null) {

            char[] buf = encodedStrings[idx].toCharArray();

            int base;

            // The low byte of the entry's first character selects a value from a fixed 256-case
            // permutation, which offsets both stream bytes.
            switch (buf[0] & 0xff) {
                case 0: base = 45; break;
                case 1: base = 2; break;
                case 2: base = 27; break;
                case 3: base = 19; break;
                case 4: base = 205; break;
                case 5: base = 96; break;
                case 6: base = 247; break;
                case 7: base = 226; break;
                case 8: base = 44; break;
                case 9: base = 184; break;
                case 10: base = 196; break;
                case 11: base = 147; break;
                case 12: base = 239; break;
                case 13: base = 117; break;
                case 14: base = 133; break;
                case 15: base = 17; break;
                case 16: base = 125; break;
                case 17: base = 254; break;
                case 18: base = 185; break;
                case 19: base = 111; break;
                case 20: base = 91; break;
                case 21: base = 231; break;
                case 22: base = 181; break;
                case 23: base = 191; break;
                case 24: base = 212; break;
                case 25: base = 94; break;
                case 26: base = 77; break;
                case 27: base = 50; break;
                case 28: base = 62; break;
                case 29: base = 214; break;
                case 30: base = 89; break;
                case 31: base = 151; break;
                case 32: base = 208; break;
                case 33: base = 124; break;
                case 34: base = 187; break;
                case 35: base = 108; break;
                case 36: base = 155; break;
                case 37: base = 115; break;
                case 38: base = 29; break;
                case 39: base = 219; break;
                case 40: base = 30; break;
                case 41: base = 123; break;
                case 42: base = 28; break;
                case 43: base = 93; break;
                case 44: base = 90; break;
                case 45: base = 76; break;
                case 46: base = 66; break;
                case 47: base = 81; break;
                case 48: base = 5; break;
                case 49: base = 242; break;
                case 50: base = 109; break;
                case 51: base = 1; break;
                case 52: base = 35; break;
                case 53: base = 162; break;
                case 54: base = 48; break;
                case 55: base = 4; break;
                case 56: base = 195; break;
                case 57: base = 193; break;
                case 58: base = 170; break;
                case 59: base = 186; break;
                case 60: base = 112; break;
                case 61: base = 68; break;
                case 62: base = 198; break;
                case 63: base = 60; break;
                case 64: base = 171; break;
                case 65: base = 97; break;
                case 66: base = 197; break;
                case 67: base = 134; break;
                case 68: base = 38; break;
                case 69: base = 236; break;
                case 70: base = 131; break;
                case 71: base = 140; break;
                case 72: base = 232; break;
                case 73: base = 40; break;
                case 74: base = 223; break;
                case 75: base = 57; break;
                case 76: base = 6; break;
                case 77: base = 16; break;
                case 78: base = 148; break;
                case 79: base = 253; break;
                case 80: base = 72; break;
                case 81: base = 95; break;
                case 82: base = 138; break;
                case 83: base = 224; break;
                case 84: base = 75; break;
                case 85: base = 158; break;
                case 86: base = 24; break;
                case 87: base = 238; break;
                case 88: base = 165; break;
                case 89: base = 210; break;
                case 90: base = 85; break;
                case 91: base = 110; break;
                case 92: base = 145; break;
                case 93: base = 190; break;
                case 94: base = 13; break;
                case 95: base = 67; break;
                case 96: base = 229; break;
                case 97: base = 34; break;
                case 98: base = 176; break;
                case 99: base = 179; break;
                case 100: base = 127; break;
                case 101: base = 228; break;
                case 102: base = 32; break;
                case 103: base = 103; break;
                case 104: base = 206; break;
                case 105: base = 70; break;
                case 106: base = 101; break;
                case 107: base = 142; break;
                case 108: base = 114; break;
                case 109: base = 178; break;
                case 110: base = 172; break;
                case 111: base = 135; break;
                case 112: base = 161; break;
                case 113: base = 107; break;
                case 114: base = 59; break;
                case 115: base = 42; break;
                case 116: base = 41; break;
                case 117: base = 102; break;
                case 118: base = 21; break;
                case 119: base = 144; break;
                case 120: base = 240; break;
                case 121: base = 104; break;
                case 122: base = 136; break;
                case 123: base = 79; break;
                case 124: base = 119; break;
                case 125: base = 235; break;
                case 126: base = 154; break;
                case 127: base = 201; break;
                case 128: base = 248; break;
                case 129: base = 26; break;
                case 130: base = 188; break;
                case 131: base = 246; break;
                case 132: base = 227; break;
                case 133: base = 218; break;
                case 134: base = 3; break;
                case 135: base = 88; break;
                case 136: base = 163; break;
                case 137: base = 169; break;
                case 138: base = 207; break;
                case 139: base = 250; break;
                case 140: base = 211; break;
                case 141: base = 182; break;
                case 142: base = 71; break;
                case 143: base = 203; break;
                case 144: base = 23; break;
                case 145: base = 146; break;
                case 146: base = 249; break;
                case 147: base = 166; break;
                case 148: base = 128; break;
                case 149: base = 74; break;
                case 150: base = 180; break;
                case 151: base = 204; break;
                case 152: base = 33; break;
                case 153: base = 98; break;
                case 154: base = 175; break;
                case 155: base = 174; break;
                case 156: base = 177; break;
                case 157: base = 126; break;
                case 158: base = 130; break;
                case 159: base = 12; break;
                case 160: base = 156; break;
                case 161: base = 22; break;
                case 162: base = 18; break;
                case 163: base = 209; break;
                case 164: base = 8; break;
                case 165: base = 192; break;
                case 166: base = 122; break;
                case 167: base = 251; break;
                case 168: base = 137; break;
                case 169: base = 143; break;
                case 170: base = 82; break;
                case 171: base = 92; break;
                case 172: base = 213; break;
                case 173: base = 121; break;
                case 174: base = 244; break;
                case 175: base = 153; break;
                case 176: base = 189; break;
                case 177: base = 220; break;
                case 178: base = 14; break;
                case 179: base = 159; break;
                case 180: base = 105; break;
                case 181: base = 150; break;
                case 182: base = 31; break;
                case 183: base = 43; break;
                case 184: base = 118; break;
                case 185: base = 233; break;
                case 186: base = 243; break;
                case 187: base = 36; break;
                case 188: base = 216; break;
                case 189: base = 87; break;
                case 190: base = 37; break;
                case 191: base = 20; break;
                case 192: base = 69; break;
                case 193: base = 46; break;
                case 194: base = 10; break;
                case 195: base = 100; break;
                case 196: base = 255; break;
                case 197: base = 139; break;
                case 198: base = 241; break;
                case 199: base = 116; break;
                case 200: base = 53; break;
                case 201: base = 113; break;
                case 202: base = 202; break;
                case 203: base = 99; break;
                case 204: base = 225; break;
                case 205: base = 129; break;
                case 206: base = 106; break;
                case 207: base = 54; break;
                case 208: base = 58; break;
                case 209: base = 63; break;
                case 210: base = 222; break;
                case 211: base = 52; break;
                case 212: base = 164; break;
                case 213: base = 78; break;
                case 214: base = 7; break;
                case 215: base = 86; break;
                case 216: base = 65; break;
                case 217: base = 215; break;
                case 218: base = 199; break;
                case 219: base = 0; break;
                case 220: base = 157; break;
                case 221: base = 141; break;
                case 222: base = 237; break;
                case 223: base = 217; break;
                case 224: base = 160; break;
                case 225: base = 194; break;
                case 226: base = 245; break;
                case 227: base = 252; break;
                case 228: base = 51; break;
                case 229: base = 221; break;
                case 230: base = 11; break;
                case 231: base = 9; break;
                case 232: base = 152; break;
                case 233: base = 55; break;
                case 234: base = 64; break;
                case 235: base = 47; break;
                case 236: base = 73; break;
                case 237: base = 80; break;
                case 238: base = 15; break;
                case 239: base = 39; break;
                case 240: base = 61; break;
                case 241: base = 173; break;
                case 242: base = 49; break;
                case 243: base = 149; break;
                case 244: base = 234; break;
                case 245: base = 25; break;
                case 246: base = 84; break;
                case 247: base = 183; break;
                case 248: base = 83; break;
                case 249: base = 56; break;
                case 250: base = 230; break;
                case 251: base = 120; break;
                case 252: base = 200; break;
                case 253: base = 168; break;
                case 254: base = 167; break;
                default: base = 132; break;
            }

            // Two starting bytes come from the low and high bytes of m0 ^ key minus the offset,
            // wrapped into 0 to 255. For example, a low byte of 10 with offset 45 gives -35, then
            // 221.
            int mixed = m0 ^ key;
            int half0 = (mixed & 0xff) - base;
            if (half0 < 0) {
                half0 += 256;
            }
            int half1 = ((mixed & 0xffff) >>> 8) - base;
            if (half1 < 0) {
                half1 += 256;
            }

            // Even positions use the first stream byte and odd positions the second. After each
            // character, its stream byte is rotated left by 5 within 8 bits and XORed with the
            // newly decoded character, so every output depends on the ones before it.
            for (int i = 0; i < buf.length; ++i) {
                if ((i % 2) == 0) {
                    buf[i] = (char) (buf[i] ^ half0);
                    half0 = ((half0 << 5 | half0 >>> 3) ^ buf[i]) & 0xFF;
                } else {
                    buf[i] = (char) (buf[i] ^ half1);
                    half1 = ((half1 << 5 | half1 >>> 3) ^ buf[i]) & 0xFF;
                }
            }

            // Stores the interned result, so later calls with the same slot skip decoding and
            // return the same instance.
            decodedStrings[idx] = new String(buf).intern();
        }

        return decodedStrings[idx];
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so any throwable, checked or not, leaves as
        // is. The RuntimeException return type lets callers write throw sneakyThrow(t), so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
