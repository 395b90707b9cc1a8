package com.jetbrains.php.refactoring.move.constant;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.util.Collection;

/**
 * Asks for the class (by its fully qualified name) that the file constants are moved into; the class must exist.
 */
public class PhpMoveFileConstantDialog extends DialogWrapper {
  private final Project myProject;
  private final JTextField myClassField = new JTextField(30);

  /**
   * Needs at least one constant: iterator().next() throws on an empty collection. The project is
   * taken from the first constant.
   */
  public PhpMoveFileConstantDialog(@NotNull Collection<Constant> constants) {
    super(constants.iterator().next().getProject(), true);
    myProject = constants.iterator().next().getProject();
    // One constant FOO gives "Move Constant FOO"; three constants give "Move 3 Constants".
    setTitle("Move " + (constants.size() == 1 ? "Constant " + constants.iterator().next().getName() : constants.size() + " Constants"));
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return createTargetClassPanel(myClassField);
  }

  /** The field the target class's name is typed in, under its label. */
  public static @NotNull JComponent createTargetClassPanel(@NotNull JTextField classField) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel("To class:"), BorderLayout.NORTH);
    panel.add(classField, BorderLayout.CENTER);
    return panel;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    // The message shows the trimmed text, the same text the lookup used.
    return getTargetClass() == null ? new ValidationInfo("No class " + myClassField.getText().trim(), myClassField) : null;
  }

  public @Nullable PhpClass getTargetClass() {
    return findTargetClass(myProject, myClassField.getText());
  }

  /** The first class indexed under the name typed; null when there is none. */
  public static @Nullable PhpClass findTargetClass(@NotNull Project project, @NotNull String typedName) {
    // Blank input returns null without querying the index.
    String name = typedName.trim();
    if (name.isEmpty()) return null;
    // The name is converted to FQN form before the index lookup.
    Collection<PhpClass> classes = PhpIndex.getInstance(project).getClassesByFQN(PhpLangUtil.toFQN(name));
    // Several classes can share an FQN; whichever the index yields first is used.
    return classes.isEmpty() ? null : classes.iterator().next();
  }
}
