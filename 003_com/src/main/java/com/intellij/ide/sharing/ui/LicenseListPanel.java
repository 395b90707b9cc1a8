package com.intellij.ide.sharing.ui;

import com.intellij.ide.licensing.Descriptor;
import com.intellij.ide.dialogs.ActionContext;
import com.intellij.ide.dialogs.Callbacks;
import com.intellij.ide.licensing.dialog.PanelType;
import com.intellij.ide.about.dialog.BannerModel;
import com.intellij.ide.about.dialog.ConnectionInfo;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.ui.JBUI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import javax.accessibility.AccessibleContext;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import com.jetbrains.codeWithMe.model.FieldLookup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LicenseListPanel extends BasePanel<ConnectionInfo> implements ListActionHandler {

@NotNull private final Callbacks context;
@NotNull private final DefaultListModel<Descriptor> items = new DefaultListModel<>();
@NotNull private final LicenseList list;
@NotNull private final JPanel group;
@NotNull private final Disposable disposable;

LicenseListPanel(@NotNull ConnectionInfo model, @NotNull long key, @NotNull ActionContext actionContext, @NotNull Callbacks context)
    throws IllegalAccessException {
  super((char) (int) ((key ^ 0x63ec4c76ae72L) >>> 48), (short) (int) ((key ^ 0x63ec4c76ae72L) << 16 >>> 48),
    (PanelType) FieldLookup.field(-752057520077576025L, key).get(null), (int) ((key ^ 0x63ec4c76ae72L) << 32 >>> 32), model);
  long panelKey = key ^ 0x60b62bfba75dL;
  int panelKeyHigh = (int) (panelKey >>> 48);
  int panelKeyMiddle = (int) (panelKey << 16 >>> 48);
  int panelKeyLow = (int) (panelKey << 32 >>> 32);
  long listKey = key ^ 0x605ce90ddc92L;
  long listSetupKey = key ^ 0x1525772213adL;
  long accessibleNameKey = key ^ 0x2caf57080a45L;
  long scrollKey = key ^ 0x428b4cf97711L;
  int scrollKeyHigh = (int) (scrollKey >>> 48);
  int scrollKeyMiddle = (int) (scrollKey << 16 >>> 48);
  int scrollKeyLow = (int) (scrollKey << 32 >>> 32);
  long subscriptionKey = key ^ 0x3cc680cd5492L;
  try {
    Object[] panelArgs = FieldLookup.args((char) panelKeyHigh, (short) panelKeyMiddle, panelKeyLow);
    Method createPanel = FieldLookup.method(-764844718147879291L, key);
    JBPanel panel;
    try {
      panel = (JBPanel) createPanel.invoke(null, panelArgs);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    this.group = panel;
    disposable = Disposer.newDisposable();
    this.context = context;
    list = new LicenseList((DefaultListModel) FieldLookup.field(-835762716560800456L, key).get(this), listKey, actionContext);

    Object[] setupArgs = FieldLookup.args(listSetupKey, FieldLookup.field(-835795436730826024L, key).get(this));
    Method setupMethod = FieldLookup.method(-765024792472652721L, key);
    try {
      setupMethod.invoke(null, setupArgs);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    ((LicenseList) FieldLookup.field(-835795436730826024L, key).get(this)).setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    ((LicenseList) FieldLookup.field(-835795436730826024L, key).get(this)).setExpandableItemsEnabled(true);
    AccessibleContext accessibleContext = ((LicenseList) FieldLookup.field(-835795436730826024L, key).get(this)).getAccessibleContext();
    Object[] nameArgs = FieldLookup.args(decode(401074200 - 5334, 401074200 - 22419, (int) key), accessibleNameKey, new Object[0]);
    Method messageMethod = FieldLookup.method(-667367903867990308L, key);
    String accessibleName;
    try {
      accessibleName = (String) messageMethod.invoke(null, nameArgs);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    accessibleContext.setAccessibleName(accessibleName);

    Object[] scrollArgs = FieldLookup.args((char) scrollKeyHigh, (short) scrollKeyMiddle, scrollKeyLow,
      FieldLookup.field(-835795436730826024L, key).get(this));
    Method createScrollPane = FieldLookup.method(-780265853508234346L, key);
    JScrollPane scrollPane;
    try {
      scrollPane = (JScrollPane) createScrollPane.invoke(null, scrollArgs);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(JBUI.Borders.compound(
      JBUI.Borders.customLine(JBUI.CurrentTheme.LicenseDialog.getSeparatorColor(), 1, 0, 1, 1),
      JBUI.Borders.emptyTop(4)
    ));

    ((JPanel) FieldLookup.field(-835425781353310888L, key).get(this)).setBorder(JBUI.Borders.compound(
      JBUI.Borders.customLine(JBUI.CurrentTheme.LicenseDialog.getSeparatorColor(), 1, 0, 1, 0),
      JBUI.Borders.emptyRight(20)
    ));

    GroupLayout parentLayout = new GroupLayout(this);
    setLayout(parentLayout);
    GroupLayout.SequentialGroup horizontal = parentLayout.createSequentialGroup();
    GroupLayout.ParallelGroup vertical = parentLayout.createParallelGroup(GroupLayout.Alignment.LEADING);
    parentLayout.setHorizontalGroup(horizontal);
    parentLayout.setVerticalGroup(vertical);
    horizontal.addComponent(scrollPane, -2, -2, -2).addComponent((JPanel) FieldLookup.field(-835425781353310888L, key).get(this));
    vertical.addComponent(scrollPane).addComponent((JPanel) FieldLookup.field(-835425781353310888L, key).get(this));

    ((LicenseList) FieldLookup.field(-835795436730826024L, key).get(this)).getSelectionModel().addListSelectionListener(event -> {
      try {
        long selectionKey = 49550874651737L;
        Object[] selectionArgs = FieldLookup.args(FieldLookup.field(3408171385501583101L, selectionKey).get(null),
          selectionKey ^ 0x203fb8b3fafeL,
          (Descriptor) ((LicenseList) FieldLookup.field(3448601115299125605L, selectionKey).get(this)).getSelectedValue());
        Method selectionMethod = FieldLookup.method(3315868499923654094L, selectionKey);
        try {
          selectionMethod.invoke(model, selectionArgs);
          return;
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      } catch (Throwable thrown) {
        throw sneakyThrow(thrown);
      }
    });

    // A null list from the model is replaced by an empty one before the items are shown
    Object[] itemsArgs = FieldLookup.args(FieldLookup.field(-796705639891376333L, key).get(null), subscriptionKey,
      (Consumer<List>) descriptors -> {
        try {
          long itemsKey = 93552503632486L;
          long setItemsKey = itemsKey ^ 0x55a9946818d6L;
          String[] flags = StringTable.flags();
          List resolved;
          resolve: {
            nonNull: {
              try {
                resolved = descriptors;
                if (flags != null) {
                  break resolve;
                }
                if (resolved != null) {
                  break nonNull;
                }
              } catch (IllegalArgumentException e) {
                throw unwrap(e);
              }
              Object[] emptyArgs = FieldLookup.noArgs();
              Method emptyListMethod = FieldLookup.method(3723133764504673376L, itemsKey);
              try {
                resolved = (List) emptyListMethod.invoke(null, emptyArgs);
                break resolve;
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
            }
            resolved = descriptors;
          }
          Object[] setItemsArgs = FieldLookup.args(setItemsKey, resolved);
          Method setItemsMethod = FieldLookup.method(3595453529467767839L, itemsKey);
          try {
            setItemsMethod.invoke(this, setItemsArgs);
            return;
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        } catch (Throwable thrown) {
          throw sneakyThrow(thrown);
        }
      });
    Method itemsSubscribe = FieldLookup.method(-738718453078904438L, key);
    try {
      itemsSubscribe.invoke(model, itemsArgs);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    Object[] selectionArgs = FieldLookup.args(FieldLookup.field(-796840425895305920L, key).get(null), subscriptionKey,
      (Consumer<Descriptor>) descriptor -> {
        try {
          long selectKey = 85552894086892L;
          Object[] selectArgs = FieldLookup.args(selectKey ^ 0x7f269e8f37c1L, descriptor);
          Method selectMethod = FieldLookup.method(-8256957736288346211L, selectKey);
          try {
            selectMethod.invoke(this, selectArgs);
            return;
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        } catch (Throwable thrown) {
          throw sneakyThrow(thrown);
        }
      });
    Method selectionSubscribe = FieldLookup.method(-738718453078904438L, key);
    try {
      selectionSubscribe.invoke(model, selectionArgs);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    Object[] bannerArgs = FieldLookup.args(FieldLookup.field(-796754335469740578L, key).get(null), subscriptionKey,
      (Consumer<BannerModel>) banner -> {
        try {
          long bannerKey = 16678468448077L;
          Object[] rebuildArgs = FieldLookup.args(banner, bannerKey ^ 0x76881e973b0eL);
          Method rebuildMethod = FieldLookup.method(-1384301480772917317L, bannerKey);
          try {
            rebuildMethod.invoke(this, rebuildArgs);
            return;
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
        } catch (Throwable thrown) {
          throw sneakyThrow(thrown);
        }
      });
    Method bannerSubscribe = FieldLookup.method(-738718453078904438L, key);
    try {
      bannerSubscribe.invoke(model, bannerArgs);
      return;
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  } catch (Throwable thrown) {
    throw sneakyThrow(thrown);
  }
}

@Override
void setup(long key) {
}

@Override
public void removeNotify() {
  try {
    Disposer.dispose((Disposable) FieldLookup.field(-7095969075534003216L, 70531972177410L).get(this));
    super.removeNotify();
  } catch (Throwable thrown) {
    throw sneakyThrow(thrown);
  }
}

@Override
public void onItemChanged(char keyHigh, short keyMiddle, int keyLow) {
  try {
    long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
    long forwardKey = key ^ 0x4cab2fb806ecL;
    ConnectionInfo connectionInfo = (ConnectionInfo) FieldLookup.field(-5817708762411573778L, key).get(this);
    Object[] forwardArgs = FieldLookup.args(forwardKey);
    Method forwardMethod = FieldLookup.method(-5889551786813749363L, key);
    try {
      forwardMethod.invoke(connectionInfo, forwardArgs);
      return;
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  } catch (Throwable thrown) {
    throw sneakyThrow(thrown);
  }
}

private void setItems(@NotNull long key, @NotNull List items) {
  try {
    long selectedKey = key ^ 0x1c5de41fa2d8L;
    long refreshKey = key ^ 0xb460f3fe027L;
    int refreshKeyHigh = (int) (refreshKey >>> 48);
    int refreshKeyMiddle = (int) (refreshKey << 16 >>> 48);
    int refreshKeyLow = (int) (refreshKey << 32 >>> 32);
    String[] flags = StringTable.flags();
    Object selected;
    resolveSelected: {
      try {
        selected = items;
        if (flags != null) {
          break resolveSelected;
        }
      } catch (IllegalArgumentException e) {
        throw unwrap(e);
      }
      ConnectionInfo connectionInfo = (ConnectionInfo) FieldLookup.field(2896768305959557790L, key).get(this);
      Object[] selectedArgs = FieldLookup.args(selectedKey, FieldLookup.field(3000924014595407892L, key).get(null));
      Method selectedMethod = FieldLookup.method(2948074520497164340L, key);
      try {
        selected = selectedMethod.invoke(connectionInfo, selectedArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    Descriptor selectedItem = (Descriptor) selected;
    // Keeps the previous selection when it is still listed, otherwise selects the first entry
    boolean result;
    decide: {
      Object state;
      try {
        ((DefaultListModel) FieldLookup.field(2968619391283894380L, key).get(this)).clear();
        ((DefaultListModel) FieldLookup.field(2968619391283894380L, key).get(this)).addAll(items);
        Object listComponent = FieldLookup.field(2968657059189661580L, key).get(this);
        Object[] refreshArgs = FieldLookup.args((char) refreshKeyHigh, (short) refreshKeyMiddle, refreshKeyLow);
        Method refreshMethod = FieldLookup.method(2968837584008185427L, key);
        try {
          refreshMethod.invoke(listComponent, refreshArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        state = selectedItem;
        if (key <= 0L) {
          result = (Boolean) state;
          break decide;
        }
        if (state != null) {
          Object[] containsArgs = FieldLookup.args(selectedItem);
          Method containsMethod = FieldLookup.method(2921347560657220639L, key);
          try {
            result = (Boolean) containsMethod.invoke(items, containsArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (flags != null || key < 0L) {
            break decide;
          }
          if (result) {
            ((LicenseList) FieldLookup.field(2968657059189661580L, key).get(this)).setSelectedValue(selectedItem, true);
            if (flags == null) {
              return;
            }
          }
        }
      } catch (IllegalArgumentException e) {
        throw unwrap(e);
      }
      Object[] emptyArgs = FieldLookup.noArgs();
      Method isEmptyMethod = FieldLookup.method(3162323685536104914L, key);
      try {
        state = isEmptyMethod.invoke(items, emptyArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      result = (Boolean) state;
    }
    try {
      if (!result) {
        ((LicenseList) FieldLookup.field(2968657059189661580L, key).get(this)).setSelectedIndex(0);
      }
      return;
    } catch (IllegalArgumentException e) {
      throw unwrap(e);
    }
  } catch (Throwable thrown) {
    throw sneakyThrow(thrown);
  }
}

private void selectItem(@Nullable long key, @Nullable Descriptor item) {
  try {
    try {
      Object target = item;
      if (key >= 0L) {
        if (target == null) {
          return;
        }
        target = FieldLookup.field(-4994496898645619695L, key).get(this);
      }
      ((LicenseList) target).setSelectedValue(item, true);
      return;
    } catch (IllegalArgumentException e) {
      throw unwrap(e);
    }
  } catch (Throwable thrown) {
    throw sneakyThrow(thrown);
  }
}

private void rebuildGroup(@Nullable BannerModel licenseInfo, long key) {
  try {
    long tableKey = key ^ 0x5f5dff6c2556L;
    ((JPanel) FieldLookup.field(-2900071775714625793L, key).get(this)).removeAll();
    GroupLayout layout = new GroupLayout((JPanel) FieldLookup.field(-2900071775714625793L, key).get(this));
    ((JPanel) FieldLookup.field(-2900071775714625793L, key).get(this)).setLayout(layout);
    GroupLayout.SequentialGroup rows = layout.createSequentialGroup();
    String[] flags = StringTable.flags();
    GroupLayout.SequentialGroup columns = layout.createSequentialGroup();
    Object target;
    paint: {
      addTable: {
        try {
          layout.setHorizontalGroup(rows);
          layout.setVerticalGroup(columns);
          rows.addGap(JBUI.scale(20));
          columns.addGap(JBUI.scale(20));
          if (flags != null) {
            return;
          }
          target = licenseInfo;
          if (key <= 0L) {
            break paint;
          }
          if (target == null) {
            break addTable;
          }
        } catch (IllegalArgumentException e) {
          throw unwrap(e);
        }
        Object[] tableArgs = FieldLookup.args(licenseInfo, tableKey,
          FieldLookup.field(-2898108428151245988L, key).get(this),
          FieldLookup.field(-2898290396071278159L, key).get(this));
        Method createTable = FieldLookup.method(-2924885873548917522L, key);
        StringTable table;
        try {
          table = (StringTable) createTable.invoke(null, tableArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        rows.addComponent(table);
        columns.addComponent(table);
      }
      columns.addGap(JBUI.scale(8));
      ((JPanel) FieldLookup.field(-2900071775714625793L, key).get(this)).revalidate();
      target = FieldLookup.field(-2900071775714625793L, key).get(this);
    }
    ((JPanel) target).repaint();
  } catch (Throwable thrown) {
    throw sneakyThrow(thrown);
  }
}

private static IllegalArgumentException unwrap(IllegalArgumentException e) {
  return e;
}

private static String decode(int seed1, int seed2, int seed3) {
  int rand = (seed1 ^ seed3 ^ 0x24a6) & 0xffff;
  if (decodedStrings[rand] != null) return decodedStrings[rand];
  char[] chars = encodedStrings[rand].toCharArray();
  int x;
  switch((int)chars[0] & 0xff) {
    case 0: x = 196; break;
    case 1: x = 51; break;
    case 2: x = 74; break;
    case 3: x = 253; break;
    case 4: x = 22; break;
    case 5: x = 3; break;
    case 6: x = 123; break;
    case 7: x = 42; break;
    case 8: x = 50; break;
    case 9: x = 157; break;
    case 10: x = 28; break;
    case 11: x = 44; break;
    case 12: x = 29; break;
    case 13: x = 215; break;
    case 14: x = 124; break;
    case 15: x = 205; break;
    case 16: x = 128; break;
    case 17: x = 231; break;
    case 18: x = 197; break;
    case 19: x = 49; break;
    case 20: x = 232; break;
    case 21: x = 117; break;
    case 22: x = 251; break;
    case 23: x = 226; break;
    case 24: x = 90; break;
    case 25: x = 233; break;
    case 26: x = 120; break;
    case 27: x = 225; break;
    case 28: x = 24; break;
    case 29: x = 47; break;
    case 30: x = 250; break;
    case 31: x = 60; break;
    case 32: x = 84; break;
    case 33: x = 97; break;
    case 34: x = 65; break;
    case 35: x = 134; break;
    case 36: x = 174; break;
    case 37: x = 98; break;
    case 38: x = 18; break;
    case 39: x = 40; break;
    case 40: x = 61; break;
    case 41: x = 162; break;
    case 42: x = 10; break;
    case 43: x = 115; break;
    case 44: x = 235; break;
    case 45: x = 20; break;
    case 46: x = 144; break;
    case 47: x = 99; break;
    case 48: x = 127; break;
    case 49: x = 55; break;
    case 50: x = 138; break;
    case 51: x = 6; break;
    case 52: x = 68; break;
    case 53: x = 89; break;
    case 54: x = 219; break;
    case 55: x = 152; break;
    case 56: x = 223; break;
    case 57: x = 247; break;
    case 58: x = 39; break;
    case 59: x = 194; break;
    case 60: x = 179; break;
    case 61: x = 143; break;
    case 62: x = 73; break;
    case 63: x = 200; break;
    case 64: x = 91; break;
    case 65: x = 146; break;
    case 66: x = 125; break;
    case 67: x = 27; break;
    case 68: x = 109; break;
    case 69: x = 221; break;
    case 70: x = 182; break;
    case 71: x = 107; break;
    case 72: x = 165; break;
    case 73: x = 228; break;
    case 74: x = 169; break;
    case 75: x = 32; break;
    case 76: x = 245; break;
    case 77: x = 229; break;
    case 78: x = 14; break;
    case 79: x = 154; break;
    case 80: x = 16; break;
    case 81: x = 155; break;
    case 82: x = 237; break;
    case 83: x = 175; break;
    case 84: x = 37; break;
    case 85: x = 52; break;
    case 86: x = 254; break;
    case 87: x = 224; break;
    case 88: x = 25; break;
    case 89: x = 85; break;
    case 90: x = 137; break;
    case 91: x = 160; break;
    case 92: x = 217; break;
    case 93: x = 30; break;
    case 94: x = 19; break;
    case 95: x = 206; break;
    case 96: x = 45; break;
    case 97: x = 203; break;
    case 98: x = 66; break;
    case 99: x = 4; break;
    case 100: x = 210; break;
    case 101: x = 168; break;
    case 102: x = 139; break;
    case 103: x = 202; break;
    case 104: x = 77; break;
    case 105: x = 102; break;
    case 106: x = 171; break;
    case 107: x = 248; break;
    case 108: x = 48; break;
    case 109: x = 199; break;
    case 110: x = 140; break;
    case 111: x = 46; break;
    case 112: x = 189; break;
    case 113: x = 252; break;
    case 114: x = 167; break;
    case 115: x = 82; break;
    case 116: x = 69; break;
    case 117: x = 135; break;
    case 118: x = 80; break;
    case 119: x = 130; break;
    case 120: x = 94; break;
    case 121: x = 201; break;
    case 122: x = 166; break;
    case 123: x = 26; break;
    case 124: x = 78; break;
    case 125: x = 12; break;
    case 126: x = 13; break;
    case 127: x = 211; break;
    case 128: x = 67; break;
    case 129: x = 173; break;
    case 130: x = 0; break;
    case 131: x = 86; break;
    case 132: x = 31; break;
    case 133: x = 113; break;
    case 134: x = 190; break;
    case 135: x = 70; break;
    case 136: x = 71; break;
    case 137: x = 244; break;
    case 138: x = 161; break;
    case 139: x = 132; break;
    case 140: x = 33; break;
    case 141: x = 59; break;
    case 142: x = 104; break;
    case 143: x = 76; break;
    case 144: x = 118; break;
    case 145: x = 119; break;
    case 146: x = 243; break;
    case 147: x = 129; break;
    case 148: x = 11; break;
    case 149: x = 72; break;
    case 150: x = 131; break;
    case 151: x = 38; break;
    case 152: x = 187; break;
    case 153: x = 214; break;
    case 154: x = 208; break;
    case 155: x = 111; break;
    case 156: x = 255; break;
    case 157: x = 88; break;
    case 158: x = 198; break;
    case 159: x = 213; break;
    case 160: x = 75; break;
    case 161: x = 238; break;
    case 162: x = 170; break;
    case 163: x = 21; break;
    case 164: x = 43; break;
    case 165: x = 176; break;
    case 166: x = 79; break;
    case 167: x = 106; break;
    case 168: x = 163; break;
    case 169: x = 23; break;
    case 170: x = 242; break;
    case 171: x = 191; break;
    case 172: x = 249; break;
    case 173: x = 192; break;
    case 174: x = 156; break;
    case 175: x = 7; break;
    case 176: x = 218; break;
    case 177: x = 151; break;
    case 178: x = 149; break;
    case 179: x = 63; break;
    case 180: x = 92; break;
    case 181: x = 136; break;
    case 182: x = 35; break;
    case 183: x = 15; break;
    case 184: x = 100; break;
    case 185: x = 147; break;
    case 186: x = 58; break;
    case 187: x = 236; break;
    case 188: x = 108; break;
    case 189: x = 110; break;
    case 190: x = 164; break;
    case 191: x = 209; break;
    case 192: x = 116; break;
    case 193: x = 220; break;
    case 194: x = 93; break;
    case 195: x = 145; break;
    case 196: x = 207; break;
    case 197: x = 53; break;
    case 198: x = 95; break;
    case 199: x = 150; break;
    case 200: x = 181; break;
    case 201: x = 1; break;
    case 202: x = 87; break;
    case 203: x = 178; break;
    case 204: x = 96; break;
    case 205: x = 185; break;
    case 206: x = 62; break;
    case 207: x = 57; break;
    case 208: x = 105; break;
    case 209: x = 195; break;
    case 210: x = 121; break;
    case 211: x = 5; break;
    case 212: x = 158; break;
    case 213: x = 186; break;
    case 214: x = 83; break;
    case 215: x = 103; break;
    case 216: x = 184; break;
    case 217: x = 36; break;
    case 218: x = 2; break;
    case 219: x = 180; break;
    case 220: x = 153; break;
    case 221: x = 8; break;
    case 222: x = 246; break;
    case 223: x = 126; break;
    case 224: x = 17; break;
    case 225: x = 81; break;
    case 226: x = 34; break;
    case 227: x = 122; break;
    case 228: x = 56; break;
    case 229: x = 9; break;
    case 230: x = 41; break;
    case 231: x = 216; break;
    case 232: x = 188; break;
    case 233: x = 54; break;
    case 234: x = 101; break;
    case 235: x = 227; break;
    case 236: x = 212; break;
    case 237: x = 114; break;
    case 238: x = 142; break;
    case 239: x = 159; break;
    case 240: x = 172; break;
    case 241: x = 222; break;
    case 242: x = 230; break;
    case 243: x = 133; break;
    case 244: x = 193; break;
    case 245: x = 239; break;
    case 246: x = 240; break;
    case 247: x = 241; break;
    case 248: x = 64; break;
    case 249: x = 141; break;
    case 250: x = 204; break;
    case 251: x = 148; break;
    case 252: x = 183; break;
    case 253: x = 234; break;
    case 254: x = 177; break;
    default: x = 112;
  }
  seed2 = seed2 ^ seed3;
  int xInit = (seed2 & 0xff) - x;
  if (xInit < 0) xInit += 0x100;
  int aInit = ((seed2 & 0xffff) >>> 8) - x;
  if (aInit < 0) aInit += 0x100;
  for (int i = 0; i < chars.length; ++i) {
    if (i % 2 == 0) {
      chars[i] = (char)((int)chars[i] ^ xInit);
      xInit = (((xInit >>> 3) | (xInit << 5)) ^ (int)chars[i]) & 0xff;
    } else {
      chars[i] = (char)((int)chars[i] ^ aInit);
      aInit = (((aInit >>> 3) | (aInit << 5)) ^ (int)chars[i]) & 0xff;
    }
  }
  decodedStrings[rand] = new String(chars).intern();
  return decodedStrings[rand];
}

private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
  throw (T) thrown;
}

private static final String[] encodedStrings; 
private static final String[] decodedStrings;

// Unpacks the encrypted string table that decode(...) reads from
static {
  String[] strings = new String[9];
  int count = 0;
  String packed = "";
  int packedLength = "".length();
  char chunkLength = '"';
  int position = -1;
  readChunks:
  while (true) {
    int chunkKey = 21;
    position++;
    String chunk = packed.substring(position, position + chunkLength);
    int section = -1;
    while (true) {
      char[] chars = chunk.toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0: mask = 54; break;
          case 1: mask = 123; break;
          case 2: mask = 1; break;
          case 3: mask = 61; break;
          case 4: mask = 4; break;
          case 5: mask = 54; break;
          default: mask = 62; break;
        }
        chars[index] = (char) (chars[index] ^ (chunkKey ^ mask));
        index++;
      } while (index < chars.length);
      String decoded = new String(chars).intern();
      if (section == 0) {
        strings[count++] = decoded;
        if ((position += chunkLength) < packedLength) {
          chunkLength = packed.charAt(position);
        } else {
          encodedStrings = strings;
          decodedStrings = new String[9];
          break readChunks;
        }
      } else {
        strings[count++] = decoded;
        if ((position += chunkLength) < packedLength) {
          chunkLength = packed.charAt(position);
          continue readChunks;
        }
        packed = "";
        packedLength = "".length();
        chunkLength = '\u0006';
        position = -1;
      }
      chunkKey = 90;
      position++;
      chunk = packed.substring(position, position + chunkLength);
      section = 0;
    }
  }
}

}
