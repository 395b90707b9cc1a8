package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import java.util.EnumMap;
import java.util.Map;

/**
 * The options of a class constant introduced in place: its visibility (none written, public, protected or private;
 * the given one selected first) and whether it is to be moved to another class.
 */
public class PhpConstantInClassIntroducePanel {
  private final JPanel myRootPanel = new JPanel();
  /**
   * EnumMap iterates in the enum's declaration order. The button group lets at most one button be
   * selected.
   */
  private final Map<PhpModifier.Access, JRadioButton> myButtons = new EnumMap<>(PhpModifier.Access.class);
  private final JCheckBox myMoveToAnotherClass = new JCheckBox("Move to another class");

  public PhpConstantInClassIntroducePanel(@NotNull Project project, @Nullable PhpModifier.Access access) {
    myRootPanel.setLayout(new BoxLayout(myRootPanel, BoxLayout.Y_AXIS));
    myRootPanel.add(new JLabel("Visibility:"));
    ButtonGroup group = new ButtonGroup();
    // "None" is selected when no access is given. It is kept out of myButtons, so selecting it
    // makes getAccess return null.
    JRadioButton none = new JRadioButton("None", access == null);
    group.add(none);
    myRootPanel.add(none);
    for (PhpModifier.Access candidate : PhpModifier.Access.values()) {
      // Each access gets a button labelled with its toString() in lower case, selected when it
      // equals the given access.
      JRadioButton button = new JRadioButton(candidate.toString().toLowerCase(), candidate == access);
      group.add(button);
      myButtons.put(candidate, button);
      myRootPanel.add(button);
    }
    myRootPanel.add(myMoveToAnotherClass);
  }

  public JComponent getRootPanel() {
    return myRootPanel;
  }

  /** The visibility chosen; null when none is to be written. */
  public @Nullable PhpModifier.Access getAccess() {
    for (Map.Entry<PhpModifier.Access, JRadioButton> entry : myButtons.entrySet()) {
      if (entry.getValue().isSelected()) return entry.getKey();
    }
    return null;
  }

  public boolean moveToAnotherClass() {
    return myMoveToAnotherClass.isSelected();
  }
}
