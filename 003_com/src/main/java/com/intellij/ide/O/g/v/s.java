package com.intellij.ide.O.g.v;

import com.intellij.O.t.V;
import com.intellij.ide.O.J;
import com.intellij.ide.O.g.O.P;
import com.intellij.ide.O.g.O.a;
import com.intellij.ide.O.g.OX;
import com.intellij.ide.O.n;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;
import com.jetbrains.codeWithMe.model.c;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class s extends l<a> {

  @NotNull private final OX dialog;
  @NotNull private final n presenter;

  s(@NotNull long componentRegistry, @NotNull a model, @NotNull OX dialog) {
    super(model, componentRegistry ^ 0x1144da091641L);
    try {
      final long lookupKey = componentRegistry ^ 0xb9c13cdc9f8L;
      final long presenterKey = componentRegistry ^ 0x19fc9b5f4a9eL;
      final int presenterKeyHigh = (int) (presenterKey >>> 48);
      final int presenterKeyMid = (int) (presenterKey << 16 >>> 48);
      final int presenterKeyLow = (int) (presenterKey << 32 >>> 32);
      this.dialog = dialog;
      final Object[] lookupArgs = c.a(lookupKey);
      final Method lookup = c.d(-4291702392984456506L, componentRegistry);
      final Object registry;
      try {
        registry = lookup.invoke(null, lookupArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final Object[] presenterArgs = c.a((char) presenterKeyHigh, (short) presenterKeyMid, presenterKeyLow);
      final Method createPresenter = c.d(-4291779865810427996L, componentRegistry);
      final n created;
      try {
        created = (n) createPresenter.invoke(registry, presenterArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      this.presenter = created;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  @NotNull
  JPanel O_7(long componentRegistry) {
    try {
      final long panelKey = componentRegistry ^ 0x2077fd698949L;
      final int panelKeyHigh = (int) (panelKey >>> 48);
      final int panelKeyMid = (int) (panelKey << 16 >>> 48);
      final int panelKeyLow = (int) (panelKey << 32 >>> 32);
      final long listenerKey = componentRegistry ^ 0x7c07565f7a86L;
      final Object[] panelArgs = c.a((char) panelKeyHigh, (short) panelKeyMid, panelKeyLow);
      final Method createPanel = c.d(-2632643127233212271L, componentRegistry);
      final JBPanel panel;
      try {
        panel = (JBPanel) createPanel.invoke(null, panelArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // every model change lays the panel out again
      final a model = (a) c.c(-2633688739788445218L, componentRegistry).get(this);
      final Object[] stateArgs = c.a(c.c(-2624377223496737013L, componentRegistry).get(null), listenerKey, (Consumer<P>) value -> {
        try {
          final long lambdaKey = 88214866282423L;
          final Object[] layoutArgs = c.a(lambdaKey ^ 0x74ab4b87815bL, panel);
          final Method layout = c.d(-4288505161339595752L, lambdaKey);
          try {
            layout.invoke(this, layoutArgs);
            return;
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        } catch (Throwable thrown) {
          throw sneakyThrow(thrown);
        }
      });
      final Method subscribe = c.d(-2617774755412533346L, componentRegistry);
      try {
        subscribe.invoke(model, stateArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final a descriptorModel = (a) c.c(-2633688739788445218L, componentRegistry).get(this);
      final Object[] descriptorArgs = c.a(c.c(-2621655592710194556L, componentRegistry).get(null), listenerKey, (Consumer<J>) value -> {
        try {
          final long lambdaKey = 125662114635777L;
          final Object[] layoutArgs = c.a(lambdaKey ^ 0x56d9a9f726edL, panel);
          final Method layout = c.d(7190569874439812014L, lambdaKey);
          try {
            layout.invoke(this, layoutArgs);
            return;
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        } catch (Throwable thrown) {
          throw sneakyThrow(thrown);
        }
      });
      final Method subscribeDescriptor = c.d(-2617774755412533346L, componentRegistry);
      try {
        subscribeDescriptor.invoke(descriptorModel, descriptorArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final a flagModel = (a) c.c(-2633688739788445218L, componentRegistry).get(this);
      final Object[] flagArgs = c.a(c.c(-2716479732428752031L, componentRegistry).get(null), listenerKey, (Consumer<Boolean>) value -> {
        try {
          final long lambdaKey = 31141980021771L;
          final Object[] layoutArgs = c.a(lambdaKey ^ 0x38c29aeb62e7L, panel);
          final Method layout = c.d(2864402815265044388L, lambdaKey);
          try {
            layout.invoke(this, layoutArgs);
            return;
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        } catch (Throwable thrown) {
          throw sneakyThrow(thrown);
        }
      });
      final Method subscribeFlag = c.d(-2617774755412533346L, componentRegistry);
      try {
        subscribeFlag.invoke(flagModel, flagArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      return panel;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  private void layoutButtons(@NotNull long componentRegistry, @NotNull JPanel panel) {
    try {
      final long readKey = componentRegistry ^ 0x3871c78bce84L;
      final long assetKey = componentRegistry ^ 0x2aa727b1b046L;
      final long factoryKey = componentRegistry ^ 0x6f4152cb038bL;
      final int factoryKeyHigh = (int) (factoryKey >>> 48);
      final int factoryKeyMid = (int) (factoryKey << 16 >>> 48);
      final int factoryKeyLow = (int) (factoryKey << 32 >>> 32);
      final long titleKey = componentRegistry ^ 0x6adc6492e62cL;
      final long fontKey = componentRegistry ^ 0x54622a65f0efL;
      final int fontKeyHigh = (int) (fontKey >>> 48);
      final int fontKeyMid = (int) (fontKey << 16 >>> 48);
      final int fontKeyLow = (int) (fontKey << 32 >>> 32);
      final long styleKey = componentRegistry ^ 0x722a9832f2e0L;
      final int styleKeyHigh = (int) (styleKey >>> 48);
      final int styleKeyMid = (int) (styleKey << 16 >>> 48);
      final int styleKeyLow = (int) (styleKey << 32 >>> 32);
      final long finishKey = componentRegistry ^ 0x7d5886fd3e45L;
      final int finishKeyHigh = (int) (finishKey >>> 48);
      final int finishKeyMid = (int) (finishKey << 16 >>> 48);
      final int finishKeyLow = (int) (finishKey << 32 >>> 32);
      final long componentKey = componentRegistry ^ 0x11fa8f6274dbL;
      final long primaryTextKey = componentRegistry ^ 0x52c3d7301d10L;
      final long buttonKey = componentRegistry ^ 0x6da3afc0abd2L;
      final long secondaryTextKey = componentRegistry ^ 0x64ba300236e5L;
      final String[] guard = v.O();
      Object current = panel;
      if (guard == null) {
        final a model = (a) c.c(4931238461807015618L, componentRegistry).get(this);
        final Object[] readArgs = c.a(readKey, c.c(4938288917837201431L, componentRegistry).get(null));
        final Method read = c.d(4951019513296026728L, componentRegistry);
        try {
          current = read.invoke(model, readArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      final P state = (P) current;
      final a descriptorModel = (a) c.c(4931238461807015618L, componentRegistry).get(this);
      final Object[] descriptorArgs = c.a(readKey, c.c(4936516295481959832L, componentRegistry).get(null));
      final Method readDescriptor = c.d(4951019513296026728L, componentRegistry);
      final Object descriptorValue;
      try {
        descriptorValue = readDescriptor.invoke(descriptorModel, descriptorArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final J descriptor = (J) descriptorValue;
      final a flagModel = (a) c.c(4931238461807015618L, componentRegistry).get(this);
      final Object[] flagArgs = c.a(readKey, c.c(4994814530077828221L, componentRegistry).get(null));
      final Method readFlag = c.d(4951019513296026728L, componentRegistry);
      final Object flagValue;
      try {
        flagValue = readFlag.invoke(flagModel, flagArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final Boolean showButtons = (Boolean) flagValue;
      final Object[] assetArgs = c.a(assetKey);
      final Method readAsset = c.d(4938376604781229811L, componentRegistry);
      final Object assetValue;
      try {
        assetValue = readAsset.invoke(state, assetArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final V asset = (V) assetValue;
      if (guard == null) {
        // nothing to show yet
        if (asset == null) {
          return;
        }
        panel.removeAll();
      }
      final GroupLayout layout = new GroupLayout(panel);
      panel.setLayout(layout);
      final GroupLayout.ParallelGroup parallelGroup = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
      final GroupLayout.SequentialGroup sequentialGroup = layout.createSequentialGroup();
      layout.setHorizontalGroup(parallelGroup);
      layout.setVerticalGroup(sequentialGroup);
      final w buttonFactory = new w((char) factoryKeyHigh, (OX) c.c(4982654705909519619L, componentRegistry).get(this),
          (short) factoryKeyMid, factoryKeyLow);
      final Object[] titleArgs = c.a(titleKey, descriptor);
      final Method withTitle = c.d(4916562383601547742L, componentRegistry);
      final Object titled;
      try {
        titled = withTitle.invoke(buttonFactory, titleArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final Object[] fontArgs = c.a(JBFont.regular().biggerOn(7.0F), (char) fontKeyHigh, (short) fontKeyMid, fontKeyLow);
      final Method withFont = c.d(4982728528824301094L, componentRegistry);
      final Object withFontResult;
      try {
        withFontResult = withFont.invoke(titled, fontArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final Object[] styleArgs = c.a((char) styleKeyHigh, (short) styleKeyMid, styleKeyLow);
      final Method withStyle = c.d(4982794837691504435L, componentRegistry);
      final Object styled;
      try {
        styled = withStyle.invoke(withFontResult, styleArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final Object[] finishArgs = c.a((char) finishKeyHigh, (short) finishKeyMid, finishKeyLow);
      final Method finish = c.d(4982862757468361356L, componentRegistry);
      final Object finished;
      try {
        finished = finish.invoke(styled, finishArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final Object[] componentArgs = c.a(asset, true, componentKey);
      final Method createComponent = c.d(4916501880648482740L, componentRegistry);
      final JComponent component;
      try {
        component = (JComponent) createComponent.invoke(finished, componentArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      parallelGroup.addComponent(component);
      sequentialGroup.addComponent(component).addGap(JBUI.scale(18));
      if (guard != null) {
        return;
      }
      if (showButtons) {
        final Object primaryPresenter = c.c(4982252943168997414L, componentRegistry).get(this);
        final Object[] primaryTextArgs = c.a(descriptor, primaryTextKey);
        final Method primaryText = c.d(4970484606418785910L, componentRegistry);
        final Object primaryLabel;
        try {
          primaryLabel = primaryText.invoke(primaryPresenter, primaryTextArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        final Object[] primaryButtonArgs = c.a(primaryLabel, buttonKey);
        final Method createPrimaryButton = c.d(4916009695719948508L, componentRegistry);
        final JButton primaryButton;
        try {
          primaryButton = (JButton) createPrimaryButton.invoke(this, primaryButtonArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        primaryButton.addActionListener(event -> {
          try {
            final long lambdaKey = 3633048251096L;
            final long actionKey = lambdaKey ^ 0x17c93e36001cL;
            final a model = (a) c.c(-1703661808145949962L, lambdaKey).get(this);
            final Object[] actionArgs = c.a(actionKey);
            final Method action = c.d(-1651983388587519953L, lambdaKey);
            try {
              action.invoke(model, actionArgs);
              return;
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
          }
        });
        final Object secondaryPresenter = c.c(4982252943168997414L, componentRegistry).get(this);
        final Object[] secondaryTextArgs = c.a(secondaryTextKey, descriptor);
        final Method secondaryText = c.d(4970577517326788180L, componentRegistry);
        final Object secondaryLabel;
        try {
          secondaryLabel = secondaryText.invoke(secondaryPresenter, secondaryTextArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        final Object[] secondaryButtonArgs = c.a(secondaryLabel, buttonKey);
        final Method createSecondaryButton = c.d(4916009695719948508L, componentRegistry);
        final JButton secondaryButton;
        try {
          secondaryButton = (JButton) createSecondaryButton.invoke(this, secondaryButtonArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        secondaryButton.addActionListener(event -> {
          try {
            final long lambdaKey = 14910714052758L;
            final long confirmKey = lambdaKey ^ 0x15c46e7a6a95L;
            final Object[] confirmArgs = c.a((char) (int) (confirmKey >>> 48), descriptor,
                (short) (int) (confirmKey << 16 >>> 48), (int) (confirmKey << 32 >>> 32));
            final Method confirm = c.d(-8980978225354804515L, lambdaKey);
            try {
              confirm.invoke(this, confirmArgs);
              return;
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
          }
        });
        parallelGroup.addGroup(layout.createSequentialGroup().addComponent(primaryButton).addGap(JBUI.scale(16))
            .addComponent(secondaryButton));
        sequentialGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(primaryButton)
            .addComponent(secondaryButton));
      }
      panel.revalidate();
      panel.repaint();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  private void askConfirmation(@Nullable char keyHigh, @Nullable J descriptor, short keyMid, int keyLow) {
    try {
      final long key = (long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      final long readKey = key ^ 0x4aa5662626bL;
      final long yesTextKey = key ^ 0x6d2e7402c4e6L;
      final int yesTextKeyHigh = (int) (yesTextKey >>> 48);
      final int yesTextKeyMid = (int) (yesTextKey << 16 >>> 48);
      final int yesTextKeyLow = (int) (yesTextKey << 32 >>> 32);
      final long noTextKey = key ^ 0x25a2470d8dfL;
      final long titleKey = key ^ 0x2cf81ebe1321L;
      final long messageKey = key ^ 0x357c8315412fL;
      final long defaultYesKey = key ^ 0x5861a1eb9a0aL;
      final long defaultNoKey = key ^ 0x55ff854517a2L;
      final long confirmedKey = key ^ 0x4833788b58dcL;
      final a model = (a) c.c(-1693217556335584723L, key).get(this);
      final Object[] nameArgs = c.a(readKey, c.c(-1691245423024062549L, key).get(null));
      final Method readName = c.d(-1703852835610767225L, key);
      final Object nameValue;
      try {
        nameValue = readName.invoke(model, nameArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final String name = (String) nameValue;
      final String[] guard = v.O();
      final Object yesPresenter = c.c(-1599982399694691127L, key).get(this);
      final Object[] yesArgs = c.a((char) yesTextKeyHigh, descriptor, (short) yesTextKeyMid, yesTextKeyLow);
      final Method yesTextMethod = c.d(-1599952756518327754L, key);
      final String yesText;
      try {
        yesText = (String) yesTextMethod.invoke(yesPresenter, yesArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final Object noPresenter = c.c(-1599982399694691127L, key).get(this);
      final Object[] noArgs = c.a(descriptor, noTextKey);
      final Method noTextMethod = c.d(-1600449826684077146L, key);
      final String noText;
      try {
        noText = (String) noTextMethod.invoke(noPresenter, noArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final Object titlePresenter = c.c(-1599982399694691127L, key).get(this);
      final Object[] titleArgs = c.a(titleKey, descriptor);
      final Method titleMethod = c.d(-1723664744461908168L, key);
      final String title;
      try {
        title = (String) titleMethod.invoke(titlePresenter, titleArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final Object messagePresenter = c.c(-1599982399694691127L, key).get(this);
      final Object[] messageArgs = c.a(descriptor, messageKey, name);
      final Method messageMethod = c.d(-1723581779231221113L, key);
      final String message;
      try {
        message = (String) messageMethod.invoke(messagePresenter, messageArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      final MessageDialogBuilder.YesNo builder = MessageDialogBuilder.yesNo(title, message);
      String yesLabel = yesText;
      if (guard == null && yesLabel == null) {
        // fall back to the presenter's default label
        final Object defaultPresenter = c.c(-1599982399694691127L, key).get(this);
        final Object[] defaultYesArgs = c.a(defaultYesKey, descriptor);
        final Method defaultYes = c.d(-1723694272250131781L, key);
        try {
          yesLabel = (String) defaultYes.invoke(defaultPresenter, defaultYesArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      final MessageDialogBuilder.YesNo withYes = builder.yesText(yesLabel);
      String noLabel = noText;
      if (guard == null && noLabel == null) {
        // fall back to a shared default label
        final Object[] defaultNoArgs = c.a(decryptString(978699690 - (char) -20585, -978699690 - -18736, (int) key),
            defaultNoKey, new Object[0]);
        final Method defaultNo = c.d(-1487752217111915717L, key);
        try {
          noLabel = (String) defaultNo.invoke(null, defaultNoArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      final MessageDialogBuilder.YesNo confirmation = withYes.noText(noLabel);
      if (keyMid > 0 && confirmation.ask(this)) {
        final a confirmedModel = (a) c.c(-1693217556335584723L, key).get(this);
        final Object[] confirmedArgs = c.a(confirmedKey);
        final Method confirmed = c.d(-1600332985248075747L, key);
        try {
          confirmed.invoke(confirmedModel, confirmedArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // decodes the table entry lazily and caches it
  private static String decryptString(int slotKey, int charKey, int callerKey) {
    final int slot = (slotKey ^ callerKey ^ 0xfffffc10) & 0xffff;
    if (decryptedStrings[slot] == null) {
      final char[] chars = encryptedStrings5[slot].toCharArray();
      final int seed;
      switch (chars[0] & 0xff) {
        case 0:
          seed = 48;
          break;
        case 1:
          seed = 139;
          break;
        case 2:
          seed = 9;
          break;
        case 3:
          seed = 98;
          break;
        case 4:
          seed = 190;
          break;
        case 5:
          seed = 19;
          break;
        case 6:
          seed = 94;
          break;
        case 7:
          seed = 218;
          break;
        case 8:
          seed = 82;
          break;
        case 9:
          seed = 74;
          break;
        case 10:
          seed = 145;
          break;
        case 11:
          seed = 42;
          break;
        case 12:
          seed = 49;
          break;
        case 13:
          seed = 6;
          break;
        case 14:
          seed = 57;
          break;
        case 15:
          seed = 252;
          break;
        case 16:
          seed = 166;
          break;
        case 17:
          seed = 102;
          break;
        case 18:
          seed = 237;
          break;
        case 19:
          seed = 20;
          break;
        case 20:
          seed = 13;
          break;
        case 21:
          seed = 211;
          break;
        case 22:
          seed = 210;
          break;
        case 23:
          seed = 39;
          break;
        case 24:
          seed = 248;
          break;
        case 25:
          seed = 227;
          break;
        case 26:
          seed = 99;
          break;
        case 27:
          seed = 15;
          break;
        case 28:
          seed = 179;
          break;
        case 29:
          seed = 62;
          break;
        case 30:
          seed = 246;
          break;
        case 31:
          seed = 177;
          break;
        case 32:
          seed = 73;
          break;
        case 33:
          seed = 43;
          break;
        case 34:
          seed = 84;
          break;
        case 35:
          seed = 45;
          break;
        case 36:
          seed = 234;
          break;
        case 37:
          seed = 167;
          break;
        case 38:
          seed = 66;
          break;
        case 39:
          seed = 122;
          break;
        case 40:
          seed = 157;
          break;
        case 41:
          seed = 64;
          break;
        case 42:
          seed = 26;
          break;
        case 43:
          seed = 34;
          break;
        case 44:
          seed = 105;
          break;
        case 45:
          seed = 132;
          break;
        case 46:
          seed = 79;
          break;
        case 47:
          seed = 96;
          break;
        case 48:
          seed = 108;
          break;
        case 49:
          seed = 199;
          break;
        case 50:
          seed = 216;
          break;
        case 51:
          seed = 8;
          break;
        case 52:
          seed = 23;
          break;
        case 53:
          seed = 107;
          break;
        case 54:
          seed = 143;
          break;
        case 55:
          seed = 104;
          break;
        case 56:
          seed = 46;
          break;
        case 57:
          seed = 128;
          break;
        case 58:
          seed = 117;
          break;
        case 59:
          seed = 142;
          break;
        case 60:
          seed = 174;
          break;
        case 61:
          seed = 184;
          break;
        case 62:
          seed = 3;
          break;
        case 63:
          seed = 86;
          break;
        case 64:
          seed = 32;
          break;
        case 65:
          seed = 91;
          break;
        case 66:
          seed = 111;
          break;
        case 67:
          seed = 119;
          break;
        case 68:
          seed = 163;
          break;
        case 69:
          seed = 239;
          break;
        case 70:
          seed = 123;
          break;
        case 71:
          seed = 52;
          break;
        case 72:
          seed = 31;
          break;
        case 73:
          seed = 209;
          break;
        case 74:
          seed = 4;
          break;
        case 75:
          seed = 243;
          break;
        case 76:
          seed = 203;
          break;
        case 77:
          seed = 47;
          break;
        case 78:
          seed = 228;
          break;
        case 79:
          seed = 159;
          break;
        case 80:
          seed = 171;
          break;
        case 81:
          seed = 223;
          break;
        case 82:
          seed = 87;
          break;
        case 83:
          seed = 16;
          break;
        case 84:
          seed = 22;
          break;
        case 85:
          seed = 250;
          break;
        case 86:
          seed = 36;
          break;
        case 87:
          seed = 224;
          break;
        case 88:
          seed = 68;
          break;
        case 89:
          seed = 61;
          break;
        case 90:
          seed = 191;
          break;
        case 91:
          seed = 72;
          break;
        case 92:
          seed = 254;
          break;
        case 93:
          seed = 150;
          break;
        case 94:
          seed = 244;
          break;
        case 95:
          seed = 18;
          break;
        case 96:
          seed = 67;
          break;
        case 97:
          seed = 17;
          break;
        case 98:
          seed = 214;
          break;
        case 99:
          seed = 205;
          break;
        case 100:
          seed = 168;
          break;
        case 101:
          seed = 69;
          break;
        case 102:
          seed = 245;
          break;
        case 103:
          seed = 76;
          break;
        case 104:
          seed = 253;
          break;
        case 105:
          seed = 134;
          break;
        case 106:
          seed = 33;
          break;
        case 107:
          seed = 106;
          break;
        case 108:
          seed = 207;
          break;
        case 109:
          seed = 169;
          break;
        case 110:
          seed = 121;
          break;
        case 111:
          seed = 149;
          break;
        case 112:
          seed = 103;
          break;
        case 113:
          seed = 78;
          break;
        case 114:
          seed = 135;
          break;
        case 115:
          seed = 37;
          break;
        case 116:
          seed = 51;
          break;
        case 117:
          seed = 226;
          break;
        case 118:
          seed = 44;
          break;
        case 119:
          seed = 112;
          break;
        case 120:
          seed = 24;
          break;
        case 121:
          seed = 114;
          break;
        case 122:
          seed = 130;
          break;
        case 123:
          seed = 236;
          break;
        case 124:
          seed = 65;
          break;
        case 125:
          seed = 27;
          break;
        case 126:
          seed = 194;
          break;
        case 127:
          seed = 25;
          break;
        case 128:
          seed = 176;
          break;
        case 129:
          seed = 115;
          break;
        case 130:
          seed = 50;
          break;
        case 131:
          seed = 162;
          break;
        case 132:
          seed = 251;
          break;
        case 133:
          seed = 131;
          break;
        case 134:
          seed = 124;
          break;
        case 135:
          seed = 127;
          break;
        case 136:
          seed = 172;
          break;
        case 137:
          seed = 5;
          break;
        case 138:
          seed = 10;
          break;
        case 139:
          seed = 153;
          break;
        case 140:
          seed = 60;
          break;
        case 141:
          seed = 197;
          break;
        case 142:
          seed = 192;
          break;
        case 143:
          seed = 152;
          break;
        case 144:
          seed = 83;
          break;
        case 145:
          seed = 7;
          break;
        case 146:
          seed = 189;
          break;
        case 147:
          seed = 95;
          break;
        case 148:
          seed = 196;
          break;
        case 149:
          seed = 225;
          break;
        case 150:
          seed = 118;
          break;
        case 151:
          seed = 173;
          break;
        case 152:
          seed = 156;
          break;
        case 153:
          seed = 41;
          break;
        case 154:
          seed = 217;
          break;
        case 155:
          seed = 97;
          break;
        case 156:
          seed = 151;
          break;
        case 157:
          seed = 175;
          break;
        case 158:
          seed = 11;
          break;
        case 159:
          seed = 154;
          break;
        case 160:
          seed = 185;
          break;
        case 161:
          seed = 35;
          break;
        case 162:
          seed = 231;
          break;
        case 163:
          seed = 188;
          break;
        case 164:
          seed = 14;
          break;
        case 165:
          seed = 230;
          break;
        case 166:
          seed = 92;
          break;
        case 167:
          seed = 198;
          break;
        case 168:
          seed = 178;
          break;
        case 169:
          seed = 215;
          break;
        case 170:
          seed = 147;
          break;
        case 171:
          seed = 58;
          break;
        case 172:
          seed = 212;
          break;
        case 173:
          seed = 241;
          break;
        case 174:
          seed = 195;
          break;
        case 175:
          seed = 53;
          break;
        case 176:
          seed = 141;
          break;
        case 177:
          seed = 55;
          break;
        case 178:
          seed = 38;
          break;
        case 179:
          seed = 133;
          break;
        case 180:
          seed = 70;
          break;
        case 181:
          seed = 229;
          break;
        case 182:
          seed = 187;
          break;
        case 183:
          seed = 213;
          break;
        case 184:
          seed = 201;
          break;
        case 185:
          seed = 126;
          break;
        case 186:
          seed = 110;
          break;
        case 187:
          seed = 93;
          break;
        case 188:
          seed = 232;
          break;
        case 189:
          seed = 235;
          break;
        case 190:
          seed = 140;
          break;
        case 191:
          seed = 206;
          break;
        case 192:
          seed = 221;
          break;
        case 193:
          seed = 161;
          break;
        case 194:
          seed = 158;
          break;
        case 195:
          seed = 238;
          break;
        case 196:
          seed = 2;
          break;
        case 197:
          seed = 137;
          break;
        case 198:
          seed = 120;
          break;
        case 199:
          seed = 255;
          break;
        case 200:
          seed = 90;
          break;
        case 201:
          seed = 89;
          break;
        case 202:
          seed = 193;
          break;
        case 203:
          seed = 12;
          break;
        case 204:
          seed = 148;
          break;
        case 205:
          seed = 155;
          break;
        case 206:
          seed = 1;
          break;
        case 207:
          seed = 40;
          break;
        case 208:
          seed = 146;
          break;
        case 209:
          seed = 180;
          break;
        case 210:
          seed = 138;
          break;
        case 211:
          seed = 21;
          break;
        case 212:
          seed = 165;
          break;
        case 213:
          seed = 129;
          break;
        case 214:
          seed = 59;
          break;
        case 215:
          seed = 160;
          break;
        case 216:
          seed = 240;
          break;
        case 217:
          seed = 233;
          break;
        case 218:
          seed = 249;
          break;
        case 219:
          seed = 136;
          break;
        case 220:
          seed = 219;
          break;
        case 221:
          seed = 222;
          break;
        case 222:
          seed = 125;
          break;
        case 223:
          seed = 80;
          break;
        case 224:
          seed = 30;
          break;
        case 225:
          seed = 113;
          break;
        case 226:
          seed = 77;
          break;
        case 227:
          seed = 81;
          break;
        case 228:
          seed = 220;
          break;
        case 229:
          seed = 186;
          break;
        case 230:
          seed = 183;
          break;
        case 231:
          seed = 85;
          break;
        case 232:
          seed = 247;
          break;
        case 233:
          seed = 242;
          break;
        case 234:
          seed = 109;
          break;
        case 235:
          seed = 116;
          break;
        case 236:
          seed = 88;
          break;
        case 237:
          seed = 71;
          break;
        case 238:
          seed = 202;
          break;
        case 239:
          seed = 208;
          break;
        case 240:
          seed = 204;
          break;
        case 241:
          seed = 200;
          break;
        case 242:
          seed = 170;
          break;
        case 243:
          seed = 29;
          break;
        case 244:
          seed = 63;
          break;
        case 245:
          seed = 144;
          break;
        case 246:
          seed = 182;
          break;
        case 247:
          seed = 75;
          break;
        case 248:
          seed = 54;
          break;
        case 249:
          seed = 100;
          break;
        case 250:
          seed = 28;
          break;
        case 251:
          seed = 56;
          break;
        case 252:
          seed = 101;
          break;
        case 253:
          seed = 0;
          break;
        case 254:
          seed = 181;
          break;
        default:
          seed = 164;
          break;
      }
      final int mask = charKey ^ callerKey;
      int evenKey = (mask & 0xff) - seed;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((mask & 0xffff) >>> 8) - seed;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int index = 0; index < chars.length; index++) {
        if (index % 2 == 0) {
          chars[index] = (char) (chars[index] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[index]) & 0xff;
        } else {
          chars[index] = (char) (chars[index] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[index]) & 0xff;
        }
      }
      decryptedStrings[slot] = new String(chars).intern();
    }
    return decryptedStrings[slot];
  }

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final String[] encryptedStrings5;
  private static final String[] decryptedStrings;

  // fills the string table from two length-prefixed, xor-encoded blocks
  static {
    String[] strings = new String[11];
    int insert = 0;
    String from = "";
    int fromLength = "".length();
    char next = '\r';
    int pos = -1;
    label0:
    while (true) {
      int key = 10;
      pos++;
      String part = from.substring(pos, pos + next);
      int state = -1;
      while (true) {
        char[] chars = part.toCharArray();
        int index = 0;
        do {
          int salt;
          switch (index % 7) {
            case 0:
              salt = 78;
              break;
            case 1:
              salt = 17;
              break;
            case 2:
              salt = 19;
              break;
            case 3:
              salt = 57;
              break;
            case 4:
              salt = 119;
              break;
            case 5:
              salt = 48;
              break;
            default:
              salt = 87;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ salt));
          index++;
        } while (index < chars.length);
        String decoded = new String(chars).intern();
        strings[insert++] = decoded;
        if (state == 0) {
          if ((pos += next) < fromLength) {
            next = from.charAt(pos);
          } else {
            break label0;
          }
        } else {
          if ((pos += next) < fromLength) {
            next = from.charAt(pos);
            continue label0;
          }
          from = "";
          fromLength = "".length();
          next = '\u0006';
          pos = -1;
        }
        key = 39;
        pos++;
        part = from.substring(pos, pos + next);
        state = 0;
      }
    }
    encryptedStrings5 = strings;
    decryptedStrings = new String[11];
  }
}
