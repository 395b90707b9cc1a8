/*
 * Builds a hint banner: a GridBag column holding an HTML text pane, a line component, a card with
 * a button panel, and a titled section whose bottom row has the OK and copy buttons plus a hidden
 * label that a card-event subscription shows or hides. Most collaborators are reached through
 * FieldLookup, where a numeric id and a long key select a Method or Field that is then invoked
 * reflectively, and each InvocationTargetException is unwrapped so the callee's own exception
 * surfaces. Long keys passed on are the caller's key XORed with a per-call constant, sometimes
 * split into a char, short and int triple. Display text comes from decrypt, which lazily decodes
 * entries of the table the static initializer builds. Checked exceptions escape undeclared through
 * sneakyThrow.
 */
package com.intellij.ide.sharing.ui;

import com.intellij.ide.core.LocalizationUtil;
import com.intellij.ide.dialogs.BoundLabel;
import com.intellij.ide.about.dialog.CardEvent;
import com.intellij.ide.about.dialog.LinksPanelListener;
import com.intellij.ide.about.dialog.PanelModel;
import com.intellij.ide.about.dialog.ValueHolder;
import com.jetbrains.codeWithMe.model.FieldLookup;
import com.intellij.ide.ui.laf.darcula.ui.DarculaCheckBoxUI;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.BrowserHyperlinkListener;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.HTMLEditorKitBuilder;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.StyleSheetUtil;
import com.intellij.util.ui.SwingHelper;

import java.awt.GridBagLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.ButtonUI;
import javax.swing.text.html.StyleSheet;

import org.jetbrains.annotations.NotNull;

class HintPanel extends BannerPanel<LinksPanelListener> {
  /**
   * Table of 33 encoded strings, filled once by the static initializer and only read afterwards,
   * by decrypt, which indexes it by slot.
   */
  private static final String[] encryptedStrings;
  /**
   * Per-slot cache of decrypt results, the same size as encryptedStrings; a null entry means that
   * slot has not been decoded yet, so each string is decoded at most once per slot.
   */
  private static final String[] decryptedCache;

