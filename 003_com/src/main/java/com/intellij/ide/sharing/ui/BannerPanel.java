package com.intellij.ide.sharing.ui;

import com.intellij.ide.IdeBundle;
import com.intellij.ide.dialogs.Action2;
import com.intellij.ide.dialogs.CardOwner;
import com.intellij.ide.about.dialog.ActionHandler;
import com.intellij.ide.about.dialog.BannerModel;
import com.intellij.ide.about.dialog.Notification2;
import com.intellij.ide.about.dialog.NotificationAction2;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.InlineBanner;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.accessibility.AccessibleAnnouncerUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.jetbrains.codeWithMe.model.FieldLookup;

abstract class BannerPanel<T extends BannerModel> extends NotificationPanelBase<T> {
  private static final String[] encodedStrings;
  private static final String[] decodedCache;

  private final @Nullable @NlsContexts.DialogTitle String title;

  private JLabel label;

  BannerPanel(@NotNull BannerModel model, long seed) {
    this(model, null, (char) ((seed ^ 0x62b826e23041L) >>> 48), (short) (((seed ^ 0x62b826e23041L) << 16) >>> 48), (int) (((seed ^ 0x62b826e23041L) << 32) >>> 32));
  }

  BannerPanel(@NotNull BannerModel model, final @NlsContexts.DialogTitle @Nullable String title, final char keyHigh, final short keyMid, final int keyLow) {
    super((((long) keyHigh << 48) | (((long) keyMid << 48) >>> 16) | (((long) keyLow << 32) >>> 32)) ^ 0x5d480fd20235L, model);
    this.title = title;

    setLayout(new BorderLayout());
  }

  static @NotNull JBFont createTitleFont(final char keyHigh, final short keyMid, final int keyLow) {
    return JBFont.regular().biggerOn(7.0F).asBold();
  }

