/*
 * Builds a Swing panel where the user enters a URL and drives an InviteSession: a label and text
 * field on top, then a component, a separator and another component, all wrapped in a
 * LoadingDecorator that can overlay a busy indicator. The constructor creates the widgets, lays
 * them out with GroupLayout and passes two callbacks to the session. Those callbacks copy event
 * text and boolean state into this panel, then call update methods that set the loading overlay
 * and button enablement. Much of the method and field access goes through Reflection.method and
 * Reflection.field, each resolved from a numeric id plus a long key that callers derive by XOR
 * from the key they receive. Display texts come from decrypt, which lazily decodes entries of the
 * table built by the static initializer.
 */
package com.intellij.ide.sharing.ui;

import com.intellij.ide.sharing.ComponentRegistry;
import com.intellij.ide.dialogs.CardOwner;
import com.intellij.ide.dialogs.InviteSettings;
import com.intellij.ide.about.dialog.CardEvent;
import com.intellij.ide.about.dialog.InviteSession;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.LoadingDecorator;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.StatusText;
import com.jetbrains.codeWithMe.model.Reflection;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel for one InviteSession, passed to the StringTable base class along with three pieces of the
 * constructor key. Its own private fields are read and written mostly by reflective lookup rather
 * than by name.
 */
class InvitePanel extends StringTable<InviteSession> {

  private final @NotNull InviteSettings settings = new InviteSettings();
  private final @NotNull JButton connectButton;
  /**
   * Nullable, unlike the other buttons, because it holds whatever the cancel factory call returns;
   * the enablement code checks a button field for null before touching it.
   */
  private final @Nullable JButton cancelButton;
  private final @NotNull JButton copyButton;
  private final @NotNull JButton stopButton;
  private final @NotNull JBTextField urlField;
  private final @NotNull JButton helpButton;

  /**
   * Owns the busy overlay for the inner panel; its component, not the panel itself, is the child
   * added to this container.
   */
  private final @NotNull LoadingDecorator loadingDecorator;
  /**
   * The boolean flags below are not named directly in the shown methods; they are read and set
   * through Reflection.field ids, so renaming or reordering them affects those lookups.
   */
  private boolean pendingStart;
  private boolean hasValidUrl;
  private boolean isRunning;
  private boolean sessionActive;
  private boolean userEdited;
  private boolean cancelRequested;
  private boolean loadingShown;

  /**
   * Filled once by the static initializer with 16 encoded entries; decrypt reads an entry from
   * here by slot.
   */
  private static final String[] encryptedStrings;
  /**
   * Lazy cache with one slot per table entry: decrypt fills a slot on first request and returns
   * the cached interned string afterwards.
   */
  private static final String[] decryptedStrings;

