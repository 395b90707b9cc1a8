package com.intellij.ide.sharing.ui.detail;

import com.intellij.icons.AllIcons;
import com.intellij.ide.dialogs.Callbacks;
import com.intellij.ide.dialogs.CardOwner;
import com.intellij.ide.sharing.ui.model.DetailEntry;
import com.intellij.ide.sharing.ui.model.DetailModel;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.ui.JBUI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;

import com.jetbrains.codeWithMe.model.FieldLookup;

import org.jetbrains.annotations.NotNull;

class DetailPanel extends BasePanel<DetailModel> implements ListActionHandler {
    private final @NotNull Callbacks controller;
    private final @NotNull JComponent headerComponent;
    private final @NotNull JComponent contentComponent;
    private final @NotNull Disposable disposable;
    private static final String[] decodedStrings;
    private static final String[] decodedCache;

    // Unmasks the encoded string table; each entry is decrypted again on demand by decodeString.
    static {
        final String[] strings = new String[11];
        int count = 0;
        String encoded = "";
        int length = "".length();
        char value = '\u000b';
        int position = -1;
        int signal = 32;
        boolean secondPart = false;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + value).toCharArray();
            int i = 0;
            do {
                final int mix;
                switch (i % 7) {
                    case 0: {
                        mix = 100;
                        break;
                    }
                    case 1: {
                        mix = 90;
                        break;
                    }
                    case 2: {
                        mix = 103;
                        break;
                    }
                    case 3: {
                        mix = 61;
                        break;
                    }
                    case 4: {
                        mix = 26;
                        break;
                    }
                    case 5: {
                        mix = 32;
                        break;
                    }
                    default: {
                        mix = 38;
                        break;
                    }
                }
                chars[i] ^= (char) (signal ^ mix);
                i++;
            } while (i < chars.length);
            strings[count++] = new String(chars).intern();
            position += value;
            if (position < length) {
                value = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            length = "".length();
            value = '\u0012';
            position = -1;
            signal = 19;
            secondPart = true;
        }
        decodedStrings = strings;
        decodedCache = new String[11];
    }

    DetailPanel(@NotNull final DetailModel model, @NotNull final long key, @NotNull final Callbacks controller)
            throws IllegalAccessException {
        super((char) ((key ^ 0x634cf65dafbeL) >>> 48), (short) ((key ^ 0x634cf65dafbeL) << 16 >>> 48),
                (CardOwner) FieldLookup.findField(-841935413909639621L, key).get(null),
                (int) ((key ^ 0x634cf65dafbeL) << 32 >>> 32), model);
        if (model == null) {
            reportNull(0);
        }
        if (controller == null) {
            reportNull(1);
        }
        final long headerKey = key ^ 0x4423e5352fabL;
        final long contentKey = key ^ 0x737f2b0dda4aL;
        final long buttonsKey = key ^ 0x326a559d308bL;
        final long listKey = key ^ 0x52eab11034b2L;
        final int listHigh = (int) (listKey >>> 48);
        final int listMiddle = (int) (listKey << 16 >>> 48);
        final int listLow = (int) (listKey << 32 >>> 32);
        try {
            final Object[] headerArgs = FieldLookup.arguments(headerKey);
            final Method headerMethod = FieldLookup.findMethod(-722176723407034841L, key);
            final JComponent header;
            try {
                header = (JComponent) headerMethod.invoke(null, headerArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            this.headerComponent = header;
            final Object[] contentArgs = FieldLookup.arguments(contentKey);
            final Method contentMethod = FieldLookup.findMethod(-722198274423090660L, key);
            final JComponent content;
            try {
                content = (JComponent) contentMethod.invoke(null, contentArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            this.contentComponent = content;
            this.disposable = Disposer.newDisposable();
            this.controller = controller;
            ((JComponent) FieldLookup.findField(-722380533667644105L, key).get(this))
                    .setBorder(JBUI.Borders.empty(8, 40, 0, 40));
            ((JComponent) FieldLookup.findField(-721997914193429022L, key).get(this))
                    .setBorder(JBUI.Borders.empty(0, 4));
            final GroupLayout groupLayout = new GroupLayout(this);
            this.setLayout(groupLayout);
            final GroupLayout.SequentialGroup horizontalGroup = groupLayout.createSequentialGroup();
            final GroupLayout.SequentialGroup verticalGroup = groupLayout.createSequentialGroup();
            groupLayout.setHorizontalGroup(horizontalGroup);
            groupLayout.setVerticalGroup(verticalGroup);
            final Object[] buttonsArgs = FieldLookup.arguments(buttonsKey);
            final Method buttonsMethod = FieldLookup.findMethod(-722071149862378847L, key);
            try {
                buttonsMethod.invoke(this, buttonsArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            final Object[] listArgs = FieldLookup.arguments((char) listHigh, (short) listMiddle, listLow);
            final Method listMethod = FieldLookup.findMethod(-721857816142631627L, key);
            try {
                listMethod.invoke(this, listArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            horizontalGroup.addGap(JBUI.scale(4))
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent((JComponent) FieldLookup.findField(-722380533667644105L, key).get(this))
                            .addComponent((JComponent) FieldLookup.findField(-721997914193429022L, key).get(this)))
                    .addGap(JBUI.scale(4));
            verticalGroup.addComponent((JComponent) FieldLookup.findField(-722380533667644105L, key).get(this), -1, -1, -2)
                    .addComponent((JComponent) FieldLookup.findField(-721997914193429022L, key).get(this));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    void onInit(final long key) {
    }

    @Override
    public void removeNotify() {
        try {
            Disposer.dispose((Disposable) FieldLookup.findField(1302608821183602648L, 63610474271168L).get(this));
            super.removeNotify();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void handleAction(final char high, final short middle, final int low) {
        try {
            final long key = (long) high << 48 | (long) middle << 48 >>> 16 | (long) low << 32 >>> 32;
            final long callKey = key ^ 0xad809c19534L;
            final DetailModel model = (DetailModel) FieldLookup.findField(-5817708762411573778L, key).get(this);
            final Object[] args = FieldLookup.arguments(callKey);
            final Method method = FieldLookup.findMethod(-5903268486043667148L, key);
            try {
                method.invoke(model, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static @NotNull JComponent createPanel(final long key) {
        try {
            final long panelKey = key ^ 0x243574e5893aL;
            final int high = (int) (panelKey >>> 48);
            final int middle = (int) (panelKey << 16 >>> 48);
            final int low = (int) (panelKey << 32 >>> 32);
            final String[] flags = StringTable.strings();
            final Object[] args = FieldLookup.arguments((char) high, (short) middle, low);
            final Method method = FieldLookup.findMethod(-2664445133245116190L, key);
            final JBPanel panel;
            try {
                panel = (JBPanel) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            if (key <= 0L) {
                return panel;
            }
            int code = 0;
            if (flags == null) {
                panel.setVisible(false);
                if (panel != null) {
                    return panel;
                }
                code = 2;
            }
            final Object[] reportArgs = FieldLookup.arguments(code);
            final Method reportMethod = FieldLookup.findMethod(-2715510320314634260L, key);
            try {
                reportMethod.invoke(null, reportArgs);
                return panel;
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void rebuildButtons(final long key) {
        try {
            final long callKey = key ^ 0xe0c6f7b65d5L;
            final DetailModel model = (DetailModel) FieldLookup.findField(-4314395663261321587L, key).get(this);
            final Object[] args = FieldLookup.arguments(FieldLookup.findField(-4261169641571637505L, key).get(null),
                    callKey, (Consumer<Runnable>) backAction -> {
                try {
                    final long lambdaKey = 61322602257646L;
                    final long textKey = lambdaKey ^ 0x7a718703614fL;
                    final long buttonKey = lambdaKey ^ 0x7ef63c6f71d0L;
                    ((JComponent) FieldLookup.findField(-6971641745667434511L, lambdaKey).get(this)).removeAll();
                    final GroupLayout groupLayout = new GroupLayout(
                            (JComponent) FieldLookup.findField(-6971641745667434511L, lambdaKey).get(this));
                    ((JComponent) FieldLookup.findField(-6971641745667434511L, lambdaKey).get(this))
                            .setLayout(groupLayout);
                    final GroupLayout.SequentialGroup horizontalGroup = groupLayout.createSequentialGroup();
                    final GroupLayout.SequentialGroup verticalGroup = groupLayout.createSequentialGroup();
                    groupLayout.setHorizontalGroup(horizontalGroup);
                    final String[] flags = StringTable.strings();
                    groupLayout.setVerticalGroup(verticalGroup);
                    if (flags == null && backAction == null) {
                        ((JComponent) FieldLookup.findField(-6971641745667434511L, lambdaKey).get(this))
                                .setVisible(false);
                    } else {
                        if (flags == null) {
                            ((JComponent) FieldLookup.findField(-6971641745667434511L, lambdaKey).get(this))
                                    .setVisible(true);
                        }
                        final Object[] textArgs = FieldLookup.arguments(
                                decodeString(940820460 - (char) -16933, -940820460 - -31586, (int) lambdaKey),
                                textKey, new Object[0]);
                        final Method textMethod = FieldLookup.findMethod(-7082087763113613866L, lambdaKey);
                        final Object text;
                        try {
                            text = textMethod.invoke(null, textArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        final Object[] buttonArgs = FieldLookup.arguments(text, buttonKey);
                        final Method buttonMethod = FieldLookup.findMethod(-7044967303402988834L, lambdaKey);
                        final JButton button;
                        try {
                            button = (JButton) buttonMethod.invoke(this, buttonArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        button.putClientProperty(
                                decodeString(940820460 - (char) -16932, 940820460 - 30359, (int) lambdaKey),
                                new JBColor(671088640, 872415231));
                        button.setIcon(AllIcons.Actions.Back);
                        button.addActionListener(event -> backAction.run());
                        horizontalGroup.addComponent(button);
                        verticalGroup.addComponent(button);
                        if (flags != null) {
                            ((JComponent) FieldLookup.findField(-6971641745667434511L, lambdaKey).get(this))
                                    .setVisible(false);
                        }
                    }
                    ((JComponent) FieldLookup.findField(-6971641745667434511L, lambdaKey).get(this)).revalidate();
                    ((JComponent) FieldLookup.findField(-6971641745667434511L, lambdaKey).get(this)).repaint();
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            });
            final Method method = FieldLookup.findMethod(-4253445674021781299L, key);
            try {
                method.invoke(model, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static @NotNull JComponent createPlaceholder(final long key) {
        try {
            final long panelKey = key ^ 0x1369badd7cdbL;
            final int high = (int) (panelKey >>> 48);
            final int middle = (int) (panelKey << 16 >>> 48);
            final int low = (int) (panelKey << 32 >>> 32);
            final Object[] args = FieldLookup.arguments((char) high, (short) middle, low);
            final Method method = FieldLookup.findMethod(3379047826663204099L, key);
            final JBPanel panel;
            try {
                panel = (JBPanel) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            if (key >= 0L && panel == null) {
                final Object[] reportArgs = FieldLookup.arguments(3);
                final Method reportMethod = FieldLookup.findMethod(3436711181946313229L, key);
                try {
                    reportMethod.invoke(null, reportArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            return panel;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void rebuildContent(final char high, final short middle, final int low) {
        try {
            final long key = (long) high << 48 | (long) middle << 48 >>> 16 | (long) low << 32 >>> 32;
            final long callKey = key ^ 0x6e8c8bf661ecL;
            final DetailModel model = (DetailModel) FieldLookup.findField(-4604560631807364428L, key).get(this);
            final Object[] args = FieldLookup.arguments(FieldLookup.findField(-4548176060787530283L, key).get(null),
                    callKey, (Consumer<DetailEntry>) entry -> {
                try {
                    final long lambdaKey = 5761764492553L;
                    final long viewKey = lambdaKey ^ 0x23c32039f41cL;
                    final long customizeKey = lambdaKey ^ 0x769375fbbb49L;
                    final int customizeHigh = (int) (customizeKey >>> 48);
                    final int customizeMiddle = (int) (customizeKey << 16 >>> 48);
                    final int customizeLow = (int) (customizeKey << 32 >>> 32);
                    final String[] flags = StringTable.strings();
                    ((JComponent) FieldLookup.findField(494153780477857475L, lambdaKey).get(this)).removeAll();
                    final GroupLayout groupLayout = new GroupLayout(
                            (JComponent) FieldLookup.findField(494153780477857475L, lambdaKey).get(this));
                    ((JComponent) FieldLookup.findField(494153780477857475L, lambdaKey).get(this))
                            .setLayout(groupLayout);
                    final GroupLayout.SequentialGroup horizontalGroup = groupLayout.createSequentialGroup();
                    final GroupLayout.SequentialGroup verticalGroup = groupLayout.createSequentialGroup();
                    groupLayout.setHorizontalGroup(horizontalGroup);
                    groupLayout.setVerticalGroup(verticalGroup);
                    if (flags != null) {
                        return;
                    }
                    if (entry != null) {
                        final Object[] viewArgs = FieldLookup.arguments(entry, viewKey,
                                FieldLookup.findField(494594144681537900L, lambdaKey).get(this),
                                FieldLookup.findField(493978919236815633L, lambdaKey).get(this));
                        final Method viewMethod = FieldLookup.findMethod(442139282285188516L, lambdaKey);
                        final StringTable view;
                        try {
                            view = (StringTable) viewMethod.invoke(null, viewArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        if (view instanceof BannerPanel) {
                            final BannerPanel banner = (BannerPanel) view;
                            final Object[] customizeArgs = FieldLookup.arguments(true, (char) customizeHigh,
                                    (short) customizeMiddle, customizeLow);
                            final Method customizeMethod = FieldLookup.findMethod(494651760532899563L, lambdaKey);
                            try {
                                customizeMethod.invoke(banner, customizeArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                        }
                        horizontalGroup.addComponent(view, -1, -1, 32767);
                        verticalGroup.addComponent(view, -1, -1, 32767);
                    }
                    ((JComponent) FieldLookup.findField(494153780477857475L, lambdaKey).get(this)).revalidate();
                    ((JComponent) FieldLookup.findField(494153780477857475L, lambdaKey).get(this)).repaint();
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            });
            final Method method = FieldLookup.findMethod(-4557122542974827276L, key);
            try {
                method.invoke(model, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static void reportNull(final int code) {
        final long key = 18875746745865L;
        final String[] flags = StringTable.strings();
        final String format;
        switch (code) {
            case 2:
            case 3: {
                format = decodeString(634509870 + (char) -28985, -634509870 + -(char) -32652, (int) key);
                break;
            }
            default: {
                format = decodeString(634509870 + (char) -28986, -634509870 + -(char) -23594, (int) key);
                break;
            }
        }
        int size = code;
        if (flags == null) {
            switch (code) {
                case 2:
                case 3: {
                    size = 2;
                    break;
                }
                default: {
                    size = 3;
                    break;
                }
            }
        }
        final Object[] args = new Object[size];
        if (flags == null) {
            switch (code) {
                case 1: {
                    args[0] = decodeString(634509870 + (char) -28987, -634509870 - 28659, (int) key);
                    break;
                }
                case 2:
                case 3: {
                    args[0] = decodeString(634509870 + (char) -28990, -634509870 + -(char) -23092, (int) key);
                    break;
                }
                default: {
                    args[0] = decodeString(634509870 + (char) -28988, -634509870 - 31280, (int) key);
                    break;
                }
            }
        }
        if (code != 3) {
            if (code != 2) {
                args[1] = decodeString(634509870 + (char) -28989, 634509870 + 13496, (int) key);
            }
            if (code == 2 || flags != null) {
                args[1] = decodeString(634509870 + (char) -28976, -634509870 - 12674, (int) key);
            }
        }
        if (code == 3 || flags != null) {
            args[1] = decodeString(634509870 + (char) -28975, -634509870 + -(char) -27434, (int) key);
        }
        switch (code) {
            case 2:
            case 3: {
                break;
            }
            default: {
                args[2] = decodeString(634509870 + (char) -28978, 634509870 + 28829, (int) key);
                break;
            }
        }
        final String message = String.format(format, args);
        switch (code) {
            case 2:
            case 3: {
                throw new IllegalStateException(message);
            }
            default: {
                throw new IllegalArgumentException(message);
            }
        }
    }

    // Decrypts one entry of the string table and caches the result.
    private static String decodeString(int intern, final int seed, final int key) {
        final int index = (intern ^ key ^ 0xffff96ff) & 0xFFFF;
        if (DetailPanel.decodedCache[index] == null) {
            final char[] chars = DetailPanel.decodedStrings[index].toCharArray();
            switch (chars[0] & '\u00ff') {
                case 0: {
                    intern = 204;
                    break;
                }
                case 1: {
                    intern = 139;
                    break;
                }
                case 2: {
                    intern = 242;
                    break;
                }
                case 3: {
                    intern = 8;
                    break;
                }
                case 4: {
                    intern = 142;
                    break;
                }
                case 5: {
                    intern = 108;
                    break;
                }
                case 6: {
                    intern = 90;
                    break;
                }
                case 7: {
                    intern = 97;
                    break;
                }
                case 8: {
                    intern = 118;
                    break;
                }
                case 9: {
                    intern = 231;
                    break;
                }
                case 10: {
                    intern = 212;
                    break;
                }
                case 11: {
                    intern = 34;
                    break;
                }
                case 12: {
                    intern = 57;
                    break;
                }
                case 13: {
                    intern = 51;
                    break;
                }
                case 14: {
                    intern = 109;
                    break;
                }
                case 15: {
                    intern = 167;
                    break;
                }
                case 16: {
                    intern = 215;
                    break;
                }
                case 17: {
                    intern = 155;
                    break;
                }
                case 18: {
                    intern = 236;
                    break;
                }
                case 19: {
                    intern = 30;
                    break;
                }
                case 20: {
                    intern = 78;
                    break;
                }
                case 21: {
                    intern = 35;
                    break;
                }
                case 22: {
                    intern = 43;
                    break;
                }
                case 23: {
                    intern = 150;
                    break;
                }
                case 24: {
                    intern = 235;
                    break;
                }
                case 25: {
                    intern = 59;
                    break;
                }
                case 26: {
                    intern = 24;
                    break;
                }
                case 27: {
                    intern = 179;
                    break;
                }
                case 28: {
                    intern = 195;
                    break;
                }
                case 29: {
                    intern = 69;
                    break;
                }
                case 30: {
                    intern = 70;
                    break;
                }
                case 31: {
                    intern = 56;
                    break;
                }
                case 32: {
                    intern = 117;
                    break;
                }
                case 33: {
                    intern = 26;
                    break;
                }
                case 34: {
                    intern = 92;
                    break;
                }
                case 35: {
                    intern = 84;
                    break;
                }
                case 36: {
                    intern = 134;
                    break;
                }
                case 37: {
                    intern = 72;
                    break;
                }
                case 38: {
                    intern = 178;
                    break;
                }
                case 39: {
                    intern = 83;
                    break;
                }
                case 40: {
                    intern = 185;
                    break;
                }
                case 41: {
                    intern = 112;
                    break;
                }
                case 42: {
                    intern = 191;
                    break;
                }
                case 43: {
                    intern = 197;
                    break;
                }
                case 44: {
                    intern = 255;
                    break;
                }
                case 45: {
                    intern = 161;
                    break;
                }
                case 46: {
                    intern = 111;
                    break;
                }
                case 47: {
                    intern = 165;
                    break;
                }
                case 48: {
                    intern = 175;
                    break;
                }
                case 49: {
                    intern = 94;
                    break;
                }
                case 50: {
                    intern = 64;
                    break;
                }
                case 51: {
                    intern = 225;
                    break;
                }
                case 52: {
                    intern = 216;
                    break;
                }
                case 53: {
                    intern = 203;
                    break;
                }
                case 54: {
                    intern = 205;
                    break;
                }
                case 55: {
                    intern = 241;
                    break;
                }
                case 56: {
                    intern = 180;
                    break;
                }
                case 57: {
                    intern = 158;
                    break;
                }
                case 58: {
                    intern = 151;
                    break;
                }
                case 59: {
                    intern = 206;
                    break;
                }
                case 60: {
                    intern = 46;
                    break;
                }
                case 61: {
                    intern = 250;
                    break;
                }
                case 62: {
                    intern = 224;
                    break;
                }
                case 63: {
                    intern = 176;
                    break;
                }
                case 64: {
                    intern = 14;
                    break;
                }
                case 65: {
                    intern = 223;
                    break;
                }
                case 66: {
                    intern = 41;
                    break;
                }
                case 67: {
                    intern = 119;
                    break;
                }
                case 68: {
                    intern = 114;
                    break;
                }
                case 69: {
                    intern = 20;
                    break;
                }
                case 70: {
                    intern = 208;
                    break;
                }
                case 71: {
                    intern = 116;
                    break;
                }
                case 72: {
                    intern = 173;
                    break;
                }
                case 73: {
                    intern = 130;
                    break;
                }
                case 74: {
                    intern = 33;
                    break;
                }
                case 75: {
                    intern = 76;
                    break;
                }
                case 76: {
                    intern = 63;
                    break;
                }
                case 77: {
                    intern = 99;
                    break;
                }
                case 78: {
                    intern = 253;
                    break;
                }
                case 79: {
                    intern = 193;
                    break;
                }
                case 80: {
                    intern = 246;
                    break;
                }
                case 81: {
                    intern = 5;
                    break;
                }
                case 82: {
                    intern = 7;
                    break;
                }
                case 83: {
                    intern = 25;
                    break;
                }
                case 84: {
                    intern = 168;
                    break;
                }
                case 85: {
                    intern = 201;
                    break;
                }
                case 86: {
                    intern = 71;
                    break;
                }
                case 87: {
                    intern = 177;
                    break;
                }
                case 88: {
                    intern = 10;
                    break;
                }
                case 89: {
                    intern = 31;
                    break;
                }
                case 90: {
                    intern = 129;
                    break;
                }
                case 91: {
                    intern = 171;
                    break;
                }
                case 92: {
                    intern = 148;
                    break;
                }
                case 93: {
                    intern = 138;
                    break;
                }
                case 94: {
                    intern = 248;
                    break;
                }
                case 95: {
                    intern = 189;
                    break;
                }
                case 96: {
                    intern = 127;
                    break;
                }
                case 97: {
                    intern = 36;
                    break;
                }
                case 98: {
                    intern = 39;
                    break;
                }
                case 99: {
                    intern = 21;
                    break;
                }
                case 100: {
                    intern = 170;
                    break;
                }
                case 101: {
                    intern = 126;
                    break;
                }
                case 102: {
                    intern = 181;
                    break;
                }
                case 103: {
                    intern = 27;
                    break;
                }
                case 104: {
                    intern = 2;
                    break;
                }
                case 105: {
                    intern = 40;
                    break;
                }
                case 106: {
                    intern = 226;
                    break;
                }
                case 107: {
                    intern = 210;
                    break;
                }
                case 108: {
                    intern = 54;
                    break;
                }
                case 109: {
                    intern = 42;
                    break;
                }
                case 110: {
                    intern = 48;
                    break;
                }
                case 111: {
                    intern = 120;
                    break;
                }
                case 112: {
                    intern = 107;
                    break;
                }
                case 113: {
                    intern = 104;
                    break;
                }
                case 114: {
                    intern = 28;
                    break;
                }
                case 115: {
                    intern = 227;
                    break;
                }
                case 116: {
                    intern = 157;
                    break;
                }
                case 117: {
                    intern = 60;
                    break;
                }
                case 118: {
                    intern = 96;
                    break;
                }
                case 119: {
                    intern = 249;
                    break;
                }
                case 120: {
                    intern = 58;
                    break;
                }
                case 121: {
                    intern = 93;
                    break;
                }
                case 122: {
                    intern = 52;
                    break;
                }
                case 123: {
                    intern = 198;
                    break;
                }
                case 124: {
                    intern = 13;
                    break;
                }
                case 125: {
                    intern = 15;
                    break;
                }
                case 126: {
                    intern = 121;
                    break;
                }
                case 127: {
                    intern = 122;
                    break;
                }
                case 128: {
                    intern = 106;
                    break;
                }
                case 129: {
                    intern = 238;
                    break;
                }
                case 130: {
                    intern = 81;
                    break;
                }
                case 131: {
                    intern = 247;
                    break;
                }
                case 132: {
                    intern = 188;
                    break;
                }
                case 133: {
                    intern = 32;
                    break;
                }
                case 134: {
                    intern = 100;
                    break;
                }
                case 135: {
                    intern = 166;
                    break;
                }
                case 136: {
                    intern = 244;
                    break;
                }
                case 137: {
                    intern = 218;
                    break;
                }
                case 138: {
                    intern = 38;
                    break;
                }
                case 139: {
                    intern = 9;
                    break;
                }
                case 140: {
                    intern = 115;
                    break;
                }
                case 141: {
                    intern = 89;
                    break;
                }
                case 142: {
                    intern = 82;
                    break;
                }
                case 143: {
                    intern = 186;
                    break;
                }
                case 144: {
                    intern = 233;
                    break;
                }
                case 145: {
                    intern = 164;
                    break;
                }
                case 146: {
                    intern = 132;
                    break;
                }
                case 147: {
                    intern = 19;
                    break;
                }
                case 148: {
                    intern = 98;
                    break;
                }
                case 149: {
                    intern = 37;
                    break;
                }
                case 150: {
                    intern = 44;
                    break;
                }
                case 151: {
                    intern = 49;
                    break;
                }
                case 152: {
                    intern = 196;
                    break;
                }
                case 153: {
                    intern = 101;
                    break;
                }
                case 154: {
                    intern = 6;
                    break;
                }
                case 155: {
                    intern = 135;
                    break;
                }
                case 156: {
                    intern = 190;
                    break;
                }
                case 157: {
                    intern = 53;
                    break;
                }
                case 158: {
                    intern = 85;
                    break;
                }
                case 159: {
                    intern = 174;
                    break;
                }
                case 160: {
                    intern = 123;
                    break;
                }
                case 161: {
                    intern = 199;
                    break;
                }
                case 162: {
                    intern = 162;
                    break;
                }
                case 163: {
                    intern = 125;
                    break;
                }
                case 164: {
                    intern = 182;
                    break;
                }
                case 165: {
                    intern = 228;
                    break;
                }
                case 166: {
                    intern = 137;
                    break;
                }
                case 167: {
                    intern = 16;
                    break;
                }
                case 168: {
                    intern = 254;
                    break;
                }
                case 169: {
                    intern = 251;
                    break;
                }
                case 170: {
                    intern = 0;
                    break;
                }
                case 171: {
                    intern = 140;
                    break;
                }
                case 172: {
                    intern = 67;
                    break;
                }
                case 173: {
                    intern = 65;
                    break;
                }
                case 174: {
                    intern = 136;
                    break;
                }
                case 175: {
                    intern = 163;
                    break;
                }
                case 176: {
                    intern = 17;
                    break;
                }
                case 177: {
                    intern = 154;
                    break;
                }
                case 178: {
                    intern = 113;
                    break;
                }
                case 179: {
                    intern = 86;
                    break;
                }
                case 180: {
                    intern = 1;
                    break;
                }
                case 181: {
                    intern = 73;
                    break;
                }
                case 182: {
                    intern = 234;
                    break;
                }
                case 183: {
                    intern = 143;
                    break;
                }
                case 184: {
                    intern = 156;
                    break;
                }
                case 185: {
                    intern = 68;
                    break;
                }
                case 186: {
                    intern = 131;
                    break;
                }
                case 187: {
                    intern = 252;
                    break;
                }
                case 188: {
                    intern = 3;
                    break;
                }
                case 189: {
                    intern = 88;
                    break;
                }
                case 190: {
                    intern = 18;
                    break;
                }
                case 191: {
                    intern = 147;
                    break;
                }
                case 192: {
                    intern = 4;
                    break;
                }
                case 193: {
                    intern = 211;
                    break;
                }
                case 194: {
                    intern = 47;
                    break;
                }
                case 195: {
                    intern = 105;
                    break;
                }
                case 196: {
                    intern = 172;
                    break;
                }
                case 197: {
                    intern = 102;
                    break;
                }
                case 198: {
                    intern = 222;
                    break;
                }
                case 199: {
                    intern = 159;
                    break;
                }
                case 200: {
                    intern = 245;
                    break;
                }
                case 201: {
                    intern = 209;
                    break;
                }
                case 202: {
                    intern = 183;
                    break;
                }
                case 203: {
                    intern = 213;
                    break;
                }
                case 204: {
                    intern = 202;
                    break;
                }
                case 205: {
                    intern = 146;
                    break;
                }
                case 206: {
                    intern = 160;
                    break;
                }
                case 207: {
                    intern = 243;
                    break;
                }
                case 208: {
                    intern = 240;
                    break;
                }
                case 209: {
                    intern = 95;
                    break;
                }
                case 210: {
                    intern = 232;
                    break;
                }
                case 211: {
                    intern = 29;
                    break;
                }
                case 212: {
                    intern = 77;
                    break;
                }
                case 213: {
                    intern = 91;
                    break;
                }
                case 214: {
                    intern = 169;
                    break;
                }
                case 215: {
                    intern = 200;
                    break;
                }
                case 216: {
                    intern = 66;
                    break;
                }
                case 217: {
                    intern = 75;
                    break;
                }
                case 218: {
                    intern = 219;
                    break;
                }
                case 219: {
                    intern = 153;
                    break;
                }
                case 220: {
                    intern = 194;
                    break;
                }
                default: {
                    intern = 221;
                    break;
                }
                case 221: {
                    intern = 50;
                    break;
                }
                case 222: {
                    intern = 124;
                    break;
                }
                case 223: {
                    intern = 80;
                    break;
                }
                case 224: {
                    intern = 220;
                    break;
                }
                case 225: {
                    intern = 23;
                    break;
                }
                case 226: {
                    intern = 230;
                    break;
                }
                case 227: {
                    intern = 74;
                    break;
                }
                case 228: {
                    intern = 237;
                    break;
                }
                case 229: {
                    intern = 149;
                    break;
                }
                case 230: {
                    intern = 229;
                    break;
                }
                case 231: {
                    intern = 128;
                    break;
                }
                case 232: {
                    intern = 62;
                    break;
                }
                case 233: {
                    intern = 152;
                    break;
                }
                case 234: {
                    intern = 214;
                    break;
                }
                case 235: {
                    intern = 207;
                    break;
                }
                case 236: {
                    intern = 141;
                    break;
                }
                case 237: {
                    intern = 133;
                    break;
                }
                case 238: {
                    intern = 22;
                    break;
                }
                case 239: {
                    intern = 11;
                    break;
                }
                case 240: {
                    intern = 55;
                    break;
                }
                case 241: {
                    intern = 61;
                    break;
                }
                case 242: {
                    intern = 45;
                    break;
                }
                case 243: {
                    intern = 103;
                    break;
                }
                case 244: {
                    intern = 12;
                    break;
                }
                case 245: {
                    intern = 144;
                    break;
                }
                case 246: {
                    intern = 192;
                    break;
                }
                case 247: {
                    intern = 79;
                    break;
                }
                case 248: {
                    intern = 239;
                    break;
                }
                case 249: {
                    intern = 184;
                    break;
                }
                case 250: {
                    intern = 145;
                    break;
                }
                case 251: {
                    intern = 217;
                    break;
                }
                case 252: {
                    intern = 187;
                    break;
                }
                case 253: {
                    intern = 87;
                    break;
                }
                case 254: {
                    intern = 110;
                    break;
                }
            }
            final int mask = intern;
            int evenKey = (seed ^ key) & 0xFF;
            evenKey -= mask;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed ^ key) & 0xFFFF) >>> 8;
            oddKey -= mask;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; ++i) {
                if (i % 2 == 0) {
                    chars[i] ^= (char) evenKey;
                    evenKey = (evenKey << 5 | evenKey >>> 3);
                    evenKey ^= chars[i];
                    evenKey &= 0xFF;
                }
                else {
                    chars[i] ^= (char) oddKey;
                    oddKey = (oddKey << 5 | oddKey >>> 3);
                    oddKey ^= chars[i];
                    oddKey &= 0xFF;
                }
            }
            DetailPanel.decodedCache[index] = new String(chars).intern();
        }
        return DetailPanel.decodedCache[index];
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
