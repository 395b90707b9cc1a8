/*
 * Builds the Swing radio group that chooses where an introduced field gets its value and reports
 * the choice back. One button is created for each of the four places. A place the caller does not
 * allow is still shown, but disabled. The initial selection is the requested place if that place
 * is enabled; otherwise it is the first enabled place in enum order. setAllowed can change the
 * allowed places later and moves the selection off a place that was just disabled.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import java.util.EnumMap;
import java.util.Map;

/**
 * Where an introduced field gets its value: in its declaration, in the constructor, in PHPUnit's setUp() or (in the
 * dialog) in the current method. Only the places the caller allows are offered; the chosen one is selected first
 * when allowed, else the first allowed one.
 */
public class PhpFieldIntroducePanel {
  private final JPanel myRootPanel = new JPanel();
  /**
   * EnumMap iterates in enum declaration order (field declaration, constructor, setUp, current
   * method), which makes first enabled place mean first in that order.
   */
  private final Map<PhpIntroduceFieldSettings.InitPlace, JRadioButton> myButtons = new EnumMap<>(PhpIntroduceFieldSettings.InitPlace.class);

  /**
   * Never offers the current method as a place.
   */
  public PhpFieldIntroducePanel(@NotNull Project project,
                                boolean allowInitInFieldDeclaration,
                                boolean allowInitInConstructor,
                                boolean allowInitInSetUp,
                                @Nullable PhpIntroduceFieldSettings.InitPlace initPlace) {
    this(project, allowInitInFieldDeclaration, allowInitInConstructor, allowInitInSetUp, false, initPlace);
  }

  public PhpFieldIntroducePanel(@NotNull Project project,
                                boolean allowInitInFieldDeclaration,
                                boolean allowInitInConstructor,
                                boolean allowInitInSetUp,
                                boolean allowInitInCurrentMethod,
                                @Nullable PhpIntroduceFieldSettings.InitPlace initPlace) {
    myRootPanel.setLayout(new BoxLayout(myRootPanel, BoxLayout.Y_AXIS));
    myRootPanel.add(new JLabel("Initialize in:"));
    // The shared group keeps at most one button selected at a time.
    ButtonGroup group = new ButtonGroup();
    addButton(group, PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION, "Field declaration", allowInitInFieldDeclaration);
    addButton(group, PhpIntroduceFieldSettings.InitPlace.CONSTRUCTOR, "Constructor", allowInitInConstructor);
    addButton(group, PhpIntroduceFieldSettings.InitPlace.SET_UP, "setUp()", allowInitInSetUp);
    addButton(group, PhpIntroduceFieldSettings.InitPlace.CURRENT_METHOD, "Current method", allowInitInCurrentMethod);
    // Example: the requested place is CONSTRUCTOR, but only the field declaration and setUp are
    // allowed. The constructor button is disabled, so the field declaration button is selected
    // instead.
    JRadioButton selected = initPlace != null ? myButtons.get(initPlace) : null;
    if (selected == null || !selected.isEnabled()) {
      selected = myButtons.values().stream().filter(JRadioButton::isEnabled).findFirst().orElse(null);
    }
    // When no place is allowed, nothing is selected and getInitPlace returns null.
    if (selected != null) selected.setSelected(true);
  }

  private void addButton(ButtonGroup group, PhpIntroduceFieldSettings.InitPlace place, String text, boolean allowed) {
    JRadioButton button = new JRadioButton(text);
    // Buttons for places that are not allowed stay visible but disabled, so the dialog keeps the
    // same shape.
    button.setEnabled(allowed);
    group.add(button);
    myButtons.put(place, button);
    myRootPanel.add(button);
  }

  public JComponent getRootPanel() {
    return myRootPanel;
  }

  /** The place chosen; null when none is allowed. */
  public @Nullable PhpIntroduceFieldSettings.InitPlace getInitPlace() {
    for (Map.Entry<PhpIntroduceFieldSettings.InitPlace, JRadioButton> entry : myButtons.entrySet()) {
      if (entry.getValue().isSelected()) return entry.getKey();
    }
    return null;
  }

  /** Lets the place be chosen (or not) after the panel was built. */
  public void setAllowed(@NotNull PhpIntroduceFieldSettings.InitPlace place, boolean allowed) {
    // Each of the four places got a button in the constructor, so the lookup always finds one.
    JRadioButton button = myButtons.get(place);
    button.setEnabled(allowed);
    // Only disabling the selected button moves the selection. If no other button is enabled, the
    // selection is left where it is.
    if (!allowed && button.isSelected()) {
      myButtons.values().stream().filter(JRadioButton::isEnabled).findFirst().ifPresent(b -> b.setSelected(true));
    }
  }
}
