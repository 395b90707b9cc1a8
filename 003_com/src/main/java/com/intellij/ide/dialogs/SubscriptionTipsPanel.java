/*
 * Builds a Swing panel for a Descriptor with a tips checkbox, a consent checkbox and an expandable
 * HTML details section opened by a link and an arrow. The constructor checks the descriptor
 * against the context and the application info to decide whether to add any rows, then lays them
 * out with a GridBag. The query methods and collectTips later read the flags and checkbox states
 * that the constructor set. Most member calls go through Method objects fetched by numeric id with
 * a key built from the caller's arguments, and user-visible string keys come from a table that is
 * decoded lazily and cached. Exceptions from these calls are unwrapped and rethrown without
 * wrapping.
 */
package com.intellij.ide.dialogs;

import com.intellij.icons.AllIcons;
import com.intellij.ide.licensing.Descriptor;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationInfoEx;
import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.ui.BrowserHyperlinkListener;
import com.intellij.ui.DarculaColors;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBBox;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Uses GridBagLayout, set in the constructor's super call, so every row is added with a constraint
 * from the same GridBag instance.
 */
class SubscriptionTipsPanel extends JPanel {
  /**
   * Final, and assigned in the constructor once its localized label is resolved, which happens
   * before any early return, so both boxes exist even when the panel ends up with no rows.
   */
  private final JCheckBox consentBox;
  private final JCheckBox tipsBox;
  private boolean tipsEnabled;
  private boolean consentGiven;
  private boolean expanded;
  /**
   * Created empty in the constructor right after the three flags are cleared, before any message
   * lookup that could throw.
   */
  private final List<Runnable> pendingActions;
  /**
   * Filled by the static initializer with 11 entries, each of which still needs the per-call key
   * transform in $getString0 before use.
   */
  private static final String[] $ENCODED_STRINGS;
  /**
   * Cache parallel to the encoded table, holding 11 null slots when created; $getString0 fills a
   * slot on its first request and returns the stored interned string after that.
   */
  private static final String[] $DECODED_STRINGS;

