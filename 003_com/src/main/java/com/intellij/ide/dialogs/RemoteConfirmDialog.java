/*
 * Shows a dialog that asks the user to confirm a connection and closes it with exit code 0 or 1.
 * The constructor sets the title and stores the shared fields. init wires a listener that keeps
 * the OK text current. createSouthPanel rebuilds the button row around an extra options component.
 * OK, Cancel and the options component's confirm runnable all lead to confirmAndClose, which may
 * ask for confirmation, may apply a remembered option value, runs a finishing call and then
 * closes. Each reflective call unwraps InvocationTargetException and rethrows through sneakyThrow,
 * and display strings come from a lazily filled decoded table.
 */
package com.intellij.ide.dialogs;

import com.intellij.ide.about.dialog.ConnectionInfo;
import com.intellij.ide.sharing.ui.OptionsComponent;
import com.intellij.ide.remote.options.OptionValue;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBBox;

import com.jetbrains.codeWithMe.model.FieldLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Most calls are resolved at run time through FieldLookup, which maps numeric keys to methods and fields.
public class RemoteConfirmDialog extends DialogWrapper {
    /**
     * Derives two keys by XOR-ing the caller's key with fixed constants and delegates to the main
     * constructor. The Callbacks argument is built from the presenter and one of those keys. This
     * constructor takes the key first, while the main one takes the connection info first.
     */
    RemoteConfirmDialog(long key, ConnectionInfo connectionInfo, Presenter presenter) {
        this(connectionInfo, key ^ 0x5cf82ea60cf7L, presenter, new ObfuscatedResolver(key ^ 0x35c52c3204a2L, presenter));
    }

