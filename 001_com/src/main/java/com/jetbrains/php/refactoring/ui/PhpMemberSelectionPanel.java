/*
 * Puts a member selection table in a scroll pane that fills a border-layout panel, with a titled
 * border only when a title is given. Callers reach the table through the getter to read the
 * checked members or to attach a model and listeners.
 */
package com.jetbrains.php.refactoring.ui;

import com.jetbrains.php.refactoring.PhpMemberInfo;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.BorderLayout;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The titled panel a refactoring dialog lists class members in, with their check boxes. */
public class PhpMemberSelectionPanel extends JPanel {
  private final PhpMemberSelectionTable myTable;

  public PhpMemberSelectionPanel(@Nullable String title, @NotNull List<PhpMemberInfo> memberInfos, @Nullable String abstractColumnHeader) {
    super(new BorderLayout());
    if (title != null) setBorder(BorderFactory.createTitledBorder(title));
    myTable = new PhpMemberSelectionTable(memberInfos, abstractColumnHeader);
    add(new JScrollPane(myTable), BorderLayout.CENTER);
  }

  /**
   * The same table is returned for the panel's whole life, so a model or listener set on it stays
   * in effect.
   */
  public @NotNull PhpMemberSelectionTable getTable() {
    return myTable;
  }
}
