/*
 * Dialog that moves one instance method into another class, typed by name, reusing the panel and
 * class lookup of the file-constant dialog. Validation rejects an unknown class or the method's
 * own class. On OK the method is, when asked, made static and looked up again, then moved by
 * PhpMoveMemberProcessor. Usage statistics log the start when the dialog shows, the finish after
 * the move and the cancel, each under the action type's id.
 */
package com.jetbrains.php.refactoring.move.member.instance.makeStaticThenMove;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticHandler;
import com.jetbrains.php.refactoring.move.constant.PhpMoveFileConstantDialog;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JTextField;
import java.util.List;

/**
 * Moves an instance method into a class named by its fully qualified name. A method that is called (through an
 * object) is first made static, so its calls name the class; a method without calls is moved as it is.
 */
public class PhpMoveInstanceMethodDialog extends DialogWrapper {
  /** What the dialog does with the method, each with the id the usage statistics log it under. */
  public enum MoveInstanceMethodActionType {
    MOVE_WITHOUT_USAGES("move.instance.method.without.usages"),
    MAKE_STATIC_THEN_MOVE("make.static.then.move.instance.method");

    /**
     * The id every statistics event of this dialog is logged under.
     */
    public final String myFusActionId;

    MoveInstanceMethodActionType(String fusActionId) {
      myFusActionId = fusActionId;
    }
  }

  private final Method myMethod;
  private final Project myProject;
  private final MoveInstanceMethodActionType myActionType;
  private final JTextField myClassField = new JTextField(30);

  public PhpMoveInstanceMethodDialog(@NotNull Method method, boolean makeStatic) {
    super(method.getProject(), true);
    myMethod = method;
    myProject = method.getProject();
    // The flag alone decides between the two action types and the title.
    myActionType = makeStatic ? MoveInstanceMethodActionType.MAKE_STATIC_THEN_MOVE : MoveInstanceMethodActionType.MOVE_WITHOUT_USAGES;
    setTitle((makeStatic ? "Make Static and Move Method " : "Move Method ") + method.getName());
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return PhpMoveFileConstantDialog.createTargetClassPanel(myClassField);
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    PhpClass target = getTargetClass();
    if (target == null) return new ValidationInfo("No class " + myClassField.getText().trim(), myClassField);
    // Compared by identity with the method's containing class.
    return target == myMethod.getContainingClass() ? new ValidationInfo("The method is already in this class", myClassField) : null;
  }

  private @Nullable PhpClass getTargetClass() {
    return PhpMoveFileConstantDialog.findTargetClass(myProject, myClassField.getText());
  }

  @Override
  public void show() {
    // Logged before the dialog is shown, so every start is logged even when the dialog is then
    // cancelled.
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringStarted(myProject, myActionType.myFusActionId);
    super.show();
  }

  @Override
  protected void doOKAction() {
    // Both classes are read when OK is pressed, from the typed text and from the method.
    PhpClass targetClass = getTargetClass();
    PhpClass fromClass = myMethod.getContainingClass();
    super.doOKAction();
    // With either class missing, nothing is moved and no finished event is logged.
    if (targetClass == null || fromClass == null) return;
    Method method = myMethod;
    if (myActionType == MoveInstanceMethodActionType.MAKE_STATIC_THEN_MOVE) {
      String name = method.getName();
      PhpMakeStaticHandler.invoke(method);
      // Making it static may rewrite the method: it is looked up again by its name.
      method = fromClass.findOwnMethodByName(name);
      // If no method of that name remains, or it is still not static, the move stops, with no
      // finished event logged.
      if (method == null || !method.isStatic()) return;
    }
    List<PhpClassMember> members = List.of(method);
    // The member list holds only this method, which moves from its own class to the target.
    new PhpMoveMemberProcessor(myProject, fromClass, targetClass, members, false, true).run();
    // Logged only after the processor has run; the early returns above log neither a finish nor a
    // cancel.
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringFinished(myProject, myActionType.myFusActionId);
  }

  @Override
  public void doCancelAction() {
    // Logged before the dialog closes through the superclass.
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringCancelled(myProject, myActionType.myFusActionId);
    super.doCancelAction();
  }
}