  void updateLabelVisibility(final boolean shouldBeForced, final char keyHigh, final short keyMid, final int keyLow) {
    try {
      final long seed = ((long) keyHigh << 48) | (((long) keyMid << 48) >>> 16) | (((long) keyLow << 32) >>> 32);
      final JLabel titleLabel = (JLabel) FieldLookup.field(-4780196208719107073L, seed).get(this);
      titleLabel.setVisible(shouldBeForced && ((JLabel) FieldLookup.field(-4780196208719107073L, seed).get(this)).getText() != null);
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  final void initComponents(final long seed) {
    try {
      final long labelSeed = seed ^ 0x56104d93f12aL;
      final long contentSeed = seed ^ 0x40834f4f9d8cL;
      final long bannerSeed = seed ^ 0x675bb82d01f9L;
      final Object titleLabel = invoke(FieldLookup.method(5158058038094093580L, seed), this, FieldLookup.arguments(labelSeed));
      FieldLookup.field(5158106088361169347L, seed).set(this, titleLabel);
      add((JLabel) FieldLookup.field(5158106088361169347L, seed).get(this), decodeString(1908772410 + 14100, 1908772410 + 22509, (int) seed));
      final JPanel contentPanel = (JPanel) invoke(FieldLookup.method(5158240392327999196L, seed), this, FieldLookup.arguments(contentSeed));
      add(contentPanel, decodeString(1908772410 + 14101, 1908772410 + 10369, (int) seed));
      final JPanel bannerPanel = (JPanel) invoke(FieldLookup.method(5158218182720568590L, seed), this, FieldLookup.arguments(bannerSeed, contentPanel));
      if (seed > 0 && bannerPanel != null) {
        add(bannerPanel, decodeString(1908772410 + 14098, -1908772410 - 25002, (int) seed));
      }
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @NotNull JLabel createTitleLabel(final long seed) {
    try {
      final long fontSeed = seed ^ 0x467ea899585aL;
      final long insetSeed = seed ^ 0xb0c62af73a6L;
      final JLabel titleLabel = new JLabel((String) FieldLookup.field(-5278510180474552184L, seed).get(this));
      final Object[] fontArguments = FieldLookup.arguments((char) (fontSeed >>> 48), (short) ((fontSeed << 16) >>> 48), (int) ((fontSeed << 32) >>> 32));
      titleLabel.setFont((JBFont) invoke(FieldLookup.method(-5297175332957655073L, seed), null, fontArguments));
      final Object[] insetArguments = FieldLookup.arguments((char) (insetSeed >>> 48), (short) ((insetSeed << 16) >>> 48), (int) ((insetSeed << 32) >>> 32));
      final int inset = (Integer) invoke(FieldLookup.method(-5200085450689338404L, seed), this, insetArguments);
      titleLabel.setBorder(JBUI.Borders.empty(24, inset, 20, 0));
      if (seed > 0) {
        titleLabel.setVisible(false);
      }
      return titleLabel;
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  abstract @NotNull JPanel createContentPanel(final long seed);

  protected boolean isClosable() {
    return false;
  }

  @Nullable JPanel createBannerPanel(@Nullable final long seed, @Nullable final JPanel panel) {
    try {
      final long panelSeed = seed ^ 0x7af0a0b153cL;
      final long listenerSeed = seed ^ 0x29c77bd5f180L;
      final Object[] panelArguments = FieldLookup.arguments((char) (panelSeed >>> 48), (short) ((panelSeed << 16) >>> 48), (int) ((panelSeed << 32) >>> 32));
      final JBPanel bannerPanel = (JBPanel) invoke(FieldLookup.method(5117178650370149604L, seed), null, panelArguments);
      final Object listenerOwner = FieldLookup.field(5117889985354413483L, seed).get(this);
      final Object[] listenerArguments = FieldLookup.arguments(listenerSeed,
        FieldLookup.field(5187165742772280474L, seed).get(null),
        FieldLookup.field(5179187744954546630L, seed).get(null), (Consumer<Pair>) (final Pair pair) -> {
          try {
            final long lambdaSeed = 132008293318521L;
            final long populateSeed = lambdaSeed ^ 0x71af76b672f6L;
            final Notification2 admin = (Notification2) pair.first;
            final Notification2 user = (Notification2) pair.second;
            // the first notification of the pair wins and is shown as an error
            if (admin != null) {
              invoke(FieldLookup.method(4368477313659547494L, lambdaSeed), this, FieldLookup.arguments(admin, bannerPanel, panel, populateSeed, FieldLookup.field(4395792301888972390L, lambdaSeed).get(null), EditorNotificationPanel.Status.Error));
              return;
            }
            if (user != null) {
              invoke(FieldLookup.method(4368477313659547494L, lambdaSeed), this, FieldLookup.arguments(user, bannerPanel, panel, populateSeed, FieldLookup.field(4403488947203408698L, lambdaSeed).get(null), EditorNotificationPanel.Status.Info));
              return;
            }
            invoke(FieldLookup.method(4368477313659547494L, lambdaSeed), this, FieldLookup.arguments(null, bannerPanel, panel, populateSeed, null, null));
          }
          catch (Throwable t) {
            throw sneakyThrow(t);
          }
        });
      invoke(FieldLookup.method(5116579039874177659L, seed), listenerOwner, listenerArguments);
      bannerPanel.setBorder(JBUI.Borders.empty(1));
      return bannerPanel;
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private void populateBanner(@NlsSafe @Nullable final Notification2 activeNotification, @NotNull final JPanel bannerPanel, @Nullable final JComponent previousBanner, @Nullable long seed, @Nullable final ActionHandler handler, @Nullable final EditorNotificationPanel.Status fixedStatus) {
    try {
      final long insetSeed = seed ^ 0x35e544de8b7fL;
      final long registerSeed = seed ^ 0x7d9e851da9c6L;
      bannerPanel.removeAll();

      final GroupLayout layout = new GroupLayout(bannerPanel);
      bannerPanel.setLayout(layout);

      final GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();
      final GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
      layout.setHorizontalGroup(horizontalGroup);
      layout.setVerticalGroup(verticalGroup);

      final int inset;
      if ((Boolean) invoke(FieldLookup.method(5649801710218274951L, seed), this, FieldLookup.noArguments())) {
        inset = 0;
      }
      else {
        final Object[] insetArguments = FieldLookup.arguments((char) (insetSeed >>> 48), (short) ((insetSeed << 16) >>> 48), (int) ((insetSeed << 32) >>> 32));
        inset = (Integer) invoke(FieldLookup.method(5696115904305027845L, seed), this, insetArguments);
      }

      if (previousBanner != null) {
        previousBanner.setBorder(JBUI.Borders.empty(0, inset));
      }

      if (seed < 0L) {
        return;
      }

      if (activeNotification != null && handler != null && fixedStatus != null) {
        final int maxWidth;
        switch (((int[]) FieldLookup.field(5649897481040771082L, seed).get(null))[((CardOwner) FieldLookup.field(5695375140065368096L, seed).get(this)).ordinal()]) {
          case 1:
            maxWidth = 450;
            break;
          case 2:
            maxWidth = 320;
            break;
          default:
            throw new IncompatibleClassChangeError();
        }

        final int width;
        switch (((int[]) FieldLookup.field(5649897481040771082L, seed).get(null))[((CardOwner) FieldLookup.field(5695375140065368096L, seed).get(this)).ordinal()]) {
          case 1:
            width = 660;
            break;
          case 2:
            width = 480;
            break;
          default:
            throw new IncompatibleClassChangeError();
        }
        final int scaledWidth = JBUI.scale(width);

        final String text = (String) invoke(FieldLookup.method(5649962396760011747L, seed), activeNotification, FieldLookup.noArguments());
        final String html = HtmlChunk.raw(text)
          .wrapWith(HtmlChunk.div(decodeString(438822360 - 6426, -438822360 - -17890, (int) seed) + maxWidth + decodeString(438822360 - 6431, -438822360 - -22705, (int) seed)))
          .wrapWith(HtmlChunk.html())
          .toString();
        final InlineBanner banner = new InlineStatusBanner(this, html, fixedStatus);

        final NotificationAction2[] actions = (NotificationAction2[]) invoke(FieldLookup.method(5650010570026729320L, seed), activeNotification, FieldLookup.noArguments());
        for (final NotificationAction2 action : actions) {
          final String actionText = (String) invoke(FieldLookup.method(5649506809119923523L, seed), action, FieldLookup.noArguments());
          banner.addAction(actionText, () -> {
            try {
              final long lambdaSeed = 31163585756374L;
              final long contextSeed = lambdaSeed ^ 0xb645bdf4beL;
              final Object command = invoke(FieldLookup.method(9164902659207884869L, lambdaSeed), action, FieldLookup.noArguments());
              final Object contextOwner = FieldLookup.field(9103322437733715192L, lambdaSeed).get(this);
              final Object[] contextArguments = FieldLookup.arguments(contextSeed, FieldLookup.field(9118867035616489606L, lambdaSeed).get(null));
              final Object context = invoke(FieldLookup.method(9119708721302160978L, lambdaSeed), contextOwner, contextArguments);
              invoke(FieldLookup.method(9054813048451205905L, lambdaSeed), command, FieldLookup.arguments((Action2) context));
            }
            catch (Throwable t) {
              throw sneakyThrow(t);
            }
          });
        }

        invoke(FieldLookup.method(5695222544780709412L, seed), null, FieldLookup.arguments(registerSeed, banner));

        final boolean closable = (Boolean) invoke(FieldLookup.method(5649576173281112268L, seed), activeNotification, FieldLookup.noArguments());
        if (seed > 0) {
          if (closable) {
            banner.setCloseAction(() -> {
              try {
                final long lambdaSeed = 101241593281050L;
                final long dismissSeed = lambdaSeed ^ 0x513b6bcfecbdL;
                final Object dismissOwner = FieldLookup.field(4078361054574758452L, lambdaSeed).get(this);
                invoke(FieldLookup.method(4055251572415218573L, lambdaSeed), dismissOwner, FieldLookup.arguments(handler, dismissSeed, null));
              }
              catch (Throwable t) {
                throw sneakyThrow(t);
              }
            });
          }
          banner.showCloseButton(closable);
          horizontalGroup.addComponent(banner, scaledWidth, scaledWidth, scaledWidth);
          verticalGroup.addComponent(banner);
        }

        if (previousBanner != null
            && (Boolean) invoke(FieldLookup.method(5649658870520949237L, seed), this, FieldLookup.noArguments())) {
          previousBanner.setBorder(JBUI.Borders.empty(JBInsets.create(() -> new Insets(bannerPanel.getHeight(), inset, 0, inset), new Insets(0, 0, 0, 0))));
        }

        if (AccessibleAnnouncerUtil.isAnnouncingAvailable()) {
          AccessibleAnnouncerUtil.announce(banner, IdeBundle.message(decodeString(438822360 - 6432, -438822360 - -4328, (int) seed), new Object[0]) + decodeString(438822360 - 6429, -438822360 - 6584, (int) seed) + text, false);
        }
      }

      revalidate();
      repaint();
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Invokes a looked-up method and rethrows the exception thrown by the invoked method itself.
   */
  private static Object invoke(Method method, Object target, Object[] arguments) throws Throwable {
    try {
      return method.invoke(target, arguments);
    }
    catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    throw (E) thrown;
  }

  /**
   * Decodes an entry of the string table and caches the result.
   */
  private static String decodeString(int id, int key, int seed) {
    int index=(id^seed^0xffff8132)&0xFFFF;
    if(decodedCache[index]==null)
    {
      char[] chars=encodedStrings[index].toCharArray();
      int offset;
      switch(chars[0]&0xFF)
      {
        case 0:
        {
          offset=203;
          break;
        }
        case 1:
        {
          offset=188;
          break;
        }
        case 2:
        {
          offset=253;
          break;
        }
        case 3:
        {
          offset=14;
          break;
        }
        case 4:
        {
          offset=17;
          break;
        }
        case 5:
        {
          offset=137;
          break;
        }
        case 6:
        {
          offset=240;
          break;
        }
        case 7:
        {
          offset=141;
          break;
        }
        case 8:
        {
          offset=101;
          break;
        }
        case 9:
        {
          offset=185;
          break;
        }
        case 10:
        {
          offset=254;
          break;
        }
        case 11:
        {
          offset=213;
          break;
        }
        case 12:
        {
          offset=68;
          break;
        }
        case 13:
        {
          offset=226;
          break;
        }
        case 14:
        {
          offset=120;
          break;
        }
        case 15:
        {
          offset=222;
          break;
        }
        case 16:
        {
          offset=10;
          break;
        }
        case 17:
        {
          offset=6;
          break;
        }
        case 18:
        {
          offset=42;
          break;
        }
        case 19:
        {
          offset=145;
          break;
        }
        case 20:
        {
          offset=201;
          break;
        }
        case 21:
        {
          offset=35;
          break;
        }
        case 22:
        {
          offset=39;
          break;
        }
        case 23:
        {
          offset=130;
          break;
        }
        case 24:
        {
          offset=255;
          break;
        }
        case 25:
        {
          offset=205;
          break;
        }
        case 26:
        {
          offset=107;
          break;
        }
        case 27:
        {
          offset=238;
          break;
        }
        case 28:
        {
          offset=192;
          break;
        }
        case 29:
        {
          offset=9;
          break;
        }
        case 30:
        {
          offset=108;
          break;
        }
        case 31:
        {
          offset=134;
          break;
        }
        case 32:
        {
          offset=61;
          break;
        }
        case 33:
        {
          offset=174;
          break;
        }
        case 34:
        {
          offset=83;
          break;
        }
        case 35:
        {
          offset=92;
          break;
        }
        case 36:
        {
          offset=231;
          break;
        }
        case 37:
        {
          offset=136;
          break;
        }
        case 38:
        {
          offset=72;
          break;
        }
        case 39:
        {
          offset=215;
          break;
        }
        case 40:
        {
          offset=27;
          break;
        }
        case 41:
        {
          offset=115;
          break;
        }
        case 42:
        {
          offset=24;
          break;
        }
        case 43:
        {
          offset=106;
          break;
        }
        case 44:
        {
          offset=91;
          break;
        }
        case 45:
        {
          offset=216;
          break;
        }
        case 46:
        {
          offset=37;
          break;
        }
        case 47:
        {
          offset=96;
          break;
        }
        case 48:
        {
          offset=126;
          break;
        }
        case 49:
        {
          offset=143;
          break;
        }
        case 50:
        {
          offset=20;
          break;
        }
        case 51:
        {
          offset=208;
          break;
        }
        case 52:
        {
          offset=65;
          break;
        }
        case 53:
        {
          offset=12;
          break;
        }
        case 54:
        {
          offset=16;
          break;
        }
        case 55:
        {
          offset=51;
          break;
        }
        case 56:
        {
          offset=76;
          break;
        }
        case 57:
        {
          offset=78;
          break;
        }
        case 58:
        {
          offset=59;
          break;
        }
        case 59:
        {
          offset=199;
          break;
        }
        case 60:
        {
          offset=194;
          break;
        }
        case 61:
        {
          offset=234;
          break;
        }
        case 62:
        {
          offset=182;
          break;
        }
        case 63:
        {
          offset=229;
          break;
        }
        case 64:
        {
          offset=173;
          break;
        }
        case 65:
        {
          offset=77;
          break;
        }
        case 66:
        {
          offset=58;
          break;
        }
        case 67:
        {
          offset=73;
          break;
        }
        case 68:
        {
          offset=46;
          break;
        }
        case 69:
        {
          offset=105;
          break;
        }
        case 70:
        {
          offset=176;
          break;
        }
        case 71:
        {
          offset=95;
          break;
        }
        case 72:
        {
          offset=243;
          break;
        }
        case 73:
        {
          offset=62;
          break;
        }
        case 74:
        {
          offset=217;
          break;
        }
        case 75:
        {
          offset=29;
          break;
        }
        case 76:
        {
          offset=7;
          break;
        }
        case 77:
        {
          offset=66;
          break;
        }
        case 78:
        {
          offset=162;
          break;
        }
        case 79:
        {
          offset=38;
          break;
        }
        case 80:
        {
          offset=40;
          break;
        }
        case 81:
        {
          offset=63;
          break;
        }
        case 82:
        {
          offset=198;
          break;
        }
        case 83:
        {
          offset=18;
          break;
        }
        case 84:
        {
          offset=189;
          break;
        }
        case 85:
        {
          offset=247;
          break;
        }
        case 86:
        {
          offset=241;
          break;
        }
        case 87:
        {
          offset=230;
          break;
        }
        case 88:
        {
          offset=225;
          break;
        }
        case 89:
        {
          offset=207;
          break;
        }
        case 90:
        {
          offset=111;
          break;
        }
        case 91:
        {
          offset=34;
          break;
        }
        case 92:
        {
          offset=74;
          break;
        }
        case 93:
        {
          offset=147;
          break;
        }
        case 94:
        {
          offset=132;
          break;
        }
        case 95:
        {
          offset=44;
          break;
        }
        case 96:
        {
          offset=150;
          break;
        }
        case 97:
        {
          offset=252;
          break;
        }
        case 98:
        {
          offset=242;
          break;
        }
        case 99:
        {
          offset=220;
          break;
        }
        case 100:
        {
          offset=249;
          break;
        }
        case 101:
        {
          offset=131;
          break;
        }
        case 102:
        {
          offset=133;
          break;
        }
        case 103:
        {
          offset=3;
          break;
        }
        case 104:
        {
          offset=148;
          break;
        }
        case 105:
        {
          offset=118;
          break;
        }
        case 106:
        {
          offset=84;
          break;
        }
        case 107:
        {
          offset=70;
          break;
        }
        case 108:
        {
          offset=152;
          break;
        }
        case 109:
        {
          offset=146;
          break;
        }
        case 110:
        {
          offset=117;
          break;
        }
        case 111:
        {
          offset=56;
          break;
        }
        case 112:
        {
          offset=169;
          break;
        }
        case 113:
        {
          offset=246;
          break;
        }
        case 114:
        {
          offset=183;
          break;
        }
        case 115:
        {
          offset=69;
          break;
        }
        case 116:
        {
          offset=214;
          break;
        }
        case 117:
        {
          offset=15;
          break;
        }
        case 118:
        {
          offset=80;
          break;
        }
        case 119:
        {
          offset=0;
          break;
        }
        case 120:
        {
          offset=197;
          break;
        }
        case 121:
        {
          offset=200;
          break;
        }
        case 122:
        {
          offset=155;
          break;
        }
        case 123:
        {
          offset=168;
          break;
        }
        case 124:
        {
          offset=123;
          break;
        }
        case 125:
        {
          offset=228;
          break;
        }
        case 126:
        {
          offset=48;
          break;
        }
        case 127:
        {
          offset=151;
          break;
        }
        case 128:
        {
          offset=239;
          break;
        }
        case 129:
        {
          offset=157;
          break;
        }
        case 130:
        {
          offset=236;
          break;
        }
        case 131:
        {
          offset=102;
          break;
        }
        case 132:
        {
          offset=121;
          break;
        }
        case 133:
        {
          offset=122;
          break;
        }
        case 134:
        {
          offset=4;
          break;
        }
        case 135:
        {
          offset=212;
          break;
        }
        case 136:
        {
          offset=187;
          break;
        }
        case 137:
        {
          offset=248;
          break;
        }
        case 138:
        {
          offset=190;
          break;
        }
        case 139:
        {
          offset=159;
          break;
        }
        case 140:
        {
          offset=22;
          break;
        }
        case 141:
        {
          offset=251;
          break;
        }
        case 142:
        {
          offset=114;
          break;
        }
        case 143:
        {
          offset=179;
          break;
        }
        case 144:
        {
          offset=33;
          break;
        }
        case 145:
        {
          offset=196;
          break;
        }
        case 146:
        {
          offset=177;
          break;
        }
        case 147:
        {
          offset=43;
          break;
        }
        case 148:
        {
          offset=224;
          break;
        }
        case 149:
        {
          offset=109;
          break;
        }
        case 150:
        {
          offset=75;
          break;
        }
        case 151:
        {
          offset=31;
          break;
        }
        case 152:
        {
          offset=206;
          break;
        }
        case 153:
        {
          offset=209;
          break;
        }
        case 154:
        {
          offset=79;
          break;
        }
        case 155:
        {
          offset=99;
          break;
        }
        case 156:
        {
          offset=135;
          break;
        }
        case 157:
        {
          offset=81;
          break;
        }
        case 158:
        {
          offset=103;
          break;
        }
        case 159:
        {
          offset=113;
          break;
        }
        case 160:
        {
          offset=112;
          break;
        }
        case 161:
        {
          offset=94;
          break;
        }
        case 162:
        {
          offset=90;
          break;
        }
        case 163:
        {
          offset=53;
          break;
        }
        case 164:
        {
          offset=140;
          break;
        }
        case 165:
        {
          offset=82;
          break;
        }
        case 166:
        {
          offset=237;
          break;
        }
        case 167:
        {
          offset=244;
          break;
        }
        case 168:
        {
          offset=54;
          break;
        }
        case 169:
        {
          offset=8;
          break;
        }
        case 170:
        {
          offset=21;
          break;
        }
        case 171:
        {
          offset=110;
          break;
        }
        case 172:
        {
          offset=250;
          break;
        }
        case 173:
        {
          offset=218;
          break;
        }
        case 174:
        {
          offset=163;
          break;
        }
        case 175:
        {
          offset=195;
          break;
        }
        case 176:
        {
          offset=139;
          break;
        }
        case 177:
        {
          offset=125;
          break;
        }
        case 178:
        {
          offset=41;
          break;
        }
        case 179:
        {
          offset=127;
          break;
        }
        case 180:
        {
          offset=30;
          break;
        }
        case 181:
        {
          offset=36;
          break;
        }
        case 182:
        {
          offset=19;
          break;
        }
        case 183:
        {
          offset=142;
          break;
        }
        case 184:
        {
          offset=25;
          break;
        }
        case 185:
        {
          offset=186;
          break;
        }
        case 186:
        {
          offset=160;
          break;
        }
        case 187:
        {
          offset=86;
          break;
        }
        case 188:
        {
          offset=50;
          break;
        }
        case 189:
        {
          offset=88;
          break;
        }
        case 190:
        {
          offset=149;
          break;
        }
        case 191:
        {
          offset=28;
          break;
        }
        case 192:
        {
          offset=202;
          break;
        }
        case 193:
        {
          offset=32;
          break;
        }
        case 194:
        {
          offset=52;
          break;
        }
        case 195:
        {
          offset=87;
          break;
        }
        case 196:
        {
          offset=85;
          break;
        }
        case 197:
        {
          offset=171;
          break;
        }
        case 198:
        {
          offset=153;
          break;
        }
        case 199:
        {
          offset=165;
          break;
        }
        case 200:
        {
          offset=144;
          break;
        }
        case 201:
        {
          offset=129;
          break;
        }
        case 202:
        {
          offset=100;
          break;
        }
        case 203:
        {
          offset=180;
          break;
        }
        case 204:
        {
          offset=161;
          break;
        }
        case 205:
        {
          offset=98;
          break;
        }
        case 206:
        {
          offset=89;
          break;
        }
        case 207:
        {
          offset=233;
          break;
        }
        case 208:
        {
          offset=104;
          break;
        }
        case 209:
        {
          offset=49;
          break;
        }
        case 210:
        {
          offset=221;
          break;
        }
        case 211:
        {
          offset=158;
          break;
        }
        case 212:
        {
          offset=128;
          break;
        }
        case 213:
        {
          offset=11;
          break;
        }
        case 214:
        {
          offset=45;
          break;
        }
        case 215:
        {
          offset=57;
          break;
        }
        case 216:
        {
          offset=67;
          break;
        }
        case 217:
        {
          offset=219;
          break;
        }
        case 218:
        {
          offset=55;
          break;
        }
        case 219:
        {
          offset=26;
          break;
        }
        case 220:
        {
          offset=13;
          break;
        }
        case 221:
        {
          offset=172;
          break;
        }
        case 222:
        {
          offset=232;
          break;
        }
        case 223:
        {
          offset=210;
          break;
        }
        case 224:
        {
          offset=138;
          break;
        }
        case 225:
        {
          offset=178;
          break;
        }
        case 226:
        {
          offset=175;
          break;
        }
        case 227:
        {
          offset=204;
          break;
        }
        case 228:
        {
          offset=60;
          break;
        }
        case 229:
        {
          offset=71;
          break;
        }
        case 230:
        {
          offset=116;
          break;
        }
        case 231:
        {
          offset=156;
          break;
        }
        case 232:
        {
          offset=164;
          break;
        }
        case 233:
        {
          offset=223;
          break;
        }
        case 234:
        {
          offset=5;
          break;
        }
        case 235:
        {
          offset=167;
          break;
        }
        case 236:
        {
          offset=154;
          break;
        }
        case 237:
        {
          offset=181;
          break;
        }
        case 238:
        {
          offset=93;
          break;
        }
        case 239:
        {
          offset=170;
          break;
        }
        case 240:
        {
          offset=119;
          break;
        }
        case 241:
        {
          offset=166;
          break;
        }
        case 242:
        {
          offset=124;
          break;
        }
        case 243:
        {
          offset=227;
          break;
        }
        case 244:
        {
          offset=245;
          break;
        }
        case 245:
        {
          offset=64;
          break;
        }
        case 246:
        {
          offset=184;
          break;
        }
        case 247:
        {
          offset=211;
          break;
        }
        case 248:
        {
          offset=191;
          break;
        }
        case 249:
        {
          offset=47;
          break;
        }
        case 250:
        {
          offset=1;
          break;
        }
        case 251:
        {
          offset=97;
          break;
        }
        case 252:
        {
          offset=235;
          break;
        }
        case 253:
        {
          offset=193;
          break;
        }
        case 254:
        {
          offset=2;
          break;
        }
        default:
        {
          offset=23;
        }
      }
      int mixedKey=key^seed;
      int evenKey=(mixedKey&0xFF)-offset;
      if(evenKey<0)
      {
        evenKey=evenKey+256;
      }
      int oddKey=((mixedKey&0xFFFF)>>>8)-offset;
      if(oddKey<0)
      {
        oddKey=oddKey+256;
      }
      for(int i=0;i<chars.length;i++)
      {
        switch(i%2)
        {
          case 0:
          {
            chars[i]=(char)(chars[i]^evenKey);
            evenKey=((evenKey>>>3 | evenKey<<5)^chars[i])&0xFF;
            break;
          }
          default:
          {
            chars[i]=(char)(chars[i]^oddKey);
            oddKey=((oddKey>>>3 | oddKey<<5)^chars[i])&0xFF;
            break;
          }
        }
      }
      decodedCache[index]=new String(chars).intern();
    }
    return decodedCache[index];
  }

  // Fills the string table from two length-prefixed blobs, each masked with its own key.
  static {
    String[] table=new String[17];
    int count=0;
    String blob="";
    int blobLength="".length();
    char chunkLength='\u0005';
    int position=-1;
    int mask=98;
    boolean secondBlob=false;
    while(true)
    {
      position++;
      char[] chars=blob.substring(position, position+chunkLength).toCharArray();
      int i=0;
      do
      {
        int salt;
        switch(i%7)
        {
          case 0:
          {
            salt=38;
            break;
          }
          case 1:
          {
            salt=126;
            break;
          }
          case 2:
          {
            salt=94;
            break;
          }
          case 3:
          {
            salt=93;
            break;
          }
          case 4:
          {
            salt=43;
            break;
          }
          case 5:
          {
            salt=114;
            break;
          }
          default:
          {
            salt=106;
          }
        }
        chars[i]=(char)(chars[i]^(mask^salt));
        i++;
      }
      while(i<chars.length);
      table[count++]=new String(chars).intern();
      if((position+=chunkLength)<blobLength)
      {
        chunkLength=blob.charAt(position);
        continue;
      }
      if(secondBlob)
      {
        break;
      }
      blob="";
      blobLength="".length();
      chunkLength='\u0006';
      position=-1;
      mask=29;
      secondBlob=true;
    }
    encodedStrings=table;
    decodedCache=new String[17];
  }
}