  // fills the encoded string table
  static {
    // Eleven slots, matching the cache allocated when the last chunk is stored; count is the next
    // free slot.
    String[] table = new String[11];
    int count = 0;
    String data = "";
    int dataLength = ""
      .length();
    // Length of the first chunk only; after that, each chunk length is read from the char that
    // follows the previous chunk, so the data is a run of length-prefixed segments.
    char chunkLength = '\u0015';
    int offset = -1;
    nextChunk:
    while (true) {
      // Seed for the first data run; the second run, loaded once the first is used up, uses 96
      // instead.
      int seed = 25;
      // Pre-incrementing moves offset past the length char, so every chunk starts right after its
      // own length.
      offset++;
      String chunk = data.substring(offset, offset + chunkLength);
      int pass = -1;
      while (true) {
        // pass starts at -1, so chunks of the first run go through the default case of the switch
        // below; the second run sets it to 0, and that case publishes the tables.
        int mode = pass;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        int limit = charCount;
        char[] buffer = chars;
        int key = seed;
        int checkEnd;
        if (charCount <= 1) {
          checkEnd = 0;
        } else {
          checkEnd = 1;
        }
        while (true) {
          if (checkEnd != 0) {
            // Once the whole chunk is transformed, it is interned and stored, and offset moves
            // past the chunk to the next length char.
            if (limit <= index) {
              String value = new String(buffer).intern();
              switch (mode) {
                case 0:
                  table[count++] = value;
                  // In the final run, reaching the end of the data publishes the table, allocates
                  // the empty cache and leaves the initializer.
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    break;
                  }
                  $ENCODED_STRINGS = table;
                  $DECODED_STRINGS = new String[11];
                  break nextChunk;
                default:
                  table[count++] = value;
                  if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    continue nextChunk;
                  }
                  // End of the first run: this loads the second data run with its own first chunk
                  // length and resets offset to -1, then breaks out so the chunk is read with seed
                  // 96.
                  data = "";
                  dataLength = ""
                    .length();
                  chunkLength = '\u0016';
                  offset = -1;
                  break;
              }
              seed = 96;
              offset++;
              chunk = data.substring(offset, offset + chunkLength);
              pass = 0;
              break;
            }
            checkEnd = 0;
            continue;
          }
          // Transforms one char per pass by XOR with the seed XOR a mask picked by index modulo 7.
          // Example: seed 25 at index 8 picks mask 123, so the char is XORed with 25 ^ 123 = 98.
          int currentKey = key;
          char[] target = buffer;
          int position = index;
          while (true) {
            char current = target[position];
            int mask;
            switch (index % 7) {
              case 0: mask = 98; break;
              case 1: mask = 123; break;
              case 2: mask = 20; break;
              case 3: mask = 86; break;
              case 4: mask = 35; break;
              case 5: mask = 68; break;
              default: mask = 79; break;
            }
            target[position] = (char) (current ^ (currentKey ^ mask));
            index++;
            // key is the seed, 25 or 96, so it is never zero here, and each pass handles exactly
            // one char before the end test runs again.
            if (key != 0) {
              checkEnd = 1;
              break;
            }
            currentKey = key;
            target = buffer;
            position = key;
          }
        }
      }
    }
  }

  /**
   * Looks up a theme color by a decoded name key, falling back to a JBColor that is RGB 0x2470B3
   * in light themes and DarculaColors.BLUE in dark ones when the name is not defined.
   */
  @NotNull
  private static JBColor loadNamedColor(long key) {
    try {
      try {
        return JBColor.namedColor($getString0(-732681300 + -(char) -5485, -732681300 + -(char) -2906, (int) key),
          new JBColor(new Color(2388147), DarculaColors.BLUE));
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
    } catch (Throwable undeclared) {
      // Any other Throwable, checked or not, goes out unchanged through rethrow$, so the method
      // needs no throws clause.
      throw rethrow$(undeclared);
    }
  }

  /**
   * keyHigh, keyMiddle and keyLow together form the 64-bit key that every id lookup below takes.
   * Construction can return early and leave the panel with no rows.
   */
  SubscriptionTipsPanel(char keyHigh, ActionContext context, short keyMiddle, Descriptor descriptor, int keyLow) {
    super(new GridBagLayout());
    // Packs the parts into one long: keyHigh in bits 48-63, keyMiddle in bits 32-47 and keyLow in
    // bits 0-31; the shifts drop sign extension. Example: 1, (short) -1 and 3 give
    // 0x0001FFFF00000003.
    long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
    // Each sub-key is the main key XORed with a fixed constant; the sub-keys passed on as char,
    // short and int are split back using the same bit layout.
    long messageKey = key ^ 0x210cedd94ab7L;
    long descriptorKey = key ^ 0x334ae0b7e044L;
    // Reverses the packing: >>>48 gives bits 48-63, <<16>>>48 gives bits 32-47, and the int cast
    // keeps bits 0-31.
    int descriptorKeyHigh = (int) (descriptorKey >>> 48);
    int descriptorKeyMiddle = (int) (descriptorKey << 16 >>> 48);
    int descriptorKeyLow = (int) (descriptorKey << 32 >>> 32);
    long appInfoKey = key ^ 0x7197dfd53c76L;
    long checkKey = key ^ 0x63d8ce59c3fcL;
    long paneKey = key ^ 0x457f1c283173L;
    int paneKeyHigh = (int) (paneKey >>> 48);
    int paneKeyMiddle = (int) (paneKey << 16 >>> 48);
    int paneKeyLow = (int) (paneKey << 32 >>> 32);
    long arrowKey = key ^ 0x35dff32e22e0L;
    try {
      // Three boolean flags on this panel are cleared first; each is set to true later only on the
      // path that passes the descriptor checks or adds the matching row.
      com.jetbrains.codeWithMe.model.c.c(-5439444702210327258L, key).setBoolean(this, false);
      com.jetbrains.codeWithMe.model.c.c(-5439283296474098598L, key).setBoolean(this, false);
      com.jetbrains.codeWithMe.model.c.c(-5439365784117472306L, key).setBoolean(this, false);
      pendingActions = new ArrayList<>();
      String tipsMessageKey = $getString0(-1388948790 - -26671, -1388948790 - -22045, (int) key);
      Object[] messageParams = new Object[1];
      Object[] nameArgs = com.jetbrains.codeWithMe.model.c.a(descriptor);
      Method nameMethod = com.jetbrains.codeWithMe.model.c.d(-5298777105342094393L, key);
      String descriptorName;
      try {
        // The descriptor's display name comes from a call on context with arguments built from the
        // descriptor; it becomes the single parameter of the tips message.
        descriptorName = (String) nameMethod.invoke(context, nameArgs);
      } catch (InvocationTargetException e) {
        // Unwrapping InvocationTargetException lets the invoked method's own exception propagate,
        // here and at every invoke below.
        throw e.getTargetException();
      }
      messageParams[0] = descriptorName;
      Object[] tipsMessageArgs = com.jetbrains.codeWithMe.model.c.a(tipsMessageKey, messageKey, messageParams);
      Method tipsMessageMethod = com.jetbrains.codeWithMe.model.c.d(-5310019049673798098L, key);
      String tipsText;
      try {
        // Invoked with a null receiver, so the target method is static; the message key, the
        // message sub-key and the parameter array are its inputs.
        tipsText = (String) tipsMessageMethod.invoke(null, tipsMessageArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      tipsBox = new JCheckBox(tipsText);
      Object[] consentMessageArgs = com.jetbrains.codeWithMe.model.c.a(
        $getString0(-1388948790 - -26672, 1388948790 - 15570, (int) key), messageKey, new Object[0]);
      Method consentMessageMethod = com.jetbrains.codeWithMe.model.c.d(-5310019049673798098L, key);
      String consentText;
      try {
        consentText = (String) consentMessageMethod.invoke(null, consentMessageArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      consentBox = new JCheckBox(consentText);
      // token is read once and never reassigned in the constructor; together with the key parts it
      // decides which branch of each labeled block runs.
      String token = NotificationHelper.getToken();
      // Stays true unless the application info is consulted and reports that tips are unavailable;
      // later it decides whether the tips row is added.
      boolean tipsAvailable = true;
      enabling:
      {
        enable:
        {
          boolean matches;
          matched:
          {
            IllegalStateException failure;
            fallback:
            {
              try {
                Object[] currentArgs = com.jetbrains.codeWithMe.model.c.a((char) descriptorKeyHigh,
                  (short) descriptorKeyMiddle, descriptorKeyLow);
                Method currentMethod = com.jetbrains.codeWithMe.model.c.d(-5297654465031969724L, key);
                Descriptor currentDescriptor;
                try {
                  currentDescriptor = (Descriptor) currentMethod.invoke(context, currentArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                // Compares the given descriptor with the one the context returns for the
                // descriptor sub-key. A non-null token keeps this result and skips the fallback,
                // while a null token sends a mismatch to the fallback check below.
                matches = descriptor.equals(currentDescriptor);
                if (token != null) {
                  break matched;
                }
                if (!matches) {
                  break fallback;
                }
              } catch (IllegalStateException e) {
                throw passThrough(e);
              }
              // Reached only when the descriptors match and token is null; the ApplicationInfoEx
              // comes from a static call keyed by the app-info sub-key.
              Object[] appInfoArgs = com.jetbrains.codeWithMe.model.c.a(appInfoKey);
              Method appInfoMethod = com.jetbrains.codeWithMe.model.c.d(-5439305334081479800L, key);
              ApplicationInfoEx appInfo;
              try {
                appInfo = (ApplicationInfoEx) appInfoMethod.invoke(null, appInfoArgs);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              tipsCheck:
              {
                ApplicationInfoEx tipsInfo;
                readTips:
                {
                  formPresent:
                  {
                    IllegalStateException stateFailure;
                    try {
                      // A negative keyMiddle skips the subscription checks and leaves
                      // tipsAvailable true.
                      if (keyMiddle < 0) {
                        break tipsCheck;
                      }
                      tipsInfo = appInfo;
                      if (token != null) {
                        break readTips;
                      }
                      // A present form id goes on to read areSubscriptionTipsAvailable; a null one
                      // falls through to the return below.
                      if (tipsInfo.getSubscriptionFormId() != null) {
                        break formPresent;
                      }
                    } catch (IllegalStateException e) {
                      try {
                        throw passThrough(e);
                      } catch (IllegalStateException rethrown) {
                        stateFailure = rethrown;
                        throw passThrough(stateFailure);
                      }
                    }
                    // without a subscription form the panel stays empty
                    try {
                      return;
                    } catch (IllegalStateException e) {
                      stateFailure = e;
                    }
                    throw passThrough(stateFailure);
                  }
                  tipsInfo = appInfo;
                }
                tipsAvailable = tipsInfo.areSubscriptionTipsAvailable();
              }
              try {
                if (keyHigh < '\0') {
                  break enabling;
                }
                // Breaking out of the enable block here lands on the statement that sets the third
                // flag to true.
                if (token == null) {
                  break enable;
                }
              } catch (IllegalStateException e) {
                failure = e;
                throw passThrough(failure);
              }
            }
            try {
              // Fallback used when the descriptors differ: a call on context with the check
              // sub-key and the descriptor decides matches.
              Object[] checkArgs = com.jetbrains.codeWithMe.model.c.a(checkKey, descriptor);
              Method checkMethod = com.jetbrains.codeWithMe.model.c.d(-5356863547788969889L, key);
              try {
                matches = (Boolean) checkMethod.invoke(context, checkArgs);
                break matched;
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
            } catch (IllegalStateException e) {
              failure = e;
            }
            throw passThrough(failure);
          }
          // A false match on either path returns before any component is added; the flags cleared
          // at the start then stay false.
          if (!matches) {
            return;
          }
        }
        // Set only after the descriptor checks pass; it is one of the three flags cleared at the
        // start.
        com.jetbrains.codeWithMe.model.c.c(-5439365784117472306L, key).setBoolean(this, true);
      }
      // Anchor 18 is GridBagConstraints.NORTHWEST and fill 2 is HORIZONTAL; with weightx 1.0, each
      // row stretches across the panel and keeps to the top-left.
      GridBag bag = new GridBag().setDefaultAnchor(18).setDefaultWeightX(1.0).setDefaultFill(2);
      Object detailsText;
      textReady:
      {
        boxesAdded:
        {
          tipsRow:
          {
            IllegalStateException failure;
            try {
              // detailsText starts as token. When keyMiddle is not positive, both boxes and the
              // details message are skipped, and the details pane is built from that value.
              detailsText = token;
              if (keyMiddle <= 0) {
                break textReady;
              }
              // A non-null token skips both checkbox rows but still loads the details message.
              if (detailsText != null) {
                break boxesAdded;
              }
              // The tips row is added only when tipsAvailable holds; the consent row below is
              // added on every path that reaches it.
              if (!tipsAvailable) {
                break tipsRow;
              }
            } catch (IllegalStateException e) {
              try {
                throw passThrough(e);
              } catch (IllegalStateException rethrown) {
                failure = rethrown;
                throw passThrough(failure);
              }
            }
            try {
              // Adds the checkbox read from the panel with a 15-pixel bottom inset, then sets the
              // flag that records that this row was added.
              add((JCheckBox) com.jetbrains.codeWithMe.model.c.c(-5440215125899969458L, key).get(this),
                bag.nextLine().insetBottom(15));
              com.jetbrains.codeWithMe.model.c.c(-5439444702210327258L, key).setBoolean(this, true);
              break tipsRow;
            } catch (IllegalStateException e) {
              failure = e;
            }
            throw passThrough(failure);
          }
          // Goes on its own line below the tips row, if that row exists; the flag set next records
          // that this row was added.
          add((JCheckBox) com.jetbrains.codeWithMe.model.c.c(-5440329298179005983L, key).get(this),
            bag.nextLine());
          com.jetbrains.codeWithMe.model.c.c(-5439283296474098598L, key).setBoolean(this, true);
        }
        Object[] detailsMessageArgs = com.jetbrains.codeWithMe.model.c.a(
          $getString0(-1388948790 - -26673, 1388948790 - 26568, (int) key), messageKey, new Object[0]);
        Method detailsMessageMethod = com.jetbrains.codeWithMe.model.c.d(-5310019049673798098L, key);
        try {
          // Replaces the token value with the localized details text whenever keyMiddle was
          // positive.
          detailsText = detailsMessageMethod.invoke(null, detailsMessageArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      Object[] detailsPaneArgs = com.jetbrains.codeWithMe.model.c.a((char) paneKeyHigh, detailsText,
        (short) paneKeyMiddle, paneKeyLow);
      Method detailsPaneMethod = com.jetbrains.codeWithMe.model.c.d(-5440090358758994150L, key);
      JEditorPane createdDetailsPane;
      try {
        // Built by the static method looked up for the pane id, with the details text and the pane
        // sub-key split into three parts; the link pane below uses the same call.
        createdDetailsPane = (JEditorPane) detailsPaneMethod.invoke(null, detailsPaneArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      JEditorPane detailsPane = createdDetailsPane;
      detailsPane.addHyperlinkListener(new BrowserHyperlinkListener());
      // Starts hidden; after that, its visibility follows the shared detailsShown value.
      detailsPane.setVisible(false);
      // Shared by the link listener and the arrow action, so both work on the same expanded state.
      AtomicBoolean detailsShown = new AtomicBoolean(false);
      Object[] linkMessageArgs = com.jetbrains.codeWithMe.model.c.a(
        $getString0(-1388948790 - -26674, -1388948790 - -20759, (int) key), messageKey, new Object[0]);
      Method linkMessageMethod = com.jetbrains.codeWithMe.model.c.d(-5310019049673798098L, key);
      Object linkText;
      try {
        linkText = linkMessageMethod.invoke(null, linkMessageArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] linkPaneArgs = com.jetbrains.codeWithMe.model.c.a((char) paneKeyHigh, linkText,
        (short) paneKeyMiddle, paneKeyLow);
      Method linkPaneMethod = com.jetbrains.codeWithMe.model.c.d(-5440090358758994150L, key);
      JEditorPane createdLinkPane;
      try {
        createdLinkPane = (JEditorPane) linkPaneMethod.invoke(null, linkPaneArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      JEditorPane linkPane = createdLinkPane;
      // DetailsLinkListener gets the panel, the shared flag and the details pane, so a link click
      // and the arrow act on the same state.
      linkPane.addHyperlinkListener(new DetailsLinkListener(this, detailsShown, detailsPane));
      // Uses the small font so the link line matches the small text styled inside the HTML panes.
      linkPane.setFont(JBUI.Fonts.smallFont());
      // the arrow toggles the details pane and notifies the listeners
      Object[] arrowArgs = com.jetbrains.codeWithMe.model.c.a(null, AllIcons.General.ArrowDown, arrowKey, (Runnable) () -> {
        try {
          // The lambda uses its own fixed key for id lookups, not the constructor key.
          long lambdaKey = 2507069437069L;
          String lambdaToken = NotificationHelper.getToken();
          boolean shown;
          try {
            Object[] getArgs = com.jetbrains.codeWithMe.model.c.d();
            Method getMethod = com.jetbrains.codeWithMe.model.c.d(-5388899310382178540L, lambdaKey);
            try {
              shown = (Boolean) getMethod.invoke(detailsShown, getArgs);
            } catch (InvocationTargetException invocation) {
              throw invocation.getTargetException();
            }
            // With a null token, the value read is inverted, so each click flips hidden to shown
            // and back; with a non-null token, the same value is written back unchanged.
            if (lambdaToken == null) {
              shown = !shown;
            }
          } catch (IllegalStateException stateFailure) {
            throw passThrough(stateFailure);
          }
          Object[] setArgs = com.jetbrains.codeWithMe.model.c.a(shown);
          Method setMethod = com.jetbrains.codeWithMe.model.c.d(-5336125654264627011L, lambdaKey);
          try {
            setMethod.invoke(detailsShown, setArgs);
          } catch (InvocationTargetException invocation) {
            throw invocation.getTargetException();
          }
          Object[] visibleArgs = com.jetbrains.codeWithMe.model.c.d();
          Method visibleMethod = com.jetbrains.codeWithMe.model.c.d(-5388899310382178540L, lambdaKey);
          boolean visible;
          try {
            // Read again after the write, so the pane follows the value that was actually stored.
            visible = (Boolean) visibleMethod.invoke(detailsShown, visibleArgs);
          } catch (InvocationTargetException invocation) {
            throw invocation.getTargetException();
          }
          // Visibility is updated before the Runnables from the panel's List run, so each of them
          // sees the new state.
          detailsPane.setVisible(visible);
          ((List) com.jetbrains.codeWithMe.model.c.c(-5252898828215241217L, lambdaKey).get(this))
            .forEach((Consumer<Runnable>) Runnable::run);
        } catch (Throwable thrown) {
          // Any Throwable from the lookups or the Runnables, including checked ones, leaves the
          // action unchanged through rethrow$.
          throw rethrow$(thrown);
        }
      });
      Method arrowMethod = com.jetbrains.codeWithMe.model.c.d(-5472782087141570198L, key);
      ExpandArrow createdArrow;
      try {
        createdArrow = (ExpandArrow) arrowMethod.invoke(null, arrowArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      ExpandArrow arrow = createdArrow;
      // The arrow and the link share one horizontal row 15 pixels below the boxes, and the details
      // pane sits under it with a 10-pixel gap.
      Box box = JBBox.createHorizontalBox();
      box.add(arrow);
      box.add(linkPane);
      add(box, bag.nextLine().insetTop(15));
      add(detailsPane, bag.nextLine().insetTop(10));
    } catch (Throwable undeclared) {
      throw rethrow$(undeclared);
    }
  }

  /**
   * Answers from a flag read from the panel and, in one case, the checkbox state: with a positive
   * key and a null token, the result is the flag and the checkbox's isSelected() together.
   * Example: flag true and box unticked returns false; flag false returns false without reading
   * the box.
   */
  boolean isTipsSelected(long key) {
    try {
      String token = NotificationHelper.getToken();
      boolean selected;
      String currentToken;
      IllegalStateException failure;
      resolved:
      {
        checked:
        {
          IllegalStateException stateFailure;
          try {
            selected = com.jetbrains.codeWithMe.model.c.c(-6882866424506324514L, key).getBoolean(this);
            currentToken = token;
            // A key of zero or less skips the checkbox and returns the flag as read.
            if (key <= 0L) {
              break resolved;
            }
            // A non-null token also returns the flag without reading the checkbox.
            if (currentToken != null) {
              break checked;
            }
            if (!selected) {
              selected = false;
              return selected;
            }
          } catch (IllegalStateException e) {
            try {
              throw passThrough(e);
            } catch (IllegalStateException rethrown) {
              stateFailure = rethrown;
              throw passThrough(stateFailure);
            }
          }
          try {
            selected = ((JCheckBox) com.jetbrains.codeWithMe.model.c.c(-6883636021480691530L, key).get(this))
              .isSelected();
            break checked;
          } catch (IllegalStateException e) {
            stateFailure = e;
          }
          throw passThrough(stateFailure);
        }
        try {
          currentToken = token;
        } catch (IllegalStateException e) {
          failure = e;
          throw passThrough(failure);
        }
      }
      try {
        if (currentToken != null) {
          return selected;
        }
        if (!selected) {
          selected = false;
          return selected;
        }
        return true;
      } catch (IllegalStateException e) {
        failure = e;
      }
      throw passThrough(failure);
    } catch (Throwable undeclared) {
      throw rethrow$(undeclared);
    }
  }

  /**
   * Same decision structure as isTipsSelected but with its own ids for the flag and the checkbox:
   * with a positive key and a null token, the result is the flag and the checkbox's isSelected()
   * together; otherwise it is the flag alone.
   */
  boolean isConsentSelected(long key) {
    try {
      String token = NotificationHelper.getToken();
      boolean selected;
      String currentToken;
      IllegalStateException failure;
      resolved:
      {
        checked:
        {
          IllegalStateException stateFailure;
          try {
            selected = com.jetbrains.codeWithMe.model.c.c(8342913638095639326L, key).getBoolean(this);
            currentToken = token;
            if (key <= 0L) {
              break resolved;
            }
            if (currentToken != null) {
              break checked;
            }
            if (!selected) {
              selected = false;
              return selected;
            }
          } catch (IllegalStateException e) {
            try {
              throw passThrough(e);
            } catch (IllegalStateException rethrown) {
              stateFailure = rethrown;
              throw passThrough(stateFailure);
            }
          }
          try {
            selected = ((JCheckBox) com.jetbrains.codeWithMe.model.c.c(8341830044689245861L, key).get(this))
              .isSelected();
            break checked;
          } catch (IllegalStateException e) {
            stateFailure = e;
          }
          throw passThrough(stateFailure);
        }
        try {
          currentToken = token;
        } catch (IllegalStateException e) {
          failure = e;
          throw passThrough(failure);
        }
      }
      try {
        if (currentToken != null) {
          return selected;
        }
        if (!selected) {
          selected = false;
          return selected;
        }
        return true;
      } catch (IllegalStateException e) {
        failure = e;
      }
      throw passThrough(failure);
    } catch (Throwable undeclared) {
      throw rethrow$(undeclared);
    }
  }

  /**
   * Reads an object from the panel by id and invokes a Method on it with the listener as the only
   * argument; nothing is returned or checked afterwards.
   */
  void addListener(long key, Runnable listener) {
    try {
      Object listeners = com.jetbrains.codeWithMe.model.c.c(6752000398777835349L, key).get(this);
      Object[] addArgs = com.jetbrains.codeWithMe.model.c.a(listener);
      Method addMethod = com.jetbrains.codeWithMe.model.c.d(6864405240904918745L, key);
      try {
        addMethod.invoke(listeners, addArgs);
        return;
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable undeclared) {
      throw rethrow$(undeclared);
    }
  }

  /**
   * Returns null when the flag read first is false; otherwise it returns a list of at most two
   * decoded strings, each added after a boolean check that the panel runs on itself.
   */
  @Nullable
  List collectTips(long key) {
    try {
      long firstCheckKey = key ^ 0x3fecb2453d82L;
      long secondCheckKey = key ^ 0x1c2d034dee3eL;
      String token = NotificationHelper.getToken();
      try {
        if (!com.jetbrains.codeWithMe.model.c.c(-7063523387530822988L, key).getBoolean(this)) {
          return null;
        }
      } catch (IllegalStateException e) {
        throw passThrough(e);
      }
      ArrayList list = new ArrayList<>();
      IllegalStateException failure;
      IllegalStateException finalFailure;
      failed:
      {
        boolean selected;
        String currentToken;
        tail:
        {
          secondCheck:
          {
            firstDone:
            {
              IllegalStateException stateFailure;
              try {
                // The first check is a call on this with its own sub-key; a true result adds the
                // first string before the second check runs.
                Object[] firstArgs = com.jetbrains.codeWithMe.model.c.a(firstCheckKey);
                Method firstMethod = com.jetbrains.codeWithMe.model.c.d(-6924522514569351413L, key);
                try {
                  selected = (Boolean) firstMethod.invoke(this, firstArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                currentToken = token;
                // A negative key skips the first addition and the second check, and the first
                // check's result alone decides whether the second string is added.
                if (key < 0L) {
                  break tail;
                }
                // A non-null token jumps to the end and returns the list, which is still empty at
                // this point.
                if (currentToken != null) {
                  break secondCheck;
                }
                if (!selected) {
                  break firstDone;
                }
              } catch (IllegalStateException e) {
                try {
                  throw passThrough(e);
                } catch (IllegalStateException rethrown) {
                  stateFailure = rethrown;
                  throw passThrough(stateFailure);
                }
              }
              try {
                Object[] addArgs = com.jetbrains.codeWithMe.model.c.a($getString0(-252047610 - -(char) -31615,
                  -252047610 - -(char) -31273, (int) key));
                Method addMethod = com.jetbrains.codeWithMe.model.c.d(-6987302627710179694L, key);
                try {
                  addMethod.invoke(list, addArgs);
                  break firstDone;
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
              } catch (IllegalStateException e) {
                stateFailure = e;
              }
              throw passThrough(stateFailure);
            }
            // The second check uses its own sub-key; its result replaces the first one and decides
            // whether the second string is added.
            Object[] secondArgs = com.jetbrains.codeWithMe.model.c.a(secondCheckKey);
            Method secondMethod = com.jetbrains.codeWithMe.model.c.d(-6924319397637148781L, key);
            try {
              selected = (Boolean) secondMethod.invoke(this, secondArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          try {
            currentToken = token;
          } catch (IllegalStateException e) {
            failure = e;
            break failed;
          }
        }
        try {
          try {
            // The second string is added only when the token is null and the latest check returned
            // true. Example: both checks true, null token and a non-negative key give a list with
            // the first string and then the second.
            if (currentToken != null || !selected) {
              return list;
            }
          } catch (IllegalStateException e) {
            failure = e;
            break failed;
          }
          Object[] addArgs = com.jetbrains.codeWithMe.model.c.a($getString0(-252047610 - -(char) -31618,
            -252047610 - -(char) -29058, (int) key));
          Method addMethod = com.jetbrains.codeWithMe.model.c.d(-6987302627710179694L, key);
          try {
            ((Boolean) addMethod.invoke(list, addArgs)).booleanValue();
            return list;
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        } catch (IllegalStateException e) {
          finalFailure = e;
          throw passThrough(finalFailure);
        }
      }
      try {
        throw passThrough(failure);
      } catch (IllegalStateException e) {
        finalFailure = e;
      }
      throw passThrough(finalFailure);
    } catch (Throwable undeclared) {
      throw rethrow$(undeclared);
    }
  }

  /**
   * Wraps raw HTML text in a document with a styling element built from the small font, the
   * disabled label color and a link color, and shows it in a viewer pane from
   * SwingHelper.HtmlViewerBuilder. The text is inserted unescaped, so callers must pass markup
   * they want rendered.
   */
  private static JEditorPane htmlPane(@NlsContexts.DetailedDescription char keyHigh,
                                      @NlsContexts.DetailedDescription String text,
                                      short keyMiddle, int keyLow) {
    try {
      // Same packing of the three key parts as in the constructor.
      long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long colorKey = key ^ 0x6ae4654dca92L;
      JEditorPane pane = new SwingHelper.HtmlViewerBuilder().create();
      HtmlBuilder builder = new HtmlBuilder();
      HtmlChunk.Element style = HtmlChunk.tag($getString0(-1323413790 - -15530, 1323413790 - 13953, (int) key));
      JBFont font = JBUI.Fonts.smallFont();
      Color labelDisabledForeground = UIUtil.getLabelDisabledForeground();
      Object[] colorArgs = com.jetbrains.codeWithMe.model.c.a(colorKey);
      // The link color comes from a static call keyed by the color sub-key and is passed to
      // getCssFontDeclaration with a null fourth argument.
      Method colorMethod = com.jetbrains.codeWithMe.model.c.d(-8794930467918228764L, key);
      JBColor linkColor;
      try {
        linkColor = (JBColor) colorMethod.invoke(null, colorArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      builder.append(style.addRaw(UIUtil.getCssFontDeclaration(font, labelDisabledForeground, linkColor, null)));
      builder.append(HtmlChunk.raw(text).wrapWith(HtmlChunk.body()));
      // The final markup puts the styling element and the body inside one html element.
      pane.setText(builder.wrapWith(HtmlChunk.html()).toString());
      return pane;
    } catch (Throwable undeclared) {
      throw rethrow$(undeclared);
    }
  }

  /**
   * Returns the running application's ApplicationInfo when an application exists. With a null
   * token and no application, it falls back to ApplicationInfoImpl's shadow instance; with a
   * non-null token, it returns whatever was found, which may be null. The result is cast to
   * ApplicationInfoEx.
   */
  private static ApplicationInfoEx getAppInfo(long key) {
    String token = NotificationHelper.getToken();
    ApplicationInfo info = null;
    if (ApplicationManager.getApplication() != null) {
      info = ApplicationInfo.getInstance();
    }
    ApplicationInfo result;
    resolved:
    {
      present:
      {
        try {
          result = info;
          if (token != null) {
            break resolved;
          }
          if (result != null) {
            break present;
          }
        } catch (IllegalStateException e) {
          throw passThrough(e);
        }
        info = ApplicationInfoImpl.getShadowInstance();
      }
      result = info;
    }
    return (ApplicationInfoEx) result;
  }

  /**
   * Returns its argument unchanged, so throw passThrough(e) rethrows the same
   * IllegalStateException with its original stack trace.
   */
  private static IllegalStateException passThrough(IllegalStateException e) {
    return e;
  }

  // decodes and caches the string at the given index
  private static String $getString0(int index, int salt, int key) {
    // The slot is index XOR key XOR 0xdee, cut to 16 bits; it must fall in 0 to 10, or the table
    // access throws ArrayIndexOutOfBoundsException.
    int slot = (index ^ key ^ 0xdee) & 0xffff;
    // Each slot is decoded once; later calls for a filled slot return the cached interned string
    // without recomputing, whatever salt they pass.
    if ($DECODED_STRINGS[slot] == null) {
      char[] data = $ENCODED_STRINGS[slot].toCharArray();
      int shift;
      // The low byte of the first char picks a shift from the switch below, with the default case
      // covering 255.
      switch (data[0] & 0xff) {
        case 0: shift = 54; break;
        case 1: shift = 122; break;
        case 2: shift = 108; break;
        case 3: shift = 119; break;
        case 4: shift = 183; break;
        case 5: shift = 45; break;
        case 6: shift = 175; break;
        case 7: shift = 107; break;
        case 8: shift = 36; break;
        case 9: shift = 222; break;
        case 10: shift = 247; break;
        case 11: shift = 67; break;
        case 12: shift = 151; break;
        case 13: shift = 26; break;
        case 14: shift = 111; break;
        case 15: shift = 16; break;
        case 16: shift = 193; break;
        case 17: shift = 192; break;
        case 18: shift = 85; break;
        case 19: shift = 77; break;
        case 20: shift = 69; break;
        case 21: shift = 147; break;
        case 22: shift = 210; break;
        case 23: shift = 221; break;
        case 24: shift = 204; break;
        case 25: shift = 172; break;
        case 26: shift = 84; break;
        case 27: shift = 185; break;
        case 28: shift = 131; break;
        case 29: shift = 238; break;
        case 30: shift = 61; break;
        case 31: shift = 229; break;
        case 32: shift = 99; break;
        case 33: shift = 203; break;
        case 34: shift = 169; break;
        case 35: shift = 65; break;
        case 36: shift = 78; break;
        case 37: shift = 98; break;
        case 38: shift = 137; break;
        case 39: shift = 126; break;
        case 40: shift = 56; break;
        case 41: shift = 232; break;
        case 42: shift = 250; break;
        case 43: shift = 243; break;
        case 44: shift = 4; break;
        case 45: shift = 7; break;
        case 46: shift = 217; break;
        case 47: shift = 40; break;
        case 48: shift = 208; break;
        case 49: shift = 109; break;
        case 50: shift = 89; break;
        case 51: shift = 14; break;
        case 52: shift = 102; break;
        case 53: shift = 138; break;
        case 54: shift = 162; break;
        case 55: shift = 200; break;
        case 56: shift = 152; break;
        case 57: shift = 191; break;
        case 58: shift = 215; break;
        case 59: shift = 199; break;
        case 60: shift = 42; break;
        case 61: shift = 233; break;
        case 62: shift = 176; break;
        case 63: shift = 29; break;
        case 64: shift = 123; break;
        case 65: shift = 254; break;
        case 66: shift = 31; break;
        case 67: shift = 91; break;
        case 68: shift = 81; break;
        case 69: shift = 8; break;
        case 70: shift = 75; break;
        case 71: shift = 145; break;
        case 72: shift = 71; break;
        case 73: shift = 116; break;
        case 74: shift = 159; break;
        case 75: shift = 11; break;
        case 76: shift = 149; break;
        case 77: shift = 167; break;
        case 78: shift = 136; break;
        case 79: shift = 146; break;
        case 80: shift = 190; break;
        case 81: shift = 226; break;
        case 82: shift = 168; break;
        case 83: shift = 93; break;
        case 84: shift = 34; break;
        case 85: shift = 166; break;
        case 86: shift = 21; break;
        case 87: shift = 224; break;
        case 88: shift = 62; break;
        case 89: shift = 211; break;
        case 90: shift = 110; break;
        case 91: shift = 216; break;
        case 92: shift = 196; break;
        case 93: shift = 68; break;
        case 94: shift = 13; break;
        case 95: shift = 125; break;
        case 96: shift = 15; break;
        case 97: shift = 18; break;
        case 98: shift = 242; break;
        case 99: shift = 2; break;
        case 100: shift = 0; break;
        case 101: shift = 160; break;
        case 102: shift = 127; break;
        case 103: shift = 32; break;
        case 104: shift = 246; break;
        case 105: shift = 39; break;
        case 106: shift = 66; break;
        case 107: shift = 82; break;
        case 108: shift = 5; break;
        case 109: shift = 240; break;
        case 110: shift = 219; break;
        case 111: shift = 218; break;
        case 112: shift = 139; break;
        case 113: shift = 171; break;
        case 114: shift = 97; break;
        case 115: shift = 60; break;
        case 116: shift = 255; break;
        case 117: shift = 49; break;
        case 118: shift = 195; break;
        case 119: shift = 143; break;
        case 120: shift = 17; break;
        case 121: shift = 124; break;
        case 122: shift = 52; break;
        case 123: shift = 174; break;
        case 124: shift = 237; break;
        case 125: shift = 53; break;
        case 126: shift = 114; break;
        case 127: shift = 41; break;
        case 128: shift = 156; break;
        case 129: shift = 64; break;
        case 130: shift = 173; break;
        case 131: shift = 189; break;
        case 132: shift = 88; break;
        case 133: shift = 155; break;
        case 134: shift = 70; break;
        case 135: shift = 213; break;
        case 136: shift = 220; break;
        case 137: shift = 9; break;
        case 138: shift = 76; break;
        case 139: shift = 132; break;
        case 140: shift = 24; break;
        case 141: shift = 79; break;
        case 142: shift = 129; break;
        case 143: shift = 44; break;
        case 144: shift = 188; break;
        case 145: shift = 158; break;
        case 146: shift = 154; break;
        case 147: shift = 164; break;
        case 148: shift = 244; break;
        case 149: shift = 59; break;
        case 150: shift = 239; break;
        case 151: shift = 241; break;
        case 152: shift = 142; break;
        case 153: shift = 140; break;
        case 154: shift = 27; break;
        case 155: shift = 43; break;
        case 156: shift = 170; break;
        case 157: shift = 115; break;
        case 158: shift = 80; break;
        case 159: shift = 10; break;
        case 160: shift = 48; break;
        case 161: shift = 95; break;
        case 162: shift = 134; break;
        case 163: shift = 153; break;
        case 164: shift = 74; break;
        case 165: shift = 22; break;
        case 166: shift = 30; break;
        case 167: shift = 92; break;
        case 168: shift = 83; break;
        case 169: shift = 118; break;
        case 170: shift = 51; break;
        case 171: shift = 228; break;
        case 172: shift = 253; break;
        case 173: shift = 113; break;
        case 174: shift = 101; break;
        case 175: shift = 248; break;
        case 176: shift = 47; break;
        case 177: shift = 58; break;
        case 178: shift = 187; break;
        case 179: shift = 214; break;
        case 180: shift = 179; break;
        case 181: shift = 249; break;
        case 182: shift = 25; break;
        case 183: shift = 50; break;
        case 184: shift = 181; break;
        case 185: shift = 231; break;
        case 186: shift = 104; break;
        case 187: shift = 33; break;
        case 188: shift = 165; break;
        case 189: shift = 141; break;
        case 190: shift = 55; break;
        case 191: shift = 120; break;
        case 192: shift = 37; break;
        case 193: shift = 207; break;
        case 194: shift = 6; break;
        case 195: shift = 90; break;
        case 196: shift = 225; break;
        case 197: shift = 182; break;
        case 198: shift = 57; break;
        case 199: shift = 103; break;
        case 200: shift = 209; break;
        case 201: shift = 20; break;
        case 202: shift = 234; break;
        case 203: shift = 245; break;
        case 204: shift = 201; break;
        case 205: shift = 12; break;
        case 206: shift = 23; break;
        case 207: shift = 117; break;
        case 208: shift = 206; break;
        case 209: shift = 177; break;
        case 210: shift = 106; break;
        case 211: shift = 227; break;
        case 212: shift = 130; break;
        case 213: shift = 1; break;
        case 214: shift = 38; break;
        case 215: shift = 19; break;
        case 216: shift = 28; break;
        case 217: shift = 148; break;
        case 218: shift = 150; break;
        case 219: shift = 157; break;
        case 220: shift = 128; break;
        case 221: shift = 63; break;
        case 222: shift = 100; break;
        case 223: shift = 161; break;
        case 224: shift = 184; break;
        case 225: shift = 180; break;
        case 226: shift = 202; break;
        case 227: shift = 230; break;
        case 228: shift = 178; break;
        case 229: shift = 86; break;
        case 230: shift = 135; break;
        case 231: shift = 197; break;
        case 232: shift = 144; break;
        case 233: shift = 212; break;
        case 234: shift = 252; break;
        case 235: shift = 46; break;
        case 236: shift = 194; break;
        case 237: shift = 73; break;
        case 238: shift = 94; break;
        case 239: shift = 163; break;
        case 240: shift = 251; break;
        case 241: shift = 235; break;
        case 242: shift = 72; break;
        case 243: shift = 35; break;
        case 244: shift = 3; break;
        case 245: shift = 112; break;
        case 246: shift = 186; break;
        case 247: shift = 133; break;
        case 248: shift = 223; break;
        case 249: shift = 105; break;
        case 250: shift = 205; break;
        case 251: shift = 121; break;
        case 252: shift = 236; break;
        case 253: shift = 198; break;
        case 254: shift = 87; break;
        default: shift = 96; break;
      }
      // The two starting masks are the low byte and the second byte of salt ^ key, each reduced by
      // shift modulo 256. Example: mixed 0x1234 with shift 0x40 gives lowMask 0x34 - 0x40 + 256 =
      // 0xF4 and highMask 0x12 - 0x40 + 256 = 0xD2.
      int mixed = salt ^ key;
      int lowMask = (mixed & 0xff) - shift;
      if (lowMask < 0) {
        lowMask += 256;
      }
      int highMask = ((mixed & 0xffff) >>> 8) - shift;
      if (highMask < 0) {
        highMask += 256;
      }
      // Even positions use lowMask and odd ones use highMask. After each char, that mask is
      // rotated right three bits within a byte and XORed with the char just produced. Example:
      // mask 0x01 rotates to 0x20, and a produced char 0x05 makes it 0x25.
      for (int position = 0; position < data.length; position++) {
        char current = data[position];
        if (position % 2 == 0) {
          data[position] = (char) (current ^ lowMask);
          lowMask = ((lowMask >>> 3 | lowMask << 5) ^ data[position]) & 0xff;
        } else {
          data[position] = (char) (current ^ highMask);
          highMask = ((highMask >>> 3 | highMask << 5) ^ data[position]) & 0xff;
        }
      }
      $DECODED_STRINGS[slot] = new String(data).intern();
    }
    return $DECODED_STRINGS[slot];
  }

  /**
   * T is inferred as RuntimeException at each call site and the cast to T is erased, so any
   * Throwable, checked or not, is thrown as it is; the declared return type only lets callers
   * write throw rethrow$(...).
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