  static {
    // The table has room for 16 entries; each decoded chunk is appended at count.
    String[] table = new String[16];
    int count = 0;
    String data = "";
    int dataLength = ""
        .length();
    char chunkLength = '\u0018';
    int offset = -1;
    outer:
    while (true) {
      // Chunks from the first data string are decoded with seed 33; after that string runs out,
      // the second data string is decoded with seed 1.
      int seed = 33;
      offset++;
      String chunk = data.substring(offset, offset + chunkLength);
      // pass starts at -1 so the first data string goes through the default branch below, which
      // restarts the outer loop for every chunk; once the second string is loaded, pass becomes 0
      // and chunks go through case 0.
      int pass = -1;
      while (true) {
        int mode = pass;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int position = 0;
        int limit = charCount;
        char[] buffer = chars;
        int mask = seed;
        int decoding;
        // A chunk of zero or one char skips the XOR loop and is stored as is.
        if (charCount <= 1) {
          decoding = 0;
        }
        else {
          decoding = 1;
        }
        while (true) {
          if (decoding != 0) {
            // Once every char of the chunk has been processed, the buffer is interned and stored,
            // and the switch decides whether to read another chunk or finish.
            if (limit <= position) {
              String value = new String(buffer).intern();
              switch (mode) {
                case 0:
                  table[count++] = value;
                  // offset is moved past the chunk; if data remains, the char at the new offset is
                  // the next chunk's length, and the following offset++ skips that length char.
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    break;
                  }
                  // Only case 0 publishes the table, so both data strings must be consumed before
                  // the static fields are assigned.
                  encryptedStrings = table;
                  decryptedStrings = new String[16];
                  break outer;
                default:
                  table[count++] = value;
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    continue outer;
                  }
                  // After the first data string is used up, the reader switches to the second one,
                  // resets offset to -1 and continues below with seed 1 and pass 0.
                  data = "";
                  dataLength = ""
                      .length();
                  chunkLength = '\u0018';
                  offset = -1;
                  break;
              }
              seed = 1;
              offset++;
              chunk = data.substring(offset, offset + chunkLength);
              pass = 0;
              break;
            }
            decoding = 0;
            continue;
          }
          // One char is transformed per loop pass; control then returns to the length check so
          // position and limit decide when the chunk is complete.
          int currentMask = mask;
          char[] target = buffer;
          int index = position;
          while (true) {
            char original = target[index];
            int salt;
            // The salt cycles with position mod 7, so the same seed yields seven different XOR
            // masks. For example, position 8 gives 8 % 7 = 1, salt 116, and with seed 33 the mask
            // is 33 ^ 116 = 85.
            switch (position % 7) {
              case 0:
                salt = 58;
                break;
              case 1:
                salt = 116;
                break;
              case 2:
                salt = 85;
                break;
              case 3:
                salt = 73;
                break;
              case 4:
                salt = 82;
                break;
              case 5:
                salt = 52;
                break;
              default:
                salt = 35;
                break;
            }
            // XOR is its own inverse, so applying the same seed and salt again would restore the
            // stored char.
            target[index] = (char)(original ^ (currentMask ^ salt));
            position++;
            if (mask != 0) {
              decoding = 1;
              break;
            }
            currentMask = mask;
            target = buffer;
            index = mask;
          }
        }
      }
    }
  }

  /**
   * The single long key is the source of all other keys: it is split for the superclass and XORed
   * with fixed constants to obtain a separate key for each reflective call below.
   */
  InvitePanel(@NotNull CardOwner owner, @NotNull InviteSession session, @NotNull long key, @NotNull Disposable parent) {
    // key is XORed with a constant and cut into three parts: bits 63..48 as a char, bits 47..32 as
    // a short and bits 31..0 as an int. For an XOR result of 0x0001_0002_0000_0003 the parts are
    // 1, 2 and 3.
    super((char)(int)((key ^ 0x1d6cbefb4b98L) >>> 48), session, (short)(int)((key ^ 0x1d6cbefb4b98L) << 16 >>> 48),
          (int)((key ^ 0x1d6cbefb4b98L) << 32 >>> 32));
    // Each derived key is passed along with one specific call below; using a key with the wrong
    // call changes what that call receives.
    long panelKey = key ^ 0x4fbcfdfbdf30L;
    long messageKey = key ^ 0x31d01c97fb85L;
    long fieldKey = key ^ 0x85a3cbde26dL;
    long connectKey = key ^ 0x1dc8b3f41eafL;
    long cancelKey = key ^ 0x2cc97c8a1394L;
    long buttonKey = key ^ 0x3557a7fbeb1aL;
    long helpKey = key ^ 0x11aaacc8a935L;
    long componentKey = key ^ 0x7298b4a4aacdL;
    long listenerKey = key ^ 0x2d994e662777L;
    long settingsKey = key ^ 0x21b9cb52a552L;
    long stateListenerKey = key ^ 0x53a111bab221L;
    // Checked at the end of the constructor together with the sign of key.
    String[] strings = StringTable.getStrings();
    try {
      // Pattern used throughout: Reflection.args packs the arguments, Reflection.method resolves a
      // Method from an id and key, and invoke with a null target calls a static method. Here a
      // JBPanel is produced, given a GridBagLayout argument.
      Object[] args = Reflection.args(new GridBagLayout(), panelKey);
      Method method = Reflection.method(335373207386636261L, key);
      JBPanel panel;
      try {
        panel = (JBPanel)method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        // Unwrapping InvocationTargetException rethrows the exception raised inside the invoked
        // method instead of the reflection wrapper; the outer catch then rethrows it unchecked.
        throw e.getTargetException();
      }
      // A 1x1 GridLayout makes the single child, the decorator component, fill the whole panel.
      setLayout(new GridLayout(1, 1));
      // The decorator wraps the inner panel, is tied to the parent Disposable's lifetime and waits
      // 300 ms before showing its indicator.
      loadingDecorator = new LoadingDecorator(panel, parent, 300);
      // The decorator is read back through a reflective field lookup and then given its loading
      // text.
      LoadingDecorator decorator = (LoadingDecorator)Reflection.field(427838456029170513L, key).get(this);
      // Every display text in this constructor is obtained the same way: decrypt yields a table
      // entry, and a static method resolved from the same id turns it, together with messageKey,
      // into the string to show.
      args = Reflection.args(decrypt(-1551344520 - 26937, 1551344520 + (char)-26182, (int)key), messageKey, new Object[0]);
      method = Reflection.method(539610698094509852L, key);
      String loadingText;
      try {
        loadingText = (String)method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      decorator.setLoadingText(loadingText);
      // Adding the decorator's component rather than panel lets the loading overlay cover the
      // panel's contents.
      add(((LoadingDecorator)Reflection.field(427838456029170513L, key).get(this)).getComponent());
      // The GroupLayout belongs to the inner panel; both axis groups are installed empty here and
      // filled once all components exist.
      GroupLayout layout = new GroupLayout(panel);
      panel.setLayout(layout);
      GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();
      GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
      layout.setHorizontalGroup(horizontalGroup);
      layout.setVerticalGroup(verticalGroup);
      args = Reflection.args(decrypt(-1551344520 - 26938, 1551344520 + (char)-31983, (int)key), messageKey, new Object[0]);
      method = Reflection.method(539610698094509852L, key);
      String labelText;
      try {
        labelText = (String)method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      JLabel label = new JLabel(labelText);
      // The field is sized for 30 columns; later code reaches it through a reflective field
      // lookup.
      urlField = new JBTextField(30);
      // The text field read back from this panel is passed with fieldKey to a static helper before
      // its placeholder and label are set.
      args = Reflection.args(fieldKey, Reflection.field(427732582388453026L, key).get(this));
      method = Reflection.method(333841959847396751L, key);
      try {
        method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The StatusText empty text appears inside the field while it contains no text.
      StatusText emptyText = ((JBTextField)Reflection.field(427732582388453026L, key).get(this)).getEmptyText();
      args = Reflection.args(decrypt(-1551344520 - 26939, -1551344520 - 28140, (int)key), messageKey, new Object[0]);
      method = Reflection.method(539610698094509852L, key);
      String emptyTextValue;
      try {
        emptyTextValue = (String)method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      emptyText.setText(emptyTextValue);
      // Associates the label with the text field, so the label's mnemonic focuses the field.
      label.setLabelFor((JBTextField)Reflection.field(427732582388453026L, key).get(this));
      args = Reflection.args(decrypt(-1551344520 - 26940, -1551344520 - 28315, (int)key), messageKey, new Object[0]);
      method = Reflection.method(539610698094509852L, key);
      Object connectText;
      try {
        connectText = method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The session is passed to a static method before the connect button is created; any return
      // value is ignored.
      args = Reflection.args(session);
      method = Reflection.method(314928188909591566L, key);
      try {
        method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The connect button is built by an instance factory from its text and a Runnable that calls
      // session.performAction() when the button is used.
      args = Reflection.args(connectKey, connectText, (Runnable)() -> session.performAction());
      method = Reflection.method(356135138218061203L, key);
      JButton createdConnectButton;
      try {
        createdConnectButton = (JButton)method.invoke(this, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      this.connectButton = createdConnectButton;
      ((JButton)Reflection.field(425662557884246540L, key).get(this)).setEnabled(false);
      // The cancel button factory gets only cancelKey; its result may be null, which is why the
      // field is declared nullable.
      args = Reflection.args(cancelKey);
      method = Reflection.method(354574033238128468L, key);
      JButton createdCancelButton;
      try {
        createdCancelButton = (JButton)method.invoke(this, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      this.cancelButton = createdCancelButton;
      args = Reflection.args(decrypt(-1551344520 - 26941, 1551344520 + 26471, (int)key), messageKey, new Object[0]);
      method = Reflection.method(539610698094509852L, key);
      Object copyText;
      try {
        copyText = method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The copy and stop buttons come from the same instance factory, each with its own text and
      // the shared buttonKey.
      args = Reflection.args(copyText, buttonKey);
      method = Reflection.method(356193602058633236L, key);
      JButton createdCopyButton;
      try {
        createdCopyButton = (JButton)method.invoke(this, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      copyButton = createdCopyButton;
      args = Reflection.args(decrypt(-1551344520 - 26942, -1551344520 + -(char)-16146, (int)key), messageKey, new Object[0]);
      method = Reflection.method(539610698094509852L, key);
      Object stopText;
      try {
        stopText = method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      args = Reflection.args(stopText, buttonKey);
      method = Reflection.method(356193602058633236L, key);
      JButton createdStopButton;
      try {
        createdStopButton = (JButton)method.invoke(this, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      stopButton = createdStopButton;
      ((JButton)Reflection.field(425598260934603278L, key).get(this)).setEnabled(false);
      // The help button is produced by a static factory that receives only helpKey.
      args = Reflection.args(helpKey);
      method = Reflection.method(425832465382560697L, key);
      JButton createdHelpButton;
      try {
        createdHelpButton = (JButton)method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      helpButton = createdHelpButton;
      // Two components are produced by the same static factory with an empty component array; they
      // sit above and below the separator.
      args = Reflection.args(componentKey, new JComponent[]{});
      method = Reflection.method(356931367258068575L, key);
      JComponent topComponent;
      try {
        topComponent = (JComponent)method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Orientation 0 is SwingConstants.HORIZONTAL; the separator color is taken from the current
      // UI theme.
      JSeparator separator = new JSeparator(0);
      separator.setForeground(JBUI.CurrentTheme.LicenseDialog.LicenseServer.getSeparatorColor());
      args = Reflection.args(componentKey, new JComponent[]{});
      method = Reflection.method(356931367258068575L, key);
      JComponent bottomComponent;
      try {
        bottomComponent = (JComponent)method.invoke(null, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      try {
        // Horizontally: the label, a 4 px scaled gap, then one leading-aligned column holding the
        // text field, the top component, the separator and the bottom component, so everything
        // below lines up with the field's left edge.
        horizontalGroup.addComponent(label).addGap(JBUI.scale(4))
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                      .addComponent((JBTextField)Reflection.field(427732582388453026L, key).get(this))
                      .addComponent(topComponent).addComponent(separator).addComponent(bottomComponent));
        // Vertically: label and field share one baseline-aligned row, followed by the top
        // component, separator and bottom component, each after an 8 px scaled gap; PREFERRED_SIZE
        // as the maximum keeps rows from stretching.
        verticalGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                 .addComponent(label, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addComponent((JBTextField)Reflection.field(427732582388453026L, key).get(this),
                                               GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addGap(JBUI.scale(8))
          .addComponent(topComponent, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(JBUI.scale(8))
          .addComponent(separator, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(JBUI.scale(8))
          .addComponent(bottomComponent, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        // Axis 0 is SwingConstants.HORIZONTAL, so the top component, separator and bottom
        // component all get the same width.
        layout.linkSize(0, new Component[]{topComponent, separator, bottomComponent});
        // An instance method receives listenerKey and the text field before the document listener
        // and the button handlers are attached.
        args = Reflection.args(listenerKey, Reflection.field(427732582388453026L, key).get(this));
        method = Reflection.method(356025808799899245L, key);
        try {
          method.invoke(this, args);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        ((JBTextField)Reflection.field(427732582388453026L, key).get(this)).getDocument()
          .addDocumentListener(new UrlChangeListener(this));
        ((JButton)Reflection.field(425985680945583197L, key).get(this)).addActionListener(event -> {
          try {
            // The handler cannot use the constructor's key, so it fixes its own constant, XORs it
            // for the argument and calls the resolved method on the session.
            long actionKey = 16514656184103L;
            Object[] callArgs = Reflection.args(actionKey ^ 0x14901fb9baf5L);
            Method callMethod = Reflection.method(2663718795025289822L, actionKey);
            try {
              callMethod.invoke(session, callArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          catch (Throwable thrown) {
            // ActionListener cannot declare checked exceptions; sneakyThrow rethrows any Throwable
            // unchanged without wrapping it.
            throw sneakyThrow(thrown);
          }
        });
        ((JButton)Reflection.field(425598260934603278L, key).get(this)).addActionListener(event -> {
          try {
            // Same shape as the previous handler, but the resolved method is called on this panel
            // instead of on the session.
            long actionKey = 94438663023977L;
            Object[] callArgs = Reflection.args(actionKey ^ 0x5e5e01ae6396L);
            Method callMethod = Reflection.method(7978403150764538672L, actionKey);
            try {
              callMethod.invoke(this, callArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          catch (Throwable thrown) {
            throw sneakyThrow(thrown);
          }
        });
        // The arguments combine a static field value, settingsKey and a CardEvent consumer; the
        // session method called afterwards receives them all.
        args = Reflection.args(Reflection.field(310084543169344270L, key).get(null), settingsKey, (Consumer<CardEvent>)event -> {
          try {
            long eventKey = 129409144525482L;
            long getterKey = eventKey ^ 0x7b8519e5e400L;
            long validateKey = eventKey ^ 0x6c28e0bdc337L;
            long updateKey = eventKey ^ 0xba56c835ae2L;
            long textKey = eventKey ^ 0x6584e89bf0c0L;
            String[] lambdaStrings = StringTable.getStrings();
            // text stays empty when the event is null or its getter returns null, so the later
            // validation and update always receive a non-null string.
            String text = "";
            if (lambdaStrings != null) {
              return;
            }
            if (event != null) {
              Object[] callArgs = Reflection.args(getterKey);
              Method callMethod = Reflection.method(1211171952409043637L, eventKey);
              Object value;
              try {
                value = callMethod.invoke(event, callArgs);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              String eventText = (String)value;
              if (lambdaStrings != null) {
                return;
              }
              if (eventText != null) {
                text = eventText;
              }
            }
            // A validator object read from a field judges the text; its boolean result is stored
            // in a flag of this panel before the update method runs, so the update sees the new
            // value.
            Object validator = Reflection.field(1253332296671869087L, eventKey).get(this);
            Object[] callArgs = Reflection.args(validateKey, text);
            Method callMethod = Reflection.method(1253511746412376704L, eventKey);
            boolean valid;
            try {
              valid = (Boolean)callMethod.invoke(validator, callArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            Reflection.field(1253353131080267362L, eventKey).setBoolean(this, valid);
            callArgs = Reflection.args(updateKey);
            callMethod = Reflection.method(1253169886018082426L, eventKey);
            try {
              callMethod.invoke(this, callArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            // The text is passed on with textKey split into char, short and int, the same argument
            // shape that setUrlText reassembles into a long.
            callArgs = Reflection.args(text, (char)(int)(textKey >>> 48), (short)(int)(textKey << 16 >>> 48),
                                       (int)(textKey << 32 >>> 32));
            callMethod = Reflection.method(1253430175544852436L, eventKey);
            try {
              callMethod.invoke(this, callArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          catch (Throwable thrown) {
            throw sneakyThrow(thrown);
          }
        });
        // Passing these arguments to a session method gives the session the consumer above.
        method = Reflection.method(324142643672727626L, key);
        try {
          method.invoke(session, args);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // Second callback: the session gets stateListenerKey, two static field values and a
        // consumer of a Pair of CardEvents.
        args = Reflection.args(stateListenerKey,
                               Reflection.field(306257347134882015L, key).get(null),
                               Reflection.field(310084543169344270L, key).get(null),
                               (Consumer<Pair>)pair -> {
          try {
            long pairKey = 35385113910537L;
            long stateKey = pairKey ^ 0x3558359fa7ecL;
            long updateKey = pairKey ^ 0x59003dcd85f4L;
            String[] lambdaStrings = StringTable.getStrings();
            // Both halves of the pair are cast to CardEvent; either may be null.
            CardEvent first = (CardEvent)pair.first;
            CardEvent second = (CardEvent)pair.second;
            boolean firstState = false;
            // With no string table, a null event counts as false rather than being queried.
            if (lambdaStrings != null || first != null) {
              Object[] callArgs = Reflection.args(stateKey);
              Method callMethod = Reflection.method(2265092278722907525L, pairKey);
              try {
                firstState = (Boolean)callMethod.invoke(first, callArgs);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
            }
            // The two results are stored in separate flags before the update method is called, so
            // that method sees both new values together.
            Reflection.field(2217676350639429237L, pairKey).setBoolean(this, firstState);
            boolean secondState = false;
            if (lambdaStrings != null || second != null) {
              Object[] callArgs = Reflection.args(stateKey);
              Method callMethod = Reflection.method(2265092278722907525L, pairKey);
              try {
                secondState = (Boolean)callMethod.invoke(second, callArgs);
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
            }
            Reflection.field(2222858102539746417L, pairKey).setBoolean(this, secondState);
            Object[] callArgs = Reflection.args(updateKey);
            Method callMethod = Reflection.method(2217607941159079969L, pairKey);
            try {
              callMethod.invoke(this, callArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          catch (Throwable thrown) {
            throw sneakyThrow(thrown);
          }
        });
        // This session method receives the pair consumer and its arguments.
        method = Reflection.method(333486142723168730L, key);
        try {
          method.invoke(session, args);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (key > 0L && strings != null) {
          ComponentRegistry.report(new int[4]);
        }
      }
      catch (IllegalArgumentException e) {
        // IllegalArgumentException is passed through unchanged and then reaches the catch below,
        // which rethrows it as is.
        throw passThrough(e);
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Marks a start as pending, runs a loading refresh, asks the session for an asynchronous result
   * and registers a completion callback that clears the flag and refreshes again.
   */
  private void beginStartSession(long key) {
    try {
      long loadingKey = key ^ 0x7294b7b09602L;
      long sessionKey = key ^ 0x30ceac3251a9L;
      // The flag is set before the session call, so the loading refresh that follows already
      // counts it.
      Reflection.field(950250926203359586L, key).setBoolean(this, true);
      Object[] args = Reflection.args(loadingKey);
      Method method = Reflection.method(950449980720694231L, key);
      try {
        method.invoke(this, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      InviteSession session = (InviteSession)Reflection.field(899708836248256209L, key).get(this);
      // sessionKey is split into char, short and int parts in the same way the constructor splits
      // its key.
      args = Reflection.args((char)(int)(sessionKey >>> 48), (short)(int)(sessionKey << 16 >>> 48), (int)(sessionKey << 32 >>> 32));
      method = Reflection.method(950172505160727767L, key);
      Object future;
      try {
        future = method.invoke(session, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The callback ignores both its result and its error, so success and failure both clear the
      // pending flag and run the refresh.
      args = Reflection.args((BiConsumer<Void, Throwable>)(result, error) -> {
        try {
          long doneKey = 130882219101426L;
          Reflection.field(5702265890542916463L, doneKey).setBoolean(this, false);
          Object[] callArgs = Reflection.args(doneKey ^ 0xe27e4c5d40fL);
          Method callMethod = Reflection.method(5709950300036989402L, doneKey);
          try {
            callMethod.invoke(this, callArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        catch (Throwable thrown) {
          throw sneakyThrow(thrown);
        }
      });
      // The callback is registered on the object returned by the session call, through a method
      // resolved by id.
      method = Reflection.method(870476028806446254L, key);
      try {
        method.invoke(future, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Combines three boolean flags into busy and shows or hides the decorator's loading indicator,
   * refreshing only when the combined state changes.
   */
  private void updateLoading(long key) {
    try {
      long refreshKey = key ^ 0x739867cd0b5L;
      String[] strings = StringTable.getStrings();
      boolean busy = Reflection.field(-7263569645890153599L, key).getBoolean(this);
      // With no string table, busy is the OR of the three flags, each read only if the previous
      // ones were false. For example false, true, false gives busy = true.
      if (strings == null && !busy) {
        busy = Reflection.field(-7265022346120431227L, key).getBoolean(this);
        if (!busy) {
          busy = Reflection.field(-7264998090524407968L, key).getBoolean(this);
        }
      }
      // shown remembers the last state applied, so repeated calls with unchanged flags return
      // early at the comparison below.
      boolean shown = Reflection.field(-7265411287644237910L, key).getBoolean(this);
      if (key > 0L && strings == null) {
        if (shown == busy) {
          return;
        }
        // On a change the new state is stored first, a refresh method runs, and shown takes the
        // new value for the decorator call.
        Reflection.field(-7265411287644237910L, key).setBoolean(this, busy);
        Object[] args = Reflection.args(refreshKey);
        Method method = Reflection.method(-7263413654250546131L, key);
        try {
          method.invoke(this, args);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        shown = busy;
      }
      if (shown) {
        ((LoadingDecorator)Reflection.field(-7262342996168911480L, key).get(this)).startLoading(false);
        if (strings == null) {
          return;
        }
      }
      ((LoadingDecorator)Reflection.field(-7262342996168911480L, key).get(this)).stopLoading();
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Enables or disables the panel's buttons and text field from two boolean flags read by
   * reflective lookup.
   */
  private void updateButtons(long key) {
    try {
      String[] strings = StringTable.getStrings();
      JButton primaryButton = (JButton)Reflection.field(5441548621662364768L, key).get(this);
      // With a positive key and no string table, the first two buttons are enabled only when this
      // flag is true and the other flag is false. For example true and false enable them; any true
      // second flag disables them.
      boolean primaryEnabled = Reflection.field(5442254547897216128L, key).getBoolean(this);
      if (key > 0L && strings == null) {
        primaryEnabled = primaryEnabled && !Reflection.field(5447409228763815711L, key).getBoolean(this);
      }
      else if (strings == null) {
        primaryEnabled = !primaryEnabled;
      }
      primaryButton.setEnabled(primaryEnabled);
      JButton idleButton = (JButton)Reflection.field(5441867647614868017L, key).get(this);
      // The same second flag, inverted, drives the remaining buttons and the text field, so while
      // it is true none of them accept input.
      boolean idleEnabled = Reflection.field(5447409228763815711L, key).getBoolean(this);
      if (strings == null) {
        idleEnabled = !idleEnabled;
      }
      idleButton.setEnabled(idleEnabled);
      // a negative key leaves the panel itself as the target, which fails the cast below
      Object target = this;
      if (key >= 0L) {
        // This button is read twice: first for the null check, then for use, and it is skipped
        // entirely when null.
        if (strings == null && (JButton)Reflection.field(5441664549770925380L, key).get(this) != null) {
          JButton optionalButton = (JButton)Reflection.field(5441664549770925380L, key).get(this);
          optionalButton.setEnabled(!Reflection.field(5447409228763815711L, key).getBoolean(this));
        }
        target = Reflection.field(5441367559074185422L, key).get(this);
      }
      JBTextField textField = (JBTextField)target;
      boolean fieldEnabled = Reflection.field(5447409228763815711L, key).getBoolean(this);
      if (strings == null) {
        fieldEnabled = !fieldEnabled;
      }
      textField.setEnabled(fieldEnabled);
      JButton secondaryButton = (JButton)Reflection.field(5441479946288217186L, key).get(this);
      boolean secondaryEnabled = Reflection.field(5442254547897216128L, key).getBoolean(this);
      if (key > 0L && strings == null) {
        secondaryEnabled = secondaryEnabled && !Reflection.field(5447409228763815711L, key).getBoolean(this);
      }
      else if (strings == null) {
        secondaryEnabled = !secondaryEnabled;
      }
      secondaryButton.setEnabled(secondaryEnabled);
      JButton visibleButton = (JButton)Reflection.field(5441782435009553462L, key).get(this);
      boolean visibleEnabled = Reflection.field(5447409228763815711L, key).getBoolean(this);
      if (strings == null) {
        visibleEnabled = !visibleEnabled;
      }
      visibleButton.setEnabled(visibleEnabled);
      ((JButton)Reflection.field(5441782435009553462L, key).get(this)).setVisible(true);
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Forwards the given URL to the session as a request, guarded by a flag so a call made while one
   * is in progress returns at once.
   */
  private void startSession(@NotNull long key, @NotNull String url) {
    try {
      long requestKey = key ^ 0x333b9bc9c4dL;
      String[] strings = StringTable.getStrings();
      // With no string table the method returns early if the guard flag is set, if key is not
      // positive, or if a second flag is true.
      boolean busy = Reflection.field(5271429336338328778L, key).getBoolean(this);
      if (strings == null) {
        if (busy) {
          return;
        }
        if (key <= 0L) {
          return;
        }
        busy = Reflection.field(5270362660244595227L, key).getBoolean(this);
      }
      if (busy) {
        return;
      }
      // The guard is set before the session call and cleared in finally, so a nested call during
      // the request returns early, and an exception does not leave it stuck.
      Reflection.field(5271429336338328778L, key).setBoolean(this, true);
      try {
        InviteSession session = (InviteSession)Reflection.field(5217822373503580868L, key).get(this);
        Object mode = Reflection.field(5225255594969923520L, key).get(null);
        // A static method turns the URL into a request object, which the session method receives
        // with a mode read from a static field and requestKey.
        Object[] args = Reflection.args(url);
        Method method = Reflection.method(5228581796757410983L, key);
        Object request;
        try {
          request = method.invoke(null, args);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        args = Reflection.args(mode, requestKey, request);
        method = Reflection.method(5239788465810584445L, key);
        try {
          method.invoke(session, args);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      finally {
        Reflection.field(5271429336338328778L, key).setBoolean(this, false);
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Sets the text field to the given text, with the same kind of guard flag as startSession.
   */
  private void setUrlText(@NotNull String text, char keyHigh, short keyMiddle, int keyLow) {
    try {
      // Rebuilds a long from its three parts: high char in bits 63..48, middle short in bits
      // 47..32, low int in bits 31..0. The << 48 >>> 16 and << 32 >>> 32 shifts drop sign
      // extension: keyHigh 1, keyMiddle -2 and keyLow 3 give 0x0001FFFE00000003.
      long key = (long)keyHigh << 48 | (long)keyMiddle << 48 >>> 16 | (long)keyLow << 32 >>> 32;
      String[] strings = StringTable.getStrings();
      boolean busy = Reflection.field(-2187613898057250149L, key).getBoolean(this);
      if (strings == null) {
        if (busy) {
          return;
        }
        if (keyLow >= 0) {
          return;
        }
        busy = Reflection.field(-2186498550310943670L, key).getBoolean(this);
      }
      if (busy) {
        return;
      }
      // While the flag is set, a nested setUrlText call, such as one triggered by document
      // listeners reacting to setText, returns without touching the field.
      Reflection.field(-2187613898057250149L, key).setBoolean(this, true);
      try {
        ((JBTextField)Reflection.field(-2188203139211253012L, key).get(this)).setText(text);
      }
      finally {
        // Cleared in finally so an exception from setText still leaves the flag false.
        Reflection.field(-2187613898057250149L, key).setBoolean(this, false);
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Activation needs no work in this panel.
   */
  @Override
  void onActivated(long key) {
  }

  /**
   * Package-private entry point that reads the panel's session through a field lookup and calls a
   * resolved session method with stopKey.
   */
  void stopSession(long key) {
    try {
      long stopKey = key ^ 0x3629b0199c09L;
      InviteSession session = (InviteSession)Reflection.field(-6144259003712481258L, key).get(this);
      Object[] args = Reflection.args(stopKey);
      Method method = Reflection.method(-6059175596723893841L, key);
      try {
        method.invoke(session, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns its argument unchanged, so the constructor's throw rethrows the original exception
   * object.
   */
  private static IllegalArgumentException passThrough(IllegalArgumentException e) {
    return e;
  }

  // decodes and caches an entry of the string table
  private static String decrypt(int id, int seed, int key) {
    // Only the low 16 bits of id ^ key ^ 0xfffff51b are kept as the slot, so callers must choose
    // id and key so that the slot falls within the 16 table entries.
    int slot = (id ^ key ^ 0xfffff51b) & 0xffff;
    // The first request for a slot decodes and stores it; later requests skip straight to the
    // return.
    if (decryptedStrings[slot] == null) {
      char[] chars = encryptedStrings[slot].toCharArray();
      int shift;
      // The low byte of the first stored char selects a base value from a fixed lookup covering
      // 0..254, with the default used for 255.
      switch (chars[0] & 0xff) {
        case 0: shift = 206; break;
        case 1: shift = 110; break;
        case 2: shift = 94; break;
        case 3: shift = 106; break;
        case 4: shift = 182; break;
        case 5: shift = 4; break;
        case 6: shift = 121; break;
        case 7: shift = 36; break;
        case 8: shift = 196; break;
        case 9: shift = 114; break;
        case 10: shift = 197; break;
        case 11: shift = 74; break;
        case 12: shift = 12; break;
        case 13: shift = 221; break;
        case 14: shift = 6; break;
        case 15: shift = 144; break;
        case 16: shift = 243; break;
        case 17: shift = 178; break;
        case 18: shift = 171; break;
        case 19: shift = 20; break;
        case 20: shift = 238; break;
        case 21: shift = 27; break;
        case 22: shift = 19; break;
        case 23: shift = 136; break;
        case 24: shift = 65; break;
        case 25: shift = 164; break;
        case 26: shift = 54; break;
        case 27: shift = 108; break;
        case 28: shift = 191; break;
        case 29: shift = 207; break;
        case 30: shift = 63; break;
        case 31: shift = 92; break;
        case 32: shift = 44; break;
        case 33: shift = 97; break;
        case 34: shift = 245; break;
        case 35: shift = 21; break;
        case 36: shift = 40; break;
        case 37: shift = 89; break;
        case 38: shift = 51; break;
        case 39: shift = 78; break;
        case 40: shift = 140; break;
        case 41: shift = 47; break;
        case 42: shift = 72; break;
        case 43: shift = 204; break;
        case 44: shift = 176; break;
        case 45: shift = 172; break;
        case 46: shift = 11; break;
        case 47: shift = 218; break;
        case 48: shift = 230; break;
        case 49: shift = 166; break;
        case 50: shift = 190; break;
        case 51: shift = 246; break;
        case 52: shift = 205; break;
        case 53: shift = 45; break;
        case 54: shift = 252; break;
        case 55: shift = 61; break;
        case 56: shift = 219; break;
        case 57: shift = 161; break;
        case 58: shift = 118; break;
        case 59: shift = 17; break;
        case 60: shift = 31; break;
        case 61: shift = 117; break;
        case 62: shift = 244; break;
        case 63: shift = 159; break;
        case 64: shift = 234; break;
        case 65: shift = 132; break;
        case 66: shift = 35; break;
        case 67: shift = 155; break;
        case 68: shift = 49; break;
        case 69: shift = 38; break;
        case 70: shift = 188; break;
        case 71: shift = 107; break;
        case 72: shift = 215; break;
        case 73: shift = 156; break;
        case 74: shift = 68; break;
        case 75: shift = 184; break;
        case 76: shift = 34; break;
        case 77: shift = 237; break;
        case 78: shift = 134; break;
        case 79: shift = 154; break;
        case 80: shift = 239; break;
        case 81: shift = 250; break;
        case 82: shift = 28; break;
        case 83: shift = 46; break;
        case 84: shift = 86; break;
        case 85: shift = 90; break;
        case 86: shift = 129; break;
        case 87: shift = 153; break;
        case 88: shift = 168; break;
        case 89: shift = 26; break;
        case 90: shift = 62; break;
        case 91: shift = 174; break;
        case 92: shift = 124; break;
        case 93: shift = 3; break;
        case 94: shift = 37; break;
        case 95: shift = 79; break;
        case 96: shift = 255; break;
        case 97: shift = 10; break;
        case 98: shift = 48; break;
        case 99: shift = 149; break;
        case 100: shift = 137; break;
        case 101: shift = 8; break;
        case 102: shift = 139; break;
        case 103: shift = 145; break;
        case 104: shift = 247; break;
        case 105: shift = 58; break;
        case 106: shift = 170; break;
        case 107: shift = 55; break;
        case 108: shift = 24; break;
        case 109: shift = 143; break;
        case 110: shift = 60; break;
        case 111: shift = 87; break;
        case 112: shift = 42; break;
        case 113: shift = 175; break;
        case 114: shift = 43; break;
        case 115: shift = 122; break;
        case 116: shift = 75; break;
        case 117: shift = 179; break;
        case 118: shift = 18; break;
        case 119: shift = 116; break;
        case 120: shift = 185; break;
        case 121: shift = 138; break;
        case 122: shift = 223; break;
        case 123: shift = 25; break;
        case 124: shift = 212; break;
        case 125: shift = 52; break;
        case 126: shift = 187; break;
        case 127: shift = 242; break;
        case 128: shift = 64; break;
        case 129: shift = 7; break;
        case 130: shift = 9; break;
        case 131: shift = 128; break;
        case 132: shift = 202; break;
        case 133: shift = 91; break;
        case 134: shift = 253; break;
        case 135: shift = 251; break;
        case 136: shift = 224; break;
        case 137: shift = 235; break;
        case 138: shift = 14; break;
        case 139: shift = 56; break;
        case 140: shift = 73; break;
        case 141: shift = 181; break;
        case 142: shift = 71; break;
        case 143: shift = 225; break;
        case 144: shift = 203; break;
        case 145: shift = 69; break;
        case 146: shift = 180; break;
        case 147: shift = 125; break;
        case 148: shift = 186; break;
        case 149: shift = 165; break;
        case 150: shift = 231; break;
        case 151: shift = 109; break;
        case 152: shift = 151; break;
        case 153: shift = 146; break;
        case 154: shift = 152; break;
        case 155: shift = 32; break;
        case 156: shift = 22; break;
        case 157: shift = 217; break;
        case 158: shift = 226; break;
        case 159: shift = 16; break;
        case 160: shift = 150; break;
        case 161: shift = 33; break;
        case 162: shift = 80; break;
        case 163: shift = 209; break;
        case 164: shift = 240; break;
        case 165: shift = 99; break;
        case 166: shift = 216; break;
        case 167: shift = 23; break;
        case 168: shift = 111; break;
        case 169: shift = 126; break;
        case 170: shift = 160; break;
        case 171: shift = 95; break;
        case 172: shift = 194; break;
        case 173: shift = 77; break;
        case 174: shift = 148; break;
        case 175: shift = 135; break;
        case 176: shift = 70; break;
        case 177: shift = 102; break;
        case 178: shift = 81; break;
        case 179: shift = 241; break;
        case 180: shift = 147; break;
        case 181: shift = 115; break;
        case 182: shift = 158; break;
        case 183: shift = 59; break;
        case 184: shift = 193; break;
        case 185: shift = 199; break;
        case 186: shift = 233; break;
        case 187: shift = 248; break;
        case 188: shift = 214; break;
        case 189: shift = 201; break;
        case 190: shift = 133; break;
        case 191: shift = 157; break;
        case 192: shift = 0; break;
        case 193: shift = 29; break;
        case 194: shift = 15; break;
        case 195: shift = 141; break;
        case 196: shift = 105; break;
        case 197: shift = 177; break;
        case 198: shift = 222; break;
        case 199: shift = 113; break;
        case 200: shift = 66; break;
        case 201: shift = 30; break;
        case 202: shift = 220; break;
        case 203: shift = 228; break;
        case 204: shift = 162; break;
        case 205: shift = 101; break;
        case 206: shift = 88; break;
        case 207: shift = 192; break;
        case 208: shift = 104; break;
        case 209: shift = 41; break;
        case 210: shift = 130; break;
        case 211: shift = 96; break;
        case 212: shift = 173; break;
        case 213: shift = 200; break;
        case 214: shift = 103; break;
        case 215: shift = 210; break;
        case 216: shift = 249; break;
        case 217: shift = 119; break;
        case 218: shift = 83; break;
        case 219: shift = 169; break;
        case 220: shift = 85; break;
        case 221: shift = 189; break;
        case 222: shift = 112; break;
        case 223: shift = 227; break;
        case 224: shift = 5; break;
        case 225: shift = 120; break;
        case 226: shift = 50; break;
        case 227: shift = 1; break;
        case 228: shift = 53; break;
        case 229: shift = 167; break;
        case 230: shift = 142; break;
        case 231: shift = 123; break;
        case 232: shift = 183; break;
        case 233: shift = 39; break;
        case 234: shift = 211; break;
        case 235: shift = 76; break;
        case 236: shift = 208; break;
        case 237: shift = 163; break;
        case 238: shift = 198; break;
        case 239: shift = 127; break;
        case 240: shift = 82; break;
        case 241: shift = 98; break;
        case 242: shift = 13; break;
        case 243: shift = 67; break;
        case 244: shift = 93; break;
        case 245: shift = 131; break;
        case 246: shift = 195; break;
        case 247: shift = 213; break;
        case 248: shift = 2; break;
        case 249: shift = 232; break;
        case 250: shift = 254; break;
        case 251: shift = 229; break;
        case 252: shift = 57; break;
        case 253: shift = 84; break;
        case 254: shift = 100; break;
        default: shift = 236; break;
      }
      int base = shift;
      int mixed;
      // The low byte of seed ^ key minus base, wrapped into 0..255. For example low byte 10 and
      // base 20 give -10, then 246.
      int evenMask = ((mixed = seed ^ key) & 0xff) - base;
      if (evenMask < 0) {
        evenMask += 256;
      }
      // The second byte of seed ^ key gives the mask for odd positions, wrapped the same way.
      int oddMask = ((mixed & 0xffff) >>> 8) - base;
      if (oddMask < 0) {
        oddMask += 256;
      }
      // Even and odd positions use separate masks; the first char is XORed too, even though it
      // selected the base.
      for (int position = 0; position < chars.length; position++) {
        char current = chars[position];
        if (position % 2 == 0) {
          chars[position] = (char)(current ^ evenMask);
          // The mask is rotated right by 3 within 8 bits and XORed with the char just decoded, so
          // each char depends on all earlier chars of the same parity. Example: mask 1 rotates to
          // 32.
          evenMask = ((evenMask >>> 3 | evenMask << 5) ^ chars[position]) & 0xff;
        }
        else {
          chars[position] = (char)(current ^ oddMask);
          oddMask = ((oddMask >>> 3 | oddMask << 5) ^ chars[position]) & 0xff;
        }
      }
      // Interning makes repeated results for a slot share one String instance.
      decryptedStrings[slot] = new String(chars).intern();
    }
    return decryptedStrings[slot];
  }

  /**
   * The unchecked cast to T lets any Throwable, checked or not, be thrown without a throws clause;
   * the RuntimeException return type only lets callers write throw sneakyThrow(x), and the method
   * never returns normally.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
