/*
 * Shows each member info as a row, with a check box column bound to the info's checked flag and a
 * column with its display name. Edits go through the anonymous table model, which writes the flag
 * back into the info, tells the listeners and then refreshes the table. The member info model, if
 * one is set, decides which check boxes can be edited. The selection is read back by scanning the
 * infos for checked ones, so the infos themselves hold the state shared with callers.
 */
package com.jetbrains.php.refactoring.ui;

import com.intellij.refactoring.classMembers.MemberInfoChange;
import com.intellij.refactoring.classMembers.MemberInfoChangeListener;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpMemberInfo;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table of class members with a check box each: the members a refactoring works on are the checked ones. The member
 * info model says which members may be checked; the listeners are told of each change of a check box.
 */
public class PhpMemberSelectionTable extends JTable {
  private static final int CHECKED_COLUMN = 0;
  private static final int MEMBER_COLUMN = 1;

  /**
   * The table model reads this list live and holds only its reference, so the rows follow whatever
   * list was last set.
   */
  private List<PhpMemberInfo> myMemberInfos;
  private MemberInfoModel<PhpClassMember, PhpMemberInfo> myMemberInfoModel;
  private final List<MemberInfoChangeListener<PhpClassMember, PhpMemberInfo>> myListeners = new ArrayList<>();

  public PhpMemberSelectionTable(@NotNull List<PhpMemberInfo> memberInfos, @Nullable String abstractColumnHeader) {
    myMemberInfos = memberInfos;
    setModel(new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return myMemberInfos.size();
      }

      @Override
      public int getColumnCount() {
        return 2;
      }

      @Override
      public Class<?> getColumnClass(int column) {
        // A Boolean column class makes JTable render and edit column 0 as a check box.
        return column == CHECKED_COLUMN ? Boolean.class : String.class;
      }

      @Override
      public Object getValueAt(int row, int column) {
        PhpMemberInfo info = myMemberInfos.get(row);
        return column == CHECKED_COLUMN ? info.isChecked() : info.getDisplayName();
      }

      @Override
      public boolean isCellEditable(int row, int column) {
        // With no member info model set, every check box can be edited; the name column never can.
        return column == CHECKED_COLUMN && (myMemberInfoModel == null || myMemberInfoModel.isMemberEnabled(myMemberInfos.get(row)));
      }

      @Override
      public void setValueAt(Object value, int row, int column) {
        if (column != CHECKED_COLUMN) return;
        PhpMemberInfo info = myMemberInfos.get(row);
        // Any value but Boolean.TRUE, including null, unchecks the member.
        info.setChecked(Boolean.TRUE.equals(value));
        // Listeners are told before the table refreshes, and the whole table is refreshed rather
        // than one row, so rows a listener changes are shown too.
        fireMemberInfoChange(Collections.singletonList(info));
        fireTableDataChanged();
      }
    });
    // This keeps the check box column narrow; the name header is "Member" unless a header is
    // given.
    getColumnModel().getColumn(CHECKED_COLUMN).setMaxWidth(30);
    getColumnModel().getColumn(MEMBER_COLUMN).setHeaderValue(abstractColumnHeader == null ? "Member" : abstractColumnHeader);
  }

  public void setMemberInfos(@NotNull List<PhpMemberInfo> memberInfos) {
    // A new list can have a different length, so the data change event makes the table read the
    // row count again.
    myMemberInfos = memberInfos;
    ((AbstractTableModel)getModel()).fireTableDataChanged();
  }

  /** The model that decides which members may be chosen; null: all may. */
  public @Nullable MemberInfoModel<PhpClassMember, PhpMemberInfo> getMemberInfoModel() {
    return myMemberInfoModel;
  }

  public void setMemberInfoModel(@NotNull MemberInfoModel<PhpClassMember, PhpMemberInfo> memberInfoModel) {
    myMemberInfoModel = memberInfoModel;
  }

  public void addMemberInfoChangeListener(@NotNull MemberInfoChangeListener<PhpClassMember, PhpMemberInfo> listener) {
    myListeners.add(listener);
  }

  public @NotNull List<PhpMemberInfo> getSelectedMemberInfos() {
    List<PhpMemberInfo> selected = new ArrayList<>();
    for (PhpMemberInfo info : myMemberInfos) {
      if (info.isChecked()) selected.add(info);
    }
    return selected;
  }

  private void fireMemberInfoChange(List<PhpMemberInfo> changed) {
    MemberInfoChange<PhpClassMember, PhpMemberInfo> event = new MemberInfoChange<>(changed);
    // Iterating over a copy lets a listener add another listener during the event without a
    // ConcurrentModificationException.
    for (MemberInfoChangeListener<PhpClassMember, PhpMemberInfo> listener : new ArrayList<>(myListeners)) {
      listener.memberInfoChanged(event);
    }
  }
}
