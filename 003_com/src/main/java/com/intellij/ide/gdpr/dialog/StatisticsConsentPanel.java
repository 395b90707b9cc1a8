package com.intellij.ide.gdpr.dialog;

import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.dialogs.StatusLabel;
import com.intellij.ide.gdpr.Consent;
import com.intellij.internal.statistic.eventLog.events.FusInputEvent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.AppUIUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.SeparatorWithText;
import com.intellij.ui.components.ActionLink;
import com.intellij.ui.components.JBBox;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.scale.ScaleContext;
import com.intellij.util.Alarm;
import com.intellij.util.SVGLoader;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.concurrency.EdtExecutorService;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.codeWithMe.model.FieldLookup;
import com.jetbrains.sharing.items.VerifyItem;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StatisticsConsentPanel extends JPanel implements Disposable {
  private static final Logger LOG;

  private final ChecksumCalc owner;
  private DialogState dialog;
  private RemoteSession settings;
  private final String message;
  private final Runnable callback;
  @Nullable
  private final ConsentHolder consentHolder;

  private static final String[] encryptedStrings;
  private static final String[] decodedStrings;

  static {
    String[] table = new String[39];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char partLength = '\r';
    int position = -1;
    int mask = 114;
    boolean lastChunk = false;
    while (true) {
      position++;
      char[] chars = data.substring(position, position + partLength).toCharArray();
      int index = 0;
      // the first character is always decoded, the rest while any remain
      do {
        int positionMask;
        switch (index % 7) {
          case 0:
            positionMask = 9;
            break;
          case 1:
            positionMask = 12;
            break;
          case 2:
            positionMask = 74;
            break;
          case 3:
            positionMask = 114;
            break;
          case 4:
            positionMask = 76;
            break;
          case 5:
            positionMask = 82;
            break;
          default:
            positionMask = 120;
            break;
        }
        chars[index] = (char)(chars[index] ^ (mask ^ positionMask));
        index++;
      }
      while (index < chars.length);
      table[count++] = new String(chars).intern();
      if ((position += partLength) < dataLength) {
        partLength = data.charAt(position);
        continue;
      }
      if (lastChunk) {
        break;
      }
      data = "";
      dataLength = "".length();
      partLength = '\u0006';
      position = -1;
      mask = 97;
      lastChunk = true;
    }
    encryptedStrings = table;
    decodedStrings = new String[39];
    LOG = Logger.getInstance(StatisticsConsentPanel.class);
  }

  public StatisticsConsentPanel(@NotNull ChecksumCalc owner,
                                @NotNull char keyHigh,
                                short keyMiddle,
                                @NotNull @NlsSafe Runnable callback,
                                ActionTarget target,
                                int keyLow,
                                @NotNull @NlsSafe String message) {
    // the member key is passed split into three parts
    long key = (long)keyHigh << 48 | (long)keyMiddle << 48 >>> 16 | (long)keyLow << 32 >>> 32;
    this.message = message;
    this.owner = owner;
    this.callback = callback;
    Consent initialConsent;
    if (target == (ActionTarget)fieldValue(4688704539017612555L, key, null)) {
      initialConsent = null;
    }
    else {
      initialConsent = (Consent)invokeMethod(4622916437110495047L, key, null, FieldLookup.args(key ^ 0x7c45f7952a04L));
    }
    consentHolder = initialConsent != null ? new ConsentHolder(initialConsent, key ^ 0x3c2b3872d7eaL) : null;

    invokeMethod(4833683072337086622L, key, fieldValue(4686837394716573040L, key, this),
                 FieldLookup.args(key ^ 0x6eff6c5d0320L, new ComponentListener(this)));

    invokeMethod(4688382846795539419L, key, this, FieldLookup.args(target, key ^ 0x4816311d9c6fL));
    setBackground(JBColor.background());

    invokeMethod(4833683072337086622L, key, owner, FieldLookup.args(key ^ 0x6eff6c5d0320L, new ActionListenerImpl(this)));
  }

  @Override
  public void dispose() {
    long key = 15480981751634L;
    if ((Boolean)invokeMethod(304092625790451259L, key, null,
                              FieldLookup.args(fieldValue(305763240771649915L, key, this), key ^ 0x55371f9f0aa6L))) {
      invokeMethod(305872129799780743L, key, fieldValue(305763240771649915L, key, this), FieldLookup.args(key ^ 0x6eccdf746e95L));
    }
    if ((Boolean)invokeMethod(304092625790451259L, key, null,
                              FieldLookup.args(fieldValue(304174192750266605L, key, this), key ^ 0x55371f9f0aa6L))) {
      invokeMethod(297349382071807674L, key, fieldValue(304174192750266605L, key, this), FieldLookup.args(key ^ 0x6eccdf746e95L));
    }
  }

  private void initContent(ActionTarget target, long key) {
    long titleKey = key ^ 0x184e3424766bL;
    long buttonPanelKey = key ^ 0x3dc24e35e14bL;
    setLayout(new GridBagLayout());
    final GridBagConstraints gc = new GridBagConstraints();
    gc.gridx = 0;
    gc.gridy = 0;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.CENTER;
    gc.weightx = 1.0;
    gc.insets = JBInsets.emptyInsets();

    gc.fill = GridBagConstraints.HORIZONTAL;
    final JComponent linkPanel = (JComponent)invokeMethod(-2494002470401386809L, key, this, FieldLookup.args(key ^ 0x305590b77a4eL));
    add(linkPanel, gc);
    gc.fill = GridBagConstraints.NONE;

    final Icon icon = AppUIUtil.loadApplicationIcon(ScaleContext.create(), 48);
    final Icon success = AllIcons.General.SuccessLogin;
    final JLabel iconComponent = new JLabel();

    if (icon != null) {
      gc.gridy++;
      gc.insets = JBUI.insetsBottom(24);
      iconComponent.setIcon(icon);
      add(iconComponent, gc);
    }
    gc.gridy++;
    gc.insets = JBInsets.emptyInsets();

    final String title = (String)invokeMethod(-2494020258273493194L, key, target,
                                              FieldLookup.args((char)(titleKey >>> 48), (short)(titleKey << 16 >>> 48),
                                                               fieldValue(-2493926518106741179L, key, this),
                                                               (int)(titleKey << 32 >>> 32)));
    final JLabel titleLabel = new JLabel(title);
    titleLabel.setFont(JBFont.h1());
    add(titleLabel, gc);

    invokeMethod(-2349301803852469177L, key, fieldValue(-2493386907799215841L, key, this), FieldLookup.args((StateListener)state -> {
      long lambdaKey = 13421181187725L;
      iconComponent.setIcon(state == (CardId)fieldValue(-5205969757707650369L, lambdaKey, null) ? success : icon);
      titleLabel.setText(state == (CardId)fieldValue(-5205969757707650369L, lambdaKey, null)
                         ? IdeBundle.message(decodeString(591649980 - (char)-21438, -591649980 - -25229, (int)lambdaKey),
                                             new Object[]{(String)fieldValue(-5340997266646610234L, lambdaKey, this)})
                         : title);
    }, key ^ 0x5c77ae81bfeeL));

    JComponent content = (JComponent)invokeMethod(-2494980165398542524L, key, this, FieldLookup.args(key ^ 0x3705c634756eL));
    JComponent buttons = (JComponent)invokeMethod(-2494904537318574622L, key, this,
                                                  FieldLookup.args((char)(buttonPanelKey >>> 48),
                                                                   (short)(buttonPanelKey << 16 >>> 48),
                                                                   (int)(buttonPanelKey << 32 >>> 32)));
    JComponent actionPanel = (JComponent)invokeMethod(-2494847794654259069L, key, this, FieldLookup.args(key ^ 0x3c6dccb7516fL));
    CardLayout cardLayout = new CardLayout();
    JPanel panel = new JPanel(cardLayout);

    panel.setOpaque(false);
    panel.add(((CardId)fieldValue(-2358963828101226169L, key, null)).name(), content);
    panel.add(((CardId)fieldValue(-2358880884716154308L, key, null)).name(), buttons);
    panel.add(decodeString(337898460 - (char)-27909, 337898460 - (char)-19057, (int)key), actionPanel);
    String cardName = (String)invokeMethod(-2494778677701193054L, key, target,
                                           FieldLookup.args(fieldValue(-2493386907799215841L, key, this), key ^ 0x42ccb2e78887L));
    cardLayout.show(panel, cardName);

    if (target != (ActionTarget)fieldValue(-2573797940705400949L, key, null)) {
      LayoutCardListener cardListener = new LayoutCardListener(this, cardLayout, panel);
      invokeMethod(-2343005184711125775L, key, fieldValue(-2493386907799215841L, key, this),
                   FieldLookup.args(key ^ 0x26e95d409f4fL, cardListener));
      invokeMethod(-2349301803852469177L, key, fieldValue(-2493386907799215841L, key, this),
                   FieldLookup.args(cardListener, key ^ 0x5c77ae81bfeeL));
    }
    else {
      invokeMethod(-2343005184711125775L, key, fieldValue(-2493386907799215841L, key, this),
                   FieldLookup.args(key ^ 0x26e95d409f4fL, new PanelListener(this)));
    }
    gc.gridy++;
    gc.fill = GridBagConstraints.BOTH;
    gc.weighty = 1.0;
    add(panel, gc);
  }

  private JComponent createLinkRow(long key) {
    final JBBox gridPanel = JBBox.createHorizontalBox();
    gridPanel.setMinimumSize(new Dimension(0, 75));
    gridPanel.setPreferredSize(new Dimension(0, 75));
    gridPanel.setOpaque(false);
    final String linkText = IdeBundle.message(decodeString(-2070643860 - 22718, -2070643860 - 22974, (int)key), new Object[0]);
    final ActionLink showMoreLabel = new ActionLink(linkText, event -> {
      long lambdaKey = 118878910224898L;
      if ((Boolean)invokeMethod(1830775556125369195L, lambdaKey, null,
                                FieldLookup.args(fieldValue(1830931895679227325L, lambdaKey, this), lambdaKey ^ 0x373dcac317f6L))) {
        invokeMethod(1832973547305071594L, lambdaKey, fieldValue(1830931895679227325L, lambdaKey, this),
                     FieldLookup.args(lambdaKey ^ 0xcc60a2873c5L));
      }
    });
    showMoreLabel.setVisible(false);
    showMoreLabel.setBorder(JBUI.Borders.empty(12));
    showMoreLabel.setAlignmentX(LEFT_ALIGNMENT);
    showMoreLabel.setAlignmentY(TOP_ALIGNMENT);
    invokeMethod(-6542101438077440321L, key, fieldValue(-6400875639339754671L, key, this),
                 FieldLookup.args(key ^ 0x16bccdf7e501L, new TitleBox(this, showMoreLabel)));
    gridPanel.add(showMoreLabel);
    return gridPanel;
  }

  private JComponent createButtonPanel(char keyHigh, short keyMiddle, int keyLow) {
    long key = (long)keyHigh << 48 | (long)keyMiddle << 48 >>> 16 | (long)keyLow << 32 >>> 32;
    final JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.setOpaque(false);

    GridBagConstraints gc = new GridBagConstraints();
    gc.gridx = 0;
    gc.gridy = 0;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.CENTER;
    gc.weightx = 1.0;
    gc.insets = JBUI.insetsTop(22);
    if ((ConsentHolder)fieldValue(4335391037301467858L, key, this) != null) {
      buttonPanel.add((ConsentHolder)fieldValue(4335391037301467858L, key, this), gc);
    }
    else {
      buttonPanel.add(Box.createVerticalStrut(40), gc);
    }
    gc.gridy++;
    gc.insets = JBUI.insetsTop(26);

    final String acceptTitle = IdeBundle.message(decodeString(1511499240 - (char)-5056, -1511499240 - -(char)-3361, (int)key),
                                                 new Object[0]);
    final JButton acceptButton = (JButton)invokeMethod(4335327496544631657L, key, null,
                                                       FieldLookup.args(acceptTitle, key ^ 0x5875dcb1f97aL, (ActionListener)event -> {
                                                         long lambdaKey = 72110170196575L;
                                                         invokeMethod(5272459416947875481L, lambdaKey, this,
                                                                      FieldLookup.args(lambdaKey ^ 0x58304b3be180L));
                                                       }));
    acceptButton.setPreferredSize(new JBDimension(121, 38));
    acceptButton.setMinimumSize(new JBDimension(121, 38));
    buttonPanel.add(acceptButton, gc);

    gc.gridy++;
    gc.weighty = 1.0;
    gc.insets = JBInsets.emptyInsets();
    buttonPanel.add(Box.createGlue(), gc);

    gc.gridy++;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = JBUI.insets(0, 20, 20, 0);
    final StatusLabel backButton = new StatusLabel(key ^ 0x71eb6a54799cL, (ChecksumCalc)fieldValue(4336553107181879380L, key, this));
    backButton.setOpaque(false);
    buttonPanel.add(backButton, gc);

    return buttonPanel;
  }

  void decisionBackButton(long key) {
    if ((ConsentHolder)fieldValue(-6291401972817674680L, key, this) != null) {
      invokeMethod(-6291700019033355734L, key, fieldValue(-6291401972817674680L, key, this), FieldLookup.args(key ^ 0x18d53cf72210L));
    }
    ((Runnable)fieldValue(-6291669176267273850L, key, this)).run();
  }

  private JComponent createInputPanel(long key) {
    final JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);

    final GridBag gc = new GridBag().setDefaultAnchor(GridBagConstraints.CENTER).setDefaultFill(GridBagConstraints.BOTH).setDefaultWeightX(1.0).setDefaultInsets(JBInsets.emptyInsets());

    final JEditorPane editorPane = new JEditorPane();
    editorPane.setEditable(false);
    editorPane.setContentType(decodeString(-661379220 - 7647, -661379220 - -9223, (int)key));
    editorPane.setOpaque(false);
    editorPane.addHyperlinkListener(new HyperlinkHandler(this, editorPane));
    editorPane.setAlignmentX(CENTER_ALIGNMENT);

    final JBTextField codeField = new JBTextField();
    invokeMethod(-8354563993205357483L, key, null, FieldLookup.args(codeField));
    codeField.setAlignmentX(CENTER_ALIGNMENT);
    codeField.getEmptyText().setText(IdeBundle.message(decodeString(-661379220 - 7650, 661379220 + 9086, (int)key), new Object[0]));
    codeField.setOpaque(false);
    codeField.addKeyListener(new KeyListenerImpl(this, codeField));
    codeField.getDocument().addDocumentListener(new DocumentListenerImpl(this, codeField));

    final JButton submitButton = (JButton)invokeMethod(-8354690999846171827L, key, null, FieldLookup.args(
      IdeBundle.message(decodeString(-661379220 - 7649, 661379220 - 13471, (int)key), new Object[0]), key ^ 0x59da5e33495eL,
      (ActionListener)event -> {
        long lambdaKey = 40497520224333L;
        invokeMethod(-6108694998060195519L, lambdaKey, this, FieldLookup.args(lambdaKey ^ 0x62e4622b2c90L, codeField));
      }));
    submitButton.setPreferredSize(new JBDimension(121, 38));
    submitButton.setMinimumSize(new JBDimension(121, 38));
    invokeMethod(-8208719208728345186L, key, fieldValue(-8355714715171426192L, key, this),
                 FieldLookup.args(key ^ 0x1a8491f7ce20L, new SubmitListener(this, editorPane, codeField, submitButton)));
    invokeMethod(-8208719208728345186L, key, fieldValue(-8355714715171426192L, key, this),
                 FieldLookup.args(key ^ 0x1a8491f7ce20L, new FieldListener(this, codeField)));
    panel.add(editorPane, gc.nextLine().next().insets(20, 120, 0, 120));
    panel.add(codeField, gc.nextLine().next().insets(22, 150, 0, 150));
    panel.add(submitButton, gc.nextLine().next().insetTop(25).fillCellNone().weightx(0.0));
    panel.add(Box.createVerticalGlue(), gc.nextLine().next().weighty(1.0));
    return panel;
  }

  private void onSubmit(long key, JTextComponent componentBeingSubmitted) {
    if (!(Boolean)invokeMethod(-8667438596300423756L, key, null,
                               FieldLookup.args(fieldValue(-8667198424787580062L, key, this), key ^ 0x1d121f918929L))) {
      invokeMethod(-8667314408025971241L, key, null, FieldLookup.args(
        componentBeingSubmitted,
        IdeBundle.message(decodeString(-1919258010 - 28722, -1919258010 - 629, (int)key), new Object[0]),
        key ^ 0x46fada37bb8cL));
      return;
    }

    invokeMethod(-8667646374870289952L, key, fieldValue(-8667198424787580062L, key, this),
                 FieldLookup.args(componentBeingSubmitted.getText().trim(), key ^ 0x602cb8ebdb69L));
    Object service = invokeMethod(-8839203406646388880L, key, null, FieldLookup.args(key ^ 0x34b4c28d7e1aL));
    invokeMethod(-8667724907984540783L, key, service, FieldLookup.args(key ^ 0x3c17c143eaL));
  }

  private static void setAccessibleName(JComponent content, @Nls @Nullable String details, long key) {
    content.putClientProperty(decodeString(1470998610 + 4455, 1470998610 + 1652, (int)key),
                              details != null ? decodeString(1470998610 + 4452, -1470998610 - 14739, (int)key) : null);
    content.putClientProperty(decodeString(1470998610 + 4453, -1470998610 - 12494, (int)key), details);
  }

  private JComponent createLinkPanel(long key) {
    final JPanel linkPanel = new JPanel(new GridBagLayout());
    linkPanel.setOpaque(false);
    final GridBag linkGridBag =
      new GridBag()
        .setDefaultAnchor(GridBagConstraints.CENTER)
        .setDefaultFill(GridBagConstraints.NONE)
        .setDefaultWeightX(0, 1.0)
        .setDefaultWeightX(1, 0.0)
        .setDefaultWeightX(2, 1.0)
        .setDefaultWeightY(0.0);

    final JComponent actionPanel = (JComponent)invokeMethod(-6337368843646311027L, key, this, FieldLookup.args(key ^ 0x3254730dca3fL));
    final JLabel linkLabel = new JLabel(IdeBundle.message(decodeString(-770298390 - -(char)-101, 770167320 + (char)-18252, (int)key),
                                                          new Object[0]));
    linkLabel.setForeground((Color)fieldValue(-6337433703464886411L, key, null));
    final ActionLink detailsLink = new ActionLink(
      IdeBundle.message(decodeString(-770298390 - -(char)-102, -770298390 - -(char)-10295, (int)key), new Object[0]), event -> {
      long lambdaKey = 68737665463598L;
      ExecutorService executorService = AppExecutorUtil.getAppExecutorService();
      invokeMethod(-836391174789324680L, lambdaKey, executorService, FieldLookup.args((Runnable)() -> {
        long browseKey = 47438868407241L;
        try {
          String url = (String)invokeMethod(7081597118210345875L, browseKey, null, FieldLookup.args(browseKey ^ 0x23478bfd5318L));
          BrowserUtil.browse(url);
        }
        catch (Throwable e) {
          // only I/O failures are logged, anything else propagates
          if (!(e instanceof IOException)) {
            throw sneakyThrow(e);
          }
          ((Logger)fieldValue(6970039589864407467L, browseKey, null))
            .error(decodeString(-954582810 - 21429, 954582810 + 21483, (int)browseKey), e);
        }
      }));
    });
    final ActionLink revokeLink =
      new ActionLink(IdeBundle.message(decodeString(-770298390 - -(char)-103, -770167320 + -(char)-5763, (int)key), new Object[0]),
                     event -> BrowserUtil.browse(decodeString(-350087970 - -22641, -350087970 - -8616, (int)50517755423670L)));
    final JLabel spinnerLabel = new JLabel(IdeBundle.message(decodeString(-770298390 - -(char)-104, 770167320 + (char)-329, (int)key),
                                                             new Object[0]), AnimatedIcon.Default.INSTANCE, SwingConstants.LEADING);
    final ActionLink retryLink =
      new ActionLink(IdeBundle.message(decodeString(-770298390 - -(char)-105, -770167320 + -(char)-14422, (int)key), new Object[0]),
                     event -> {
                       long lambdaKey = 18091994737758L;
                       long notifyKey = lambdaKey ^ 0x16a18d43d6ebL;
                       if ((Boolean)invokeMethod(8013105236603196727L, lambdaKey, null,
                                                 FieldLookup.args(fieldValue(8012559510064425591L, lambdaKey, this),
                                                                  lambdaKey ^ 0x4b57331f61aaL))) {
                         invokeMethod(8012664002002293387L, lambdaKey, fieldValue(8012559510064425591L, lambdaKey, this),
                                      FieldLookup.args(lambdaKey ^ 0x70acf3f40599L));
                       }
                       Object service = invokeMethod(7914936777421733875L, lambdaKey, null, FieldLookup.args(lambdaKey ^ 0x62f1ee039699L));
                       invokeMethod(7913451736030245717L, lambdaKey, service,
                                    FieldLookup.args((char)(notifyKey >>> 48), (short)(notifyKey << 16 >>> 48),
                                                     (int)(notifyKey << 32 >>> 32)));
                       invokeMethod(7933175907643217542L, lambdaKey, fieldValue(8013475844711453519L, lambdaKey, this),
                                    FieldLookup.args(true, null, lambdaKey ^ 0x2979da7fd284L));
                     });
    final JBBox spinnerBox = JBBox.createHorizontalBox();
    spinnerBox.add(spinnerLabel);
    spinnerBox.add(Box.createHorizontalStrut(5));
    spinnerBox.add(retryLink);
    spinnerBox.setVisible(false);

    invokeMethod(-6190815377059913313L, key, fieldValue(-6337828200744168335L, key, this),
                 FieldLookup.args(key ^ 0x11ec9b74ea21L, new VisibilityTrigger(this, spinnerBox)));

    final JBBox linkBox = JBBox.createHorizontalBox();
    linkBox.add(linkLabel);
    linkBox.add(Box.createHorizontalStrut(5));
    linkBox.add(detailsLink);
    linkBox.setBorder(JBUI.Borders.empty());

    linkPanel.add(Box.createHorizontalGlue(), linkGridBag.nextLine().next());
    linkPanel.add(actionPanel, linkGridBag.next().insets(JBUI.insetsTop(32)));
    linkPanel.add(Box.createHorizontalGlue(), linkGridBag.next());
    linkPanel.add(linkBox, linkGridBag.nextLine().next().coverLine(3).insetTop(22));
    linkPanel.add(spinnerBox, linkGridBag.nextLine().next().coverLine(3).insetTop(25));
    linkPanel.add(Box.createVerticalGlue(), linkGridBag.nextLine().next().coverLine(3).weighty(1.0));
    linkPanel.add(revokeLink, linkGridBag.nextLine().next().coverLine(3).insetBottom(16));
    return linkPanel;
  }

  private static boolean isUsable(SupportChecker checker, long key) {
    if (checker == null) {
      return false;
    }
    return !(Boolean)invokeMethod(910933787897709672L, key, checker, FieldLookup.args(key ^ 0x5dc0649419f1L));
  }

  @NotNull
  private JComponent createActionPanel(long key) {
    long loadKey = key ^ 0x2a0ac34e26e2L;
    final JPanel actionPanel = new JPanel(new GridBagLayout());
    actionPanel.setOpaque(false);
    actionPanel.setBorder(JBUI.Borders.empty());
    final GridBag c =
      new GridBag()
        .setDefaultWeightX(1.0)
        .setDefaultFill(GridBagConstraints.HORIZONTAL)
        .setDefaultPaddingX(0)
        .setDefaultInsets(JBUI.emptyInsets());
    final JButton switchToTemplateButton = (JButton)invokeMethod(7075179137342301555L, key, null, FieldLookup.args(
      IdeBundle.message(decodeString(-1592107290 - -(char)-30503, -1592107290 - -19302, (int)key), new Object[0]),
      key ^ 0x60e627bda760L,
      (ActionListener)event -> {
        long lambdaKey = 100133690523396L;
        long actionKey = lambdaKey ^ 0x5b585619b0cdL;
        invokeMethod(-4868319051585386874L, lambdaKey, this,
                     FieldLookup.args((char)(actionKey >>> 48), (short)(actionKey << 16 >>> 48), null, event,
                                      (int)(actionKey << 32 >>> 32)));
      }));
    switchToTemplateButton.setPreferredSize(new JBDimension(230, 38));
    switchToTemplateButton.setMinimumSize(new JBDimension(230, 38));

    actionPanel.add(switchToTemplateButton, c.nextLine().next());

    invokeMethod(7075395534639772578L, key, this, FieldLookup.args((char)(loadKey >>> 48), (Consumer<List>)items -> {
      long lambdaKey = 118000952785623L;
      long separatorKey = lambdaKey ^ 0x68fd5f2e89abL;
      if (!(Boolean)invokeMethod(-4934327477433036363L, lambdaKey, items, FieldLookup.noArgs())) {
        final JComponent header = (JComponent)invokeMethod(-5062422813513628468L, lambdaKey, null,
                                                           FieldLookup.args((char)(separatorKey >>> 48),
                                                                            (short)(separatorKey << 16 >>> 48),
                                                                            (int)(separatorKey << 32 >>> 32)));
        actionPanel.add(header, c.nextLine().next().insets(5, 0, 5, 0));
        final JBBox demoData = (JBBox)invokeMethod(-5062806803515966808L, lambdaKey, null, FieldLookup.args(lambdaKey ^ 0x39d2f9ea771dL));
        items.forEach((Consumer<Pair>)item -> {
          long itemKey = 92561014961680L;
          if (demoData.getComponentCount() > 0) {
            demoData.add(Box.createHorizontalGlue());
          }
          JComponent itemButton = (JComponent)invokeMethod(-5376126166504652239L, itemKey, this,
                                                           FieldLookup.args(itemKey ^ 0x7b361f25a607L, (VerifyItem)item.first,
                                                                            (Image)item.second));
          demoData.add(itemButton);
        });
        actionPanel.add(demoData, c.nextLine().next());
        revalidate();
      }
    }, (short)(loadKey << 16 >>> 48), (int)(loadKey << 32 >>> 32)));

    return actionPanel;
  }

  @NotNull
  private static JBBox createEmptyBox(long key) {
    return new EmptyBox(0);
  }

  private JComponent createIconButton(long key, VerifyItem verifyItem, Image icon) {
    final JButton button = new ActionButton(this);
    button.getAccessibleContext().setAccessibleName((String)invokeMethod(1397737792114681355L, key, verifyItem,
                                                                         FieldLookup.args(key ^ 0x5491634b6e7bL)));
    button.setIcon(icon != null ? new ImageIcon(icon) : AllIcons.General.NotificationWarning);
    button.setOpaque(false);
    button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    button.setContentAreaFilled(false);
    button.addActionListener(event -> {
      long lambdaKey = 122615972039851L;
      long actionKey = lambdaKey ^ 0x6fcea6610362L;
      invokeMethod(1143761521630000425L, lambdaKey, this,
                   FieldLookup.args((char)(actionKey >>> 48), (short)(actionKey << 16 >>> 48), verifyItem, event,
                                    (int)(actionKey << 32 >>> 32)));
    });

    final Dimension prefSize = button.getPreferredSize();
    prefSize.width = 30;
    button.setPreferredSize(prefSize);
    return button;
  }

  private void loadPairsAsync(char keyHigh, Consumer consumer, short keyMiddle, int keyLow) {
    long key = (long)keyHigh << 48 | (long)keyMiddle << 48 >>> 16 | (long)keyLow << 32 >>> 32;
    long itemsKey = key ^ 0x6d3807a75643L;
    Object items = invokeMethod(4957466908565275289L, key, fieldValue(4960321957484771500L, key, this),
                                FieldLookup.args((char)(itemsKey >>> 48), (short)(itemsKey << 16 >>> 48),
                                                 (int)(itemsKey << 32 >>> 32)));
    Object withTimeout = invokeMethod(4957540229895705326L, key, items, FieldLookup.args(5000L, TimeUnit.MILLISECONDS));
    Object withFallback = invokeMethod(4957594666390449844L, key, withTimeout, FieldLookup.args((Function<Throwable, List>)error -> {
      long lambdaKey = 54117344864837L;
      return (List)invokeMethod(-1457816759287861117L, lambdaKey, null, FieldLookup.noArgs());
    }));
    Object withIcons = invokeMethod(4958224635817961791L, key, withFallback, FieldLookup.args(
      (Function<List, List>)list -> ContainerUtil.map(list, item -> createIconPair((VerifyItem)item)),
      AppExecutorUtil.getAppExecutorService()));
    invokeMethod(5034419042135536880L, key, withIcons, FieldLookup.args(consumer, EdtExecutorService.getInstance()));
  }

  private static Image loadIcon(long key, VerifyItem verifyItem) {
    String url;
    if (UIUtil.isUnderDarcula()) {
      url = (String)invokeMethod(-4612963141506622778L, key, verifyItem, FieldLookup.args(key ^ 0x726ff1aa32f6L));
    }
    else {
      url = (String)invokeMethod(-4613080033275472425L, key, verifyItem, FieldLookup.args(key ^ 0x5796dde0243dL));
    }

    try {
      String content = url;
      if (content.equals(decodeString(184677630 + 17785, 184677630 + 22111, (int)key))) {
        // a placeholder value is replaced by built-in SVG markup
        content = decodeString(184677630 + 17784, -184677630 - 29999, (int)key);
        return SVGLoader.load(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), 1.0F);
      }
      return SVGLoader.load(new URL(url), 1.0F);
    }
    catch (IOException e) {
      ((Logger)fieldValue(-4612874831881511190L, key, null)).warn(decodeString(184677630 + 17783, 184677630 + 7533, (int)key) + url, e);
    }
    catch (Exception e) {
      ((Logger)fieldValue(-4612874831881511190L, key, null))
        .error(decodeString(184677630 + 17782, -184677630 + -(char)-31962, (int)key), e);
    }
    return null;
  }

  private void handleAction(char keyHigh, short keyMiddle, VerifyItem verifyItem, ActionEvent orig, int keyLow) {
    long key = (long)keyHigh << 48 | (long)keyMiddle << 48 >>> 16 | (long)keyLow << 32 >>> 32;
    invokeMethod(1027853878694058823L, key, fieldValue(910437327330635992L, key, this), FieldLookup.args(key ^ 0x6e544960284aL, verifyItem));
    String itemId;
    if (verifyItem == null) {
      itemId = decodeString(-1729337580 + -(char)-8734, -1729337580 + -(char)-9433, (int)key);
    }
    else {
      itemId = (String)invokeMethod(1046990855700942883L, key, verifyItem, FieldLookup.args(key ^ 0xa578bed92c7L));
    }
    Object eventLogger = invokeMethod(1026980343474478180L, key, null, FieldLookup.args(key ^ 0x72cfd7fcf50eL));
    invokeMethod(1027887939739511812L, key, eventLogger,
                 FieldLookup.args(key ^ 0x8fc588153aeL, fieldValue(910541320636425158L, key, null),
                                  fieldValue(911187594752565493L, key, null), itemId, FusInputEvent.from(orig)));
  }

  @NotNull
  private static JComponent createCaptionSeparator(char keyHigh, short keyMiddle, int keyLow) {
    long key = (long)keyHigh << 48 | (long)keyMiddle << 48 >>> 16 | (long)keyLow << 32 >>> 32;
    final SeparatorWithText separatorWithText = new SeparatorWithText();
    separatorWithText.setCaption(IdeBundle.message(decodeString(-1676778510 - -20884, -1676778510 - -(char)-27324, (int)key),
                                                   new Object[0]));
    separatorWithText.setCaptionCentered(true);
    separatorWithText.setFont(JBFont.regular());
    return separatorWithText;
  }

  private void showPopup(@NotNull @Nls char keyHigh, @NotNull @Nls String text, @NotNull JComponent component, short keyMiddle, int keyLow) {
    long key = (long)keyHigh << 48 | (long)keyMiddle << 48 >>> 16 | (long)keyLow << 32 >>> 32;
    JPanel content = new JPanel();
    content.add(new JLabel(text));
    content.setBackground(JBColor.background());
    content.setBorder(JBUI.Borders.customLine(JBColor.gray));
    Popup popup = (Popup)invokeMethod(2844862336492892390L, key, null, FieldLookup.args(component, content));
    popup.show();
    new Alarm(this).addRequest(() -> popup.hide(), 3000);
  }

  private static Popup createPopup(JComponent comp, JComponent content) {
    final Dimension size = content.getPreferredSize();
    int x = comp.getSize().width / 2 - size.width / 2;
    int y = -size.height - 5;

    final Point p = new Point(x, y);
    SwingUtilities.convertPointToScreen(p, comp);
    return PopupFactory.getSharedInstance()
      .getPopup(comp, content, p.x, p.y);
  }

  private static Pair createIconPair(VerifyItem verifyItem) {
    long key = 7627520261719L;
    Image image = (Image)invokeMethod(-4817482970030356254L, key, null, FieldLookup.args(key ^ 0x65191f5f02dfL, verifyItem));
    return new Pair(verifyItem, image);
  }

  /**
   * Calls a member resolved by its encoded id, rethrowing whatever the call throws.
   */
  private static Object invokeMethod(long methodId, long key, Object target, Object[] args) {
    try {
      Method method = FieldLookup.method(methodId, key);
      try {
        return method.invoke(target, args);
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Reads a field resolved by its encoded id.
   */
  private static Object fieldValue(long fieldId, long key, Object target) {
    try {
      return FieldLookup.field(fieldId, key).get(target);
    }
    catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  private static String decodeString(int id, int seed, int key) {
    final int index = (id ^ key ^ 0xffff86ef) & 0xffff;
    if (decodedStrings[index] == null) {
      char[] decrypted = encryptedStrings[index].toCharArray();
      int decodeStep;
      switch (decrypted[0] & 0xff) {
        case 0:
          decodeStep = 127;
          break;
        case 1:
          decodeStep = 191;
          break;
        case 2:
          decodeStep = 71;
          break;
        case 3:
          decodeStep = 135;
          break;
        case 4:
          decodeStep = 194;
          break;
        case 5:
          decodeStep = 34;
          break;
        case 6:
          decodeStep = 6;
          break;
        case 7:
          decodeStep = 23;
          break;
        case 8:
          decodeStep = 80;
          break;
        case 9:
          decodeStep = 77;
          break;
        case 10:
          decodeStep = 111;
          break;
        case 11:
          decodeStep = 192;
          break;
        case 12:
          decodeStep = 190;
          break;
        case 13:
          decodeStep = 64;
          break;
        case 14:
          decodeStep = 233;
          break;
        case 15:
          decodeStep = 150;
          break;
        case 16:
          decodeStep = 72;
          break;
        case 17:
          decodeStep = 206;
          break;
        case 18:
          decodeStep = 52;
          break;
        case 19:
          decodeStep = 242;
          break;
        case 20:
          decodeStep = 19;
          break;
        case 21:
          decodeStep = 152;
          break;
        case 22:
          decodeStep = 22;
          break;
        case 23:
          decodeStep = 73;
          break;
        case 24:
          decodeStep = 227;
          break;
        case 25:
          decodeStep = 31;
          break;
        case 26:
          decodeStep = 59;
          break;
        case 27:
          decodeStep = 140;
          break;
        case 28:
          decodeStep = 248;
          break;
        case 29:
          decodeStep = 24;
          break;
        case 30:
          decodeStep = 12;
          break;
        case 31:
          decodeStep = 47;
          break;
        case 32:
          decodeStep = 143;
          break;
        case 33:
          decodeStep = 25;
          break;
        case 34:
          decodeStep = 5;
          break;
        case 35:
          decodeStep = 128;
          break;
        case 36:
          decodeStep = 49;
          break;
        case 37:
          decodeStep = 163;
          break;
        case 38:
          decodeStep = 101;
          break;
        case 39:
          decodeStep = 249;
          break;
        case 40:
          decodeStep = 123;
          break;
        case 41:
          decodeStep = 130;
          break;
        case 42:
          decodeStep = 100;
          break;
        case 43:
          decodeStep = 76;
          break;
        case 44:
          decodeStep = 30;
          break;
        case 45:
          decodeStep = 197;
          break;
        case 46:
          decodeStep = 167;
          break;
        case 47:
          decodeStep = 70;
          break;
        case 48:
          decodeStep = 57;
          break;
        case 49:
          decodeStep = 28;
          break;
        case 50:
          decodeStep = 186;
          break;
        case 51:
          decodeStep = 188;
          break;
        case 52:
          decodeStep = 229;
          break;
        case 53:
          decodeStep = 169;
          break;
        case 54:
          decodeStep = 224;
          break;
        case 55:
          decodeStep = 183;
          break;
        case 56:
          decodeStep = 185;
          break;
        case 57:
          decodeStep = 159;
          break;
        case 58:
          decodeStep = 238;
          break;
        case 59:
          decodeStep = 106;
          break;
        case 60:
          decodeStep = 92;
          break;
        case 61:
          decodeStep = 99;
          break;
        case 62:
          decodeStep = 35;
          break;
        case 63:
          decodeStep = 7;
          break;
        case 64:
          decodeStep = 232;
          break;
        case 65:
          decodeStep = 62;
          break;
        case 66:
          decodeStep = 94;
          break;
        case 67:
          decodeStep = 179;
          break;
        case 68:
          decodeStep = 154;
          break;
        case 69:
          decodeStep = 146;
          break;
        case 70:
          decodeStep = 171;
          break;
        case 71:
          decodeStep = 116;
          break;
        case 72:
          decodeStep = 176;
          break;
        case 73:
          decodeStep = 27;
          break;
        case 74:
          decodeStep = 215;
          break;
        case 75:
          decodeStep = 136;
          break;
        case 76:
          decodeStep = 95;
          break;
        case 77:
          decodeStep = 221;
          break;
        case 78:
          decodeStep = 87;
          break;
        case 79:
          decodeStep = 107;
          break;
        case 80:
          decodeStep = 115;
          break;
        case 81:
          decodeStep = 110;
          break;
        case 82:
          decodeStep = 223;
          break;
        case 83:
          decodeStep = 245;
          break;
        case 84:
          decodeStep = 244;
          break;
        case 85:
          decodeStep = 250;
          break;
        case 86:
          decodeStep = 207;
          break;
        case 87:
          decodeStep = 60;
          break;
        case 88:
          decodeStep = 10;
          break;
        case 89:
          decodeStep = 36;
          break;
        case 90:
          decodeStep = 180;
          break;
        case 91:
          decodeStep = 58;
          break;
        case 92:
          decodeStep = 144;
          break;
        case 93:
          decodeStep = 187;
          break;
        case 94:
          decodeStep = 89;
          break;
        case 95:
          decodeStep = 252;
          break;
        case 96:
          decodeStep = 126;
          break;
        case 97:
          decodeStep = 102;
          break;
        case 98:
          decodeStep = 162;
          break;
        case 99:
          decodeStep = 251;
          break;
        case 100:
          decodeStep = 225;
          break;
        case 101:
          decodeStep = 1;
          break;
        case 102:
          decodeStep = 228;
          break;
        case 103:
          decodeStep = 239;
          break;
        case 104:
          decodeStep = 119;
          break;
        case 105:
          decodeStep = 32;
          break;
        case 106:
          decodeStep = 212;
          break;
        case 107:
          decodeStep = 40;
          break;
        case 108:
          decodeStep = 149;
          break;
        case 109:
          decodeStep = 142;
          break;
        case 110:
          decodeStep = 220;
          break;
        case 111:
          decodeStep = 125;
          break;
        case 112:
          decodeStep = 196;
          break;
        case 113:
          decodeStep = 90;
          break;
        case 114:
          decodeStep = 67;
          break;
        case 115:
          decodeStep = 168;
          break;
        case 116:
          decodeStep = 20;
          break;
        case 117:
          decodeStep = 26;
          break;
        case 118:
          decodeStep = 226;
          break;
        case 119:
          decodeStep = 79;
          break;
        case 120:
          decodeStep = 219;
          break;
        case 121:
          decodeStep = 199;
          break;
        case 122:
          decodeStep = 218;
          break;
        case 123:
          decodeStep = 11;
          break;
        case 124:
          decodeStep = 108;
          break;
        case 125:
          decodeStep = 0;
          break;
        case 126:
          decodeStep = 17;
          break;
        case 127:
          decodeStep = 96;
          break;
        case 128:
          decodeStep = 46;
          break;
        case 129:
          decodeStep = 231;
          break;
        case 130:
          decodeStep = 37;
          break;
        case 131:
          decodeStep = 165;
          break;
        case 132:
          decodeStep = 68;
          break;
        case 133:
          decodeStep = 172;
          break;
        case 134:
          decodeStep = 69;
          break;
        case 135:
          decodeStep = 97;
          break;
        case 136:
          decodeStep = 133;
          break;
        case 137:
          decodeStep = 175;
          break;
        case 138:
          decodeStep = 113;
          break;
        case 139:
          decodeStep = 181;
          break;
        case 140:
          decodeStep = 243;
          break;
        case 141:
          decodeStep = 54;
          break;
        case 142:
          decodeStep = 255;
          break;
        case 143:
          decodeStep = 204;
          break;
        case 144:
          decodeStep = 85;
          break;
        case 145:
          decodeStep = 182;
          break;
        case 146:
          decodeStep = 151;
          break;
        case 147:
          decodeStep = 93;
          break;
        case 148:
          decodeStep = 66;
          break;
        case 149:
          decodeStep = 205;
          break;
        case 150:
          decodeStep = 177;
          break;
        case 151:
          decodeStep = 112;
          break;
        case 152:
          decodeStep = 203;
          break;
        case 153:
          decodeStep = 103;
          break;
        case 154:
          decodeStep = 88;
          break;
        case 155:
          decodeStep = 166;
          break;
        case 156:
          decodeStep = 122;
          break;
        case 157:
          decodeStep = 200;
          break;
        case 158:
          decodeStep = 134;
          break;
        case 159:
          decodeStep = 83;
          break;
        case 160:
          decodeStep = 216;
          break;
        case 161:
          decodeStep = 42;
          break;
        case 162:
          decodeStep = 56;
          break;
        case 163:
          decodeStep = 29;
          break;
        case 164:
          decodeStep = 41;
          break;
        case 165:
          decodeStep = 104;
          break;
        case 166:
          decodeStep = 65;
          break;
        case 167:
          decodeStep = 91;
          break;
        case 168:
          decodeStep = 75;
          break;
        case 169:
          decodeStep = 16;
          break;
        case 170:
          decodeStep = 44;
          break;
        case 171:
          decodeStep = 195;
          break;
        case 172:
          decodeStep = 236;
          break;
        case 173:
          decodeStep = 202;
          break;
        case 174:
          decodeStep = 84;
          break;
        case 175:
          decodeStep = 209;
          break;
        case 176:
          decodeStep = 38;
          break;
        case 177:
          decodeStep = 198;
          break;
        case 178:
          decodeStep = 48;
          break;
        case 179:
          decodeStep = 253;
          break;
        case 180:
          decodeStep = 234;
          break;
        case 181:
          decodeStep = 217;
          break;
        case 182:
          decodeStep = 132;
          break;
        case 183:
          decodeStep = 98;
          break;
        case 184:
          decodeStep = 21;
          break;
        case 185:
          decodeStep = 18;
          break;
        case 186:
          decodeStep = 201;
          break;
        case 187:
          decodeStep = 4;
          break;
        case 188:
          decodeStep = 129;
          break;
        case 189:
          decodeStep = 109;
          break;
        case 190:
          decodeStep = 8;
          break;
        case 191:
          decodeStep = 131;
          break;
        case 192:
          decodeStep = 153;
          break;
        case 193:
          decodeStep = 117;
          break;
        case 194:
          decodeStep = 114;
          break;
        case 195:
          decodeStep = 43;
          break;
        case 196:
          decodeStep = 211;
          break;
        case 197:
          decodeStep = 148;
          break;
        case 198:
          decodeStep = 39;
          break;
        case 199:
          decodeStep = 164;
          break;
        case 200:
          decodeStep = 235;
          break;
        case 201:
          decodeStep = 237;
          break;
        case 202:
          decodeStep = 9;
          break;
        case 203:
          decodeStep = 214;
          break;
        case 204:
          decodeStep = 189;
          break;
        case 205:
          decodeStep = 55;
          break;
        case 206:
          decodeStep = 105;
          break;
        case 207:
          decodeStep = 155;
          break;
        case 208:
          decodeStep = 254;
          break;
        case 209:
          decodeStep = 45;
          break;
        case 210:
          decodeStep = 241;
          break;
        case 211:
          decodeStep = 14;
          break;
        case 212:
          decodeStep = 158;
          break;
        case 213:
          decodeStep = 145;
          break;
        case 214:
          decodeStep = 15;
          break;
        case 215:
          decodeStep = 161;
          break;
        case 216:
          decodeStep = 193;
          break;
        case 217:
          decodeStep = 86;
          break;
        case 218:
          decodeStep = 174;
          break;
        case 219:
          decodeStep = 147;
          break;
        case 220:
          decodeStep = 178;
          break;
        case 221:
          decodeStep = 61;
          break;
        case 222:
          decodeStep = 160;
          break;
        case 223:
          decodeStep = 222;
          break;
        case 224:
          decodeStep = 118;
          break;
        case 225:
          decodeStep = 230;
          break;
        case 226:
          decodeStep = 53;
          break;
        case 227:
          decodeStep = 124;
          break;
        case 228:
          decodeStep = 208;
          break;
        case 229:
          decodeStep = 156;
          break;
        case 230:
          decodeStep = 13;
          break;
        case 231:
          decodeStep = 120;
          break;
        case 232:
          decodeStep = 2;
          break;
        case 233:
          decodeStep = 74;
          break;
        case 234:
          decodeStep = 51;
          break;
        case 235:
          decodeStep = 33;
          break;
        case 236:
          decodeStep = 121;
          break;
        case 237:
          decodeStep = 157;
          break;
        case 238:
          decodeStep = 78;
          break;
        case 239:
          decodeStep = 246;
          break;
        case 240:
          decodeStep = 213;
          break;
        case 241:
          decodeStep = 173;
          break;
        case 242:
          decodeStep = 170;
          break;
        case 243:
          decodeStep = 82;
          break;
        case 244:
          decodeStep = 247;
          break;
        case 245:
          decodeStep = 63;
          break;
        case 246:
          decodeStep = 3;
          break;
        case 247:
          decodeStep = 81;
          break;
        case 248:
          decodeStep = 184;
          break;
        case 249:
          decodeStep = 141;
          break;
        case 250:
          decodeStep = 240;
          break;
        case 251:
          decodeStep = 139;
          break;
        case 252:
          decodeStep = 210;
          break;
        case 253:
          decodeStep = 137;
          break;
        case 254:
          decodeStep = 138;
          break;
        default:
          decodeStep = 50;
          break;
      }
      final int combined = seed ^ key;
      int evenKey = (combined & 0xff) - decodeStep;
      if (evenKey < 0) evenKey += 256;
      int oddKey = ((combined & 0xffff) >>> 8) - decodeStep;
      if (oddKey < 0) oddKey += 256;
      for (int i = 0; i < decrypted.length; i++) {
        if (i % 2 == 0) {
          decrypted[i] = (char)(decrypted[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ decrypted[i]) & 0xff;
        }
        else {
          decrypted[i] = (char)(decrypted[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ decrypted[i]) & 0xff;
        }
      }
      decodedStrings[index] = new String(decrypted).intern();
    }
    return decodedStrings[index];
  }
}