    /**
     * Runs a fixed sequence. It resolves a mode object, asks it a boolean, picks one of two title
     * strings from that answer and sets the title. It then stores the three fields, disables
     * Cancel and invokes a setup method on this. The fields are assigned before the setup call, so
     * any code that setup reaches and that reads them finds them set.
     */
    RemoteConfirmDialog(ConnectionInfo connectionInfo, long key, Presenter presenter, Callbacks callbacks) {
        // The flag lets this dialog be the parent of other windows, such as the confirmation that
        // confirmAndClose opens over its root pane.
        super(true/*canBeParent*/);
        // Every derived key is the incoming key XOR a fixed constant, and the incoming key itself
        // is also passed to each FieldLookup.method call below.
        long lookupKey = key ^ 0x3c83cc82eb10L;
        long titleKey = key ^ 0x324caf481a53L;
        try {
            Object[] lookupArgs = FieldLookup.args(lookupKey);
            Method lookup = FieldLookup.method(-1830440060030775250L, key);
            Object mode;
            try {
                // A null receiver means the resolved method is static.
                mode = lookup.invoke(null, lookupArgs);
            } catch (InvocationTargetException e) {
                // Unwrapping hands the target's own exception to the outer catch, so callers never
                // see the reflective wrapper.
                throw e.getTargetException();
            }
            Object[] checkArgs = FieldLookup.noArgs();
            Method check = FieldLookup.method(-1899234219767191362L, key);
            boolean remoteMode;
            try {
                // The result is unboxed from Boolean, so a null return would raise
                // NullPointerException, which the outer catch rethrows unchecked.
                remoteMode = (Boolean) check.invoke(mode, checkArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The boolean only chooses which of two table entries becomes the first argument. Both
            // branches pass the same titleKey and an empty array, so the looked-up text gets no
            // format arguments.
            Object[] titleArgs = remoteMode
                    ? FieldLookup.args(decryptString(274198440 + 5205, 274198440 + 29086, (int) key), titleKey, new Object[0])
                    : FieldLookup.args(decryptString(274198440 + 5204, 274198440 + 30110, (int) key), titleKey, new Object[0]);
            Method message = FieldLookup.method(-1825340422223585590L, key);
            String title;
            try {
                title = (String) message.invoke(null, titleArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            setTitle(title);
            // These assignments must stay above the setup call, because the panels built later
            // read connectionInfo and presenter.
            this.connectionInfo = connectionInfo;
            this.presenter = presenter;
            this.callbacks = callbacks;
            // The Cancel action is disabled here, and init also hides its button.
            getCancelAction().setEnabled(false);
            Object[] setupArgs = FieldLookup.noArgs();
            Method setup = FieldLookup.method(-1898972450686926116L, key);
            try {
                // Unlike the earlier lookups, this method is invoked on this instance, so it runs
                // with the fields already stored.
                setup.invoke(this, setupArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only tells the compiler the block ends
            // here.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * super.init runs first so the dialog's components exist before a listener is attached. The
     * target is an instance field of this. The listener is updateOkText, which receives a Boolean
     * each time it fires.
     */
    @Override
    protected void init() {
        try {
            // A constant local key; the derived keys in this method come from XOR with further
            // constants, as in the constructor.
            long key = 3929905681797L;
            long listenerKey = key ^ 0x5e4e978b76f3L;
            super.init();
            Object target = FieldLookup.field(-2894941862510273719L, key).get(this);
            // The first argument is a static field, and the method reference needs the explicit
            // Consumer cast because the argument list is typed as Object.
            Object[] args = FieldLookup.args(FieldLookup.field(-2892338132610430775L, key).get(null), listenerKey,
                    (Consumer<Boolean>) this::updateOkText);
            Method method = FieldLookup.method(-2891616680831446037L, key);
            try {
                method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Hiding the button runs after super.init, since the button only exists once the south
            // panel has been built.
            getButton(getCancelAction()).setVisible(false);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Passes an instance field and a derived key to a static call before super.show, so that call
     * finishes before the dialog appears.
     */
    @Override
    public void show() {
        try {
            long key = 120733837887351L;
            Object[] args = FieldLookup.args(FieldLookup.field(369447279721080030L, key).get(this), key ^ 0x71eb8d6d8f76L);
            Method method = FieldLookup.method(373012079999733050L, key);
            try {
                method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // For a modal DialogWrapper this blocks until the dialog is closed.
            super.show();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returning null drops the content pane's default border.
     */
    @Nullable
    @Override
    protected Border createContentPaneBorder() {
        return null;
    }

    /**
     * Cancel shares confirmAndClose with OK; only the derived key and the exit code (1 here)
     * differ. A declined confirmation therefore leaves the dialog open here too.
     */
    @Override
    public void doCancelAction() {
        long key = 15301779329439L;
        confirmAndClose(key ^ 0x40c1e844e4e2L, 1);
    }

    /**
     * Exit code 0 marks this as the OK path, the same code that onConfirm uses.
     */
    @Override
    protected void doOKAction() {
        long key = 138063913121944L;
        confirmAndClose(key ^ 0x30bad3248de5L, 0);
    }

    /**
     * Lets the superclass build its south panel, then empties it and refills it with two parts.
     * One is a StatusLabel built from connectionInfo and a derived key. The other is a horizontal
     * box holding the extra options component, a 20-pixel strut and the right-side buttons.
     * Left-side buttons reach the superclass but are not added back after removeAll.
     */
    @NotNull
    @Override
    protected JPanel createSouthPanel(@NotNull List<? extends JButton> leftSideButtons, @NotNull List<? extends JButton> rightSideButtons, boolean hasHelpToCouple) {
        long key = 132348316674823L;
        long componentKey = key ^ 0x7c681a9d3cceL;
        long labelKey = key ^ 0x245b0e3d1a61L;
        // Splits the 64-bit key into its top 16 bits, the next 16 bits and the low 32 bits. For
        // example, 0x0001_0002_00000003 gives 1, 2 and 3. createExtraComponent, notifyUser and
        // confirmAndClose split their keys the same way.
        int labelKeyHigh = (int) (labelKey >>> 48);
        int labelKeyMid = (int) (labelKey << 16 >>> 48);
        int labelKeyLow = (int) (labelKey << 32 >>> 32);
        // A non-null session key changes behavior here, in confirmAndClose and in updateOkText.
        String sessionKey = NotificationHelper.getSessionKey();
        JPanel southPanel = super.createSouthPanel(leftSideButtons, rightSideButtons, hasHelpToCouple);

        // The box starts with the options component and the strut, so the buttons always sit to
        // their right.
        JBBox handler = JBBox.createHorizontalBox();
        handler.add(createExtraComponent(componentKey));
        handler.add(Box.createHorizontalStrut(20));
        Iterator<? extends JButton> it = rightSideButtons.iterator();
        while (it.hasNext()) {
            handler.add(it.next());
            // With a session key only the first button goes into the box.
            if (sessionKey != null) {
                break;
            }
        }
        // removeAll discards every component the superclass added, so only the two added below
        // remain.
        southPanel.removeAll();
        // The char and short casts keep the low 16 bits of each part. A middle part above 32767
        // becomes a negative short, with its bits unchanged.
        southPanel.add(new StatusLabel((char) labelKeyHigh, this.connectionInfo, (short) labelKeyMid, labelKeyLow),
                decryptString(1100594790 - (char) -20644, 1100594790 - (char) -17311, (int) key));
        // The second argument of each add is a layout constraint taken from the decoded string
        // table.
        southPanel.add(handler, decryptString(1100594790 - (char) -20645, -1100594790 - -(char) -16841, (int) key));
        // The south panel gets the dialog's default border even though createContentPaneBorder
        // removes the content pane's border.
        southPanel.setBorder(createDefaultBorder());

        return southPanel;
    }

    /**
     * Passes three instance fields and a derived key to a static factory. Its result is cast to
     * JPanel, so a different component type would end in ClassCastException, rethrown unchecked.
     */
    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        try {
            long key = 77189052934559L;
            Object[] args = FieldLookup.args(FieldLookup.field(-6068217772454729901L, key).get(this),
                    FieldLookup.field(-6068422743738299850L, key).get(this),
                    FieldLookup.field(-6069870255188459908L, key).get(this), key ^ 0x1f8ebbce445bL);
            Method method = FieldLookup.method(-6069938237166928215L, key);
            try {
                return (JPanel) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the component shown left of the buttons. It fetches an action from an options field,
     * casts it to RememberAction and configures it with a Supplier of the confirm runnable. It
     * then turns the action into an OptionsComponent through a static factory and registers
     * notifyUser on that component. Each step needs the previous step's result, so the order is
     * fixed.
     */
    private JComponent createExtraComponent(long key) {
        try {
            long rememberKey = key ^ 0x18d737335fa1L;
            long configureKey = key ^ 0x3759e10b3566L;
            int configureKeyHigh = (int) (configureKey >>> 48);
            int configureKeyMid = (int) (configureKey << 16 >>> 48);
            int configureKeyLow = (int) (configureKey << 32 >>> 32);
            long componentKey = key ^ 0x3fdcb51ec65dL;
            long listenerKey = key ^ 0x79b295172b9aL;
            int listenerKeyHigh = (int) (listenerKey >>> 48);
            int listenerKeyMid = (int) (listenerKey << 16 >>> 48);
            int listenerKeyLow = (int) (listenerKey << 32 >>> 32);
            // options is read from an instance field, so it reflects this dialog's own settings
            // object.
            Object options = FieldLookup.field(-3053688953569748731L, key).get(this);
            Object[] rememberArgs = FieldLookup.args(rememberKey, FieldLookup.field(-3056922562278843495L, key).get(null));
            Method getRemember = FieldLookup.method(-3057752132037776051L, key);
            Object remember;
            try {
                remember = getRemember.invoke(options, rememberArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // A non-RememberAction result fails this cast with ClassCastException, which the outer
            // catch rethrows.
            RememberAction rememberAction = (RememberAction) remember;
            // The key parts travel as char, short and int, split the same way as in
            // createSouthPanel. The Supplier cast gives the method reference a target type inside
            // the Object argument list.
            Object[] configureArgs = FieldLookup.args(FieldLookup.field(-3056857527304039062L, key).get(null),
                    (char) configureKeyHigh, (short) configureKeyMid, (Supplier<Runnable>) this::getConfirmRunnable,
                    configureKeyLow);
            Method configure = FieldLookup.method(-3057346683654759133L, key);
            try {
                configure.invoke(rememberAction, configureArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] componentArgs = FieldLookup.args(rememberAction, componentKey);
            Method createComponent = FieldLookup.method(-3057273283903436835L, key);
            OptionsComponent component;
            try {
                component = (OptionsComponent) createComponent.invoke(null, componentArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The Runnable cast gives the method reference a target type, since the argument list
            // is typed as Object.
            Object[] listenerArgs = FieldLookup.args((char) listenerKeyHigh, (short) listenerKeyMid, listenerKeyLow,
                    (Runnable) this::notifyUser);
            Method addListener = FieldLookup.method(-3057210634263822280L, key);
            try {
                addListener.invoke(component, listenerArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The caller in createSouthPanel adds this returned component first in the button box.
            return component;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Gets a notifier from a static call, reads a static field as a kind and builds a message from
     * an instance field of this. It then calls the notifier with the kind, the message and the
     * three parts of a derived key. It runs whenever the options component fires the listener
     * registered in createExtraComponent.
     */
    private void notifyUser() {
        try {
            long key = 49947743006154L;
            long notifierKey = key ^ 0x5fe8ed92570dL;
            long messageKey = key ^ 0x2440c87d5f36L;
            long notifyKey = key ^ 0x7356a5ef0b34L;
            int notifyKeyHigh = (int) (notifyKey >>> 48);
            int notifyKeyMid = (int) (notifyKey << 16 >>> 48);
            int notifyKeyLow = (int) (notifyKey << 32 >>> 32);
            Object[] notifierArgs = FieldLookup.args(notifierKey);
            Method getNotifier = FieldLookup.method(-6033772327320912281L, key);
            Object notifier;
            try {
                notifier = getNotifier.invoke(null, notifierArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object kind = FieldLookup.field(-6033752467785332992L, key).get(null);
            Object[] messageArgs = FieldLookup.args(FieldLookup.field(-5792694235871206650L, key).get(this), messageKey);
            Method getMessage = FieldLookup.method(-5795537437031478744L, key);
            Object message;
            try {
                message = getMessage.invoke(null, messageArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The argument order interleaves the key parts with the kind and the message, and must
            // match the resolved method's parameter list.
            Object[] notifyArgs = FieldLookup.args((char) notifyKeyHigh, kind, message, (short) notifyKeyMid, notifyKeyLow);
            Method notify = FieldLookup.method(-5795446051071885984L, key);
            try {
                notify.invoke(notifier, notifyArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decides whether a stored option applies, asks for confirmation when it does not, applies the
     * option value when it does, runs a finishing call and closes with exitCode. Only a declined
     * confirmation, or a non-positive key after confirmation, skips the apply step; the first
     * leaves the dialog open and the second closes it at once.
     */
    private void confirmAndClose(long key, int exitCode) {
        try {
            long optionKey = key ^ 0x51cac2937d15L;
            long confirmKey = key ^ 0x530951e10bf2L;
            int confirmKeyHigh = (int) (confirmKey >>> 48);
            int confirmKeyMid = (int) (confirmKey << 16 >>> 48);
            int confirmKeyLow = (int) (confirmKey << 32 >>> 32);
            long checkKey = key ^ 0x1f980bc590a8L;
            long applyKey = key ^ 0x18fa971cc26L;
            long fallbackKey = key ^ 0x51e77eb6022cL;
            long finishKey = key ^ 0x36c8c895333aL;
            // The session key is read fresh on each call rather than cached, so the path depends
            // on its value at the moment of closing.
            String sessionKey = NotificationHelper.getSessionKey();
            // With a session key, applyOption starts true, which skips both the option read and
            // the confirmation below.
            boolean applyOption = sessionKey != null;
            if (!applyOption) {
                // Without a session key, the options object is asked a boolean using a static
                // selector field; true skips the confirmation.
                Object options = FieldLookup.field(-636319202045527119L, key).get(this);
                Object[] optionArgs = FieldLookup.args(optionKey, FieldLookup.field(-638359465656424399L, key).get(null));
                Method getOption = FieldLookup.method(-638130439603499015L, key);
                try {
                    applyOption = (Boolean) getOption.invoke(options, optionArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            if (!applyOption) {
                // The confirmation gets the presenter and the root pane as its parent, plus the
                // three key parts.
                Object[] confirmArgs = FieldLookup.args((char) confirmKeyHigh, (short) confirmKeyMid, presenter,
                        getRootPane(), confirmKeyLow);
                Method confirm = FieldLookup.method(-638197958986648412L, key);
                boolean confirmed;
                try {
                    confirmed = (Boolean) confirm.invoke(null, confirmArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // A declined confirmation returns without closing, so the dialog stays open and
                // nothing is applied or finished.
                if (!confirmed) {
                    return;
                }
                // On this path sessionKey is always null, because this branch runs only when no
                // session key was found. The fallback call receives that null, and the dialog
                // closes without the apply or finish calls.
                if (key <= 0L) {
                    Object[] fallbackArgs = FieldLookup.args(presenter, sessionKey, fallbackKey);
                    Method fallback = FieldLookup.method(-638245201349168186L, key);
                    try {
                        fallback.invoke(null, fallbackArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    close(exitCode);
                    return;
                }
                // The presenter's answer overwrites applyOption, so a true result falls through to
                // the apply block below.
                Object[] checkArgs = FieldLookup.args(checkKey);
                Method check = FieldLookup.method(-636474354837328759L, key);
                try {
                    applyOption = (Boolean) check.invoke(presenter, checkArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // When the presenter says no, the fallback gets the same static field that the
                // apply block uses as its kind, instead of sessionKey.
                if (!applyOption) {
                    Object[] fallbackArgs = FieldLookup.args(presenter,
                            FieldLookup.field(-795819509831852105L, key).get(null), fallbackKey);
                    Method fallback = FieldLookup.method(-638245201349168186L, key);
                    try {
                        fallback.invoke(null, fallbackArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
            }
            // Reached with applyOption true from the session-key case, the stored option or the
            // presenter check. It reads the value with a second static selector through the same
            // options method used above, then passes it to a static apply call.
            if (applyOption) {
                Object kind = FieldLookup.field(-795819509831852105L, key).get(null);
                Object options = FieldLookup.field(-636319202045527119L, key).get(this);
                Object[] valueArgs = FieldLookup.args(optionKey, FieldLookup.field(-637452278153363965L, key).get(null));
                Method getOption = FieldLookup.method(-638130439603499015L, key);
                Object value;
                try {
                    value = getOption.invoke(options, valueArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // The OptionValue cast fails with ClassCastException if the options object returns
                // another type.
                Object[] applyArgs = FieldLookup.args(presenter, kind, applyKey, (OptionValue) value);
                Method apply = FieldLookup.method(-637939032913647738L, key);
                try {
                    apply.invoke(null, applyArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            // Runs on every path not cut short by a declined confirmation or the non-positive-key
            // branch, whether or not the option was applied.
            Object[] finishArgs = FieldLookup.args(finishKey, presenter);
            Method finish = FieldLookup.method(-637826697610010485L, key);
            try {
                finish.invoke(null, finishArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Afterwards getExitCode reports 0 for OK or the confirm runnable, and 1 for Cancel.
            close(exitCode);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Handed to the remember action as a Supplier in createExtraComponent; each returned runnable
     * calls onConfirm.
     */
    private Runnable getConfirmRunnable() {
        return this::onConfirm;
    }

    /**
     * Takes the same path as OK with exit code 0, but with its own derived key.
     */
    private void onConfirm() {
        long key = 11648438937734L;
        confirmAndClose(key ^ 0x47b34c4b5dfbL, 0);
    }

    /**
     * Listener registered in init that sets the OK button text. A true flag picks a fixed text
     * from the string table. Otherwise the text comes from the presenter, whose check is consulted
     * only when there is no session key. For example, with no session key, a false flag and a
     * presenter check returning true, the fixed text is used.
     */
    private void updateOkText(Boolean mayAllowAlways) {
        try {
            long key = 128714483337879L;
            long checkKey = key ^ 0x27a3f790ef42L;
            long textKey = key ^ 0x38a4ede17736L;
            long presenterTextKey = key ^ 0x5590873c4852L;
            String sessionKey = NotificationHelper.getSessionKey();
            // Unboxing means a null argument raises NullPointerException, rethrown unchecked.
            boolean allowAlways = mayAllowAlways;
            // With a session key and a false flag, the presenter check is skipped, so the
            // presenter-supplied text is always chosen.
            if (sessionKey == null && !allowAlways) {
                Object[] checkArgs = FieldLookup.args(checkKey);
                Method check = FieldLookup.method(-8592602240360705181L, key);
                try {
                    allowAlways = (Boolean) check.invoke(presenter, checkArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            String text;
            // The fixed text is looked up with an empty format-argument array, like the title in
            // the constructor.
            if (allowAlways) {
                Object[] textArgs = FieldLookup.args(decryptString(1391570190 - 15986, 1391570190 - (char) -29586,
                        (int) key), textKey, new Object[0]);
                Method message = FieldLookup.method(-8372723429172120657L, key);
                try {
                    text = (String) message.invoke(null, textArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            } else {
                // Text supplied by a static call on the presenter.
                Object[] textArgs = FieldLookup.args(presenter, presenterTextKey);
                Method presenterText = FieldLookup.method(-8592847815507743203L, key);
                try {
                    text = (String) presenterText.invoke(null, textArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            // Applied in place on each call, so the latest listener notification decides the
            // label.
            setOKButtonText(text);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Set once in the constructor before the setup call; createSouthPanel passes it to the
     * StatusLabel.
     */
    private final ConnectionInfo connectionInfo;
    /**
     * Used by the confirmation, fallback, apply and finish calls in confirmAndClose, and by
     * updateOkText.
     */
    private final Presenter presenter;
    /**
     * When the short constructor is used, this is built from the presenter and a derived key.
     */
    private final Callbacks callbacks;

    /**
     * Thirteen entries filled by the static initializer and read by decryptString.
     */
    private static final String[] ENCRYPTED_STRINGS;
    /**
     * Same size as the table; each slot stays null until decryptString first decodes that index.
     */
    private static final String[] DECRYPTED_STRINGS;

    // Unpacks the encoded string table: two packed blocks of length-prefixed parts, each part xor-masked.
    static {
        // Holds up to 13 parts across both blocks; more parts would overflow this array.
        String[] strings = new String[13];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first part; each later part's length is the char that precedes it in the
        // packed string.
        char partLength = '!';
        // Starts at -1 because the offset is incremented before each read, which also steps past
        // the length char in front of every later part.
        int offset = -1;
        int partKey = 7;
        boolean lastBlock = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int position = 0;
            // The do-while touches position 0 before testing the length, so a part must have at
            // least one char.
            do {
                int mask;
                // The mask cycles with period 7 over positions. For example, position 9 gives 9 %
                // 7 = 2 and mask 59, so with partKey 7 that char is XORed with 7 ^ 59 = 60.
                switch (position % 7) {
                    case 0: mask = 30; break;
                    case 1: mask = 3; break;
                    case 2: mask = 59; break;
                    case 3: mask = 80; break;
                    case 4: mask = 24; break;
                    case 5: mask = 61; break;
                    default: mask = 16; break;
                }
                chars[position] = (char) (chars[position] ^ (partKey ^ mask));
                position++;
            } while (position < chars.length);
            // Stores the parts in order, so table indexes follow the order of the parts in the two
            // blocks.
            strings[count++] = new String(chars).intern();
            // offset now points at the next part's length char; if it lies inside the packed
            // string, that char becomes the new partLength.
            if ((offset += partLength) < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            // After the first block runs out, the loop restarts on the second block with partKey
            // 112 and a first length of 16; when that block runs out too, lastBlock ends the loop.
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            partLength = '\u0010';
            offset = -1;
            partKey = 112;
            lastBlock = true;
        }
        // The decode cache is allocated at the same size as the table and starts empty.
        ENCRYPTED_STRINGS = strings;
        DECRYPTED_STRINGS = new String[13];
    }

    /**
     * Returns the decoded string at a table index, decoding only on the first request and serving
     * the cache after that. The index comes from length ^ bsl ^ a constant, masked to 16 bits, and
     * must land in 0..12 or the array access throws. Callers pass their method's key cast to int
     * as bsl, so each call site's constants and key must match one entry.
     */
    private static String decryptString(int length, int seed, int bsl) {
        int index = (length ^ bsl ^ 0xffffe40f) & 0xffff;
        if (DECRYPTED_STRINGS[index] == null) {
            // Decoding works on a copy of the table entry, so the table itself is never changed.
            char[] str = ENCRYPTED_STRINGS[index].toCharArray();
            int headerKey;
            // The low byte of the first char selects headerKey; & 255 limits it to 0..255, so the
            // default branch is reached only for 255.
            switch (str[0] & 255) {
                case 0: headerKey = 194; break;
                case 1: headerKey = 43; break;
                case 2: headerKey = 219; break;
                case 3: headerKey = 221; break;
                case 4: headerKey = 160; break;
                case 5: headerKey = 60; break;
                case 6: headerKey = 125; break;
                case 7: headerKey = 0; break;
                case 8: headerKey = 241; break;
                case 9: headerKey = 138; break;
                case 10: headerKey = 154; break;
                case 11: headerKey = 115; break;
                case 12: headerKey = 223; break;
                case 13: headerKey = 182; break;
                case 14: headerKey = 186; break;
                case 15: headerKey = 245; break;
                case 16: headerKey = 178; break;
                case 17: headerKey = 49; break;
                case 18: headerKey = 82; break;
                case 19: headerKey = 166; break;
                case 20: headerKey = 248; break;
                case 21: headerKey = 180; break;
                case 22: headerKey = 5; break;
                case 23: headerKey = 93; break;
                case 24: headerKey = 156; break;
                case 25: headerKey = 46; break;
                case 26: headerKey = 97; break;
                case 27: headerKey = 89; break;
                case 28: headerKey = 106; break;
                case 29: headerKey = 202; break;
                case 30: headerKey = 10; break;
                case 31: headerKey = 158; break;
                case 32: headerKey = 42; break;
                case 33: headerKey = 192; break;
                case 34: headerKey = 75; break;
                case 35: headerKey = 111; break;
                case 36: headerKey = 69; break;
                case 37: headerKey = 209; break;
                case 38: headerKey = 114; break;
                case 39: headerKey = 131; break;
                case 40: headerKey = 210; break;
                case 41: headerKey = 21; break;
                case 42: headerKey = 169; break;
                case 43: headerKey = 14; break;
                case 44: headerKey = 25; break;
                case 45: headerKey = 239; break;
                case 46: headerKey = 193; break;
                case 47: headerKey = 232; break;
                case 48: headerKey = 33; break;
                case 49: headerKey = 214; break;
                case 50: headerKey = 157; break;
                case 51: headerKey = 81; break;
                case 52: headerKey = 88; break;
                case 53: headerKey = 31; break;
                case 54: headerKey = 243; break;
                case 55: headerKey = 99; break;
                case 56: headerKey = 244; break;
                case 57: headerKey = 91; break;
                case 58: headerKey = 55; break;
                case 59: headerKey = 57; break;
                case 60: headerKey = 212; break;
                case 61: headerKey = 20; break;
                case 62: headerKey = 149; break;
                case 63: headerKey = 110; break;
                case 64: headerKey = 66; break;
                case 65: headerKey = 188; break;
                case 66: headerKey = 103; break;
                case 67: headerKey = 92; break;
                case 68: headerKey = 211; break;
                case 69: headerKey = 144; break;
                case 70: headerKey = 205; break;
                case 71: headerKey = 175; break;
                case 72: headerKey = 67; break;
                case 73: headerKey = 255; break;
                case 74: headerKey = 56; break;
                case 75: headerKey = 165; break;
                case 76: headerKey = 197; break;
                case 77: headerKey = 167; break;
                case 78: headerKey = 47; break;
                case 79: headerKey = 95; break;
                case 80: headerKey = 7; break;
                case 81: headerKey = 124; break;
                case 82: headerKey = 224; break;
                case 83: headerKey = 181; break;
                case 84: headerKey = 185; break;
                case 85: headerKey = 18; break;
                case 86: headerKey = 34; break;
                case 87: headerKey = 126; break;
                case 88: headerKey = 213; break;
                case 89: headerKey = 196; break;
                case 90: headerKey = 227; break;
                case 91: headerKey = 58; break;
                case 92: headerKey = 123; break;
                case 93: headerKey = 105; break;
                case 94: headerKey = 198; break;
                case 95: headerKey = 162; break;
                case 96: headerKey = 78; break;
                case 97: headerKey = 199; break;
                case 98: headerKey = 179; break;
                case 99: headerKey = 53; break;
                case 100: headerKey = 8; break;
                case 101: headerKey = 177; break;
                case 102: headerKey = 23; break;
                case 103: headerKey = 51; break;
                case 104: headerKey = 117; break;
                case 105: headerKey = 174; break;
                case 106: headerKey = 72; break;
                case 107: headerKey = 64; break;
                case 108: headerKey = 143; break;
                case 109: headerKey = 113; break;
                case 110: headerKey = 40; break;
                case 111: headerKey = 200; break;
                case 112: headerKey = 250; break;
                case 113: headerKey = 73; break;
                case 114: headerKey = 218; break;
                case 115: headerKey = 101; break;
                case 116: headerKey = 145; break;
                case 117: headerKey = 2; break;
                case 118: headerKey = 226; break;
                case 119: headerKey = 121; break;
                case 120: headerKey = 173; break;
                case 121: headerKey = 74; break;
                case 122: headerKey = 130; break;
                case 123: headerKey = 146; break;
                case 124: headerKey = 170; break;
                case 125: headerKey = 16; break;
                case 126: headerKey = 61; break;
                case 127: headerKey = 48; break;
                case 128: headerKey = 76; break;
                case 129: headerKey = 139; break;
                case 130: headerKey = 215; break;
                case 131: headerKey = 1; break;
                case 132: headerKey = 207; break;
                case 133: headerKey = 80; break;
                case 134: headerKey = 203; break;
                case 135: headerKey = 135; break;
                case 136: headerKey = 24; break;
                case 137: headerKey = 153; break;
                case 138: headerKey = 62; break;
                case 139: headerKey = 183; break;
                case 140: headerKey = 27; break;
                case 141: headerKey = 234; break;
                case 142: headerKey = 84; break;
                case 143: headerKey = 148; break;
                case 144: headerKey = 176; break;
                case 145: headerKey = 222; break;
                case 146: headerKey = 119; break;
                case 147: headerKey = 191; break;
                case 148: headerKey = 230; break;
                case 149: headerKey = 129; break;
                case 150: headerKey = 242; break;
                case 151: headerKey = 41; break;
                case 152: headerKey = 161; break;
                case 153: headerKey = 249; break;
                case 154: headerKey = 147; break;
                case 155: headerKey = 44; break;
                case 156: headerKey = 37; break;
                case 157: headerKey = 201; break;
                case 158: headerKey = 208; break;
                case 159: headerKey = 87; break;
                case 160: headerKey = 204; break;
                case 161: headerKey = 132; break;
                case 162: headerKey = 116; break;
                case 163: headerKey = 11; break;
                case 164: headerKey = 240; break;
                case 165: headerKey = 29; break;
                case 166: headerKey = 217; break;
                case 167: headerKey = 140; break;
                case 168: headerKey = 85; break;
                case 169: headerKey = 90; break;
                case 170: headerKey = 163; break;
                case 171: headerKey = 128; break;
                case 172: headerKey = 120; break;
                case 173: headerKey = 4; break;
                case 174: headerKey = 68; break;
                case 175: headerKey = 251; break;
                case 176: headerKey = 122; break;
                case 177: headerKey = 35; break;
                case 178: headerKey = 79; break;
                case 179: headerKey = 96; break;
                case 180: headerKey = 19; break;
                case 181: headerKey = 12; break;
                case 182: headerKey = 50; break;
                case 183: headerKey = 22; break;
                case 184: headerKey = 254; break;
                case 185: headerKey = 168; break;
                case 186: headerKey = 28; break;
                case 187: headerKey = 220; break;
                case 188: headerKey = 52; break;
                case 189: headerKey = 190; break;
                case 190: headerKey = 54; break;
                case 191: headerKey = 70; break;
                case 192: headerKey = 136; break;
                case 193: headerKey = 184; break;
                case 194: headerKey = 107; break;
                case 195: headerKey = 187; break;
                case 196: headerKey = 236; break;
                case 197: headerKey = 17; break;
                case 198: headerKey = 112; break;
                case 199: headerKey = 229; break;
                case 200: headerKey = 94; break;
                case 201: headerKey = 38; break;
                case 202: headerKey = 133; break;
                case 203: headerKey = 228; break;
                case 204: headerKey = 150; break;
                case 205: headerKey = 235; break;
                case 206: headerKey = 247; break;
                case 207: headerKey = 134; break;
                case 208: headerKey = 127; break;
                case 209: headerKey = 237; break;
                case 210: headerKey = 159; break;
                case 211: headerKey = 216; break;
                case 212: headerKey = 13; break;
                case 213: headerKey = 151; break;
                case 214: headerKey = 171; break;
                case 215: headerKey = 189; break;
                case 216: headerKey = 26; break;
                case 217: headerKey = 32; break;
                case 218: headerKey = 15; break;
                case 219: headerKey = 252; break;
                case 220: headerKey = 104; break;
                case 221: headerKey = 77; break;
                case 222: headerKey = 63; break;
                case 223: headerKey = 246; break;
                case 224: headerKey = 6; break;
                case 225: headerKey = 65; break;
                case 226: headerKey = 30; break;
                case 227: headerKey = 206; break;
                case 228: headerKey = 172; break;
                case 229: headerKey = 100; break;
                case 230: headerKey = 141; break;
                case 231: headerKey = 109; break;
                case 232: headerKey = 108; break;
                case 233: headerKey = 39; break;
                case 234: headerKey = 71; break;
                case 235: headerKey = 142; break;
                case 236: headerKey = 102; break;
                case 237: headerKey = 231; break;
                case 238: headerKey = 238; break;
                case 239: headerKey = 137; break;
                case 240: headerKey = 45; break;
                case 241: headerKey = 225; break;
                case 242: headerKey = 36; break;
                case 243: headerKey = 233; break;
                case 244: headerKey = 3; break;
                case 245: headerKey = 164; break;
                case 246: headerKey = 83; break;
                case 247: headerKey = 98; break;
                case 248: headerKey = 195; break;
                case 249: headerKey = 152; break;
                case 250: headerKey = 253; break;
                case 251: headerKey = 86; break;
                case 252: headerKey = 155; break;
                case 253: headerKey = 9; break;
                case 254: headerKey = 118; break;
                default: headerKey = 59; break;
            }

            // keya and keyb come from the low and second bytes of seed ^ bsl, each reduced by
            // headerKey modulo 256. For example, a low byte of 10 with headerKey 43 gives 10 - 43
            // + 256 = 223.
            int mixed = seed ^ bsl;
            int keya = (mixed & 255) - headerKey;
            if (keya < 0) keya += 256;
            int keyb = ((mixed & 0xffff) >>> 8) - headerKey;
            if (keyb < 0) keyb += 256;

            // Even positions use keya and odd ones use keyb, starting at position 0.
            for (int i = 0; i < str.length; ++i) {
                if (i % 2 == 0) {
                    str[i] = (char) (str[i] ^ keya);
                    // After each XOR, the key is rotated right by 3 within 8 bits and mixed with
                    // the decoded char, so every char depends on all earlier chars of the same
                    // parity.
                    keya = ((keya >>> 3 | keya << 5) ^ str[i]) & 255;
                } else {
                    str[i] = (char) (str[i] ^ keyb);
                    keyb = ((keyb >>> 3 | keyb << 5) ^ str[i]) & 255;
                }
            }

            // Interning makes repeated decodes of one index yield the same String instance.
            DECRYPTED_STRINGS[index] = new String(str).intern();
        }

        // Later calls with the same index skip decoding and return this cached value.
        return DECRYPTED_STRINGS[index];
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so no check runs and the original throwable is
        // thrown as is. Since call sites infer T as RuntimeException, checked exceptions pass the
        // compiler.
        throw (T) thrown;
    }
}
