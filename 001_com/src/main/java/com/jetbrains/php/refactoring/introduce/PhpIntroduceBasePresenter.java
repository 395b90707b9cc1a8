package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Drives an introduce dialog: fills it (initDisplay), checks the name the user types (validate) and decides what
 * OK does (handleOKAction). The names already declared in the target scope are the occupied names.
 */
public abstract class PhpIntroduceBasePresenter<D extends PhpIntroduceBaseDisplay, S extends PhpIntroduceBaseSettings,
  H extends PhpIntroduceRefactoringHandler<S>> {
  /** A valid name without conflicts. */
  public static final Pair<Boolean, String> EVERYTHING_IS_OK = new Pair<>(true, null);

  /** What the dialog does on OK: close confirmed, close cancelled, or stay open. */
  public enum HandleReaction {
    ALLOW, BREAK, RETURN
  }

  /** What a display asks its presenter. */
  public interface DisplayHandler<D> {
    /** First: whether the name may be used; second: the error or conflict to show, or null. */
    @NotNull
    Pair<Boolean, @Nls String> validate(D display);

    HandleReaction handleOKAction(D display);
  }

  protected final D myDisplay;
  protected final H myRefactoringHandler;
  protected final PhpIntroduceContext myIntroduceContext;
  protected final Set<String> myOccupiedNames = new HashSet<>();

  protected PhpIntroduceBasePresenter(D display, H refactoringHandler, PhpIntroduceContext introduceContext) {
    myDisplay = display;
    myRefactoringHandler = refactoringHandler;
    myIntroduceContext = introduceContext;
  }

  protected void handleDeclarations(Collection<? extends PhpNamedElement> declarations) {
    handleDeclarations(declarations, Collections.emptySet());
  }

  /**
   * The set only grows. Names from every call accumulate, and duplicates collapse.
   */
  protected void handleDeclarations(Collection<? extends PhpNamedElement> declarations, Collection<String> occupiedNames) {
    for (PhpNamedElement declaration : declarations) {
      myOccupiedNames.add(declaration.getName());
    }
    myOccupiedNames.addAll(occupiedNames);
  }

  protected abstract void initDisplay();

  public abstract S getSettings();

  @NotNull
  public abstract Pair<Boolean, @Nls String> validate(D display);

  /** Fills the display and shows it. */
  public void show() {
    initDisplay();
    myDisplay.show();
  }

  public boolean isOkExit() {
    return myDisplay.isOK();
  }

  /** An invalid name keeps the dialog open; a conflict is shown and the user decides whether to go on. */
  public HandleReaction handleOKAction(D display) {
    Pair<Boolean, String> validation = validate(display);
    // An invalid name keeps the dialog open without showing any conflicts.
    if (!validation.first) return HandleReaction.RETURN;
    // A valid name with nothing to report closes the dialog confirmed.
    if (validation.second == null) return HandleReaction.ALLOW;
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    // The message is tied to the element being introduced, so the conflicts view points at it.
    conflicts.putValue(myIntroduceContext.getLogicalElement(), validation.second);
    int exitCode = myRefactoringHandler.reportConflicts(conflicts, myIntroduceContext.getProject());
    if (exitCode == DialogWrapper.OK_EXIT_CODE) return HandleReaction.ALLOW;
    // Cancel in the conflicts dialog returns to the introduce dialog. Any other code, such as 4
    // for viewing the conflicts, closes it unconfirmed.
    return exitCode == DialogWrapper.CANCEL_EXIT_CODE ? HandleReaction.RETURN : HandleReaction.BREAK;
  }
}