  // decodes the packed string table
  static {
    // Holds the entries in the order they are read; count is the next free index, so each chunk
    // goes to the next slot.
    String[] decoded = new String[33];
    int count = 0;
    String data = "";
    int dataLength = ""
      .length();
    // Length of the first chunk; every later chunk's length is read from the char that sits just
    // before it in data.
    char chunkLength = '\u001b';
    // Starts at -1 because offset is incremented before the first substring, which skips the
    // leading position of the segment.
    int offset = -1;
    readChunks:
    while (true) {
      // XOR mask for the first segment; the second segment switches to a different mask at the
      // point where it is loaded.
      int mask = 16;
      offset++;
      String chunk = data.substring(offset, offset + chunkLength);
      // -1 marks the first segment, so its chunks take the default branch below; the second
      // segment sets stage to 0 and takes case 0.
      int stage = -1;
      while (true) {
        int currentStage = stage;
        char[] chars = chunk.toCharArray();
        int end = chars.length;
        int pos = 0;
        int xorMask = mask;
        int ready;
        // For a chunk longer than one char the loop starts with the end check; otherwise it starts
        // by decoding straight away. After that it alternates between decoding one char and
        // checking whether pos has reached the end.
        if (end <= 1) {
          ready = 0;
        }
        else {
          ready = 1;
        }
        while (true) {
          if (ready != 0) {
            if (end <= pos) {
              // The fully decoded chunk is interned, so equal strings in the table share one
              // instance.
              String value = new String(chars).intern();
              switch (currentStage) {
                case 0:
                  decoded[count++] = value;
                  // Advances past the finished chunk; when more data remains, the char found there
                  // becomes the next chunk's length and this segment keeps reading.
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    break;
                  }
                  // The second segment is finished, so the table is published and the cache is
                  // allocated at the same size; only after this may decrypt be called.
                  encryptedStrings = decoded;
                  decryptedCache = new String[33];
                  break readChunks;
                default:
                  decoded[count++] = value;
                  // First-segment branch: continue readChunks restarts the outer loop, which takes
                  // the next chunk with the first-segment mask still in place.
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    continue readChunks;
                  }
                  // The first segment is used up, so the second segment is loaded with its own
                  // starting chunk length, and offset is reset the same way as at the start.
                  data = "";
                  dataLength = ""
                    .length();
                  chunkLength = '\u0013';
                  offset = -1;
                  break;
              }
              // Setup for the second segment: a new mask, the first chunk, and stage 0 so its
              // chunks end in case 0.
              mask = 125;
              offset++;
              chunk = data.substring(offset, offset + chunkLength);
              stage = 0;
              break;
            }
            ready = 0;
            continue;
          }
          int mixKey = xorMask;
          int index = pos;
          while (true) {
            char c = chars[index];
            int salt;
            // The salt repeats every 7 positions, so each char is XORed with the segment mask
            // combined with a salt picked by pos % 7; positions 0 and 7 get the same salt.
            switch (pos % 7) {
              case 0:
                salt = 68;
                break;
              case 1:
                salt = 51;
                break;
              case 2:
                salt = 121;
                break;
              case 3:
                salt = 30;
                break;
              case 4:
                salt = 97;
                break;
              case 5:
                salt = 53;
                break;
              default:
                salt = 92;
                break;
            }
            chars[index] = (char) (c ^ (mixKey ^ salt));
            pos++;
            // Both masks are nonzero, so a single char is decoded on each pass before control goes
            // back to the end check.
            if (xorMask != 0) {
              ready = 1;
              break;
            }
            mixKey = xorMask;
            index = xorMask;
          }
        }
      }
    }
  }

  /**
   * Evaluates its arguments left to right, so requireListener rejects a null listener before the
   * message lookup runs. The key XORed with one constant is split into a char (bits 63..48), a
   * short (bits 47..32) and an int (bits 31..0) for the superclass.
   */
  HintPanel(@NotNull long key, @NotNull LinksPanelListener listener) {
    super(requireListener(listener),
          LocalizationUtil.message(decrypt(300412440 + (char) -3596, -300412440 + -(char) -21242, (int) key),
                                   key ^ 0x49e15107520aL),
          (char) ((key ^ 0x3f4eddeb4cb1L) >>> 48), (short) ((key ^ 0x3f4eddeb4cb1L) << 16 >>> 48),
          (int) ((key ^ 0x3f4eddeb4cb1L) << 32 >>> 32));
  }

  /**
   * Returns the listener unchanged; for null it calls throwFormattedError with code 0, which
   * throws on every path, so the return is never reached in that case.
   */
  private static LinksPanelListener requireListener(LinksPanelListener listener) {
    if (listener == null) throwFormattedError(0);
    return listener;
  }

  /**
   * Overrides the superclass hook that supplies the banner body. The steps build the upper GridBag
   * panel, the OK button, the HTML pane, the hidden copied label and its subscription, the button
   * row and its bottom row, the right-hand card, and finally the titled section. Components are
   * added to upper in a fixed order because every add begins a new GridBag line.
   */
  @Override
  @NotNull JPanel createContentPanel(long key) {
    try {
      // Each derived key is key XOR a fixed constant, one per call site, and is passed on to the
      // call it is named after.
      long layoutKey = key ^ 0x120260f600e4L;
      long messageKey = key ^ 0x6c6e819a2451L;
      long okButtonKey = key ^ 0x40762ef9c17bL;
      long listenerKey = key ^ 0x7c07565f7a86L;
      long copyButtonKey = key ^ 0x7177e187cc40L;
      long buttonRowKey = key ^ 0x2f2629a97519L;
      long bottomKey = key ^ 0x35c3d5743f99L;
      // Splits bottomKey into the char, short and int triple that buildRowPanel takes: the top 16
      // bits, the next 16 bits and the low 32 bits. For example, 0x0001_8000_00000005 becomes
      // 0x0001, (short) 0x8000 and 5.
      int bottomKeyHigh = (int) (bottomKey >>> 48);
      int bottomKeyMid = (int) (bottomKey << 16 >>> 48);
      int bottomKeyLow = (int) (bottomKey << 32 >>> 32);
      long rightPartKey = key ^ 0x78ee18a156ffL;
      long cardKey = key ^ 0x112108de0798L;
      int cardKeyHigh = (int) (cardKey >>> 48);
      int cardKeyMid = (int) (cardKey << 16 >>> 48);
      int cardKeyLow = (int) (cardKey << 32 >>> 32);
      long lineKey = key ^ 0x3982d6b290e9L;
      long sectionKey = key ^ 0x7c88ae2d1a71L;
      int sectionKeyHigh = (int) (sectionKey >>> 48);
      int sectionKeyMid = (int) (sectionKey << 16 >>> 48);
      int sectionKeyLow = (int) (sectionKey << 32 >>> 32);
      // The upper panel is made by a reflective static factory from a new GridBagLayout; every
      // later component is added to it.
      Object[] upperArgs = FieldLookup.args(new GridBagLayout(), layoutKey);
      Method createPanel = FieldLookup.method(-2633724415522938831L, key);
      JBPanel upper;
      try {
        upper = (JBPanel) createPanel.invoke(null, upperArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Fill 1 is GridBagConstraints.BOTH and anchor 18 is NORTHWEST, so each row stretches across
      // the full width and sits at the top left, with horizontal weight 1.0.
      GridBag bag = new GridBag().setDefaultFill(1).setDefaultAnchor(18).setDefaultWeightX(1.0);
      // Looks up the OK button's text with the same reflective message method that the pane text,
      // copied label and title use later, each time passing messageKey and an empty parameter
      // array.
      Object[] buttonTextArgs = FieldLookup.args(decrypt(-1049215350 + -(char) -22476, -1049215350 - 19180,
                                                         (int) key), messageKey, new Object[0]);
      Method buttonTextMessage = FieldLookup.method(-2834654583829978936L, key);
      Object buttonText;
      try {
        buttonText = buttonTextMessage.invoke(null, buttonTextArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Reads the listener stored by the superclass from a field of this instance; the same field
      // id is read again below each time the listener or panel model is needed.
      LinksPanelListener listener = (LinksPanelListener) FieldLookup.field(-2633688739788445218L, key).get(this);
      Object[] registerArgs = FieldLookup.args(listener);
      Method register = FieldLookup.method(-2627142046082972710L, key);
      try {
        register.invoke(null, registerArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The OK button's action calls listener.performAction(); the lambda captures the listener
      // read above rather than reading the field again.
      Object[] okButtonArgs = FieldLookup.args(okButtonKey, buttonText, (Runnable) () -> listener.performAction());
      Method createOkButton = FieldLookup.method(-2655607846065376697L, key);
      JButton okBtn;
      try {
        okBtn = (JButton) createOkButton.invoke(this, okButtonArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The HTML viewer receives the default style sheet with two more loaded on top; sheets added
      // later take part in style resolution alongside the base sheet.
      JEditorPane me =
        new SwingHelper.HtmlViewerBuilder().create();
      // set styles
      StyleSheet styles = StyleSheetUtil.getDefaultStyleSheet();
      styles.addStyleSheet(StyleSheetUtil.loadStyleSheet(
        decrypt(-1049215350 + -(char) -22475, 1049215350 + (char) -26641, (int) key)));
      styles.addStyleSheet(StyleSheetUtil.loadStyleSheet(
        decrypt(-1049215350 + -(char) -22474, 1049215350 + (char) -24296, (int) key)));
      // The editor kit must be installed before setText, because the kit decides how the HTML that
      // follows is parsed and styled.
      me.setEditorKit(new HTMLEditorKitBuilder().withStyleSheet(styles).build());
      Object[] textArgs = FieldLookup.args(decrypt(-1049215350 + -(char) -22473, 1049215350 + (char) -21773,
                                                   (int) key), messageKey, new Object[0]);
      Method textMessage = FieldLookup.method(-2834654583829978936L, key);
      String textHtml;
      try {
        textHtml = (String) textMessage.invoke(null, textArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      me.setText(textHtml);
      Object[] labelArgs = FieldLookup.args(decrypt(-1049215350 + -(char) -22472, -1049215350 - 27923,
                                                    (int) key), messageKey, new Object[0]);
      Method labelMessage = FieldLookup.method(-2834654583829978936L, key);
      String btnText1;
      try {
        btnText1 = (String) labelMessage.invoke(null, labelArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Alignment 10 is SwingConstants.LEADING. The label carries the default animated icon and
      // starts hidden; only the card-event subscription below makes it visible.
      JLabel copiedMsg = new JLabel(btnText1, AnimatedIcon.Default.INSTANCE, 10);
      copiedMsg.setBorder(JBUI.Borders.emptyTop(14));
      copiedMsg.setVisible(false);
      // The subscription is made on the listener object itself, with a static field value and
      // listenerKey as the first two arguments.
      LinksPanelListener eventSource = (LinksPanelListener) FieldLookup.field(-2633688739788445218L, key).get(this);
      Object[] subscribeArgs = FieldLookup.args(FieldLookup.field(-2624377223496737013L, key).get(null), listenerKey,
                                                (Consumer<CardEvent>) event -> {
        try {
          long eventKey = 18662492094049L;
          long visibleKey = eventKey ^ 0x58fbb8c8484L;
          // StringTable.get() chooses between the two branches in this lambda, and in the static
          // helpers below, that the null checks take.
          String[] table = StringTable.get();
          boolean visible;
          decided:
          {
            noEvent:
            {
              CardEvent current;
              try {
                current = event;
                if (table == null) {
                  if (current == null) {
                    break noEvent;
                  }
                  current = event;
                }
              }
              catch (IllegalArgumentException ex) {
                throw propagate(ex);
              }
              try {
                Object[] visibleArgs = FieldLookup.args(visibleKey);
                Method isVisible = FieldLookup.method(4325436664782614253L, eventKey);
                try {
                  visible = (Boolean) isVisible.invoke(current, visibleArgs);
                }
                catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
                }
                if (table != null) {
                  break decided;
                }
                if (visible) {
                  visible = true;
                  break decided;
                }
              }
              catch (IllegalArgumentException ex) {
                throw propagate(ex);
              }
            }
            visible = false;
          }
          // Runs for each card event, so the label follows the latest event rather than staying
          // visible after the first one.
          copiedMsg.setVisible(visible);
        }
        catch (Throwable error) {
          throw sneakyThrow(error);
        }
      });
      Method subscribe = FieldLookup.method(-2617774755412533346L, key);
      try {
        subscribe.invoke(eventSource, subscribeArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Holds exactly the OK button and the copy button, in that order, for the reflective
      // button-row factory.
      JComponent[] buttonRow = new JComponent[2];
      buttonRow[0] = okBtn;
      Object[] copyButtonArgs = FieldLookup.args(copyButtonKey);
      Method createCopyButton = FieldLookup.method(-2648135775158163328L, key);
      JButton copyBtn;
      try {
        // The copy button is created by a reflective call on this instance, with only
        // copyButtonKey as argument.
        copyBtn = (JButton) createCopyButton.invoke(this, copyButtonArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      buttonRow[1] = copyBtn;
      Object[] buttonsArgs = FieldLookup.args(buttonRowKey, buttonRow);
      Method createButtons = FieldLookup.method(-2657037393733793397L, key);
      Object buttons;
      try {
        buttons = createButtons.invoke(null, buttonsArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The arguments follow buildRowPanel's parameters in order (component, char, short, int,
      // component): the button row is stacked above the copied label.
      Object[] bottomArgs = FieldLookup.args(buttons, (char) bottomKeyHigh, (short) bottomKeyMid, bottomKeyLow, copiedMsg);
      Method createBottom = FieldLookup.method(-2727882265866638732L, key);
      JPanel bottom;
      try {
        bottom = (JPanel) createBottom.invoke(null, bottomArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Reads a color-supplier field and the panel-model field of this instance; both go to the
      // static card factory together with an empty JBPanel.
      Object colorSupplier = FieldLookup.field(-2633161051339600801L, key).get(this);
      PanelModel panelModel = (PanelModel) FieldLookup.field(-2633688739788445218L, key).get(this);
      JBPanel rightPartImpl = new JBPanel();
      // The listener, OK button and key have the same shape as buildButtonPanel's parameters, and
      // the call is made on this, as that instance method needs.
      Object[] rightPartArgs = FieldLookup.args(rightPartKey,
                                                (LinksPanelListener) FieldLookup.field(-2633688739788445218L, key)
                                                  .get(this), okBtn);
      Method createRightPart = FieldLookup.method(-2727787061005352306L, key);
      Object rightPart;
      try {
        rightPart = createRightPart.invoke(this, rightPartArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The card factory takes the split cardKey triple around the right part, two null slots, the
      // low key half and false.
      Object[] cardArgs = FieldLookup.args(colorSupplier, panelModel, rightPartImpl, (char) cardKeyHigh, (short) cardKeyMid,
                                           rightPart, null, null, cardKeyLow, false);
      Method createCard = FieldLookup.method(-2722926365438439681L, key);
      CardPanel bottomPart;
      try {
        bottomPart = (CardPanel) createCard.invoke(null, cardArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      try {
        // The HTML pane takes a full line of its own; coverLine makes it span every column of the
        // grid.
        upper.add(me, bag.nextLine().next().coverLine());
        // The key and listener have the same shape as createTextComponent's parameters, and the
        // call is static, as that method is.
        Object[] lineArgs = FieldLookup.args(lineKey,
                                             (LinksPanelListener) FieldLookup.field(-2633688739788445218L, key).get(this));
        Method createLine = FieldLookup.method(-2727751602929439140L, key);
        JComponent line;
        try {
          line = (JComponent) createLine.invoke(null, lineArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        upper.add(line, bag.nextLine().next());
        // The card holding the button panel goes on the line under the line component.
        upper.add(bottomPart, bag.nextLine().next());
        PanelModel sectionModel = (PanelModel) FieldLookup.field(-2633688739788445218L, key).get(this);
        Object[] titleArgs = FieldLookup.args(decrypt(-1049215350 + -(char) -22471, 1049215350 + 17261,
                                                      (int) key), messageKey, new Object[0]);
        Method titleMessage = FieldLookup.method(-2834654583829978936L, key);
        Object title;
        try {
          title = titleMessage.invoke(null, titleArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // The section wraps the bottom row made above, under the looked-up title, with the split
        // sectionKey triple around them.
        Object[] sectionArgs = FieldLookup.args(sectionModel, bottom, (char) sectionKeyHigh, (short) sectionKeyMid, title,
                                                null, false, sectionKeyLow);
        Method createSection = FieldLookup.method(-2632933657547548093L, key);
        CardPanel section;
        try {
          section = (CardPanel) createSection.invoke(this, sectionArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // Top inset 16 separates the section from the card above it; weighty 1.0 gives the section
        // all spare vertical space, so the other rows keep their preferred height.
        upper.add(section, bag.nextLine().next().coverLine().insetTop(16).weighty(1.0));
        // Only a positive key combined with a null panel reports code 1, which throwFormattedError
        // maps to an IllegalStateException; otherwise the panel is returned as built.
        if (key > 0L && upper == null) {
          Object[] reportArgs = FieldLookup.args(1);
          Method report = FieldLookup.method(-2727687516833433499L, key);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        return upper;
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
    }
    catch (Throwable thrown) {
      // The reflective calls declare checked exceptions such as IllegalAccessException, so they
      // are rethrown through sneakyThrow instead of being declared by this method.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Stacks anotherPart above copyHintLabel in a vertical GroupLayout and leaves the empty space
   * below them. The panel comes from a reflective factory only when keyLow is positive.
   */
  @NotNull
  private static JPanel buildRowPanel(@NotNull JComponent anotherPart, @NotNull char keyHigh,
                                      short keyMid, int keyLow, @NotNull JComponent copyHintLabel) {
    try {
      // Rebuilds the long that callers split into char, short and int. The short is sign-extended
      // by the cast, so << 48 >>> 16 keeps just its 16 bits at positions 47..32, and << 32 >>> 32
      // keeps only the int's low 32 bits. For example, 0x0001, (short) 0xFFFF and -1 give
      // 0x0001_FFFF_FFFFFFFF.
      long rowKey = (long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long panelKey = rowKey ^ 0x15b4281db6d0L;
      int panelKeyHigh = (int) (panelKey >>> 48);
      int panelKeyMid = (int) (panelKey << 16 >>> 48);
      int panelKeyLow = (int) (panelKey << 32 >>> 32);
      String[] table = StringTable.get();
      Object content;
      checked:
      {
        try {
          content = anotherPart;
          // With a table present the null checks are skipped and content stays anotherPart;
          // without one a null anotherPart reports code 2 and content becomes copyHintLabel.
          if (table != null) {
            break checked;
          }
          if (content == null) {
            Object[] reportArgs = FieldLookup.args(2);
            Method report = FieldLookup.method(-1892502073680590852L, rowKey);
            try {
              report.invoke(null, reportArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
        }
        catch (IllegalArgumentException e) {
          throw propagate(e);
        }
        content = copyHintLabel;
      }
      created:
      {
        try {
          // When keyLow is zero or negative the factory is skipped, and content keeps whatever the
          // check block left in it before it is cast to JBPanel below.
          if (keyLow <= 0) {
            break created;
          }
          if (content == null) {
            Object[] reportArgs = FieldLookup.args(3);
            Method report = FieldLookup.method(-1892502073680590852L, rowKey);
            try {
              report.invoke(null, reportArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
        }
        catch (IllegalArgumentException e) {
          throw propagate(e);
        }
        Object[] panelArgs = FieldLookup.args((char) panelKeyHigh, (short) panelKeyMid, panelKeyLow);
        Method createPanel = FieldLookup.method(-1950114962960535800L, rowKey);
        try {
          content = createPanel.invoke(null, panelArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      JBPanel panel = (JBPanel) content;
      GroupLayout layout = new GroupLayout(panel);
      // The layout has to be installed on the panel it was built for; GroupLayout ties itself to
      // its host container.
      panel.setLayout(layout);
      GroupLayout.ParallelGroup horizontal = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
      GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
      try {
        // The groups can be set before they are filled, because the layout holds references to
        // them and reads their contents only when layout happens.
        layout.setHorizontalGroup(horizontal);
        layout.setVerticalGroup(vertical);
        horizontal.addComponent(anotherPart).addComponent(copyHintLabel);
        // The gap has minimum and preferred size 0 and maximum 32767 (Short.MAX_VALUE), so any
        // extra height collects below the two components.
        vertical.addComponent(anotherPart).addComponent(copyHintLabel).addGap(0, 0, 32767);
        if (keyHigh >= '\0' && panel == null) {
          Object[] reportArgs = FieldLookup.args(4);
          Method report = FieldLookup.method(-1892502073680590852L, rowKey);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        return panel;
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Turns a value holder fetched from the listener into a BoundLabel keyed by labelKey. A null
   * listener is reported as code 5 first.
   */
  @NotNull
  private static JComponent createTextComponent(@NotNull long key,
                                                @NotNull LinksPanelListener listener) {
    try {
      long valueKey = key ^ 0x4b9840fc171L;
      long labelKey = key ^ 0x7a3b2956fc07L;
      try {
        if (listener == null) {
          Object[] reportArgs = FieldLookup.args(5);
          Method report = FieldLookup.method(5389813855160543372L, key);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
      // The getter runs on the listener itself; its arguments are valueKey and the value of a
      // static field, which chooses the entry to read.
      Object[] valueArgs = FieldLookup.args(valueKey, FieldLookup.field(5378991528171437297L, key).get(null));
      Method getValue = FieldLookup.method(5422530541764047773L, key);
      Object value;
      try {
        value = getValue.invoke(listener, valueArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      return new BoundLabel((ValueHolder) value, labelKey);
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Builds the panel that pairs the OK button with a link row and an optional checkbox row. A
   * subscription keeps the OK button's enabled state in step with the listener. The row methods
   * add to the same layout groups in turn, so the hyperlink row always sits above the checkbox
   * row.
   */
  @NotNull
  private JComponent buildButtonPanel(@NotNull long key, @NotNull LinksPanelListener listener, @NotNull JButton okBtn) {
    try {
      long panelKey = key ^ 0x5899e5c8dfb6L;
      int panelKeyHigh = (int) (panelKey >>> 48);
      int panelKeyMid = (int) (panelKey << 16 >>> 48);
      int panelKeyLow = (int) (panelKey << 32 >>> 32);
      long enabledKey = key ^ 0x4e94efe2c79L;
      long hyperlinkRowKey = key ^ 0x4b10fcd4a82aL;
      long valueKey = key ^ 0x45d54a1c0767L;
      long checkboxRowKey = key ^ 0x2d4f5d94b8bfL;
      try {
        if (listener == null) {
          Object[] reportArgs = FieldLookup.args(6);
          Method report = FieldLookup.method(-8297259672620929382L, key);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
      Object content;
      created:
      {
        try {
          // A non-positive key skips both the okBtn null check, which would report code 7, and the
          // factory call; content is then okBtn itself when it is cast to JBPanel.
          content = okBtn;
          if (key <= 0L) {
            break created;
          }
          if (content == null) {
            Object[] reportArgs = FieldLookup.args(7);
            Method report = FieldLookup.method(-8297259672620929382L, key);
            try {
              report.invoke(null, reportArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
        }
        catch (IllegalArgumentException e) {
          throw propagate(e);
        }
        Object[] panelArgs = FieldLookup.args((char) panelKeyHigh, (short) panelKeyMid, panelKeyLow);
        Method createPanel = FieldLookup.method(-8247918408243001746L, key);
        try {
          content = createPanel.invoke(null, panelArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      JBPanel buttonsPanelImpl = (JBPanel) content;
      GroupLayout layout = new GroupLayout(buttonsPanelImpl);
      GroupLayout.ParallelGroup horizontal =
        layout.createParallelGroup(GroupLayout.Alignment.LEADING);
      GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
      layout.setHorizontalGroup(horizontal);
      layout.setVerticalGroup(vertical);
      buttonsPanelImpl.setLayout(layout);
      // Each Boolean the listener publishes under this static field sets okBtn's enabled state, so
      // the button follows the listener instead of being set once.
      Object[] enabledArgs = FieldLookup.args(FieldLookup.field(-8308645540504979709L, key).get(null), enabledKey,
                                              (Consumer<Boolean>) enabled -> okBtn.setEnabled(enabled));
      Method subscribe = FieldLookup.method(-8262782239318226591L, key);
      try {
        subscribe.invoke(listener, enabledArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The arguments follow layoutHyperlinkRow's parameters, and the call is made on this, as
      // that instance method needs.
      Object[] hyperlinkRowArgs = FieldLookup.args(listener, layout, horizontal, vertical, hyperlinkRowKey);
      Method hyperlinkRow = FieldLookup.method(-8297128092312439199L, key);
      try {
        hyperlinkRow.invoke(this, hyperlinkRowArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] valueArgs = FieldLookup.args(valueKey, FieldLookup.field(-8308947057140461977L, key).get(null));
      Method getValue = FieldLookup.method(-8262148595501845109L, key);
      Object value;
      try {
        value = getValue.invoke(listener, valueArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The checkbox row is added only when the listener returns a holder and key is not negative;
      // otherwise the panel ends after the hyperlink row.
      ValueHolder holder = (ValueHolder) value;
      try {
        if (key >= 0L && holder != null) {
          // The argument order (listener, layout, key, groups, holder) follows layoutCheckboxRow's
          // parameters, which put the key before the two groups.
          Object[] checkboxRowArgs = FieldLookup.args(listener, layout, checkboxRowKey, horizontal, vertical, holder);
          Method checkboxRow = FieldLookup.method(-8297477919448371628L, key);
          try {
            checkboxRow.invoke(null, checkboxRowArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
      try {
        // Reports code 8 only for a null panel with a positive key; codes 1, 4 and 8 are the ones
        // throwFormattedError turns into IllegalStateException.
        if (key > 0L && buttonsPanelImpl == null) {
          Object[] reportArgs = FieldLookup.args(8);
          Method report = FieldLookup.method(-8297259672620929382L, key);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
        return buttonsPanelImpl;
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Adds one row to the caller's groups: a checkbox and a bound label side by side, with an HTML
   * description pane under them whose text lines up with the checkbox text. Checkbox state flows
   * both ways through the listener. Codes 9 to 12 report a null listener, layout, horizontal group
   * or vertical group respectively.
   */
  private void layoutHyperlinkRow(@NotNull LinksPanelListener listener,
                                  @NotNull GroupLayout layout, @NotNull GroupLayout.ParallelGroup horizontal,
                                  @NotNull GroupLayout.SequentialGroup vertical, long key) {
    try {
      long messageKey = key ^ 0x5f9065efda84L;
      long checkBoxKey = key ^ 0xf3a5ef5dfd1L;
      long selectedKey = key ^ 0x4ff9b22a8453L;
      long registerKey = key ^ 0x43d9371e0676L;
      long paneKey = key ^ 0x3277791b2525L;
      long valueKey = key ^ 0xec5b6c8af4dL;
      long labelKey = key ^ 0x70471b91923bL;
      long offsetKey = key ^ 0x1422130531c9L;
      try {
        if (listener == null) {
          Object[] reportArgs = FieldLookup.args(9);
          Method report = FieldLookup.method(2661765201528211120L, key);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
      try {
        if (key >= 0L && layout == null) {
          Object[] reportArgs = FieldLookup.args(10);
          Method report = FieldLookup.method(2661765201528211120L, key);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
      try {
        if (key > 0L && horizontal == null) {
          Object[] reportArgs = FieldLookup.args(11);
          Method report = FieldLookup.method(2661765201528211120L, key);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
      Object checkBoxText;
      textLookup:
      {
        try {
          checkBoxText = vertical;
          // With a negative key the vertical-group check and the text lookup are both skipped, so
          // checkBoxText keeps the group object and the String cast below is applied to it.
          if (key < 0L) {
            break textLookup;
          }
          if (checkBoxText == null) {
            Object[] reportArgs = FieldLookup.args(12);
            Method report = FieldLookup.method(2661765201528211120L, key);
            try {
              report.invoke(null, reportArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
        }
        catch (IllegalArgumentException e) {
          throw propagate(e);
        }
        Object[] textArgs = FieldLookup.args(decrypt(620747520 + (char) -29307, 620747520 + 9533,
                                                     (int) key), messageKey, new Object[0]);
        Method textMessage = FieldLookup.method(2773227064039595549L, key);
        try {
          checkBoxText = textMessage.invoke(null, textArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      String text = (String) checkBoxText;
      // Concatenating with an empty string turns a null text into the string "null" instead of
      // passing null to the checkbox factory.
      Object[] checkBoxArgs = FieldLookup.args(text + "", checkBoxKey);
      Method createCheckBox = FieldLookup.method(2611580056249821448L, key);
      JCheckBox go;
      try {
        go = (JCheckBox) createCheckBox.invoke(null, checkBoxArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The index, seed and key for the description text are fixed into locals here and used only
      // later, when the description is looked up.
      int textIndex = 620747520 + (char) -29302;
      // Incoming Boolean values from the listener set the checkbox's selection; this is the
      // listener-to-UI half of the two-way binding.
      Object[] selectedArgs = FieldLookup.args(FieldLookup.field(2637853696767401769L, key).get(null), selectedKey,
                                               (Consumer<Boolean>) selected -> go.setSelected(selected));
      Method subscribe = FieldLookup.method(2701869798044950859L, key);
      try {
        subscribe.invoke(listener, selectedArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      int textSeed = 620747520 + 12092;
      int textKey = (int) key;
      // The UI-to-listener half: every click sends the checkbox's new selection back through a
      // reflective update on the listener. eventKey is a fixed value here, not derived from key.
      go.addActionListener(event -> {
        try {
          long eventKey = 85403338814845L;
          Object[] updateArgs = FieldLookup.args(FieldLookup.field(3946233538179337585L, eventKey).get(null),
                                                 eventKey ^ 0x4083cd57e3daL, Boolean.valueOf(go.isSelected()));
          Method update = FieldLookup.method(3972232498766630122L, eventKey);
          try {
            update.invoke(listener, updateArgs);
            return;
          }
          catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
        }
        catch (Throwable error) {
          throw sneakyThrow(error);
        }
      });
      // The checkbox is passed to a reflective method on this instance, together with registerKey.
      Object[] registerArgs = FieldLookup.args(registerKey, go);
      Method register = FieldLookup.method(2734166380610568044L, key);
      try {
        register.invoke(this, registerArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] descriptionArgs = FieldLookup.args(decrypt(textIndex, textSeed, textKey), messageKey, new Object[0]);
      Method descriptionMessage = FieldLookup.method(2773227064039595549L, key);
      Object description;
      try {
        description = descriptionMessage.invoke(null, descriptionArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // The description pane is built from the looked-up text and the medium platform font.
      Object[] paneArgs = FieldLookup.args(paneKey, description, JBFont.medium());
      Method createPane = FieldLookup.method(2611637848512846956L, key);
      JEditorPane visual;
      try {
        visual = (JEditorPane) createPane.invoke(null, paneArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Activated hyperlinks in the description are handed to BrowserHyperlinkListener.
      visual.addHyperlinkListener(new BrowserHyperlinkListener());
      Object[] valueArgs = FieldLookup.args(valueKey, FieldLookup.field(2637507549604845741L, key).get(null));
      Method getValue = FieldLookup.method(2701236944570555809L, key);
      Object value;
      try {
        value = getValue.invoke(listener, valueArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      BoundLabel linkLabel = new BoundLabel((ValueHolder) value, labelKey);
      // ParallelGroup.addGroup returns the same group, so horizontalGroup is the caller's
      // horizontal group, and the next addGroup adds a second child alongside the
      // checkbox-and-label sequence.
      GroupLayout.ParallelGroup horizontalGroup = horizontal.addGroup(layout.createSequentialGroup().addComponent(go)
                                                                        .addComponent(linkLabel));
      GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
      // The key and checkbox have the same shape as getCheckBoxTextOffset's parameters, and the
      // call is static, as that method is.
      Object[] offsetArgs = FieldLookup.args(offsetKey, go);
      Method textOffset = FieldLookup.method(2661835528327859975L, key);
      int offset;
      try {
        offset = (Integer) textOffset.invoke(null, offsetArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Indents the pane by the scaled text offset minus its own left inset, so its text starts
      // under the checkbox text; for example, an offset of 28 at scale 1 with a left inset of 3
      // gives a gap of 25.
      horizontalGroup.addGroup(verticalGroup.addGap(JBUI.scale(offset) - visual.getInsets().left).addComponent(visual));
      // Vertical order: a scaled gap of 14, then the checkbox and label aligned on their
      // baselines, a gap of 1, and then the pane.
      vertical.addGap(JBUI.scale(14))
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(go)
                    .addComponent(linkLabel)).addGap(JBUI.scale(1)).addComponent(visual);
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns the x position of the checkbox text, taken from DarculaCheckBoxUI.getTextRect when
   * that UI is installed and 28 otherwise; the caller scales the result.
   */
  private static int getCheckBoxTextOffset(@NotNull long key, @NotNull JCheckBox line) {
    try {
      String[] table = StringTable.get();
      JCheckBox checkBox;
      checked:
      {
        try {
          checkBox = line;
          if (table != null) {
            break checked;
          }
          if (checkBox == null) {
            Object[] reportArgs = FieldLookup.args(13);
            Method report = FieldLookup.method(1529369526336026489L, key);
            try {
              report.invoke(null, reportArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
        }
        catch (IllegalArgumentException e) {
          throw propagate(e);
        }
        checkBox = line;
      }
      ButtonUI ui = checkBox.getUI();
      try {
        // With a table present the result is just 1 or 0, according to whether the Darcula UI is
        // installed, and it is returned at once.
        int result = ui instanceof DarculaCheckBoxUI ? 1 : 0;
        if (table != null) {
          return result;
        }
        if (result == 0) {
          // 28 is an unscaled fallback offset for checkbox UIs other than Darcula.
          result = 28;
          return result;
        }
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
      // This cast is reached only without a table and only when the instanceof test above passed.
      return ((DarculaCheckBoxUI) ui).getTextRect(line).x;
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Adds a checkbox and a BoundLabel for the given holder side by side, as one more row of the
   * caller's groups, with the checkbox bound both ways to the listener. Codes 14 to 18 report a
   * null listener, layout, parallel group, sequential group or holder.
   */
  private static void layoutCheckboxRow(@NotNull LinksPanelListener listener, @NotNull GroupLayout anotherLayout,
                                        @NotNull long key, @NotNull GroupLayout.ParallelGroup parallelGroup,
                                        @NotNull GroupLayout.SequentialGroup sequentialGroup,
                                        @NotNull ValueHolder gadgetDomainPicket) {
    try {
      long messageKey = key ^ 0x39cfc4afca11L;
      long checkBoxKey = key ^ 0x6965ffb5cf44L;
      long selectedKey = key ^ 0x29a6136a94c6L;
      long labelKey = key ^ 0x1618bad182aeL;
      try {
        if (listener == null) {
          Object[] reportArgs = FieldLookup.args(14);
          Method report = FieldLookup.method(3775453577382057509L, key);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
      try {
        if (key > 0L && anotherLayout == null) {
          Object[] reportArgs = FieldLookup.args(15);
          Method report = FieldLookup.method(3775453577382057509L, key);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
      try {
        if (key >= 0L && parallelGroup == null) {
          Object[] reportArgs = FieldLookup.args(16);
          Method report = FieldLookup.method(3775453577382057509L, key);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
      try {
        if (key > 0L && sequentialGroup == null) {
          Object[] reportArgs = FieldLookup.args(17);
          Method report = FieldLookup.method(3775453577382057509L, key);
          try {
            report.invoke(null, reportArgs);
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        }
      }
      catch (IllegalArgumentException e) {
        throw propagate(e);
      }
      Object checkBoxText;
      textLookup:
      {
        try {
          checkBoxText = gadgetDomainPicket;
          // A negative key skips the holder check and the text lookup, leaving the holder object
          // in checkBoxText when it is cast to String.
          if (key < 0L) {
            break textLookup;
          }
          if (checkBoxText == null) {
            Object[] reportArgs = FieldLookup.args(18);
            Method report = FieldLookup.method(3775453577382057509L, key);
            try {
              report.invoke(null, reportArgs);
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
        }
        catch (IllegalArgumentException e) {
          throw propagate(e);
        }
        Object[] textArgs = FieldLookup.args(decrypt(-2076148800 - 930, -2076148800 - 31638, (int) key),
                                             messageKey, new Object[0]);
        Method textMessage = FieldLookup.method(3956725693333917320L, key);
        try {
          checkBoxText = textMessage.invoke(null, textArgs);
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      String text = (String) checkBoxText;
      Object[] checkBoxArgs = FieldLookup.args(text + "", checkBoxKey);
      Method createCheckBox = FieldLookup.method(3795219911576648093L, key);
      JCheckBox cb;
      try {
        cb = (JCheckBox) createCheckBox.invoke(null, checkBoxArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] selectedArgs = FieldLookup.args(FieldLookup.field(3751466046285010190L, key).get(null), selectedKey,
                                               (Consumer<Boolean>) selected -> cb.setSelected(selected));
      Method subscribe = FieldLookup.method(3885372944562745822L, key);
      try {
        subscribe.invoke(listener, selectedArgs);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Each click writes the checkbox's new selection back to the listener; the subscription
      // above handles the opposite direction.
      cb.addActionListener(event -> {
        try {
          long eventKey = 32505182012668L;
          Object[] updateArgs = FieldLookup.args(FieldLookup.field(-4088270562435914174L, eventKey).get(null),
                                                 eventKey ^ 0x10bf7d28125bL, Boolean.valueOf(cb.isSelected()));
          Method update = FieldLookup.method(-4133912662985622165L, eventKey);
          try {
            update.invoke(listener, updateArgs);
            return;
          }
          catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
        }
        catch (Throwable error) {
          throw sneakyThrow(error);
        }
      });
      // Unlike the hyperlink row, the label is bound to the holder the caller passes in, not to
      // one fetched from the listener here.
      BoundLabel linkLabel =
        new BoundLabel(gadgetDomainPicket, labelKey);
      parallelGroup.addGroup(anotherLayout.createSequentialGroup().addComponent(cb).addComponent(linkLabel));
      // A scaled gap of 3 separates this row from the hyperlink row above, and the checkbox and
      // label are aligned on their baselines.
      sequentialGroup.addGap(JBUI.scale(3))
        .addGroup(anotherLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(cb)
                    .addComponent(linkLabel));
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Builds the error message for code i and throws it, ending on a throw on every path. Codes 1, 4
   * and 8 give an IllegalStateException with two format arguments, and all other codes give an
   * IllegalArgumentException with three. For example, without a table code 5 takes the default
   * format and the defaults for args[0] and args[1], then the case-5 text for args[2].
   */
  private static void throwFormattedError(int i) {
    long key = 72820861749524L;
    String[] table = StringTable.get();
    String format;
    switch (i) {
      case 1:
      case 4:
      case 8:
        format = decrypt(-308800920 - -29776, 308800920 - (char) -30966, (int) key);
        break;
      default:
        format = decrypt(-308800920 - -29777, 308800920 - (char) -30861, (int) key);
        break;
    }
    int size;
    // With a table the array is sized by the code itself; without one it has exactly as many slots
    // as the chosen format uses.
    if (table != null) {
      size = i;
    }
    else {
      switch (i) {
        case 1:
        case 4:
        case 8:
          size = 2;
          break;
        default:
          size = 3;
          break;
      }
    }
    Object[] args = new Object[size];
    if (table == null) {
      switch (i) {
        case 1:
        case 4:
        case 8:
          args[0] = decrypt(-308800920 - -29782, -308800920 - -(char) -8483, (int) key);
          break;
        case 2:
          args[0] = decrypt(-308800920 - -29781, -308800920 - -28982, (int) key);
          break;
        case 3:
          args[0] = decrypt(-308800920 - -29780, 308800920 - (char) -8806, (int) key);
          break;
        case 7:
          args[0] = decrypt(-308800920 - -29755, 308800920 - (char) -19255, (int) key);
          break;
        case 10:
        case 15:
          args[0] = decrypt(-308800920 - -29754, -308800920 - -(char) -8750, (int) key);
          break;
        case 11:
        case 16:
          args[0] = decrypt(-308800920 - -29753, -308800920 - -(char) -24671, (int) key);
          break;
        case 12:
        case 17:
          args[0] = decrypt(-308800920 - -29752, 308800920 - 32472, (int) key);
          break;
        case 13:
          args[0] = decrypt(-308800920 - -29759, 308800920 - (char) -28432, (int) key);
          break;
        case 18:
          args[0] = decrypt(-308800920 - -29758, -308800920 - -29732, (int) key);
          break;
        default:
          args[0] = decrypt(-308800920 - -29783, -308800920 - -(char) -27666, (int) key);
          break;
      }
    }
    // with a table present the assignments fall through to the next case
    switch (i) {
      default:
        args[1] = decrypt(-308800920 - -29757, 308800920 - 31524, (int) key);
        if (table == null) {
          break;
        }
      case 1:
        args[1] = decrypt(-308800920 - -29756, 308800920 - (char) -27812, (int) key);
        if (table == null) {
          break;
        }
      case 4:
        args[1] = decrypt(-308800920 - -29763, -308800920 - -(char) -26163, (int) key);
        if (table == null) {
          break;
        }
      case 8:
        args[1] = decrypt(-308800920 - -29762, -308800920 - -(char) -28356, (int) key);
        break;
    }
    // Without a table codes 1, 4 and 8 break before any assignment, because their arrays have only
    // two slots.
    switch (i) {
      default:
        args[2] = decrypt(-308800920 - -29761, 308800920 - (char) -28171, (int) key);
        if (table == null) {
          break;
        }
      case 1:
      case 4:
      case 8:
        if (table == null) {
          break;
        }
      case 2:
      case 3:
        args[2] = decrypt(-308800920 - -29760, -308800920 - -(char) -11208, (int) key);
        if (table == null) {
          break;
        }
      case 5:
        args[2] = decrypt(-308800920 - -29767, 308800920 - (char) -7384, (int) key);
        if (table == null) {
          break;
        }
      case 6:
      case 7:
        args[2] = decrypt(-308800920 - -29766, -308800920 - -(char) -8521, (int) key);
        if (table == null) {
          break;
        }
      case 9:
      case 10:
      case 11:
      case 12:
        args[2] = decrypt(-308800920 - -29765, -308800920 - -(char) -9800, (int) key);
        if (table == null) {
          break;
        }
      case 13:
        args[2] = decrypt(-308800920 - -29764, -308800920 - -(char) -29997, (int) key);
        if (table == null) {
          break;
        }
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
        args[2] = decrypt(-308800920 - -29739, -308800920 - -(char) -13137, (int) key);
        break;
    }
    RuntimeException error;
    try {
      // An IllegalArgumentException from String.format is passed through propagate, which returns
      // the same exception, and rethrown unchanged.
      String message = String.format(format, args);
      switch (i) {
        case 1:
        case 4:
        case 8:
          error = new IllegalStateException(message);
          break;
        default:
          error = new IllegalArgumentException(message);
          break;
      }
    }
    catch (IllegalArgumentException e) {
      throw propagate(e);
    }
    throw error;
  }

  /**
   * Returns its argument unchanged, so callers can write throw propagate(e) and the compiler sees
   * that control ends there.
   */
  private static IllegalArgumentException propagate(IllegalArgumentException e) {
    return e;
  }

  /**
   * Returns the string for a slot, decoding it on first use and caching it. The slot is (index ^
   * key ^ 0x4fa7) masked to 16 bits and must fall inside the 33-entry table. The first char's low
   * byte picks a shift from the table below.
   */
  private static String decrypt(int index, int seed, int key) {
    int slot = (index ^ key ^ 0x4fa7) & 0xffff;
    if (decryptedCache[slot] == null) {
      char[] chars = encryptedStrings[slot].toCharArray();
      int shift;
      switch (chars[0] & 0xff) {
        case 0: shift = 181; break;
        case 1: shift = 198; break;
        case 2: shift = 114; break;
        case 3: shift = 99; break;
        case 4: shift = 173; break;
        case 5: shift = 95; break;
        case 6: shift = 224; break;
        case 7: shift = 68; break;
        case 8: shift = 14; break;
        case 9: shift = 247; break;
        case 10: shift = 61; break;
        case 11: shift = 217; break;
        case 12: shift = 34; break;
        case 13: shift = 100; break;
        case 14: shift = 246; break;
        case 15: shift = 157; break;
        case 16: shift = 30; break;
        case 17: shift = 204; break;
        case 18: shift = 41; break;
        case 19: shift = 82; break;
        case 20: shift = 107; break;
        case 21: shift = 83; break;
        case 22: shift = 111; break;
        case 23: shift = 240; break;
        case 24: shift = 244; break;
        case 25: shift = 188; break;
        case 26: shift = 245; break;
        case 27: shift = 192; break;
        case 28: shift = 230; break;
        case 29: shift = 223; break;
        case 30: shift = 187; break;
        case 31: shift = 108; break;
        case 32: shift = 9; break;
        case 33: shift = 128; break;
        case 34: shift = 210; break;
        case 35: shift = 219; break;
        case 36: shift = 170; break;
        case 37: shift = 233; break;
        case 38: shift = 37; break;
        case 39: shift = 218; break;
        case 40: shift = 20; break;
        case 41: shift = 237; break;
        case 42: shift = 211; break;
        case 43: shift = 17; break;
        case 44: shift = 129; break;
        case 45: shift = 43; break;
        case 46: shift = 74; break;
        case 47: shift = 151; break;
        case 48: shift = 205; break;
        case 49: shift = 202; break;
        case 50: shift = 136; break;
        case 51: shift = 178; break;
        case 52: shift = 116; break;
        case 53: shift = 6; break;
        case 54: shift = 117; break;
        case 55: shift = 77; break;
        case 56: shift = 32; break;
        case 57: shift = 169; break;
        case 58: shift = 79; break;
        case 59: shift = 80; break;
        case 60: shift = 84; break;
        case 61: shift = 216; break;
        case 62: shift = 134; break;
        case 63: shift = 75; break;
        case 64: shift = 163; break;
        case 65: shift = 72; break;
        case 66: shift = 200; break;
        case 67: shift = 49; break;
        case 68: shift = 96; break;
        case 69: shift = 243; break;
        case 70: shift = 53; break;
        case 71: shift = 133; break;
        case 72: shift = 253; break;
        case 73: shift = 190; break;
        case 74: shift = 62; break;
        case 75: shift = 220; break;
        case 76: shift = 189; break;
        case 77: shift = 39; break;
        case 78: shift = 186; break;
        case 79: shift = 123; break;
        case 80: shift = 164; break;
        case 81: shift = 140; break;
        case 82: shift = 138; break;
        case 83: shift = 206; break;
        case 84: shift = 125; break;
        case 85: shift = 78; break;
        case 86: shift = 182; break;
        case 87: shift = 180; break;
        case 88: shift = 110; break;
        case 89: shift = 165; break;
        case 90: shift = 0; break;
        case 91: shift = 26; break;
        case 92: shift = 226; break;
        case 93: shift = 139; break;
        case 94: shift = 154; break;
        case 95: shift = 36; break;
        case 96: shift = 15; break;
        case 97: shift = 119; break;
        case 98: shift = 102; break;
        case 99: shift = 5; break;
        case 100: shift = 236; break;
        case 101: shift = 179; break;
        case 102: shift = 28; break;
        case 103: shift = 115; break;
        case 104: shift = 16; break;
        case 105: shift = 106; break;
        case 106: shift = 23; break;
        case 107: shift = 242; break;
        case 108: shift = 149; break;
        case 109: shift = 8; break;
        case 110: shift = 97; break;
        case 111: shift = 85; break;
        case 112: shift = 193; break;
        case 113: shift = 118; break;
        case 114: shift = 122; break;
        case 115: shift = 90; break;
        case 116: shift = 11; break;
        case 117: shift = 155; break;
        case 118: shift = 88; break;
        case 119: shift = 22; break;
        case 120: shift = 45; break;
        case 121: shift = 144; break;
        case 122: shift = 1; break;
        case 123: shift = 25; break;
        case 124: shift = 227; break;
        case 125: shift = 215; break;
        case 126: shift = 142; break;
        case 127: shift = 2; break;
        case 128: shift = 66; break;
        case 129: shift = 59; break;
        case 130: shift = 162; break;
        case 131: shift = 252; break;
        case 132: shift = 255; break;
        case 133: shift = 42; break;
        case 134: shift = 238; break;
        case 135: shift = 64; break;
        case 136: shift = 10; break;
        case 137: shift = 60; break;
        case 138: shift = 172; break;
        case 139: shift = 52; break;
        case 140: shift = 234; break;
        case 141: shift = 229; break;
        case 142: shift = 130; break;
        case 143: shift = 86; break;
        case 144: shift = 199; break;
        case 145: shift = 81; break;
        case 146: shift = 195; break;
        case 147: shift = 132; break;
        case 148: shift = 92; break;
        case 149: shift = 67; break;
        case 150: shift = 44; break;
        case 151: shift = 168; break;
        case 152: shift = 58; break;
        case 153: shift = 232; break;
        case 154: shift = 241; break;
        case 155: shift = 3; break;
        case 156: shift = 174; break;
        case 157: shift = 98; break;
        case 158: shift = 87; break;
        case 159: shift = 21; break;
        case 160: shift = 254; break;
        case 161: shift = 153; break;
        case 162: shift = 184; break;
        case 163: shift = 93; break;
        case 164: shift = 167; break;
        case 165: shift = 161; break;
        case 166: shift = 213; break;
        case 167: shift = 231; break;
        case 168: shift = 70; break;
        case 169: shift = 126; break;
        case 170: shift = 251; break;
        case 171: shift = 57; break;
        case 172: shift = 166; break;
        case 173: shift = 29; break;
        case 174: shift = 148; break;
        case 175: shift = 249; break;
        case 176: shift = 131; break;
        case 177: shift = 222; break;
        case 178: shift = 54; break;
        case 179: shift = 156; break;
        case 180: shift = 27; break;
        case 181: shift = 214; break;
        case 182: shift = 55; break;
        case 183: shift = 158; break;
        case 184: shift = 48; break;
        case 185: shift = 63; break;
        case 186: shift = 112; break;
        case 187: shift = 113; break;
        case 188: shift = 31; break;
        case 189: shift = 35; break;
        case 190: shift = 159; break;
        case 191: shift = 103; break;
        case 192: shift = 250; break;
        case 193: shift = 197; break;
        case 194: shift = 13; break;
        case 195: shift = 73; break;
        case 196: shift = 105; break;
        case 197: shift = 194; break;
        case 198: shift = 212; break;
        case 199: shift = 143; break;
        case 200: shift = 7; break;
        case 201: shift = 19; break;
        case 202: shift = 171; break;
        case 203: shift = 135; break;
        case 204: shift = 141; break;
        case 205: shift = 124; break;
        case 206: shift = 203; break;
        case 207: shift = 56; break;
        case 208: shift = 150; break;
        case 209: shift = 185; break;
        case 210: shift = 94; break;
        case 211: shift = 208; break;
        case 212: shift = 235; break;
        case 213: shift = 146; break;
        case 214: shift = 175; break;
        case 215: shift = 91; break;
        case 216: shift = 221; break;
        case 217: shift = 120; break;
        case 218: shift = 209; break;
        case 219: shift = 51; break;
        case 220: shift = 147; break;
        case 221: shift = 71; break;
        case 222: shift = 109; break;
        case 223: shift = 225; break;
        case 224: shift = 228; break;
        case 225: shift = 196; break;
        case 226: shift = 160; break;
        case 227: shift = 24; break;
        case 228: shift = 50; break;
        case 229: shift = 177; break;
        case 230: shift = 201; break;
        case 231: shift = 145; break;
        case 232: shift = 101; break;
        case 233: shift = 137; break;
        case 234: shift = 12; break;
        case 235: shift = 183; break;
        case 236: shift = 121; break;
        case 237: shift = 18; break;
        case 238: shift = 69; break;
        case 239: shift = 33; break;
        case 240: shift = 89; break;
        case 241: shift = 191; break;
        case 242: shift = 239; break;
        case 243: shift = 65; break;
        case 244: shift = 38; break;
        case 245: shift = 127; break;
        case 246: shift = 4; break;
        case 247: shift = 176; break;
        case 248: shift = 76; break;
        case 249: shift = 207; break;
        case 250: shift = 152; break;
        case 251: shift = 248; break;
        case 252: shift = 47; break;
        case 253: shift = 104; break;
        case 254: shift = 46; break;
        default: shift = 40; break;
      }
      // The two starting keys come from the low and the second byte of seed ^ key, each minus the
      // shift and wrapped into 0..255; for example, a low byte of 16 with shift 40 gives 16 - 40 +
      // 256 = 232.
      int mixed = seed ^ key;
      int evenKey = (mixed & 0xff) - shift;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((mixed & 0xffff) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions use separate key streams. After each char, its key is rotated right
      // by 3 within 8 bits and XORed with the char just decoded; for example, 232 (11101000)
      // rotates to 29 (00011101).
      for (int pos = 0; pos < chars.length; pos++) {
        char c = chars[pos];
        if (pos % 2 == 0) {
          chars[pos] = (char) (c ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
        }
        else {
          chars[pos] = (char) (c ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
        }
      }
      // Interned, so repeated lookups of a slot return the same instance the cache holds.
      decryptedCache[slot] = new String(chars).intern();
    }
    return decryptedCache[slot];
  }

  // rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so any throwable, checked ones included, is thrown as
    // it is; the RuntimeException return type lets callers write throw sneakyThrow(x) to end a
    // path.
    throw (T) thrown;
  }
}
